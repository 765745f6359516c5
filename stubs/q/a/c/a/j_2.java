/*
 * Stand-in for the obfuscated name of Flutter's MethodChannel (io.flutter.plugin.common): a named
 * channel between the app and the Dart side, carried by the engine's messenger.
 */
package q.a.c.a;

import io.flutter.embedding.engine.dart.DartExecutor;

public class j_2 {
    private final DartExecutor messenger;
    private final String name;

    public j_2(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls a Dart method, ignoring its result. */
    public void c(String method, Object arguments) {
        d(method, arguments, null);
    }

    /** Calls a Dart method; the result, if given, receives Dart's answer. */
    public void d(String method, Object arguments, d result) {
        messenger.callDart(name, new i_2(method, arguments), result);
    }

    /** Sets the handler of the calls Dart makes on this channel; null removes it. */
    public void e(c handler) {
        messenger.setHandler(name, handler);
    }

    /** Handles a method call (MethodCallHandler). */
    public interface c {
        void g(i_2 call, d result);
    }

    /** The answer to a method call (Result). */
    public interface d {
        /** Success. */
        void a(Object result);

        /** Error. */
        void b(String errorCode, String errorMessage, Object errorDetails);

        /** Not implemented. */
        void c();
    }
}

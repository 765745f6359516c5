/*
 * Stand-in for the Flutter engine's Dart executor and its binary messenger: the Dart side of the
 * method channels. It keeps each channel's app-side handler; the host (in Dart's place) sends
 * method calls to a channel and receives their results, and registers a handler per method for
 * the calls the app makes to Dart. Calls are delivered at once on the calling thread; values go
 * across as they are, with no codec, since both sides live in one JVM.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import q.a.c.a.i_2;
import q.a.c.a.j_2;

public final class DartExecutor {
    private static final j_2.d IGNORED = new j_2.d() {
        @Override
        public void a(Object result) {
        }

        @Override
        public void b(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void c() {
        }
    };

    private final Map<String, j_2.c> appHandlers = new HashMap<>();
    private final Map<String, j_2.c> dartHandlers = new HashMap<>();

    /** The binary messenger of the engine. */
    public DartExecutor h() {
        return this;
    }

    /** App side: sets the handler of a channel (null removes it). */
    public void setHandler(String channel, j_2.c handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    /** App side: a call to Dart; a method Dart has no handler for is answered not-implemented. */
    public void callDart(String channel, i_2 call, j_2.d result) {
        j_2.c handler = dartHandlers.get(channel + "#" + call.a);
        j_2.d reply = result != null ? result : IGNORED;
        if (handler == null) {
            reply.c();
        } else {
            handler.g(call, reply);
        }
    }

    /** Dart side: handles the app's calls of one method on a channel. */
    public void onDartMethod(String channel, String method, j_2.c handler) {
        dartHandlers.put(channel + "#" + method, handler);
    }

    /** Dart side: calls a method on a channel; with no handler there it is answered not-implemented. */
    public void invokeFromDart(String channel, String method, Object arguments, j_2.d result) {
        j_2.c handler = appHandlers.get(channel);
        j_2.d reply = result != null ? result : IGNORED;
        if (handler == null) {
            reply.c();
        } else {
            handler.g(new i_2(method, arguments), reply);
        }
    }
}

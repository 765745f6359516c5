/*
 * Stand-in for Flutter's MethodChannel (io.flutter.plugin.common): a named channel between the app
 * and the Dart side, carried by the engine's messenger.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls a Dart method, ignoring its result. */
    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Calls a Dart method; the result, if given, receives Dart's answer. */
    public void invokeMethod(String method, Object arguments, Result result) {
        messenger.callDart(name, new MethodCall(method, arguments), result);
    }

    /** Sets the handler of the calls Dart makes on this channel; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Handles a method call. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to a method call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}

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

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor {
    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    /** The binary messenger of the engine. */
    public DartExecutor getBinaryMessenger() {
        return this;
    }

    /** App side: sets the handler of a channel (null removes it). */
    public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    /** App side: a call to Dart; a method Dart has no handler for is answered not-implemented. */
    public void callDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel + "#" + call.method);
        MethodChannel.Result reply = result != null ? result : IGNORED;
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /** Dart side: handles the app's calls of one method on a channel. */
    public void onDartMethod(String channel, String method, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel + "#" + method, handler);
    }

    /** Dart side: calls a method on a channel; with no handler there it is answered not-implemented. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = appHandlers.get(channel);
        MethodChannel.Result reply = result != null ? result : IGNORED;
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }
}

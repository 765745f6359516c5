/*
 * Stand-in for the Flutter engine (FlutterEngine). The engine itself is a host program and is not
 * rebuilt: here it only holds the Dart side of the method channels.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /** The Dart executor, whose getBinaryMessenger() is the messenger. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

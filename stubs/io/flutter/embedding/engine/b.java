/*
 * Stand-in for the obfuscated name of the Flutter engine (FlutterEngine). The engine itself is a
 * host program and is not rebuilt: here it only holds the Dart side of the method channels.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class b {
    private final DartExecutor dartExecutor = new DartExecutor();

    /** The Dart executor, whose h() is the messenger. */
    public DartExecutor h() {
        return dartExecutor;
    }
}

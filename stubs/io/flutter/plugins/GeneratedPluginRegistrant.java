/*
 * Stand-in for Flutter's generated plugin registrant. The app has no Flutter plugins here, so it
 * registers nothing.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}

/*
 * Stand-in for the obfuscated name of FlutterActivity: an Activity that, on create, makes its
 * Flutter engine and hands it to y(engine) to be configured. It draws no Flutter content.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.b;

public class d extends Activity {
    private b flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new b();
        y(flutterEngine);
    }

    /** Configures the engine (configureFlutterEngine). */
    public void y(b flutterEngine) {
    }

    /** The engine made on create, null before. */
    public b getFlutterEngine() {
        return flutterEngine;
    }
}

/*
 * Stand-in for FlutterActivity: an Activity that, on create, makes its Flutter engine and hands it
 * to configureFlutterEngine. It draws no Flutter content.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Configures the engine. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made on create, null before. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

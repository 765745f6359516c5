/*
 * Registers one BroadcastReceiver for the screen-on, screen-off and user-present broadcasts and
 * turns each into a call on the current listener. start and stop check the registered flag, so the
 * receiver is registered at most once and only unregistered while registered. The listener is read
 * at delivery, so it may be set or swapped before or after start.
 */
package com.zenrira.warrior.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen turns on or off and when the user unlocks the device.
 */
public class ScreenMonitor {

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private final Context context;
    private ScreenStateListener listener;
    /**
     * True from a successful registerReceiver in start until the unregister in stop.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no listener is set are dropped, not queued.
            if (listener == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onUserPresent();
            }
        }
    };

    public ScreenMonitor(Context context) {
        this.context = context;
    }

    public void setListener(ScreenStateListener listener) {
        this.listener = listener;
    }

    /**
     * A second call while registered does nothing.
     */
    public void start() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
        // Set only after registerReceiver returns, so if that call throws, the flag stays false
        // and a later start tries again.
        registered = true;
    }

    public void stop() {
        // A stop without an earlier start, or a second stop, does nothing instead of making
        // unregisterReceiver throw.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}

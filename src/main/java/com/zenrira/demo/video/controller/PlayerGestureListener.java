/*
 * Turns touch gestures on a player view into seek, brightness, volume and zoom requests that a
 * subclass carries out. onDown snapshots duration, position and brightness and clears the pending
 * values. onScroll then locks onto one mode and keeps updating a pending value, which applyGesture
 * hands to the abstract setters whenever it is called. onScale reports at most one zoom step per
 * touch sequence. While locked, double tap, pinch and scroll are ignored, but single taps still
 * reach onSingleTap.
 */
package com.zenrira.demo.video.controller;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

public abstract class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Cleared only in onDown, so a pinch that keeps widening still yields a single onZoomChanged
     * call until the next finger-down.
     */
    private boolean scaleTriggered = false;

    private int state = -1; // -1 none, 1 seek, 2 brightness, 3 volume
    /**
     * Snapshots taken in onDown; every later scroll step is computed against these, not against
     * the previous step.
     */
    private int startPosition;
    private int duration;
    private float startBrightness;
    private final Context context;
    /**
     * Scaled touch slop in pixels, used both to decide when a scroll picks its mode and as the
     * minimum span change for a pinch.
     */
    private int touchSlop;
    private boolean locked;

    /**
     * Pending results of the current gesture, reset in onDown: volume is a signed fraction of
     * screen height, seekDelta is in the same units as getDuration, brightness is absolute on a 0
     * to 255 scale.
     */
    private float volume = 0;
    private int seekDelta = 0;
    private int brightness = 0;

    public PlayerGestureListener(Context context) {
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    abstract void onZoomChanged(boolean zoomAdd);

    abstract void onDoubleTapAction();

    abstract void onSingleTap();

    abstract int getDuration();

    abstract int getPosition();

    abstract float getBrightness();

    abstract void seekBy(int amount, int startPosition);

    abstract void setBrightness(float brightness);

    abstract void setVolume(float volume);

    /**
     * The event argument is not read; with state -1 (no scroll past the slop) nothing is applied.
     * Brightness is scaled back to 0..1, so 191 becomes about 0.749.
     */
    public void applyGesture(MotionEvent e) {
        switch (state) {
            case 1: // seek
                seekBy(seekDelta, startPosition);
                break;
            case 2: // brightness
                setBrightness(brightness / 255f);
                break;
            case 3: // volume
                setVolume(volume);
                break;
            default:
                break;
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (locked) {
            return super.onDoubleTap(e);
        }
        onDoubleTapAction();
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        scaleTriggered = false;

        state = -1;
        duration = getDuration();
        startPosition = getPosition();
        startBrightness = getBrightness();
        // A negative value from getBrightness falls back to the system brightness setting,
        // defaulting to 128 when unset, which gives about 0.502.
        if (startBrightness < 0) {
            startBrightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }

        volume = 0;
        seekDelta = 0;
        brightness = 0;

        return super.onDown(e);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (locked) {
            return false;
        }

        float previousSpan = detector.getPreviousSpan(); //上一次两个手指的距离
        float currentSpan = detector.getCurrentSpan();   //最新两个手指的距离
        float spanOffset = currentSpan - previousSpan;

        // Because onScale returns false, the detector keeps accumulating the span from the last
        // handled event, so this is the total change since the pinch began; with a slop of 24 px,
        // spreading fingers by 30 px zooms in.
        if (spanOffset > touchSlop) {
            if (!scaleTriggered) {
                scaleTriggered = true;
                onZoomChanged(true); //放大
            }
        } else if (spanOffset < -touchSlop) {
            if (!scaleTriggered) {
                scaleTriggered = true;
                onZoomChanged(false); //缩小
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (locked) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        // The first move past the slop picks the state, which holds until the next onDown:
        // mostly horizontal seeks, mostly vertical sets brightness on the left half, volume on the right.
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        float dx = e2.getX() - e1.getX();
        float dy = e1.getY() - e2.getY(); // up is positive
        if (state == -1 && Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
            state = Math.abs(dx) >= Math.abs(dy) ? 1 : e1.getX() < screen.widthPixels / 2f ? 2 : 3;
        }
        if (state == 1) {
            // Full screen width maps to the whole duration: dragging 540 px right on a 1080 px
            // wide screen with duration 600000 gives +300000; dragging left gives a negative
            // delta.
            seekDelta = (int) (dx / screen.widthPixels * duration);
        } else if (state == 2) {
            // Absolute, not relative: from 0.5, dragging up 540 px on a 2160 px screen gives (0.5
            // + 0.25) * 255 = 191, and the result is clamped to 0..255.
            brightness = (int) Math.max(0, Math.min(255, (startBrightness + dy / screen.heightPixels) * 255));
        } else if (state == 3) {
            // Unlike brightness, volume is left unclamped and relative to the drag start: roughly
            // -1 to 1 for a full-height drag down or up.
            volume = dy / screen.heightPixels;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Not guarded by locked, so a single tap still works on a locked player.
        onSingleTap();
        return super.onSingleTapConfirmed(e);
    }
}

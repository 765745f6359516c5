package com.zenrira.demo.util;

import android.view.View;

/**
 * Shows and hides a view with a short alpha animation.
 */
public class ViewFader {
    private static final long DURATION = 300;

    /**
     * The view is visible at once; only its alpha animates.
     */
    public static void fadeIn(View view) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(DURATION);
    }

    /**
     * The view becomes GONE when the animation ends; a fadeIn before then cancels that.
     */
    public static void fadeOut(final View view) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }
}

package com.zenrira.warrior.core.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * Rounds to the nearest pixel, so 180 dp at density 1.5 gives 270 px.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}

package com.obterio.app;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    /** True when the smallest screen width is 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The display's width in pixels in portrait: its shorter side. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the shorter side gives the same result in either orientation; a 1080 by 1920
        // display gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

/*
 * Converts between dips and screen pixels using the display density of the context.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;

/**
 * Converts between density-independent pixels (dips) and screen pixels.
 */
public class Dips {

    public static int dipsToIntPixels(float dips, Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.0, 10.3 dips gives
        // 20.6, then 21.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float pixelsToFloatDips(float pixels, Context context) {
        return pixels / context.getResources().getDisplayMetrics().density;
    }
}

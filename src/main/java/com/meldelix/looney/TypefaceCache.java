package com.meldelix.looney;

import android.content.Context;
import android.graphics.Typeface;

import com.meldelix.core.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the assets, each loaded once.
 */
class TypefaceCache {
    private static final String TAG = "TypefaceCache";
    private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

    /**
     * Returns the typeface of the given asset path, or null when the asset can't be read.
     */
    static synchronized Typeface getTypeface(Context context, String assetPath) {
        // containsKey rather than a null check, so a failed load is cached too and never retried.
        if (!sCache.containsKey(assetPath)) {
            Typeface tf = null;
            try {
                tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to load font " + assetPath);
            }
            // Stores null on failure; later calls for this path return null at once.
            sCache.put(assetPath, tf);
        }
        return sCache.get(assetPath);
    }
}

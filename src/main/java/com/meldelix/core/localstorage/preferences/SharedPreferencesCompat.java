package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

/**
 * Writes preference changes without waiting for the disk.
 */
public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        // apply returns at once and writes in the background; unlike commit, it reports no
        // failure.
        editor.apply();
    }
}

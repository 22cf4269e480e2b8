/*
 * Gives the installation one random UUID string, kept under a single key in a private preferences
 * file so that every later call, even after a restart, returns the same text.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this installation, made on first use and kept in the preferences.
 */
public class UuidManager {
    private static final String TAG = UuidManager.class.getSimpleName();
    private static final String PREFERENCES_FILE_NAME = "uuid_preferences";
    private static final String UUID_KEY = "uuid";

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String uuid = settings.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit() writes before returning, so the new id is already stored when it is logged
            // and handed back.
            settings.edit().putString(UUID_KEY, uuid).commit();
            Log.d(TAG, "Created uuid: " + uuid);
        }
        return uuid;
    }
}

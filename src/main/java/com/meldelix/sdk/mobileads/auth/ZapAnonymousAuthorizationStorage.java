/*
 * Caches the device id and anonymous user id read from a private SharedPreferences file, creating
 * and persisting a random device id when none can be read.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

class ZapAnonymousAuthorizationStorage {
    private static final String LOG_TAG = ZapAnonymousAuthorizationStorage.class.getSimpleName();

    private static final String MELDELIX_API_DATA = "meldelix_api_data";
    private static final String MELDELIX_ANONYMOUS_USER = "meldelix_anonymous_user";
    private static final String MELDELIX_DEVICE_ID = "meldelix_device_id";

    private SharedPreferences mPrefs;

    private String mAnonymousUserId;
    private String mDeviceId;

    ZapAnonymousAuthorizationStorage(final Context context) {
        mPrefs = context.getSharedPreferences(MELDELIX_API_DATA, Context.MODE_PRIVATE);

        if(mPrefs.contains(MELDELIX_DEVICE_ID)) {
            try {
                mDeviceId = mPrefs.getString(MELDELIX_DEVICE_ID, null);
            } catch(ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading deviceId from SharedPreferences", e);
            }
        }
        // Also reached when the stored value was not a string, in which case the new id overwrites
        // it. The 36-character UUID loses its four hyphens, leaving 32 lowercase hex digits.
        if(mDeviceId == null) {
            mDeviceId = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
            storeDeviceId();
        }

        // Nothing is generated here: a null user id makes ZapAnonymousAuthorization register the
        // device again.
        if(mPrefs.contains(MELDELIX_ANONYMOUS_USER)) {
            try {
                mAnonymousUserId = mPrefs.getString(MELDELIX_ANONYMOUS_USER, null);
            } catch(ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading anonymousUserId from SharedPreferences", e);
            }
        }
    }

    private void storeAnonymousUserId() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(MELDELIX_ANONYMOUS_USER, mAnonymousUserId);
        // commit() writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    private void storeDeviceId() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(MELDELIX_DEVICE_ID, mDeviceId);
        editor.commit();
    }

    public String getAnonymousUserId() {
        return mAnonymousUserId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
    /**
     * Updates the cached copy and persists it, so storage built later in a new process finds the
     * id and skips registerDevice.
     */
    public void setAnonymousUserId(final String anonymousUserId) {
        mAnonymousUserId = anonymousUserId;
        storeAnonymousUserId();
    }
}

/*
 * Extracts the user id that a registerDevice response assigns, leaving it null when the data is
 * not a JSONObject or lacks a userId field.
 */
package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceResult extends ApiResult {
    private final static String LOG_TAG = RegisterDeviceResult.class.getSimpleName();

    private final String mUserId;

    public RegisterDeviceResult(final SimpleHttpResponse response) {
        super(response);
        mUserId = readUserId(getData());
    }

    public static String readUserId(final Object result) {
        String userId = null;
        if(result instanceof JSONObject) {
            userId = readUserIdFromJSON((JSONObject) result);
        }

        return userId;
    }

    public static String readUserIdFromJSON(final JSONObject result) {
        String userId = null;
        try {
            // A missing field throws JSONException, which is logged and leaves userId null;
            // ZapAnonymousAuthorization treats that null as a failed registration.
            userId = result.getString(RegisterDeviceResultKey.UserId);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing RegisterDeviceResult", e);
        }

        return userId;
    }

    public String getUserId() {
        return mUserId;
    }
}

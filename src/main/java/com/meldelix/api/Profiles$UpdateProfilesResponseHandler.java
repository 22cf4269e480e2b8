/*
 * Reports the outcome of a profile set or flag call to a Boolean listener. A transport error, a
 * null or unsuccessful DAPI response and empty data each go to the listener's onError. Otherwise
 * the data string is read as a boolean and passed to onRequestComplete, so a server "false"
 * arrives as a completed request, not an error.
 */
package com.meldelix.api;

import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

class Profiles$UpdateProfilesResponseHandler implements ResponseListener<DAPIResponse> {

    final Profiles profiles;
    /**
     * Code passed to the listener's onError on every failure path in this handler.
     */
    private final int mErrorCode;
    private final SocialUtil.SocialResponseListener<Boolean> mListener;

    /**
     * Constructor.
     * 
     * @param profiles The owning Profiles instance
     * @param listener The listener to notify
     * @param error The error code reported on failure
     */
    public Profiles$UpdateProfilesResponseHandler(Profiles profiles, SocialUtil.SocialResponseListener<Boolean> listener, int error) {
        this.profiles = profiles;
        this.mErrorCode = error;
        this.mListener = listener;
    }

    @Override
    public void onError(int httpStatusCode, String error, DAPIResponse response) {
        Log.e(Profiles.TAG, "Error Connecting to DAPI in Social Graph");
        try {
            this.mListener.onError(mErrorCode, error);
        } catch (Exception e) {
            Log.e(Profiles.TAG, "Error notifying listener of Profiles response", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, DAPIResponse response) {

        // A null response and one whose success flag is false take the same path; msg stays null
        // for the former, so the text ends in "null".
        if (null == response || !response.isSuccess()) {
            String msg = response != null ? response.getMsg() : null;
            Log.e(Profiles.TAG, "DAPI Profiles call update failed: " + msg);
            mListener.onError(mErrorCode, "Profiles update failed: " + msg);
            return;
        }

        Log.d(Profiles.TAG, "onsuccess, responseCode: " + String.valueOf(responseCode));
        Log.d(Profiles.TAG, "onsuccess, content: " + response);
        String result = response.getData();
        if (TextUtils.isEmpty(result)) {
            Log.e(Profiles.TAG, "Empty response");
            mListener.onError(mErrorCode, "Update Profile request failed");
            return;
        }

        // Boolean.parseBoolean gives true only for "true" in any letter case. Other non-empty text
        // such as "1" or "yes" yields false, and the listener still gets onRequestComplete(false)
        // rather than onError.
        boolean updateSuccessful = false;
        try {
            updateSuccessful = Boolean.parseBoolean(result);
        } catch (Exception e) {
            Log.e(Profiles.TAG, "Failed to retrieve result: " + result);
        }

        try {
            mListener.onRequestComplete(updateSuccessful);
        } catch (Exception e) {
            Log.e(Profiles.TAG, "Error notifying listener of the response", e);
        }
    }
}

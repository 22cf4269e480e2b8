/*
 * Turns the response of a profile fetch into one Profiles$GetProfileResponse and hands it to the
 * listener, or reports a failure through the listener's onError. onError forwards transport
 * errors. onSuccess checks, in order, the DAPI success flag, a non-empty data string and valid
 * JSON, and stops at the first failure. Each top-level key of the parsed object is treated as a
 * zid whose value is that user's profile object. Each such object is parsed by
 * Profiles$Profile.fromJSONObject and added to the single response object.
 */
package com.meldelix.api;

import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class Profiles$GetProfilesResponseHandler implements ResponseListener<DAPIResponse> {

    final Profiles profiles;
    /**
     * Code passed to the listener's onError on every failure path except a JSON parse failure,
     * which reports 418 instead.
     */
    private final int mErrorCode;
    private final SocialUtil.SocialResponseListener<Profiles$GetProfileResponse> mListener;

    /**
     * Constructor.
     * 
     * @param profiles The owning Profiles instance
     * @param listener The listener to notify
     * @param error The error code reported on failure
     */
    public Profiles$GetProfilesResponseHandler(Profiles profiles, SocialUtil.SocialResponseListener<Profiles$GetProfileResponse> listener, int error) {
        this.profiles = profiles;
        this.mErrorCode = error;
        this.mListener = listener;
    }

    @Override
    public void onError(int httpStatusCode, String error, DAPIResponse response) {
        Log.e(Profiles.TAG, "Error Connecting to DAPI in Social Graph");
        try {
            // The listener gets the transport error text with the construction-time code rather
            // than httpStatusCode; an exception thrown by the listener is logged and swallowed.
            this.mListener.onError(mErrorCode, error);
        } catch (Exception e) {
            Log.e(Profiles.TAG, "Error notifying listener of Profiles response", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, DAPIResponse response) {

        // A null response and one whose success flag is false take the same path; msg stays null
        // for the former, so the message reads "Profiles request failed: null".
        if (null == response || !response.isSuccess()) {
            String msg = response != null ? response.getMsg() : null;
            Log.e(Profiles.TAG, "DAPI Profiles call request failed: " + msg);
            mListener.onError(mErrorCode, "Profiles request failed: " + msg);
            return;
        }

        Log.d(Profiles.TAG, "onsuccess, responseCode: " + String.valueOf(responseCode));
        Log.d(Profiles.TAG, "onsuccess, content: " + response);

        String result = response.getData();
        // TextUtils.isEmpty treats both null and "" as empty, so a successful call without data
        // still reaches the listener as an error.
        if (TextUtils.isEmpty(result)) {
            Log.e(Profiles.TAG, "Empty response");
            mListener.onError(mErrorCode, "Get Profile request failed");
            return;
        }

        JSONObject profileObj = null;
        try {
            profileObj = new JSONObject(result);
        } catch (JSONException e) {
            Log.e(Profiles.TAG, "Failed to parse JSON data", e);
            mListener.onError(418, "Failed to parse JSON data" + e.getMessage());
            return;
        }

        String zid = null;
        JSONObject prof = null;
        Profiles$GetProfileResponse profiles = new Profiles$GetProfileResponse(this.profiles);

        // Example: {"123":{"firstName":"Ana"}} yields one profile stored under "123". A key whose
        // value is not an object makes getJSONObject throw JSONException; that key is logged and
        // skipped, so the response can hold fewer entries than there were keys.
        Iterator<?> it = profileObj.keys();
        while (it.hasNext()) {
            zid = (String) it.next();
            try {
                prof = profileObj.getJSONObject(zid);

                Profiles$Profile profile = Profiles$Profile.fromJSONObject(zid, prof);
                profiles.add(zid, profile);
            } catch (JSONException e) {
                Log.e(Profiles.TAG, "Unable to parse out profile from JSON: " + zid, e);
                continue;
            }
        }

        // Reached even when every entry was skipped, in which case the listener gets an empty
        // response rather than an error.
        try {
            mListener.onRequestComplete(profiles);
        } catch (Exception e) {
            Log.e(Profiles.TAG, "Error notifying listener of the response", e);
        }
    }
}

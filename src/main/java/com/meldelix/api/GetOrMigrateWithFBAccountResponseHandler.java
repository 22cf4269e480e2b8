/*
 * Turns the reply to account.getOrMigrateWithFB, sent by MeldelixAccount.getOrMigrateWithFB over
 * the SNID.Facebook session, into an AuthAccountInfo with zid, username and email. A failed call
 * reports the first call's error object as JSON text under code 405. Missing error or data
 * elements, null responses and transport failures use mErrorCode. SC_INTERNAL_CLIENT_ERROR is the
 * exception and keeps its own code.
 */
package com.meldelix.api;

import com.meldelix.api.util.AuthAccountInfo;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

class GetOrMigrateWithFBAccountResponseHandler implements ResponseListener<DAPIResponse> {
    private final SocialUtil.SocialResponseListener<AuthAccountInfo> mListener;
    private final int mErrorCode;
    final MeldelixAccount account;

    public GetOrMigrateWithFBAccountResponseHandler(
            MeldelixAccount account,
            SocialUtil.SocialResponseListener<AuthAccountInfo> listener,
            int errorCode) {
        this.account = account;
        mErrorCode = errorCode;
        mListener = listener;
    }

    @Override
    public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
        Log.e(MeldelixAccount.TAG, "DAPIError ");
        try {
            if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                mListener.onError(responseCode, content);
            } else {
                mListener.onError(mErrorCode, content);
            }
        } catch (Exception e) {
            Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
        // Nullness and success are checked separately, so a failed call can still be read for its
        // error object.
        if (dapiResponse != null) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

            if (!dapiResponse.isSuccess()) {
                try {
                    // Only the error at index 0 of getCalls is read; the request built by
                    // MeldelixAccount names one method.
                    final JSONObject error = dapiResponse.getCalls().getJSONObject(0).getJSONObject("error");
                    mListener.onError(405, error.toString());
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Missing error element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                }
            } else {
                JSONObject content = null;
                try {
                    content = dapiResponse.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                // Absent keys give empty strings, so the listener may see an AuthAccountInfo with
                // an empty zid.
                final String zid = content.optString("zid");
                final String email = content.optString("email");
                final String username = content.optString("username");

                // gwfId is passed as null and verified as false; this handler reads neither from
                // the reply.
                final AuthAccountInfo result = new AuthAccountInfo(zid, username, null, false, email);

                try {
                    mListener.onRequestComplete(result);
                } catch (Exception e) {
                    // A listener exception is logged and not turned into an error callback.
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                }
            }
        } else {
            Log.e(MeldelixAccount.TAG, "Call failed, content is null");
            mListener.onError(mErrorCode, "Call failed, content is null");
        }
    }
}

/*
 * Turns the reply to account.canMigrateWithFB into an AuthAccountInfo holding only a username and
 * an email. A failed call sends the listener the first call's error object as JSON text under code
 * 405, rather than the call error string. A null response and unreadable error or data elements
 * are reported with mErrorCode.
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

class CanMigrateWithFBResponseHandler implements ResponseListener<DAPIResponse> {

    private final SocialUtil.SocialResponseListener<AuthAccountInfo> mListener;
    private final int mErrorCode;
    final MeldelixAccount account;

    public CanMigrateWithFBResponseHandler(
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
            // Listener exceptions are only logged; no second callback is made.
            Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
        // Only nullness is checked first. The success flag is tested inside, so the failure branch
        // can read the error from getCalls.
        if (dapiResponse != null) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);
            if (!dapiResponse.isSuccess()) {
                try {
                    // The error comes from index 0 of getCalls. A missing calls array, entry or
                    // error object throws JSONException and falls through to the generic message.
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

                // Absent keys give empty strings rather than errors.
                final String username = content.optString("username");
                final String email = content.optString("email");

                // Built with a null argument and filled through setters, so fields other than
                // username and email stay as that constructor leaves them.
                final AuthAccountInfo result = new AuthAccountInfo(null);

                result.setUsername(username);
                result.setEmailAddress(email);

                try {
                    mListener.onRequestComplete(result);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                }
            }
        } else {
            Log.e(MeldelixAccount.TAG, "Call failed, content is null");
            mListener.onError(mErrorCode, "Call failed, content is null");
        }
    }
}

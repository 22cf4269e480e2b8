/*
 * Handles the reply to account.getOrMigrateFromGWFAndLogin and delivers an AuthTokenInfo carrying
 * both a master token and a gwf token with their expiry values. A failed call is reported with
 * mErrorCode and a message joining the call error and the server's error data. A null response or
 * missing elements get fixed messages. onError keeps SC_INTERNAL_CLIENT_ERROR and replaces other
 * transport codes with mErrorCode.
 */
package com.meldelix.api;

import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

class GWFHoistedAccountCreateAndLoginResponseHandler implements ResponseListener<DAPIResponse> {
    private final SocialUtil.SocialResponseListener<AuthTokenInfo> mListener;
    private final int mErrorCode;
    final MeldelixAccount account;

    public GWFHoistedAccountCreateAndLoginResponseHandler(
            MeldelixAccount account,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener,
            int errorCode) {
        this.account = account;
        mErrorCode = errorCode;
        mListener = listener;
    }

    @Override
    public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
        Log.e(MeldelixAccount.TAG, "DAPIError: " + content);
        try {
            if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                mListener.onError(responseCode, content);
            } else {
                mListener.onError(mErrorCode, content);
            }
        } catch (Exception e) {
            // Listener exceptions are only logged.
            Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
        if (dapiResponse != null) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);
            if (!dapiResponse.isSuccess()) {
                JSONObject data = null;
                try {
                    // Walks getCalls()[0].error.data. Any missing step throws and ends with the
                    // fixed message, so no partial error text is sent.
                    data = dapiResponse.getCalls().getJSONObject(0).getJSONObject("error").getJSONObject("data");
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Missing error element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                // The message is the call error, a hash sign, then the data object's JSON. For
                // example, call error E and data {"field":"email"} give E#{"field":"email"}.
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError() + "#" + data.toString());
            } else {
                JSONObject content = null;
                try {
                    content = dapiResponse.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                // The opt getters default absent keys to empty strings, 0 and false, so the info
                // is built even when the server omits a token.
                final String masterToken = content.optString("masterToken");
                final Integer masterExpires = content.optInt("masterExpires");
                final String zid = content.optString("zid");
                final String gwfToken = content.optString("token");
                final Integer gwfExpires = content.optInt("expires");
                final Boolean verified = content.optBoolean("verified");
                final String username = content.optString("username");

                // This constructor takes username and verified plus the master token pair, unlike
                // the five-argument form used by the create handlers.
                final AuthTokenInfo info = new AuthTokenInfo(zid, username, verified, masterToken, masterExpires, gwfToken, gwfExpires);
                try {
                    mListener.onRequestComplete(info);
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

/*
 * Handles the reply to account.getOrMigrateAndLogin and delivers the resulting login as an
 * AuthTokenInfo with validity, expiry, zid, gwfId and token. A failed call passes the first call's
 * error object as JSON text under code 405. Parse failures and null responses arrive under
 * mErrorCode instead, so the listener can tell them apart by code.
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

class GetOrMigrateAccountAndLoginResponseHandler implements ResponseListener<DAPIResponse> {

    private final SocialUtil.SocialResponseListener<AuthTokenInfo> mListener;
    private final int mErrorCode;
    final MeldelixAccount account;

    public GetOrMigrateAccountAndLoginResponseHandler(
            MeldelixAccount account,
            SocialUtil.SocialResponseListener<AuthTokenInfo> listener,
            int errorCode) {
        this.account = account;
        mErrorCode = errorCode;
        mListener = listener;
    }

    @Override
    public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
        Log.e(MeldelixAccount.TAG, "DAPIError ");
        try {
            // SC_INTERNAL_CLIENT_ERROR keeps its code; other transport codes become mErrorCode.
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
        if (dapiResponse != null) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

            // The response is known to be non-null here, so the failure branch can read getCalls
            // for the detailed error.
            if (!dapiResponse.isSuccess()) {
                try {
                    final JSONObject error = dapiResponse.getCalls().getJSONObject(0).getJSONObject("error");
                    // Example: if the first call entry holds the error {"code":7}, the listener
                    // receives 405 with the text {"code":7}.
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

                // Same field set as the create handlers: absent keys default to false, 0 or an
                // empty string.
                final Boolean gwfValid = content.optBoolean("valid");
                final Integer gwfExpires = content.optInt("expires");
                final String zid = content.optString("zid");
                final String gwfId = content.optString("gwfId");
                final String gwfToken = content.optString("token");

                final AuthTokenInfo gwfInfo = new AuthTokenInfo(zid, gwfId, gwfValid, gwfExpires, gwfToken);
                try {
                    mListener.onRequestComplete(gwfInfo);
                } catch (Exception e) {
                    // Listener exceptions are only logged; no error callback follows.
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                }
            }
        } else {
            // A null response gets a fixed message because there is no call error to read.
            Log.e(MeldelixAccount.TAG, "Call failed, content is null");
            mListener.onError(mErrorCode, "Call failed, content is null");
        }
    }
}

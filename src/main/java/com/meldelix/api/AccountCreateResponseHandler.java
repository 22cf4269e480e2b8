/*
 * Handles the reply to an account.create DAPI call made by MeldelixAccount.create and delivers the
 * new account's token data as an AuthTokenInfo. onError maps the transport code. onSuccess checks
 * the response's own success flag, reads its data object and notifies the listener with the
 * result. Failure paths report mErrorCode with either the call error text or a fixed message.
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

class AccountCreateResponseHandler implements ResponseListener<DAPIResponse> {

    private final SocialUtil.SocialResponseListener<AuthTokenInfo> mListener;
    /**
     * Code the listener receives for server-side and parsing failures; MeldelixAccount passes 403.
     */
    private final int mErrorCode;
    final MeldelixAccount account;

    public AccountCreateResponseHandler(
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
            // Only SC_INTERNAL_CLIENT_ERROR passes through unchanged. The log line above omits
            // content, but content is still forwarded to the listener.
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
        if (dapiResponse != null && dapiResponse.isSuccess()) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

            JSONObject content = null;
            try {
                 // getDataJSONObject throws when the data element is not an object, which ends the
                 // call with a single error notification and no token.
                 content = dapiResponse.getDataJSONObject();
            } catch (JSONException e) {
                Log.e(MeldelixAccount.TAG, "Missing data element from DAPI response");
                mListener.onError(mErrorCode, "Missing data element from DAPI response");
                return;
            }

            // Absent keys become false, 0 or an empty string, so AuthTokenInfo may hold an empty
            // token when the server sends none.
            final Boolean gwfValid = content.optBoolean("valid");
            final Integer gwfExpires = content.optInt("expires");
            final String zid = content.optString("zid");
            final String gwfId = content.optString("gwfId");
            final String gwfToken = content.optString("token");

            final AuthTokenInfo gwfInfo = new AuthTokenInfo(zid, gwfId, gwfValid, gwfExpires, gwfToken);
            try {
                mListener.onRequestComplete(gwfInfo);
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying listener", e);
            }
        } else {
            Log.e(MeldelixAccount.TAG, "Call failed: " + dapiResponse.getDapiCallError());
            mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
        }
    }
}

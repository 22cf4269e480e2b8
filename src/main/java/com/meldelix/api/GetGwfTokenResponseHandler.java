/*
 * Reads the reply to account.getGWFToken, sent by MeldelixAccount.getGwfToken without a user
 * session, into a GwfTokenInfo for the listener. onSuccess separates a null response, a failed
 * call and a successful one. Only a successful call with a data object reaches onRequestComplete.
 * Failures use mErrorCode, except SC_INTERNAL_CLIENT_ERROR in onError.
 */
package com.meldelix.api;

import com.meldelix.api.util.GwfTokenInfo;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

class GetGwfTokenResponseHandler implements ResponseListener<DAPIResponse> {
    private final SocialUtil.SocialResponseListener<GwfTokenInfo> mListener;
    private final int mErrorCode;
    final MeldelixAccount account;

    public GetGwfTokenResponseHandler(
            MeldelixAccount account,
            SocialUtil.SocialResponseListener<GwfTokenInfo> listener,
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
            // A listener exception in onError is logged and not reported again.
            Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
        if (dapiResponse != null) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);
            // isSuccess is tested only after nullness, so the failure branch can still read
            // getDapiCallError.
            if (dapiResponse.isSuccess()) {
                JSONObject content = null;
                try {
                    content = dapiResponse.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }

                // The token and its name come from the gwfToken and gwfTokenName keys, while the
                // AuthTokenInfo handlers read token. Absent keys yield empty strings.
                final String token = content.optString("gwfToken");
                final String tokenName = content.optString("gwfTokenName");
                final String username = content.optString("username");
                final String gwfId = content.optString("gwfId");

                // The second constructor argument is passed as null; only gwfId, username, token
                // and token name come from the reply.
                GwfTokenInfo info = new GwfTokenInfo(gwfId, null, username, token, tokenName);
                try {
                    mListener.onRequestComplete(info);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                }
            } else {
                // A failed call is forwarded with its call error text and, unlike the null case,
                // is not logged.
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
            }
        } else {
            Log.e(MeldelixAccount.TAG, "Call failed, content is null");
            mListener.onError(mErrorCode, "Call failed, content is null");
        }
    }
}

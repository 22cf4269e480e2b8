package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;

/**
 * Pulls list[0].playerIds out of the playerid.get data and sends it as a JSON string.
 */
class PlayerIdGetResponseHandler implements ResponseListener<DAPIResponse> {
    private final SocialUtil.SocialResponseListener<String> mListener;
    private final int mErrorCode;
    final MeldelixAccount account;

    public PlayerIdGetResponseHandler(
            MeldelixAccount account,
            SocialUtil.SocialResponseListener<String> listener,
            int errorCode) {
        this.account = account;
        mErrorCode = errorCode;
        mListener = listener;
    }

    @Override
    public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
        Log.e(MeldelixAccount.TAG, "DAPIError: " + content);
        try {
            if (responseCode == 600) {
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

            String content = null;
            try {
                // Only getDataJSONObject can throw JSONException here. The opt calls instead
                // return null for missing parts.
                content = dapiResponse.getDataJSONObject()
                        .optJSONArray("list").optJSONObject(0)
                        .optJSONObject("playerIds").toString();
            } catch (JSONException e) {
                Log.e(MeldelixAccount.TAG, "Cant get string value from response");
                // On this path the listener gets no callback.
                return;
            }

            try {
                mListener.onRequestComplete(content);
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        } else {
            Log.e(MeldelixAccount.TAG, "Dapi call request failed: " + dapiResponse.getDapiCallError());
            mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
        }
    }
}

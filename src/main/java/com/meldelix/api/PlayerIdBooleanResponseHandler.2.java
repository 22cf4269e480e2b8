package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

/**
 * Used by the player-id assign and remove calls. Success always yields true and never reads the
 * data.
 */
class PlayerIdBooleanResponseHandler implements ResponseListener<DAPIResponse> {
    final MeldelixAccount account;
    private final SocialUtil.SocialResponseListener<Boolean> mListener;
    private final int mErrorCode;

    public PlayerIdBooleanResponseHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
        this.account = account;
        mListener = listener;
        mErrorCode = errorCode;
    }

    @Override
    public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
        Log.e(MeldelixAccount.TAG, "DAPI Error " + responseCode + content);
        try {
            if (responseCode == 600) {
                mListener.onError(responseCode, content);
            } else {
                mListener.onError(mErrorCode, content);
            }
        } catch (Exception e) {
            Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
            mListener.onError(mErrorCode, "Error notifying onError listener");
        }
    }

    @Override
    public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
        if (dapiResponse != null && dapiResponse.isSuccess()) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

            try {
                // The value passed to the listener is fixed as true. The server's data does not
                // change it.
                mListener.onRequestComplete(true);
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                // A listener that throws on success also receives onError.
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        } else {
            Log.e(MeldelixAccount.TAG, "DAPI request failed: " + dapiResponse.getDapiCallError());
            mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
        }
    }
}

package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;

/**
 * Sends the response data to the listener as a Boolean. It is used for password, email, username
 * and delete calls.
 */
class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
        final MeldelixAccount account;
        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public BooleanResponseHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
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

                boolean content = false;
                try {
                    // The data must be a JSON boolean. Otherwise the failure is only logged.
                    content = dapiResponse.getDataBoolean();
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Cant get boolean value from response");
                    // Returning here leaves the listener with no callback at all.
                    return;
                }

                try {
                    mListener.onRequestComplete(content);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                    // A listener that throws from onRequestComplete also gets onError.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                Log.e(MeldelixAccount.TAG, "DAPI request failed: " + dapiResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
            }
        }
    }

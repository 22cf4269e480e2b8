/*
 * Forwards the data of an account.exists DAPI reply to a string listener as text, without parsing
 * it. A listener that throws from onError or onRequestComplete is called a second time through
 * onError, with mErrorCode and a fixed message. Transport failures keep SC_INTERNAL_CLIENT_ERROR
 * and otherwise use mErrorCode.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

class AccountExistsResponseHandler implements ResponseListener<DAPIResponse> {
        final MeldelixAccount account;
        private final SocialUtil.SocialResponseListener<String> mListener;
        /**
         * Reported for server-side failures and for listener exceptions; MeldelixAccount passes
         * 403.
         */
        private final int mErrorCode;

        public AccountExistsResponseHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<String> listener, int errorCode) {
            this.account = account;
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
            Log.e(MeldelixAccount.TAG, "DAPI Error " + responseCode + content);
            try {
                if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                    mListener.onError(responseCode, content);
                } else {
                    mListener.onError(mErrorCode, content);
                }
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
                // This second call sits outside the try, so if the listener throws again the
                // exception propagates out of onError.
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }

        @Override
        public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
            if (dapiResponse != null && dapiResponse.isSuccess()) {
                Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

                // getData yields the data as text and needs no JSONException handling; the
                // listener must interpret the value itself.
                final String content = dapiResponse.getData();
                try {
                    mListener.onRequestComplete(content);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                Log.e(MeldelixAccount.TAG, "DAPI request failed: " + dapiResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
            }
        }
    }

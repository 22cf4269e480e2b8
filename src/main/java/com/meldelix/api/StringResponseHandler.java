/*
 * Delivers a DAPI reply whose data is a string value, for MeldelixAccount.addEmail and
 * removeEmail. onError logs the transport code and content, plus the call error when a response
 * exists, then forwards content with the mapped code. onSuccess reads the data as a string and
 * notifies the listener. A throwing listener gets one follow-up onError outside the try, so a
 * second exception propagates.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;

class StringResponseHandler implements ResponseListener<DAPIResponse> {
        final MeldelixAccount account;
        private final SocialUtil.SocialResponseListener<String> mListener;
        /**
         * Code used for each failure except an SC_INTERNAL_CLIENT_ERROR transport error;
         * MeldelixAccount passes 403.
         */
        private final int mErrorCode;

        public StringResponseHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<String> listener, int errorCode) {
            this.account = account;
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
            final StringBuilder sb = new StringBuilder();
            sb.append("DAPI Error ").append(responseCode).append(content);
            // The error text is appended straight after content with no separator. A null response
            // adds a fixed note instead of reading its call error.
            if ( dapiResponse == null ) {
                sb.append(", content is null");
            } else {
                sb.append(dapiResponse.getDapiCallError());
            }

            Log.e(MeldelixAccount.TAG,sb.toString());
            try {
                if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                    mListener.onError(responseCode, content);
                } else {
                    // Only content is forwarded; the call error appended above goes only to the
                    // log.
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

                String content = null;
                try {
                    // The data must be a string value. Otherwise the listener gets an error.
                    content = dapiResponse.getDataString();
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Cant get string value from response");
                    mListener.onError(mErrorCode, "Cant get string value from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(content);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                    // Reported through onError with mErrorCode, so the listener may see both
                    // callbacks for one request.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                // A null response is reported with the fixed text "content is null" instead of a
                // call error.
                final String error = dapiResponse == null ? "content is null" : dapiResponse.getDapiCallError();
                Log.e(MeldelixAccount.TAG, "Dapi call request failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }
    }

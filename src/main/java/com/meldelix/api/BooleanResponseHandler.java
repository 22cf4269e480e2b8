/*
 * Turns a DAPI response into one Boolean for a SocialResponseListener and reports each failure
 * path through the listener's onError, using the error code fixed at construction. In the shown
 * code only areNeighbors creates it, handing it to the connection layer as the ResponseListener
 * for that request. A successful response whose boolean cannot be read still completes, with the
 * value false.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

class BooleanResponseHandler implements ResponseListener<DAPIResponse> {

    final Neighbors neighbors;
    private final SocialResponseListener<Boolean> mListener;
    /**
     * Sent with every onError this handler makes, whatever the cause; areNeighbors passes 418.
     */
    private final int mErrorCode;

    public BooleanResponseHandler(Neighbors friendsApi,
                                  SocialResponseListener<Boolean> listener,
                                  int errorCode) {
        neighbors = friendsApi;
        mListener = listener;
        mErrorCode = errorCode;
    }

    @Override
    public void onError(int statusCode, String statusText, DAPIResponse dapiResponse) {
        // The response message is empty when no response content was delivered.
        String responseMsg = dapiResponse != null ? dapiResponse.getMsg() : "";
        Log.e(Neighbors.TAG, "Error Connecting to DAPI in Social Graph" + statusCode + statusText + responseMsg);
        // If the listener throws from onError, it is called a second time with a generic message;
        // an exception from that second call is not caught and reaches whoever invoked this
        // method.
        try {
            mListener.onError(mErrorCode, statusText + responseMsg);
        } catch (Exception e) {
            Log.e(Neighbors.TAG, "Error notifying listener of the response", e);
            mListener.onError(mErrorCode, "Neighbors request failed");
        }
    }

    @Override
    public void onSuccess(int responseCode, DAPIResponse responseContent) {
        // A null response, or one not marked success, takes the else branch and reports the
        // generic failure instead of a result.
        if (responseContent != null && responseContent.isSuccess()) {
            Log.d(Neighbors.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(Neighbors.TAG, "onsuccess, content: " + responseContent);

            // Starts as false so that data which cannot be read as a boolean still completes the
            // request, with false, instead of reporting an error.
            boolean result = false;
            try {
                result = responseContent.getDataBoolean();
            } catch (Exception e) {
                Log.e(Neighbors.TAG, "Failed to retrieve result");
            }

            // A listener that throws from onRequestComplete then also receives onError, so it can
            // see both callbacks for one response.
            try {
                mListener.onRequestComplete(result);
            } catch (Exception e) {
                Log.e(Neighbors.TAG, "Error notifying listener of getFriend response", e);
                mListener.onError(mErrorCode, "Neighbors request failed");
            }
        } else {
            Log.e(Neighbors.TAG, "DAPI Neighbors  call request failed: " + (responseContent != null ? responseContent.getMsg() : null));
            mListener.onError(mErrorCode, "Neighbors request failed");
        }
    }
}

/*
 * Converts a DAPI response into a true-or-false result for a SocialResponseListener; PlayerId
 * creates one for each assign or remove call and hands it to the request, whose onSuccess or
 * onError is then invoked. Every failure path reports the code fixed at construction, not the code
 * supplied by the network layer.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

/***
 * 
 * A Dapi Response handler for PlayerId Boolean Response Methods
 *
 */
class PlayerIdBooleanResponseHandler implements ResponseListener<DAPIResponse> {
	final PlayerId owner;
	private final SocialUtil.SocialResponseListener<Boolean> mListener;
	/**
	 * Code given to the listener on each failure; PlayerId passes 403 for both assign and remove.
	 */
	private final int mErrorCode;
	
	
	public PlayerIdBooleanResponseHandler(PlayerId owner, SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
        this.owner = owner;
        mListener = listener;
        mErrorCode = errorCode;
    }
	
    @Override
	/**
     * Error callback
     */
    public void onError(int errorCode, String detailedMessage, DAPIResponse response) {
        Log.e(PlayerId.TAG, "DAPI Error " + errorCode + detailedMessage);
        try {
            // The incoming errorCode is only logged; the listener receives mErrorCode instead.
            mListener.onError(mErrorCode, detailedMessage);
        }
        catch (Exception e) {
            Log.e(PlayerId.TAG, "Error notifying onError listener", e);
            // If the listener threw, it is called a second time with a fixed message, and an
            // exception from that second call is not caught here.
            mListener.onError(mErrorCode, "Error notifying onError listener");
        }
    }

	@Override
	/**
     * Success  callback
     */
    public void onSuccess(int responseCode, DAPIResponse response) {
        // A response that arrived but reports isSuccess false goes to the failure branch, not to
        // onRequestComplete.
        if (response != null && response.isSuccess()) {
            Log.d(PlayerId.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(PlayerId.TAG, "onsuccess, content: " + response);
           
            try {
                mListener.onRequestComplete(true);
            }
            catch (Exception e) {
                Log.e(PlayerId.TAG, "Error notifying onRequestComplete listener", e);
                // A throw from onRequestComplete becomes an onError call, so the listener can see
                // both callbacks for one request.
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");

            }
        }
        else {
            // With a null response the listener gets a null message.
            String error = response != null ? response.getDapiCallError() : null;
            Log.e(PlayerId.TAG, "DAPI request failed: " + error);
            mListener.onError(mErrorCode, error);

        }
	  }
}

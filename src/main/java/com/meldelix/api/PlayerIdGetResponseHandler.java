/*
 * Turns a successful playerid.get DAPI response into the JSON text of the first list entry's
 * "playerIds" object and passes it to a String SocialResponseListener. PlayerId.getPlayerId
 * creates one per request. Network failures, parse failures and exceptions thrown by the
 * listener's success callback all reach onError with the code given at construction.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;

class PlayerIdGetResponseHandler implements ResponseListener<DAPIResponse> {
	final PlayerId owner;
	/**
	 * Code reported on each failure; getPlayerId passes 403.
	 */
	private final int mErrorCode;
	private final SocialUtil.SocialResponseListener<String> mListener;
	
	
	public PlayerIdGetResponseHandler(PlayerId owner, SocialUtil.SocialResponseListener<String> listener, int errorCode) {
        this.owner = owner;
        mErrorCode = errorCode;
        mListener  = listener;
	}

	@Override
    public void onError(int errorCode, String detailedMessage, DAPIResponse response) {
        Log.e(PlayerId.TAG, "DAPIError: " + detailedMessage) ;
        try {
            mListener.onError(mErrorCode, detailedMessage);
        }
        catch (Exception e) {
            // A throw from the listener's onError is only logged here and the listener is not
            // called again.
            Log.e(PlayerId.TAG, "Error notifying onError listener", e);            
        }
	}
	
	@Override
    public void onSuccess(int responseCode, DAPIResponse response) {
		
        // Only a non-null response whose isSuccess is true is parsed; anything else goes to the
        // error branch.
        if (response != null && response.isSuccess()) {
            Log.d(PlayerId.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(PlayerId.TAG, "onsuccess, content: " + response);            
            // data is set only when the whole lookup chain succeeds, and the catch returns, so it
            // is always assigned when used below.
            String data;
            try {
            	// Reads list[0].playerIds; if "list" or its first entry is missing, the opt calls
            	// return null and the next call throws NullPointerException, which is caught
            	// below.
            	data = response.getDataJSONObject().optJSONArray("list").optJSONObject(0).optJSONObject("playerIds").toString();
            	}
            catch (JSONException | NullPointerException e) {
                Log.e(PlayerId.TAG, "Cant get string value from response");
                // On a parse failure the listener is notified of the error.
                mListener.onError(mErrorCode, "Cant get string value from response");
                // Returning here keeps onRequestComplete from running after the error has been
                // reported.
                return;
            }
            try {
            	// For a list of three entries, only entry 0's playerIds object is delivered, as
            	// text; later entries are ignored.
            	mListener.onRequestComplete(data);
            }
            catch (Exception e) {
                Log.e(PlayerId.TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }
        else {
            // A null response gives a null error message.
            String error = response != null ? response.getDapiCallError() : null;
            Log.e(PlayerId.TAG, "Dapi call request failed: " + error);
            mListener.onError(mErrorCode, error);
        }
   }
}

/*
 * Turns a DAPI response into a Boolean for a SocialResponseListener; Friends uses it for
 * areFriends. Transport errors, null content and responses whose success flag is false become
 * onError calls with the error code fixed at construction. A successful response is read as a
 * boolean and passed to onRequestComplete.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

class Friends$BooleanResponseHandler implements ResponseListener<DAPIResponse> {

    final Friends friends;

    private final SocialUtil.SocialResponseListener<Boolean> mListener;
    private final int mErrorCode;

    public Friends$BooleanResponseHandler(Friends friends, SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
    	this.friends = friends;
        mListener = listener;
        mErrorCode = errorCode;
    }

	@Override
	public void onError(int responseCode, String errorMsg, DAPIResponse content) {
        String contentMsg = content != null ? content.getMsg() : "";
        Log.e(Friends.TAG, "Error Connecting to DAPI in Social Graph"
                        + responseCode + errorMsg + contentMsg);
        // If the listener throws here, it is called a second time with a generic message, so one
        // failure can reach onError twice.
        try {
        	// The content message is empty when no response content was delivered.
        	mListener.onError(mErrorCode, errorMsg + contentMsg);
        } catch (Exception e) {
        	Log.e(Friends.TAG, "Error notifying listener of the response", e);
        	mListener.onError(mErrorCode, "Friends request failed");
        }
	}

	@Override
	public void onSuccess(int responseCode, DAPIResponse content) {
        // A response that arrives but reports failure is handled the same as a missing one.
        if (content == null || !content.isSuccess()) {
            Log.e( Friends.TAG,"DAPI Friends  call request failed: " + (content != null ? content.getMsg() : null));
            mListener.onError(mErrorCode, "Friends request failed");
            return;
        }

        Log.d(Friends.TAG, "onsuccess, responseCode: " + responseCode);
        Log.d(Friends.TAG, "onsuccess, content: " + content);
        
        // This defaults to false, so when the data element can't be read as a boolean the listener
        // still gets onRequestComplete(false), not an error.
        boolean result = false;
        try{
            result = content.getDataBoolean();
        }catch(Exception e){
            Log.e(Friends.TAG,"Failed to retrieve result");
        }

        // A listener exception during completion is turned into an onError call with the same
        // error code.
        try {
        	mListener.onRequestComplete(result);
        } catch (Exception e) {
        	Log.e(Friends.TAG, "Error notifying listener of getFriend response", e);
        	mListener.onError(mErrorCode, "Friends request failed");
        }
	}
}

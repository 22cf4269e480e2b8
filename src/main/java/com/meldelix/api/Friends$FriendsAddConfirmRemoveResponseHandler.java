/*
 * Turns the DAPI response to an add, confirm, deny or remove request into a map from each key of
 * the response data object to a boolean status, and passes it to a SocialResponseListener.
 * Failures before the map is built report onError with the error code fixed at construction.
 * Listener exceptions are only logged.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Friends$FriendsAddConfirmRemoveResponseHandler implements ResponseListener<DAPIResponse> {
	
    final Friends friends;

    private final SocialUtil.SocialResponseListener<Map<String, Boolean>> mListener;
    private final int mErrorCode;

    public Friends$FriendsAddConfirmRemoveResponseHandler(Friends friends, SocialUtil.SocialResponseListener<Map<String, Boolean>> listener, int errorCode) {
    	this.friends = friends;
        mErrorCode = errorCode;
        mListener = listener;
    }

	@Override
	public void onError(int responseCode, String errorMsg, DAPIResponse content) {
        Log.e(Friends.TAG, "Error Connecting to DAPI in Social Graph");
        try {
        	// The transport error message is forwarded as-is.
        	mListener.onError(mErrorCode, errorMsg);
        } catch (Exception e) {
        	Log.e(Friends.TAG, "Error notifying listener of add/confirm/remove response", e);
        }
	}

	@Override
	public void onSuccess(int responseCode, DAPIResponse content) {
        if (content == null || !content.isSuccess()) {
            Log.e( Friends.TAG,"DAPI Friends  call request failed: " + (content != null ? content.getMsg() : null));
            mListener.onError(mErrorCode, "Friends request failed - content null or result is failure");
            return;
        }

        Log.d(Friends.TAG, "onsuccess, responseCode: " + responseCode);
        Log.d(Friends.TAG, "onsuccess, content: " + content);
        
        JSONObject obj = null;
        try{
            // A data element that can't be read as an object fails the request, but a null result
            // is allowed through.
            obj = content.getDataJSONObject();
        }catch(JSONException e){
            Log.e(Friends.TAG,"Missing data element from DAPI response");
        	mListener.onError(mErrorCode, "Friends request failed");
            return; 
        }
        
        Map<String, Boolean> statusMap = null;
        // A null data object is not treated as an error: the listener then receives a null map
        // rather than an empty one.
        if (obj != null) {
	        statusMap = new HashMap<String, Boolean>(obj.length());
	    	@SuppressWarnings("rawtypes")
	    	Iterator iter = obj.keys();
	    	while (iter.hasNext()) {
	    		Object key = iter.next();
	    		// optBoolean gives false for a non-boolean value, so {"a":true,"b":1} maps to
	    		// a=true, b=false.
	    		boolean success = obj.optBoolean(key.toString());
	    		statusMap.put(key.toString(), success);
	    	}
        }

        try {
        	mListener.onRequestComplete(statusMap);
        } catch (Exception e) {
        	Log.e(Friends.TAG, "Error notifying listener of the response", e);
        }
	}
}

/*
 * Parses a DAPI friends-list response into an ArrayList of Friend objects for a
 * SocialResponseListener; Friends uses it for getList, getActiveFriends,
 * getActiveFriendsOfFriends, getMutualFriends and getNonNeighborFriends. The response's data
 * object must hold a "list" array, and each entry is reparsed as a JSON object and mapped to a
 * Friend. A failure anywhere on that path reports onError with the error code fixed at
 * construction and returns, so the listener never gets a partial list.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Friends$FriendListResponseHandler implements ResponseListener<DAPIResponse> {
	
    final Friends friends;

    private final SocialUtil.SocialResponseListener<ArrayList<Friend>> mListener;
    private final int mErrorCode;

    public Friends$FriendListResponseHandler(Friends friends, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener, int errorCode) {
    	this.friends = friends;
        mErrorCode = errorCode;
        mListener = listener;
    }

	@Override
	public void onError(int responseCode, String errorMsg, DAPIResponse content) {
        // The transport message is passed through unchanged, and a listener exception is only
        // logged, with no retry.
        Log.e(Friends.TAG, "Error Connecting to DAPI in Social Graph");
        try {
        	mListener.onError(mErrorCode, errorMsg);
        } catch (Exception e) {
        	Log.e(Friends.TAG, "Error notifying listener of getFriend response", e);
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
        
        ArrayList<Friend> friends = null;
        JSONObject obj = null;
        try{
            obj = content.getDataJSONObject();
        }catch(JSONException e){
            Log.e(Friends.TAG,"Missing data element from DAPI response");
        	mListener.onError(mErrorCode, "Friends request failed");
            return; 
        }
        
        // A successful response with no data or no "list" key is an error, while an empty "list"
        // array yields an empty ArrayList.
        if (obj == null || !obj.has("list")) {
            Log.w( Friends.TAG,"DAPI Friends  call request failed: ");
            mListener.onError(mErrorCode, "Friends request failed - object null or no list object");
        	return;
        }
        
        JSONArray list = null;
        try{
            list = obj.getJSONArray("list");
        }catch(JSONException e){
            Log.e(Friends.TAG,"Missing data element from DAPI response");
        	mListener.onError(mErrorCode, "Friends request failed");
            return;
        }

        int friendCount = list.length();

        // The list is presized to the array length because each entry either becomes one Friend or
        // aborts the whole parse.
        friends = new ArrayList<Friend>(friendCount);

        for (int i = 0; i < friendCount; i++) {
            JSONObject friendObj;
        	Friend friend;
            try {
                // Each entry is taken as text and reparsed, so an entry that isn't JSON object
                // text fails the entire request.
                friendObj = new JSONObject(list.getString(i));
                // "zid" is required because getString throws when it is absent, which fails the
                // whole request. The other fields fall back to optString's empty string, and the
                // parsed object itself is kept on the Friend.
                friend = new Friend(
                		friendObj.getString("zid"),
                		friendObj.optString("snUid"),
                		friendObj.optString("name"),
                		friendObj.optString("firstName"),
                		friendObj.optString("lastName"),
                		friendObj.optString("image"),
                		friendObj);

                friends.add(friend);
            } catch (Exception e) {
                Log.e(Friends.TAG, "Error building dapi response", e);
            	mListener.onError(mErrorCode, "Friends request failed");
                return;
            }

        }

        // An exception from the listener here is only logged, and no onError follows.
        try {
        	mListener.onRequestComplete(friends);
        } catch (Exception e) {
        	Log.e(Friends.TAG, "Error notifying listener of the response", e);
        }
	}
}

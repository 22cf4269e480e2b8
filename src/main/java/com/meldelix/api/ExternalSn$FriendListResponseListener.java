/*
 * Turns a DAPI friend-list response into an ArrayList of Friend objects for a
 * SocialResponseListener, using the owning ExternalSn to build each Friend. The request layer
 * calls onError or onSuccess; every failure path reports code 411 to the listener, and a parsed
 * list ends in onRequestComplete.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FriendList Dapi Response Listener.
 */
class ExternalSn$FriendListResponseListener
		implements
			ResponseListener<DAPIResponse> {

	private static final String TAG = "ExternalSn";

	final ExternalSn mExternalSn;
	SocialResponseListener<ArrayList<Friend>> mListener;

	@SuppressWarnings("unchecked")
	ExternalSn$FriendListResponseListener(final ExternalSn externalSn,
			final SocialResponseListener<?> friendListListener) {
		mExternalSn = externalSn;
		// The cast is unchecked, so a listener of another type fails only when it uses the list.
		mListener = (SocialResponseListener<ArrayList<Friend>>) friendListListener;
	}

	@Override
	public void onError(final int errorCode, final String errorMessage,
			final DAPIResponse content) {
		Log.d(TAG, "onError, errorCode: " + errorCode + ", errorMessage: "
				+ errorMessage + ", content: " + content);
		try {
			// The transport's own error code is only logged; the listener always sees 411.
			mListener.onError(411, errorMessage);
		} catch (Exception e) {
			Log.e(TAG, "Error notifying listener of getFriend response", e);
		}
	}

	@Override
	public void onSuccess(final int responseCode, final DAPIResponse content) {
		Log.d(TAG, "onsuccess, responseCode: " + responseCode);
		Log.d(TAG, "onsuccess, content: " + content);
		if (content == null || !content.isSuccess()) {
			String msg = (content != null) ? content.getMsg() : null;
			Log.e(TAG,
					"DAPI getFriends request failed: " + msg);
			mListener.onError(411, "DAPI getFriends request failed: "
					+ msg);
			return;
		}

		// Assemble our response
		JSONObject jContent;
		try {
			jContent = new JSONObject(content.getData());
		} catch (JSONException e0) {
			Log.e(TAG, "Failed to parse JSON data", e0);
			mListener.onError(411, 
					"Failed to parse JSON data" + e0.getMessage());
			return;
		}

		// optJSONArray returns null when "list" is missing or not an array, which is treated as an
		// empty friend list.
		JSONArray jList = jContent.optJSONArray("list");
		// A missing list gives length 0, so the loop is skipped and an empty list is delivered.
		int length = (jList != null) ? jList.length() : 0;
		ArrayList<Friend> result = new ArrayList<Friend>(length);
		Friend friend;
		try {
			for (int i = 0; i < length; ++i) {
				friend = mExternalSn.createFriendFromJSON(jList.getJSONObject(i));
				// createFriendFromJSON returns null when an entry lacks a zid, so such entries are
				// dropped silently.
				if (friend != null) {
					result.add(friend);
				}
			}
		} catch (JSONException e) {
			// One entry that is not a JSON object aborts the whole list.
			Log.e(TAG, "Error building getFriends response", e);
			mListener.onError(411,
					"Error building getFriends response" + e.getMessage());
			return;
		}

		// Notify callback listener
		try {
			// Listener exceptions are caught so they do not reach the caller of onSuccess.
			mListener.onRequestComplete(result);
		} catch (Exception e) {
			Log.e(TAG, "Error notifying listener of getFriend response", e);
		}
	}
}

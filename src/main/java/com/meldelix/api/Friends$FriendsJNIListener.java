package com.meldelix.api;

import android.text.TextUtils;

import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

/**
 * Passes results on to native code through notifyOnComplete. Errors arrive as a nonzero errorCode
 * with a null payload.
 */
@SuppressWarnings("unused")
class Friends$FriendsJNIListener<T> implements SocialUtil.SocialResponseListener<T> {
    private long mCallbackFunctionPointer = 0;
    private long mCallbackContextPointer = 0;

    @SuppressWarnings("unused")
	private Friends$FriendsJNIListener() {
    }

    @SuppressWarnings("hiding")
	public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String obj, int errorCode, String errorMsg);

	@Override
	public void onError(int errorCode, String errorMsg) {
		notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorMsg);
	}

	@Override
	public void onRequestComplete(T result) {
		if(result != null) {
    		String friendsJson = null;
    		// Only ArrayList results (friend lists) are turned into a JSON array string, of each
    		// Friend's JSON form (org.json would write a Friend itself as null); any other non-null
    		// result, such as a Map or Boolean, reaches native code as a null payload, the same as
    		// a null result.
    		if(result instanceof ArrayList) {
    			friendsJson = "[" + TextUtils.join(",", (ArrayList<?>)result) + "]";
    		}
    		notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, friendsJson, 0, null);
		} else {
			notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
		}
	}
}

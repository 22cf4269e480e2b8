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
    private final long mCallbackFunctionPointer;
    private final long mCallbackContextPointer;

    @SuppressWarnings("unused")
	private Friends$FriendsJNIListener() {
        // Both pointers stay 0 in the shown code, and every call below passes 0, 0 rather than
        // these fields.
        mCallbackFunctionPointer = 0;
        mCallbackContextPointer = 0;
    }

    @SuppressWarnings("hiding")
	public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer, String obj, int errorCode, String errorMsg);

	@Override
	public void onError(int errorCode, String errorMsg) {
		notifyOnComplete(0, 0, null, errorCode, errorMsg);
	}

	@Override
	public void onRequestComplete(T result) {
		if(result != null) {
    		String obj = null;
    		// Only ArrayList results (friend lists) are turned into a JSON array string, of each
    		// Friend's JSON form (org.json would write a Friend itself as null); any other non-null
    		// result, such as a Map or Boolean, reaches native code as a null payload, the same as
    		// a null result.
    		if(result instanceof ArrayList) {
    			obj = "[" + TextUtils.join(",", (ArrayList<?>)result) + "]";
    		}
    		notifyOnComplete(0, 0, obj, 0, null);
		} else {
			notifyOnComplete(0, 0, null, 0, null);
		}
	}
}

package com.meldelix.api;

import android.text.TextUtils;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;

class ExternalSn$ExternalSnJNIListener<T>
		implements
			SocialResponseListener<T> {

	/**
	 * Native addresses supplied by the native side; both are passed back unchanged on every
	 * callback.
	 */
	private long mCallbackFunctionPointer = 0;
	private long mCallbackContextPointer = 0;

	private ExternalSn$ExternalSnJNIListener() {
	}

	/**
	 * Single native entry point for both outcomes: success has errorCode 0 and a null message,
	 * failure has a null payload.
	 */
	public native void notifyOnComplete(long functionPointer,
			long contextPointer, String jsonArrayString, int errorCode,
			String errorMsg);

	/*                      
	 *  Implements SocialResponseListener<T>
     */
	@Override
	public void onError(int errorCode, String errorMessage) {
		notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, errorMessage);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRequestComplete(T result) {
		if (result != null) {
			String jsonArray = null;
			// Only list results are serialised to JSON text, the array of each Friend's JSON form
			// (org.json would write a Friend itself as null); any other non-null type sends a null
			// payload with code 0.
			if (result instanceof ArrayList) {
				jsonArray = "[" + TextUtils.join(",", (ArrayList<Friend>) result) + "]";
			}
			notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, jsonArray, 0, null);
		} else {
			notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
		}
	}
}

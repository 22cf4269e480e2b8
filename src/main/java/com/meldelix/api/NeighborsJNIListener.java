package com.meldelix.api;

import android.text.TextUtils;

import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;

// The binary name is bound by the native library, so it must stay Neighbors$NeighborsJNIListener.
class Neighbors$NeighborsJNIListener<T> implements SocialResponseListener<T> {
    /**
     * Native pointers set from the native side. They are passed back unchanged on every callback.
     */
    private long mCallbackFunctionPointer = 0;
    private long mCallbackContextPointer = 0;

    /**
     * Private constructor, so instances are created only through native code or this class.
     */
    private Neighbors$NeighborsJNIListener() {
        super();
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // Errors carry a null result string.
        notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errCode, errMsg);
    }

    @Override
    public void onRequestComplete(T result) {
        // A successful ArrayList result is sent as the JSON array of each Friend's JSON form
        // (org.json would write a Friend itself as null). Any other non-null type arrives as a
        // null string with code 0, which is the same as a null result.
        if(result != null) {
            String friendsListJsonStr = null;

            if (result instanceof ArrayList) {
                friendsListJsonStr = "[" + TextUtils.join(",", (ArrayList) result) + "]";
            }

            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, friendsListJsonStr, 0, null);
        } else {
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
        }
    }

    /**
     * Trigger an on complete callback
     *
     * @param functionPointer The native function pointer where the callback function lives
     * @param contextPointer The native context pointer to assign to the callback
     * @param friendsListJsonStr JSON string representing the result list.
     * @param errorCode The error code
     * @param errorMessage The error message
     */
    public native void notifyOnComplete(long functionPointer, long contextPointer, String friendsListJsonStr, int errorCode, String errorMessage);
}

/*
 * Parses a DAPI response's data string into a list of Friend objects and delivers it to a
 * SocialResponseListener. It reads one of two shapes. With the flag set, the data is a JSON
 * object, and each key, together with its string value, builds one Friend. Otherwise the data is a
 * JSON array of id strings. Empty data, the text null, or zero entries all complete with a null
 * list rather than an empty one. Parse failures report onError with the construction-time code.
 * Neighbors uses this handler for get, getMutualNeighbors and both invite queries.
 */
package com.meldelix.api;

import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FriendListResponseHandler implements ResponseListener<DAPIResponse> {

    final Neighbors neighbors;
    private final SocialResponseListener<ArrayList<Friend>> mListener;
    /**
     * Selects the object shape over the array shape; it must match what the server was asked for,
     * which is why Neighbors.get passes the same withTimestamp value to both the request body and
     * this handler.
     */
    private final boolean mWithTimestamp;
    private final int mErrorCode;

    public FriendListResponseHandler(Neighbors friendsApi,
                                     SocialResponseListener<ArrayList<Friend>> listener,
                                     boolean withTimestamp,
                                     int errorCode) {
        neighbors = friendsApi;
        mErrorCode = errorCode;
        mListener = listener;
        mWithTimestamp = withTimestamp;
    }

    @Override
    public void onError(int statusCode, String statusText, DAPIResponse responseContent) {
        Log.e(Neighbors.TAG, "Error Connecting to DAPI in Social Graph");
        // Unlike BooleanResponseHandler, the listener receives only statusText, without the
        // response message, and a listener exception here is just logged.
        try {
            mListener.onError(mErrorCode, statusText);
        } catch (Exception e) {
            Log.e(Neighbors.TAG, "Error notifying listener of getFriend response", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, DAPIResponse responseContent) {
        // Stays null unless at least one entry is parsed, so an absent or empty result reaches the
        // listener as null.
        ArrayList<Friend> result = null;

        if (responseContent != null && responseContent.isSuccess()) {
            Log.d(Neighbors.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(Neighbors.TAG, "onsuccess, content: " + responseContent);

            String data = responseContent.getData();
            Log.d(Neighbors.TAG, data + ": " + !TextUtils.isEmpty(data));
            // The literal text null is skipped just like empty data, so both fall through to
            // completing with a null list.
            if (!TextUtils.isEmpty(data) && !"null".equals(data)) {
                if (mWithTimestamp) {
                    JSONObject userResponseData;
                    try {
                        userResponseData = new JSONObject(data);
                    } catch (JSONException e) {
                        Log.e(Neighbors.TAG, "Failed to parse JSON data", e);
                        mListener.onError(mErrorCode, "Neighbors request failed");
                        return;
                    }

                    // Example: data {"a":"x","b":"y"} has length 2 and yields two Friends built
                    // from ("a","x") and ("b","y"), in whatever order names() returns the keys.
                    int entries = userResponseData.length();
                    if (entries > 0) {
                        result = new ArrayList<>(entries);
                        // names() is only called once the entry count is positive, because
                        // org.json returns null from it for an empty object.
                        final JSONArray neighborZidList = userResponseData.names();
                        // Any exception inside the loop discards the partly built list and reports
                        // onError, so the listener never gets a partial result.
                        try {
                            for(int i=0; i<entries; i++) {
                                String zidStr = neighborZidList.getString(i);
                                result.add(new Friend(zidStr, userResponseData.getString(zidStr)));
                            }
                        } catch (Exception e) {
                            Log.e(Neighbors.TAG, "Error building getFriends response", e);
                            mListener.onError(mErrorCode, "Neighbors request failed");
                            return;
                        }
                    }
                } else {
                    JSONArray resultArray;
                    try {
                        resultArray = new JSONArray(data);
                    } catch (JSONException e) {
                        Log.e(Neighbors.TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Neighbors request failed");
                        return;
                    }

                    // Example: data ["1","2"] yields two Friends built from each string, while []
                    // has length 0 and leaves result null.
                    int resultsLength = resultArray.length();
                    if (resultsLength > 0) {
                        result = new ArrayList<>(resultsLength);
                        try {
                            for (int n = 0; n < resultsLength; n++)
                                result.add(new Friend(resultArray.getString(n)));
                        } catch (Exception e) {
                            Log.e(Neighbors.TAG, "Error building dapi response", e);
                            mListener.onError(mErrorCode, "Neighbors request failed");
                            return;
                        }
                    }
                }
            }
            // Reached both after parsing and when the data was empty, so the listener must accept
            // null; an exception thrown by the listener here is logged and not turned into
            // onError.
            try {
                mListener.onRequestComplete(result);
            } catch (Exception e) {
                Log.e(Neighbors.TAG, "Error notifying listener of the response", e);
            }
        } else {
            Log.e(Neighbors.TAG, "DAPI Neighbors  call request failed: " + (responseContent != null ? responseContent.getMsg() : null));
            mListener.onError(mErrorCode, "Neighbors request failed - content null or result is failure");
        }
    }
}

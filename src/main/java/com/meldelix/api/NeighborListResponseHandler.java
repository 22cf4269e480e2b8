/*
 * Reads a DAPI response's data as a JSON object mapping ids to booleans and reports the ids whose
 * value is true as Friend objects. Neighbors uses it for add, confirm, deny and remove. Unlike
 * FriendListResponseHandler, a parsed response hands the listener a list that may be empty rather
 * than null. A single entry that cannot be read is skipped instead of failing the whole request.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class NeighborListResponseHandler implements ResponseListener<DAPIResponse> {

    final Neighbors neighbors;
    private final SocialResponseListener<ArrayList<Friend>> mListener;
    /**
     * Reported with every onError: 415 for add, confirm and deny, 418 for remove.
     */
    private final int mErrorCode;

    public NeighborListResponseHandler(Neighbors neighborsApi,
                                     SocialResponseListener<ArrayList<Friend>> listener,
                                     int errorCode) {
        neighbors = neighborsApi;
        mErrorCode = errorCode;
        mListener = listener;
    }

    @Override
    public void onError(int statusCode, String statusText, DAPIResponse dapiResponse) {
        Log.e(Neighbors.TAG, "Error Connecting to DAPI in Social Graph");
        try {
            mListener.onError(mErrorCode, statusText);
        } catch (Exception e) {
            Log.e(Neighbors.TAG, "Error notifying listener of Neighbor response", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, DAPIResponse responseContent) {
        if (responseContent != null && responseContent.isSuccess()) {
            Log.d(Neighbors.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(Neighbors.TAG, "onsuccess, content: " + responseContent);

            JSONObject data = null;

            try {
                // A JSONException here means the data is not a JSON object; the request then fails
                // through onError and no list is delivered.
                data = responseContent.getDataJSONObject();
            } catch (JSONException e) {
                Log.e(Neighbors.TAG, "Invalid data element from DAPI response");
                mListener.onError(mErrorCode, "Neighbors request failed");
                return;
            }

            Iterator<String> zids = data.keys();
            // This local shadows the neighbors field: it holds the result list, not the Neighbors
            // instance.
            ArrayList<Friend> neighbors = new ArrayList<Friend>();

            while (zids.hasNext()) {
                String currentKey = zids.next();
                try {
                    // Example: data {"a":true,"b":false,"c":"x"} adds only a; b is false, and c
                    // fails getBoolean, so it is logged and skipped.
                    Boolean isNeighbor = data.getBoolean(currentKey);
                    if (isNeighbor) {
                        neighbors.add(new Friend(currentKey));
                    }
                } catch (Exception e) {
                    Log.e(Neighbors.TAG, "Error getting friend object from dapi response", e);
                }
            }

            try {
                // A listener exception here is only logged; unlike BooleanResponseHandler, onError
                // is not called afterwards.
                mListener.onRequestComplete(neighbors);
            } catch (Exception e) {
                Log.e(Neighbors.TAG, "Error notifying listener of the response", e);
            }
        } else {
            Log.e(Neighbors.TAG, "DAPI Neighbors  call request failed: " + (responseContent != null ? responseContent.getMsg() : null));
            mListener.onError(mErrorCode, "Neighbors request failed - content null or result is failure");
        }
    }
}

/*
 * Converts a playerId.getNetworkIds DAPI response into a list of PlayerNetworkIds, one per entry
 * of the "list" array, each holding the entry's playerId and a map from snId to zid.
 * PlayerId.getPlayerNetworkId creates one per request, and the handler builds the inner-class
 * objects through owner, so it needs that PlayerId reference. A JSON error anywhere abandons the
 * whole list and reports onError with the fixed code instead of a partial result.
 */
package com.meldelix.api;

import com.meldelix.api.PlayerId.PlayerNetworkIds;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlayerNetworkIdGetResponseHandler implements ResponseListener<DAPIResponse> {
	final PlayerId owner;
	/**
	 * Code used on each failure; getPlayerNetworkId passes 403.
	 */
	private final int mErrorCode;
	private final SocialUtil.SocialResponseListener<List<PlayerNetworkIds>> mListener;
	
	
	public PlayerNetworkIdGetResponseHandler(PlayerId owner, SocialUtil.SocialResponseListener<List<PlayerNetworkIds>> listener, int errorCode) {
        this.owner = owner;
        mErrorCode = errorCode;
        mListener  = listener;
	}

	@Override
    public void onError(int errorCode, String detailedMessage, DAPIResponse response) {
        Log.e(PlayerId.TAG, "DAPIError: " + detailedMessage);
        try {
            mListener.onError(mErrorCode, detailedMessage);
        }
        catch (Exception e) {
            Log.e(PlayerId.TAG, "Error notifying onError listener", e);
        }
	}
	
	@Override
    public void onSuccess(int responseCode, DAPIResponse response) {
		// Built fresh for each callback; it stays empty when the list is missing or has no
		// entries, and that empty list is still delivered through onRequestComplete.
		List<PlayerNetworkIds> playerNetworkIds = new ArrayList<PlayerNetworkIds>();
		JSONArray playerIds;
		
        if (response != null && response.isSuccess()) {
            Log.d(PlayerId.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(PlayerId.TAG, "onsuccess, content: " + response);
                        
            try {
                // A missing "list" gives null, which is treated as an empty list.
                playerIds = response.getDataJSONObject().optJSONArray("list");
                JSONObject entry;
                
                for(int i=0;playerIds != null && i<playerIds.length();i++){     	            	
                	entry = playerIds.getJSONObject(i);

                	// getString throws when playerId is missing, which fails the whole response
                	// rather than skipping the one entry.
                	String playerId = entry.getString("playerId");
                	// PlayerNetworkIds is a non-static inner class of PlayerId, so it needs an
                	// enclosing instance; owner supplies it.
                	PlayerNetworkIds playerNetworkId = owner.new PlayerNetworkIds();                	
                	// A missing "networkIds" gives null, which is treated as no network ids.
                	JSONArray jsonArray = entry.optJSONArray("networkIds");
                	                	
                	for(int j=0;jsonArray != null && j<jsonArray.length();j++){
                		JSONObject networkSNIdObj = jsonArray.getJSONObject(j);
                		// Both snId and zid are required in each network entry; if either is
                		// missing, a JSONException ends the parse.
                		String snid = networkSNIdObj.getString("snId");
                		String zid = networkSNIdObj.getString("zid");
                		// add uses Map.put, so a repeated snId keeps the last zid: entries (snId
                		// 1, zid a) then (snId 1, zid b) leave 1 mapped to b.
                		playerNetworkId.add(snid, zid);
                	}
                	playerNetworkId.setPlayerId(playerId);                	
                	// Results keep the order of the response list, and duplicate playerIds produce
                	// separate objects.
                	playerNetworkIds.add(playerNetworkId);                 	            			            
                	}
            	}
            catch (JSONException e) {
                Log.e(PlayerId.TAG, "Cant get string value from response");
                // On a parse failure the listener is told of the error.
                mListener.onError(mErrorCode, "Cant get string value from response");
                // Returning here ensures that no partial list is delivered after a parse error.
                return;
            }
            try {
                mListener.onRequestComplete(playerNetworkIds);
            }
            catch (Exception e) {
                Log.e(PlayerId.TAG, "Error notifying onRequestComplete listener", e);
                // A throw from onRequestComplete is reported as onError, so the listener may see
                // both callbacks for one request.
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }
        else {
            String error = response != null ? response.getDapiCallError() : null;
            Log.e(PlayerId.TAG, "Dapi call request failed: " + error);
            // A null response gives a null error message.
            mListener.onError(mErrorCode, error);
        }
   }
}

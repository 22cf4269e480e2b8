package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A api to access the playerid.assign, playerid.get, playerId.getNetworkIds and playerid.remove dapi methods(Request)
 *
 */
public class PlayerId{
	/**
	 * Shared log tag; the response handlers log under this same tag.
	 */
	final static String TAG = PlayerId.class.getSimpleName();
	private final static String PLAYER_ID_ASSIGN = "playerid.assign";
	private final static String PLAYER_ID_GET = "playerid.get";
	private final static String PLAYER_ID_REMOVE = "playerid.remove";
	private final static String PLAYER_ID_NETWORKIDS = "playerId.getNetworkIds";
	/**
	 * Single instance, created lazily under the class lock in getSharedInstance.
	 */
	private static PlayerId mAccount;
	private final Context mContext;

	/**
	 * A player id with the zid it has on each social network (snid to zid).
	 */
	public class PlayerNetworkIds {
		public String mPlayerId = null;
		public final Map<String, String> mNetworkIds = new HashMap<String, String>();

		public void add(String snid, String zid) {
			mNetworkIds.put(snid, zid);
		}

		public void setPlayerId(String playerId) {
			mPlayerId = playerId;
		}
	}
	
	
	
    /**
     * Holds the application context passed by getSharedInstance, so the singleton does not keep an
     * activity alive.
     */
    private PlayerId(Context context) {
        mContext = context;
    }
	
    /**
     * Execute a DAPI Call with the user session of the given snid
     */
    private void executeDapiCall(SNID snid, String methodName, JSONObject jsonObject, ResponseListener<DAPIResponse> responseHandler){
        // Only an existing session for this snid can authorize the call; without one the request
        // is never built.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);
        if (session == null) {
            // This is thrown to the caller and not passed to the listener, so public methods can
            // throw before any callback fires.
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }        
        Log.d(TAG, jsonObject.toString());
        Log.d(TAG, methodName);
        // The session supplies the app id, token and user that sign the request.
        DAPIRequest dapiRequest = new DAPIRequest("https://dapi.example/", methodName, jsonObject.toString(), session.mAppId, snid,session.getDapiToken(),session.getDapiUser(), responseHandler);
        // init runs before every request, so a call works even if nothing else has set up the
        // connection manager.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
    } 
    
    /**
     * Execute a DAPI Call without a user session
     */
    private void executePublicDapiCall(SNID snid, String methodName, JSONObject jsonObject, ResponseListener<DAPIResponse> responseHandler){
        DAPIRequest dapiRequest = new DAPIRequest("https://dapi.example/", methodName, jsonObject.toString(), null, responseHandler);
        Log.d(TAG, jsonObject.toString());
        Log.d(TAG, methodName);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);        
    }    
    
    /**
     * Get the shared instance
     */
    public static PlayerId getSharedInstance(Context context) {
        // Locking the class keeps two threads from each creating an instance on first use.
        synchronized (PlayerId.class) {
            if (mAccount == null) {
                // Only the first caller's context is kept; later contexts are ignored.
                mAccount = new PlayerId(context.getApplicationContext());
            }
            return mAccount;
        }
    }
       
    
    /**
     * <pre>
     * Assign a playerid for the specified application and network
     * A playerid is an application id for each player.
     *
     * On success the listener receives true.
     *
     * @param appId Application Id
     * @param networkId ID of the player in the social network
     * @param playerId The player id to assign
     * @param responseListener The callback used to notify whether the request was sucessful or not
	 *
     * </pre>
     */
    public void assignPlayerId(SNID snid, String appId, String networkId, String playerId, SocialUtil.SocialResponseListener<Boolean> responseListener) {
    	try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId",appId);
            jsonObject.put("networkId", networkId);
            jsonObject.put("playerId", playerId);
            // Every failure reported through the handler uses code 403, whatever the server
            // returned.
            executeDapiCall(snid, "playerid.assign", jsonObject, new PlayerIdBooleanResponseHandler(this, responseListener, 403));
		} 
    	catch (JSONException e) {
    		Log.e(TAG, "Unable to get account info", e);
            // A local JSON build failure is reported as 429, separate from the 403 used for
            // request failures.
            responseListener.onError(429, e.getMessage());
		}
    }
         
    
    /**
     * <pre>
     * Get the playerids for the given networks
     *
     * On success the listener receives the "playerIds" object of the first list entry as a string.
     * 
     * @param networkIds Array collection of ids "fb_1232313: "
     * @param appIds An array collection of ids for which we want to restrict the search
     * @param validNetworkSnids An array collection of valid network snids for which we want to restrict the search
     * @param responseListener The callback used to notify whether the request was sucessful or not
     *  </pre>
     */
    public void getPlayerId(SNID snid, ArrayList<String> networkIds, ArrayList<String> appIds, ArrayList<String> validNetworkSnids, SocialUtil.SocialResponseListener<String> responseListener){
    	JSONObject jsonObject = new JSONObject();
    	try {
		    // Null lists are left out of the request body, not sent as empty arrays.
		    if(networkIds != null){
		        JSONArray networkIdArray = new JSONArray(networkIds);
		    	jsonObject.put("networkIds", networkIdArray);		    
		    	}
		    if(appIds != null){
			    JSONArray appIdsArray = new JSONArray(appIds);
			    jsonObject.put("appIds", appIdsArray);
		    	}
		    if(validNetworkSnids != null){
			    JSONArray validSnIdsArray = new JSONArray(validNetworkSnids);
			    jsonObject.put("validNetworkSnids", validSnIdsArray);
		    	}
		  // The handler passes back only the first list entry's "playerIds" object.
		  executeDapiCall(snid, PLAYER_ID_GET, jsonObject, new PlayerIdGetResponseHandler(this, responseListener, 403));
		    }
		catch (JSONException e) {
		
    		Log.e(TAG, "Unable to get account info", e);
            responseListener.onError(429, e.getMessage());
			}
    }

    
    
    /***
     * <pre>
     * Get networks to which the playerids are associated
     * 
     * @param playerIds An array of playerids
     * @param appId Application Id
     * @param responseListener The callback used to notify whether the request was sucessful or not
     *  </pre> 
     *  
     */   
    public void getPlayerNetworkId(SNID snid, ArrayList<String> playerIds, String appId, final SocialUtil.SocialResponseListener<List<PlayerNetworkIds>> responseListener){
    	JSONObject jsonObject = new JSONObject();    	
    	JSONArray arrayObject = new JSONArray();
        try {
    	    // playerIds must not be null; iterating it throws before any callback.
    	    Iterator<String> iter = playerIds.iterator();
    	    while(iter.hasNext()){
    	        // Each player id is paired with the same appId, e.g. ids ["a","b"] give
    	        // [{"playerId":"a","appId":X},{"playerId":"b","appId":X}].
    	        JSONObject innerObj = new JSONObject();
    	        innerObj.put("playerId", iter.next());
    	        innerObj.put("appId", appId);
    	        arrayObject.put(innerObj);
    	   	    }
    	    jsonObject.put("playerIds", arrayObject);
    	    executeDapiCall(snid, PLAYER_ID_NETWORKIDS, jsonObject, new PlayerNetworkIdGetResponseHandler(this, responseListener, 403));
    	    }
        catch (JSONException e) {
    		Log.e(TAG, "Unable to get account info", e);
            responseListener.onError(429, e.getMessage());
    		}
    }   
    
    
    /***
     * 
     * Remove the playerid for specified application
     * On success the listener receives true.
     *	
     * @param appId Application Id
     * @param playerId Player Id
     * @param responseListener The callback used to notify whether the request was sucessful or not
     * 
     */
    public void removePlayerId(SNID snid, String appId, String playerId, SocialUtil.SocialResponseListener<Boolean> responseListener){
    	
    	JSONObject jsonObject = new JSONObject();
    	try {
    		jsonObject.put("appId", appId);
        	jsonObject.put("playerId", playerId);

	    	executeDapiCall(snid, PLAYER_ID_REMOVE, jsonObject, new PlayerIdBooleanResponseHandler(this, responseListener, 403));
    	    }
    	catch (JSONException e) {
    		Log.e(TAG, "Unable to get account info", e);
            responseListener.onError(429, e.getMessage());
    		}
    }
}

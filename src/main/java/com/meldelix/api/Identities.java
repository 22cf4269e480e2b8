package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Provides the capability to link various identities to a given user. e.g. 
 * a social network id and a zid can be representative of the same user
 *
 */
public class Identities {
	/**
	 * Tag for every log line in this file, including those written by the inner handler classes.
	 */
	static final String TAG = Identities.class.getSimpleName();
	
	/**
	 * DAPI method names sent in each request. appAssociate takes a zid array, while associate
	 * takes a single zid plus a token object.
	 */
	private static final String ASSOCIATE_APP_IDENTITIES = "identities.appAssociate";
	private static final String ASSOCIATE_IDENTITIES = "identities.associate";
	private static final String GET_IDENTITIES = "identities.get";
	
	private static final String PARAM_IDENTITIES_ZIDS = "zids";
	private static final String PARAM_IDENTITIES_SNIDS = "snids";
	private static final String PARAM_IDENTITIES_TOKEN = "token";
	private static final String PARAM_IDENTITIES_ZID = "zid";
	
	private static final String RESPONSE_MAPPINGS = "mappings";
	
	private final Context mContext;
	/**
	 * Lazily created singleton, guarded by the class lock in getSharedInstance.
	 */
	private static Identities mIdentities = null;

	private Identities(Context context) {
		this.mContext = context;
	}

	/**
	 * Sends params as a JSON string to the named DAPI method, authenticated with the session for
	 * snid. Throws InvalidParameterException when no session exists for snid. Inside the public
	 * methods this exception is caught and reported to the listener as error 429.
	 */
	private void executeDapiCall(SNID snid, String method, JSONObject params, ResponseListener<DAPIResponse> listener) {
		
		UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
		if(userSession == null)
		{
			throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
		}
		
		// Logs only the param names at debug level, so values such as the associate token are not written.
		Log.d(TAG, String.valueOf(params.names()));
		Log.d(TAG, method);
		DAPIRequest request = new DAPIRequest("https://api.sample-host.example/", method, params.toString(),
				userSession.mAppId, snid, userSession.getDapiToken(), userSession.getDapiUser(), listener);
		// Init runs before every request, so a call made before any other ConnectionManager setup
		// still has a context.
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(request, null);
	}

	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold on to
	 * an Activity. The context passed on later calls is ignored.
	 */
	public static Identities getSharedInstance(Context context) {
		synchronized (Identities.class) {
			if (mIdentities == null) {
				mIdentities = new Identities(context.getApplicationContext());
			}
			return mIdentities;
		}
	}

	/**
	 * Associates Meldelix Displayable Identities (ZIDs) to the same user in the
	 * context of the current zid and this application.
	 * 
	 * 
	 * @param zids
	 *            An JSONArray containing one or more of the strings
	 *            representing a Meldelix Displayable Identities. Must contain at
	 *            least one element. The identities in this array are different
	 *            definitions of the same user.
	 * @param listener
	 *            If an error is encountered, {@link SocialResponseListener#onError(int, String)}
	 *            will be called.
	 */
	public void appAssociate(SNID snid, final JSONArray zids, final SocialResponseListener<List<Identity>> listener) {
		
		// Rejected before any request is built, so this throws to the caller instead of reaching
		// listener.onError.
		if (zids == null || zids.length() < 1) {
			throw new InvalidParameterException("Must supply at least one zid to associate");
		}
		if(listener == null)
		{
			throw new InvalidParameterException("Need a listener to callback with the response");
		}
		
		
		JSONObject params = new JSONObject();

		// Any failure here, including a missing session, is reported through the listener with
		// code 429. Server-side failures arrive later with code 418 through
		// AssociateResponseHandler.
		try {
			params.put(PARAM_IDENTITIES_ZIDS, zids);
			executeDapiCall(snid, ASSOCIATE_APP_IDENTITIES, params, new AssociateResponseHandler(listener, 418));
		} catch (Exception e) {
			Log.e(TAG, "Unable to create appAssociateIdentitiesRequest", e);
			listener.onError(429, e.getMessage());
		}
	}

	/**
	 * Associates Meldelix Displayable Identities (ZIDs) to the same user in the context of the current zid and this application.
	 * @param zid - A string representing a Meldelix Displayable Identities (ZIDs)
	 * @param token = A JSONObject containing the user credentials/token.  
	 * e.g. 
	 * {
	 *   "network:USER_ID:TOKEN" : "USER",
	 *   "zid" : "ZID"
	 * }
	 * Note: zid must be unique in this token, since it's a json dictionary
	 * @param listener
	 *            If an error is encountered, {@link SocialResponseListener#onError(int, String)}
	 *            will be called
	 */
	public void associate(SNID snid, String zid, JSONObject token, final SocialResponseListener<List<Identity>> listener) {
		
		// Only zid is checked. A null token is passed along, and JSONObject.put with a null value
		// removes the key, so the request is sent without a token field.
		if (TextUtils.isEmpty(zid)) {
			throw new InvalidParameterException("Must supply a non-empty zid to associate user token with.");
		}
		
		if(listener == null)
		{
			throw new InvalidParameterException("Need a listener to callback with the response");
		}
		
		JSONObject params = new JSONObject();

		try {
			params.put(PARAM_IDENTITIES_ZID, zid);
			
			params.put(PARAM_IDENTITIES_TOKEN, token);
			executeDapiCall(snid, ASSOCIATE_IDENTITIES, params, new AssociateResponseHandler(listener, 418));
		} catch (Exception e) {
			Log.e(TAG, "Unable to create associateIdentitiesRequest", e);
			listener.onError(429, e.getMessage());
		}
	}

	 /**
	 * Get Meldelix Displayable Identity (ZIDs) to the same user mapping for the
	 * current app (associated with that snid used for auth).
	 * 
	 * @param zids - A JSONArray containing one or more of the strings representing a Meldelix Displayable Identities.
	 *            The identities in this array are different
	 *            definitions of the same user.
	 * @param snids - A JSONArray containing one or more of the strings representing a Meldelix snid. 
	 *           The identities in this array are different
	 *            definitions of the same user.
	 * @param listener
	 *            If an error is encountered, {@link SocialResponseListener#onError(int, String)}
	 *            will be called.
	 */
	public void get(SNID snid, final JSONArray zids, JSONArray snids, final SocialResponseListener<GetIdentityResponse> listener) {

		// zids and snids are not checked. Because JSONObject.put drops null values, either field
		// is left out of the request when it is null.
		if(listener == null)
		{
			throw new InvalidParameterException("Need a listener to callback with the response");
		}
		
		JSONObject params = new JSONObject();

		try {
			params.put(PARAM_IDENTITIES_ZIDS, zids);
			params.put(PARAM_IDENTITIES_SNIDS, snids);
			executeDapiCall(snid, GET_IDENTITIES, params, new GetResponseHandler(listener, 418));
		} catch (Exception e) {
			Log.e(TAG, "Unable to create getIdentitiesRequest", e);
			listener.onError(429, e.getMessage());
		}
	}	

	/**
	 * Internal Helper class for response handling
	 *
	 */
	class AssociateResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialResponseListener<List<Identity>> mListener;
		private final int mErrorCode;
		
		public AssociateResponseHandler(SocialResponseListener<List<Identity>> listener, int errorCode) {
			this.mListener = listener;
			this.mErrorCode = errorCode;
		}
		
		@Override
		public void onError(int responseCode, String errorMsg, DAPIResponse response) {
	        Log.e(Identities.TAG, "Error Connecting to DAPI in Social Graph");
	        try {
				this.mListener.onError(mErrorCode, errorMsg);
			} catch (Exception e) {
				Log.e(Identities.TAG, "Error notifying listener of Identities Associate response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, DAPIResponse response) {
			// A transport success can still carry a DAPI-level failure. Both that case and a null
			// response are reported with mErrorCode, not with the HTTP responseCode.
			if (response == null || !response.isSuccess()) {
				String msg = response != null ? response.getMsg() : null;
	            Log.e(Identities.TAG, "DAPI Identities call request failed: " + msg);
	            this.mListener.onError(mErrorCode, "Identities request failed: " + msg);         
	            return;
	        }
	        Log.d(Identities.TAG, "onsuccess, responseCode: " + responseCode);
	        Log.d(Identities.TAG, "onsuccess, content: " + response);

	        String responseStr = response.getData();
	        
	       if(TextUtils.isEmpty(responseStr))
	       {
	    	   Log.e(Identities.TAG, "Empty response");
	    	   this.mListener.onError(mErrorCode, "Identities associate failed");
	    	   return;
	       }
	       
	       JSONObject jObject;
			try {
				jObject = new JSONObject(responseStr);
			} catch (Exception e) {
				Log.e(Identities.TAG, "Failed to parse JSON reponse");
				this.mListener.onError(mErrorCode, "Identities associate failed");
				return;
			}
	       
			// Stays null when "mappings" is absent or not an object. In that case the listener's
			// onRequestComplete receives null rather than an empty list.
			List<Identity> identityResult = null;
			try {
				JSONObject identityObj = jObject.optJSONObject(Identities.RESPONSE_MAPPINGS);
				if(identityObj != null)
				{
					identityResult = new ArrayList<Identity>();
					
					Iterator<?> itr = identityObj.keys();
					
					while(itr.hasNext())
					{
						String zid = (String) itr.next();
						String snid = identityObj.optString(zid);
						
						Identity identity = new Identity(zid, snid);
						identityResult.add(identity);
					}
				}
			} catch (Exception e) {
				Log.e(Identities.TAG, "Failed to retrieve result", e);
			}

			// Listener exceptions are caught so they do not propagate into the connection layer.
			try {
				this.mListener.onRequestComplete(identityResult);
			} catch (Exception e) {
				Log.e(Identities.TAG, "Error notifying listener of the response", e);
			}
		}
	}

	/**
	 * Maps each zid to its linked identities. The map is mutable and is exposed directly by
	 * getZids, so changes to that set change this object.
	 */
	public class GetIdentityResponse {
		
		private Map<String, List<Identity>> mIdentityMapping;

		public GetIdentityResponse()
		{
			this.mIdentityMapping = new HashMap<String, List<Identity>>();
		}
		
		/**
		 * Lookup a list of identities based on the zid in the context of the current
		 * snid
		 * @param zid Meldelix Identity for which the identity list will be retrieved
		 * @return list of Identity identified by the input zid
		 * 
		 */
		public List<Identity> get(String zid)
		{
			// Returns null for a zid that was not in the response.
			return this.mIdentityMapping.get(zid);
		}
		
		/**
		 * 
		 * @return set of zids associated with this mapping
		 */
		public Set<String> getZids()
		{
			return this.mIdentityMapping.keySet();
		}
		
		public void put(String zid, List<Identity> identityList)
		{
			this.mIdentityMapping.put(zid, identityList);
		}

		/* Returns a string representation of the internal map data structure */
		@Override
		public String toString() {
			return this.mIdentityMapping.toString();
		}
	}

	/**
	 * Internal Helper class for response handling
	 *
	 */
	class GetResponseHandler implements ResponseListener<DAPIResponse> {
		private final SocialResponseListener<GetIdentityResponse> mListener;
		private final int mErrorCode;
		
		public GetResponseHandler(SocialResponseListener<GetIdentityResponse> listener, int errorCode) {
			this.mListener = listener;
			this.mErrorCode = errorCode;
		}
		
		@Override
		public void onError(int responseCode, String errorMsg, DAPIResponse response) {
	        Log.e(Identities.TAG, "Error Connecting to DAPI in Social Graph");
	        try {
				this.mListener.onError(mErrorCode, errorMsg);
			} catch (Exception e) {
				Log.e(Identities.TAG, "Error notifying listener of Identities Get response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, DAPIResponse response) {
			
			if (response == null || !response.isSuccess()) {
				String msg = response != null ? response.getMsg() : null;
	            Log.e(Identities.TAG, "DAPI Identities call request failed: " + msg);
	            this.mListener.onError(mErrorCode, "Identities request failed: " + msg);         
	            return;
	        }
	        Log.d(Identities.TAG, "onsuccess, responseCode: " + responseCode);
	        Log.d(Identities.TAG, "onsuccess, content: " + response);

	        String responseStr = response.getData();
	        
	       if(TextUtils.isEmpty(responseStr))
	       {
	    	   Log.e(Identities.TAG, "Empty response");
	    	   this.mListener.onError(mErrorCode, "Identities request failed");
	    	   return;
	       }
	       
	       JSONObject jObject;
			try {
				jObject = new JSONObject(responseStr);
			} catch (Exception e) {
				Log.e(Identities.TAG, "Failed to parse JSON reponse");
				this.mListener.onError(mErrorCode, "Identities request failed");
				return;
			}
	       
			// Stays null when "mappings" is missing or is not an object. The listener must handle
			// a null result.
			GetIdentityResponse getResult =  null;
			try {
				JSONObject identityObj = jObject.optJSONObject(Identities.RESPONSE_MAPPINGS);
				if(identityObj != null)
				{
					getResult = new GetIdentityResponse();
					
					Iterator<?> itr = identityObj.keys();
					
					while(itr.hasNext())
					{
						String zid = (String) itr.next();
						
						List<Identity> identityList = new ArrayList<Identity>();
						JSONObject jObj = identityObj.optJSONObject(zid);
						// If a zid maps to something other than an object, that zid is still
						// stored, with an empty list.
						if(jObj != null)
						{
							Iterator<?> itr2 = jObj.keys();
							
							while(itr2.hasNext())
							{
								String snid = (String) itr2.next();
								String sns = jObj.optString(snid);
								
								// In this nested form, the Identity's zid field holds the inner
								// key (snid) and its snid field holds the inner value. The outer
								// zid is not stored in the Identity; it is only the map key.
								Identity identity = new Identity(snid, sns);
								identityList.add(identity);
							}
						}
						
						getResult.put(zid, identityList);
					}
				}
			} catch (Exception e) {
				Log.e(Identities.TAG, "Failed to retrieve result", e);
			}

			try {
				this.mListener.onRequestComplete(getResult);
			} catch (Exception e) {
				Log.e(Identities.TAG, "Error notifying listener of the response", e);
			}
		}
	}

	/** 
	 *  Convenience wrapper to store to wrap the concept of an Identity 
	 */
	public class Identity {
		private String mZid;
		private String mSnid;
		
		public Identity(String zid, String snid)
		{
			this.mZid = zid;
			this.mSnid = snid;
		}
		
		/**
		 * Returns the snid of this identity
		 * @return
		 */
		public String getSnid()
		{
			return this.mSnid;
		}
		
		public String getZid() {
			return this.mZid;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("zid=").append(this.mZid).append(',');
			buffer.append("snid=").append(this.mSnid);
			return buffer.toString();
		}
	}

}

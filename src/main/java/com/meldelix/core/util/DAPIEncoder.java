package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAPIEncoder {
	private static final String TAG = DAPIEncoder.class.getSimpleName();

    private DAPIEncoder() { }

    /**
     * base dapi url
     */
    public static final String DAPI_BASE_URL = "http://api.dapi.example/";
    public static final String DAPI_STAGING_BASE_URL = "http://api.staging.dapi.example/";
    public static final String DAPI_BASE_SSL_URL = "https://api.dapi.example/";
    public static final String DAPI_BATCH_CALL = "batch.multiCall";
	public static final String DAPI_VERSION = "1.2";

	// json dapi key definitions
	public final static String APPID = "a";
	/**
	 * Keys are single letters on the wire; NAME and SNID share "n", which stays unambiguous only
	 * because NAME goes in a call object and SNID in a token or session object.
	 */
	public final static String VERSION = "v";
	public final static String SNID = "n";
	public final static String USER_ID = "u";
	public final static String SESSION = "s";
	public final static String SECRET = "as";
	public final static String CALLS = "c";
	public final static String ARGS = "al";
	public final static String METHOD = "m";
	public final static String TOKEN = "t";
	public final static String NAME = "n";
	public final static String PAYLOAD = "p";
    
    /**
     * Builds a payload holding exactly one call and no token.
     */
    public static String encodePayload(String method, String args, String name) throws JSONException {
    	JSONObject payload = new JSONObject();
        JSONArray calls = new JSONArray();
    	calls.put(encodeCall(method, args, name));
        payload.put(CALLS, calls);
        return payload.toString();
    }    

    public static String encodePayload(String method, String args, String name,
            String appId, String snid, String secret) throws JSONException {
    	JSONObject payload = new JSONObject();
        JSONArray calls = new JSONArray();
    	calls.put(encodeCall(method, args, name));
        payload.put(CALLS, calls);
        // Here the token is always a JSON object built from appId, snid and secret.
        payload.put(TOKEN, encodeToken(appId, snid, secret));
        return payload.toString();
    }
    
    public static String encodePayload(String method, String args, String name, String token) throws JSONException {
    	JSONObject payload = new JSONObject();
        JSONArray calls = new JSONArray();
    	calls.put(encodeCall(method, args, name));
        payload.put(CALLS, calls);
        // A token beginning with "{" is parsed and embedded as a nested object; any other string
        // is sent as a plain string. A null token throws a NullPointerException here.
        if (token.startsWith("{")) {
        	payload.put(TOKEN,  new JSONObject(token));
        } else {
        	payload.put(TOKEN,  token);
        }
        return payload.toString();
    }
    
    /**
     * Create a token in the standard format
     * @param appId the app id
     * @param snid the social network id
     * @param secret the app secret
     * @return the token object
     * @throws JSONException
     */
    public static JSONObject encodeToken(String appId, String snid, String secret) throws JSONException {
    	JSONObject token = new JSONObject();
    	token.put(APPID, appId);
    	token.put(SNID, snid);
    	token.put(SECRET, secret);
    	return token;
    }
    
    /**
     * encode an individual dapi call into the standard format.
     * the argument string is a JSON object string
     * @param method the method name
     * @param args the arguments as JSON, may be empty
     * @param name the call name, may be empty
     * @return the call object
     * @throws JSONException
     */
    public static JSONObject encodeCall(String method, String args, String name) throws JSONException {
        JSONObject call = new JSONObject();
        call.put(METHOD, method);
        // Empty or null args leave out the "al" key entirely; a non-empty value must be a JSON
        // object string, or new JSONObject throws JSONException.
        if (!TextUtils.isEmpty(args)) {
        	JSONObject argsObj = new JSONObject(args);
        	call.put(ARGS, argsObj);
        }
        
        // Empty or null name is left out, so calls without a name carry only "m" and optionally
        // "al".
        if (!TextUtils.isEmpty(name)) {
            call.put(NAME, name);
        }
        
        return call;
    }
    
    /**
     * The caller-supplied calls array is placed as is, so its entries must already have the shape
     * built by encodeCall.
     */
    public static String encodePayload(String appId, String snid, String secret, JSONArray calls) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put(CALLS, calls);
        payload.put(TOKEN, encodeToken(appId, snid, secret));
        return payload.toString();
    }

    public static String encodePayload(String token, JSONArray calls) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put(CALLS, calls);
        // check if token is a real token or some json snippets to include in the token
        if (token.startsWith("{")) {
        	payload.put(TOKEN,  new JSONObject(token));
        } else {
        	payload.put(TOKEN,  token);
        }
        return payload.toString();
    }
    
    /**
     * Two user ids go in: uid becomes the outer "u" key, while userId goes inside the session
     * object together with accessToken.
     */
    public static String encodeSession(String appId, String snid, String uid, String userId, String accessToken) throws JSONException {
        JSONObject session= new JSONObject();
        session.put("user_id", userId);
        session.put("access_token", accessToken);
        JSONObject sessionObject = new JSONObject();
        sessionObject.put(APPID, appId);
        sessionObject.put(SNID, snid);
        sessionObject.put(USER_ID, uid);
        sessionObject.put(SESSION, session);
        return sessionObject.toString();
    }
}

/*
 * Sends three remote Match calls (recommend friends, check opt-in, set opt-in) and hands their
 * results back to caller-supplied listeners, using one lazily created shared instance. Each public
 * method checks its required arguments, builds a JSON parameter object and passes it to
 * executeDapiCall, which looks up the user session for a social network id, wraps everything in a
 * DAPIRequest and gives it to ConnectionManager. The outcome reaches one of three nested handlers,
 * which unwrap the response data as a JSONArray, JSONObject or String and forward it to the
 * listener, reporting every failure with one fixed error code. The static snid, Anonymous until
 * setSnid changes it, is shared by isOptedIn and setOptedIn. MatchJNIListener passes results on to
 * native code as strings.
 */
package com.meldelix.api;

import android.content.Context;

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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from getSharedInstance, and every caller in
 * the process shares the same one.
 */
public class Match {

  /**
   * These strings are sent as the DAPI method name, and executeDapiCall compares against
   * MATCH_SETOPTEDIN to decide whether to fill in the zid and appId from the session.
   */
  public static final String MATCH_RECOMMEND_FRIENDS = "Match.recommendFriends";
  public static final String MATCH_ISOPTEDIN = "Match.isOptedIn";
  public static final String MATCH_SETOPTEDIN = "Match.setOptedIn";

  /**
   * Keys of the JSON parameter object sent with each request, as built in recommendFriends,
   * isOptedIn and setOptedIn.
   */
  private static final String PARAM_APPID = "appId";
  private static final String PARAM_SNID = "snid";
  private static final String PARAM_ZID = "zid";
  private static final String PARAM_USERATTR = "userAttr";
  private static final String PARAM_NUMFRIENDS = "numFriends";
  private static final String PARAM_LOWERLIMIT = "lowerLimit";
  private static final String PARAM_UPPERLIMIT = "upperLimit";
  private static final String PARAM_CUSTOMVALUES = "customValues";
  private static final String PARAM_ADDLFILTERS = "addlFilters";
  private static final String PARAM_FORCEREFRESH = "forceRefresh";
  private static final String PARAM_OPTINCHECKON = "optInCheckOn";
  private static final String PARAM_MINVALUE = "minValue";
  private static final String PARAM_MAXVALUE = "maxValue";
  private static final String PARAM_BUCKETOUTPUT = "bucketOutput";
  private static final String PARAM_RELATIVE = "Relative";
  private static final String PARAM_INCREMENTFACTOR = "incrementFactor";
  private static final String PARAM_OPTEDIN = "optedIn";

  public static final String FIELD_NAME = "name";
  public static final String FIELD_ZID = "zid";
  public static final String FIELD_APP_USER = "appUser";
  public static final String FIELD_SNUID = "snUid";
  public static final String FIELD_FIRST_NAME = "firstName";
  public static final String FIELD_LAST_NAME = "lastName";
  public static final String FIELD_EMAIL = "email";
  public static final String FIELD_DOB = "dob";
  public static final String FIELD_LOCALE = "locale";
  public static final String FIELD_LAST_LOGIN = "lastLogin";
  
  
  /**
   * Base URL given to every DAPIRequest built in executeDapiCall, whichever of the three methods
   * is called.
   */
  public static final String API_URL  = "https://api.dapi-service.example/"; 
  /**
   * Holds the single instance; it is assigned only inside the synchronized getSharedInstance.
   */
  private static Match mMatch = null;
  /**
   * Static, so the value outlives any instance; isOptedIn and setOptedIn read it, while
   * recommendFriends takes its own snid argument instead.
   */
  private static SNID mSnid = SNID.Anonymous;
  /**
   * Context from the first getSharedInstance call; later calls with another context still get an
   * instance that uses this one.
   */
  private final Context mContext;
  private static final String TAG = "Match";
  
  private Match(Context context){
	  mContext = context;
	  ConnectionManager.INSTANCE.init(mContext);
  }
  
  /**
   * Set the Snid to be used when calling other Match DAPIS.
   * A null snid is ignored.
   */
  public static void setSnid(SNID snid){
	  // Because null is skipped and the starting value is Anonymous, mSnid keeps a non-null value
	  // whatever callers pass here.
	  if (snid != null)
		  mSnid = snid;
  }
  
  /**
   * Needs a session for the given snid; without one it throws InvalidParameterException, an
   * unchecked exception that the callers' JSONException catch blocks do not handle, so it reaches
   * whoever called the public method.
   */
  private void executeDapiCall(SNID snid, String methodName, JSONObject params, com.meldelix.core.net.request.ResponseListener<com.meldelix.core.dapi.DAPIResponse> handler) throws JSONException {
		UserSessionManager manager = UserSessionManager.getInstance(mContext);
		UserSession session = manager.getSession(snid);
		if (session == null) {
			throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
		}
		// setOptedIn takes no zid or appId, so only for that method both are filled in from the
		// session; put replaces any earlier value stored under the same key.
		if (methodName.equals(MATCH_SETOPTEDIN)) {
			params.put(PARAM_ZID, session.mZid);
			params.put(PARAM_APPID, session.mAppId);
		}
		
		
		// Build new DAPI request
		Log.d(TAG, params.toString());
		Log.d(TAG, methodName);
		// The app id sent with the request comes from the session, not from any appId argument;
		// the parameters travel as a serialized JSON string together with the session's token and
		// user.
		DAPIRequest request = new DAPIRequest(API_URL, methodName, params.toString(), session.mAppId,
				snid, session.getDapiToken(), session.getDapiUser(), handler);

		// Execute the DAPI request
        ConnectionManager.INSTANCE.init(mContext);
        // The handler packed into the request is what later gets onSuccess or onError; the second
        // argument is passed as null.
        ConnectionManager.INSTANCE.executeRequest(request, null);
  }

  /**
   * Being synchronized keeps two threads that call at the same time from each building an
   * instance; the context argument is ignored once the instance exists.
   */
  public static synchronized Match getSharedInstance(Context context) {
      if (null == mMatch) {
    	  mMatch = new Match(context);
      }
      return mMatch;
  }

  /**
   * Get's the current set snid value for match
   * which is used when making calls to other match dapis
   */
  public static SNID getSnid(){
	  return mSnid;
  }
  
  /**
   * @param zid The player zid
   * @param snid Social provider id
   * @param appId The app id
   * @param addlFilters Additional filters as a JSON string, merged into the request parameters
   * @param listener DAPI response listener
   * @throws JSONException if addlFilters is not a valid JSON object
   */
  private void recommendFriends(String zid, SNID snid, String appId, String userAttr, int numFriends, int lowerLimit, int upperLimit,String customValues, String addlFilters, SocialResponseListener<JSONArray> listener) throws JSONException{
	  // A null addlFilters string passes null on; malformed JSON throws JSONException to the
	  // caller here, whereas the public overload reports JSON build errors through the listener.
	  JSONObject addlFiltJSON = null;
	  if (addlFilters != null)
		  addlFiltJSON = new JSONObject(addlFilters);
	  recommendFriends(zid, snid,appId, userAttr, numFriends, lowerLimit, upperLimit, customValues, addlFiltJSON, listener);
  }
  
  
  /**
   * 
   * @param zid The player zid
   * @param snid Social provider id
   * @param appId The app id 
   * @param addlFilters Additional filters, merged into the request parameters
   * @param listener DAPI response listener
   */
  public void recommendFriends(String zid, SNID snid,String appId, String userAttr, int numFriends, int lowerLimit, int upperLimit,String customValues, JSONObject addlFilters, SocialResponseListener<JSONArray> listener) {
	  // These checks throw straight away instead of calling the listener; the listener is checked
	  // first because every later error path relies on it, while snid is not checked.
	  if (null == listener) {
		  throw new InvalidParameterException("recommendFriends - Need a listener to callback");
	  }
	  
	  if (null == zid) {
		  throw new InvalidParameterException("recommendFriends - Need valid zid");
	  }
	  
	  if (null == appId) {
		  throw new InvalidParameterException("recommendFriends - Need the appId");
	  }
	  
	  if (null == userAttr) {
		  throw new InvalidParameterException("recommendFriends - Need the userAttr parameter");
	  }
	  
	  if (customValues == null) {
		  throw new InvalidParameterException("recommendFriends - Need the customValues parameter");
	  }
	  
	  try{
		  JSONObject params = new JSONObject();
		  params.put(PARAM_SNID,snid);
		  params.put(PARAM_ZID, zid);
		  params.put(PARAM_APPID, appId);
		  params.put(PARAM_USERATTR, userAttr);
		  params.put(PARAM_NUMFRIENDS, numFriends);
		  params.put(PARAM_LOWERLIMIT, lowerLimit);
		  params.put(PARAM_UPPERLIMIT,upperLimit);
		  params.put(PARAM_CUSTOMVALUES,customValues);
		  // Filter keys are copied after the fixed parameters, so a duplicate key wins:
		  // addlFilters {"numFriends":5} replaces the numFriends argument with 5.
		  if (addlFilters != null){
				Iterator<String> iter = addlFilters.keys();
		        while (iter.hasNext()) {
		            String key = iter.next();
		            Object value = addlFilters.get(key);
		            params.put(key, value);
		        }
		  }
		  // Code 421 is what the handler reports for any remote or response failure; 429 below
		  // marks a failure while building the request locally.
		  executeDapiCall(snid, MATCH_RECOMMEND_FRIENDS, params, new MatchJSONArrayResponseHandler(listener, 421));	  
	  }catch (JSONException e){
		  Log.e(TAG, "Unable to create recommendFriends request",e);
		  // Only JSONException lands here; the missing-session exception from executeDapiCall is
		  // not caught and propagates.
		  listener.onError(429,e.getMessage());
	  }

  }
  
  /** 
   * Checks if the player has opted in to use match  
   * @param listener DAPI response listener
   */
  public void isOptedIn(String zid, String appId,  SocialResponseListener<String> listener) {
	  if (null == listener) {
		  throw new InvalidParameterException("isOptedIn - Need a listener to callback");
	  }
	  
	  if (null == zid) {
		  throw new InvalidParameterException("isOptedIn - Need valid zid");
	  }
	  
	  if (null == appId) {
		  throw new InvalidParameterException("isOptedIn - Need the appId");
	  }
	  
	  try{
		  JSONObject params = new JSONObject();
		  // Uses the shared snid set through setSnid, sending its string form both as a parameter
		  // and to pick the session.
		  if (mSnid != null)
			  params.put(PARAM_SNID,mSnid.toString());
		  params.put(PARAM_ZID, zid);
		  params.put(PARAM_APPID, appId);
		 
		  // The string handler passes the raw data string, so the listener gets the opt-in answer
		  // unparsed.
		  executeDapiCall(mSnid, MATCH_ISOPTEDIN, params, new MatchStringResponseHandler(listener, 421));	  
	  }catch (JSONException e){
		  Log.e(TAG, "Unable to create isOptedIn request",e);
		  listener.onError(429,e.getMessage());
	  }
  }
  
  /**
   * Set's the opted in value.
   * Uses the snid set during setSnid (Anonymous by default) and the zid and app id from the user session.
   * @param optedIn
   * @param listener listener for the response
   */
  public void setOptedIn(boolean optedIn,  SocialResponseListener<JSONObject> listener) {
	  // Only the listener is checked; zid and appId are added later by executeDapiCall from the
	  // session found for mSnid.
	  if (null == listener) {
		  throw new InvalidParameterException("setOptedIn - Need a listener to callback");
	  }
	  
	  try{
		  JSONObject params = new JSONObject();
		  if (mSnid != null)
			  params.put(PARAM_SNID,mSnid.toString());
		  params.put(PARAM_OPTEDIN, optedIn);
		  executeDapiCall(mSnid, MATCH_SETOPTEDIN, params, new MatchResponseHandler(listener, 421));	  
	  }catch (JSONException e){
		  Log.e(TAG, "Unable to create setOptedIn request",e);
		  listener.onError(429,e.getMessage());
	  }
  }
  
  
  /**
   * Has a private constructor and no Java code that sets its two pointer fields; both are passed
   * unchanged to notifyOnComplete on every callback.
   */
  static class MatchJNIListener<T> implements SocialResponseListener<T> {
    private long mCallbackFunctionPointer = 0;
    private long mCallbackContextPointer = 0;

    private MatchJNIListener() {
    }

    @Override
    public void onError(int code, String message) {
      // An error is sent with a null response plus the code and message, for example code 421 with
      // the server's error content.
      notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, code, message);
    }

    /**
     * Called when the Match request has completed. Passes the response as a
     * string to the native callback; a null or unsupported response value is
     * passed as null.
     */
    @Override
    public void onRequestComplete(T dapiResponseValue) {
      if (dapiResponseValue != null) {
        String output = null;

        if (dapiResponseValue instanceof JSONArray) {
          JSONArray array = (JSONArray) dapiResponseValue;
          output = array.toString();
        }
        else if (dapiResponseValue instanceof JSONObject) {
          JSONObject object = (JSONObject) dapiResponseValue;
          output = object.toString();
        }
        else if (dapiResponseValue instanceof String) {
          output = (String) dapiResponseValue;
        }

        // success
        notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, output, 0, null);
      } else {
        notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
      }
    }

    /**
     * Implemented in native code; the Java side calls it with errCode 0 and a null errMsg for
     * every completion, and with a null response for every error.
     */
    public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer,
      String jsonResponse, int errCode, String errMsg);
  }

  /**
   * <code>MatchJSONArrayResponseHandler</code>  Implementation of the ResponseHandler class for Match
   * responses are JSONArray
   * 
   */
  class MatchJSONArrayResponseHandler implements ResponseListener<DAPIResponse>{
	/**
	 * Fixed code given to the listener on every failure, in place of the HTTP responseCode this
	 * handler receives.
	 */
	private final SocialResponseListener<JSONArray> mListener;
	private final int mErrorCode;
	
	public MatchJSONArrayResponseHandler(final SocialResponseListener<JSONArray> listener, final int errorCode) {
		mErrorCode = errorCode;
		mListener = listener;
	}
	
	@Override
	public void onError(final int responseCode, final String content,  final DAPIResponse response) {
		
		Log.e(TAG, "Error Connecting to DAPI in Match");
		// Notify listener of error
		try {
			// Exceptions thrown by the listener are caught and logged so they stay out of the
			// connection layer that called onError.
			mListener.onError(mErrorCode, content);
		} catch(Exception ex) {
			Log.e(TAG,"Error notifying listener of Match response", ex);
		}
	
	}
	
	@Override
	public void onSuccess(final int responseCode, final DAPIResponse dapiResponse) {
		JSONArray data=null;   
		
		// Both a non-null response and isSuccess are needed; anything else goes to the else branch
		// with a fixed message.
		if (dapiResponse != null && dapiResponse.isSuccess()){
			// got the result
			Log.d(TAG, "onsuccess, responseCode: "+ responseCode);
			Log.d(TAG, "onsuccess, content: "+dapiResponse);
			
			try {
				String dataString = dapiResponse.getDataString();
                Log.d(TAG, "onsucess, getDataString: " + dataString );

                // A missing data string or the literal text "null" in any case means no data, so
                // the listener gets onRequestComplete(null) rather than an error.
                if ((dataString != null) && (!dataString.equalsIgnoreCase("null")) ){
                    data = dapiResponse.getDataJSONArray();
                }

			}catch (JSONException e){
				// report the failure to the listener
				Log.e(TAG, "Missing data response Array from DAPI response");
	            // Returning here keeps onRequestComplete from also being called after the error
	            // has been reported.
	            mListener.onError(mErrorCode, "Match request failed");
	            return;
			}
			Log.d(TAG, "onsuccess, array data: "+data);
			// Notify listener of returned data
			try {
				// Exceptions from the listener are caught and logged, the same as in onError.
				mListener.onRequestComplete(data);
			} catch(Exception ex) {
				Log.e(TAG,"Error notifying listener of the response",ex);
			}
			
		} else {
			Log.e(TAG, "DAPI Match  call request failed: " + (dapiResponse != null ? dapiResponse.getMsg() : null));
            // The server's message goes only to the log; the listener always gets this fixed text
            // with mErrorCode.
            mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
        } 

	} 
  }

  /**
   * <code>MatchResponseHandler</code> class implementation of the ResponseHandler for JSON object results
   * 
   */
  class MatchResponseHandler implements ResponseListener<DAPIResponse>{
	/**
	 * Same flow as MatchJSONArrayResponseHandler, but it parses the data as a JSONObject.
	 */
	private final SocialResponseListener<JSONObject> mListener;
	private final int mErrorCode;
	
	public MatchResponseHandler(final SocialResponseListener<JSONObject> listener, final int errorCode) {
		mErrorCode = errorCode;
		mListener = listener;
	}
	
	@Override
	public void onError(final int responseCode, final String content,  final DAPIResponse response) {
		
		Log.e(TAG, "Error Connecting to DAPI in Match");
		// Notify listener of error
		try {
			mListener.onError(mErrorCode, content);
		} catch(Exception ex) {
			Log.e(TAG,"Error notifying listener of Match response", ex);
		}
	
	}
	
	@Override
	public void onSuccess(final int responseCode, final DAPIResponse dapiResponse) {
		JSONObject data=null;   
		
		if (dapiResponse != null && dapiResponse.isSuccess()){
			// got the result
			Log.d(TAG, "onsuccess, responseCode: "+ responseCode);
			Log.d(TAG, "onsuccess, content: "+dapiResponse);
			
			try {
				String dataString = dapiResponse.getDataString();
                Log.d(TAG, "onsucess, getDataString: " + dataString );

                // Besides null and "null", the texts "[null]" and "[false]" also count as no data;
                // for example, a data string of "[false]" skips getDataJSONObject and the listener
                // gets null.
                if ((dataString != null) && (!dataString.equalsIgnoreCase("null")) &&  (!dataString.equalsIgnoreCase("[null]")) && (!dataString.equalsIgnoreCase("[false]")) ){
                    data = dapiResponse.getDataJSONObject();
                }

			}catch (JSONException e){
				// report the failure to the listener
				Log.e(TAG, "Missing data element from DAPI response");
	            // Parsing failure is reported once with the fixed code, and the return stops the
	            // success callback.
	            mListener.onError(mErrorCode, "Match request failed");
	            return;
			}
			Log.d(TAG, "onsuccess, data: "+data);
			// Notify listener of returned data
			try {
				// Listener exceptions are logged, not rethrown.
				mListener.onRequestComplete(data);
			} catch(Exception ex) {
				Log.e(TAG,"Error notifying listener of the response",ex);
			}
			
		} else {
			Log.e(TAG, "DAPI Match  call request failed: " + (dapiResponse != null ? dapiResponse.getMsg() : null));
            // The message from the response is logged only; the listener sees a fixed failure
            // text.
            mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
        } 

	} 
  }

  /**
   * <code>MatchStringResponseHandler</code>  class implementation of the ResponseHandler  the dapi response value is a String based result and not a JSON object/array
   * 
   */
  class MatchStringResponseHandler implements ResponseListener<DAPIResponse>{
	/**
	 * Used for calls whose result is a plain string, such as isOptedIn, so the data is never
	 * parsed as JSON.
	 */
	private final SocialResponseListener<String> mListener;
	private final int mErrorCode;
	
	public MatchStringResponseHandler(final SocialResponseListener<String> listener, final int errorCode) {
		mErrorCode = errorCode;
		mListener = listener;
	}
	
	@Override
	public void onError(final int responseCode, final String content,  final DAPIResponse response) {
		
		Log.e(TAG, "Error Connecting to DAPI in Match");
		// Notify listener of error
		try {
			mListener.onError(mErrorCode, content);
		} catch(Exception ex) {
			Log.e(TAG,"Error notifying listener of Match response", ex);
		}
	
	}
	
	@Override
	public void onSuccess(final int responseCode, final DAPIResponse dapiResponse) {
	
		String data=null;   
		
		if (dapiResponse != null && dapiResponse.isSuccess()){
			// got the result
			Log.d(TAG, "onsuccess, responseCode: "+ responseCode);
			Log.d(TAG, "onsuccess, content: "+dapiResponse);
			
			try {
				String dataString = dapiResponse.getDataString();
				Log.d(TAG, "onsucess, getDataString: " + dataString );

				if ((dataString != null) && (!dataString.equalsIgnoreCase("null")) ){
					// The string is passed through unchanged except for the "null" sentinel;
					// inside this try block only getDataString can throw JSONException.
					data = dataString;
				}

			}catch (JSONException e){
				// report the failure to the listener
				Log.e(TAG, "Missing data element from DAPI response");
				mListener.onError(mErrorCode, "Match request failed");
				return;
			}
			Log.d(TAG, "onsuccess, data: "+data);
			// Notify listener of returned data
			try {
				// Exceptions thrown by the listener are caught and logged.
				mListener.onRequestComplete(data);
			} catch(Exception ex) {
				Log.e(TAG,"Error notifying listener of the response",ex);
			}
			
		} else {
			Log.e(TAG, "DAPI Match  call request failed: " + (dapiResponse != null ? dapiResponse.getMsg() : null));
            // Fires for a null response or one whose isSuccess is false, always with mErrorCode.
            mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
        }
	}
  }

}

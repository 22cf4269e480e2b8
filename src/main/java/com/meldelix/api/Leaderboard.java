/*
 * Sends leaderboard requests (create, get config, get list, set score, delete) to a remote service
 * and hands the parsed results back through listener callbacks. Each public method checks its
 * listener and leaderboard name, builds a JSON payload, wraps the listener in a response handler
 * and passes everything to executeDapiCall. That method looks up the user session for the shared
 * static snid and queues a DAPIRequest on ConnectionManager. The two handler classes turn the
 * DAPIResponse into a JSONObject or JSONArray result, or into an onError call with code 421.
 * Errors while building the payload are reported with code 429, and LeaderboardJNIListener passes
 * results on to native code as strings.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard {
	/**
	 * Endpoint given to every DAPIRequest built in executeDapiCall; the method name in the request
	 * picks the operation.
	 */
	public final static String API_URL = "https://api.leaderboard-service.example/";
	
	/**
	 * Method names sent as the pMethod argument of DAPIRequest, one for each public operation
	 * below.
	 */
	public static final String LEADERBOARD_CREATE = "Leaderboard.create";	
	public static final String LEADERBOARD_GETCONFIG = "Leaderboard.getConfig";
	public static final String LEADERBOARD_GETLIST = "Leaderboard.getList";
	public static final String LEADERBOARD_SETSCORE = "Leaderboard.setScore";
	public static final String LEADERBOARD_DELETE = "Leaderboard.delete";
	
	/**
	 * Payload keys. This class itself writes only PARAM_NAME, PARAM_FILTER and PARAM_VALUE; any
	 * other key reaches the server only through a caller-supplied pOptions object.
	 */
	public static final String PARAM_APPID = "appId";
	public static final String PARAM_SNID = "snid";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_COUNT = "count";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_ZID = "zid";
	public static final String PARAM_ZIDS = "zids";
	public static final String PARAM_EXTRA = "extra";
	public static final String PARAM_PERIODSTART = "periodStart";	
	public static final String PARAM_PERIODCOUNT  = "periodCount";
	public static final String PARAM_PERIOD = "period";
	public static final String PARAM_PERIODUNITS = "periodUnits";	
	public static final String PARAM_SORT = "sort";
	public static final String PARAM_FILTER = "filter";
	/**
	 * Values for the pFilter argument of getList, sent under the "filter" key.
	 */
	public static final String PARAM_FILTER_VALUE_SURROUNDING = "surrounding";
	public static final String PARAM_FILTER_VALUE_FRIENDS = "friends";
	public static final String PARAM_FILTER_VALUE_TOP = "top";
	public static final String PARAM_FILTER_VALUE_SAMPLES = "samples";
	
	// params for filter types
	public static final String PARAM_MAX = "max";
	/**
	 * Keys a caller can put in pOptions alongside a filter to tune it; nothing in this class reads
	 * them.
	 */
	public static final String PARAM_MIN = "min";
	public static final String PARAM_SAMPLES = "samples";

    private final static String TAG = "Leaderboard";
    /**
     * Static, so one snid is shared by every Leaderboard call in the process; each request looks
     * up its session with whatever value is current when it is sent.
     */
    private static SNID mSnid = SNID.Anonymous;
    
    private final Context mContext;
    
    private static Leaderboard mLeaderboard = null;
    
    /**
     * A null argument is ignored, so mSnid is never null and keeps its previous value (Anonymous
     * at first).
     */
    public static void setSnid(SNID pSnid) {
    	if (pSnid != null) {
    		mSnid = pSnid;
    	}
    }
    
    public static SNID getSnid() {
    	return mSnid;
    }
    
    /**
     * Private so that instances only come from getSharedInstance; creating one also initialises
     * the shared ConnectionManager.
     */
    private Leaderboard(Context pContext) {
    	mContext = pContext;
    	ConnectionManager.INSTANCE.init(mContext);
    }
    
    /**
     * Synchronized lazy singleton: the first call's context is kept, and contexts passed on later
     * calls are ignored.
     */
    public static synchronized Leaderboard getSharedInstance(Context pContext) {
    	if (mLeaderboard == null) {
    		mLeaderboard = new Leaderboard(pContext);
    	}
    	return mLeaderboard;
    }
    
    
    /**
     * Throws InvalidParameterException for a null listener or name; otherwise the result arrives
     * as a JSONObject through LeaderboardResponseHandler.
     */
    public void getConfig(String pName, SocialResponseListener<JSONObject> pListener) {
    	if (pListener == null) {
    		throw new InvalidParameterException("getConfig - Need a listener to callback");
    	}
    	if (pName == null) {
    		throw new InvalidParameterException("getConfig - Must specify the name of Leaderboard being accessed");
    	}
    	try {    		
    		
    		JSONObject jsonPayload = new JSONObject();
    		jsonPayload.put(PARAM_NAME, pName);    		
    		
    		ResponseListener<DAPIResponse> responseListener
	        		= new LeaderboardResponseHandler(pListener, 421);
	         
    		executeDapiCall(mSnid, LEADERBOARD_GETCONFIG, jsonPayload, responseListener);
            
    	} catch (final JSONException e) {
    		Log.e(TAG, "Unable to create getConfig request", e);
    		// JSON build failures are not thrown to the caller; they go to the listener's onError
    		// with code 429 instead.
    		pListener.onError(429, e.getMessage());
    	}    		
    }    
    
    /**
     * pFilter is sent as-is, typically one of the PARAM_FILTER_VALUE_* strings, and the result is
     * delivered as a JSONArray.
     */
    public void getList(String pName, String pFilter, JSONObject pOptions, SocialResponseListener<JSONArray> pListener) {
    	if (pListener == null) {
    		throw new InvalidParameterException("getList - Need a listener to callback");
    	}
    	if (pName == null) {
    		throw new InvalidParameterException("getList - Must specify the name of Leaderboard being accessed");
    	}
    	if (pFilter == null) {
    		throw new InvalidParameterException("getList - Must specify the filter used to retrieve the list");
    	}
    	
    	try {
    		
    		JSONObject jsonPayload;
    		if (pOptions == null) {
    			jsonPayload = new JSONObject();    			
    		}
    		else {
    			// The caller's own object becomes the payload, so name and filter are written into
    			// pOptions itself and replace any values already stored under those keys.
    			jsonPayload = pOptions;
    		}
    		jsonPayload.put(PARAM_NAME, pName);
    		jsonPayload.put(PARAM_FILTER, pFilter);
    		
    		ResponseListener<DAPIResponse> responseListener
	        		= new LeaderboardJSONArrayResponseHandler(pListener, 421);
	         
    		executeDapiCall(mSnid, LEADERBOARD_GETLIST, jsonPayload, responseListener);
    	} catch (final JSONException e) {
    		Log.e(TAG, "Unable to create getList request", e);
    		pListener.onError(429, e.getMessage());
    	}
    }
    
    /**
     * pOptions is extended in place with the name and the integer score under "value", the same
     * way getList handles it.
     */
    public void setScore(String pName, int pValue, JSONObject pOptions, SocialResponseListener<JSONArray> pListener) {
    	if (pListener == null) {
    		throw new InvalidParameterException("setScore - Need a listener to callback");
    	}
    	if (pName == null) {
    		throw new InvalidParameterException("setScore - Must specify the name of Leaderboard being accessed");
    	}
    	try {
    		JSONObject jsonPayload;
    		if (pOptions == null) {
    			jsonPayload = new JSONObject();    			
    		}
    		else {
    			jsonPayload = pOptions;
    		}
    		jsonPayload.put(PARAM_NAME, pName);
    		jsonPayload.put(PARAM_VALUE, pValue);
    		
    		ResponseListener<DAPIResponse> responseListener
	        		= new LeaderboardJSONArrayResponseHandler(pListener, 421);
	         
    		executeDapiCall(mSnid, LEADERBOARD_SETSCORE, jsonPayload, responseListener);    		
    	} catch (final JSONException e) {
    		Log.e(TAG, "Unable to create setScore request", e);
    		pListener.onError(429, e.getMessage());
    	}
    }
    
    /**
     * Sends only the name; the reply goes through the JSONArray handler, like getList and
     * setScore.
     */
    public void delete(String pName, SocialResponseListener<JSONArray> pListener) {
    	if (pListener == null) {
    		throw new InvalidParameterException("delete - Need a listener to callback");
    	}
    	if (pName == null) {
    		throw new InvalidParameterException("delete - Must specify the name of Leaderboard being accessed");
    	}
    	try {
    		JSONObject jsonPayload = new JSONObject();    	
    		jsonPayload.put(PARAM_NAME, pName);
    		
    		ResponseListener<DAPIResponse> responseListener
    				= new LeaderboardJSONArrayResponseHandler(pListener, 421);
    		  
    		executeDapiCall(mSnid, LEADERBOARD_DELETE, jsonPayload, responseListener);    		
    	} catch (final JSONException e) {
    		Log.e(TAG, "Unable to create delete request", e);
    		pListener.onError(429, e.getMessage());
    	}
    }          
    
    /**
     * String-option overloads parse pOptions as JSON text; a parse error comes out as a
     * JSONException to the caller instead of reaching the listener. A null string means no
     * options.
     */
    private void getList(String pName, String pFilter, String pOptions, SocialResponseListener<JSONArray> pListener) throws JSONException {
    	JSONObject jsonPayload = null;    	
    	if (pOptions != null) {
    		jsonPayload = new JSONObject(pOptions);    	
    	}
    					
    	getList(pName, pFilter, jsonPayload, pListener);        
    }
    
    private void setScore(String pName, int pValue, String pOptions, SocialResponseListener<JSONArray> pListener) throws JSONException {
    	JSONObject jsonPayload = null;    	
    	if (pOptions != null) {
    		jsonPayload = new JSONObject(pOptions);    	
    	}
    					
    	setScore(pName, pValue, jsonPayload, pListener);        
    }    
    
    private void create(String pName, String pOptions, SocialResponseListener<JSONObject> pListener) throws JSONException {
    	JSONObject jsonPayload = null; 
    	
    	if (pOptions != null) {
    		jsonPayload = new JSONObject(pOptions);    	
    	}   
    	
    	create(pName, jsonPayload, pListener);
    }
    
    /**
     * The payload is pOptions plus the name, and the reply is delivered as a JSONObject, as in
     * getConfig.
     */
    public void create(String pName, JSONObject pOptions, SocialResponseListener<JSONObject> pListener) {
    	if (pListener == null) {
    		throw new InvalidParameterException("create - Need a listener to callback");
    	}
    	if (pName == null) {
    		throw new InvalidParameterException("create - Must specify the name of Leaderboard being accessed");
    	}
    	try {
    		JSONObject jsonPayload;
    		if (pOptions == null) {
    			jsonPayload = new JSONObject();    			
    		}
    		else {
    			jsonPayload = pOptions;
    		}

    		jsonPayload.put(PARAM_NAME, pName);
    	       	    	
	        ResponseListener<DAPIResponse> responseListener
	        		= new LeaderboardResponseHandler(pListener, 421);
	         
	       	executeDapiCall(mSnid, LEADERBOARD_CREATE, jsonPayload, responseListener);
              
    	} catch (final JSONException e) {
    		Log.e(TAG, "Unable to create create request", e);
    		pListener.onError(429, e.getMessage());
    	}    		
    }    
    
    /**
     * Needs a session for pSnid: if UserSessionManager returns none, InvalidParameterException is
     * thrown to the caller of the public method, because their catch blocks only handle
     * JSONException.
     */
    private void executeDapiCall(SNID pSnid, String pMethod, JSONObject pJsonPayload,
             ResponseListener<DAPIResponse> pResponseListener) {
    	
    	UserSession currentSession = UserSessionManager.getInstance(mContext).getSession(pSnid);
        if (currentSession == null) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + pSnid);
        }    	
    	
    	// Debug logging writes out the full payload, including any caller options.
    	Log.d(TAG, pJsonPayload.toString());
    	Log.d(TAG, pMethod);
    	
    	// The payload is serialised to a string here; the session supplies the app id, token and
    	// user that go along with it.
    	DAPIRequest lRequest =
                new DAPIRequest(
                        API_URL,
                        pMethod,
                        pJsonPayload.toString(),
                        currentSession.mAppId,
                        pSnid,
                        currentSession.getDapiToken(),
                        currentSession.getDapiUser(),
                        pResponseListener);
    	
        // ConnectionManager is initialised again with this instance's context before each request,
        // not only in the constructor.
        ConnectionManager.INSTANCE.init(mContext);
    	ConnectionManager.INSTANCE.executeRequest(lRequest, null);
    }  
    
    /**
     * Callbacks from the Leaderboard APIs that are passed on to native code.
     *
     * All warnings under this class are suppressed as some of the members are used by the C++
     * code
     */
    @SuppressWarnings("unused")
    static class LeaderboardJNIListener<T> implements SocialResponseListener<T> {

      /**
       * Native callback handles with a default of zero. They are passed back unchanged on every
       * notifyOnComplete call so the native side can find its callback.
       */
      private long mCallbackFunctionPointer = 0;
      private long mCallbackContextPointer = 0;

      private LeaderboardJNIListener() {
      }

      /**
       * Only JSONArray and JSONObject payloads are turned into strings; a null or any other type
       * sends null data. Error code 0 marks success.
       */
      @Override
      public void onRequestComplete(T pData) {
        String data = null;

        if (pData != null) {
          if (pData instanceof JSONArray) {
            data = ((JSONArray)pData).toString();
          }
          else if (pData instanceof JSONObject) {
            data = ((JSONObject)pData).toString();
          }
          else {
            data = null;
          }

          notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer,
              data, 0, null);
        }
        else {
          notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer,
              null, 0, null);
        }
      }

      /**
       * The failure path sends null data with the code and message from the response handler, for
       * example 421 from a failed request.
       */
      @Override
      public void onError(int errorCode, String errorMessage) {
        notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer,
            null, errorCode, errorMessage);
      }

      /**
       * Implemented in native code; both success and failure come through this single entry point.
       */
      public native void notifyOnComplete(long callbackFunctionPointer, long callbackContextPointer,
          String data, int errorCode, String errorMessage);
    }

	/**
	 * Turns a DAPIResponse into a JSONArray result for the listener. Inner class, so it shares TAG
	 * with the enclosing Leaderboard instance.
	 */
	class LeaderboardJSONArrayResponseHandler implements ResponseListener<DAPIResponse> {

		private final SocialResponseListener<JSONArray> mListener;
		private final int mErrorCode;

		public LeaderboardJSONArrayResponseHandler(
				SocialResponseListener<JSONArray> pListener, int pErrorCode) {
			mErrorCode = pErrorCode;
			mListener = pListener;
		}

		@Override
		public void onError(int responseCode, String responseMessage, DAPIResponse content) {
			// Reports the handler's fixed mErrorCode, not the transport responseCode, along with
			// the transport message. An exception thrown by the listener is logged and swallowed.
			Log.e(TAG, "Error Connecting to DAPI in Match");
			try {
				mListener.onError(mErrorCode, responseMessage);
			}
			catch (Exception e) {
				Log.e(TAG, "Error notifying listener of Match response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, DAPIResponse content) {
			// A response counts as success only if content is non-null and isSuccess() is true;
			// anything else goes to the failure branch at the end.
			if ((content != null) && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);
				JSONArray array = null;

				try {
					String dataString = null;

					dataString = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + dataString);
					// A data string of "null" in any case, or a missing one, leaves array null,
					// and the listener then gets onRequestComplete(null) rather than an error. For
					// example, "NULL" leads to onRequestComplete(null).
					if ((dataString != null) && !dataString.equalsIgnoreCase("null")) {
						array = content.getDataJSONArray();
					}
				} catch (JSONException e) {
					Log.e(TAG, "Missing data response Array from DAPI response");
					// A response body that cannot be parsed becomes an error, and the return stops
					// onRequestComplete from also being called.
					mListener.onError(mErrorCode, "Match request failed");
					return;
				}

				Log.d(TAG, "onsuccess, array data: " + array);
				try {
					// Exceptions thrown by the listener's completion callback are caught here so
					// they do not propagate into ConnectionManager's callback path.
					mListener.onRequestComplete(array);
				}
				catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response", e);
				}
			}
			else {
				Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
			}
		}
	}

	/**
	 * Same flow as LeaderboardJSONArrayResponseHandler, but the result is read as a JSONObject;
	 * getConfig and create use it.
	 */
	class LeaderboardResponseHandler implements ResponseListener<DAPIResponse> {

		private final SocialResponseListener<JSONObject> mListener;
		private final int mErrorCode;

		public LeaderboardResponseHandler(
				SocialResponseListener<JSONObject> pListener, int pErrorCode) {
			mErrorCode = pErrorCode;
			mListener = pListener;
		}

		@Override
		public void onError(int responseCode, String responseMessage, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Match");
			try {
				mListener.onError(mErrorCode, responseMessage);
			}
			catch (Exception e) {
				Log.e(TAG, "Error notifying listener of Match response", e);
			}
		}

		@Override
		public void onSuccess(int responseCode, DAPIResponse content) {
			if ((content != null) && content.isSuccess()) {
				Log.d(TAG, "onsuccess, responseCode: " + responseCode);
				Log.d(TAG, "onsuccess, content: " + content);
				JSONObject data = null;

				try {
					String dataString = null;

					dataString = content.getDataString();
					Log.d(TAG, "onsucess, getDataString: " + dataString);
					if (dataString != null) {
						// Case-insensitive "null", "[null]" and "[false]" are treated as no data,
						// so data stays null. For example, a body of "[False]" reaches the
						// listener as onRequestComplete(null) instead of failing to parse as an
						// object.
						if (!dataString.equalsIgnoreCase("null") && !dataString.equalsIgnoreCase("[null]") && !dataString.equalsIgnoreCase("[false]")) {
							data = content.getDataJSONObject();
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode, "Match request failed");
					return;
				}

				Log.d(TAG, "onsuccess, data: " + data);
				try {
					mListener.onRequestComplete(data);
				}
				catch (Exception e) {
					Log.e(TAG, "Error notifying listener of the response", e);
				}
			}
			else {
				Log.e(TAG, "DAPI Match  call request failed: " + (content != null ? content.getMsg() : null));
				mListener.onError(mErrorCode, "DAPI Match request failed - content null or result is failure");
			}
		}
	}
}

/*
 * Sends a batch of JSON call objects to the economy API as one form-encoded HTTP POST and turns
 * every outcome into a TaskResult. Subclasses set mSession and pass their calls to executeCalls.
 * getCallResponse can then pick one entry out of the returned "calls" array. cancel only sets a
 * flag, which is checked once before the request is built. HTTP status, API "error" objects, parse
 * failures and I/O failures each map to a MeldelixError domain. Auth errors mark the session
 * invalid and post a SESSION_EXPIRED event.
 */
package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for calls to the Meldelix API.
 */
public abstract class BaseApiCall {

	protected static final String LOG_TAG = "BaseApiCall";
	protected Session mSession;
	/**
	 * Written by cancel and read once at the start of executeCalls, so a request that has already
	 * been sent is not interrupted.
	 */
	protected boolean mIsCancelled = false;	
	protected static final String API_VERSION = "1.2";
	/**
	 * Default endpoint, used only when the configuration's override API URL is null.
	 */
	private static final String ORIGINAL_HTTP_API_URL = "https://api.economy.example/";
	protected static final int CONNECTION_TIMEOUT = 10000; //10 seconds
	protected static final int SOCKET_TIMEOUT = 30000; //30 seconds

	///////////////////////////////////////////////////////////////////////////
	// Protected API
		
	protected static JSONObject getCallResponse(JSONObject results, int position) {
		// Stays null when results is null or when the "calls" lookup throws JSONException, so
		// callers must handle a null return; position is a zero-based index into that array.
		JSONObject individualResult = null;
		try {
			if (results != null) {
				JSONArray calls = results.getJSONArray("calls");
				individualResult = (JSONObject) calls.get(position);
			}
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "JSON exception fishing individual call response from Meldelix API result: " + e.toString());
		}
		return individualResult;
	}
	
	/**
	 * The error is logged through its toString as domain:code:message. Every call site in this
	 * class passes a null result.
	 */
	private TaskResult<JSONObject> handleError(MeldelixError error, JSONObject result) {
		TaskResult<JSONObject> res = new TaskResult<JSONObject>(result, error);
		EconomyLog.e(LOG_TAG, String.valueOf(error));
		return res;
	}
		
	/**
	 * Implementation of the call-cancellation protocol
	 */
	public void cancel() {
		// Has no effect on an executeCalls run that is already past its cancellation check.
		mIsCancelled = true;
	}
	
	/**
	 * subclasses can call this to send data to the server for processing
	 * 
	 * @return the TaskResult from running the API call.
	 */
	protected TaskResult<JSONObject> executeCalls(final List<JSONObject> calls) {
		// Every path that returns normally assigns taskResult or returns a handleError result, so
		// a normal return is never null.
		TaskResult<JSONObject> taskResult = null;
		
		if (!mIsCancelled) {
			JSONObject payload = new JSONObject();
			try {
				// The payload becomes {"calls":[...],"token":...}; "token" is left out when there
				// is no session, no ApiToken, or getToken returns null.
				payload.put("calls", new JSONArray(calls));
				Object token = null;
				if (mSession != null) {
					ApiToken apiToken = mSession.getApiToken();
					if (apiToken != null) {
						token = apiToken.getToken();
					}
					if (token != null) {
						payload.put("token", token);
					}
				}
			} catch (JSONException e) {
				String message = "JSON exception adding params to Meldelix API request: " + e.toString();
				MeldelixError error = new MeldelixError(MeldelixError.Domain.INTERNAL, 1, message);
				return handleError(error, null);
			}
			
			// A non-null override URL replaces the default endpoint.
			String zdAPIURL = EconomyConfiguration.sharedConfiguration().getOverrideApiUrl();
			if (zdAPIURL == null) {
				zdAPIURL = ORIGINAL_HTTP_API_URL;
			}
		
			// fire up a new HTTP POST to the server.
			HttpPost request = new HttpPost(zdAPIURL);

			List <BasicNameValuePair> params = new ArrayList <BasicNameValuePair>();
			// The server receives two form fields: the API version, and the whole payload
			// serialized as a JSON string.
			params.add(new BasicNameValuePair("version", API_VERSION));
			params.add(new BasicNameValuePair("payload", payload.toString()));

			// Only the calls array is logged here, so the session token does not appear in this
			// line.
			EconomyLog.d(LOG_TAG, "PAYLOAD PARAMS" + new JSONArray(calls).toString());

			UrlEncodedFormEntity entity = null;
			try {
				// encode the parameters
				entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e1) {

				// Failures before sending use the INTERNAL domain with code 1 and a null result.
				String message = "Encoding exception on request: " + e1.toString();
				MeldelixError error = new MeldelixError(MeldelixError.Domain.INTERNAL, 1, message);
				return handleError(error, null);
			}		
			request.setEntity(entity);

			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			// This charset applies where no charset is given explicitly.
			HttpProtocolParams.setContentCharset(httpParams, HTTP.ISO_8859_1);
			//Disable "Expect-continue"
			HttpProtocolParams.setUseExpectContinue(httpParams, false);
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);

			// Create and initialize scheme registry 
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Registering both schemes lets either an http or an https URL (ports 80 and 443) come
			// from the override setting.
			schemeRegistry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(
					new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			// A new connection manager and client are built on each call, so connections are not
			// shared between calls.
			HttpClient httpclient = new DefaultHttpClient(cm, httpParams);

			try {
				// send the request to the server, and use handleError to process any errors.
				HttpResponse response = httpclient.execute(request);
			
				// A non-2xx status such as 404 becomes MeldelixError(HTTP, 404, status line) with
				// a null result, and the body is not read.
				if (response != null && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)) {
					taskResult = handleError(new MeldelixError(MeldelixError.Domain.HTTP, response.getStatusLine().getStatusCode(), response.getStatusLine().toString()), null);					
				} else {
					try {
						// A 2xx body must parse as a JSON object; otherwise the catch below
						// returns an INTERNAL error and the body is discarded.
						JSONObject pRespObj = new JSONObject(
								EntityUtils.toString(response.getEntity()));
						// An API error keeps the parsed body as the result, next to an API-domain
						// error whose message is "type:message". A missing "type" or "message"
						// throws and falls into the INTERNAL catch.
						if (pRespObj.has("error")) {
							JSONObject error = pRespObj.getJSONObject("error");
							String type = error.getString("type");
							String message = error.getString("message");

							taskResult = new TaskResult<JSONObject>(pRespObj, new MeldelixError(MeldelixError.Domain.API, 1, type + ":" + message));
															
							// Either of these two types, matched case-insensitively, invalidates
							// the session and notifies listeners, with the session as the event
							// payload.
							if ((type.equalsIgnoreCase("core.authException")||type.equalsIgnoreCase("auth.sessionExpired"))) {
								if (mSession != null) {
									mSession.setIsValid(false);
									Events.INSTANCE.sendNotification(Events.EventType.SESSION_EXPIRED, mSession);
								}
							}
						} else {
							taskResult = new TaskResult<JSONObject>(pRespObj, null);
						}
						
						// now that we have the result, steal some server data if it exists, and put it into this session.
						if (
								(mSession != null) && 
								(mSession.isValid()) &&
								(mSession.getSnid() == 1) &&
								(pRespObj.has("token"))
						) {
							// Runs only for valid sessions whose snid is 1
							// (SOCIAL_NETWORK_ID_FACEBOOK). A session just invalidated by an auth
							// error above therefore does not take the new token.
							String newToken = pRespObj.getString("token");
							mSession.getApiToken().setDapiToken(newToken);
							EconomyLog.i(LOG_TAG, "Replaced social network auth (verbose) token");
						}
						
						// The result being logged may be a body parsed as JSON.
						EconomyLog.d(LOG_TAG, taskResult.toString());
					} catch (Exception e) {
						// Catches any failure from parsing through token replacement and logging.
						// The parsed body is then replaced by a null result.
						String message = "Response error: " + e.toString();
						MeldelixError error = new MeldelixError(MeldelixError.Domain.INTERNAL, 1, message);
						taskResult = handleError(error, null);
					}
				}
			} catch (ClientProtocolException e) {
				// Transport failures use the HTTP domain with code 1, unlike status errors, whose
				// code is the HTTP status.
				String message = "Client protocol response error: " + e.toString();
				MeldelixError error = new MeldelixError(MeldelixError.Domain.HTTP, 1, message);
				taskResult = handleError(error, null);
			} catch (IOException e) {
				String message = "IO response error: " + e.toString();
				MeldelixError error = new MeldelixError(MeldelixError.Domain.HTTP, 1, message);
				taskResult = handleError(error, null);
			}
		} else { // if (!mIsCancelled)
			// The PLUGIN domain marks a run refused because of cancel, and nothing is sent.
			String message = "The request was cancelled before it could be run";
			MeldelixError error = new MeldelixError(MeldelixError.Domain.PLUGIN, 1, message);
			taskResult = handleError(error, null);
		}
		
		return taskResult;
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Public Instance API
	
	public Session getUserSession() {
		return mSession;
	}

	protected boolean isCancelled() {
		return mIsCancelled;
	}
	
}

package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the DAPI externalSn methods; every public query reports back through a
 * SocialResponseListener, never through its return value.
 */
public class ExternalSn {
	private static final String PARAM_ZIDS = "zids";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_OFFSET = "offset";
	private static final String PARAM_SNID = "snId";
	private static final String PARAM_FIELDS = "fields";
	private static final String PARAM_ZID = "zid";
	public static final String API_URL = "https://api.corgbunny.com/";

	/**
	 * Friends' data fields
	 */
	public static final String FIELD_ZID = "zid";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_SNUID = "snUid";
	public static final String FIELD_FIRST_NAME = "firstName";
	public static final String FIELD_LAST_NAME = "lastName";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_SEX = "sex";
	public static final String FIELD_DOB = "dob";
	public static final String FIELD_LOCALE = "locale";
	public static final String FIELD_APP_USER = "appUser";
	public static final String FIELD_PIC = "pic";
	public static final String FIELD_PICSQUARE = "picSquare";
	public static final String FIELD_LAST_LOGIN = "lastLogin";

	/**
	 * gets information about all the sn friends
	 */
	public static final String GET_SN_FRIENDS = "externalSn.getFriendList";
	public static final String GET_SN_USER_INFO = "externalSn.getUserInfoList";
	public static final String GET_APP_USING_SN_FRIENDS = "externalSn.getAppUsingFriendList";
	public static final String GET_NON_APP_USING_SN_FRIENDS = "externalSn.getNonAppUsingFriendList";

	private static ExternalSn mExternalSn = null;
	private static final String TAG = "ExternalSn";
	private final Context mContext;

	/**
	 * creates a friend object from a JSONObject
	 * 
	 * @param friendObject
	 *            JSONObject
	 * @return the new friend
	 */
	final Friend createFriendFromJSON(final JSONObject friendObject) {
		Friend friend = null;

		try {
			// zid is required, so a missing zid returns null; snUid and name fall back to "" via
			// optString. The snUid keeps only the text after the first colon, e.g. "1:12345" gives
			// "12345", and a value with no colon is kept whole because indexOf gives -1 and
			// substring(0) follows.
			friend = new Friend(friendObject.getString(FIELD_ZID),
					friendObject.optString(FIELD_SNUID).substring(
							friendObject.optString(FIELD_SNUID)
									.indexOf(":") + 1),
					friendObject.optString(FIELD_NAME), friendObject);
		} catch (JSONException e) {
			Log.e(TAG, "Friend format read failure", e);
		}

		// Null when the zid is missing; the caller must check for null before storing the result.
		return friend;
	}

	/**
	 * returns a shared instance across the application SharedInstance
	 * 
	 * @param context
	 *            applicationContext
	 * @return Shared Instance object of ExternalSn
	 */
	public static ExternalSn getSharedInstance(final Context context) {
		// Locking the class makes the first caller's context the one the single instance keeps;
		// later context arguments are ignored.
		synchronized (ExternalSn.class) {
			if (mExternalSn == null) {
				mExternalSn = new ExternalSn(context);
			}
			return mExternalSn;
		}
	}

	private ExternalSn(final Context context) {
		mContext = context;

		// Runs once per process, because the constructor is only reached when the singleton is
		// first built.
		ConnectionManager.INSTANCE.init(mContext);
	}

	/**
	 * Base method that requests the external sn info and calls back the listener
	 * 
	 * @param request
	 *            dapi method name
	 * @param snId
	 *            User's SNID ( SNID.FACEBOOK )
	 * @param fields
	 *            fields needed
	 * @param limit
	 *            limit
	 * @param offset
	 *            offset
	 * @param listener
	 *            SocialResponseListener<ArrayList<Friend>>
	 */
	private void getFriends(final String request, final SNID snId,
			final JSONArray fields, final int limit, final int offset,
			final SocialResponseListener<ArrayList<Friend>> listener) {

		// A null listener fails fast, since every later outcome is reported only through it.
		if (listener == null) {
			throw new InvalidParameterException("Need a listener to callback "
					+ "with the appUsing friends' info");
		} else if (fields == null || fields.length() == 0) {
			// Missing fields are reported as error 429 and nothing is sent.
			listener
					.onError(
							429,
							"Need the fields that define the information needed about the appUsingFriends");
			return;
		}

		try {

			UserSession session = UserSessionManager.getInstance(mContext)
					.getSession(snId);

			// With no session for this snId there is no zid, app id or token to sign the request;
			// the throw lands in the catch below and becomes error 411.
			if (session == null) {
				throw new IllegalArgumentException(
						"Invalid user session based on snid: " + snId);
			}

			JSONObject reqParam = new JSONObject();
			reqParam.put(PARAM_SNID, snId.toString());
			reqParam.put(PARAM_ZID, session.mZid);
			reqParam.put(PARAM_FIELDS, fields);

			// A limit of 0 means no paging: neither limit nor offset is sent, so an offset given
			// with a zero limit is dropped.
			if (limit != 0) {
				reqParam.put(PARAM_LIMIT, limit);
				reqParam.put(PARAM_OFFSET, offset);
			}

			// The response is parsed by FriendListResponseListener, which expects a "list" array
			// in the data.
			DAPIRequest dapiRequest = new DAPIRequest(API_URL, request,
					reqParam.toString(), session.mAppId, snId,
					session.getDapiToken(), session.getDapiUser(),
					new ExternalSn$FriendListResponseListener(this, listener));

			// Execute the dapi request the generic way
			ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
		} catch (Exception e) {
			// Covers JSON build errors, a missing session and a null snId; all of them reach the
			// listener as error 411.
			Log.e(TAG, "Could not complete getFriends request: ", e);
			listener
					.onError(411, "Could not complete getFriends request: " + e.getMessage());
		}
	}

	/*
	 * Retrieves the friends that use the game from the SN
	 * 
	 * @param snId User's SNID ( SNID.FACEBOOK )
	 * 
	 * @param fields string array of fields required for a given friend
	 * 
	 * @param limit number of friend objects to return in callback
	 * 
	 * @param offset index of where to start returning friends' (ObjectArray[list[offset:offset+limit]]
	 * 
	 * @param listener SocialResponseListener<ArrayList<Friend>>
	 */
	private void getAppUsingFriendList(SNID snId, String[] fields, int limit,
			int offset, SocialResponseListener<ArrayList<Friend>> listener) {
		// Arrays.asList throws on a null fields array; that happens before getFriends and is not
		// caught there.
		getFriends(GET_APP_USING_SN_FRIENDS, snId, new JSONArray(
				Arrays.asList(fields)), limit, offset, listener);
	}

	/**
	 * Retrieves the friends that use the game from the SN
	 * 
	 * @param snId
	 *            User's SNID ( SNID.FACEBOOK )
	 * @param fields
	 *            not used
	 * @param requiredFields
	 *            array of fields required for a given friend
	 * @param limit
	 *            number of friend objects to return in callback, or null
	 * @param offset
	 *            index of where to start returning friends, or null
	 * @param listener
	 *            SocialResponseListener<ArrayList<Friend>>
	 */
	public void getAppUsingFriendList(final SNID snId, final String fields, final JSONArray requiredFields,
			final String limit, final String offset,
			final SocialResponseListener<ArrayList<Friend>> listener) {
		// A null limit or offset maps to 0, which turns paging off. Non-numeric text throws
		// NumberFormatException to the caller before any request is made.
		getFriends(GET_APP_USING_SN_FRIENDS, snId, requiredFields,
				   (limit != null)?Integer.parseInt(limit):0,
				   (offset != null)?Integer.parseInt(offset):0,
				   listener);
	}

	public void getAppUsingFriendList(final SNID snId, final JSONArray fields, final int limit,
			final int offset, final SocialResponseListener<ArrayList<Friend>> listener) {
		getFriends(GET_APP_USING_SN_FRIENDS, snId, fields, limit, offset, listener);
	}

	public void getFriendList(final SNID snId, final JSONArray fields, final int limit,
			final int offset, final SocialResponseListener<ArrayList<Friend>> listener) {
		getFriends(GET_SN_FRIENDS, snId, fields, limit, offset, listener);
	}
	
	/**
	 * Gets the list of friends
	 * 
	 * @param snId
	 *            User's SNID ( SNID.FACEBOOK )
	 * @param fields
	 *            not used
	 * @param requiredFields
	 *            array of fields required for a given friend
	 * @param limit
	 *            number of friend objects to return in callback, or null
	 * @param offset
	 *            index of where to start returning friends' (ObjectArray[list[offset:offset+limit]], or null
	 * @param listener
	 *            SocialResponseListener<ArrayList<Friend>>
	 */
	public void getFriendList(final SNID snId, final String fields, final JSONArray requiredFields, final String limit,
			final String offset, final SocialResponseListener<ArrayList<Friend>> listener) {
		// Same string-to-int mapping as getAppUsingFriendList: null means 0 and bad text throws
		// before the request.
		getFriends(GET_SN_FRIENDS, snId, requiredFields,
				   (limit != null)?Integer.parseInt(limit):0,
				   (offset != null)?Integer.parseInt(offset):0,
				   listener);
	}

	/**
	 * Gets the list of friends
	 * 
	 * @param snId
	 *            User's SNID ( SNID.FACEBOOK )
	 * @param fields
	 *            string array of fields required for a given friend
	 * @param limit
	 *            number of friend objects to return in callback
	 * @param offset
	 *            index of where to start returning friends' (ObjectArray[list[offset:offset+limit]]
	 * @param listener
	 *            SocialResponseListener<ArrayList<Friend>>
	 */
	private void getFriendList(final SNID snId, final String[] fields,
			final int limit, final int offset,
			final SocialResponseListener<ArrayList<Friend>> listener) {
		getFriends(GET_SN_FRIENDS, snId, new JSONArray(
				Arrays.asList(fields)), limit, offset, listener);
	}

	/*
	 * Retrieves the friends that do not use the game from the SN
	 * 
	 * @param snId User's SNID ( SNID.FACEBOOK )
	 * 
	 * @param fields string array of fields required for a given friend
	 * 
	 * @param limit number of friend objects to return in callback
	 * 
	 * @param offset index of where to start returning friends' (ObjectArray[list[offset:offset+limit]]
	 * 
	 * @param listener SocialResponseListener<ArrayList<Friend>>
	 */
	private void getNonAppUsingFriendList(SNID snId, String[] fields,
			int limit, int offset, SocialResponseListener<ArrayList<Friend>> listener) {
		getFriends(GET_NON_APP_USING_SN_FRIENDS, snId, new JSONArray(
				Arrays.asList(fields)), limit, offset, listener);
	}

	/**
	 * Retrieves the friends that do not use the game from the SN
	 * 
	 * @param snId
	 *            User's SNID ( SNID.FACEBOOK )
	 * @param fields
	 *            not used
	 * @param requiredFields
	 *            array of fields required for a given friend
	 * @param limit
	 *            number of friend objects to return in callback, or null
	 * @param offset
	 *            index of where to start returning friends, or null
	 * @param listener
	 *            SocialResponseListener<ArrayList<Friend>>
	 * @return always true
	 */
	public boolean getNonAppUsingFriendList(final SNID snId, final String fields, final JSONArray requiredFields,
			final String limit, final String offset,
			final SocialResponseListener<ArrayList<Friend>> listener) {
		// The boolean result carries no status; errors still arrive only through the listener.
		getFriends(GET_NON_APP_USING_SN_FRIENDS, snId, requiredFields,
				   (limit != null)?Integer.parseInt(limit):0,
				   (offset != null)?Integer.parseInt(offset):0,
				   listener);
		return true;
	}

	public boolean getNonAppUsingFriendList(final SNID snId, final JSONArray fields, final int limit,
			final int offset, final SocialResponseListener<ArrayList<Friend>> listener) {
		getFriends(GET_NON_APP_USING_SN_FRIENDS, snId, fields, limit, offset, listener);
		return true;
	}


	/**
	 * Gets the users information
	 * 
	 * @param snId
	 *            User's SNID ( SNID.FACEBOOK )
	 * @param zids
	 *            string array of zids
	 * @param fields
	 *            string array of fields required for a given friend
	 * @param listener
	 *            SocialResponseListener<ArrayList<Friend>>
	 */
	public void getUserInfoList(SNID snId, String[] zids, String[] fields,
			SocialResponseListener<ArrayList<Friend>> listener) {

		// Null zids or fields arrays throw from Arrays.asList before the checks in the JSONArray
		// overload run.
		getUserInfoList(snId, new JSONArray(Arrays.asList(zids)),
				new JSONArray(Arrays.asList(fields)), listener);
	}

	/**
	 * Gets the users information
	 * 
	 * @param snId
	 *            User's SNID ( SNID.FACEBOOK )
	 * @param zids
	 *            array of zids
	 * @param fields
	 *            array of fields required for a given friend
	 * @param listener
	 *            SocialResponseListener<ArrayList<Friend>>
	 */
	public void getUserInfoList(final SNID snId, final JSONArray zids,
			final JSONArray fields, final SocialResponseListener<ArrayList<Friend>> listener) {
		// Unlike getFriends, empty zids or fields throw at once instead of being passed to the
		// listener.
		if (listener == null) {
			throw new InvalidParameterException(
					"Need a listener to callback with the users' info");
		} else if (zids == null || zids.length() == 0) {
			throw new InvalidParameterException(
					"Need valid zids to get users' info.");
		} else if (fields == null || fields.length() == 0) {
			throw new InvalidParameterException(
					"Need the fields that define the information needed about the users");
		}

		try {
			// Build our dapi request parameters
			JSONObject params = new JSONObject();
			// A null snId throws here; the catch below turns it into error 429.
			params.put(PARAM_SNID, snId.toString());
			params.put(PARAM_ZIDS, zids);
			params.put(PARAM_FIELDS, fields);

			UserSession session = UserSessionManager.getInstance(mContext)
					.getSession(snId);

			if (session == null) {
				throw new IllegalArgumentException(
						"Invalid user session based on snid: " + snId);
			}

			// Make the dapi request
			DAPIRequest request = new DAPIRequest(API_URL, GET_SN_USER_INFO,
					params.toString(), session.mAppId, snId,
					session.getDapiToken(), session.getDapiUser(),
					new ResponseListener<DAPIResponse>() {

						@Override
						public void onError(final int errorCode,
								final String errorMessage,
								final DAPIResponse content) {
							Log.d(TAG, "onErrorgetmapping, errorCode: "
									+ errorCode + ", errorMessage: "
									+ errorMessage + ", content: " + content);
							try {
								// Transport errors go out as 418 whatever errorCode the server
								// gave; the original code is only logged.
								listener.onError(418, errorMessage);
							} catch (Exception e) {
								Log.e(TAG,
										"Error notifying listener of getUserInfo response",
										e);
							}
						}

						@Override
						public void onSuccess(final int responseCode,
								final DAPIResponse content) {

							// The HTTP call can succeed while DAPI reports failure, so the
							// payload's own success flag is checked first.
							if (content == null || !content.isSuccess()) {
								String msg = (content != null) ? content.getMsg() : null;
								Log.e(TAG,
										"DAPI getUserInfo request failed: "
												+ msg);
								listener.onError(418,
										"DAPI getUserInfo request failed: "
												+ msg);
								return;
							}

							Log.d(TAG, "onsuccessgetuserInfo, responseCode: "
									+ responseCode);
							Log.d(TAG, "onsuccessgetuserInfo, content: "
									+ content);
							// Assemble our response
							JSONObject jContent;
							try {
								jContent = new JSONObject(content.getData());
							} catch (JSONException e) {
								Log.e(TAG, "Failed to parse JSON data", e);
								listener.onError(418, 
										"Failed to parse JSON data" 
										+ e.getMessage());
								return;
							}

							ArrayList<Friend> result = new ArrayList<Friend>();

							// The user-info payload is an object keyed by entry rather than a
							// list, and each value is one user. Key order follows the JSON
							// object's iteration order, not the order of the zids asked for.
							Iterator<?> iter = jContent.keys();
							String key;
							while (iter.hasNext()) {
								key = (String) iter.next();
								try {
									// createFriendFromJSON may return null for an entry with no
									// zid, and null is added as is, unlike in the friend-list
									// path.
									result.add(createFriendFromJSON(jContent
											.getJSONObject(key)));
								} catch (JSONException e) {
									Log.e(TAG, "Error building getFriends response", e);
									// One malformed entry drops the whole result; no partial list
									// is delivered.
									listener.onError(418,
											"Error building getUserInfo response" + e.getMessage());
									return;
								}
							}

							// Exceptions thrown by the listener are logged so they never escape
							// into the network callback.
							try {
								listener.onRequestComplete(result);
							} catch (Exception e) {
								Log.e(TAG,
										"Error notifying listener of getUserInfo response",
										e);
							}

						}

					});

			// Execute the dapi request the generic way
			ConnectionManager.INSTANCE.executeRequest(request, null);
		} catch (Exception e) {

			Log.e(TAG, e.getMessage());
			// Pre-request failures use 429, while server-side failures use 418.
			listener.onError(429, "Error creating/making dapi request "
					+ e.getMessage());
		}
	}

}

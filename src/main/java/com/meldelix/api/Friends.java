package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages friends
 */
public class Friends {


	static final String TAG = Friends.class.getSimpleName();

	private final Context	mContext;
	private static Friends mFriends;

    // Friends PARAMS
	private static final String PARAM_SNID = "snid";
	private static final String PARAM_USERNAME = "name";
	private static final String PARAM_FIRST_NAME = "firstName";
	private static final String PARAM_LAST_NAME = "lastName";
	private static final String PARAM_IMAGE = "image";
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_FRIEND_ZID = "friendZid";
    private static final String PARAM_FRIEND_ZIDS = "friendZids";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_FILTER_NEIGHBORS = "filterNeighbors";
    private static final String PARAM_FILTER_FRIENDS = "filterFriends";
    private static final String PARAM_FORCE_REFRESH = "forceRefresh";
    private static final String PARAM_MUTUAL_FRIENDS_THRESHOLD = "mutualFriendsThreshold";
    private static final String PARAM_ALL_FRIENDS = "allFriends";
    private static final String PARAM_OPT_IN_CHECK_ON = "optInCheckOn";
    private static final String PARAM_INCLUDE_PENDING = "includePending";
    private static final String PARAM_WITH_INFO = "withInfo";

    // error codes reported to listeners
    private static final int ERROR_CODE_GENERIC_ONERROR = 429;
    private static final int ERROR_CODE_JNI_ADD_FRIENDS = 411;
    private static final int ERROR_CODE_JNI_ARE_FRIENDS = 418;
    private static final int ERROR_CODE_JNI_GET_NON_NEIGHBOR_FRIENDS = 416;
    private static final int ERROR_CODE_JNI_GET_ACTIVE_FRIENDS_OF_FRIENDS = 415;

    private static final String ADD_FRIEND = "friends.add";
    private static final String CONFIRM_FRIEND = "friends.confirm";
    private static final String DENY_FRIEND = "friends.deny";
    private static final String ARE_FRIENDS = "friends.areFriends";
    private static final String GET_ACTIVE_FRIENDS = "friends.getActiveFriends";
    private static final String GET_ACTIVE_FRIENDS_OF_FRIENDS = "friends.getActiveFriendsOfFriends";
    private static final String GET_LIST = "friends.getList";
    private static final String GET_MUTUAL_FRIENDS = "friends.getMutualFriends";
    private static final String GET_NON_NEIGHBOR_FRIENDS = "friends.getNonNeighborFriends";
    private static final String REMOVE_FRIEND = "friends.remove";

	private Friends(Context context) {
		mContext = context;
	}

    /**
     * Looks up the session for the given snid and sends one request built from it. Throws
     * InvalidParameterException, not a listener error, when no session exists, so callers see a
     * missing session synchronously before any network work starts.
     */
    private void executeDapiCall(final SocialUtil.SNID snid, final String svcPath, final JSONObject params, final ResponseListener<DAPIResponse> listener) {

        UserSessionManager m = UserSessionManager.getInstance(mContext);
        UserSession userSession = m.getSession(snid);
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }
        Log.d(TAG, params.toString());
        Log.d(TAG, svcPath);

        // The request carries the app id, token and user from the session, so the call acts for
        // whichever user is signed in on that snid.
        DAPIRequest req = new DAPIRequest("https://api.dapi.example/", svcPath, params.toString(), userSession.mAppId, snid, userSession.getDapiToken(), userSession.getDapiUser(), listener);
        // The manager is initialised here on every call, so requests work even if nothing else has
        // set it up first.
        ConnectionManager.INSTANCE.init(mContext);
        // The response reaches the listener asynchronously through the handler passed in; this
        // method returns before any callback runs.
        ConnectionManager.INSTANCE.executeRequest(req, null);

    }

    /**
     * Obtains and returns an instance of the Friend client.
     *
     * @param ctx Current context
     * @return A friend client
     */
	public static Friends getSharedInstance(Context ctx) {
		// Locking on the class keeps two threads from each creating an instance on first use.
		synchronized(Friends.class) {
			// Only the first caller's context is used; later calls get the same instance whatever
			// context they pass.
			if(mFriends == null)
				mFriends = new Friends(ctx.getApplicationContext());

			return mFriends;
		}
	}


    /**
     * Add Friends associated with a zid to another zid as a friend
     *
     * @param snid Social Network ID providing the data
     * @param zid The zid to which the friends should be added
     * @param friendZids The array of zids to add as friends
     * @param listener The callback interface for success or failure
     */
    public void add(final SocialUtil.SNID snid, final String zid, final JSONArray friendZids,
            final SocialUtil.SocialResponseListener<Map<String, Boolean>> listener) {

    	// Checks run before any request is built, so bad input throws to the caller and never
    	// reaches the listener.
    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}
    	
    	// An empty array is rejected like null, so the server never gets a request with no
    	// targets.
    	if (friendZids == null || friendZids.length() == 0) {
    		throw new InvalidParameterException("Need to provide at least one zid to add as friend");
    	}

        final JSONObject params = new JSONObject();
        try {
            // snid is put as the object itself here, while areFriends and the list calls use
            // snid.toString().
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            // Add, confirm, deny and remove all report through the same handler and the same error
            // code, 411, so a listener cannot tell them apart by code.
            executeDapiCall(snid, ADD_FRIEND, params, new Friends$FriendsAddConfirmRemoveResponseHandler(this, listener, ERROR_CODE_JNI_ADD_FRIENDS));
        }  catch (JSONException e) {
            Log.e(TAG, "Unable to create add friend request", e);
            // JSON build failures go to the listener with the generic code 429, unlike the
            // argument checks above, which throw.
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Returns whether two player accounts are friends
     *
     * @param snid Social Network ID providing the data
     * @param zid2 The zid to check friendship with
     * @param listener The callback interface for success or failure
     */
    public void areFriends(final SocialUtil.SNID snid, final String zid2, final SocialUtil.SocialResponseListener<Boolean> listener) {
    	// Defaults to not counting pending requests as friendship.
    	areFriends(snid, zid2, false, listener);
    }

    /**
     * Returns whether two player accounts are friends
     *
     * @param snid Social Network ID providing the data
     * @param zid2 The zid to check friendship with
     * @param includePending Check to see if requests are pending
     * @param listener The callback interface for success or failure
     */
    public void areFriends(final SocialUtil.SNID snid, final String zid2, boolean includePending, final SocialUtil.SocialResponseListener<Boolean> listener) {

    	// zid2 is checked before the listener, so an empty zid throws even when the listener is
    	// also null.
    	if (TextUtils.isEmpty(zid2)) {
    		throw new InvalidParameterException("Must supply a non-empty zid to areFriends: friendZid was " + zid2);
    	}

    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}

        final JSONObject params = new JSONObject();
        try {
            params.put(PARAM_FRIEND_ZID, zid2);
            params.put(PARAM_INCLUDE_PENDING, includePending);
            // A null snid throws NullPointerException here, and the catch does not handle it.
            params.put(PARAM_SNID, snid.toString());

            executeDapiCall(snid, ARE_FRIENDS, params, new Friends$BooleanResponseHandler(this, listener, ERROR_CODE_JNI_ARE_FRIENDS));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create areFriendsRequest", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Confirm existing pending friends associated with a zid
     *
     * @param snid Social Network ID providing the data
     * @param zid The zid for which the friends should be confirmed
     * @param friendZids The array of zids to confirm as friends
     * @param listener The callback interface for success or failure
     */
    public void confirm(final SocialUtil.SNID snid, final String zid, final JSONArray friendZids,
            final SocialUtil.SocialResponseListener<Map<String, Boolean>> listener) {

    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}
    	
    	if (friendZids == null || friendZids.length() == 0) {
    		throw new InvalidParameterException("Need to provide at least one zid to confirm as friend");
    	}

        final JSONObject params = new JSONObject();
        try {
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            // Reuses the add error code, 411.
            executeDapiCall(snid, CONFIRM_FRIEND, params, new Friends$FriendsAddConfirmRemoveResponseHandler(this, listener, ERROR_CODE_JNI_ADD_FRIENDS));
        }  catch (JSONException e) {
            Log.e(TAG, "Unable to create confirm friend request", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Deny existing pending friends associated with a zid
     *
     * @param snid Social Network ID providing the data
     * @param zid The zid for which the friends should be denied
     * @param friendZids The array of zids to deny as friends
     * @param listener The callback interface for success or failure
     */
    public void deny(final SocialUtil.SNID snid, final String zid, final JSONArray friendZids,
            final SocialUtil.SocialResponseListener<Map<String, Boolean>> listener) {

    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}
    	
    	if (friendZids == null || friendZids.length() == 0) {
    		throw new InvalidParameterException("Need to provide at least one zid to deny friend");
    	}

        final JSONObject params = new JSONObject();
        try {
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            // Reuses the add error code, 411.
            executeDapiCall(snid, DENY_FRIEND, params, new Friends$FriendsAddConfirmRemoveResponseHandler(this, listener, ERROR_CODE_JNI_ADD_FRIENDS));

        }  catch (JSONException e) {
            Log.e(TAG, "Unable to create confirm friend request", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Retrieves the list of Networks friends that are also active.  Does not filter neighbors and does not check opt-in
     *
     * @param snid SNID to request
     * @param listener callback which is notified of the server response;
     */
    public void getActiveFriends(final SocialUtil.SNID snid, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
    	// Defaults to no neighbour filtering and no opt-in check.
    	getActiveFriends(snid, false, false, listener);
    }


    /**
     * Retrieves the list of Networks friends that are also active.
     *
     * @param snid SNID to request
     * @param filterNeighbors if the results should filter out neighbors of this user
     * @param optInCheckOn if the results should filter out non-opted in people
     * @param listener callback which is notified of the server response;
     */
    public void getActiveFriends(final SocialUtil.SNID snid, boolean filterNeighbors, boolean optInCheckOn, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {

    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}

        final JSONObject params = new JSONObject();

        try {
            params.put(PARAM_FILTER_NEIGHBORS, filterNeighbors);
            params.put(PARAM_OPT_IN_CHECK_ON, optInCheckOn);
            params.put(PARAM_SNID, snid.toString());
            // withInfo is always true, so each returned entry carries the profile fields that
            // FriendListResponseHandler reads.
            params.put(PARAM_WITH_INFO, true);
            // Reports failures with 418, the areFriends code.
            executeDapiCall(snid, GET_ACTIVE_FRIENDS, params, new Friends$FriendListResponseHandler(this, listener, ERROR_CODE_JNI_ARE_FRIENDS));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getActiveFriendsRequest", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Retrieves the list of Networks friends of friends that are also active.
     *
     * @param snid SNID to request
     * @param limit number of friends-of-friends to return
     * @param filterNeighbors if the results should filter out neighbors of this user
     * @param mutualFriendsThreshold threshold for the number of mutual friends required to be included
     * @param filterFriends if the results should filter my friends
     * @param allFriends if all friends of friends should be included even if not active
     * @param forceRefresh if non-cached results should be fetched
     * @param listener callback which is notified of the server response;
     */
    public void getActiveFriendsOfFriends(final SocialUtil.SNID snid, final int limit, final boolean filterNeighbors, final int mutualFriendsThreshold, final boolean filterFriends, final boolean allFriends, final boolean forceRefresh, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}

    	// Zero and negative limits are both rejected.
    	if (limit <= 0) {
    		throw new InvalidParameterException("getActiveFriendsOfFriends - Must pass a non-zero limit");
    	}

        try {
	        final JSONObject params = new JSONObject();
	        params.put(PARAM_SNID, snid);
	        params.put(PARAM_LIMIT, limit);
	        params.put(PARAM_FILTER_NEIGHBORS, filterNeighbors);
	        params.put(PARAM_FILTER_FRIENDS, filterFriends);
	        params.put(PARAM_FORCE_REFRESH, forceRefresh);
	        params.put(PARAM_ALL_FRIENDS, allFriends);
	        params.put(PARAM_WITH_INFO, true);
	        // The threshold is sent only when positive; 0 or less leaves the key out and the
	        // server default applies.
	        if (mutualFriendsThreshold > 0) {
	        	params.put(PARAM_MUTUAL_FRIENDS_THRESHOLD, mutualFriendsThreshold);
	        }
	        executeDapiCall(snid, GET_ACTIVE_FRIENDS_OF_FRIENDS, params, new Friends$FriendListResponseHandler(this, listener, ERROR_CODE_JNI_GET_ACTIVE_FRIENDS_OF_FRIENDS));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create addNeighborsRequest", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Retrieves the list of friends.
     *
     * @param snid SNID to request
     * @param listener callback which is notified of the server response;
     */
    public void getList(final SocialUtil.SNID snid, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}

        final JSONObject params = new JSONObject();
        try {
            params.put(PARAM_WITH_INFO, true);
            params.put(PARAM_SNID, snid);
            // Reports failures with the add code, 411.
            executeDapiCall(snid, GET_LIST, params, new Friends$FriendListResponseHandler(this, listener, ERROR_CODE_JNI_ADD_FRIENDS));
        }  catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }

    }

    /**
     * Retrieves list of Networks friends that two zids have in common that are also active.
     *
     * @param snid SNID to request
     * @param zid2 The 2nd zid
     * @param listener callback which is notified of the server response;
     */
    public void getMutualFriends(final SocialUtil.SNID snid, final String zid2, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {

    	// There is no null check on the listener here, unlike the sibling methods. A null listener
    	// only fails later, when the response handler calls it.
    	if (TextUtils.isEmpty(zid2)) {
    		throw new InvalidParameterException("Must supply two non-empty zids to areFriends zid2 was " + zid2);
    	}

        final JSONObject params = new JSONObject();
        try {
            params.put(PARAM_FRIEND_ZID, zid2);
            params.put(PARAM_SNID, snid.toString());
            params.put(PARAM_WITH_INFO, true);
            // Reports failures with 418, the areFriends code.
            executeDapiCall(snid, GET_MUTUAL_FRIENDS, params, new Friends$FriendListResponseHandler(this, listener, ERROR_CODE_JNI_ARE_FRIENDS));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getMutualFriendsRequest", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Retrieves the friends who are not neighbors
     *
     * @param snid SNID to request
     * @param listener callback which is notified of the server response;
     */
    public void getNonNeighborFriends(final SocialUtil.SNID snid, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}

        final JSONObject params = new JSONObject();
        try {
            params.put(PARAM_WITH_INFO, true);
            params.put(PARAM_SNID, snid.toString());
            executeDapiCall(snid, GET_NON_NEIGHBOR_FRIENDS, params, new Friends$FriendListResponseHandler(this, listener, ERROR_CODE_JNI_GET_NON_NEIGHBOR_FRIENDS));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNonNeighborFriends", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }

    /**
     * Remove friends associated with a zid
     *
     * @param snid Social Network ID providing the data
     * @param zid The zid from which the friends should be removed
     * @param friendZids The array of zids to remove as friends
     * @param listener The callback interface for success or failure
     */
    public void remove(final SocialUtil.SNID snid, final String zid, final JSONArray friendZids,
            final SocialUtil.SocialResponseListener<Map<String, Boolean>> listener) {

    	if (listener == null) {
    		throw new InvalidParameterException("Need a listener to callback with the response");
    	}

    	if (friendZids == null || friendZids.length() == 0) {
    		throw new InvalidParameterException("Need to provide at least one zid to remove");
    	}

        final JSONObject params = new JSONObject();
        try {
            params.put(PARAM_SNID, snid);
            params.put(PARAM_ZID, zid);
            params.put(PARAM_FRIEND_ZIDS, friendZids);

            executeDapiCall(snid, REMOVE_FRIEND, params, new Friends$FriendsAddConfirmRemoveResponseHandler(this, listener, ERROR_CODE_JNI_ADD_FRIENDS));
        }  catch (JSONException e) {
            Log.e(TAG, "Unable to create remove friend request", e);
            listener.onError(ERROR_CODE_GENERIC_ONERROR, e.getMessage());
            return;
        }
    }
}

/*
 * Client-side entry point for neighbor operations on a remote DAPI service, kept as one lazily
 * created shared instance. Each public method checks its arguments, builds a small JSON body and
 * passes it, with an operation path, to executeDapiCall. That method looks up the user session for
 * the given SNID and submits a DAPIRequest through ConnectionManager. Results arrive later through
 * a handler chosen per operation: id maps from NeighborListResponseHandler, friend lists from
 * FriendListResponseHandler, and a yes or no from BooleanResponseHandler. Bad arguments or a
 * missing session throw at once, while a failure to build the body is reported through the
 * listener with code 429.
 */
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
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Neighbors {
    /**
     * Also used by the three response handlers, so all neighbor logging shares this class's simple
     * name as its tag.
     */
    static final String TAG = Neighbors.class.getSimpleName();

    /**
     * Sent as the request path. add, confirm, deny and remove carry a neighborZids array, while
     * the get variants carry a flag or a state value.
     */
    private static final String ADD_NEIGHBORS = "neighbors.add";
    private static final String DELETE_NEIGHBORS = "neighbors.remove";
    private static final String CONFIRM_NEIGHBORS = "neighbors.confirm";
    private static final String DENY_NEIGHBORS = "neighbors.deny";
    private static final String GET_NEIGHBORS = "neighbors.get";
    private static final String ARE_NEIGHBORS = "neighbors.areNeighbors";
    private static final String GET_MUTUAL_NEIGHBORS = "neighbors.getMutualNeighbors";

    //The state to fetch.
    private static final String PENDING_INVITE = "pendingInvite";
    private static final String SENT_INVITE = "sentInvite";

    //Response field selectors
    private static final String RESPONSE_DATA = "data";
    private static final String RESPONSE_RESULT = "result";

    private static final String RESPONSE_FIELD_ZID = "zid";
    private static final String RESPONSE_FIELD_NAME = "name";
    private static final String RESPONSE_FIELD_EMAIL="email";
    private static final String RESPONSE_FIELD_LAST_LOGIN = "lastLogin";
    private static final String RESPONSE_FIELD_LOCALE = "locale";
    private static final String RESPONSE_FIELD_SNUID = "snUid";
    private static final String RESPONSE_FIELD_APP_USER = "appUser";

    /**
     * Body keys: neighborZids holds a JSON array of ids, neighborZid a single id string, and state
     * one of the invite constants above.
     */
    private static final String PARAM_NEIGHBOR_ZIDS = "neighborZids";
    private static final String PARAM_STATE = "state";
    private static final String PARAM_NEIGHBOR_ZID = "neighborZid";
    private static final String PARAM_INCLUDE_PENDING = "includePending";
    private static final String PARAM_WITH_TIMESTAMP = "withTimestamp";

    /**
     * Always an application context, because getSharedInstance converts whatever it is given, so
     * the long-lived singleton keeps no shorter-lived context alive.
     */
    private final Context mContext;

    private static Neighbors mNeighbors = null;

    public static Neighbors getSharedInstance(Context context) {
        // Only the first caller's context is used; later calls return the existing instance
        // whatever context they pass, and a null context fails only on that first creation.
        synchronized (Neighbors.class) {
            if (mNeighbors == null){
                mNeighbors = new Neighbors(context.getApplicationContext());
            }
            return mNeighbors;
        }
    }

    private Neighbors(Context context) {
        mContext = context;
    }

    /**
     * Wraps the ids in a JSONArray and delegates to the public overload, which performs all
     * argument checks and sends the request.
     */
    private void add(SNID snid, String[] zids, SocialResponseListener<ArrayList<Friend>> listener) {
        add(snid, new JSONArray(Arrays.asList(zids)), listener);
    }

    private void confirm(SNID snid, String[] zids, SocialResponseListener<ArrayList<Friend>> listener) {
        confirm(snid, new JSONArray(Arrays.asList(zids)), listener);
    }

    private void deny(SNID snid, String[] zids, SocialResponseListener<ArrayList<Friend>> listener) {
        deny(snid, new JSONArray(Arrays.asList(zids)), listener);
    }

    /**
     * Throws InvalidParameterException before anything is sent when no session exists for snid;
     * the public callers catch only JSONException, so this reaches their caller directly.
     */
    private void executeDapiCall(SNID snid, String path, JSONObject content, ResponseListener<DAPIResponse> responseHandler) {
        // Send the request via the ConnectionManager
        UserSessionManager sessionManager = UserSessionManager.getInstance(mContext);
        UserSession session = sessionManager.getSession(snid);
        if (session == null){
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }
        Log.d(TAG, content.toString());
        Log.d(TAG, path);

        // The request carries the body as a string, the session's app id, DAPI token and DAPI
        // user, and the handler that will receive the response.
        DAPIRequest request = new DAPIRequest("https://api.social-service.example/", path, content.toString(), session.mAppId, snid, session.getDapiToken(), session.getDapiUser(), responseHandler);

        // init is called on every request rather than once, so this method does not rely on the
        // manager having been set up elsewhere first.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    private void remove(SNID snid, String[] zids, SocialResponseListener<ArrayList<Friend>> listener) {
        remove(snid, new JSONArray(Arrays.asList(zids)), listener);
    }

    public void add(SNID snid, JSONArray zids, SocialResponseListener<ArrayList<Friend>> listener) {
        // At least one id is required; a null or empty array throws immediately instead of
        // reaching the listener.
        if (zids == null || zids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject addNeighborsRequestData;

        try {
            addNeighborsRequestData = new JSONObject();
            addNeighborsRequestData.put(PARAM_NEIGHBOR_ZIDS, zids);

            // The reply is read as an id-to-boolean map, and the listener gets the ids marked
            // true; 415 is the code for any failure of that response.
            executeDapiCall(snid, ADD_NEIGHBORS, addNeighborsRequestData,
                    new NeighborListResponseHandler(this, listener, 415));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create addNeighborsRequest", e);
            // 429 is the code for every body-building failure across these methods, distinct from
            // the per-operation response codes.
            listener.onError(429, e.getMessage());
        }
    }

    public void areNeighbors(SNID snid, String neighbor, boolean includePending, SocialResponseListener<Boolean> listener) {
        // TextUtils.isEmpty rejects both a null and an empty neighbor id.
        if (TextUtils.isEmpty(neighbor)) {
            throw new InvalidParameterException("Must supply a non-empty zid to areNeighbors zid2 was " + neighbor);
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject areNeighborsRequestData;

        try {
            areNeighborsRequestData = new JSONObject();
            areNeighborsRequestData.put(PARAM_NEIGHBOR_ZID, neighbor);
            areNeighborsRequestData.put(PARAM_INCLUDE_PENDING, includePending);

            // The answer is a single boolean; its failures carry 418, the same code
            // getMutualNeighbors and remove use.
            executeDapiCall(snid, ARE_NEIGHBORS, areNeighborsRequestData,
                    new BooleanResponseHandler(this, listener, 418));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create areNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    public void confirm(SNID snid, JSONArray zids, SocialResponseListener<ArrayList<Friend>> listener) {
        if (zids == null || zids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject confirmNeighborsRequestData;

        try {
            confirmNeighborsRequestData = new JSONObject();
            confirmNeighborsRequestData.put(PARAM_NEIGHBOR_ZIDS, zids);

            // Same response shape and error code 415 as add and deny, so callers can treat all
            // three results alike.
            executeDapiCall(snid, CONFIRM_NEIGHBORS, confirmNeighborsRequestData,
                    new NeighborListResponseHandler(this, listener, 415));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create confirmNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    public void deny(SNID snid, JSONArray zids, SocialResponseListener<ArrayList<Friend>> listener) {
        if (zids == null || zids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject denyNeighborsRequestData;

        try {
            denyNeighborsRequestData = new JSONObject();
            denyNeighborsRequestData.put(PARAM_NEIGHBOR_ZIDS, zids);

            executeDapiCall(snid, DENY_NEIGHBORS, denyNeighborsRequestData,
                    new NeighborListResponseHandler(this, listener, 415));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create denyNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    public void get(SNID snid, boolean withTimestamp, SocialResponseListener<ArrayList<Friend>> listener) {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject getNeighborsRequestData;

        try {
            getNeighborsRequestData = new JSONObject();
            getNeighborsRequestData.put(PARAM_WITH_TIMESTAMP, withTimestamp);

            // The same withTimestamp value goes into the body and the handler, so the reply is
            // parsed as an id-to-value object when true and as an id array when false.
            executeDapiCall(snid, GET_NEIGHBORS, getNeighborsRequestData,
                    new FriendListResponseHandler(this, listener, withTimestamp, 416));
        } catch (JSONException e){
            Log.e(TAG, "Unable to create getNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    public void getMutualNeighbors(SNID snid, String neighbor, SocialResponseListener<ArrayList<Friend>> listener){
        if (TextUtils.isEmpty(neighbor)) {
            throw new InvalidParameterException("Must supply a non-empty zid to getMutualNeighbors zid2 was " + neighbor);
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject mutualNeighborsRequestData;

        try {
            mutualNeighborsRequestData = new JSONObject();
            mutualNeighborsRequestData.put(PARAM_NEIGHBOR_ZID, neighbor);

            // The array form is forced here because the body sends no timestamp flag.
            executeDapiCall(snid, GET_MUTUAL_NEIGHBORS, mutualNeighborsRequestData,
                    new FriendListResponseHandler(this, listener, false, 418));
        } catch (JSONException e){
            Log.e(TAG, "Unable to create getMutualNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    public void getPendingInvites(SNID snid, SocialResponseListener<ArrayList<Friend>> listener) {

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject getPendingNeighborInvitesRequestData;

        try {
            getPendingNeighborInvitesRequestData = new JSONObject();
            // Uses the same operation path as get but selects by state instead of withTimestamp,
            // so the reply is parsed as a plain array of ids.
            getPendingNeighborInvitesRequestData.put(PARAM_STATE, PENDING_INVITE);

            executeDapiCall(snid, GET_NEIGHBORS, getPendingNeighborInvitesRequestData,
                    new FriendListResponseHandler(this, listener, false, 416));
        } catch (JSONException e){
            Log.e(TAG, "Unable to create getNeighbors request", e);
            // Reports a fixed message here, not the exception text that most other methods pass
            // on.
            listener.onError(429, "Unable to create getPendingNeighborInvites request");
        }
    }

    public void getSentInvites(SNID snid, SocialResponseListener<ArrayList<Friend>> listener){
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject getSentNeighborInvitesRequestData;

        try {
            getSentNeighborInvitesRequestData = new JSONObject();
            getSentNeighborInvitesRequestData.put(PARAM_STATE, SENT_INVITE);

            // Identical to getPendingInvites apart from the state value, including error code 416
            // and the array parsing.
            executeDapiCall(snid, GET_NEIGHBORS, getSentNeighborInvitesRequestData,
                    new FriendListResponseHandler(this, listener, false, 416));
        } catch (JSONException e){
            Log.e(TAG, "Unable to create getNeighbors request", e);
            listener.onError(429, "Unable to create getSentNeighborInvites request");
        }

    }

    public void remove(SNID snid, JSONArray zids, SocialResponseListener<ArrayList<Friend>> listener) {
        if (zids == null || zids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one neighbor to delete");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject deleteNeighborsRequestData;

        try {
            deleteNeighborsRequestData = new JSONObject();
            deleteNeighborsRequestData.put(PARAM_NEIGHBOR_ZIDS, zids);

            // Reads the same id-to-boolean map as add, but reports failures with 418 rather than
            // 415.
            executeDapiCall(snid, DELETE_NEIGHBORS, deleteNeighborsRequestData,
                    new NeighborListResponseHandler(this, listener, 418));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create deleteNeighborsRequest", e);
            listener.onError(429, e.getMessage());
        }
    }
}

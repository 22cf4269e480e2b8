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

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the profile calls (get, set, flag), kept as one process-wide instance that holds
 * only the application context.
 */
public class Profiles {
    static final String TAG = Profiles.class.getSimpleName();

    private static final String GET_PROFILES = "profile.get";
    private static final String SET_PROFILES = "profile.set";
    private static final String FLAG_PROFILES = "profile.flag";

    private static final String PARAM_ZIDS = "zids";
    private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_DATA = "data";

    private static Profiles mProfiles = null;
    private final Context mContext;

    /**
     * Field keys requested by getAllFields. ZID and LocationName are left out, and "locale" has no
     * ProfileField constant, so it is listed as a bare string.
     */
    private static final String[] ALL_FIELDS = new String[] {
            Profiles$Profile$ProfileField.FirstName.getKey(), Profiles$Profile$ProfileField.LastName.getKey(),
            Profiles$Profile$ProfileField.Privacy.getKey(), Profiles$Profile$ProfileField.LastUpdate.getKey(),
            Profiles$Profile$ProfileField.Image.getKey(), Profiles$Profile$ProfileField.ImageId.getKey(),
            Profiles$Profile$ProfileField.Location.getKey(), Profiles$Profile$ProfileField.Gender.getKey(),
            Profiles$Profile$ProfileField.Birthday.getKey(), Profiles$Profile$ProfileField.ImageLock.getKey(),
            Profiles$Profile$ProfileField.TextLock.getKey(), "locale",
            Profiles$Profile$ProfileField.UserName.getKey(), Profiles$Profile$ProfileField.Phone.getKey()};

    private Profiles(Context context) {
        mContext = context;
    }

    /**
     * Resolves the session for the given SNID and sends one DAPI request. No network call is made
     * when there is no session for that SNID; the caller gets an InvalidParameterException
     * instead.
     */
    private void executeDapiCall(SocialUtil.SNID snid, String method, JSONObject params, ResponseListener<DAPIResponse> handler) {
        // Get the user session.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);

        // This exception is not a JSONException, so it passes through the catch blocks in get, set
        // and flag and reaches their caller instead of the listener.
        if (session == null) {
            // No active session for this SNID
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }

        // Make the request.
        Log.d(TAG, params.toString());
        Log.d(TAG, method);
        // App id, token and user all come from the session, so the request is always sent as the
        // user signed in on that SNID.
        DAPIRequest dapiRequest = new DAPIRequest("https://api.dapi.example/", method, params.toString(), session.mAppId, snid, session
                .getDapiToken(), session.getDapiUser(), handler);
        // Setup the DAPI connection
        ConnectionManager.INSTANCE.init(this.mContext);
        // Send Request
        ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
    }

    /**
     * Singleton for Profiles.
     * 
     * @param context The context.
     * @return An instance of Profiles.
     */
    public static Profiles getSharedInstance(final Context context) {
        // Locking on the class object lets only one thread create the instance. A Context passed
        // in any later call is ignored.
        synchronized (Profiles.class) {
            if (mProfiles == null) {
                // Storing the application context keeps a long-lived singleton from holding on to
                // an Activity.
                mProfiles = new Profiles(context.getApplicationContext());
            }
            return mProfiles;
        }
    }

    /**
     * Flag a Profile.
     * 
     * @param snid The social network id.
     * @param zId The zid to flag.
     * @param data Additional data.
     * @param listener A listener to get notified when the request has returned.
     */
    public void flag(SocialUtil.SNID snid, String zId, JSONArray data, SocialUtil.SocialResponseListener<Boolean> listener) {
        // Any JSON failure while building the request goes to the listener as code 429. No
        // exception is thrown to the caller in that case.
        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_ZID, zId);
            params.put(PARAM_DATA, data);

            // Send request
            executeDapiCall(snid, FLAG_PROFILES, params, new Profiles$UpdateProfilesResponseHandler(this, listener, 429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Flag Profiles Request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Get profiles for a list of zids.
     * 
     * @param snid The social network id.
     * @param zids The zids to get profiles for.
     * @param fields The fields that should be returned.
     * @param listener A listener to get notified when the request has returned.
     */
    public void get(SocialUtil.SNID snid, JSONArray zids, JSONArray fields, SocialUtil.SocialResponseListener<Profiles$GetProfileResponse> listener) {
        // An empty list is rejected here before any request is built. The exception is thrown to
        // the caller and the listener is not called.
        if (zids == null || zids.length() == 0) {
            throw new InvalidParameterException("Need zids to retrieve profiles for");
        }

        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_ZIDS, zids);
            // When fields is null the key is left out, and the server chooses which fields to
            // return.
            if (fields != null) {
                params.put(PARAM_FIELDS, fields);
            }

            // Send request
            executeDapiCall(snid, GET_PROFILES, params, new Profiles$GetProfilesResponseHandler(this, listener, 429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Get Profiles Request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Gets all known fields on a Profile.
     * 
     * @param snid The social network id.
     * @param  zids The zids
     * @param listener A listener to get notified when the request has returned
     */
    public void getAllFields(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<Profiles$GetProfileResponse> listener) {
        // A new array is built on every call, so a caller can never change ALL_FIELDS.
        JSONArray fields = new JSONArray();

        // Get all the fields
        for (int i = 0; i < ALL_FIELDS.length; i++) {
            fields.put(ALL_FIELDS[i]);
        }
        // Do a get
        get(snid, zids, fields, listener);
    }

    /**
     * Set a Profile.
     * 
     * @param snid The social network id.
     * @param zId The zid that performed the action
     * @param profile The Profile to set
     * @param includeEmpty True to include any field set to null
     * @param listener A listener to get notified when the request has returned
     */
    public void set(SocialUtil.SNID snid, String zId, Profiles$Profile profile, boolean includeEmpty, SocialUtil.SocialResponseListener<Boolean> listener) {
        // A null profile or a failed conversion throws to the caller. The listener is not notified
        // in either case.
        if (null == profile) {
            throw new InvalidParameterException("Profile object is null");
        }

        try {
            JSONObject jsonProfile = Profiles$Profile.toJSONObject(profile, includeEmpty);
            set(snid, zId, jsonProfile, listener);
        } catch (JSONException e) {
            throw new InvalidParameterException("Failed to convert profile object to json");
        }
    }

    /**
     * Set a Profile.
     * 
     * @param snid The social network id.
     * @param zId The zid that performed the action.
     * @param fields The Fields to set.
     * @param listener A listener to get notified when the request has returned.
     */
    public void set(SocialUtil.SNID snid, String zId, JSONObject fields, SocialUtil.SocialResponseListener<Boolean> listener) {
        JSONObject params = new JSONObject();
        try {
            // Null and empty zid are treated the same way: the key is left out of the request.
            if (zId != null && zId.length() > 0) {
                params.put(PARAM_ZID, zId);
            }
            params.put(PARAM_FIELDS, fields);

            // Send request
            executeDapiCall(snid, SET_PROFILES, params, new Profiles$UpdateProfilesResponseHandler(this, listener, 429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Set Profiles Request", e);
            listener.onError(429, e.getMessage());
        }
    }
}

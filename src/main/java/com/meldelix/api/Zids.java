/*
 * Turns a list of social network user ids into zids for one app. getSharedInstance creates a
 * single instance that keeps the first caller's application context and app id. map builds the
 * JSON parameters, sends one DAPIRequest through the ConnectionManager, and turns the answer's
 * "list" into Friend objects for the listener. Every failure reaches the listener through onError:
 * 429 when the parameters cannot be built, and 420 for a transport error, a call error or a
 * malformed list.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps social network user ids to zids (zids.map). It is a public call, since it runs while
 * connecting, before a session exists. The instance is a lazily created singleton.
 */
public class Zids {
    static final String TAG = Zids.class.getSimpleName();
    private static final String ZIDS_MAP = "zids.map";

    /**
     * The one shared instance, created lazily under the class lock.
     */
    private static Zids mZids;
    private final Context mContext;
    private final String mAppId;

    private Zids(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    /**
     * Only the first caller's context and app id are kept.
     */
    public static Zids getSharedInstance(Context context, String appId) {
        // Locking on the class makes callers that race on the first call all get the same
        // instance.
        synchronized (Zids.class) {
            if (mZids == null) {
                // The application context is stored so that the long-lived singleton does not hold
                // on to a caller's activity.
                mZids = new Zids(context.getApplicationContext(), appId);
            }
            return mZids;
        }
    }

    /**
     * The listener gets a Friend (zid, snUid) for each user id known to the server, or 413.
     */
    public void map(SNID snid, JSONArray snUids, final SocialResponseListener<ArrayList<Friend>> listener) {
        final JSONObject params = new JSONObject();
        try {
            params.put("appId", mAppId);
            // The network id is sent in its string form.
            params.put("snid", String.valueOf(snid));
            params.put("snUids", snUids);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create map request", e);
            // The listener is answered at once and no request is sent.
            listener.onError(429, e.getMessage());
            return;
        }
        DAPIRequest request = new DAPIRequest("https://api.dapi.example/", ZIDS_MAP, params.toString(), null,
                new ResponseListener<DAPIResponse>() {
                    @Override
                    public void onError(int code, String errorMessage, DAPIResponse response) {
                        Log.e(TAG, "DAPIError: " + code + " " + errorMessage);
                        // The transport's own code appears only in the log; the listener always
                        // gets 420 with the message.
                        listener.onError(420, errorMessage);
                    }

                    @Override
                    public void onSuccess(int code, DAPIResponse response) {
                        // A delivered response can still carry a call error, and that error is
                        // reported with the same code.
                        if (!response.isSuccess()) {
                            listener.onError(420, response.getDapiCallError());
                            return;
                        }
                        ArrayList<Friend> friends = new ArrayList<Friend>();
                        try {
                            JSONArray list = response.getDataJSONObject().getJSONArray("list");
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject entry = list.getJSONObject(i);
                                // snUid is optional, so an entry without it still yields a Friend;
                                // an entry without a zid fails the whole answer.
                                friends.add(new Friend(entry.getString("zid"), entry.optString("snUid")));
                            }
                        } catch (JSONException e) {
                            // Friends parsed before the bad entry are dropped, so the listener
                            // gets either the full list or an error.
                            Log.e(TAG, "Missing data element from DAPI response", e);
                            listener.onError(420, "Zids request failed");
                            return;
                        }
                        listener.onRequestComplete(friends);
                    }
                });
        // The manager is initialized with the stored context on every call, just before this
        // request is executed.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
}

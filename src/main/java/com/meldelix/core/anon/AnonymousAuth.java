/*
 * connect() reads the stored anonymous session, builds the JSON parameters and sends one request
 * through ConnectionManager. The response listener runs on a worker thread. On success it stores a
 * new session and then reports the zid. Each failure path calls onError once and returns without
 * touching the stored session.
 */
package com.meldelix.core.anon;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the player in anonymously by a public DAPI call (auth.anonymousLogin): the app id with an
 * anonymous user id and password answers a zid and token, stored as an AnonUserSession under
 * SNID.Anonymous. A stored anonymous session's user id and password are sent again, so the device
 * keeps its zid; without one a new anonymous user is made.
 */
public class AnonymousAuth {
    private static final String TAG = AnonymousAuth.class.getSimpleName();
    private static final String ANONYMOUS_LOGIN = "auth.anonymousLogin";
    /**
     * Local failures report this code: unencodable parameters, a call error inside a 2xx answer,
     * or a missing data field. Transport failures pass the HTTP status through instead.
     */
    private static final int ERROR_LOGIN_FAILED = 405;

    /**
     * Hears the zid of the signed-in anonymous user, or why the sign-in failed.
     */
    public interface AnonymousAuthListener {
        void onSuccess(String zid);

        void onError(int errorCode, String message);
    }

    private final Context mContext;
    private final String mAppId;

    public AnonymousAuth(Context context, String appId) {
        // Only the application context is kept, so a passed Activity is not held here or by the
        // session manager.
        mContext = context.getApplicationContext();
        mAppId = appId;
    }

    public void connect(final AnonymousAuthListener listener) {
        final UserSessionManager sessions = UserSessionManager.getInstance(mContext);
        UserSession stored = sessions.getSession(SNID.Anonymous);
        // Both credentials are either reused together or made fresh together. Fresh ones are saved
        // only after a successful answer, so a first sign-in that fails creates new ones on the
        // next attempt.
        final String userId = (stored != null) ? stored.mUserId : UUID.randomUUID().toString();
        final String password = (stored != null) ? (String) stored.getSessionMap().get(AnonUserSession.PASSWORD_KEY)
                : UUID.randomUUID().toString();
        final JSONObject params = new JSONObject();
        try {
            params.put("appId", mAppId);
            params.put("userId", userId);
            params.put("password", password);
        } catch (JSONException e) {
            listener.onError(ERROR_LOGIN_FAILED, e.getMessage());
            return;
        }
        // A null token makes this a public call, with only appId, userId and password identifying
        // the user.
        DAPIRequest request = new DAPIRequest(DAPIEncoder.DAPI_BASE_SSL_URL, ANONYMOUS_LOGIN, params.toString(), null,
                new ResponseListener<DAPIResponse>() {
                    @Override
                    public void onError(int code, String errorMessage, DAPIResponse response) {
                        Log.e(TAG, "Anonymous sign-in failed: " + code + " " + errorMessage);
                        listener.onError(code, errorMessage);
                    }

                    @Override
                    public void onSuccess(int code, DAPIResponse response) {
                        // A 2xx answer can still carry a call error, so the parsed response is
                        // checked before any data is read.
                        if (!response.isSuccess()) {
                            listener.onError(ERROR_LOGIN_FAILED, response.getDapiCallError());
                            return;
                        }
                        String zid;
                        try {
                            JSONObject data = response.getDataJSONObject();
                            zid = data.getString("zid");
                            // Expiry is read as a long and stored as its decimal text, e.g. 3600
                            // becomes "3600". A missing zid, token or expires field fails the
                            // whole sign-in.
                            sessions.addSession(SNID.Anonymous, new AnonUserSession(zid, mAppId, userId, password,
                                    data.getString("token"), String.valueOf(data.getLong("expires"))));
                        } catch (JSONException e) {
                            Log.e(TAG, "Missing data element from DAPI response", e);
                            listener.onError(ERROR_LOGIN_FAILED, "Anonymous sign-in answered no session");
                            return;
                        }
                        // The zid is reported only after the session is stored, so the listener
                        // can already read it.
                        listener.onSuccess(zid);
                    }
                });
        // executeRequest needs the worker threads that init creates; repeated init calls do
        // nothing.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
}

/*
 * Records a COPPA birthday for a user through DAPI. The Facebook path uses the signed-in session,
 * and the GWF path sends a request that carries no session credentials. Both paths build the same
 * kind of JSON body: fixed type and source values plus the caller's app id and birthday. Each
 * passes a CoppaBooleanResponseHandler, which turns the DAPI reply into true or an error code for
 * the caller's listener. One shared instance comes from getSharedInstance.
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

import org.json.JSONException;
import org.json.JSONObject;

public class Coppa {
    static final String TAG = Coppa.class.getSimpleName();

    /**
     * Two DAPI methods, one per user kind; source and type are fixed values written into every
     * body.
     */
    private static final String COPPA_SET_FACEBOOK = "coppa.set";
    private static final String COPPA_SET_GWF = "coppa.setGwf";
    private static final String COPPA_SOURCE = "msc";
    private static final String COPPA_TYPE = "COPPA";

    private final Context mContext;

    private static Coppa mCoppa = null;

    private Coppa(Context context) {
        mContext = context;
    }

    /**
     * Needs a stored session for the network and throws InvalidParameterException if there is
     * none; the JSONException catch in the callers does not handle it.
     */
    private void executeDapiCall(SNID snid, String dapiMethod, JSONObject params, ResponseListener<DAPIResponse> responseListener) {
        UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);

        if (null == session)
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);

        Log.d(TAG, params.toString());
        Log.d(TAG, dapiMethod);

        DAPIRequest request = new DAPIRequest("https://api.dapi.example/",
                dapiMethod, 
                params.toString(), 
                session.mAppId, 
                snid, 
                session.getDapiToken(), 
                session.getDapiUser(),
                responseListener);

        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Builds the request without session app id, token or user, so it can run when the user has no
     * session.
     */
    private void executePublicDapiCall(SNID snid, String dapiMethod, JSONObject params, ResponseListener<DAPIResponse> responseListener) {
        DAPIRequest request = new DAPIRequest("https://api.dapi.example/", dapiMethod, params.toString(), null, responseListener);

        Log.d(TAG, params.toString());
        Log.d(TAG, dapiMethod);

        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Stores the application context instead of the passed one; the first call must supply a
     * non-null context.
     */
    public static synchronized Coppa getSharedInstance(Context context) {
        if (mCoppa == null)
            mCoppa = new Coppa(context.getApplicationContext());
        return mCoppa;
    }

    /**
     * Requires a Facebook session, because the call goes through executeDapiCall. Server failures
     * come back as 403, and body-building failures as 429.
     */
    public void setFacebook(String appId, String zid, String birthDate, SocialResponseListener<Boolean> listener) {
        // Create the JSON Body that will be sent to DAPI
        JSONObject requestData = new JSONObject();

        try {
            requestData.put("appId", appId);
            requestData.put("type", COPPA_TYPE);
            requestData.put("source", COPPA_SOURCE);
            requestData.put("zid", zid);
            requestData.put("birthday", birthDate);

            executeDapiCall(SNID.Facebook, COPPA_SET_FACEBOOK, requestData, new CoppaBooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set coppa for FB user", e);
            listener.onError(429, e.getMessage());
            return;
        }
    }

    /**
     * Sends the GWF token name and token in the body instead of session credentials, through the
     * public call path.
     */
    public void setGwf(String appId, String gwfTokenName, String gwfToken, String birthDate, SocialResponseListener<Boolean> listener) {
        // Create the JSON Body that will be sent to DAPI
        JSONObject requestData = new JSONObject();

        try {
            requestData.put("appId", appId);
            requestData.put("type", COPPA_TYPE);
            requestData.put("source", COPPA_SOURCE);
            requestData.put("gwfTokenName", gwfTokenName);
            requestData.put("gwfToken", gwfToken);
            requestData.put("birthday", birthDate);

            executePublicDapiCall(SNID.MeldelixWFN, COPPA_SET_GWF, requestData, new CoppaBooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to set coppa for GWF user", e);
            listener.onError(429, e.getMessage());
            return;
        }
    }

    /**
     * Adapts a DAPI reply to a Boolean listener, reporting failures with the fixed code given at
     * construction; both uses pass 403.
     */
    class CoppaBooleanResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public CoppaBooleanResponseHandler(SocialResponseListener listener, int error) {
            mListener = listener;
            mErrorCode = error;
        }

        @Override
        public void onError(int responseCode, String error, DAPIResponse extended) {
            Log.e(Coppa.TAG, "DAPI Error " + responseCode + error);
            // If the caller's error handler throws, it is called once more with fixed text; an
            // exception from that second call propagates.
            try {
                mListener.onError(mErrorCode, error);
            } catch (Exception e) {
                Log.e(Coppa.TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }

        @Override
        public void onSuccess(int responseCode, DAPIResponse response) {

            // A null or unsuccessful response is reported with the DAPI error text, which is null
            // when the response itself was null.
            if (null == response || false == response.isSuccess()) {
                String dapiError = (null != response) ? response.getDapiCallError() : null;
                Log.e(Coppa.TAG, "DAPI request failed: " + dapiError);
                mListener.onError(mErrorCode, dapiError);
                return;
            }

            Log.d(Coppa.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(Coppa.TAG, "onsuccess, content: " + response);
            try {
                // True is the only value ever delivered on success; failures always go to onError
                // instead.
                mListener.onRequestComplete(true);
            } catch (Exception e) {
                Log.e(Coppa.TAG, "Error notifying onRequestComplete listener", e);
                mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
            }
        }
    }
}

/*
 * Sends social requests, such as gifts and invites, through one shared instance. sendRequest puts
 * the recipients, type and message into the caller's argument object. executeDapiCall then looks
 * up the session for the given SNID, builds a DAPIRequest with that session's app id, token and
 * user, and hands it to ConnectionManager. Replies reach RequestResponseHandler, which calls
 * onRequestComplete with the data object or onError with the fixed code chosen in sendRequest.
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
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requests {
    private static final String REQUESTS_SEND = "requests.send";
    private static final String MESSAGE = "message";
    private static final String TO_ZIDS = "toZids";
    private static final String TYPE = "type";
    static final String TAG = Requests.class.getSimpleName();
    private static Requests mRequests;
    private final Context mContext;

    /**
     * The kind of request sent; its name goes to the server as "type".
     */
    public enum RequestType {
        GIFT,
        INVITE
    }

    private Requests (Context context) {
        mContext = context;
    }

    /**
     * A missing session throws InvalidParameterException straight to the caller of sendRequest,
     * since sendRequest catches only JSONException, and the listener is not told.
     */
    private void executeDapiCall (final SNID snid, final String method, final JSONObject args, final ResponseListener<DAPIResponse> callback) {
        final UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);

        if (userSession == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }
        Log.d(TAG, args.toString());
        Log.d (TAG, method);
        DAPIRequest dapiRequest =
            new DAPIRequest( "https://api.service-host.example/",
                             method,
                             args.toString(),
                             userSession.mAppId,
                             snid,
                             userSession.getDapiToken(),
                             userSession.getDapiUser(),
                             callback);
        // The connection manager is initialised with the context before every request is executed.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
    }

    /**
     * Only the first caller's application context is kept, and later contexts are ignored.
     */
    public static Requests getSharedInstance(Context context) {
        synchronized (Requests.class) {
            if (mRequests == null) {
                mRequests = new Requests(context.getApplicationContext());
            }
        }
        return mRequests;
    }

    /**
     * A listener is required and is checked before anything else. A null args is replaced with a
     * new object; a supplied one is changed in place, with its "toZids", "type" and "message" keys
     * overwritten.
     */
    public void sendRequest(SNID snid,
            JSONArray toZids,
            Requests.RequestType type,
            String message,
            JSONObject args,
            final SocialUtil.SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("listener required for callbacks");
        if (args == null)
            args = new JSONObject();
        try {
            args.put("toZids", toZids);
            args.put("type", type);
            args.put("message", message);

            // Every failure reported through this handler carries 403, whatever code the transport
            // or server gives.
            final int errorCode = 403;
            executeDapiCall(snid, REQUESTS_SEND, args, new RequestResponseHandler(this, listener, errorCode));
        } catch (JSONException jse) {
            Log.e(TAG, "Unable to register device", jse);
            // A JSON error while building the arguments is reported directly to the listener with
            // code 429, and no request is sent.
            listener.onError(429, jse.getMessage());
        }
    }

    static class RequestResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialUtil.SocialResponseListener<JSONObject> mListener;
        final Requests mRequests;

        public RequestResponseHandler(Requests requests, SocialUtil.SocialResponseListener<JSONObject> srl, int errorCode) {
            mRequests = requests;
            mErrorCode = errorCode;
            mListener = srl;
        }

        @Override
        public void onError(int errorCode, String errorMsg, DAPIResponse dapiResponse) {
            Log.e(TAG, "DAPIError: " + errorMsg);
            try {
                mListener.onError(mErrorCode, errorMsg);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, DAPIResponse response) {
            // A null response, or one that isSuccess rejects, goes to the else branch, which
            // passes getDapiCallError's text, or null when there is no response.
            if (response != null && response.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " +  response );
                JSONObject data;
                try {
                    // If the data element cannot be read as a JSON object, the listener gets
                    // onError and onRequestComplete is skipped.
                    data = response.getDataJSONObject();
                } catch (JSONException e){
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Missing data element from DAPI response");
                    return;
                }
                try {
                    mListener.onRequestComplete(data);
                } catch( Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                }
            } else {
                String callError = response != null ? response.getDapiCallError() : null;
                Log.e(TAG, "MeldelixAccount call request failed: " + callError);
                mListener.onError(mErrorCode, callError);
            }
        }
    }
}

/*
 * Builds JSON request bodies for email contact lookups, additions, removals and message sends, and
 * sends them as DAPI requests under the caller's user session for a given social network id. One
 * shared instance holds the application context. Each public call validates its arguments,
 * assembles a body and passes it to executeDapiCall, which finds the session and hands the request
 * to the connection manager. Replies arrive through one of two inner handlers: contact calls are
 * parsed into an EmailResponse wrapping a UserEmail, while sends pass the raw data string on.
 * Errors while building a body reach the listener with code 429, and request or response failures
 * arrive with the handler's stored code, which every call here sets to -1.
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
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class Email {
    static final String TAG = Email.class.getSimpleName();

    /**
     * Created lazily by getSharedInstance under the class lock, so concurrent first calls still
     * yield one instance.
     */
    private static Email sEmail;
    /**
     * Holds the application context, not the caller's, because getSharedInstance unwraps it before
     * constructing.
     */
    private final Context mContext;

    private static final String PARAM_EMAIL_GET = "email.getContact";
    private static final String PARAM_EMAIL_ADD = "email.addContact";
    private static final String PARAM_EMAIL_REMOVE = "email.removeContact";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_GAMEID = "game_id";
    private static final String PARAM_USER_EMAIL = "userEmail";
    private static final String PARAM_STATUS = "status";
    private static final String PARAM_ZID = "zid";

    private static final String PARAM_EMAIL_SEND = "email.send";
    private static final String PARAM_SENDER = "sender";
    private static final String PARAM_VARS = "vars";
    private static final String PARAM_MESSAGE_BODY = "messageBody";
    private static final String PARAM_MESSAGE_TYPE = "messageType";
    private static final String PARAM_RECEIVER = "receiver";
    private static final String PARAM_SNID = "snid";

    private Email(Context context) {
        mContext = context;
    }

    /**
     * Resolves the session for snid first and throws InvalidParameterException if none exists.
     * That exception is not a JSONException, so it escapes the public callers' catch blocks and
     * the listener is never called. The body goes out as its string form, together with the
     * session's app id, token and user.
     */
    private void executeDapiCall(SNID snid, String method, JSONObject params, ResponseListener<DAPIResponse> listener) {
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);

        if (userSession != null) {
            Log.d(TAG, params.toString());
            Log.d(TAG, method);
            DAPIRequest request = new DAPIRequest("https://api.sample-host.example/", method, params.toString(), userSession.mAppId, snid,
                    userSession.getDapiToken(), userSession.getDapiUser(), listener);
            // The connection manager is initialised with the stored context before the request is
            // executed.
            ConnectionManager.INSTANCE.init(mContext);
            ConnectionManager.INSTANCE.executeRequest(request, null);
        } else {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }
    }

    /**
     * Get the singleton instance of the Email object
     */
    public static synchronized Email getSharedInstance(Context context) {
        // Only the first call's context is used; contexts passed on later calls are ignored.
        if (sEmail == null) {
            sEmail = new Email(context.getApplicationContext());
        }
        return sEmail;

    }

    /**
     * Rejects a null or empty zid and a null listener up front. The body itself carries only the
     * email and game_id keys.
     */
    public void addContact(SNID snid, String zid, String gameId, String email, SocialResponseListener<EmailResponse> listener) {
        if (zid == null || zid.length() < 1) {
            throw new InvalidParameterException("Invalid zid");
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }
        JSONObject body = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so a null email or gameId is
            // simply left out of the body.
            body.put(PARAM_EMAIL, email);
            body.put(PARAM_GAMEID, gameId);

            executeDapiCall(snid, PARAM_EMAIL_ADD, body, new EmailResponseHandler(listener, -1));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create addContactRequest", e);
            // Any failure building the body is reported synchronously with code 429 and the
            // exception message.
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Unlike addContact, zid is not validated here; a null zid just leaves the zid key out of the
     * body.
     */
    public void getContact(SNID snid, String zid, SocialResponseListener<EmailResponse> listener) {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }
        JSONObject body = new JSONObject();
        try {
            body.put(PARAM_ZID, zid);
            executeDapiCall(snid, PARAM_EMAIL_GET, body, new EmailResponseHandler(listener, -1));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getContactRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Same shape as getContact but targets the remove method; its reply is parsed by the same
     * handler into an EmailResponse.
     */
    public void removeContact(SNID snid, String zid, SocialResponseListener<EmailResponse> listener) {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }
        JSONObject body = new JSONObject();
        try {
            body.put(PARAM_ZID, zid);
            executeDapiCall(snid, PARAM_EMAIL_REMOVE, body, new EmailResponseHandler(listener, -1));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create addContactRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Sender, receiver and listener are checked with TextUtils.isEmpty, so both null and "" are
     * rejected before any JSON is built. The sender's snid comes from snid.toString(), so snid
     * must be non-null here.
     */
    public void sendEmail(SNID snid, String senderZid, String messageType, JSONObject vars, String receiverSnid, String receiverZid, SocialResponseListener<String> listener) {
        if (TextUtils.isEmpty(senderZid)) {
            throw new InvalidParameterException("Invalid sender zid");
        }
        if (TextUtils.isEmpty(receiverZid)) {
            throw new InvalidParameterException("Invalid receiver zid");
        }
        if ( TextUtils.isEmpty(receiverSnid)) {
            throw new InvalidParameterException("Invalid receiver snid");
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        try {
            JSONObject receiver = new JSONObject();
            receiver.put(PARAM_ZID, receiverZid);
            receiver.put(PARAM_SNID, receiverSnid);

            JSONObject sender = new JSONObject();
            sender.put(PARAM_ZID, senderZid);
            sender.put(PARAM_SNID, snid.toString());

            // messageBody is always present in the request, as an empty object when vars is null.
            JSONObject messageBody = new JSONObject();
            if (vars != null) {
                messageBody.put(PARAM_VARS, vars);
            }

            JSONObject body = new JSONObject();
            body.put(PARAM_SENDER, sender);
            body.put(PARAM_RECEIVER, receiver);
            body.put(PARAM_MESSAGE_BODY, messageBody);
            // A null messageType removes the key rather than sending a JSON null.
            body.put(PARAM_MESSAGE_TYPE, messageType);

            executeDapiCall(snid, PARAM_EMAIL_SEND, body, new SendEmailResponseHandler(listener, -1));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create send email request", e);
            listener.onError(429, e.getMessage());
        }

    }

    /**
     * Carries the parsed contact result; mEmail stays null until setUserEmail is called.
     */
    public class EmailResponse {
        public UserEmail mEmail;

        public EmailResponse() {
            this.mEmail = null;
        }

        public UserEmail getUserEmail() {
            return this.mEmail;
        }

        public void setUserEmail(UserEmail uEmail) {
            this.mEmail = uEmail;
        }

        @Override
        public String toString() {
            return this.mEmail.toString();
        }
    }

    /**
     * Adapts a DAPI reply for contact calls into an EmailResponse for a SocialResponseListener.
     * Both callbacks report the code fixed at construction, not the one passed in.
     */
    class EmailResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<EmailResponse> mListener;
        private final int mErrorCode;

        public EmailResponseHandler(SocialResponseListener<EmailResponse> listener, int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = listener;
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse response) {
            // The incoming errorCode is dropped; the listener gets mErrorCode (-1 from every
            // caller here) with the transport message.
            Log.e(Email.TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(Email.TAG, "Error notifying listener of Neighbor response", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, DAPIResponse response) {
            // A reply counts as success only when it is non-null and isSuccess() holds; anything
            // else falls to the error branch below.
            if (response != null && response.isSuccess()) {
                Log.d(Email.TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(Email.TAG, "onsuccess, content: " + response);
                JSONObject data;
                try {
                    // If the data element cannot be read as a JSON object, the listener gets the
                    // stored code and the handler stops without building a response.
                    data = response.getDataJSONObject();
                } catch (JSONException e) {
                    Log.e(Email.TAG, "Invalid data element from DAPI response");
                    mListener.onError(mErrorCode, "Email request failed");
                    return;
                }
                EmailResponse emailResponse = new EmailResponse();

                emailResponse.setUserEmail(new UserEmail(
                        data.optString(PARAM_USER_EMAIL, null),
                        Boolean.toString(data.optBoolean(PARAM_STATUS, false))));

                try {
                    // Exceptions thrown by the listener are caught and logged so they do not
                    // propagate back into the caller of onSuccess.
                    mListener.onRequestComplete(emailResponse);
                } catch (Exception e) {
                    Log.e(Email.TAG, "Error notifying listener of the response", e);
                }
            } else {
                Log.e(Email.TAG, "DAPI Email call request failed: " + (response != null ? response.getMsg() : null));
                mListener.onError(mErrorCode, "Email request failed - content null or result is failure");
            }
        }
    }

    /**
     * Same success and failure rules as EmailResponseHandler, except the success payload is passed
     * through unparsed.
     */
    class SendEmailResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<String> mListener;
        private final int mErrorCode;

        public SendEmailResponseHandler(SocialResponseListener<String> listener, int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = listener;
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse response) {
            Log.e(Email.TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(Email.TAG, "Error notifying listener of Neighbor response", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, DAPIResponse response) {
            if (response != null && response.isSuccess()) {
                Log.d(Email.TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(Email.TAG, "onsuccess, content: " + response);

                try {
                    // The listener receives response.getData() directly, with no JSON parsing.
                    mListener.onRequestComplete(response.getData());
                } catch (Exception e) {
                    Log.e(Email.TAG, "Error notifying listener of the response", e);
                }


            } else {
                Log.e(Email.TAG, "DAPI Send Email call request failed: " + (response != null ? response.getMsg() : null));
                mListener.onError(mErrorCode, "Send Email request failed - content null or result is failure");
            }
        }
    }

    /**
     * Immutable pair of the address and its status string, as built by EmailResponseHandler.
     */
    public class UserEmail {
        private final String mUserEmail;
        private final String mStatus;


        public UserEmail(String userEmail, String status) {
            this.mUserEmail = userEmail;
            this.mStatus = status;
        }

        public String getStatus() {
            return this.mStatus;
        }

        public String getUserEmail() {
            return this.mUserEmail;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("userEmail=").append(this.mUserEmail).append(',');
            sb.append("status=").append(this.mStatus).append(',');
            return sb.toString();
        }
    }
}

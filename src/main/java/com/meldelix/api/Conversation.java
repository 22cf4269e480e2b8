/*
 * Sends conversation operations to the DAPI service, using the stored user session for a chosen
 * social network. Each public operation checks its arguments, puts the required ids or text into a
 * caller-supplied or fresh JSON object, and then either sends it at once through executeDapiCall
 * or, for edits and gets marked non-immediate, passes it to the inner client's queue. Callers
 * share one instance obtained from getSharedInstance. The network id and the listener for queued
 * work are static, so every caller shares them. MeldelixConversationResponseListener unwraps each
 * reply and hands the caller's listener either the data object or an error code.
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
import com.meldelix.core.util.StringUtil;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {

    /**
     * Log tag for this class; the inner response listener also logs under it, so all conversation
     * traffic appears under one tag.
     */
    public static final String TAG = Conversation.class.getSimpleName();

    /**
     * DAPI method names sent as the method of each request; each public operation below sends
     * exactly one of them.
     */
    public static final String JOIN = "conversation.join";
    public static final String MARK_READ = "conversation.markRead";
    public static final String LIST_ALL = "conversation.listAll";
    public static final String GET = "conversation.get";
    public static final String MESSAGES = "conversation.messages";
    public static final String LIKE = "conversation.like";
    public static final String UNLIKE = "conversation.unlike";
    public static final String MESSAGE = "conversation.message";
    public static final String EDIT_MESSAGE = "conversation.editMessage";
    public static final String SHOW_MESSAGE = "conversation.showMessage";
    public static final String HIDE_MESSAGE = "conversation.hideMessage";
    public static final String LIKE_MESSAGE = "conversation.likeMessage";
    public static final String UNLIKE_MESSAGE = "conversation.unlikeMessage";
    public static final String CREATE = "conversation.create";
    public static final String SUBSCRIBE = "conversation.subscribe";
    public static final String UNSUBSCRIBE = "conversation.unsubscribe";

    /**
     * Filter keys a caller may place in the JSON object passed to get or listAll; this class never
     * reads them and only forwards that object as the request body.
     */
    public static final String PARAM_FILTER_TIME_SINCE = "since";
    public static final String PARAM_FILTER_TIME_TILL = "till";
    public static final String PARAM_FILTER_PAGE = "page";
    public static final String PARAM_FILTER_PAGE_OFFSET = "offset";
    public static final String PARAM_FILTER_PAGE_SIZE = "size";
    public static final String PARAM_FILTER_ATTRIBUTES = "attrs";

    /**
     * Keys this class writes into outgoing params: PARAM_ID holds the single conversation id,
     * PARAM_IDS the array for get, and PARAM_MESSAGE_ID the message id for the per-message
     * operations.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_IDS = "ids";
    public static final String PARAM_TIME = "time";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_MESSAGE_ID = "messageID";
    public static final String PARAM_META = "meta";
    public static final String PARAM_SUBSCRIBERS = "subs"; 

    public static final String PARAM_IMPL_FILTER_TIME = "time";

    /**
     * Used for session lookup and ConnectionManager setup; whatever context the first
     * getSharedInstance caller passes is kept as-is for the life of the singleton.
     */
    private final Context mContext;
    /**
     * Built once in the constructor with the network id current at that moment; queue resets its
     * network id before every use, so later setSnid calls still apply to queued work.
     */
    private final ConversationClient mDapiClient;
    /**
     * Static, so setSnid changes the network for every caller and for all requests made after the
     * change.
     */
    private static SNID mSnId = SNID.Anonymous; // default is anonyomous, let user change it

    private static Conversation mConversation = null;

    /**
     * Listener for queued requests; queue wraps whatever this holds at the moment of queuing, so a
     * queued reply goes to the last listener stored by setListener, editMessage or get before that
     * call.
     */
    private static SocialResponseListener<JSONObject> mListener = null; 
    
    /**
     * Private so that instances come only from getSharedInstance.
     */
    private Conversation(Context context) {
        mContext = context;
        mDapiClient = new ConversationClient(mContext, "https://api.dapi.example/", mSnId);
    }

    /**
     * Takes no required fields, so there is no validation beyond the listener and no JSON write
     * that could fail; a null message is sent as an empty object.
     */
    public void create(JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        JSONObject msg = (message != null) ? message : new JSONObject();

        // send the request
        executeDapiCall(mSnId, CREATE, msg, new MeldelixConversationResponseListener(listener, 421));
    }

    /**
     * Requires conversation id, message id and meta; when immediate is false the request goes
     * through the queued client instead of being sent now.
     */
    public void editMessage(
            String conversationId, 
            String messageID, 
            JSONObject meta, 
            JSONObject message, 
            boolean immediate, 
            SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("message - Must specify the ConversationId to which the message being edited belongs");

        if (TextUtils.isEmpty(messageID))
            throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");

        if (meta == null)
            throw new InvalidParameterException("meta - Must specify the meta for the message being edited");

        try {
            // The caller's object is filled in place when given, so it gains these keys, and they
            // overwrite any keys of the same name already in it.
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);
            msg.put(PARAM_MESSAGE_ID, messageID);
            msg.put(PARAM_META, meta);

            // The listener must be stored in the static field before queue runs, because queue
            // reads that field rather than taking the listener as an argument.
            if (!immediate) {
                mListener = listener;
                queue(EDIT_MESSAGE, msg);  
            }
            else {
                // send the request
                executeDapiCall(mSnId, EDIT_MESSAGE, msg, new MeldelixConversationResponseListener(listener, 421));
            }
        } catch (JSONException e) {
            // A JSON build failure never reaches the network; the caller hears about it
            // synchronously with code 429.
            Log.e(TAG, "Unable to create message request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Fetches several conversations at once; the filter object doubles as the request body.
     */
    public void get(JSONArray conversationList, JSONObject filter, boolean immediate, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        // Null is rejected, but an empty array passes and is sent as is.
        if (conversationList == null)
            throw new InvalidParameterException("get - Must specify the list of ConversationIds being accessed");

        try {
            // For example, filter {"size":20} with ids ["a","b"] becomes the body
            // {"size":20,"ids":["a","b"]}.
            JSONObject msg = (filter != null) ? filter : new JSONObject();
            msg.put(PARAM_IDS, conversationList);
            if (!immediate) {
                mListener = listener;
                queue(GET, msg);
            }
            else {
                
                // send the request
                executeDapiCall(mSnId, GET, msg, 
                        new MeldelixConversationResponseListener(listener, 421)); 
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getList request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Requires both ids and always sends immediately; there is no queued path here.
     */
    public void hideMessage(String conversationId, String messageID, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");

        if (TextUtils.isEmpty(messageID))
            throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);
            msg.put(PARAM_MESSAGE_ID, messageID);

            // send the request
            executeDapiCall(mSnId, HIDE_MESSAGE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create message request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Sends a join for one conversation id, merged into the optional message object.
     */
    public void join(String conversationId, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("unlike - Must specify the ConversationId being liked");

        // A missing session makes executeDapiCall throw InvalidParameterException, which this
        // catch does not handle, so it propagates to the caller.
        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);

            // send the request
            executeDapiCall(mSnId, JOIN, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create like request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Same pattern as join: one id, sent immediately.
     */
    public void like(String conversationId, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("like - Must specify the ConversationId being liked");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);

            // send the request
            executeDapiCall(mSnId, LIKE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create like request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Requires both the conversation id and the message id; both are written into the body before
     * sending.
     */
    public void likeMessage(String conversationId, String messageID, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("message - Must specify the ConversationId to which the message being liked belongs");

        if (TextUtils.isEmpty(messageID))
            throw new InvalidParameterException("messageId - Must specify the messageId of the message being liked");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);
            msg.put(PARAM_MESSAGE_ID, messageID);

            // send the request
            executeDapiCall(mSnId, LIKE_MESSAGE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create message request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Sends the optional message object unchanged, which is where callers put page or time
     * filters.
     */
    public void listAll(JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        JSONObject msg = (message != null) ? message : new JSONObject();

        // send the request
        executeDapiCall(mSnId, LIST_ALL, msg, new MeldelixConversationResponseListener(listener, 421));
    }

    /**
     * Marks one conversation read; only the id is added to the body.
     */
    public void markRead(String conversationId, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("conversationId - Must specify the ConversationId being marked read");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);

            // send the request
            executeDapiCall(mSnId, MARK_READ, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create unsubscribe request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * TextUtils.isEmpty rejects both null and "", so the text must have at least one character.
     */
    public void message(String conversationId, String text, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");

        if (TextUtils.isEmpty(text))
            throw new InvalidParameterException("text - Must specify the text for the message");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);
            msg.put(PARAM_TEXT, text);


            // send the request
            executeDapiCall(mSnId, MESSAGE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create message request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Counterpart of hideMessage, with the same two required ids.
     */
    public void showMessage(String conversationId, String messageID, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("conversationId - Must specify the ConversationId being messaged on");

        if (TextUtils.isEmpty(messageID))
            throw new InvalidParameterException("messageId - Must specify the messageId of the message being edited");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);
            msg.put(PARAM_MESSAGE_ID, messageID);

            // send the request
            executeDapiCall(mSnId, SHOW_MESSAGE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create message request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Subscribes to one conversation id.
     */
    public void subscribe(String conversationId, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("conversationId - Must specify the ConversationId being subscribed to");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);

            // send the request
            executeDapiCall(mSnId, SUBSCRIBE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create subscribe request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Sends an unlike for one conversation id.
     */
    public void unlike(String conversationId, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("unlike - Must specify the ConversationId being liked");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);

            // send the request
            executeDapiCall(mSnId, UNLIKE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create unlike request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Counterpart of likeMessage, with the same required ids.
     */
    public void unlikeMessage(String conversationId, String messageID, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("message - Must specify the ConversationId to which the message being unliked belongs");

        if (TextUtils.isEmpty(messageID))
            throw new InvalidParameterException("messageId - Must specify the messageId of the message being unliked");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);
            msg.put(PARAM_MESSAGE_ID, messageID);

            // send the request
            executeDapiCall(mSnId, UNLIKE_MESSAGE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create message request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Unsubscribes from one conversation id.
     */
    public void unsubscribe(String conversationId, JSONObject message, SocialResponseListener<JSONObject> listener) {
        if (listener == null)
            throw new InvalidParameterException("get - Need a listener to callback");

        if (TextUtils.isEmpty(conversationId))
            throw new InvalidParameterException("conversationId - Must specify the ConversationId being unsubscribed from");

        try {
            JSONObject msg = (message != null) ? message : new JSONObject();
            msg.put(PARAM_ID, conversationId);

            // send the request
            executeDapiCall(mSnId, UNSUBSCRIBE, msg, new MeldelixConversationResponseListener(listener, 421));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create unsubscribe request", e);
            listener.onError(429, e.getMessage());
        }
    }

    public static SNID getSnid() {
        return mSnId;
    }

    /**
     * A null argument is ignored and the previous network, initially Anonymous, stays in effect.
     */
    public static void setSnid(SNID snid) {
        if (snid != null)
            mSnId = snid;
    }

    /**
     * Sets only the listener used for queued requests; it does not affect requests sent
     * immediately.
     */
    public static void setListener(SocialResponseListener<JSONObject> listener) {
        mListener = listener;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context argument
     * of every later call is ignored.
     */
    public static synchronized Conversation getSharedInstance(Context context) {
        if (mConversation == null)
            mConversation = new Conversation(context);
        return mConversation;
    }

    /**
     * Looks up the session for the given network and throws InvalidParameterException when none
     * exists, before any request is built.
     */
    private void executeDapiCall(SNID snid, String dapiMethod, JSONObject params, ResponseListener<DAPIResponse> responseListener) {
        UserSession session = UserSessionManager.getInstance(mContext).getSession(snid);

        if (null == session)
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);

        Log.d(TAG, params.toString());
        Log.d(TAG, dapiMethod);

        // The request carries the session's app id, DAPI token and DAPI user along with the
        // serialized params and the response listener.
        DAPIRequest request = new DAPIRequest("https://api.dapi.example/",
                dapiMethod, 
                params.toString(), 
                session.mAppId, 
                snid, 
                session.getDapiToken(), 
                session.getDapiUser(),
                responseListener);

        // Init is repeated before every send, so the connection manager is set up with this
        // context even if nothing else initialized it.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    // Hands the request to the DAPI client to be sent later; failures are only printed
    protected void queue(final String type, final JSONObject params) {
        // Network id and listener are reapplied on each call because both are static and may have
        // changed since the previous queue call.
        try {
            mDapiClient.setSocialNetworkId(mSnId);
            mDapiClient.setNonImmediateResponseListener(new MeldelixConversationResponseListener(mListener, 421));
            mDapiClient.queue(type, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Client used for non-immediate requests; it builds the request when the queue processes it.
     */
    private class ConversationClient extends SocialApiDapiClient {
        private final String TAG = ConversationClient.class.getSimpleName();
        public ConversationClient(Context context, String host, SNID snid) {
            super(host, snid);
            mContext = context;
        }

        /**
         * Builds the request from the static network id as it stands when this runs, not when
         * queue was called, and passes itself as the response listener.
         */
        protected void executeCall(String type, String params, ConnectionManager connMgr) {
            String method = StringUtil.safeSubstring(type, 0, type.length(), StringUtil.POSITION.RIGHT);
            UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnId);

            // Throws when no session exists for the current network at the time the queued call is
            // executed.
            if (null == session)
                throw new InvalidParameterException("User session is null. No valid session found for snid: " + mSnId);

            DAPIRequest req = new DAPIRequest("https://api.dapi.example/", method, params, session.mAppId, mSnId, session.getDapiToken(), session.getDapiUser(), this); 
            // Add it to the queue for ConnectionManager to take care of sending it later
            connMgr.queueAndRetry(req);
            Log.d(TAG, "Queued and retried");
        }
    }

    /**
     * Wraps a caller's listener so that every failure reaches it as the fixed error code given at
     * construction; all uses in this file pass 421.
     */
    class MeldelixConversationResponseListener implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<JSONObject> mListener;
        private final int mErrorCode;

        public MeldelixConversationResponseListener(SocialResponseListener listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        /**
         * The transport response code and the extended response are dropped; the caller gets
         * mErrorCode plus the error text.
         */
        @Override
        public void onError(int responseCode, String error, DAPIResponse extended) {
            Log.e(Conversation.TAG, "Error Connecting to DAPI in Conversation");
            // An exception thrown by the caller's handler is logged and swallowed so that it does
            // not escape into the connection layer.
            try {
                mListener.onError(mErrorCode, error);
            } catch (Exception e) {
                Log.e(Conversation.TAG, "Error notifying listener of Conversation response", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, DAPIResponse response) {
            // A null response is treated as a failure. For example, a response whose isSuccess is
            // false with DAPI error "x" produces onError(421, "DAPI Conversation request failed
            // with error: x").
            if (false == (null != response && response.isSuccess())) {
                String dapiError = (null != response) ? response.getDapiCallError() : null;
                Log.e(Conversation.TAG, "DAPI Conversation  call request failed: " + dapiError);
                mListener.onError(mErrorCode, "DAPI Conversation request failed with error: " + dapiError);
                return;
            }

            Log.d(Conversation.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(Conversation.TAG, "onsuccess, content: " + response);

            JSONObject conversationData;
            try {
                // A reply without a readable data object is reported as a failure with generic
                // text.
                conversationData = response.getDataJSONObject();
            } catch (JSONException e) {
                Log.e(Conversation.TAG, "Missing data element from DAPI response");
                mListener.onError(mErrorCode, "Conversation request failed");
                return;
            }

            try {
                Log.d(Conversation.TAG, "onsuccess, data: " + conversationData);

                // Exceptions from the caller's completion handler are logged and not rethrown.
                mListener.onRequestComplete(conversationData);
            } catch (Exception e) {
                Log.e(Conversation.TAG, "Error notifying listener of the response", e);
            }
        }
    }

}

package com.meldelix.core.dapi;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the social API ("DAPI") acting as the user of the session stored for its social
 * network id (a public call when there is none). call() sends at once to the given listener;
 * queue() collects calls for the non-immediate listener, and the queued calls are sent together,
 * one batch request per token.
 */
public class DAPIClient extends BaseClient {
    private static final String TAG = DAPIClient.class.getSimpleName();

    private final Context mContext;

    private SNID mSnId;

    private ResponseListener<DAPIResponse> mNonImmediateResponseListener = null;

    public DAPIClient(Context context, SNID snid) {
        this(context, DAPIEncoder.DAPI_BASE_SSL_URL, snid);
    }

    public DAPIClient(Context context, String url, SNID snid) {
        super(context);
        // Kept as given and used only to look up sessions.
        mContext = context;
        mSnId = snid;
        setBaseUrl(url);
    }

    public String getUrl() {
        return mBaseUrl;
    }

    public void setSocialNetworkId(SNID snid) {
        mSnId = snid;
    }

    /**
     * @return the session stored for this client's social network id, or null
     */
    public UserSession getUserSession() {
        // Looked up on every call, so a session added or replaced later is used by the next
        // request built.
        return UserSessionManager.getInstance(mContext).getSession(mSnId);
    }

    /**
     * Sets the listener of the calls queued from now on.
     */
    public void setNonImmediateResponseListener(ResponseListener<DAPIResponse> listener) {
        mNonImmediateResponseListener = listener;
    }

    /**
     * Sends the call at once.
     */
    public void call(String method, String args, ResponseListener<DAPIResponse> listener) {
        addRequestToQueue(newRequest(method, args, listener));
    }

    /**
     * Queues the call; its answer goes to the non-immediate listener set at this moment.
     */
    public void queue(String method, String args) {
        DAPIRequest request = newRequest(method, args, mNonImmediateResponseListener);
        // Non-immediate, so addRequestToQueue holds it for the next flush instead of sending it.
        request.setIsImmediate(false);
        addRequestToQueue(request);
    }

    private DAPIRequest newRequest(String method, String args, ResponseListener<DAPIResponse> listener) {
        UserSession session = getUserSession();
        // Without a session the call goes out public, with no token.
        if (session == null) {
            return new DAPIRequest(getUrl(), method, args, null, listener);
        }
        // Only the session's DAPI token goes into the payload. A null token logs a warning and
        // sends a public call.
        return new DAPIRequest(getUrl(), method, args, session.mAppId, mSnId, session.getDapiToken(),
                session.getDapiUser(), listener);
    }

    /**
     * Joins the queued calls that share a token into one batch request.
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
        // Keeps the batches in the order of each token's first queued call.
        Map<String, List<DAPIRequest>> batches = new LinkedHashMap<String, List<DAPIRequest>>();
        List<BaseRequest<?>> dispatch = new ArrayList<BaseRequest<?>>();
        for (BaseRequest<?> request : queue) {
            // Every request queued on this client must be a DAPIRequest; any other kind throws
            // ClassCastException on the flush thread.
            DAPIRequest dapiRequest = (DAPIRequest) request;
            // A request whose payload failed goes alone, so its own execute() reports the error to
            // its listener.
            if (!dapiRequest.hasPayload()) {
                dispatch.add(dapiRequest);
                continue;
            }
            // Public calls all share the key "null" and are batched together.
            List<DAPIRequest> batch = batches.get(dapiRequest.getTokenKey());
            if (batch == null) {
                batch = new ArrayList<DAPIRequest>();
                batches.put(dapiRequest.getTokenKey(), batch);
            }
            batch.add(dapiRequest);
        }
        for (List<DAPIRequest> batch : batches.values()) {
            // A lone call is sent as it is. For example, three queued calls, two with token A and
            // one public, become two requests.
            dispatch.add(batch.size() == 1 ? batch.get(0) : new DAPIRequest(batch));
        }
        Log.d(TAG, queue.size() + " queued calls in " + dispatch.size() + " requests");
        return dispatch;
    }
}

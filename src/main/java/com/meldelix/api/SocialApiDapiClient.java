package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

/**
 * Base of the API clients that send calls later: queue() hands each call to executeCall, which
 * builds the request with this client as its listener and gives it to the ConnectionManager
 * (queueAndRetry). Answers go to the non-immediate listener set at the time they arrive.
 */
public abstract class SocialApiDapiClient implements ResponseListener<DAPIResponse> {
    private static final String TAG = SocialApiDapiClient.class.getSimpleName();

    /** Set by the subclass. */
    protected Context mContext;

    protected SNID mSnId;

    /** Base URL of the API the subclass calls. */
    protected final String mHost;

    /**
     * Read when each answer arrives, not when the call is queued, so changing it in between
     * redirects pending answers. While it is null, answers are only logged.
     */
    private ResponseListener<DAPIResponse> mNonImmediateResponseListener = null;

    public SocialApiDapiClient(String host, SNID snid) {
        mHost = host;
        mSnId = snid;
    }

    public void setSocialNetworkId(SNID snid) {
        mSnId = snid;
    }

    public void setNonImmediateResponseListener(ResponseListener<DAPIResponse> listener) {
        mNonImmediateResponseListener = listener;
    }

    public void queue(String type, String params) {
        // Initialized before every call so the ConnectionManager has a context, which means
        // mContext must already be set by the subclass.
        ConnectionManager.INSTANCE.init(mContext);
        executeCall(type, params, ConnectionManager.INSTANCE);
    }

    protected abstract void executeCall(String type, String params, ConnectionManager connMgr);

    @Override
    public void onError(int code, String errorMessage, DAPIResponse response) {
        if (mNonImmediateResponseListener == null) {
            Log.w(TAG, "No listener for error " + code + ": " + errorMessage);
            return;
        }
        mNonImmediateResponseListener.onError(code, errorMessage, response);
    }

    @Override
    public void onSuccess(int code, DAPIResponse response) {
        if (mNonImmediateResponseListener == null) {
            Log.w(TAG, "No listener for response " + response);
            return;
        }
        mNonImmediateResponseListener.onSuccess(code, response);
    }
}

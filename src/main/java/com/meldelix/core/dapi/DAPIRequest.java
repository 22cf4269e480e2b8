package com.meldelix.core.dapi;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call of the social API ("DAPI"). It POSTs the form v=1.2&p=payload, where DAPIEncoder builds
 * the payload {"c":[{"m":method,"al":args}],"t":token}, and hands the parsed DAPIResponse to its
 * listener: onSuccess for any 2xx answer (the response tells whether the call itself failed),
 * onError with the HTTP status, or 600 when no answer came. Requests queued on a DAPIClient travel
 * together as one batch request, one call each.
 */
public class DAPIRequest extends BaseRequest<DAPIResponse> {
    private static final String LOG_TAG = "DAPIRequest";

    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * When set, every DAPI request goes to this URL instead of the host its caller names.
     */
    private static String sUrlOverride = null;

    /** The payload sent; null when it could not be built. */
    private JSONObject mPayload = null;

    /** The requests whose calls this batch request carries, in order; null for a single call. */
    private List<DAPIRequest> mBatch = null;

    /**
     * A call with a user token, or a public call when token is null.
     */
    public DAPIRequest(String url, String method, String args, String token, ResponseListener<DAPIResponse> listener) {
        // The override is read now; changing it later does not move requests already built.
        super(resolveUrl(url), Type.POST, null, listener);
        try {
            setPayload(token == null ? DAPIEncoder.encodePayload(method, args, null)
                    : DAPIEncoder.encodePayload(method, args, null, token));
        } catch (JSONException e) {
            // mPayload stays null, and execute() then reports SC_INTERNAL_CLIENT_ERROR to the
            // listener.
            Log.e(LOG_TAG, "Unable to encode " + method + ": " + e.getMessage());
        }
    }

    /**
     * A call made as the application, authorized by its secret.
     */
    public DAPIRequest(String url, String method, String args, String appId, SNID snid, String appSecret,
            ResponseListener<DAPIResponse> listener) {
        super(resolveUrl(url), Type.POST, null, listener);
        try {
            setPayload(DAPIEncoder.encodePayload(method, args, null, appId, String.valueOf(snid), appSecret));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to encode " + method + ": " + e.getMessage());
        }
    }

    /**
     * A call made as the user of a session: token is the session's DAPI token (a JSON session for
     * Facebook and Google Play, a plain token otherwise), which names the app, network and user.
     */
    public DAPIRequest(String url, String method, String args, String appId, SNID snid, String token, String user,
            ResponseListener<DAPIResponse> listener) {
        // Only the token reaches the payload; a null token makes this a public call.
        this(url, method, args, token, listener);
        if (token == null) {
            Log.w(LOG_TAG, "No token for user " + user + " on " + snid + ", " + method + " is sent without one");
        }
    }

    /**
     * One request carrying the calls of all the given requests, which share URL and token.
     */
    DAPIRequest(List<DAPIRequest> batch) {
        // The batch has no listener of its own; onPostExecute hands each member its own answer.
        super(batch.get(0).mUrl, Type.POST, null, null);
        mBatch = batch;
        try {
            JSONArray calls = new JSONArray();
            for (DAPIRequest request : batch) {
                // Each member's payload holds exactly one call. Members need a payload, which
                // preQueueDispatch ensures.
                calls.put(request.mPayload.getJSONArray(DAPIEncoder.CALLS).get(0));
            }
            JSONObject payload = new JSONObject();
            payload.put(DAPIEncoder.CALLS, calls);
            // putOpt skips null, so a batch of public calls has no token.
            payload.putOpt(DAPIEncoder.TOKEN, batch.get(0).mPayload.opt(DAPIEncoder.TOKEN));
            setPayload(payload.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to encode batch: " + e.getMessage());
        }
    }

    /**
     * Points every DAPI request at url (such as a server on this machine); null restores the hosts
     * the callers name.
     */
    public static void setUrlOverride(String url) {
        sUrlOverride = url;
    }

    private static String resolveUrl(String url) {
        return (sUrlOverride != null) ? sUrlOverride : url;
    }

    private void setPayload(String payload) throws JSONException {
        // Parsed first: a string that is not a JSON object throws before any body is set.
        mPayload = new JSONObject(payload);
        try {
            // For example, payload {"a":1} gives the body v=<version>&p=%7B%22a%22%3A1%7D.
            String form = DAPIEncoder.VERSION + "=" + DAPIEncoder.DAPI_VERSION + "&" + DAPIEncoder.PAYLOAD + "="
                    + URLEncoder.encode(payload, "UTF-8");
            setBody(form.getBytes(StandardCharsets.UTF_8));
            setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            // Cleared so execute() refuses the request instead of sending no body.
            mPayload = null;
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The token part of the payload, which decides what a queued request may share a batch with.
     */
    String getTokenKey() {
        // A missing token gives the text "null". It is null only without a payload, and
        // preQueueDispatch never asks for the key then.
        return (mPayload != null) ? String.valueOf(mPayload.opt(DAPIEncoder.TOKEN)) : null;
    }

    boolean hasPayload() {
        return mPayload != null;
    }

    @Override
    public void execute() {
        if (mPayload == null) {
            // Nothing is sent; the error reaches the listener through onPostExecute, which
            // ConnectionManager still runs.
            setError(SC_INTERNAL_CLIENT_ERROR, "Unable to encode the DAPI payload");
            return;
        }
        super.execute();
    }

    @Override
    public void onPostExecute() {
        // A body that is not JSON gives a response with a parse error, not an exception.
        DAPIResponse response = new DAPIResponse(new String(readResponse(), StandardCharsets.UTF_8));
        if (mBatch == null) {
            // On failure the code is the error code (600 when no answer came); otherwise it is the
            // HTTP status.
            deliver(response, hasErrors(), hasErrors() ? getErrorCode() : getResponseCode(), getErrorMessage());
            return;
        }
        // Member i gets call i, the order the batch constructor put them in. A missing answer
        // gives that member an empty response that fails.
        for (int i = 0; i < mBatch.size(); i++) {
            mBatch.get(i).deliver(response.getCallResponse(i), hasErrors(),
                    hasErrors() ? getErrorCode() : getResponseCode(), getErrorMessage());
        }
    }

    private void deliver(DAPIResponse response, boolean failed, int code, String message) {
        ResponseListener<DAPIResponse> listener = getListener();
        // Batch requests and calls queued without a non-immediate listener have no listener, so
        // their answer is dropped.
        if (listener == null) {
            return;
        }
        if (failed) {
            listener.onError(code, message, response);
        } else {
            listener.onSuccess(code, response);
        }
    }
}

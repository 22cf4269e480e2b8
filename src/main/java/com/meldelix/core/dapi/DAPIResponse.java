package com.meldelix.core.dapi;

import com.meldelix.core.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the DAPI server to one request: {"calls":[{"data":...}|{"error":{"type","message",
 * "data"}}]}, optionally with a top-level "error" that fails every call. The data getters read the
 * first call.
 */
public class DAPIResponse {
    private static final String TAG = DAPIResponse.class.getSimpleName();

    private static final String CALLS = "calls";
    private static final String DATA = "data";
    private static final String ERROR = "error";
    private static final String TYPE = "type";
    private static final String MESSAGE = "message";

    /** The body as the server sent it. */
    private final String mBody;

    private JSONArray mCalls = new JSONArray();

    /** Top-level error, which fails every call of the request. */
    private JSONObject mTopError = null;

    /** Top-level error, or the first call's error; null when the call succeeded. */
    private JSONObject mError = null;

    /** Set when the body is not a DAPI answer at all. */
    private String mParseError = null;

    public DAPIResponse(String body) {
        mBody = body;
        try {
            // The body must be a JSON object; anything else sets the parse error.
            JSONObject response = new JSONObject(body);
            mTopError = response.optJSONObject(ERROR);
            // A top-level error wins over the first call's own error.
            mError = mTopError;
            JSONArray calls = response.optJSONArray(CALLS);
            if (calls != null) {
                mCalls = calls;
            }
            // Only the first call's error counts; errors of later calls do not change isSuccess.
            if (mError == null) {
                JSONObject first = mCalls.optJSONObject(0);
                mError = (first != null) ? first.optJSONObject(ERROR) : null;
            }
            // With no error and no first call, the response fails rather than reading as a
            // success.
            if (mError == null && mCalls.optJSONObject(0) == null) {
                mParseError = "No call in DAPI response";
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse DAPI response: " + e.getMessage());
            mParseError = e.getMessage();
        }
    }

    /**
     * The answer to call number index of a batch, with the batch's top-level error if it has one.
     */
    DAPIResponse getCallResponse(int index) {
        JSONObject single = new JSONObject();
        try {
            JSONArray calls = new JSONArray();
            // An index past the answered calls gives an empty calls array, and that response fails
            // with "No call in DAPI response".
            JSONObject call = mCalls.optJSONObject(index);
            if (call != null) {
                calls.put(call);
            }
            single.put(CALLS, calls);
            if (mTopError != null) {
                single.put(ERROR, mTopError);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // When the batch body did not parse, every member gets the raw body and so the same parse
        // error.
        return new DAPIResponse(mParseError == null ? single.toString() : mBody);
    }

    /**
     * @return true when the body parsed and its first call carries no error.
     */
    public boolean isSuccess() {
        return mParseError == null && mError == null;
    }

    public JSONArray getCalls() {
        return mCalls;
    }

    private JSONObject getFirstCall() throws JSONException {
        // Throws JSONException when there is no first call.
        return mCalls.getJSONObject(0);
    }

    /**
     * @return the first call's data as text ("null" for a JSON null), or null when it has none.
     */
    public String getData() {
        JSONObject call = mCalls.optJSONObject(0);
        Object data = (call != null) ? call.opt(DATA) : null;
        // For example, {"data":null} gives "null", and a call without "data" gives null.
        return (data != null) ? data.toString() : null;
    }

    public String getDataString() throws JSONException {
        return getFirstCall().getString(DATA);
    }

    public JSONObject getDataJSONObject() throws JSONException {
        return getFirstCall().getJSONObject(DATA);
    }

    public JSONArray getDataJSONArray() throws JSONException {
        return getFirstCall().getJSONArray(DATA);
    }

    public boolean getDataBoolean() throws JSONException {
        return getFirstCall().getBoolean(DATA);
    }

    /**
     * @return the error's message, or null when the call succeeded.
     */
    public String getMsg() {
        if (mParseError != null) {
            return mParseError;
        }
        return (mError != null) ? mError.optString(MESSAGE, null) : null;
    }

    /**
     * @return the error as "type: message", or null when the call succeeded.
     */
    public String getDapiCallError() {
        if (mParseError != null) {
            return mParseError;
        }
        // A missing type or message reads as empty, for example ": boom".
        return (mError != null) ? mError.optString(TYPE) + ": " + mError.optString(MESSAGE) : null;
    }

    @Override
    public String toString() {
        return mBody;
    }
}

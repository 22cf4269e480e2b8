/*
 * Parses an issueToken response into an AnonymousSession built from its zid, token and expiry plus
 * the caller's app id. The session is null when the data is not a JSONObject, or when any field is
 * missing or has the wrong type.
 */
package com.meldelix.sdk.mobileads.auth;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueTokenResult extends ApiResult {
    private final static String LOG_TAG = IssueTokenResult.class.getSimpleName();

    private final AnonymousSession mSession;

    public IssueTokenResult(final SimpleHttpResponse response, final String appId) {
        super(response);
        mSession = readSession(getData(), appId);
    }

    public static AnonymousSession readSession(final Object result, final String appId) {
        AnonymousSession session = null;
        if(result instanceof JSONObject) {
            session = readSessionFromJSON((JSONObject) result, appId);
        }

        return session;
    }

    protected static AnonymousSession readSessionFromJSON(final JSONObject result, final String appId) {
        AnonymousSession session = null;
        try {
            // All three fields are required: any JSONException is logged and yields a null session
            // instead of a partly filled one.
            session = new AnonymousSession(appId, result.getString(IssueTokenResultKey.Zid), result.getString(IssueTokenResultKey.Token), result.getLong(IssueTokenResultKey.Expires));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing IssueTokenResult", e);
        }

        return session;
    }

    public AnonymousSession getSession() {
        return mSession;
    }
}

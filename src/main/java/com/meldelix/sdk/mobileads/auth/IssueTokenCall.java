/*
 * Builds the auth plugin's issueToken request from an app id, user id and password. The response
 * is turned into an IssueTokenResult that also receives the app id, so the parsed session can
 * build its ApiToken.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueTokenCall extends ApiCall<IssueTokenResult> {
    private static final String PLUGIN = "auth";
    private static final String METHOD = "issueToken";

    private final String mAppId;
    private final String mUserId;
    private final String mPassword;

    public IssueTokenCall(final String appId, final String userId, final String password) {
        super(PLUGIN, METHOD);
        mAppId = appId;
        mUserId = userId;
        mPassword = password;
    }

    @Override
    public IssueTokenResult createResult(final SimpleHttpResponse response) {
        return new IssueTokenResult(response, mAppId);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // Starts from an empty object, so the request carries only these three fields;
        // JSONObject.put drops any key whose value is null.
        JSONObject parameters = new JSONObject();
        parameters.put(IssueTokenCallParameter.AppId, mAppId);
        parameters.put(IssueTokenCallParameter.UserId, mUserId);
        parameters.put(IssueTokenCallParameter.Password, mPassword);
        return parameters;
    }
}

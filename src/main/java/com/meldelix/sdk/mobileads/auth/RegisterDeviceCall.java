/*
 * Builds the auth plugin's registerDevice request, whose only parameter is the given password, and
 * wraps the response in a RegisterDeviceResult.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceCall extends ApiCall<RegisterDeviceResult> {
    private static final String PLUGIN = "auth";
    private static final String METHOD = "registerDevice";

    private final String mPassword;

    public RegisterDeviceCall(final String password) {
        super(PLUGIN, METHOD);
        mPassword = password;
    }

    @Override
    public RegisterDeviceResult createResult(final SimpleHttpResponse response) {
        return new RegisterDeviceResult(response);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // Only the password is sent; ZapAnonymousAuthorization passes the device id as this
        // password.
        JSONObject parameters = new JSONObject();
        parameters.put(RegisterDeviceCallParameter.Password, mPassword);
        return parameters;
    }
}

package com.meldelix.sdk.economy.remoteservice;

import org.json.JSONObject;

/**
 * Receives the economy server's answer to a request: the response data, or the status, message
 * and error body.
 */
public interface RemoteRequestListener {
    void onSuccess(JSONObject response);

    /**
     * The error's JSON body comes along so its details can be read.
     */
    void onError(int errorCode, String errorMessage, JSONObject response);
}

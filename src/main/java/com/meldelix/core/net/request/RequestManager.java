/*
 * Bridges native HTTP calls to the Java request stack. initialize sets up the shared
 * ConnectionManager with a Context. Each submit logs the call, wraps it in an HttpClientRequest
 * and hands it to that manager to run. The result goes back to native code through one native
 * method, keyed by the caller's id.
 */
package com.meldelix.core.net.request;

import android.content.Context;
import android.util.Log;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.simple.HttpClientRequest;

import java.util.HashMap;
import java.util.Map;

public class RequestManager {
    private static final String LOG_TAG = "RequestManager";

    public static void initialize(Context context) {
        ConnectionManager.INSTANCE.init(context);
    }

    /**
     * Writes one debug line for the request, then one line per header in name/value form.
     */
    private static void logHttpRequest(String url, String method, HashMap<String, String> headers, String requestBody) {
        Log.d(LOG_TAG, "HTTP Request Issued: " + url + " Method: " + method + " Body:[" + requestBody + "]");

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Log.d(LOG_TAG, "Header: " + entry.getKey() + "/" + entry.getValue());
        }
    }

    static native void nativeOnHttpRequestComplete(long id, int responseCode, byte[] responseBody);

    /**
     * method must exactly match a Type constant name (GET, PUT, POST or DELETE), otherwise valueOf
     * throws IllegalArgumentException before anything is sent.
     */
    public static void submit(final long id, final String url, final String method, final HashMap<String, String> headers, final String body) {
        logHttpRequest(url, method, headers, body);
                
        HttpClientRequest request = new HttpClientRequest(url, BaseRequest.Type.valueOf(method), headers, body.getBytes(),
                new ResponseListener<byte[]>() {
                    @Override
                    public void onSuccess(int responseCode, byte[] responseBody) {
                        if (responseBody != null) {
                            nativeOnHttpRequestComplete(id, responseCode, responseBody);
                        }
                        else {
                            // A success with no body reaches native code as
                            // SC_INTERNAL_CLIENT_ERROR (600) with an empty array.
                            nativeOnHttpRequestComplete(id, BaseRequest.SC_INTERNAL_CLIENT_ERROR, new byte[] {});
                        }
                    }

                    @Override
                    public void onError(int responseCode, String responseMessage, byte[] exception) {
                        // The error body goes through unchanged, without the null check done on
                        // the success path.
                        nativeOnHttpRequestComplete(id, responseCode, exception);
                    }
                });
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }
}

/*
 * Relays a finished HTTP request to native code. The caller sets either a callback id or a
 * delegate id, and each installs a ResponseListener that passes the status code and body bytes to
 * the matching native method. onPostExecute reads the whole body, chooses onError or onSuccess
 * from the stored error code, then calls closeConnection. The constructor marks the request
 * immediate, overriding the false set by the three-argument BaseRequest constructor.
 */
package com.meldelix.core.net.jni;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

public class Request extends BaseRequest<byte[]> {
    private static final long serialVersionUID = -6663030712564563062L;

    private static final String LOG_TAG = "NetClient";
    private static final int bufferSize = 2048;
    private String mStreamingPath = null;

    public Request(String url, BaseRequest.Type type, Map<String, String> params) {
        super(url, type, params);
        this.mIsImmediate = true;
    }

    /**
     * Each native method gets the body's length beside it; the listeners below replace a null body
     * with an empty array before calling, so the length is never taken from null.
     */
    static native void nativeHttpRequestCompleteCallback(long callbackId, int responseCode, byte[] response, int responseLength);

    static native void nativeHttpRequestCompleteDelegate(long delegateId, int responseCode, byte[] response, int responseLength);

    @Override
    public void onPostExecute() {
        byte[] response = null;
        if (hasListener()) {
            // The body is read only when a listener exists; on an error it holds the error
            // stream's bytes, or an empty array when there are none.
            response = readResponse();
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(), response);
            }
            else {
                getListener().onSuccess(getResponseCode(), response);
            }
        }

        // Runs whether or not a listener was set.
        closeConnection();
    }

    /**
     * Helper method for setting a JSON body
     */
    public void setBody(String json) {
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        setBody(json.getBytes());
    }

    /**
     * Sets a completion block for the request
     */
    public void setCallback(final long callbackId) {
        // Only one listener is held, so a later setCallback or setDelegate call replaces this one.
        setListener(new ResponseListener<byte[]>() {
            public void onSuccess(int response, byte[] responseBody) {
                if (responseBody == null) responseBody = new byte[0];
                nativeHttpRequestCompleteCallback(callbackId, response, responseBody, responseBody.length);
            }

            public void onError(int error, String errorMessage, byte[] responseBody) {
                if (responseBody == null) responseBody = new byte[0];
                // On failure native code gets the error code in the status slot, and the error
                // message is dropped.
                nativeHttpRequestCompleteCallback(callbackId, error, responseBody, responseBody.length);
            }
        });
    }

    /**
     * Sets a delegate ID to be used when the request completes
     */
    public void setDelegate(final long delegateId) {
        setListener(new ResponseListener<byte[]>() {
            public void onSuccess(int response, byte[] responseBody) {
                if (responseBody == null) responseBody = new byte[0];
                nativeHttpRequestCompleteDelegate(delegateId, response, responseBody, responseBody.length);
            }

            public void onError(int error, String errorMessage, byte[] responseBody) {
                if (responseBody == null) responseBody = new byte[0];
                nativeHttpRequestCompleteDelegate(delegateId, error, responseBody, responseBody.length);
            }
        });
    }

    /**
     * Helper method for setting the path for a streamed http response
     */
    public void setStreamingPath(String path) {
        this.mStreamingPath = path;
    }
}

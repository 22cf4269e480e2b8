package com.meldelix.core.net.request;

/**
 * 
 * 
 * HttpRequestDelegate
 * 
 *
 * @param <Response> The response object which gets returned.
 */
public interface HttpRequestDelegate<Response> {
    /**
     * Fired after the request completes.
     * 
     * @param request The completed BaseRequest.
     */
    void onPostExecute(BaseRequest<Response> request);
}

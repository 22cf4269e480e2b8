package com.meldelix.core.net.request;

import java.io.Serializable;

/**
 * 
 * 
 * ResponseListener
 * 
 *
 * @param <Response> The response object which gets returned.
 */
public interface ResponseListener<Response> extends Serializable {
    /**
     * Third argument carries the response body read on error, not an exception; it may be null.
     */
    void onError(int code, String errorMessage, Response exception);
    
    /**
     * Fired after the request queue has been flushed and the response object
     * has been returned.
     * 
     * @param code Response code for the request.
     *
     * @param response The object returned by the request.
     */
    void onSuccess(int code, Response response);
}

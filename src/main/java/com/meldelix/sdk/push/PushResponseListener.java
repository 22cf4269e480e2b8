package com.meldelix.sdk.push;

/**
 * Listener for push responses
 */
public interface PushResponseListener<T> {

    /**
     * Called with a description when the request fails; onSuccess is the alternative outcome.
     */
    void onError( final String message );
    void onSuccess( final T response );
 
}

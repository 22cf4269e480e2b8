package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Provides a session for an anonymous mobile ads user.
 */
public interface AnonymousAuthorizationProvider {

    /**
     * Authenticates the anonymous user of this device.
     * @param context any context; its application context is used for storage
     * @param callback receives the session, or an error message, on the main thread
     */
    void authenticateAnonymousUser(Context context, CompletionBlock<AnonymousSessionResult> callback);
}

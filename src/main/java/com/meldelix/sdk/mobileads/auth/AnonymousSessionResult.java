package com.meldelix.sdk.mobileads.auth;

/**
 * Outcome of an anonymous authentication: the session, or null and an error message.
 */
public class AnonymousSessionResult {

    private final AnonymousSession mSession;
    private final String mErrorMessage;

    /**
     * Either argument may be null. A null session marks a failure, which the error message then
     * describes.
     */
    public AnonymousSessionResult(final AnonymousSession session, final String errorMessage) {
        mSession = session;
        mErrorMessage = errorMessage;
    }

    /**
     * @return the session, or null if authentication failed
     */
    public AnonymousSession getSession() {
        return mSession;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}

package com.meldelix.sdk.mobileads.util;

/**
 * Records exceptions the ad framework caught and carried on past.
 */
public class ExceptionTracker {

    static final String LOG_TAG = ExceptionTracker.class.getSimpleName();

    /**
     * Logs only while AdLog is enabled; otherwise the exception is dropped without a trace.
     */
    public static void trackException(Exception e) {
        if (AdLog.isEnabled()) {
            AdLog.e(LOG_TAG, "Caught exception", e);
        }
    }
}

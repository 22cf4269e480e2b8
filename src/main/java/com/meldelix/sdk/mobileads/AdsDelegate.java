package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Provides callbacks for credit and session management.
 */
public interface AdsDelegate {

    /**
     * Called when an incentivized credit is to be processed.
     *
     */
    public abstract void processCredit(IncentivizedCredit credit);

    /**
     * Called when a session failed to start.
     *
     * @param errorCode of failure to start session
     * @param request
     */
    public abstract void sessionStartFailure(String errorCode, String request);
    
    /**
     * Called when a session has started.
     *
     */
    public abstract void sessionStartSuccessful(String impressionId, String request);
}

package com.meldelix.sdk.mobileads;

/**
 * Hears the lifecycle of the full-screen container (activity or dialog) an interstitial is shown
 * in.
 */
public interface InterstitialAdContainerDelegate {

    public void onAdContainerCreated(AdContainer container);

    public void onAdContainerDestroyed(AdContainer container);

    public void onAdContainerHidden(AdContainer container);

    public void onAdContainerVisible(AdContainer container);

    /**
     * Reported apart from hidden and destroyed, so the delegate decides how to close.
     */
    public void onUserRequestedClose(AdContainer container);
}

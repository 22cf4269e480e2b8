package com.meldelix.sdk.mobileads;

/**
 * Public handle for a prestitial: an interstitial shown at start-up, loaded at most once per the
 * slot's load interval.
 */
public interface PrestitialAd {
    /**
     * Loads the ad ahead of showIfAvailable, subject to the slot's load interval.
     */
    void precache();

    /**
     * Shows the ad if one is loading or loaded; otherwise the delegate hears it was skipped.
     */
    void showIfAvailable();

    void setDelegate(PrestitialAdDelegate delegate);

    void destroy();
}

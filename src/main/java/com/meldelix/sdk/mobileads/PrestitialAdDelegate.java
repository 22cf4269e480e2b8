package com.meldelix.sdk.mobileads;

/**
 * Callbacks for one prestitial, each tagged with its slot name.
 */
public interface PrestitialAdDelegate {
    void onLoadedAd(String adSlotName);
    void onFailedToLoadAd(String adSlotName);
    void onFailedToDisplayAd(String adSlotName);
    void onDisplayedAd(String adSlotName);
    /**
     * Called by showIfAvailable when nothing is loading or loaded; onSkippedAdLoad is the separate
     * case of a load that was not started.
     */
    void onSkippedAd(String adSlotName);
    /**
     * The load was skipped: the slot's load interval since the last display has not passed.
     */
    void onSkippedAdLoad(String adSlotName);
    void onDismissedAd(String adSlotName, boolean didComplete);
    void onClickedAd(String adSlotName);
    float getVolumeForAd(String adSlotName);
    void onFailedMemoryThreshold(String message, String adSlotName);
}

/*
 * Callback interface that receives each ad unit's load, display, skip, dismiss and click events,
 * supplies the volume for an ad and hears of memory threshold failures.
 */
package com.meldelix.sdk.mobileads;

public interface InterstitialAdDelegate {

    void onLoadedAd(String adUnitId);
    void onFailedToLoadAd(String adUnitId);

    void onFailedToDisplayAd(String adUnitId);
    void onDisplayedAd(String adUnitId);
    void onSkippedAd(String adUnitId);
    void onDismissedAd(String adUnitId, boolean didComplete);

    void onClickedAd(String adUnitId);

    float getVolumeForAd(String adUnitId);

    void onFailedMemoryThreshold(String adUnitId, String meminfo);
}

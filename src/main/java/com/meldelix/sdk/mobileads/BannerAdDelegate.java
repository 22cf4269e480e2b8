package com.meldelix.sdk.mobileads;

/**
 * The game's callbacks for a banner slot; each names the slot.
 */
public interface BannerAdDelegate {

    public float getVolumeForExpandedBannerAd(String adSlotName);

    public void onClickedAd(String adSlotName);

    public void onDisplayedAd(String adSlotName);

    public void onFailedAd(String adSlotName);

    public void onLoadedAd(String adSlotName);

    /**
     * memInfo describes the memory state behind the failure for this slot.
     */
    public void onFailedMemoryThreshold(String memInfo, String adSlotName);
}

package com.meldelix.sdk.mobileads;

/**
 * Display context of a creative adapter: an interstitial displays full screen when shown,
 * a banner is contained inside of the window.
 */
public enum  CreativeAdapterType {
    /**
     * This is passed as the type argument to CreativeAdapterFactory.instantiate.
     */
    CreativeBannerAdapter,
    CreativeInterstitialAdapter
}

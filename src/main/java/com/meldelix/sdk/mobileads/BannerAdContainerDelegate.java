package com.meldelix.sdk.mobileads;

/**
 * Hears when a banner's view is shown or hidden.
 */
public interface BannerAdContainerDelegate {

    /**
     * Each call names the container whose visibility changed.
     */
    public void onAdContainerVisible(AdContainer container);

    public void onAdContainerHidden(AdContainer container);
}

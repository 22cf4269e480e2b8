package com.meldelix.sdk.mobileads;

/**
 * A banner ad slot: loads creatives into its view and rotates them.
 */
public interface BannerAd {

    /**
     * Parameters are keyed by name. removeTargetingParameter and removeAllTargetingParameters undo
     * them.
     */
    public void addTargetingParameter(String key, AdTargetingValue value);

    public void destroy();

    public void disableWebViewInteraction();

    /**
     * Clicks the shown creative as if the user had.
     */
    public void doExplicitClick();

    /**
     * The app calls these as the banner's view appears and disappears.
     */
    public void onViewShown();

    public void onViewHidden();

    public void precache();

    public void removeAllTargetingParameters();

    public void removeTargetingParameter(String key);

    public void setDelegate(BannerAdDelegate delegate);

    public void setFacebookDelegate(FacebookDelegate facebookDelegate);
}

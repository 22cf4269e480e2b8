package com.meldelix.sdk.mobileads;

/**
 * Receives callbacks from a creative adapter. BaseCreativeAdapter drops its reference in
 * destroyAd, so no callbacks go through that reference afterwards.
 */
public interface CreativeAdapterDelegate {


    public void pauseCloseDelayTimer();
    public void resumeCloseDelayTimer();
    /**
     * BaseCreativeAdapter.onCloseAllowedChanged reads this to show or hide the close button.
     */
    public boolean isCloseAllowed();
    public void restartCloseDelay();
    public void setCloseAllowed();

    /**
     *
     * @param url that is being clicked
     */
    public boolean openURL(String url);

    public void onAdCollapsed();
    public void onAdResized();

    /**
     * Here we broadcast the fact that the ad has been loaded or has failed to load.
     * @param adapter the adapter that (finished|failed) loading
     */
    public void onLoadedAd(CreativeAdapter adapter);
    public void onFailedToLoadAd(CreativeAdapter adapter, String reason);

    public void onDisplayedDirectAd(CreativeAdapter adapter);

    /**
     * This is the version of onDirectAdClosed that the Adapter will call.
     *
     * @param adapter
     */
    public void onDirectAdClosed(CreativeAdapter adapter);

    /**
     * Called when a direct ad could not be displayed.
     *
     * @param adapter
     */
    public void onFailedToDisplayDirectAd(CreativeAdapter adapter);

    /**
     * Inform SlotController that this creative should show buttons for `Continue Playing` or `Exit`
     */
    public void handleSerialW2EProceed();

    /**
     * Inform the SlotController that it's incentivized ad quota has been credited
     */

    public void  onIncentivizedAdCredit();
    /**
     * Let the delegate know which creative adapter requested the close
     * @param requestingAdapter
     */
    public void onCreativeAdapterRequestClose(CreativeAdapter requestingAdapter);

    /**
     * BaseCreativeAdapter calls this right after openURL, and only for a non-empty redirect URL.
     */
    public void onClickedAd(CreativeAdapter adapter);

    public float getVolumeForAd();

}

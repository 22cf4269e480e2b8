package com.meldelix.sdk.mobileads;

/**
 * Implement this interface to receive notifications from incentivized ad units. An existing implementation of this
 * interface can be retrieved by calling setDelegate on the ad unit.
 *
 */
@Deprecated
public interface IncentivizedAdDelegate {

    /**
     * Check the incentivized volume for a given ad slot.
     *
     * @param adSlotName unique identifier assigned to the ad slot for use in the SDK.
     *
     * @return desired incentivized volume for ad play.
     */
    float getVolumeForAd(String adSlotName);

    /**
     * If a unit is up for refresh or if a new unit is being given a chance to display, that unit's callback
     * will be used to signal to the consumer that they must now check their api calls.
     *
     * @param adSlotName unique identifier assigned to the ad slot for use in the SDK.
     */
    void onAdUpdated(String adSlotName);

    /**
     * Called back by providers to signal that a player has tapped on an incentivized ad. This is called by the SDK.
     *
     * @param adSlotName unique identifier assigned to the ad slot for use in the SDK.
     */
    void onClickedAd(String adSlotName);

    /**
     * Once an incentivized ad video has finished playing or the player has left the ad, this method will be called.
     * It is up to the consumer of the SDK to check internal APIs to see if credit has actually been awarded.
     * If credit is awarded, it will be non-null.
     *
     * @param adSlotName unique identifier assigned to the ad slot for use in the SDK.
     * @param didComplete true if the ad was completely player to the end; false if the player left the ad prior to
     *                    the end of the ad.
     */
    void onDismissedAd(String adSlotName, boolean didComplete);

    /**
     * This method is called back when an ad is actually being shown to the player.
     *
     * @param adSlotName unique identifier assigned to the ad slot for use in the SDK.
     */
    void onDisplayedAd(String adSlotName);

    /**
     * This method is called back when show() is called but an ad with the associated ad slot name not set
     * up in Meldelix Ad Services (ZSG). Check the name of the ad slot in ZSG and the ad provider assigned to that slot.
     *
     * @param adSlotName unique identifier assigned to the ad slot for use in the SDK.
     */
    void onFailedToDisplayAd(String adSlotName);
}

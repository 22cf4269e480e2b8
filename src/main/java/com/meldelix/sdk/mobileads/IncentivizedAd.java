package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Defines the properties and behavior for an Incentivized (rewarded) SDK ad unit. Use this interface to control an
 * incentivized ad. These ads require the player to perform an action within the ad in order to receive an item
 * (e.g., virtual coins) at the end of the ad.
 *
 */
@Deprecated
public interface IncentivizedAd {

    /**
     * This should be called by the SDK consumer when a consumer's ad placement is closed or hidden before the ad play
     * is over.
     */
    void destroy();

    /**
     * Creative image URL to be shown within the SDK consumer's offer list.
     *
     * @return a URL that can be used to get the image.
     */
    String getOfferImageURL();

    /**
     * This is used to support additional (subtext) above that of the ad's (main) offer text. This will get displayed
     * as secondary (smaller text) on the SDK consumer's offer list.
     *
     * @return the offer's subtext message.
     */
    String getOfferSubText();

    /**
     * The ad's main offer text, displayed on the SDK consumer's offer list.
     *
     * @return the offer's text message.
     */
    String getOfferText();

    /**
     * Provides information about the reward to be offered to the user. This should be used to set reward details on
     * any dialogs you show to the user to tell them about the reward they will receive if they complete the ad.
     *
     * @return User reward information.
     */
    IncentivizedReward getReward();

    /**
     * Determines whether there is an ad available for the slot assigned to this ad unit.
     *
     * @return true if an ad is currently available to be shown.
     */
    boolean isAvailable();

    /**
     * Check whether the ad unit is an offer wall.
     *
     * @return true if the ad unit is an offer wall.
     */
    boolean isOfferWall();

    /**
     * This should be called by the SDK consumer anytime the ad is not being shown back to the player.
     */
    void offerNotShown();

    /**
     * This should be called by the SDK consumer anytime the ad is being shown to the player.
     */
    void offerShown();

    /**
     * Sets the listener for this ad. Typically this will be the calling activity or some other object taking some
     * action based on the ad's state.
     *
     * @param delegate the delegate for receiving callbacks.
     */
    void setDelegate(IncentivizedAdDelegate delegate);

    /**
     * Sets the listener for interacting with Facebook features within the SDK
     *
     * @param delegate the delegate for receiving callbacks
     */
    void setFacebookDelegate(FacebookDelegate delegate);

    /**
     * Shows the user the incentivized (rewarded) ad. After an ad has been shown and closed by the user, the ad will
     * no longer be available. Depending on the type of ad unit, there may or may not be an additional ad waiting to be
     * shown.
     */
    void show();
}

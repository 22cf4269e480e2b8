package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * The CreativeAdapter is a very small interface to the function of a direct-to-network ad server.
 *
 * The easiest way to build a creative adapter is to extend {@link BaseCreativeAdapter}.
 * */
public interface CreativeAdapter {

    /**
     * Called when this adapter is reused for a new ad.
     *
     * @param ad
     */
    void onReusedAd(LineItem ad);


    /**
     *  @return True if ad has visible UI elements that are translucent, false if fully opaque.
     */
    boolean isAdTranslucent();

    /**
     * Return true if this creative adapter should always be loaded as
     * soon as it is constructed.
     */
    boolean isDirect();

    /**
     * Expose the answer to the question "can this be rotated?" so the
     * eventual owner container can generate more tuned logic about its
     * generated interface.
     */
    public boolean isSafeToRotate() ;


    /**
     * Examine the ad details: can this ad be reused (at all)?
     *
     * @return True if this ad can be shown again without a repeat network request.
     */
    public boolean isSafeToReuse();

    /**
     * Called when the caller activity is paused.
     */
    public void onCallerActivityPause();

    /**
     * Called when the caller activity is resumed.
     */
    public void onCallerActivityResume() ;

    /**
     * Called by the view controller to strobe the creative adapter with a state, even if the state didn't actually
     * change.
     */
    public void onCloseAllowedChanged () ;

    /**
     * Display ad contents if they can be shown directly, i.e. not contained
     * in a VC.
     */
    public void showDirectAd();

    /**
     * Presents the ad in the given container. BaseCreativeAdapter leaves this to subclasses, and
     * its onCloseAllowedChanged does nothing while its mContainer is null. In that base class
     * isSafeToRotate defaults to true, isSafeToReuse, isAdTranslucent and isDirect default to
     * false, and showDirectAd and showToast do nothing.
     */
    void showAd(AdContainer container);

    /**
     * Called when the ad becomes visible.
     */
    void onAdVisible();

    /**
     * Called when the ad is hidden.
     */
    void onAdHidden();

    /**
     * Starts loading the ad.
     */
    public void loadAd(Activity activity);

    /**
     * There comes a time when every object just needs to go away. Calling this method removes the dependence of this
     * object on any other entity in the system.
     */
    public void destroyAd();

    /**
     * Asks the delegate to close the ad.
     */
    public void requestClose();


    /**
     * Check that this ad is worth showing.
     *
     * @return A {@link AdValidation} result that fails if there is something about the slot or the ad that makes it an easy call to
     * not show this ad.
     */
    public AdValidation validateAd();

    /**
     *
     * allows creative adapters to receive an explict click
     *
     */
    public void doExplicitClick();

    /**
     * Shows a toast styled by this creative adapter.
     *
     * @param text : text to show in toast
     * @param duration : duration for Toast methods.
     */
    public void showToast(String text, int duration);

}

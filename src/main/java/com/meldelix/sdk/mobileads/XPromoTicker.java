package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.XPromoTickerModel;

/**
 * Provides access to fetching and launching cross 
 * promotional app recommendations in the form of ticker.
 * 
 * Callbacks for this service are managed via the XPromoTickerDelegate.
 * 
 * @see XPromoControllerParameters
 * @see XPromoTickerDelegate
 */
@Deprecated
public interface XPromoTicker
{
	/**
	 * Release any underlying resources.
	 * 
	 * Important to be called to prevent memory leaks.
	 */
	void destroy();

	/**
	 * Fetch cross promotional ticker.
	 * 
	 * The delegate callbacks will describe whether an ads was loaded 
	 * or not and information about it, if available.
	 * 
	 * @param numAppsAdvertised The number of apps that should be advertised in
	 *      base 1, where 0 means the server decides how many ads to return.
	 */
	void fetch(int numAppsAdvertised);

	/**
	 * Reports whether the application associated with the xPromoTickerModel
	 * is installed on the device.
	 *
	 * The model must be a live model provided by the one of the XPromoTickerDelegate callbacks.
	 *
	 * @param model An XPromoTickerModel received via XPromoTickerDelegate.onLoadedAd().
	 * 
	 * @return True if the underlying app is installed, otherwise false.
	 */
	boolean isAppInstalled(XPromoTickerModel model);
	
	/**
	 * Gets whether a ticker ad is ready for presentation.
	 * 
	 * @return True if an ad is ready for presentation.
	 */
	boolean isLoaded();
	
	/**
	 * Launch the application or URL associated with the Ad.
	 *
	 * The model must be a live model provided by the one of the XPromoTickerDelegate callbacks.
	 * 
	 * Callers can use isAppInstalled to determine whether it is installed or not.
	 * 
	 * @param model An XPromoTickerModel received via XPromoTickerDelegate.onLoadedAd().
	 */
	void launch(XPromoTickerModel model);
	
	/**
	 * Open the specified application.
	 * 
	 * The model must be a live model provided by the one of the XPromoTickerDelegate callbacks.
	 * 
	 * If the app for the ad is installed, it will launch it. 
	 * Otherwise, it will open the URL for download in the device's web browser.
	 * 
	 * @param model An XPromoTickerModel received via XPromoTickerDelegate.onLoadedAd().
	 */
	void open(XPromoTickerModel model);
	
	/**
	 * Open the application's download URL in the device's web browser.
	 * 
	 * The model must be a live model provided by the one of the XPromoTickerDelegate callbacks.
	 * 
	 * @param model An XPromoTickerModel received via XPromoTickerDelegate.onLoadedAd().
	 */
	void redirect(XPromoTickerModel model);

	/**
	 * Call this method to report that an impression occured
	 * to partner.
	 *
	 * The model must be a live model provided by the one of the XPromoTickerDelegate callbacks.
	 * 
	 * Callers can assume that once they get the onLoadedAd
	 * callback, and the user takes an action, the ad was displayed and
	 * should report an impression.
	 * 
	 * @param model An XPromoTickerModel received via XPromoTickerDelegate.onLoadedAd().
	 */
	void reportImpression(XPromoTickerModel model);

	/**
	 * Will notify the back-end that no ad was presented
	 * to the user as a result of an app request.
	 */
	void reportUnfulfilled();
	
	/**
	 * Sets the delegate that will receive callbacks for this ticker service provider.
	 * 
	 * @param delegate an instance of XPromoTickerDelegate
	 */
	void setDelegate(XPromoTickerDelegate delegate);
}

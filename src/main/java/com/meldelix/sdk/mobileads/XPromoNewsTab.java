package com.meldelix.sdk.mobileads;

/**
 * Provides access to fetching and launching cross 
 * promotional app recommendations.
 * 
 * Callbacks for this service are managed via the XPromoNewsTabDelegate.
 * 
 * @see XPromoControllerParameters
 * @see XPromoNewsTabDelegate
 */
@Deprecated
public interface XPromoNewsTab
{
	/**
	 * Release any underlying resources.
	 * 
	 * Important to be called to prevent memory leaks.
	 */
	void destroy();
			
	/**
	 * Fetch a cross promotional app recommendation.
	 * 
	 * The newsTabDelegate callbacks will describe whether an ads was loaded 
	 * or not and information about it, if available.
	 */
	void fetch();
	
	/**
	 * Reports whether the application associated with the loaded ad
	 * is installed on the device.
	 * 
	 * @return True if the underlying app is installed, otherwise false.
	 */
	boolean isAppInstalled();
	
	/**
	 * Gets whether a newstab ad is ready for presentation.
	 * 
	 * @return True if an ad is ready for presentation.
	 */
	boolean isLoaded();
	
	/**
	 * Launch the application or URL associated with the Ad.
	 * 
	 * Callers can use isAppInstalled to determine whether it is installed or not.
	 */
	void launch();
	
	/**
	 * Open the specified application.
	 * 
	 * If the app for the ad is installed, it will launch it. 
	 * Otherwise, it will open the URL for download in the device's web browser.
	 */
	void open();
	
	/**
	 * Open the application's download URL in the device's web browser.
	 */
	void redirect();

	/**
	 * Call this method to report that an impression occured 
	 * to partner.
	 * 
	 * Callers can assume that once they get the onLoadedAd
	 * callback, and the user takes an action, the ad was displayed and
	 * should report an impression.
	 */
	void reportImpression();
	
	/**
	 * Will notify the back-end that no ad was presented
	 * to the user as a result of an app request.
	 */
	void reportUnfulfilled();
	
	/**
	 * Sets the delegate that will receive callbacks for this newstab service provider.
	 * 
	 * @param newsTabDelegate an instance of a XPromoNewsTabDelegate
	 */
	void setDelegate(XPromoNewsTabDelegate newsTabDelegate);
}

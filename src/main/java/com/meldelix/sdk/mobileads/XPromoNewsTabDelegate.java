package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.XPromoNewsTabModel;

/**
 * A delegate that can be used to get callbacks for the XPromoNewsTab provider. 
 */
@Deprecated
public interface XPromoNewsTabDelegate 
{
	/**
	 * This callback is sent when an ad is failed to be loaded.
	 * @param adSlot	The ad slot request that fails to load.
	 */
	void onFailedToLoadAd(String adSlot);
	
	/**
	 * This callback is sent when an ad is ready to be used.
	 * @param newsTabModel	The resulting ad model for use in facilitating
	 * 						calls to launch or redirect.
	 */
	void onLoadedAd(XPromoNewsTabModel newsTabModel);
}

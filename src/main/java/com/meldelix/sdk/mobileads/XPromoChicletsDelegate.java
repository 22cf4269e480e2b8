package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.XPromoChicletModel;

import java.util.List;

/**
 * A delegate that can be used to get callbacks for the XPromoChiclet provider. 
 */
@Deprecated
public interface XPromoChicletsDelegate 
{
	/**
	 * This callback is sent when an ad is failed to be loaded.
	 * @param adSlot	The ad slot request that fails to load.
	 */
	void onFailedToLoadAd(String adSlot);
	
	/**
	 * This callback is sent when an ad is ready to be used.
	 * @param models	A list of the ad models that have been loaded, for
	 *					use in facilitating calls to launch or redirect.
	 */
	void onLoadedAd(List<XPromoChicletModel> models);
}

package com.meldelix.sdk.mobileads;

/**
 * The input parameters of a BannerController: also the container its creatives are shown in.
 */
public class BannerControllerParameters extends BaseAdSlotControllerParameters {
	/**
	 * Defaults to null. Set it before the controller shows creatives.
	 */
	public AdContainer mAdContainer = null;
}

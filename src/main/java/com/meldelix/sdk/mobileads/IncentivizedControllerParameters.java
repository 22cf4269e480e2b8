package com.meldelix.sdk.mobileads;

/**
 * The input parameters of an IncentivizedController: also the cache of watch-to-earn ads.
 */
public class IncentivizedControllerParameters extends BaseInterstitialControllerParameters {
	/**
	 * Defaults to null. Set it to the cache the controller takes ads from.
	 */
	public IncentivizedAdCache mIncentivizedAdCache = null;
}

package com.meldelix.sdk.mobileads;

/**
 * The input parameters of a BaseInterstitialController subclass.
 */
public abstract class BaseInterstitialControllerParameters extends BaseAdSlotControllerParameters {
	/**
	 * Defaults to null. Set it to the queue that earned credits go to.
	 */
	public IncentivizedCreditQueue mIncentivizedCreditQueue = null;
}

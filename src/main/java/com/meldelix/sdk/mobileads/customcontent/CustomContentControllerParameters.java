package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.BaseAdSlotControllerParameters;

/**
 * The input parameters of a CustomContentController: also the game's delegate.
 */
public class CustomContentControllerParameters extends BaseAdSlotControllerParameters {
	/**
	 * Null until the game sets it; the slot's callbacks go to this delegate.
	 */
	public CustomContentDelegate delegate = null;
}

package com.meldelix.sdk.economy;

import java.util.Map;

/**
 * Forwards a purchase warning to the wrapped listener; unlike success and cancel, nothing is
 * tracked.
 */
class EconomyManager$MobileEconomyListenerProxy$9 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final String itemSku;
	final Map additionalDetails;

	 EconomyManager$MobileEconomyListenerProxy$9(EconomyManager$MobileEconomyListenerProxy proxy, String itemSku,
			Map additionalDetails) {
		this.proxy = proxy;
		this.itemSku = itemSku;
		this.additionalDetails = additionalDetails;
	}

	public void run() {
		this.proxy.mListener.onPurchaseWarning(this.itemSku, this.additionalDetails);
	}
}

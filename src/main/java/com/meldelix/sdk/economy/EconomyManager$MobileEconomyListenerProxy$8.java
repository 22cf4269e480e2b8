package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Map;

/**
 * Logs the cancelled purchase, then forwards the cancel to the wrapped listener.
 */
class EconomyManager$MobileEconomyListenerProxy$8 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final String itemSku;
	final Map additionalDetails;

	 EconomyManager$MobileEconomyListenerProxy$8(EconomyManager$MobileEconomyListenerProxy proxy, String itemSku,
			Map additionalDetails) {
		this.proxy = proxy;
		this.itemSku = itemSku;
		this.additionalDetails = additionalDetails;
	}

	public void run() {
		// Tracking comes first, so an exception in the listener does not skip it.
		EconomyTrackHelper.logRealMoneyPurchaseCancelled();
		this.proxy.mListener.onPurchaseCancel(this.itemSku, this.additionalDetails);
	}
}

package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Map;

/**
 * Logs a successful real-money purchase, then tells the wrapped listener that the grant is still
 * pending.
 */
class EconomyManager$MobileEconomyListenerProxy$7 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final String itemSku;
	final Map additionalDetails;

	 EconomyManager$MobileEconomyListenerProxy$7(EconomyManager$MobileEconomyListenerProxy proxy, String itemSku,
			Map additionalDetails) {
		this.proxy = proxy;
		this.itemSku = itemSku;
		this.additionalDetails = additionalDetails;
	}

	public void run() {
		// Tracking happens before the listener call, so it is logged even if the listener throws.
		EconomyTrackHelper.logRealMoneyPurchaseSuccess();
		this.proxy.mListener.onPurchaseSuccessPendingGrant(this.itemSku, this.additionalDetails);
	}
}

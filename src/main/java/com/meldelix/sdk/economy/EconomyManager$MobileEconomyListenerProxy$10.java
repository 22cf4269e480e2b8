package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Map;

/**
 * Runs the wrapped listener's purchase handling off the caller's thread.
 */
class EconomyManager$MobileEconomyListenerProxy$10 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final RealMoneyPurchase purchase;
	final String economyDigest;
	final Map additionalDetails;

	 EconomyManager$MobileEconomyListenerProxy$10(EconomyManager$MobileEconomyListenerProxy proxy,
			RealMoneyPurchase purchase, String economyDigest, Map additionalDetails) {
		this.proxy = proxy;
		this.purchase = purchase;
		this.economyDigest = economyDigest;
		this.additionalDetails = additionalDetails;
	}

	public void run() {
		// The purchase is finished only when the wrapped listener returns true; otherwise it stays
		// open.
		if (this.proxy.mListener.handlePurchase(this.purchase, this.economyDigest, this.additionalDetails)) {
			EconomyManager.getSharedManager().finishPurchase(this.purchase);
		}

	}
}

package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

/**
 * Tells the wrapped listener that a real-money purchase finished.
 */
class EconomyManager$MobileEconomyListenerProxy$11 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final RealMoneyPurchase purchase;
	 EconomyManager$MobileEconomyListenerProxy$11(EconomyManager$MobileEconomyListenerProxy proxy, RealMoneyPurchase purchase) {
		this.proxy = proxy;
		this.purchase = purchase;
	}

	public void run() {
		this.proxy.mListener.onPurchaseFinished(this.purchase);
	}
}

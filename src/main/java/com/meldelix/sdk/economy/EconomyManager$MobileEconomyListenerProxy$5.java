package com.meldelix.sdk.economy;

/**
 * Tells the wrapped listener that restoring the non-consumable purchases began.
 */
class EconomyManager$MobileEconomyListenerProxy$5 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;

	 EconomyManager$MobileEconomyListenerProxy$5(EconomyManager$MobileEconomyListenerProxy proxy) {
		this.proxy = proxy;
	}

	public void run() {
		this.proxy.mListener.onRestoreNonConsumablePurchasesInitiated();
	}
}

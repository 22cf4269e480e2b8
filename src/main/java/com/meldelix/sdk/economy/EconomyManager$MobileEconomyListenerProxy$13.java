package com.meldelix.sdk.economy;

/**
 * Tells the wrapped listener that a sync finished.
 */
class EconomyManager$MobileEconomyListenerProxy$13 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final boolean success;
	 EconomyManager$MobileEconomyListenerProxy$13(EconomyManager$MobileEconomyListenerProxy proxy, boolean success) {
		this.proxy = proxy;
		this.success = success;
	}

	public void run() {
		this.proxy.mListener.onSync(this.success);
	}
}

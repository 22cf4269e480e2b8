package com.meldelix.sdk.economy;

/**
 * Tells the wrapped listener that a sync failed.
 */
class EconomyManager$MobileEconomyListenerProxy$12 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final EconomyErrorCode errorCode;
	final String message;
	 EconomyManager$MobileEconomyListenerProxy$12(EconomyManager$MobileEconomyListenerProxy proxy, EconomyErrorCode errorCode, String message) {
		this.proxy = proxy;
		this.errorCode = errorCode;
		this.message = message;
	}

	public void run() {
		this.proxy.mListener.onSyncFailed(this.errorCode, this.message);
	}
}

package com.meldelix.sdk.economy;

/**
 * Tells the wrapped listener that restoring the non-consumable purchases failed.
 */
class EconomyManager$MobileEconomyListenerProxy$4 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final EconomyErrorCode errorCode;
	final String message;
	 EconomyManager$MobileEconomyListenerProxy$4(EconomyManager$MobileEconomyListenerProxy proxy, EconomyErrorCode errorCode, String message) {
		this.proxy = proxy;
		this.errorCode = errorCode;
		this.message = message;
	}

	public void run() {
		this.proxy.mListener.onRestoreNonConsumablePurchasesError(this.errorCode, this.message);
	}
}

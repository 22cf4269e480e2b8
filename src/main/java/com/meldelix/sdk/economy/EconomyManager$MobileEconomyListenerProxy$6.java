package com.meldelix.sdk.economy;

/**
 * Tells the wrapped listener that a real-money purchase failed.
 */
class EconomyManager$MobileEconomyListenerProxy$6 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final EconomyErrorCode errorCode;
	final String itemSku;
	final String message;
	 EconomyManager$MobileEconomyListenerProxy$6(EconomyManager$MobileEconomyListenerProxy proxy, EconomyErrorCode errorCode, String itemSku, String message) {
		this.proxy = proxy;
		this.errorCode = errorCode;
		this.itemSku = itemSku;
		this.message = message;
	}

	public void run() {
		this.proxy.mListener.onPurchaseError(this.itemSku, this.errorCode, this.message);
	}
}

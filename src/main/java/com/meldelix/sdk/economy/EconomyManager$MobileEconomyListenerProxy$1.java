package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Tells the wrapped listener that a transaction failed.
 */
class EconomyManager$MobileEconomyListenerProxy$1 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final TransactionRecord record;
	final EconomyErrorCode errorCode;
	final String message;
	 EconomyManager$MobileEconomyListenerProxy$1(EconomyManager$MobileEconomyListenerProxy proxy, TransactionRecord record, EconomyErrorCode errorCode, String message) {
		this.proxy = proxy;
		this.record = record;
		this.errorCode = errorCode;
		this.message = message;
	}

	public void run() {
		this.proxy.mListener.onTransactionFailed(this.record, this.errorCode, this.message);
	}
}

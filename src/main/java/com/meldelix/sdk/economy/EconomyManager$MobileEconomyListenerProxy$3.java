package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Tells the wrapped listener that a transaction finished.
 */
class EconomyManager$MobileEconomyListenerProxy$3 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final TransactionRecord record;
	 EconomyManager$MobileEconomyListenerProxy$3(EconomyManager$MobileEconomyListenerProxy proxy, TransactionRecord record) {
		this.proxy = proxy;
		this.record = record;
	}

	public void run() {
		this.proxy.mListener.onTransactionFinished(this.record);
	}
}

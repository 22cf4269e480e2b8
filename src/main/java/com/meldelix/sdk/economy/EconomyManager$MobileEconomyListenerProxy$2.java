package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Tells the wrapped listener that a transaction finished with a warning.
 */
class EconomyManager$MobileEconomyListenerProxy$2 implements Runnable {
	final EconomyManager$MobileEconomyListenerProxy proxy;
	final TransactionRecord record;
	 EconomyManager$MobileEconomyListenerProxy$2(EconomyManager$MobileEconomyListenerProxy proxy, TransactionRecord record) {
		this.proxy = proxy;
		this.record = record;
	}

	public void run() {
		this.proxy.mListener.onTransactionWarning(this.record);
	}
}

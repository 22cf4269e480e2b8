package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Stores an incurred transaction off the caller's thread: the record goes into the history, then
 * its adjustments are applied to the stored balances and inventory.
 */
class EconomyTransaction$1 implements Runnable {
	final EconomyTransaction transaction;
	final TransactionRecord record;
	final boolean isSet;

	EconomyTransaction$1(EconomyTransaction transaction, TransactionRecord record, boolean isSet) {
		this.transaction = transaction;
		this.record = record;
		this.isSet = isSet;
	}

	public void run() {
		LocalStorage.getInstance().addTransactionRecord(this.record);
		LocalStorage.getInstance().applyTransactionRecord(this.record, this.isSet);
	}
}

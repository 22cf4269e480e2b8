package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;

/**
 * This listener will be notified of local transaction history
 * being synced with the server of both local and server
 * errors. 
 */
public interface LocalTransactionSyncedListener 
{
	/**
	 * Called if provided the full, synced
	 * local transaction list or an empty
	 * list.
	 * 
	 * @param localTransactions The local store
	 * of transactions that have not been reported
	 * on to the server. 
	 */
	void onSuccess(List<TransactionRecord> localTransactions);
	
	/**
	 * Called if unable to sync local transaction history.
	 * 
	 * @param errorCode - The code of the error that occurred.
	 * @param errorDescription - The description of the error that occurred.
	 */
	void onError(EconomyErrorCode errorCode, String errorDescription);
}

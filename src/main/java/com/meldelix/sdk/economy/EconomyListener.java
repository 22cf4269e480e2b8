/*
 * Declares the callbacks an economy client implements: sync results, transaction outcomes carrying
 * a TransactionRecord, real-money purchase outcomes keyed by IAP product id with string metadata,
 * and the stages of restoring non-consumable purchases.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.PurchaseInterface;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;
import java.util.Map;

public interface EconomyListener {
	public void onSync(boolean success);
	public void onSyncFailed(EconomyErrorCode errorCode, String error);
	public void onTransactionFinished(TransactionRecord txnRecord);
	public void onTransactionWarning(TransactionRecord txnRecord);
	public void onTransactionFailed(TransactionRecord txnRecord, EconomyErrorCode errorCode, String error);
	public void onPurchaseFinished(RealMoneyPurchase rmp);
	public void onPurchaseWarning(String productId, Map<String, String> metadata);
	/**
	 * Unlike every other method here it returns a value, a boolean the implementer decides for the
	 * given purchase, product id and metadata.
	 */
	public boolean handlePurchase(RealMoneyPurchase rmp, String iapProductId, Map<String, String> metadata);
	public void onPurchaseSuccessPendingGrant(String iapProductId, Map<String, String> metadata);
	public void onPurchaseError(String iapProductId, EconomyErrorCode errorCode, String error);
	public void onPurchaseCancel(String iapProductId, Map<String, String> metadata);
	public void onPurchasePendingApproval(String iapProductId);
	public void onRestoreNonConsumablePurchasesInitiated();
	/**
	 * Restore reporting uses an EconomyErrorCode for errors, a RealMoneyPurchase per restored item
	 * and a PurchaseInterface list at completion.
	 */
	public void onRestoreNonConsumablePurchasesError(EconomyErrorCode iapResponseCode, String message);
	public void onRestoreNonConsumablePurchase(RealMoneyPurchase rmp);
	public void onRestoreNonConsumablePurchasesCompleted(List<PurchaseInterface> purchases);
}

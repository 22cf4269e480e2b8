package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.PurchaseInterface;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;
import java.util.Map;

/**
 * Wraps an EconomyListener so every callback runs on a newly started thread and the caller never
 * blocks on listener code. Callbacks can arrive in any order relative to each other.
 */
class EconomyManager$MobileEconomyListenerProxy implements EconomyListener {
	final EconomyManager manager;
	final EconomyListener mListener;

	public  EconomyManager$MobileEconomyListenerProxy(EconomyManager manager, EconomyListener mListener) {
		this.manager = manager;
		this.mListener = mListener;
	}

	/**
	 * Always returns false, so the caller never treats the purchase as handled here; the real
	 * answer comes from the background thread, which finishes the purchase itself.
	 */
	public boolean handlePurchase(RealMoneyPurchase purchase, String economyDigest, Map<String, String> additionalDetails) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$10(this, purchase, economyDigest, additionalDetails))).start();
		return false;
	}

	public void onPurchaseCancel(String itemSku, Map<String, String> additionalDetails) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$8(this, itemSku, additionalDetails))).start();
	}

	public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String message) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$6(this, errorCode, itemSku, message))).start();
	}

	public void onPurchaseFinished(RealMoneyPurchase purchase) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$11(this, purchase))).start();
	}

	/**
	 * Pending-approval events are dropped and never reach the wrapped listener.
	 */
	public void onPurchasePendingApproval(String itemSku) {
	}

	public void onPurchaseSuccessPendingGrant(String itemSku, Map<String, String> additionalDetails) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$7(this, itemSku, additionalDetails))).start();
	}

	public void onPurchaseWarning(String itemSku, Map<String, String> additionalDetails) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$9(this, itemSku, additionalDetails))).start();
	}

	public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String message) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$4(this, errorCode, message))).start();
	}

	public void onRestoreNonConsumablePurchase(final RealMoneyPurchase purchase) {
		(new Thread(() -> mListener.onRestoreNonConsumablePurchase(purchase))).start();
	}

	public void onRestoreNonConsumablePurchasesCompleted(final List<PurchaseInterface> purchases) {
		(new Thread(() -> mListener.onRestoreNonConsumablePurchasesCompleted(purchases))).start();
	}

	public void onRestoreNonConsumablePurchasesInitiated() {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$5(this))).start();
	}

	public void onSync(boolean success) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$13(this, success))).start();
	}

	public void onSyncFailed(EconomyErrorCode errorCode, String message) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$12(this, errorCode, message))).start();
	}

	public void onTransactionFailed(TransactionRecord record, EconomyErrorCode errorCode, String message) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$1(this, record, errorCode, message))).start();
	}

	public void onTransactionFinished(TransactionRecord record) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$3(this, record))).start();
	}

	public void onTransactionWarning(TransactionRecord record) {
		(new Thread(new EconomyManager$MobileEconomyListenerProxy$2(this, record))).start();
	}
}

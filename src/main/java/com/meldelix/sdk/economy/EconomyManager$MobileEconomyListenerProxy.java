/*
 * Wraps an EconomyListener so that each event it forwards reaches the wrapped listener on a
 * freshly started thread, and the calling thread returns at once. Most events go through a small
 * static Runnable that holds the proxy and the event's arguments; two restore events use lambdas
 * instead. Every forwarded event gets its own thread, so events issued one after another can reach
 * the wrapped listener in any order. Cancellation and pending-grant events are also logged to
 * tracking before they are forwarded. handlePurchase finishes the purchase afterwards when the
 * wrapped listener accepts it.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.PurchaseInterface;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.List;
import java.util.Map;

class EconomyManager$MobileEconomyListenerProxy implements EconomyListener {
	final EconomyManager manager;
	/**
	 * Receiver of the forwarded calls; in this class it is invoked only from the threads started
	 * by the proxy's methods.
	 */
	final EconomyListener mListener;

	public  EconomyManager$MobileEconomyListenerProxy(EconomyManager manager, EconomyListener mListener) {
		this.manager = manager;
		this.mListener = mListener;
	}

	/**
	 * Returns false straight away, before the wrapped listener has been asked. The listener's real
	 * answer is acted on later by HandlePurchaseForwarder on its own thread.
	 */
	public boolean handlePurchase(RealMoneyPurchase purchase, String economyDigest, Map<String, String> additionalDetails) {
		(new Thread(new HandlePurchaseForwarder(this, purchase, economyDigest, additionalDetails))).start();
		return false;
	}

	/**
	 * The tracking log for the cancellation is written on the new thread, so it can happen after
	 * this method has returned.
	 */
	public void onPurchaseCancel(String itemSku, Map<String, String> additionalDetails) {
		(new Thread(new PurchaseCancelForwarder(this, itemSku, additionalDetails))).start();
	}

	public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String message) {
		(new Thread(new PurchaseErrorForwarder(this, errorCode, itemSku, message))).start();
	}

	public void onPurchaseFinished(RealMoneyPurchase purchase) {
		(new Thread(new PurchaseFinishedForwarder(this, purchase))).start();
	}

	public void onPurchasePendingApproval(String itemSku) {
	}

	public void onPurchaseSuccessPendingGrant(String itemSku, Map<String, String> additionalDetails) {
		(new Thread(new PendingGrantForwarder(this, itemSku, additionalDetails))).start();
	}

	public void onPurchaseWarning(String itemSku, Map<String, String> additionalDetails) {
		(new Thread(new PurchaseWarningForwarder(this, itemSku, additionalDetails))).start();
	}

	public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String message) {
		(new Thread(new RestoreErrorForwarder(this, errorCode, message))).start();
	}

	/**
	 * Forwarded with a lambda rather than a named Runnable, with the same effect: one new thread
	 * per call.
	 */
	public void onRestoreNonConsumablePurchase(final RealMoneyPurchase purchase) {
		(new Thread(() -> mListener.onRestoreNonConsumablePurchase(purchase))).start();
	}

	/**
	 * The list is handed over by reference, so changes the caller makes after this returns can be
	 * seen by the listener's thread.
	 */
	public void onRestoreNonConsumablePurchasesCompleted(final List<PurchaseInterface> purchases) {
		(new Thread(() -> mListener.onRestoreNonConsumablePurchasesCompleted(purchases))).start();
	}

	public void onRestoreNonConsumablePurchasesInitiated() {
		(new Thread(new RestoreInitiatedForwarder(this))).start();
	}

	public void onSync(boolean success) {
		(new Thread(new SyncForwarder(this, success))).start();
	}

	public void onSyncFailed(EconomyErrorCode errorCode, String message) {
		(new Thread(new SyncFailedForwarder(this, errorCode, message))).start();
	}

	public void onTransactionFailed(TransactionRecord record, EconomyErrorCode errorCode, String message) {
		(new Thread(new TransactionFailedForwarder(this, record, errorCode, message))).start();
	}

	public void onTransactionFinished(TransactionRecord record) {
		(new Thread(new TransactionFinishedForwarder(this, record))).start();
	}

	public void onTransactionWarning(TransactionRecord record) {
		(new Thread(new TransactionWarningForwarder(this, record))).start();
	}

	/**
	 * Calls the wrapped listener's handlePurchase. If it returns true, the purchase is finished
	 * through the shared manager, not the manager stored on the proxy. If it returns false,
	 * nothing more happens here.
	 */
	static class HandlePurchaseForwarder implements Runnable {
		/**
		 * Proxy whose wrapped listener receives the call; each forwarder below holds it the same
		 * way.
		 */
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final RealMoneyPurchase purchase;
		final String economyDigest;
		/**
		 * Raw Map, passed unchanged to the listener's Map<String, String> parameter, so its key
		 * and value types are not checked here.
		 */
		final Map additionalDetails;

		HandlePurchaseForwarder(EconomyManager$MobileEconomyListenerProxy proxy,
				RealMoneyPurchase purchase, String economyDigest, Map additionalDetails) {
			this.proxy = proxy;
			this.purchase = purchase;
			this.economyDigest = economyDigest;
			this.additionalDetails = additionalDetails;
		}

		public void run() {
			if (this.proxy.mListener.handlePurchase(this.purchase, this.economyDigest, this.additionalDetails)) {
				EconomyManager.getSharedManager().finishPurchase(this.purchase);
			}

		}
	}

	/**
	 * Logs the cancellation to tracking first and then forwards the SKU and details; the log call
	 * carries no SKU.
	 */
	static class PurchaseCancelForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final String itemSku;
		final Map additionalDetails;

		PurchaseCancelForwarder(EconomyManager$MobileEconomyListenerProxy proxy, String itemSku,
				Map additionalDetails) {
			this.proxy = proxy;
			this.itemSku = itemSku;
			this.additionalDetails = additionalDetails;
		}

		public void run() {
			EconomyTrackHelper.logRealMoneyPurchaseCancelled();
			this.proxy.mListener.onPurchaseCancel(this.itemSku, this.additionalDetails);
		}
	}

	/**
	 * Tells the wrapped listener that a real-money purchase failed.
	 */
	static class PurchaseErrorForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final EconomyErrorCode errorCode;
		final String itemSku;
		final String message;
		/**
		 * Takes the error code before the SKU, while the listener's onPurchaseError takes the SKU
		 * first; run puts them back in the listener's order.
		 */
		PurchaseErrorForwarder(EconomyManager$MobileEconomyListenerProxy proxy, EconomyErrorCode errorCode, String itemSku, String message) {
			this.proxy = proxy;
			this.errorCode = errorCode;
			this.itemSku = itemSku;
			this.message = message;
		}

		public void run() {
			this.proxy.mListener.onPurchaseError(this.itemSku, this.errorCode, this.message);
		}
	}

	/**
	 * Tells the wrapped listener that a real-money purchase finished.
	 */
	static class PurchaseFinishedForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final RealMoneyPurchase purchase;
		PurchaseFinishedForwarder(EconomyManager$MobileEconomyListenerProxy proxy, RealMoneyPurchase purchase) {
			this.proxy = proxy;
			this.purchase = purchase;
		}

		public void run() {
			this.proxy.mListener.onPurchaseFinished(this.purchase);
		}
	}

	/**
	 * Logs a real-money purchase success to tracking before telling the listener that the purchase
	 * is waiting for its grant.
	 */
	static class PendingGrantForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final String itemSku;
		final Map additionalDetails;

		PendingGrantForwarder(EconomyManager$MobileEconomyListenerProxy proxy, String itemSku,
				Map additionalDetails) {
			this.proxy = proxy;
			this.itemSku = itemSku;
			this.additionalDetails = additionalDetails;
		}

		public void run() {
			EconomyTrackHelper.logRealMoneyPurchaseSuccess();
			this.proxy.mListener.onPurchaseSuccessPendingGrant(this.itemSku, this.additionalDetails);
		}
	}

	/**
	 * Forwards a purchase warning unchanged, with no tracking log.
	 */
	static class PurchaseWarningForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final String itemSku;
		final Map additionalDetails;

		PurchaseWarningForwarder(EconomyManager$MobileEconomyListenerProxy proxy, String itemSku,
				Map additionalDetails) {
			this.proxy = proxy;
			this.itemSku = itemSku;
			this.additionalDetails = additionalDetails;
		}

		public void run() {
			this.proxy.mListener.onPurchaseWarning(this.itemSku, this.additionalDetails);
		}
	}

	/**
	 * Tells the wrapped listener that restoring the non-consumable purchases failed.
	 */
	static class RestoreErrorForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final EconomyErrorCode errorCode;
		final String message;
		RestoreErrorForwarder(EconomyManager$MobileEconomyListenerProxy proxy, EconomyErrorCode errorCode, String message) {
			this.proxy = proxy;
			this.errorCode = errorCode;
			this.message = message;
		}

		public void run() {
			this.proxy.mListener.onRestoreNonConsumablePurchasesError(this.errorCode, this.message);
		}
	}

	/**
	 * Tells the wrapped listener that restoring the non-consumable purchases began.
	 */
	static class RestoreInitiatedForwarder implements Runnable {
		/**
		 * Holds only the proxy, since the initiated event carries no arguments.
		 */
		final EconomyManager$MobileEconomyListenerProxy proxy;

		RestoreInitiatedForwarder(EconomyManager$MobileEconomyListenerProxy proxy) {
			this.proxy = proxy;
		}

		public void run() {
			this.proxy.mListener.onRestoreNonConsumablePurchasesInitiated();
		}
	}

	/**
	 * Tells the wrapped listener that a sync finished.
	 */
	static class SyncForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		/**
		 * The sync outcome exactly as the proxy received it; a false value still goes through
		 * onSync, not onSyncFailed.
		 */
		final boolean success;
		SyncForwarder(EconomyManager$MobileEconomyListenerProxy proxy, boolean success) {
			this.proxy = proxy;
			this.success = success;
		}

		public void run() {
			this.proxy.mListener.onSync(this.success);
		}
	}

	/**
	 * Tells the wrapped listener that a sync failed.
	 */
	static class SyncFailedForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final EconomyErrorCode errorCode;
		final String message;
		SyncFailedForwarder(EconomyManager$MobileEconomyListenerProxy proxy, EconomyErrorCode errorCode, String message) {
			this.proxy = proxy;
			this.errorCode = errorCode;
			this.message = message;
		}

		public void run() {
			this.proxy.mListener.onSyncFailed(this.errorCode, this.message);
		}
	}

	/**
	 * Tells the wrapped listener that a transaction failed.
	 */
	static class TransactionFailedForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final TransactionRecord record;
		final EconomyErrorCode errorCode;
		final String message;
		TransactionFailedForwarder(EconomyManager$MobileEconomyListenerProxy proxy, TransactionRecord record, EconomyErrorCode errorCode, String message) {
			this.proxy = proxy;
			this.record = record;
			this.errorCode = errorCode;
			this.message = message;
		}

		public void run() {
			this.proxy.mListener.onTransactionFailed(this.record, this.errorCode, this.message);
		}
	}

	/**
	 * Tells the wrapped listener that a transaction finished.
	 */
	static class TransactionFinishedForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final TransactionRecord record;
		TransactionFinishedForwarder(EconomyManager$MobileEconomyListenerProxy proxy, TransactionRecord record) {
			this.proxy = proxy;
			this.record = record;
		}

		public void run() {
			this.proxy.mListener.onTransactionFinished(this.record);
		}
	}

	/**
	 * Tells the wrapped listener that a transaction finished with a warning.
	 */
	static class TransactionWarningForwarder implements Runnable {
		final EconomyManager$MobileEconomyListenerProxy proxy;
		final TransactionRecord record;
		TransactionWarningForwarder(EconomyManager$MobileEconomyListenerProxy proxy, TransactionRecord record) {
			this.proxy = proxy;
			this.record = record;
		}

		public void run() {
			this.proxy.mListener.onTransactionWarning(this.record);
		}
	}
}

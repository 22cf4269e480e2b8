/*
 * Builds one virtual-economy transaction as a list of account adjustments, checks it, applies it
 * to the in-memory cache and persists it on a background thread. A caller must run
 * beginTransaction, directly or through a prepare method, before adding grants, removals,
 * reductions or transfers. The caller then ends with incurTransaction or a commit, which incurs
 * the record and then asks the transaction manager to commit up to the record's checkpoint. Begin,
 * balance check, incur and commit all serialize on one static lock shared by every instance.
 * Instances are reused through EconomyTransactionPool, and reset clears them between uses.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.Reason;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

public class EconomyTransaction  {
	/**
	 * The public commitTransaction locks this, then the private commit and incurTransaction lock
	 * it again on the same thread, so this nesting needs a lock that its holder can re-acquire.
	 */
	private static final Lock transactionLock;
	/**
	 * Status given to every record that beginTransaction creates from then on; it is static, so a
	 * change through setInitialStatus applies to all instances.
	 */
	private static TransactionRecord.Status mInitialStatus;
	/**
	 * True for a set transaction. Such a transaction skips the balance check and the 20-adjustment
	 * limit, and it replaces the cached balances, inventory and expiries instead of adjusting
	 * them.
	 */
	private boolean mIsSet;
	/**
	 * True from beginTransaction until incurTransaction discards or incurs the record; the
	 * adjustment methods require it.
	 */
	private volatile boolean mInTransaction;
	private String mTransactionIdentifier;
	private TransactionRecord mTransactionRecord;

	/**
	 * A null identifier gets a random UUID, so every transaction has an identifier.
	 */
	EconomyTransaction(String transactionIdentifier) {
		this.mInTransaction = false;
		this.mIsSet = false;
		this.mTransactionIdentifier = transactionIdentifier == null ? UUID.randomUUID().toString() : transactionIdentifier;
		this.mIsSet = false;
	}

	EconomyTransaction() {
		this.mInTransaction = false;
		this.mIsSet = false;
		this.mTransactionIdentifier = UUID.randomUUID().toString();
		this.mIsSet = false;
	}

	/**
	 * Adds to the open record without taking the lock; calling it before beginTransaction throws
	 * IllegalStateException.
	 */
	private void applyAdjustment(AccountAdjustmentRecord record) {
		if (!this.mInTransaction) {
			throw new IllegalStateException(
					"Tried to apply an account adjustment without calling beginTransaction() first");
		} else {
			this.mTransactionRecord.addAdjustment(record);
		}
	}

	/**
	 * Incurs first, then commits the incurred transactions up to this record's checkpoint. The
	 * commit still runs when incurring returned early on insufficient funds. The flag is true from
	 * the public commit and false from the create and purchase paths.
	 */
	private void commitTransaction(boolean flag) {
		transactionLock.lock();

		try {
			this.incurTransaction();
			EconomyTransactionManager.getInstance().commitIncurredTransactions(this.mTransactionRecord.getCheckpoint(),
					flag);
		} finally {
			transactionLock.unlock();
		}

	}

	static void setInitialStatus(TransactionRecord.Status status) {
		mInitialStatus = status;
	}

	/**
	 * Applies the records in list order; the for-loop's update step applies each record after the
	 * body has fetched it. An empty list changes nothing, and before beginTransaction the first
	 * record throws IllegalStateException.
	 */
	public void applyAdjustmentRecords(List<AccountAdjustmentRecord> records) {
		

		AccountAdjustmentRecord record;
		for (Iterator<AccountAdjustmentRecord> iterator = records.iterator(); iterator.hasNext(); this.applyAdjustment(record)) {
			record = iterator.next();
		}

	}

	void beginTransaction(Purchase purchase, String reason, int checkpoint, int sequenceNumber, Economy.Snid receiverSnid,
			String receiverZid, boolean isTransfer, boolean isSet) {
		transactionLock.lock();

		try {
			// A second begin is refused while a record is still open, since it would replace that
			// record.
			if (this.mInTransaction) {
				throw new IllegalStateException("beginTransaction() called twice");
			}

			this.mInTransaction = true;
			if (purchase != null) {
				purchase.setTransactionIdentifier(this.mTransactionIdentifier);
			}

			// The record starts with the shared initial status and the current time, and its last
			// field is left null.
			this.mTransactionRecord = new TransactionRecord(this.mTransactionIdentifier, new Date(), mInitialStatus,
					purchase, reason, checkpoint, sequenceNumber, receiverSnid, receiverZid, isTransfer, null);
			this.mIsSet = isSet;
		} finally {
			transactionLock.unlock();
		}

	}

	/**
	 * Funds count as sufficient when the manager's check returns no error code (null). Call this
	 * only after beginTransaction, since it reads the current record.
	 */
	public boolean checkBalance() {
		transactionLock.lock();

		boolean sufficient;
		try {
			sufficient = EconomyTransactionManager.getInstance().checkBalance(this.mTransactionRecord) == null;
		} finally {
			transactionLock.unlock();
		}

		return sufficient;
	}

	public void commitTransaction() {
		transactionLock.lock();

		try {
			this.commitTransaction(true);
		} finally {
			transactionLock.unlock();
		}

	}

	/**
	 * Logs the initiation by stereotype; stereotypes other than these four log nothing. It then
	 * builds the purchase. A checkpoint of 0 or more only incurs it; a negative checkpoint such as
	 * -1 incurs and commits with the flag false. Returns this transaction's identifier in both
	 * cases.
	 */
	String createVirtualTransaction(Item item, Price price, int quantity, int checkpoint, int sequenceNumber, Reason reason) {
		if (item.getStereotype() == Item.Stereotype.PURCHASABLE) {
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.PURCHASE);
		} else if (item.getStereotype() == Item.Stereotype.REWARD) {
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.REWARD);
		} else if (item.getStereotype() == Item.Stereotype.SPEND) {
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.SPEND);
		} else if (item.getStereotype() == Item.Stereotype.EXCHANGE) {
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.EXCHANGE);
		}

		this.prepareVirtualTransaction(item, price, quantity, checkpoint, sequenceNumber, reason);
		if (checkpoint >= 0) {
			this.incurTransaction();
		} else {
			this.commitTransaction(false);
		}

		return this.getTransactionIdentifier();
	}

	public String getTransactionIdentifier() {
		return this.mTransactionIdentifier;
	}

	public TransactionRecord getTransactionRecord() {
		return this.mTransactionRecord;
	}

	public void grantGood(String code, int quantity) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		} else {
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code, quantity));
		}
	}

	/**
	 * A nonzero duration is refused only when the good is in the cache and is not durable. A zero
	 * duration, or a code the cache does not know, is accepted. The grant is always for a quantity
	 * of 1.
	 */
	public void grantGoodForDuration(String code, long duration) {
		if (duration != 0L && LocalStorage.getInstance().getInMemoryCache().getGood(code) != null
				&& !LocalStorage.getInstance().getInMemoryCache().getGood(code).isDurable()) {
			throw new IllegalArgumentException("duration can only be set for durable goods");
		} else   
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code, 1L, duration));

	}

	public void grantVirtualCurrency(String currencyCode, long amount) {
		if (amount <= 0L) {
			throw new IllegalArgumentException("amount must be greater than zero");
		} else {
			// Checked by the manager before the adjustment is recorded.
			EconomyTransactionManager.getInstance().validateCurrencyCode(currencyCode);
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, currencyCode, amount));
		}
	}

	/**
	 * Handles the open record in this order. An empty record is discarded without error. A set
	 * record, or one with at most 20 adjustments, gets a balance check (non-set records only), an
	 * economy digest, a cache update and then a background store. A non-set record with 21 or more
	 * adjustments is discarded, logged and rejected with IllegalStateException.
	 */
	public void incurTransaction() {
		transactionLock.lock();

		try {
			// Not being in a transaction means begin was never called, or this record was already
			// incurred or discarded.
			if (!this.mInTransaction) {
				throw new IllegalStateException("incurTransaction() called more than once");
			}

			TransactionRecord record = this.mTransactionRecord;
			if (record.getAdjustmentRecords().isEmpty()) {
				this.mInTransaction = false;
				EconomyTransactionManager.getInstance().transactionDiscarded(this.mTransactionIdentifier);
				return;
			}

			if (this.mIsSet || record.getAdjustmentRecords().size() <= 20) {
				EconomyErrorCode errorCode = null;
				if (!this.mIsSet) {
					errorCode = EconomyTransactionManager.getInstance().checkBalance(record);
				}

				// On insufficient funds the primary listener gets onTransactionFailed, with the
				// error code's name as the message. mInTransaction stays true, so the record is
				// still open.
				if (errorCode != null) {
					EconomyTrackHelper.logVirtualTransactionInsufficientFunds();
					EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(record, errorCode,
							errorCode.name());
					return;
				}

				record.setEconomyDigest(EconomyTransactionManager.getInstance()
						.getEconomyDigestForVirtualTransaction(record));
				boolean isSet = this.mIsSet;
				if (isSet) {
					// A set transaction replaces the cached balances, inventory and expiries outright.
					HashMap<String, Long> balances = new HashMap<>();
					HashMap<String, Integer> inventory = new HashMap<>();
					HashMap<String, Date> expiries = new HashMap<>();
					Iterator<AccountAdjustmentRecord> iterator = record.getAdjustmentRecords().iterator();

					// Only two things about each adjustment are used here: whether it is a
					// currency adjustment, and its duration. Currency sets the balance to the
					// amount. A positive duration sets the expiry to the record's time plus the
					// duration in milliseconds, so a record at 1000 ms with duration 500 gives
					// 1500 ms. Anything else sets the inventory count to the amount cast to int. A
					// repeated code keeps the last value.
					while (iterator.hasNext()) {
						AccountAdjustmentRecord adjustment = iterator.next();
						if (adjustment.isCurrencyAdjustment()) {
							balances.put(adjustment.getCode(), adjustment.getAmount());
						} else if (adjustment.getDuration() > 0L) {
							expiries.put(adjustment.getCode(), new Date(record.getDate().getTime() + adjustment.getDuration()));
						} else {
							int quantity = (int) adjustment.getAmount();
							inventory.put(adjustment.getCode(), quantity);
						}
					}

					LocalStorage.getInstance().getInMemoryCache().setBalances(balances);
					LocalStorage.getInstance().getInMemoryCache().setInventory(inventory);
					LocalStorage.getInstance().getInMemoryCache().setInventoryExpiries(expiries);
				} else {
					Iterator<AccountAdjustmentRecord> iterator = record.getAdjustmentRecords().iterator();

					while (iterator.hasNext()) {
						AccountAdjustmentRecord adjustment = iterator.next();
						LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(adjustment, record);
					}
				}

				(new Thread( new IncurredRecordStorer(record, isSet))).start();
				// The cache already holds the changes at this point, while the store thread may
				// still be writing them.
				this.mInTransaction = false;
				EconomyTransactionManager.getInstance().transactionIncurred(this.getTransactionIdentifier());
				return;
			}

			// Discarding and tracking happen before the exception is thrown, so the failed call
			// leaves no open record behind.
			this.mInTransaction = false;
			EconomyTransactionManager.getInstance().transactionDiscarded(this.mTransactionIdentifier);
			EconomyTrackHelper.logVirtualTransactionTooLarge();
			throw new IllegalStateException("incurTransaction() called with more than 20 adjustments");
		} finally {
			transactionLock.unlock();
		}

	}

	/**
	 * Begins with the reason "gift" and the given receiver, and adds only the price deduction; the
	 * item's own adjustments are not applied.
	 */
	void prepareVirtualPurchaseGift(Item item, Price price, int quantity, int checkpoint, int sequenceNumber, Economy.Snid receiverSnid,
			String receiverZid) {
		this.beginTransaction(new VirtualPurchase(item, price, quantity), "gift", -1, sequenceNumber, receiverSnid, receiverZid, false, false);
		if (!item.isFree()) {
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, price.getCurrencyCode(),
					(int) item.getVirtualPrice(price.getCurrencyCode()).getPriceAsDouble() * quantity));
		}

	}

	/**
	 * A null reason falls back to the stereotype's reason string. Each of the item's adjustments
	 * is copied with its amount multiplied by quantity, so amount 5 with quantity 3 gives 15. A
	 * non-free item then adds a currency reduction for its price.
	 */
	void prepareVirtualTransaction(Item item, Price price, int quantity, int checkpoint, int sequenceNumber, Reason reason) {
		VirtualPurchase purchase = new VirtualPurchase(item, price, quantity);
		if (reason == null) {
			this.beginTransaction(purchase, item.getStereotype().toReasonString(), checkpoint, sequenceNumber, null, null, false, false);
		} else {
			this.beginTransaction(purchase, reason.buildReasonString(), checkpoint, sequenceNumber, null, null, false, false);
		}

		Iterator<AccountAdjustmentRecord> iterator = item.getAllAdjustments().iterator();

		while (iterator.hasNext()) {
			AccountAdjustmentRecord adjustment = iterator.next();
			this.applyAdjustment(
					new AccountAdjustmentRecord(adjustment.getType(), adjustment.getCode(), adjustment.getAmount() * quantity));
		}

		if (!item.isFree()) {
			// The cast binds to the unit price before the multiply: a price of 2.9 with quantity 3
			// gives (int) 2.9 = 2, times 3 = 6.
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, price.getCurrencyCode(),
					(int) item.getVirtualPrice(price.getCurrencyCode()).getPriceAsDouble() * quantity));
		}

	}

	/**
	 * Same flow as createVirtualTransaction but logged as a gift: a negative checkpoint incurs and
	 * commits, otherwise it only incurs.
	 */
	String purchaseVirtualGift(Item item, Price price, int quantity, int checkpoint, int sequenceNumber, Economy.Snid receiverSnid, String receiverZid) {
		EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.GIFT);
		this.prepareVirtualPurchaseGift(item, price, quantity, checkpoint, sequenceNumber, receiverSnid, receiverZid);
		if (checkpoint >= 0) {
			this.incurTransaction();
		} else {
			this.commitTransaction(false);
		}

		return this.getTransactionIdentifier();
	}

	/**
	 * A record with a receiver SNID or ZID counts as a transfer and cannot reduce currency. This
	 * needs beginTransaction first, since it reads the record.
	 */
	public void reduceVirtualCurrency(String currencyCode, long amount) {
		if (amount <= 0L) {
			throw new IllegalArgumentException("amount must be greater than zero");
		} else if (this.mTransactionRecord.getReceiverSnid() == null && this.mTransactionRecord.getReceiverZid() == null) {
			EconomyTransactionManager.getInstance().validateCurrencyCode(currencyCode);
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, currencyCode, amount));
		} else {
			throw new IllegalArgumentException("attempting to reduce virtual currency on a transfer transaction");
		}
	}

	public void removeGood(String code, int quantity) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		} else if (this.mTransactionRecord.getReceiverSnid() == null && this.mTransactionRecord.getReceiverZid() == null) {
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REMOVE_GOOD, code, quantity));
		} else {
			throw new IllegalArgumentException("attempting to remove good on a transfer transaction");
		}
	}

	/**
	 * Returns the instance to its unbegun state with a fresh UUID, so the pool can hand it out
	 * again.
	 */
	public void reset() {
		this.mIsSet = false;
		this.mInTransaction = false;
		this.mTransactionRecord = null;
		this.mTransactionIdentifier = UUID.randomUUID().toString();
	}

	public void reset(String transactionIdentifier) {
		this.mIsSet = false;
		this.mInTransaction = false;
		this.mTransactionRecord = null;
		this.mTransactionIdentifier = transactionIdentifier == null ? UUID.randomUUID().toString() : transactionIdentifier;
	}

	/**
	 * Allowed only on records begun as transfers, and recorded as a GRANT_CURRENCY adjustment.
	 */
	public void transferCurrency(String currencyCode, long amount) {
		if (!this.mTransactionRecord.isTransfer()) {
			throw new IllegalStateException("Cannot call transfer method on non-transfer transaction");
		} else {
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, currencyCode, amount));
		}
	}

	public void transferGood(String code, int quantity) {
		if (!this.mTransactionRecord.isTransfer()) {
			throw new IllegalStateException("Cannot call transfer method on non-transfer transaction");
		} else {
			this.applyAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, code, quantity));
		}
	}

	static {
		transactionLock = EconomyLock.getLock();
	}

	/**
	 * Stores an incurred transaction off the caller's thread: the record goes into the history, then
	 * its adjustments are applied to the stored balances and inventory.
	 */
	static class IncurredRecordStorer implements Runnable {
		final TransactionRecord record;
		final boolean isSet;

		IncurredRecordStorer(TransactionRecord record, boolean isSet) {
			this.record = record;
			this.isSet = isSet;
		}

		public void run() {
			LocalStorage.getInstance().addTransactionRecord(this.record);
			LocalStorage.getInstance().applyTransactionRecord(this.record, this.isSet);
		}
	}
}

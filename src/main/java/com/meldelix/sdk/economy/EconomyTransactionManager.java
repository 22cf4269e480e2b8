/*
 * Carries virtual-economy transactions from creation through to server confirmation. Callers open
 * a transaction, which is held in the ongoing map by identifier. Incurring it moves its record to
 * the incurred map. commitIncurredTransactions then moves incurred records at or below a
 * checkpoint into a FIFO send queue. sendTransactionsToServer posts the head of the queue singly
 * or as a batch, verifies signatures on the reply, reconciles purchase adjustments with the
 * server's, and stores the returned player data with still-unconfirmed local transactions replayed
 * over it. The maps, the queue and the sending and paused flags are all guarded by one static
 * lock. Only one request is outstanding at a time.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConstants.DefaultRuntimeValues;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.Reason;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. Its public methods either operate on an
 * ongoing transaction looked up by identifier or drive the incurred-to-queued-to-sent pipeline,
 * and most of them take transactionLock around each touch of the shared collections.
 */
public class EconomyTransactionManager {
	
	private final static String LOG_TAG = "EconomyTransactionManager";
	
	/**
	 * Created lazily by getInstance under transactionLock and never reset by any method here.
	 */
	private static EconomyTransactionManager mInstance = null;
	
	
	/**
	 * True while a request is outstanding. sendTransactionsToServer sets it, and
	 * finishedSendingTransaction and finishedSendingTransactions clear it. While it is set,
	 * further sends return at once, so responses are handled one request at a time and the queue
	 * head is not sent twice.
	 */
	private boolean mIsSendingTransaction = false;
	/**
	 * While true, sendTransactionsToServer returns without sending; records still accumulate in
	 * the queue and go out after unpauseSendingTransactions and the next send call.
	 */
	private boolean mPauseSendingTransactions = false;

	/**
	 * Cap on records per request. For example, with a queue of 12 and a cap of 5, the first 5
	 * records are sent and the rest wait for the next call.
	 */
	private int mTransactionMaxBatchSize = DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE;
	/**
	 * Queue size at which commitIncurredTransactions sends immediately when batching is on; below
	 * it the queue waits for a later trigger such as periodicSender.
	 */
	int mTransactionQueueSendTrigger = DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER;

	/**
	 * One static lock shared by singleton creation and every access to the maps, the queue and the
	 * two flags in this class.
	 */
	final static Lock transactionLock = EconomyLock.getLock();
	
	
	/**
	 * Transactions that have been begun but not yet incurred, committed or discarded. The per-id
	 * mutators fetch from here after throwIfInvalidId, and transactionIncurred,
	 * transactionCommitted and transactionDiscarded remove entries and recycle them into the pool.
	 */
	private final Map<String, EconomyTransaction> mOngoingTransactions = new HashMap<String, EconomyTransaction>();
	/**
	 * Records that have been incurred but not yet committed, keyed by identifier. start reloads
	 * them from storage, commitIncurredTransactions drains the ones at or below a checkpoint, and
	 * applyLocalTransactions replays them on top of server player data.
	 */
	final Map<String, TransactionRecord> mIncurredTransactionRecords = new HashMap<String, TransactionRecord>();
	/**
	 * Committed records awaiting the server, in commit order. Sends always take a prefix from
	 * index 0, and a record leaves the queue only after the server confirms it or a purge clears
	 * everything.
	 */
	List<TransactionRecord> mTransactionQueue = new ArrayList<TransactionRecord>();
	

	/**
	 * Takes effect on the next sendTransactionsToServer call; records already in flight are
	 * unaffected.
	 */
	public void OverrideTransactionMaxBatchSize(int value)
	{
		mTransactionMaxBatchSize = value;
	}
	
	/**
	 * Consulted only by commitIncurredTransactions, and only when the game config enables
	 * batching.
	 */
	public void OverrideTransactionQueueSendTrigger(int value)
	{
		mTransactionQueueSendTrigger = value;
	}

		
	/**
	 * Private so getInstance is the only way to obtain the manager.
	 */
	private EconomyTransactionManager() { }

	/**
	 * Produces two things from the record's adjustments: the JSON fields for the request, and the
	 * literal that the digest is built from. The literal is the per-ordinal currency totals, then
	 * "---", then code,expiry pairs for goods. When transactionRequest is null, only the literal
	 * is computed, which is how getEconomyDigestForVirtualTransaction uses it.
	 */
	private String addAdjustmentsToJSONObject(TransactionRecord transactionRecord, JSONObject transactionRequest) throws JSONException {
	    JSONArray currencyAdjustmentJson = new JSONArray();
	    for (AccountAdjustmentRecord adjustment : transactionRecord.getAdjustmentRecords()) {
	        if (adjustment.isCurrencyAdjustment()) {
	            // Several adjustments of the same currency are summed into its ordinal slot. For
	            // example, -10 and +3 on ordinal 1 leave -7 there. org.json pads any gap below a
	            // written index with null.
	            int currencyOrdinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode());
	            long currentValue = currencyAdjustmentJson.optLong(currencyOrdinal, 0);
	            currencyAdjustmentJson.put(currencyOrdinal, currentValue + adjustment.getAmountPlusOrMinus());
	        }
	    }
	    // Fills every ordinal up to the currency count with 0 so the literal has one value per
	    // currency. For example, with three currencies and only ordinal 1 adjusted by -7, the
	    // array becomes [0,-7,0].
	    for (int i=0; i<LocalStorage.getInstance().getInMemoryCache().getCurrencies().size(); i++) {
	        if (i >= currencyAdjustmentJson.length() || currencyAdjustmentJson.isNull(i)) {
	            currencyAdjustmentJson.put(i, 0);
	        }
	    }

	    // calculate the local digest as well
	    StringBuilder literalBuilder = new StringBuilder();
	    // Strips the brackets org.json adds, so [0,-7,0] contributes "0,-7,0". This is the same
	    // shape checkTransactionSignature builds from server data.
	    literalBuilder.append(currencyAdjustmentJson.toString().replaceAll("[\\[\\]]", ""));
	    literalBuilder.append("---");

	    // only the last adjustment for each good code is kept.
	    boolean processedFirstGood = true;
	    JSONArray goodsArray = new JSONArray();
	    // Keyed by good code, so a later adjustment for a code replaces an earlier one. The keys
	    // are then walked in HashMap order, not in adjustment order.
	    Map<String, AccountAdjustmentRecord> expiryGood = new HashMap<String, AccountAdjustmentRecord>();
	    for (AccountAdjustmentRecord adjustment : transactionRecord.getAdjustmentRecords()) {
	        if (adjustment.isGoodAdjustment()) {
	            expiryGood.put(adjustment.getCode(), adjustment);
	        }
	    }
	    Set<String> goodKeys = expiryGood.keySet();
	    for (Iterator<String> it = goodKeys.iterator(); it.hasNext(); ) {
	        String key = it.next();
	        JSONObject goodsExpiry = new JSONObject();
	        // The quantity and duration of the single surviving adjustment for this code go into
	        // both the request and the literal.
	        long qty = expiryGood.get(key).getAmountPlusOrMinus();
	        long expiry = expiryGood.get(key).getDuration();

	        // The request carries the raw duration as expiry_seconds, even when it is zero; only
	        // the literal below substitutes qty.
	        goodsExpiry.put("qty", qty);
	        goodsExpiry.put("expiry_seconds", expiry);
	        goodsArray.put(new JSONObject().put(key, goodsExpiry));

	        // when no expiry, we set it to qty. Note if the deposit was 0 for a good, then expiry will be 0 still for that good
	        if (expiry <= 0) {
	        	expiry = qty;
	        }

	        // Commas separate pairs but no comma follows the "---" separator. For example, good
	        // gem with qty 2 and no duration, then pass with duration 3600, yields
	        // "gem,2,pass,3600".
	        if (!processedFirstGood) {
	        	literalBuilder.append(",");
	        }

	        // A good without a duration contributes its quantity in place of the expiry, matching
	        // the rule in checkTransactionSignature.
	        literalBuilder.append(key)
	                .append(",")
	                .append(expiry);
	        processedFirstGood = false;
	    }

	    // A null request means the caller only wants the digest literal.
	    if (transactionRequest != null) {
	        transactionRequest.put("virtual_currency_adjustments", currencyAdjustmentJson);
	        transactionRequest.put("good_adjustments", goodsArray);
	    }

	    return literalBuilder.toString();
	}
	
		
	/**
	 * Gifts and purchases are described by sku, variant and quantity instead of explicit
	 * adjustments. getPurchase must return a VirtualPurchase here, otherwise the cast throws
	 * ClassCastException.
	 */
	private void addPurchaseToJSONObject(TransactionRecord transactionRecord, JSONObject transactionRequest) throws JSONException {
		VirtualPurchase virtualPurchase = (VirtualPurchase)transactionRecord.getPurchase();
		transactionRequest.put("processor_sku", virtualPurchase.getItemSku());
		transactionRequest.put("variant_code", virtualPurchase.getItemVariantCode());
		transactionRequest.put("quantity", virtualPurchase.getQuantity());
		// A priced purchase sends the ordinal of the price currency. An unpriced one sends free as
		// the string "true", but only when the catalog resolves the item and it is PURCHASABLE.
		// Otherwise neither field is sent.
		if (virtualPurchase.getItemPrice() != null) {
		    transactionRequest.put("virtual_currency_price_ordinal", LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(virtualPurchase.getItemPrice().getCurrencyCode()));
		} else {
		    Item item = EconomyManager.getSharedManager().getCatalog().getItemBySkuAndVariantCode(
		            virtualPurchase.getItemSku(),
		            virtualPurchase.getItemVariantCode());
		    // getItemBySkuAndVariantCode may return null; that case, like any non-PURCHASABLE
		    // stereotype, adds nothing.
		    if (item != null && item.getStereotype().equals(Item.Stereotype.PURCHASABLE)) {
		        transactionRequest.put("free", "true");
		    }
		}
	}
	
	/**
	 * Reconciles a verified purchase's locally applied adjustments with the ones the server
	 * reports. Pairs that appear on both sides cancel out. Each leftover local adjustment is
	 * reversed, and each leftover server adjustment is applied, so local state ends up matching
	 * the server.
	 */
	private void auditLocalAdjustments(TransactionRecord localRecord, JSONObject virtualTransactionJSON) {
	    List<AccountAdjustmentRecord> serverAdjustments = Item.parseAdjustments(
	            virtualTransactionJSON.optJSONArray("virtual_currency_adjustments"),
	            virtualTransactionJSON.optJSONArray("good_adjustments"),
	            virtualTransactionJSON.optJSONArray("good_adjustment_expiries"));
	    // Copied because removeMatches deletes entries, and the record's own adjustment list must
	    // stay intact.
	    List<AccountAdjustmentRecord> localAdjustments = new ArrayList<AccountAdjustmentRecord>(localRecord.getAdjustmentRecords());
	    
	    
	    EconomyLog.d(LOG_TAG,"Auditing adjustments (SERVER TRANS ID): "+virtualTransactionJSON.optString("transaction_identifier"));
	    EconomyLog.d(LOG_TAG,"Auditing adjustments (LOCAL TRANS ID): "+localRecord.getTransactionIdentifier());
		
	    EconomyLog.d(LOG_TAG,"Auditing adjustments (SERVER): "+serverAdjustments);
		EconomyLog.d(LOG_TAG,"Auditing adjustments (LOCAL): "+localAdjustments);
	    
	    
	    // remove matching adjustments from both lists
	    removeMatches(serverAdjustments, localAdjustments);

	    // any remaining local adjustments need to be reversed
	    for (AccountAdjustmentRecord localAdjustment : localAdjustments) {
	        // apply the inverse adjustment
	        EconomyLog.e(LOG_TAG, "Found adjustment mismatch during transaction, revoking " + localAdjustment);
	        // The inverse is recorded on the stored transaction, applied to the stored account,
	        // and pushed to the in-memory cache, in that order, so all three agree. For example,
	        // if local spent -100 gold and the server says -120, the two do not match, so +100 is
	        // applied here and -120 below, for a net of -120.
	        LocalStorage.getInstance().addAdjustmentToTransaction(localAdjustment.getInverse(), localRecord.getTransactionIdentifier());
	        LocalStorage.getInstance().applyAccountAdjustmentRecord(localAdjustment.getInverse());
	        LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(localAdjustment.getInverse(), localRecord);
	    }
	    // any remaining server adjustments need to be applied
	    for (AccountAdjustmentRecord serverAdjustment : serverAdjustments) {
	        // apply the server adjustment
	        EconomyLog.e(LOG_TAG, "Found adjustment mismatch during transaction, granting " + serverAdjustment);
	        // A server-only adjustment goes through the same three steps as a reversal, so the
	        // stored transaction lists it too.
	        LocalStorage.getInstance().addAdjustmentToTransaction(serverAdjustment, localRecord.getTransactionIdentifier());
	        LocalStorage.getInstance().applyAccountAdjustmentRecord(serverAdjustment);
	        LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(serverAdjustment, localRecord);
	    }

	    // take note if this was a problem
	    if (localAdjustments.size() > 0 || serverAdjustments.size() > 0) {
	        // Tracked once per audit, however many adjustments differed.
	        EconomyTrackHelper.logAfterVirtualTransactionAdjustmentNeeded();
	    }
	}

	/**
	 * Signs the text with the client receipt key from configuration. The result serves both as the
	 * outgoing transaction receipt and as the expected value when checking server signatures.
	 */
	private String encodeReceipt(String receipt) {
		String signature = SignatureGenerator.generate(receipt, EconomyConfiguration.sharedConfiguration().getClientReceiptKey());
		EconomyLog.d(LOG_TAG, "Receipt was encoded. encoded_receipt=" + signature);
		return signature;
	}

	// get the data from the error response
	final JSONObject getDataFromError(JSONObject errorResponse) throws JSONException
	{
		// getJSONObject throws JSONException when "error" is absent, and callers treat that as a
		// temporary failure. The nested "data" must be a JSON string, which is parsed; any other
		// type yields null.
		if (errorResponse != null) {
			JSONObject error = errorResponse.getJSONObject("error");
			if (error != null) {
				// get also throws JSONException when "data" is missing.
				Object data = error.get("data");
				if (data instanceof String) {
					return new JSONObject((String)data);
				}
			}
		}
		return null;
	}
	
	/**
	 * Digest for gifts and purchases: identifier, ISO 8601 date and item sku joined by "---", for
	 * example "tx1---<date>---sword", then signed.
	 */
	private String getEconomyDigestForVirtualTransactionWithItem(TransactionRecord transactionRecord) {
	    StringBuilder md5Builder = new StringBuilder();
	    md5Builder.append(transactionRecord.getTransactionIdentifier())
	            .append("---")
	            .append(DateUtils.dateToISO8601(transactionRecord.getDate()))
	            .append("---")
	            .append(transactionRecord.getPurchase().getItemSku());

	    return encodeReceipt(md5Builder.toString());
	}
	
	/**
	 * Same layout as the item digest, but the last part is the adjustment literal from
	 * addAdjustmentsToJSONObject, giving identifier---date---currencies---goods.
	 */
	private String getEconomyDigestForVirtualTransactionWithoutItem(TransactionRecord transactionRecord, String literal) {
	    StringBuilder md5Builder = new StringBuilder();
	    md5Builder.append(transactionRecord.getTransactionIdentifier())
	            .append("---")
	            .append(DateUtils.dateToISO8601(transactionRecord.getDate()))
	            .append("---")
	            .append(literal);
	    return encodeReceipt(md5Builder.toString());
	}

	/**
	 * The outer null check skips the lock once the instance exists. The inner check stops a second
	 * thread that was waiting on the lock from creating another instance.
	 */
	public static EconomyTransactionManager getInstance()
	{
		if (mInstance == null)
		{
			// create the instance exactly once
			transactionLock.lock();
			try {
				if (mInstance == null)
				{
					mInstance = new EconomyTransactionManager();
				}  			 
			} finally {
				transactionLock.unlock();
			}	
		}
		return mInstance;
	}
	
	

	/**
	 * Serializes one record into the request body used for both single and batch sends. Optional
	 * fields appear only when set. A JSONException is rethrown as IllegalStateException, so a
	 * record that cannot be serialized aborts the send.
	 */
	private JSONObject getTransactionRecordAsJSONObject(TransactionRecord transactionRecord) {
	    JSONObject transactionRequest = new JSONObject();
	    try {
	        String transactionIdentifier = transactionRecord.getTransactionIdentifier();
	        String transactionDate = DateUtils.dateToISO8601(transactionRecord.getDate());

	        transactionRequest.put("transaction_identifier", transactionIdentifier);
	        transactionRequest.put("occurred_at", transactionDate);

	        // Gifts and purchases send purchase fields; every other kind sends its adjustment
	        // arrays plus the reason.
	        if (transactionRecord.isGift() || transactionRecord.isPurchase()) {
	            addPurchaseToJSONObject(transactionRecord, transactionRequest);
	        } else {
	        	// Only the JSON fields matter here, so the returned literal is discarded; the
	        	// digest was already stored on the record.
	        	addAdjustmentsToJSONObject(transactionRecord, transactionRequest);
	        	transactionRequest.put("reason", transactionRecord.getReason());
	        }

	        // For gifts and purchases this is the only place the reason is added; for other kinds
	        // it writes the same value again.
	        if (transactionRecord.getReason() != null) {
	             transactionRequest.put("reason", transactionRecord.getReason());
	        }
	        // Sends the digest stored on the record rather than recomputing it.
	        transactionRequest.put("virtual_transaction_receipt", transactionRecord.getEconomyDigest());

	        if (transactionRecord.getReceiverSnid() != null) {
	            transactionRequest.put("receiver_snid", transactionRecord.getReceiverSnid().toString());
	        }

	        if (transactionRecord.getReceiverZid() != null) {
	             transactionRequest.put("receiver_zid", transactionRecord.getReceiverZid());
	        }
	        
	        // Checkpoint and track use a negative value to mean unset, and in that case they are
	        // omitted.
	        if (transactionRecord.getCheckpoint() >= 0) {
	             transactionRequest.put("checkpoint", transactionRecord.getCheckpoint());
	        }

	        if (transactionRecord.getTrack() >= 0) {
	             transactionRequest.put("track", transactionRecord.getTrack());
	        }

	    } catch (JSONException e) {
	        EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + transactionRecord.getTransactionIdentifier(), e);
	        throw new IllegalStateException("Could not create JSON object", e);
	    }
	    return transactionRequest;
	}

	/**
	 * Handles a batch reply. Results are walked in array order and processing stops at the first
	 * failure. Records confirmed before that point are removed from the queue and reported, the
	 * failing record gets a warning or a rejection, and records not yet reached stay queued. Only
	 * when every result succeeds does it immediately send the next batch.
	 */
	final void processMultipleTransactionResponse(JSONObject responseJson, TransactionRecord failedRecord, Map<String, TransactionRecord> recordMap) {
	    JSONObject playerDataJson = responseJson.optJSONObject("player");
	    // Parsed before anything else because every exit path below except the signature failure
	    // stores this player data.
	    PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerDataJson);

	    // verify that the player data checksums are valid before we trust them.
	    if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
	        // On bad signatures nothing is removed from the queue; the flag is cleared, the first
	        // record of the batch is reported, and the whole batch waits to be resent.
	        EconomyTrackHelper.logSignatureError("playerData");
	        finishedSendingTransaction(failedRecord, false);
	        processTemporaryTransactionFailure(failedRecord, "Invalid signature on player data");
	        return;
	    }

	    JSONArray transactionArray = responseJson.optJSONArray("virtual_transactions");
	    // A reply without a virtual_transactions array is also treated as a temporary failure of
	    // the whole batch.
	    if (transactionArray == null) {
			EconomyTrackHelper.logVirtualTransactionWarning();
			finishedSendingTransaction(failedRecord, false);
			processTemporaryTransactionFailure(failedRecord, "Empty transactions found.");
			return;
	    }

	    List<TransactionRecord> completeTransactionList = new ArrayList<TransactionRecord>();
	    Set<String> completeTransactionIds = new HashSet<String>();

	    // Entries that are not objects, or whose identifier matches no record sent in this batch,
	    // are skipped and do not stop the loop.
	    for (int i=0; i<transactionArray.length(); i++) {
	        JSONObject transactionResponse = transactionArray.optJSONObject(i);
	        if (transactionResponse == null) {
	            continue;
	        }

	        String transactionId = transactionResponse.optString("transaction_identifier");
	        if (transactionId == null) {
	            continue;
	        }

	        // recordMap holds only the records of this batch, keyed by identifier.
	        TransactionRecord transactionRecord = recordMap.get(transactionId);
	        if (transactionRecord == null) {
	            continue;
	        }

	        // A missing "ok" counts as failure.
	        boolean transactionStatus = transactionResponse.optBoolean("ok", false);
	        if (!transactionStatus) {
	            // A permanent failure stores the server data without replaying local transactions,
	            // because processPermanentTransactionFailure then deletes every incurred and
	            // queued record.
	            boolean permanentFailure = transactionResponse.optBoolean("permanent_failure", false);
	            if (permanentFailure) {
	                // save the local player data
	                LocalStorage.getInstance().setPlayerData(playerData);
	                finishedSendingTransactions(completeTransactionList);
	                processPermanentTransactionFailure(transactionRecord, transactionResponse.optString("error_message"));
	                return;
	            }
	            // Confirmed records are excluded because the server's player data already includes
	            // them, and they are still in the queue until finishedSendingTransactions runs.
	            // For example, if A succeeds and B fails, A is skipped and B plus everything after
	            // it is replayed over the server data.
	            applyLocalTransactions(playerData, completeTransactionIds);
	            LocalStorage.getInstance().setPlayerData(playerData);
	            finishedSendingTransactions(completeTransactionList);
	            processTemporaryTransactionFailure(transactionRecord, transactionResponse.optString("error_message"));
	            return;
	        } else {
	            // processTransactionResponse deletes the stored record and advances the synced
	            // checkpoint on success; false means the signature or identifier check failed.
	            if (processTransactionResponse(responseJson, transactionResponse, transactionRecord)) {
	                completeTransactionList.add(transactionRecord);
	                completeTransactionIds.add(transactionRecord.getTransactionIdentifier());
	            } else {
		            applyLocalTransactions(playerData, completeTransactionIds);
		            LocalStorage.getInstance().setPlayerData(playerData);
		            finishedSendingTransactions(completeTransactionList);
		            processTemporaryTransactionFailure(transactionRecord, "Invalid signature on transaction");
		            return;
		        }
	        }

	    }

	    // Every result succeeded, or was skipped, so the confirmed records are removed before the
	    // next send.
	    applyLocalTransactions(playerData, completeTransactionIds);
	    LocalStorage.getInstance().setPlayerData(playerData);
	    finishedSendingTransactions(completeTransactionList);

	    // Continue to send transactions.
	    sendTransactionsToServer();
	}
	
	/**
	 * A server rejection discards all local pending work, not just the rejected record. Every
	 * incurred and queued record is deleted from storage and memory, then the listener gets
	 * ServerRejectedRequest.
	 */
	private void processPermanentTransactionFailure(TransactionRecord transactionRecord, String errorMessage) {
		EconomyTrackHelper.logVirtualTransactionRejected();
	    List<TransactionRecord> failedTransactions = new ArrayList<TransactionRecord>();
	    failedTransactions.add(transactionRecord);
	    // The failed record is passed separately so it is deleted even if it has already left the
	    // queue.
	    purgeUnfinishedTransactions(failedTransactions);
	    if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
			EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(transactionRecord, EconomyErrorCode.ServerRejectedRequest, errorMessage);
	    }
	}
	
	/**
	 * Notifies only when a primary listener is registered.
	 */
	final void processSuccessfulTransaction(TransactionRecord transactionRecord) {
		if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
			EconomyManager.getSharedManager().getPrimaryListener().onTransactionFinished(transactionRecord);
		}
	}
	
	/**
	 * Listeners hear about records in the order they were confirmed.
	 */
	private void processSuccessfulTransactions(List<TransactionRecord> completeTransactionList) {
        if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
        	for (TransactionRecord record : completeTransactionList) {
        		EconomyManager.getSharedManager().getPrimaryListener().onTransactionFinished(record);
        	}
        }
	}

	/**
	 * The record is left where it is, so it will be sent again later.
	 */
	final void processTemporaryTransactionFailure(TransactionRecord transactionRecord, String errorMessage) {
		EconomyTrackHelper.logVirtualTransactionWarning();
	    if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
			EconomyManager.getSharedManager().getPrimaryListener().onTransactionWarning(transactionRecord);
	    }
	}

	/**
	 * Any code other than the server-rejected code is temporary. A rejection stores the returned
	 * player data only when its signatures check out, and the permanent failure is processed
	 * either way. errorResponse here is the parsed data from getDataFromError.
	 */
	final void processTransactionErrorResponse(int errorCode, String errorMessage, JSONObject errorResponse, TransactionRecord failedRecord) {
	    if (errorCode != RemoteService.getServerRejectedRequestCode()) {
			processTemporaryTransactionFailure(failedRecord, errorMessage);
	    } else {
	        // The player data sits in the decoded error data, not at the top level of the error
	        // body.
	        JSONObject playerDataJson = errorResponse.optJSONObject("player");
	        PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerDataJson);

	        // verify that the player data checksums are valid before we trust them.
	        if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
	            EconomyTrackHelper.logSignatureError("playerData");
	        } else {
	            // Stored before the purge so balances reflect the server's view once local records
	            // are gone.
	            LocalStorage.getInstance().setPlayerData(playerData);
	        }
	        // Runs even when the signature check failed, so the rejected work is still purged.
	        processPermanentTransactionFailure(failedRecord, errorMessage);
	    }
	}

	/**
	 * Accepts or refuses one transaction result. Migration and sync records are accepted without
	 * checks. Others must echo our identifier with a valid signature over their adjustments, and
	 * purchases are then audited. On acceptance the stored record is deleted and its checkpoint
	 * becomes the last synced one.
	 */
	final boolean processTransactionResponse(JSONObject responseJson, JSONObject virtualTransactionJSON, TransactionRecord transactionRecord) {
	    if (virtualTransactionJSON != null) {
	    	// Migration and sync records take the same acceptance steps as below, just without
	    	// verification.
	    	if (transactionRecord.isMigration() || transactionRecord.isSync()) {
	    		// no verification or auditing during migration or sync transactions
		        EconomyTrackHelper.logVirtualTransactionSuccess();
		        LocalStorage.getInstance().deleteTransactionRecord(transactionRecord.getTransactionIdentifier());
		        EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(transactionRecord.getCheckpoint());
		        return true;
	    	}
	    	// verify the transaction
	        String vtxId = virtualTransactionJSON.optString("transaction_identifier");
	        List<AccountAdjustmentRecord> currencyRecords = Item.parseCurrencyAdjustments(
	                virtualTransactionJSON.optJSONArray("virtual_currency_adjustments"));

	        List<AccountAdjustmentRecord> goodRecords = Item.parseGoodAdjustments(
	                virtualTransactionJSON.optJSONArray("good_adjustments"),
	                virtualTransactionJSON.optJSONArray("good_adjustment_expiries"));

	        String vtxSignature = virtualTransactionJSON.optString("transaction_verification_signature");

	        // false selects the virtual-transaction tracking category in verifyTransaction.
	        if (!verifyTransaction(transactionRecord.getTransactionIdentifier(), vtxId, currencyRecords, goodRecords, vtxSignature, false)) {
	            EconomyTrackHelper.logSignatureError("virtualTransaction");

	            return false;
	        }

	        // compare our adjustments to the server's
	        if (transactionRecord.isPurchase()) {
	            // Only purchases are audited, because the server derives their adjustments from
	            // the catalog. Gifts and plain adjustment transactions are not audited.
	            auditLocalAdjustments(transactionRecord, virtualTransactionJSON);
	        }
	    }

	    EconomyTrackHelper.logVirtualTransactionSuccess();

	    // Deleting the stored record prevents it being reloaded as pending by start; the in-memory
	    // queue entry is removed later by the finished-sending methods.
	    LocalStorage.getInstance().deleteTransactionRecord(transactionRecord.getTransactionIdentifier());
	    EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(transactionRecord.getCheckpoint());
	    return true;
	}

	/**
	 * Gathers every incurred and queued record plus the given failures and deletes them all from
	 * storage. The in-memory collections are then emptied.
	 */
	private void purgeUnfinishedTransactions(List<TransactionRecord> failedTransactions) {
	    List<TransactionRecord> allTransactions = new ArrayList<TransactionRecord>();
	    transactionLock.lock();
	    try{
	    	allTransactions.addAll(mIncurredTransactionRecords.values());
	    	allTransactions.addAll(mTransactionQueue);
	    } finally {
			transactionLock.unlock();
		}
	    // Storage deletes run outside the lock, so storage calls do not hold it.
	    allTransactions.addAll(failedTransactions);
	    for (TransactionRecord record : allTransactions) {
	        LocalStorage.getInstance().deleteTransactionRecord(record.getTransactionIdentifier());
	    }
	    // Clearing after the deletes keeps records in memory until storage no longer holds them.
	    transactionLock.lock();
	    try{
	    	mIncurredTransactionRecords.clear();
	    	mTransactionQueue.clear();
	    } finally {
			transactionLock.unlock();
		}
	}
	
	/**
	 * Removes one-to-one matching pairs from both lists. Each element of list1 cancels at most one
	 * equal element of list2. For example, list1 [+5 gold, +5 gold] and list2 [+5 gold] leave one
	 * +5 gold in list1 and list2 empty.
	 */
	private void removeMatches(List<AccountAdjustmentRecord> list1, List<AccountAdjustmentRecord> list2) {
		// Walking list1 from the end keeps the remaining lower indices valid after a removal.
		for (int i1 = list1.size() - 1; i1 >= 0; i1--) {
			for (int i2 = 0; i2 < list2.size(); i2++) {
				if (EqualsUtils.areEqual(list1.get(i1), list2.get(i2))) {
					list1.remove(i1);
					list2.remove(i2);
					break;
				}
			}
		}
	}

	
	/**
	 * An identifier that has already been committed, incurred or discarded is no longer in the
	 * ongoing map and fails here with IllegalArgumentException.
	 */
	private void throwIfInvalidId(String id) {
		transactionLock.lock();
	    try{
	    	if (!mOngoingTransactions.containsKey(id)) {
				throw new IllegalArgumentException("No ongoing transaction found with id " + id + ". Did you already commit it?");
	    	}
	    } finally {
			transactionLock.unlock();
		}
	}

			
	/**
	 * The contains check relies on TransactionRecord equality and keeps a record from being queued
	 * twice, for example when start reloads pending records that are already queued.
	 */
	void addTransactionToQueue(TransactionRecord transactionRecord) {
		transactionLock.lock();
	    try{
	    	if (!mTransactionQueue.contains(transactionRecord)) {
				mTransactionQueue.add(transactionRecord);
	    	}
	    } finally {
			transactionLock.unlock();
		}
	}

	/**
	 * Replays all incurred and queued records with nothing excluded.
	 */
	public void applyLocalTransactions(PlayerData playerData) {
		applyLocalTransactions(playerData, new HashSet<String>());
	}
	
	/**
	 * Convenience for excluding the single record the server has just confirmed.
	 */
	public void applyLocalTransactions(PlayerData playerData, String excludeTransactionId) {
		Set<String> excludeSet = new HashSet<String>();
		excludeSet.add(excludeTransactionId);
		applyLocalTransactions(playerData, excludeSet);
	}
	
	/**
	 * Replays unconfirmed local work onto server-supplied player data so displayed balances
	 * include it. The records are snapshotted under the lock and replayed outside it: incurred
	 * ones in map order first, then queued ones in commit order.
	 */
	public void applyLocalTransactions(PlayerData playerData, Set<String> excludeTransactionIds) {
	    List<TransactionRecord> allTransactionRecords = new ArrayList<TransactionRecord>();
	    transactionLock.lock();
	    try{
	    	allTransactionRecords.addAll(mIncurredTransactionRecords.values());
	    	allTransactionRecords.addAll(mTransactionQueue);
	    } finally {
			transactionLock.unlock();
		}
		for (TransactionRecord record : allTransactionRecords)
		{
            // A null set excludes nothing.
            if (excludeTransactionIds != null && excludeTransactionIds.contains(record.getTransactionIdentifier())) {
                continue;
            }

            // Migration and sync records carry absolute values instead of deltas.
            boolean set = record.isMigration() || record.isSync();

            if (set) {
                // Clearing drops everything applied so far, including effects of earlier records
                // in this replay, before the absolute values are written.
                playerData.clear();
            }

			for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
				if (set) {
	                if (adjustment.isCurrencyAdjustment()) {
	                    int currencyOrdinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode());
	                    long newBalance = adjustment.getAmountPlusOrMinus();
	                    playerData.setBalance(currencyOrdinal, newBalance);
	                } else {
	                    // A zero duration is a plain count; otherwise the good gets an expiry
	                    // time.
	                    if (adjustment.getDuration() == 0) {
	                        long newQuantity = adjustment.getAmountPlusOrMinus();
	                        playerData.setInventory(adjustment.getCode(), newQuantity);
	                    } else {
	                        // The expiry is the record date's millisecond time plus the duration
	                        // as stored, so it is fixed to when the transaction happened.
	                        Date newExpiration = new Date(adjustment.getDuration() + record.getDate().getTime());
	                        playerData.setExpiringInventory(adjustment.getCode(), newExpiration);
	                    }
	                }
	            } else {
					// Ordinary records add their signed amounts to the current balance and
					// inventory.
					if (adjustment.isCurrencyAdjustment()) {
		                long amountAdjustment = adjustment.getAmountPlusOrMinus();
		                int currencyOrdinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode());
		                playerData.adjustBalance(currencyOrdinal, amountAdjustment);
	                } else {
	                	if (adjustment.getDuration() == 0) {
		                    long amountAdjustment = adjustment.getAmountPlusOrMinus();
		                    playerData.adjustInventory(adjustment.getCode(), amountAdjustment);
	                	} else {
	                		// Expiring goods are extended relative to the current server time
	                		// rather than the record date.
	                		long expiryAdjustment = adjustment.getDuration();
	                		playerData.adjustExpiringInventory(adjustment.getCode(), expiryAdjustment, EconomyManager.getSharedManager().getServerTime().getTime());
	                	}
	                }
				}
            }
		}
	}
	
	/**
	 * Same as beginTransaction(String,int,int) except that true is passed as the final argument to
	 * EconomyTransaction.beginTransaction. The transaction stays registered until it is incurred,
	 * committed or discarded.
	 */
	public EconomyTransaction beginSetTransaction(String reason, int track, int continuity) {
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		transaction.beginTransaction(null, reason, track, continuity, null, null, false, true);
		
		// put the transaction in our pending set
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}

		return transaction;
	}

	/**
	 * Registers the new transaction under its own identifier so that the id-based methods can
	 * reach it.
	 */
	public EconomyTransaction beginTransaction(String reason, int track, int continuity) {
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		transaction.beginTransaction(null, reason, track, continuity, null, null, false, false);

		// put the transaction in our pending set
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}

		return transaction;
	}
	
	/**
	 * Refuses a duplicate caller-supplied identifier by returning false before anything is
	 * created. Otherwise the identifier is recorded in storage after the transaction is
	 * registered, so a later call with the same value is refused.
	 */
	public boolean beginTransaction(String distinctIdentifier, String reason, int track, int continuity) {
		if (!LocalStorage.getInstance().isTransactionIdentifierDistinct(distinctIdentifier) ) {
			EconomyLog.i(LOG_TAG, "Duplicate Transaction Identifier for Virtual Transaction detected");
			return false;
		}
		// The pool builds the transaction from the caller's identifier instead of generating one.
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction( distinctIdentifier );
		transaction.beginTransaction(null, reason, track, continuity, null, null, false, false);

		// put the transaction in our pending set
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}
		// Recorded only on success, so a refused call leaves storage unchanged.
		LocalStorage.getInstance().insertDistinctTransactionIdentifier(distinctIdentifier);
		return true;
	}
	
	/**
	 * Passes the receiver and true for the seventh argument to mark the transaction as a transfer.
	 */
	public EconomyTransaction beginTransferTransaction(String reason, int track, int continuity,
			Economy.Snid receiverSnid, String receiverZid) {
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		transaction.beginTransaction(null, reason, track, continuity, receiverSnid, receiverZid, true, false);

		// put the transaction in our pending set
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}

		return transaction;
	}
	
	/**
	 * Returns the first shortfall found or null when every debit is covered. Grants are skipped,
	 * and the config can allow negative balances or goods. For example, a 50 gold balance with a
	 * 60 gold debit gives 50-60 < 0, which returns InsufficientCurrency.
	 */
	public EconomyErrorCode checkBalance(TransactionRecord transactionRecord) {
	    for (AccountAdjustmentRecord adjustmentRecord : transactionRecord.getAdjustmentRecords()) {
	        if (adjustmentRecord.isGrant()) {
	            continue;
	        }

	        if (adjustmentRecord.isCurrencyAdjustment()) {

	            // When negative balances are allowed, currency debits are never checked, while
	            // goods may still be.
	            if (EconomyConfiguration.sharedConfiguration().getGameConfig().allowNegativeBalances()) continue;

	            long currentBalance = EconomyManager.getSharedManager().getVirtualBalance(adjustmentRecord.getCode());
	            // Compares against current totals, not the running total across several debits of
	            // the same code in this record.
	            if (currentBalance - adjustmentRecord.getAmount() < 0) {
	                return EconomyErrorCode.InsufficientCurrency;
	            }
	        } else {

	            if (EconomyConfiguration.sharedConfiguration().getGameConfig().allowNegativeGoods()) continue;

	            long quantity = EconomyManager.getSharedManager().getQuantityInInventory(adjustmentRecord.getCode());
	            if (quantity - adjustmentRecord.getAmount() < 0) {
	                return EconomyErrorCode.InsufficientGoods;
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Checks affordability of an item without registering anything. A throwaway transaction is
	 * prepared, checked and returned to the pool. A non-positive quantity throws, and a null
	 * currency code is accepted only for rewards, free purchasables or subscriptions, spends and
	 * exchanges.
	 */
	public boolean checkBalance(Item item, String currencyCode, int quantity) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}

		if (currencyCode == null) {
			// Rewards cost nothing, so they pass without a check.
			if (item.getStereotype() == Item.Stereotype.REWARD) {
				return true;
			}
			if ((item.getStereotype() == Item.Stereotype.PURCHASABLE ||
					item.getStereotype() == Item.Stereotype.SUBSCRIPTION) && item.isFree()) {
				return true;
			}
			if (item.getStereotype() != Item.Stereotype.SPEND && item.getStereotype() != Item.Stereotype.EXCHANGE) {
				throw new IllegalArgumentException("Check balance expected an item with stereotype Spend or Exchange");
			}
		} else {
			validateCurrencyCode(currencyCode);
		}

		// A currency code is dropped for items other than purchasables and subscriptions, so for
		// example a spend item is checked by its own adjustments even if a code was passed.
		if (currencyCode != null && item.getStereotype() != Item.Stereotype.PURCHASABLE && item.getStereotype() != Item.Stereotype.SUBSCRIPTION) {
			currencyCode = null;
		}

		// The pooled transaction is never placed in the ongoing map, so id lookups cannot reach
		// it.
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		transaction.prepareVirtualTransaction(item, (currencyCode != null ? item.getVirtualPrice(currencyCode) : null), quantity, -1, -1, null);
		boolean success = transaction.checkBalance();
		EconomyTransactionPool.recycle(transaction);
		return success;
	}
	
	/**
	 * Throws for an unknown id; otherwise delegates to the registered transaction.
	 */
	public boolean checkBalance(String id) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		return transaction.checkBalance();
	}
	
	/**
	 * Rebuilds the signed text from server-reported adjustments and compares it with the server's
	 * signature. Currencies come in the order of the cached currency list, using the first
	 * matching adjustment or 0. Goods come in list order. For example, currencies [gold, gem] with
	 * gem -5 and no goods give "tx1---0,-5---".
	 */
	public boolean checkTransactionSignature(String transactionIdentifier,
			List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments, String signature) {
		boolean verified = false;

		// The game config can turn verification off entirely, in which case every signature is
		// accepted.
		if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
			verified = true;
		} else {
			StringBuilder literalBuilder = new StringBuilder();
			List<Currency> currencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies();
			EconomyLog.i(LOG_TAG, "virtual currencies are " + currencies);
			EconomyLog.i(LOG_TAG, "virtual currencies size are " + currencies.size());
			// The same currency can appear only once in the literal; a second adjustment for it in
			// the server list is ignored by the break.
			for (int i=0; i<currencies.size(); i++) {
				if (i != 0) {
					literalBuilder.append(",");
				}
				boolean explicitlyAdjusted = false;
				// Codes that are not in the cached currency list never appear in the literal.
				for (AccountAdjustmentRecord adjustment : currencyAdjustments) {
					if (adjustment.getCode().equals(currencies.get(i).getCode())) {
						literalBuilder.append(adjustment.getAmountPlusOrMinus());
						explicitlyAdjusted = true;
						break;
					}
				}
				if (!explicitlyAdjusted) {
					literalBuilder.append("0");
				}
			}
			literalBuilder.append("---");
	        boolean processedFirstGood = true;
			// Goods are taken in the order the server listed them; unlike
			// addAdjustmentsToJSONObject there is no de-duplication by code.
			for (AccountAdjustmentRecord adjustment : goodAdjustments) {
				String key = adjustment.getCode();
				long qty = adjustment.getAmountPlusOrMinus();
				long expiry = adjustment.getDuration();

				// when no expiry, we set it to qty. Note if the deposit was 0 for a good, then expiry will be 0 still for that good
                if (expiry<=0) {
                	expiry=qty;
                }

		        if (!processedFirstGood) {
		        	literalBuilder.append(",");
		        }

		        literalBuilder.append(key)
		                .append(",")
		                .append(expiry);
		        processedFirstGood = false;
			}

			// The verified text is identifier---literal with no date, unlike the digests this
			// class sends.
			verified = encodeReceipt(transactionIdentifier+
									 "---"+
									 literalBuilder.toString()).equals(signature);
		}

		return verified;
	}

	/**
	 * Empties only the in-memory collections; stored records remain and start can reload them.
	 */
	public void clear() {
		EconomyLog.w(LOG_TAG, "Transaction Manager clear");
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.clear();
	    	mIncurredTransactionRecords.clear();
	    	mTransactionQueue.clear();
	    } finally {
			transactionLock.unlock();
		}
	}
	
	/**
	 * Commits on a new thread, so this returns before anything is queued. Incurred records with a
	 * checkpoint at or below the given one are moved to the queue in checkpoint-then-date order.
	 * Their stored status is updated, and a send starts unless batching holds it back.
	 */
	public void commitIncurredTransactions(final int checkpoint, boolean includeTrace) {
		if (includeTrace) {
			EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.GENERAL);
		}
		
		// Runs off the caller's thread because it touches storage and may start a network send.
		Thread commitThread = new Thread(new Runnable() {
			public void run() {

				// get all transactions that match our checkpoint, ordered FIFO
				List<TransactionRecord> toBeCommitted = new ArrayList<TransactionRecord>();

				transactionLock.lock();
			    try{
			    	// Selection and removal are separate loops, so the map is not modified while
			    	// it is being iterated.
			    	for (TransactionRecord record : mIncurredTransactionRecords.values()) {
			    		if (record.getCheckpoint() <= checkpoint) {
			    			toBeCommitted.add(record);
			    		}
			    	}
			    	// Orders by checkpoint ascending, and by date within the same checkpoint. For
			    	// example, checkpoint 1 comes before checkpoint 2 even if it is newer.
			    	Collections.sort(toBeCommitted, new Comparator<Object>() {
				        public int compare(Object object1, Object object2) {
				        	TransactionRecord record1 = (TransactionRecord)object1;
				        	TransactionRecord record2 = (TransactionRecord)object2;
							
				        	// Equal checkpoints fall back to date order; identical dates compare
				        	// as 0, and the stable sort keeps their map order.
				        	if (record1.getCheckpoint() == record2.getCheckpoint()) {

					        	if (record1.getDate().before(record2.getDate())) {
									return -1;
								} else {
									return record1.getDate().after(record2.getDate()) ? 1 : 0;
									}
							} else {
								// Equal checkpoints were handled above, so this branch only ever
								// sees unequal values.
								return record1.getCheckpoint() >= record2.getCheckpoint() ? 1 : -1;
							}
				        }
			    	});

			    	// for each one, mark ready and add to queue
			    	for (TransactionRecord record : toBeCommitted) {
			    		// Marked PENDING before queueing, matching the status start uses to reload
			    		// queued records.
			    		record.setStatus(TransactionRecord.Status.PENDING);
			    		addTransactionToQueue(record);
			    		transactionCommitted(record.getTransactionIdentifier());
			    	}

			    } finally {
					transactionLock.unlock();
				}
				
				// commit to the database
				LocalStorage.getInstance().updateIncurredTransactionsStatus(checkpoint);

				// send now unless batching is on and the queue is below the send trigger
				transactionLock.lock();
			    try{
			    	// Without batching every commit sends at once. With batching and a trigger of
			    	// 10, for example, a queue of 4 waits.
			    	if (!EconomyConfiguration.sharedConfiguration().getGameConfig().batchVirtualTransactions() ||
			    			mTransactionQueue.size() >= mTransactionQueueSendTrigger) {
						sendTransactionsToServer();
					}
				} finally {
					transactionLock.unlock();
				}
			}
		});
		commitThread.start();
	}
	
	
	/**
	 * Throws for an unknown id; otherwise the registered transaction performs its own commit.
	 */
	public void commitTransaction(String id) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.commitTransaction();
	}
	
	/**
	 * Converts a code-to-amount map into a list indexed by currency ordinal, with every slot
	 * starting at 0. Codes with ordinal -1 are ignored. For example, {gem:5} over currencies
	 * [gold, gem] yields [0, 5].
	 */
	public List<Long> convertToBalancesArray(Map<String, Long> currencyBalances) {
	    List<Long> balances = new ArrayList<Long>(LocalStorage.getInstance().getInMemoryCache().getCurrencies().size());
	    for (int i=0; i<LocalStorage.getInstance().getInMemoryCache().getCurrencies().size(); i++) {
	        balances.add((long) 0);
	    }

	    for (String code : currencyBalances.keySet()) {
	        Long value = currencyBalances.get(code);
	        int ordinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(code);
	        // -1 is the ordinal returned for a code the cache does not know.
	        if (ordinal != -1) {
	            balances.set(ordinal, value);
	        }
	    }

	    return balances;
	}

	
	/**
	 * Validates that the item is an exchange with a positive quantity, then runs the whole
	 * transaction at once. The transaction is registered before createVirtualTransaction and
	 * recycled right after it, and only the identifier is returned.
	 */
	public String exchangeVirtual(Item item, int quantity, int track, int continuity, Reason reason) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		if (item.getStereotype() != Item.Stereotype.EXCHANGE) {
			throw new IllegalArgumentException("item's stereotype must be exchange");
		}

		// The identifier is read before recycling so it survives the pool reusing the object.
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}
		// No price is passed; exchange costs come from the item itself.
		transaction.createVirtualTransaction(item, null, quantity, track, continuity, reason);
		String id = transaction.getTransactionIdentifier();
		EconomyTransactionPool.recycle(transaction);
		return id;
	}
	
	/**
	 * false only clears the sending flag, so the record stays at the head of the queue and nothing
	 * is resent until another trigger. true removes the record and immediately sends the next one.
	 */
	public void finishedSendingTransaction(TransactionRecord transactionRecord, boolean success) {
		if(success)
		{
			transactionLock.lock();
		    try{
		    	mTransactionQueue.remove(transactionRecord);
		    } finally {
				transactionLock.unlock();
			}
		}
		// Cleared after the removal so that a new send sees the updated queue.
		transactionLock.lock();
	    try{
	    	mIsSendingTransaction = false;
	    } finally {
			transactionLock.unlock();
		}

        // Continue to send transactions only if the last transaction was successful.
        if (success) {
            sendTransactionsToServer();
        }
	}

	/**
	 * Removes the confirmed records, clears the sending flag and notifies the listener for each
	 * record.
	 */
	public void finishedSendingTransactions(List<TransactionRecord> transactions) {
	    transactionLock.lock();
	    try {
		    for (TransactionRecord tx : transactions) {
			    	mTransactionQueue.remove(tx);
		    }
		} finally {
			transactionLock.unlock();
		}
	    transactionLock.lock();
	    try {
	    	mIsSendingTransaction = false;
	    } finally {
			transactionLock.unlock();
		}
	    // Listeners are notified after the flag is cleared, so a send started from a callback is
	    // not blocked.
	    processSuccessfulTransactions(transactions);
		// the next batch is not sent from here
	}
	
	/**
	 * Chooses the digest form that matches the request body. Gifts and purchases use the item sku;
	 * everything else uses the adjustment literal.
	 */
	public String getEconomyDigestForVirtualTransaction( TransactionRecord transaction) {
		String economyDigest = null;

		// Must agree with the branch in getTransactionRecordAsJSONObject so the server recomputes
		// the same text.
		if (transaction.isGift() || transaction.isPurchase()) {
			economyDigest = getEconomyDigestForVirtualTransactionWithItem(transaction);
		} else {
			try {
				String literal = addAdjustmentsToJSONObject(transaction, null);
				economyDigest = getEconomyDigestForVirtualTransactionWithoutItem(transaction, literal);
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}

		return economyDigest;
	}

	/**
	 * Throws for an unknown id; otherwise grants a counted good on the registered transaction.
	 */
	public void grantGood(String id, String code, int qty) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.grantGood(code, qty);
	}
	
	public void grantGoodForDuration(String id, String code, long duration) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.grantGoodForDuration(code, duration);
	}
	public void grantVirtualCurrency(String id, String code, long amount) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.grantVirtualCurrency(code, amount);
	}
	
	/**
	 * True only while the id is begun and not yet incurred, committed or discarded.
	 */
	public boolean hasActiveTransaction(String id) {
		transactionLock.lock();
	    try{
	    	return mOngoingTransactions.containsKey(id);
	    } finally {
			transactionLock.unlock();
		}
	}

	/**
	 * True while any record is incurred or queued; ongoing transactions are not counted.
	 */
	public boolean hasTransactions() {
	    transactionLock.lock();
	    try {
	        if (mIncurredTransactionRecords.isEmpty() && mTransactionQueue.isEmpty()) {
	            return false;
	        }
	        return true;
	    } finally {
	    	transactionLock.unlock();
	    }
	}
	
	/**
	 * Throws for an unknown id. The transaction then incurs itself, and transactionIncurred moves
	 * its record out of the ongoing map.
	 */
	public void incurTransaction(String id) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.incurTransaction();
	}
	
	/**
	 * Read under the lock so callers see the value set by the sending thread.
	 */
	boolean isSendingTransactionToServer() { 
		transactionLock.lock();
	    try{
	    	return mIsSendingTransaction;
	    } finally {
			transactionLock.unlock();
		}
	}
	
	/**
	 * Stops new sends only; a request already in flight completes normally.
	 */
	void pauseSendingTransactions() {
		EconomyLog.i(LOG_TAG, "Pause sending transactions.");

		transactionLock.lock();
	    try{
	    	mPauseSendingTransactions = true;
	    } finally {
			transactionLock.unlock();
		}
	}
	

	/**
	 * Periodic retry pass driven from stored statuses. Each stored processed real-money purchase
	 * goes to the listener's handlePurchase on its own thread. If a storefront exists, at most one
	 * pending, one finished and one failed real purchase are handed to it per call. Finally the
	 * virtual queue is sent.
	 */
	public void periodicSender() {
		//Resend transactions by status.
		List<TransactionRecord> allProcessedTransactionRecords = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PROCESSED);
		EconomyLog.i(LOG_TAG, "handle processed transactions : "+allProcessedTransactionRecords.size());
		for(TransactionRecord record:allProcessedTransactionRecords)
		{
			// Only real-money records with a purchase attached are reported; virtual records are
			// handled by the send queue.
			if (record.isRealPurchase() && record.getPurchase() != null)
			{
				Thread reportThread = new Thread(new Runnable() {
					public void run() {
						// Each report runs on its own thread, so this loop does not wait for
						// listener work.
						EconomyManager.getSharedManager().getPrimaryListener().handlePurchase((RealMoneyPurchase)record.getPurchase(),record.getEconomyDigest(),null);
					}
				});
				reportThread.start();
			}
		}

		// Without a storefront, pending, finished and failed real purchases are left for a later
		// call.
		if (EconomyManager.getSharedManager().getStoreFront() != null)
		{
			List<TransactionRecord> allPendingTransactionRecords = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING);
			EconomyLog.i(LOG_TAG, "handle pending transactions : "+allPendingTransactionRecords.size());
			for(TransactionRecord record:allPendingTransactionRecords)
			{
				if (record.isRealPurchase() && record.getPurchase() != null)
				{
					Thread reportThread = new Thread(new Runnable() {
						public void run() {
							EconomyManager.getSharedManager().getStoreFront().createPurchase((RealMoneyPurchase)record.getPurchase(), record.getTransactionIdentifier());
						}
					});
					reportThread.start();
					// Only the first pending real purchase is resubmitted per call; the rest wait
					// for later calls.
					break;
				}
			}

			List<TransactionRecord> allFinishedTransactionRecords = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.FINISHED);
			EconomyLog.i(LOG_TAG, "handle finished transactions : "+allFinishedTransactionRecords.size());
			for(TransactionRecord record:allFinishedTransactionRecords)
			{
				if (record.isRealPurchase() && record.getPurchase() != null)
				{
					Thread reportThread = new Thread(new Runnable() {
						public void run() {
							EconomyManager.getSharedManager().getStoreFront().reconcileFinishedPurchase((RealMoneyPurchase)record.getPurchase());
						}
					});
					reportThread.start();
					break;
				}
			}
			List<TransactionRecord> allFailedTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.FAILED);
			EconomyLog.i(LOG_TAG, "handle failed transactions : "+allFailedTransactions.size());
			for(TransactionRecord record:allFailedTransactions)
			{
				if (record.isRealPurchase() && record.getPurchase() != null)
				{
					Thread reportThread = new Thread(new Runnable() {
						public void run() {
							EconomyManager.getSharedManager().getStoreFront().recordFailedPurchase((RealMoneyPurchase)record.getPurchase());
						}
					});
					reportThread.start();
					break;
				}
			}
		}
		
		// Runs on every call, so the queue is flushed even when batching held it back.
		sendTransactionsToServer();
	}

	/**
	 * Same flow as exchangeVirtual, but for purchasable or subscription items priced in the given
	 * currency. Free items skip currency validation and may pass a code with no price.
	 */
	public String purchaseVirtual(Item item, String currencyCode, int quantity, int track, int continuity, Reason reason) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		if (item.getStereotype() != Item.Stereotype.PURCHASABLE && item.getStereotype() != Item.Stereotype.SUBSCRIPTION) {
			throw new IllegalArgumentException("item's stereotype must be purchasable or subscription");
		}

		// Paid items need a currency known to the cache; an unknown or null code throws
		// IllegalArgumentException.
		if (!item.isFree()) {
			validateCurrencyCode(currencyCode);
		}

		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}
		// The price is looked up by code, so the transaction is charged in the currency the caller
		// chose.
		transaction.createVirtualTransaction(item, item.getVirtualPrice(currencyCode), quantity, track, continuity, reason);
		String id = transaction.getTransactionIdentifier();
		EconomyTransactionPool.recycle(transaction);
		return id;
	}
	
	/**
	 * Always requires a valid currency code, even for free items. The price is resolved before
	 * registration, and the gift is then built for the given receiver.
	 */
	public String purchaseVirtualGift(Item item, String currencyCode, int quantity, int track, int continuity, Economy.Snid receiverSnid, String receiverZid) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}

		validateCurrencyCode(currencyCode);

		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		// Resolved before registration, so an exception from the lookup leaves nothing in the
		// ongoing map.
		Price price = item.getVirtualPrice(currencyCode);
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}
		transaction.purchaseVirtualGift(item, price, quantity, track, continuity, receiverSnid, receiverZid);
		String id = transaction.getTransactionIdentifier();
		EconomyTransactionPool.recycle(transaction);
		return id;
	}
	
	/**
	 * Throws for an unknown id; otherwise debits currency on the registered transaction.
	 */
	public void reduceVirtualCurrency(String id, String code, long amount) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.reduceVirtualCurrency(code, amount);
	}
	
	/**
	 * Throws for an unknown id; otherwise removes goods on the registered transaction.
	 */
	public void removeGood(String id, String code, int qty) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.removeGood(code, qty);
	}
	
	/**
	 * Same flow as exchangeVirtual, restricted to reward items.
	 */
	public String rewardVirtual(Item item, int quantity, int track, int continuity, Reason reason) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		if (item.getStereotype() != Item.Stereotype.REWARD) {
			throw new IllegalArgumentException("item's stereotype must be reward");
		}

		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}
		transaction.createVirtualTransaction(item, null, quantity, track, continuity, reason);
		String id = transaction.getTransactionIdentifier();
		EconomyTransactionPool.recycle(transaction);
		return id;
	}
			
			
	/**
	 * Sends the head of the queue. Under the lock it checks every reason not to send, sets the
	 * sending flag and copies up to the batch cap. The request itself is built and posted outside
	 * the lock, and the response callbacks clear the flag.
	 */
	void sendTransactionsToServer() {
		// When the config suppresses virtual transactions, nothing is ever sent and the queue
		// keeps growing.
		if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSuppressVirtualTransactions()) {
			return;
		}

		// do not send another transaction now if mIsSendingTransaction is true. Wait until we are past the first one.
		// we need to make sure that mIsSendingTransaction is false AFTER we send the last transaction, not just on success.
		List<TransactionRecord> batchTransactionList;
		transactionLock.lock();
	    try{
	    	// A request is already outstanding; its completion resumes sending on success.
	    	if (mIsSendingTransaction) {
	    		return;
	    	}
	    	// Paused sends are logged with the queue size but otherwise skipped.
	    	if (mPauseSendingTransactions) {
				EconomyLog.i(LOG_TAG, "transaction sending is paused (" + mTransactionQueue.size() + ")");
	    		return;
	    	}
			EconomyLog.i(LOG_TAG, "Sending transactions to server (" + mTransactionQueue.size() + ")");

	    	// No server zid yet means startup has not finished, so startup is retried instead of
	    	// sending.
	    	if (EconomyManager.getSharedManager().getServerZid() == null) {
	    		// have not started yet
				EconomyLog.i(LOG_TAG, "Have not started yet.  Try to start up again");
	    		EconomyManager.getSharedManager().retryStartup(null);
	    		return;
	    	}

	    	// Checked before setting the flag, so an empty queue never leaves the flag stuck on.
	    	if (mTransactionQueue.size() == 0) {
	    		return; // nothing to send
	    	}
	    	mIsSendingTransaction = true;
	    	// The batch is the first min(queue size, cap) records. For example, a queue of 7 with
	    	// a cap of 5 sends 5.
	    	int batchSize = mTransactionQueue.size() > mTransactionMaxBatchSize ? mTransactionMaxBatchSize : mTransactionQueue.size();
	    	batchTransactionList =  new ArrayList<TransactionRecord>(mTransactionQueue.subList(0, batchSize));
	    } finally {
			transactionLock.unlock();
		}
			
    	// A lone record uses the single-transaction endpoint even when batching is on.
    	if( batchTransactionList.size()!=1 && EconomyConfiguration.sharedConfiguration().getGameConfig().batchVirtualTransactions())
    	{
    		// Lets the response handler find each sent record by the identifier the server echoes.
    		final Map<String, TransactionRecord> recordMap = new HashMap<String, TransactionRecord>();
    		// Failures that affect the whole batch are reported against this first record.
    		final TransactionRecord firstRecord = batchTransactionList.get(0);
    		
    		for (TransactionRecord transactionRecord : batchTransactionList ) {	
    			recordMap.put(transactionRecord.getTransactionIdentifier(), transactionRecord);
    		}
    		
    		List<TransactionRecord> batchListCopy = new ArrayList<TransactionRecord>(batchTransactionList);
    		
    		final JSONArray multipleTransactionArray = new JSONArray();
    		
    		for (TransactionRecord transactionRecord : batchListCopy ) {	
        		JSONObject trxRequest = getTransactionRecordAsJSONObject(transactionRecord);
    			multipleTransactionArray.put(trxRequest);
    		}
    		
    		// The whole batch goes out as one JSON array in queue order.
    		RemoteService.getInstance().createVirtualTransactions(multipleTransactionArray, new RemoteRequestListener() {
    			
    			@Override
    			public void onError(int errorCode, String errorMessage, JSONObject errorResponse) {
    				try {
	    				// An error body may still contain per-transaction results inside its data
	    				// string, which are then processed like a success.
	    				JSONObject responseJson = getDataFromError(errorResponse);
	    				if (responseJson == null) {
	    					// Without decoded data the entire batch stays queued and only the flag
	    					// is cleared.
	    					finishedSendingTransaction(firstRecord, false);
	    					processTemporaryTransactionFailure(firstRecord, errorMessage);
	    				} else {
	    						processMultipleTransactionResponse(responseJson, firstRecord, recordMap);
	    				}
    				} catch (JSONException ex) {
    					// bad JSON came back... treat this as a temporary failure
    					EconomyLog.e(LOG_TAG, "Could not parse multiple transaction error response" + ex);
    					finishedSendingTransaction(firstRecord,  false);
    					processTemporaryTransactionFailure(firstRecord, errorMessage);
    				}
    			}
    			
    			@Override
    			public void onSuccess(JSONObject responseJson) {
    				// Partial successes are handled inside processMultipleTransactionResponse.
    				processMultipleTransactionResponse(responseJson, firstRecord, recordMap);
    			}
    		});	
    		
    	}
    	else
    	{
    		// Only one record is sent even if more are queued; the rest go out as each send
    		// succeeds.
    		final TransactionRecord transactionRecord = batchTransactionList.get(0);
    		
    		JSONObject transactionJSON = getTransactionRecordAsJSONObject(transactionRecord);
    		
    		RemoteService.getInstance().createVirtualTransaction(transactionJSON,  new RemoteRequestListener() {
    			@Override
    			public void onError(int errorCode, String errorMessage,	JSONObject errorResponse) {
    				try {
	    				// getDataFromError may throw, which skips straight to the
	    				// temporary-failure path.
	    				JSONObject responseJson = getDataFromError(errorResponse);
						// The flag is cleared before error processing, so a rejection purge is not
						// followed by an immediate resend.
						finishedSendingTransaction(transactionRecord, false);
	    				processTransactionErrorResponse(errorCode, errorMessage, responseJson, transactionRecord);
    				} catch (JSONException ex) {
    					// bad JSON came back... treat this as a temporary failure
    					EconomyLog.e(LOG_TAG, "Could not parse transaction error response" + ex);
    					finishedSendingTransaction(transactionRecord, false);
    					processTemporaryTransactionFailure(transactionRecord, errorMessage);
    				}
    			}

    			@Override
    			public void onSuccess(JSONObject responseJson) {
    				// The returned player data must pass its signature check before anything from
    				// this reply is used.
    				JSONObject playerDataJson = responseJson.optJSONObject("player");
    				PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerDataJson);

    				// verify that the player data checksum is valid before we trust it.
    				if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
    					EconomyTrackHelper.logSignatureError("playerData");
    					finishedSendingTransaction(transactionRecord, false);
    					processTemporaryTransactionFailure(transactionRecord, "Invalid signature on player data");
    					return;
    				}

    				// process the returned virtual transaction
    				JSONObject virtualTransactionJSON = responseJson.optJSONObject("virtual_transaction");

    				// The transaction's own signature and identifier must also verify before
    				// player data is stored.
    				if (processTransactionResponse(responseJson, virtualTransactionJSON, transactionRecord)) {
    					// This record is excluded because the server data already includes it
    					// while it is still queued; replaying it would apply it twice.
    					applyLocalTransactions(playerData, transactionRecord.getTransactionIdentifier());
        				LocalStorage.getInstance().setPlayerData(playerData);

    					// Removes the record and sends the next one before listeners are told of
    					// this success.
    					finishedSendingTransaction(transactionRecord, true);
    					processSuccessfulTransaction(transactionRecord);
        			} else {
    					// A bad signature leaves the record queued for a later resend.
    					finishedSendingTransaction(transactionRecord, false);
    					processTemporaryTransactionFailure(transactionRecord, "Invalid signature on transaction");
        			}
    			}
    		});
    	}
	}
	
	
	
	/**
	 * Same flow as exchangeVirtual, restricted to spend items.
	 */
	String spendVirtual(Item item, int quantity, int track, int continuity, Reason reason) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		if (item.getStereotype() != Item.Stereotype.SPEND) {
			throw new IllegalArgumentException("item's stereotype must be spend");
		}
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();

		transactionLock.lock();
	    try{
	    	mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
	    } finally {
			transactionLock.unlock();
		}

		transaction.createVirtualTransaction(item, null, quantity, track, continuity, reason);
		String id = transaction.getTransactionIdentifier();

		EconomyTransactionPool.recycle(transaction);
		return id;
	}
	
	/**
	 * Loads incurred and pending records from storage into memory. A non-empty incurred map means
	 * start has already run, so it returns early. If storage holds no incurred records the method
	 * runs again in full on the next call, and the queue's contains check keeps pending records
	 * from being added twice.
	 */
	public void start() {
	    List<TransactionRecord> incurredTx = null;
	    transactionLock.lock();
	    try {		    	
		    // Finished transactions are removed from storage before the reload.
		    if (!mIncurredTransactionRecords.isEmpty()) {
		        // already started
		        return;
		    }

		    // wipe out all finished virtual transactions
		    LocalStorage.getInstance().removeAllFinishedVirtualTransactions();

		    // populate mIncurredTransactionRecords as defined in the db
		    incurredTx = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.INCURRED);
		    // The map is keyed by identifier, so a record loaded twice overwrites itself.
		    for (TransactionRecord txRecord : incurredTx) {
		        mIncurredTransactionRecords.put(txRecord.getTransactionIdentifier(), txRecord);
		    }
	    } finally {
			transactionLock.unlock();
		}
	    
	    // Pending records are loaded outside the lock; addTransactionToQueue takes it for each
	    // record.
	    List<TransactionRecord> pendingTx = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING);
	    for (TransactionRecord txRecord : pendingTx) {
	        // skip adding real money purchases to the transaction queue
	        if (!txRecord.isRealPurchase()) {
	            // Real-money purchases are not queued here; periodicSender hands their pending
	            // records to the storefront.
	            addTransactionToQueue(txRecord);
	        }
	    }
	}
	
	/**
	 * Drops the id from both the ongoing and incurred maps, so a committed record is neither
	 * mutated nor committed again. The transaction object goes back to the pool when it was
	 * ongoing.
	 */
	void transactionCommitted(String id) {
		transactionLock.lock();
	    try{
	    	EconomyTransaction transaction = mOngoingTransactions.remove(id);
	    	// Also called for incurred records, which are no longer in the ongoing map.
	    	mIncurredTransactionRecords.remove(id);
	    	if (transaction != null) {
	    		EconomyTransactionPool.recycle(transaction);
	    	}
	    } finally {
			transactionLock.unlock();
		}
	}

	/**
	 * Removes only from the ongoing map; incurred records are not touched.
	 */
	void transactionDiscarded(String id) {
		transactionLock.lock();
	    try{
	    	EconomyTransaction transaction = mOngoingTransactions.remove(id);
	    	if (transaction != null) {
	    		EconomyTransactionPool.recycle(transaction);
	    	}
	    } finally {
			transactionLock.unlock();
		}
	}
	
	/**
	 * Moves an ongoing transaction's record into the incurred map and returns the transaction to
	 * the pool. Unknown ids are ignored.
	 */
	void transactionIncurred(String id) {
		// move it to our map of incurred transaction records
		transactionLock.lock();
	    try{
	    	EconomyTransaction transaction = mOngoingTransactions.remove(id);
	    	if (transaction != null) {
	    		// The record is taken before recycling, so it survives the pool reusing the
	    		// transaction.
	    		mIncurredTransactionRecords.put(id, transaction.getTransactionRecord());
	    		EconomyTransactionPool.recycle(transaction);
	    	}
	    } finally {
			transactionLock.unlock();
		}
	}

	/**
	 * Throws for an unknown id; otherwise moves goods to the transfer's receiver.
	 */
	public void transferGood(String id, String code, int qty) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.transferGood(code, qty);
	}

	/**
	 * Throws for an unknown id; otherwise moves currency to the transfer's receiver.
	 */
	public void transferVirtualCurrency(String id, String code, long amount) {
		throwIfInvalidId(id);
		EconomyTransaction transaction;
		transactionLock.lock();
	    try{
	    	transaction = mOngoingTransactions.get(id);
	    } finally {
			transactionLock.unlock();
		}
		transaction.transferCurrency(code, amount);
	}
	
	/**
	 * Clears the pause without sending; the next trigger sends what accumulated.
	 */
	void unpauseSendingTransactions() {
		EconomyLog.i(LOG_TAG, "Unpause sending transactions.");
		transactionLock.lock();
	    try{
	    	mPauseSendingTransactions = false;
	    } finally {
			transactionLock.unlock();
		}
	}
	
	/**
	 * Assigns the given track to every incurred record at or below the checkpoint, the same
	 * selection commitIncurredTransactions uses. Queued records keep their track.
	 */
	void updateIncurredTransactionsTrack(int track, int checkpoint) {
		transactionLock.lock();
	    try{
	    	// update tracks for all mIncurredTransactionRecords (incurred transactions)
	    	for (TransactionRecord record : mIncurredTransactionRecords.values()) {
	    		// For example, checkpoint 3 updates records with checkpoints 1 to 3 and leaves 4
	    		// unchanged.
	    		if (record.getCheckpoint() <= checkpoint) {
	    			record.setTrack(track);
		    	}
	    	}
	    } finally {
			transactionLock.unlock();
		}
	}

	/**
	 * Throws IllegalArgumentException for null or for any code missing from the currency cache.
	 */
	void validateCurrencyCode(String currencyCode) {
		if (currencyCode == null || LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode) == null) {
			throw new IllegalArgumentException("Invalid currency code: " + currencyCode);
		}
	}
		
	/**
	 * A server result is accepted only when it echoes our identifier and its signature matches the
	 * rebuilt literal. Any failure logs the values involved, and isPurchase chooses whether
	 * real-money or virtual-transaction tracking records it.
	 */
	public boolean verifyTransaction(String ourIdentifier, String txIdentifier,
            List<AccountAdjustmentRecord> currencyRecords, List<AccountAdjustmentRecord> goodRecords, String signature, boolean isPurchase) {
        boolean validated = false;
        // The null checks stop the comparison and the signature check from running on missing
        // fields; equals then requires an exact identifier match.
        if (txIdentifier != null && signature != null && txIdentifier.equals(ourIdentifier) && checkTransactionSignature(txIdentifier, currencyRecords, goodRecords, signature)) {
            validated = true;
        } else {
        	EconomyLog.i(LOG_TAG, "transaction identifier is " + txIdentifier);
        	EconomyLog.i(LOG_TAG, "transaction signature is " + signature);
        	EconomyLog.i(LOG_TAG, "our identifier is " + ourIdentifier);
        	EconomyLog.w(LOG_TAG, "Invalid signature or incorrect transactionIdentifier.  Ignoring response.");
            // Both categories log a warning and a signature error, only under different names.
            if (isPurchase) {
                EconomyTrackHelper.logRealMoneyPurchaseWarning();
                EconomyTrackHelper.logSignatureError("transaction");
            } else {
                EconomyTrackHelper.logVirtualTransactionWarning();
                EconomyTrackHelper.logSignatureError("virtualTransaction");
            }
        }
        return validated;
    }
		
}

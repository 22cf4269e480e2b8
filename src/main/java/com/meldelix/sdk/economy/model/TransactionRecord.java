/*
 * Holds one economy transaction: its identifier, date, status, adjustment records, the purchase
 * behind it, a reason string, checkpoint and track numbers, an optional receiver and an economy
 * digest. fromJsonString and toJsonObject are counterparts: the purchase travels as a nested JSON
 * string, absent optional numbers and receivers map to -1 or null, and the adjustment list is
 * restored by a direct addAll. addAdjustment folds matching currency and untimed good adjustments
 * into existing records. Equality and hashing rest on the transaction identifier alone.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction captures the following data from the economy server:
 * 1) The transaction's globally unique identifier
 * 2) The status of the transaction
 * 3) The balance tracking account's adjustments
 * 4) The purchase object
 * 5) The reason the transaction occurred
 */
public class TransactionRecord implements JsonSerializable, JsonSerializingConstants {

	private final String 								mTransactionIdentifier;
	private final Date 									mDate;
	private TransactionRecord.Status					mStatus;
	/**
	 * Created once and never reassigned. getAdjustmentRecords hands out this same list, so changes
	 * made through it change the record.
	 */
	private final List<AccountAdjustmentRecord> 		mAdjustmentRecords 	= new ArrayList<AccountAdjustmentRecord>();
	private Purchase									mPurchase;
	private final String								mReason;
	private final int									mCheckpoint;
	private int											mTrack;
    protected boolean                                   mTransfer;
    protected Snid	                                    mReceiverSnid;
    protected String	                                mReceiverZid;
    private String                                      mEconomyDigest;

	public TransactionRecord(final String transactionIdentifier, final Date date,
			final TransactionRecord.Status status, final Purchase purchase, final String reason, final int checkpoint, final int track, final Snid receiverSnid, final String receiverZid, final boolean transfer, final String economyDigest)
	{
		mTransactionIdentifier = transactionIdentifier;
		mDate = date;
		mStatus = status;
		mPurchase = purchase;
		mReason = reason;
		mCheckpoint = checkpoint;
		mTrack = track;
		mReceiverSnid = receiverSnid;
		mReceiverZid = receiverZid;
        mTransfer = transfer;
        mEconomyDigest = economyDigest;
	}

	/**
	 * Convert a JSON string into a TransactionRecord
	 */
	public static TransactionRecord fromJsonString(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		
	    // getString, getJSONArray and getBoolean make transactionIdentifier, date, status,
	    // adjustments, purchase, reason and transferTransaction required, each throwing
	    // JSONException when absent. An unknown status name makes Status.valueOf throw
	    // IllegalArgumentException.
	    String transactionIdentifier = jsonObject.getString("transactionIdentifier");
	    Date date = DateUtils.dateFromISO8601(jsonObject.getString("date"));
	    Status status = Status.valueOf(jsonObject.getString("status"));
	    List<AccountAdjustmentRecord> adjustments = JsonSerializingHelper.objectsFromJsonArray(jsonObject.getJSONArray("adjustments"));
	    // The purchase is stored as a JSON string rather than a nested object, matching
	    // toJsonObject, which writes mPurchase.toJsonString().
	    Purchase purchase = Purchase.fromJsonString(jsonObject.getString("purchase"));
	    String reason = jsonObject.getString("reason");
	    // A missing checkpoint or track reads as -1, a value toJsonObject leaves out, so -1
	    // round-trips as an absent key.
	    int checkpoint = jsonObject.optInt("checkpoint",-1);
	    int track = jsonObject.optInt("track",-1);
	    int varReceiverSnid = jsonObject.optInt("receiverSnid", 0);
	    String varReceiverZid = jsonObject.optString("receiverZid");
	    boolean transfer = jsonObject.getBoolean("transferTransaction");
	    String economyDigest = jsonObject.optString("economyDigest", null);
	    // convert from JSON conventions
	    Snid receiverSnid = varReceiverSnid == 0 ? null : Economy.createSnid("" + varReceiverSnid);
	    String receiverZid = "".equals(varReceiverZid) ? null : varReceiverZid;
	    
	    TransactionRecord result = new TransactionRecord(transactionIdentifier, date, status, purchase, reason, checkpoint, track, receiverSnid, receiverZid, transfer, economyDigest);
	    // Adjustments are added directly rather than through addAdjustment, so stored records are
	    // kept as saved, without merging.
	    result.getAdjustmentRecords().addAll(adjustments);
	    
	    return result;
	}

	/**
	 * Adds an adjustment to the transaction, combining it with an existing
	 * currency adjustment or non-timed good adjustment of the same code
	 */
	public void addAdjustment(final AccountAdjustmentRecord adjustment) {
	    // A currency adjustment is folded into the first existing currency record with the same
	    // code. For example, adding a second gold adjustment leaves one gold record, updated by
	    // combineWithAdjustment, not two.
	    if (adjustment.isCurrencyAdjustment()) {
	        for (AccountAdjustmentRecord existingRecord : mAdjustmentRecords) {
	            if (existingRecord.isCurrencyAdjustment() && existingRecord.getCode().equals(adjustment.getCode())) {
	                existingRecord.combineWithAdjustment(adjustment);
	                return;
	            }
	        }
	    }
	    // Only goods with duration 0 are merged, and only into an existing good of the same code
	    // that also has duration 0; a timed good is always appended. Each existing record compared
	    // in either loop must have a non-null code.
	    if (adjustment.isGoodAdjustment() && adjustment.getDuration() == 0) {
	        for (AccountAdjustmentRecord existingRecord : mAdjustmentRecords) {
	          if (existingRecord.isGoodAdjustment() && existingRecord.getCode().equals(adjustment.getCode()) && existingRecord.getDuration() == 0) {
	            existingRecord.combineWithAdjustment(adjustment);
	            return;
	          }
	        }
	    }

        // Reached only when neither loop found a match, so the adjustment becomes its own record
        // at the end of the list.
        mAdjustmentRecords.add(adjustment);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!(obj instanceof TransactionRecord))
			return false;
		final TransactionRecord other = (TransactionRecord)obj;
		// Records are equal when their transaction identifiers match, whatever their status,
		// purchase or adjustments; hashCode hashes the same field to stay consistent.
		return EqualsUtils.areEqual(mTransactionIdentifier, other.mTransactionIdentifier);
	}

	public List<AccountAdjustmentRecord> getAdjustmentRecords(){
		return mAdjustmentRecords;
	}

	public int getCheckpoint(){
		return mCheckpoint;
	}
	public Date getDate(){
		return mDate;
	}
	
	public String getDateAsString(){
		return DateUtils.dateToISO8601(mDate);
	}

    public String getEconomyDigest() {
        return mEconomyDigest;
    }
    public Purchase getPurchase(){
		return mPurchase;
	}
	public String getReason(){
		return mReason;
	}
	
    public Snid getReceiverSnid() {
        return mReceiverSnid;
    }
    
    public String getReceiverZid() {
        return mReceiverZid;
    }

    
	/**
	 * Return the status of the transaction.
	 */
	public Status getStatus(){
		return mStatus;
	}
	
	public int getTrack(){
		return mTrack;
	}
	/**
	 * Return the transaction's globally unique identifier.
	 */
	public String getTransactionIdentifier(){
		return mTransactionIdentifier;
	}
	
	@Override
	public int hashCode() {
		int result = 23;
		result = HashCodeUtils.hash(result, mTransactionIdentifier);
		return result;
	}

	/**
	 * A single item purchase for a friend. 
	 * If there is no purchase, this will return false.
	 */
    public boolean isGift() {
        // Needs a purchase plus both receiver fields. fromJsonString turns a zero snid and an
        // empty zid into null, so a record read without receiver keys is not a gift.
        return isPurchase() && (mReceiverSnid != null) && (mReceiverZid != null);
    }
    
    /**
     * Was this a SDK initiated migration operation
     */
    public boolean isMigration(){
        // Throws NullPointerException when the reason is null; isSync has the same requirement.
        return mReason.equals("__migration");
    }

	/**
	 * Does this transaction have a purchase?
	 */
	public boolean isPurchase(){
		return mPurchase != null;
	}

	/**
	 * Is this transaction associated with a purchase that was made using
	 * real money
	 */
	public boolean isRealPurchase() {
		if (!isPurchase()) {
			return false;
		}
		return mPurchase instanceof RealMoneyPurchase;
	}

	/**
	 * Was this a SDK initiated sync operation
	 */
	public boolean isSync(){
		return mReason.equals("__sync");
	}
   
    public boolean isTransfer() {
        return mTransfer;
    }
	
	/**
	 * Is this transaction associated with a purchase that was made using
	 * virtual currency
	 */
	public boolean isVirtualPurchase() {
		if (!isPurchase()) {
			return false;
		}
		return mPurchase instanceof VirtualPurchase;
	}

	public void setAdjustments(final List<AccountAdjustmentRecord> adjustments){
		mAdjustmentRecords.clear();
		mAdjustmentRecords.addAll(adjustments);
	}
	
	public void setEconomyDigest(String economyDigest) {
        mEconomyDigest = economyDigest;
    }

	public void setPurchase(Purchase purchase) {
		mPurchase = purchase;	
	}

	public void setStatus(Status status) {
		mStatus = status;
	}
	
	public void setTrack(int track){
		mTrack = track;
	}
	
	@Override
	public JSONObject toJsonObject() throws JSONException {
	    JSONObject jsonObject = new JSONObject();
	    
        // The class name is written, but fromJsonString does not read it back.
        jsonObject.put("class",                         getClass().getName());
	    jsonObject.put("transactionIdentifier",         mTransactionIdentifier);
        jsonObject.put("date",                          DateUtils.dateToISO8601(mDate));
        // Status and purchase must be non-null here, since name() and toJsonString() are called on
        // them.
        jsonObject.put("status",                        mStatus.name());
        jsonObject.put("adjustments",                   JsonSerializingHelper.jsonArrayFromObjects(mAdjustmentRecords));
        jsonObject.put("purchase",                      mPurchase.toJsonString());
        jsonObject.put("reason",                        mReason);
        // Negative checkpoint and track values, such as the -1 default from fromJsonString, are
        // left out of the JSON.
        if (mCheckpoint >= 0) {
            jsonObject.put("checkpoint",                mCheckpoint);
        }
        if (mTrack >= 0) {
            jsonObject.put("track",                     mTrack);
        }
        // The snid is written as a number parsed from its string form, so its toString must be a
        // decimal integer or Integer.valueOf throws NumberFormatException. A null snid or zid
        // removes its key.
        jsonObject.put("receiverSnid",                  (mReceiverSnid != null) ? Integer.valueOf(mReceiverSnid.toString()) : null);
        jsonObject.put("receiverZid",                   mReceiverZid);
	    jsonObject.put("transferTransaction",           mTransfer);
	    jsonObject.put("economyDigest",                 mEconomyDigest);
	    
	    return jsonObject;
	}
	@Override
	public String toJsonString() throws JSONException{
		return toJsonObject().toString();
	}

	/**
	 * The life of a transaction: PENDING until sent, INCURRED while held for a checkpoint,
	 * PROCESSED by the server, FINISHED, FAILED, and RECONCILED with the store.
	 */
	public enum Status {
		PENDING, INCURRED, PROCESSED, FINISHED, FAILED, RECONCILED
	}
}

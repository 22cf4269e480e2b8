/*
 * Models one change to an account: a type that says whether currency or a good is granted or taken
 * away, a code naming what changes, an amount and a duration. The sign is held in the type, not in
 * the amount. getAmountPlusOrMinus turns type and amount into one signed number.
 * combineWithAdjustment folds another record into this one by adding the signed amounts and
 * choosing the type again, and getInverse builds the opposite record. Records go to and from JSON
 * through toJsonObject and fromJsonObject, using the keys type, code, amount and duration.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of a currency or good adjustment to an account.
 */
public class AccountAdjustmentRecord implements JsonSerializable, JsonSerializingConstants {

    /**
     * Holds the size of the change; whether it adds or subtracts comes from mType.
     * combineWithAdjustment changes it in place.
     */
    private long mAmount;
    
    private final String mCode;
    /**
     * Zero when built by the three-argument constructor, or when read from JSON that has no
     * duration key.
     */
    private long mDuration;
    /**
     * Not final because combineWithAdjustment can switch it between the grant and the reduce or
     * remove form of the same kind.
     */
    private Type mType;
    
    public AccountAdjustmentRecord(Type type, String code, long amount) {
        this.mType = type;
        this.mCode = code;
        this.mAmount = amount;
        this.mDuration = 0;
    }
    public AccountAdjustmentRecord(Type type, String code, long amount, long duration) {
        this.mType = type;
        this.mCode = code;
        this.mAmount = amount;
        this.mDuration = duration;
    }

    public static AccountAdjustmentRecord fromJsonObject(JSONObject jsonObject) throws JSONException {
        // Type.valueOf throws IllegalArgumentException, not JSONException, when the stored name is
        // not one of the four constants.
        Type type = Type.valueOf(jsonObject.getString("type"));
        String code = jsonObject.getString("code");
        long amount = jsonObject.getLong("amount");
        // optLong yields 0 when the key is absent, the same default the three-argument constructor
        // gives.
        long duration = jsonObject.optLong("duration");
        return new AccountAdjustmentRecord(type, code, amount, duration);
    }
    public static AccountAdjustmentRecord fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    public void combineWithAdjustment(AccountAdjustmentRecord accountAdjustment) {
    
        // Only records of the same kind (both currency or both good) with equal codes are merged;
        // any other argument leaves this record unchanged. The duration is never touched.
        if ((accountAdjustment.isCurrencyAdjustment() == this.isCurrencyAdjustment())
                && (accountAdjustment.isGoodAdjustment() == this.isGoodAdjustment())
                && accountAdjustment.getCode().equals(this.getCode())) {
                        
            // Example: this record is GRANT_CURRENCY 10 and the argument is REDUCE_CURRENCY 25, so
            // 10 + (-25) = -15; the type becomes REDUCE_CURRENCY and the amount 15.
            long amount = this.getAmountPlusOrMinus() +
                    accountAdjustment.getAmountPlusOrMinus();
            
            // A sum of exactly zero takes the else branch and becomes a grant of 0.
            if (amount < 0) {
                // isCurrencyAdjustment still reads the old type here, so the record keeps its kind
                // and only its direction can change.
                this.mType = isCurrencyAdjustment() ? 
                        Type.REDUCE_CURRENCY : 
                        Type.REMOVE_GOOD;
                    
            } else {
                this.mType = isCurrencyAdjustment() ?
                        Type.GRANT_CURRENCY :
                        Type.GRANT_GOOD;
            }
            this.mAmount = Math.abs(amount);
            
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        
        if (o == null || getClass() != o.getClass())
            return false;

        AccountAdjustmentRecord acc = (AccountAdjustmentRecord) o;

        // Duration takes part in equality although hashCode leaves it out; records that are equal
        // still hash alike.
        if (mAmount != acc.mAmount || mDuration != acc.mDuration)
            return false;
        if (mCode == null ? acc.mCode != null : !mCode.equals(acc.mCode))
            return false;
        if (mType != acc.mType)
            return false;

        return true;
    }

    public long getAmount() {
        return mAmount;
    }

    public long getAmountPlusOrMinus() {
        // Example: REMOVE_GOOD with amount 3 gives -3.
        return isGrant() ? mAmount : -mAmount;
    }

    public String getCode() {
        return mCode;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Swaps grant and reduce or remove while keeping the code and amount. The two good cases
     * pass the duration on; the currency cases get a duration of 0 from the three-argument
     * constructor.
     */
    public AccountAdjustmentRecord getInverse() {
        AccountAdjustmentRecord inverse = null;
        switch (mType) {
            case GRANT_CURRENCY:
                inverse = new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, mCode, mAmount);
                break;
            case GRANT_GOOD:
                inverse = new AccountAdjustmentRecord(Type.REMOVE_GOOD, mCode, mAmount, mDuration);
                break;
            case REDUCE_CURRENCY:
                inverse = new AccountAdjustmentRecord(Type.GRANT_CURRENCY, mCode, mAmount);
                break;
            case REMOVE_GOOD:
                inverse = new AccountAdjustmentRecord(Type.GRANT_GOOD, mCode, mAmount, mDuration);
                break;
        }
        return inverse;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit amount into 32 bits, in the same way Long.hashCode does.
        int result = 31 + (int) (mAmount ^ (mAmount >>> 32));
        result = 31 * result + (mCode == null ? 0 : mCode.hashCode());
        result = 31 * result + ((mType != null) ? mType.hashCode() : 0);
        return result;
    }

    public boolean isCurrencyAdjustment() {
        return mType.equals(Type.GRANT_CURRENCY) ||
                mType.equals(Type.REDUCE_CURRENCY);
    }

    /**
     * Checks type, code, amount and duration through EqualsUtils, without the class check that
     * equals performs.
     */
    public boolean isExactMatch(AccountAdjustmentRecord otherAccountAdjustmentRecord) {
        return 
                EqualsUtils.areEqual(mType, otherAccountAdjustmentRecord.mType)
                && EqualsUtils.areEqual(mCode, otherAccountAdjustmentRecord.mCode)
                && EqualsUtils.areEqual(mAmount, otherAccountAdjustmentRecord.mAmount)
                && EqualsUtils.areEqual(mDuration, otherAccountAdjustmentRecord.mDuration);
    }

    public boolean isGoodAdjustment() {
        return mType.equals(Type.GRANT_GOOD) ||
                mType.equals(Type.REMOVE_GOOD);
    }

    public boolean isGrant() {
        return mType.equals(Type.GRANT_CURRENCY) ||
                mType.equals(Type.GRANT_GOOD);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // fromJsonObject ignores the class key.
        jsonObject.put("class", getClass().getName());
        jsonObject.put("type", mType.name());
        jsonObject.put("code", mCode);
        jsonObject.put("amount", mAmount);
        jsonObject.put("duration", mDuration);
        return jsonObject;
    }
    
    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
    
    @Override
    public String toString() {
        // Prints the signed amount, then the code; a REDUCE_CURRENCY of 5 with code c prints "-5
        // c".
        return new StringBuilder().append(isGrant() ? mAmount : -mAmount).append(" ").append(
                mCode).toString();
    }

    /**
     * The four constants are two kinds times two directions; isGrant, isCurrencyAdjustment and
     * isGoodAdjustment each split them in two.
     */
    public enum Type {
        GRANT_CURRENCY, GRANT_GOOD, REDUCE_CURRENCY, REMOVE_GOOD;
    }
    
}

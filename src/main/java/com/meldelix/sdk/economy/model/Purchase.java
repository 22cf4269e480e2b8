package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code Purchase} class represents an {@code Item} purchase record.
 */
public abstract class Purchase implements JsonSerializable, JsonSerializingConstants
{

    protected String      mTransactionIdentifier;
    protected String      mItemName;
    protected String      mItemDescription;
    protected String      mItemCode;
    protected String      mItemVariantCode;
    /**
     * Defaults to 1 for the constructor that takes no quantity. Only the JSON path or the other
     * constructors override it.
     */
    protected int         mQuantity = 1;
    protected JSONObject  mItemXData;
    protected Date        mTimestamp;
    private boolean       mIsRestore = false;

    /**
     * Class constructor
     * 
     * @param item An {@code Item} that was purchased
     * @param quantity The quantity of the {@code Item} purchased
     */
    protected Purchase(Item item, int quantity)
    {
        // item must be non-null. The timestamp is creation time, not purchase-completion time.
        mItemDescription = item.getDescription();
        mItemCode  = item.getCode();
        mItemVariantCode = item.getVariantCode();
        mItemName = item.getName();
        mItemXData = item.getXData();
        mQuantity = quantity;
        mTimestamp = new Date();
    }

    /**
     * Class constructor
     * @param description The item description
     * @param itemCode The item code
     * @param itemVariantCode The item variant code
     * @param itemName The item name
     * @param itemXData Extra {@code Item} data
     * @param quantity The quantity of the item in this purchase
     * @param timestamp The {@code Purchase} timestamp
     * @param transactionIdentifier The transaction identifier  
     * @param isRestore If {@code true}, this purchase is the result of a restore
     */
    protected Purchase(String description, String itemCode, String itemVariantCode,
                       String itemName, JSONObject itemXData, int quantity, Date timestamp,
                       String transactionIdentifier, boolean isRestore)
    {
        mItemDescription = description;
        mItemCode = itemCode;
        mItemVariantCode = itemVariantCode;
        mItemName = itemName;
        mItemXData = itemXData;
        mQuantity = quantity;
        mTimestamp = timestamp;
        mTransactionIdentifier = transactionIdentifier;
        mIsRestore = isRestore;
    }

    /**
     * Class constructor
     * 
     * @param transactionIdentifier The identifier assigned to this {@code Purchase} by the Economy Service
     * @param itemXData Extra {@code Item} data
     * @param itemVariantCode The item variant code
     * @note The {@code Purchase} timestamp is set to {@code System.currentTimeMillis()}
     */
    protected Purchase(String transactionIdentifier, JSONObject itemXData, String itemVariantCode)
    {
        // Item code, name and description stay null here, so subclasses or later calls must fill
        // them in if needed.
        mTransactionIdentifier = transactionIdentifier;
        mItemXData = itemXData;
        mTimestamp = new Date();
        mItemVariantCode = itemVariantCode;
    }

    /**
     * Factory method that converts a JSON object into a {@code Purchase} object.
     * The actual type of {@code Purchase} ({@code RealMoneyPurchase} or {@code VirtualPurchase}) is
     * contained in the returned JSON object.
     * 
     * @param jsonObject A JSON object
     * @return A corresponding {@code Purchase} object
     */
    public static Purchase fromJsonObject(JSONObject jsonObject) throws JSONException
    {
        // Dispatch relies on the fully qualified class name that addToJson writes. Any other
        // value, including a renamed subclass, falls back to VirtualPurchase. A missing "class"
        // key throws.
        if (jsonObject.getString("class").equals(RealMoneyPurchase.class.getName()))
        {
            return RealMoneyPurchase.fromJson(jsonObject);
        }
        else
        {
            return VirtualPurchase.fromJson(jsonObject);
        }
    }

    /**
     * Factory method that converts a JSON String into a {@code Purchase} object.
     * 
     * @param jsonString A jsonString
     */
    public static Purchase fromJsonString(String jsonString) throws JSONException
    {
        return Purchase.fromJsonObject(new JSONObject(jsonString));
    }

    /**
     * Subclasses call this to write the shared fields. The "class" entry must stay, because
     * fromJsonObject dispatches on it.
     */
    protected void addToJson(JSONObject json) throws JSONException
    {
        json.put("class", this.getClass().getName());
        json.put("itemDescription", mItemDescription);
        json.put("itemCode", mItemCode);
        json.put("itemVariantCode", mItemVariantCode);
        json.put("itemName", mItemName);
        json.put("itemXData", mItemXData); // may be null
        json.put("quantity", mQuantity);
        json.put("timestamp", DateUtils.dateToISO8601(mTimestamp));
        json.put("transactionIdentifier", mTransactionIdentifier);
        json.put("isRestore", this.mIsRestore);
    }

    /**
     * Compares two {@code Purchase} objects to see if they are the same.
     * @return {@code true} if object is a {@code Purchase} and it matches this instance; otherwise {@code false}.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        if ((object != null) && object instanceof Purchase)
        {
            Purchase toCompare = (Purchase)object;

            if (this == toCompare)
            {
                result = true;
            }
            else
            {
                // Identity is the transaction identifier only, ignoring case. A null identifier on
                // the other purchase throws NullPointerException. This is possible for purchases
                // built from an Item before setTransactionIdentifier is called.
                result = toCompare.getTransactionIdentifier().equalsIgnoreCase(this.getTransactionIdentifier());
            }
        }
        return result;
    }

    /**
     * Gets the {@code Item} code of the item purchased
     * @return The {@code Item} code
     */
    public String getItemCode()
    {
        return mItemCode;
    }

    /**
     * Gets the {@code Item} description of the item purchased
     * @return The {@code Item} description
     */
    public String getItemDescription() { return mItemDescription; }

    /**
     * Gets the {@code Item} name of the item purchased
     * @return The {@code Item} name
     */
    public String getItemName()
    {
        return mItemName;
    }

    /**
     * Gets the SKU from the external payment provider
     * @return The SKU
     */
    public abstract String getItemSku();

    /**
     * Gets the {@code Item} variant code of the item purchased
     * @return The item variant code
     */
    public String getItemVariantCode()
    {
        return mItemVariantCode;
    }

    /**
     * Gets the {@code Item} extra data
     * @return Extra data associated with the {@code Item} 
     */
    public JSONObject getItemXData()
    {
        return this.mItemXData;
    }

    /**
     * Gets the quantity of the item purchased
     * @return The number of items purchased
     */
    public int getQuantity()
    {
        return mQuantity;
    }

    /**
     * Gets the timestamp of this purchase
     * @return The current timestamp
     */
    public Date getTimestamp()
    {
        return mTimestamp;
    }
    
    /**
     * Gets a string representation of the timestamp of this purchase 
     * as a ISO8601 DateString
     * @return The current timestamp
     */
    public String getTimestampAsString()
    {
    	return DateUtils.dateToISO8601(mTimestamp);
    }

    /**
     * Gets the transaction identifier for this purchase.
     * @return The transaction identifier for this purchase
     */
    public String getTransactionIdentifier()
    {
        return this.mTransactionIdentifier;
    }

    /**
     * Gets a hash code used as the unique identifier.
     */
    @Override
    public int hashCode()
    {
        // Hashes the lower-cased identifier, matching equals, which ignores case.
        return HashCodeUtils.hashIgnoreCase(23, this.getTransactionIdentifier());
    }

    /**
     * Checks to see if this record is associated with a restore
     * @return If {@code true} this is a restore purchase
     */
    public boolean isRestore()
    {
        return mIsRestore;
    }

    /***
     * Populates common fields based on a JSON object.
     */
    protected void setFieldsFromJson(JSONObject jsonObject) throws JSONException
    {
        
        // Item fields are optional and default to null. quantity, timestamp, transactionIdentifier
        // and isRestore are required, and their absence throws JSONException.
        mItemDescription = jsonObject.optString("itemDescription", null);
        mItemCode = jsonObject.optString("itemCode", null);
        mItemName = jsonObject.optString("itemName", null);
        mItemVariantCode = jsonObject.optString("itemVariantCode", null);
        mItemXData = jsonObject.optJSONObject("itemXData"); // may be null
        mQuantity = jsonObject.getInt("quantity");
        mTimestamp = DateUtils.dateFromISO8601(jsonObject.getString("timestamp"));
        mTransactionIdentifier = jsonObject.getString("transactionIdentifier");
        mIsRestore = jsonObject.getBoolean("isRestore");
    }

    /**
     * Sets whether or not this record is a result of a restore
     * @param isRestore If {@code true}, this is a restore
     */
    public void setIsRestore(boolean isRestore)
    {
        this.mIsRestore = isRestore;
    }

    /**
     * Allows an external provider to set the transaction identifier for this purchase.
     * @param transactionIdentifier The transaction identifier
     */
    public void setTransactionIdentifier(String transactionIdentifier)
    {
        this.mTransactionIdentifier = transactionIdentifier;
    }

    /**
     * Converts this {@code Purchase} object to a readable format for debugging.
     */
    @Override
    public String toString()
    {
        StringBuilder returnValue = new StringBuilder();
        returnValue.append("Item Name:");
        returnValue.append(this.mItemName);
        returnValue.append("Item Code:");
        returnValue.append(this.mItemCode);
        returnValue.append("Transaction Id:");
        returnValue.append(this.mTransactionIdentifier);
        returnValue.append("Item Description:");
        returnValue.append(this.mItemDescription);
        return returnValue.toString();
    }

}

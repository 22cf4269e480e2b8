package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code PlayerMessage} class represents a message sent to the player by the Economy Service.
 * 
 */
public class PlayerMessage implements JsonSerializable, JsonSerializingConstants
{

    private String                          mCode;
    private PlayerMessageType               mType;
    private Date                            mDate;
    private Snid                            mSenderSnid;
    private String                          mSenderZid;
    private String                          mTitle;
    private String                          mMessage;
    private List<AccountAdjustmentRecord>   mCurrencyAdjustments;
    private List<AccountAdjustmentRecord>   mGoodAdjustments;
    private boolean                         mAcknowledged;
    private String                          mEconomyDigest;

    /**
     * Class constructor
     * 
     * @param code The internal code for this message
     * @param type The {@code PlayerMessageType} for this message
     * @param date Date and time the message was sent 
     * @param title Message title
     * @param message Message body
     * @param senderSnid Social Network ID of the message sender
     * @param senderZid Meldelix ID of the message sender
     * @param currencyAdjustments A {@code List} of currency {@code AccountAdjustmentRecords} made by the Economy Service on behalf of the player
     * @param goodAdjustments A {@code List} of Good {@code AccountAdjustmentRecords} made by the Economy Service on behalf of the player
     * @param acknowledged If {@code true}, player has dismissed this message
     */
    public PlayerMessage(String code, PlayerMessageType type, Date date, String title,
                    String message, Snid senderSnid, String senderZid,
                    List<AccountAdjustmentRecord> currencyAdjustments,
                    List<AccountAdjustmentRecord> goodAdjustments, boolean acknowledged, String economyDigest) 
    {
        mCode = code;
        mType = type;
        mDate = date;
        mTitle = title;
        mMessage = message;
        mSenderSnid = senderSnid;
        mSenderZid = senderZid;
        mCurrencyAdjustments = currencyAdjustments;
        mGoodAdjustments = goodAdjustments;
        mAcknowledged = acknowledged;
        mEconomyDigest = economyDigest;
    }

    /**
     * Factory method that converts a JSON object into a {@code PlayerMessage} object.
     * 
     * @param jsonObject A JSON object
     * @return A corresponding {@code PlayerMessage} object
     * @exception JSONException
     * @example
     *  <pre><code>
     *
     *      {
     *          "code": "15bdf397-d9a1-bef0-530e-0d1c6c37f0c4", 
	 *			"type": 1, 
	 *          "date": "2011-12-20T21:15:55Z", 
	 *          "senderSnid": 2,
	 *          "senderZid": 1001,
	 *          "title": "Message Card Test Message 1", 
	 *          "message": "Message Card Test Message 1 Content", 
	 *          "acknowledged": true,
	 *			"economyDigest": "$2abv&p",
	 *          "currencyAdjustments": [
	 *              { 
	 *                  "code": "R", 
	 *                  "source": "Test_Get_Money", 
	 *                  "data": "Test_Get_Money_Data", 
	 *                  "quantity": 1000 },
	 *				{ 
	 *                  "code": "B", 
	 *                  "source": "Test_Get_Money", 
	 *                  "data": "Test_Get_Money_Data", 
	 *                  "quantity": 2000 } 
	 *          ],
	 *          "goodAdjustments": [
	 *          	{
	 *          		"code": "G", 
	 *          		"source": "Test_Get_Good", 
	 *          		"data": "Test_Get_Good_Data", 
	 *          		"quantity": 2 
	 *          	}
	 *          ]
	 *      }
     * </pre></code>
     */
    public static PlayerMessage fromJsonObject(JSONObject jsonObject) throws JSONException
    {

        String code = jsonObject.getString("code");
        // The wire value is one-based while enum ordinals are zero-based, so a type of 1 maps to
        // values()[0]. A type of 0, or one above the number of constants, throws
        // ArrayIndexOutOfBoundsException instead of JSONException.
        PlayerMessageType type = PlayerMessageType.values()[jsonObject.getInt("type") - 1];
        String title = jsonObject.getString("title");
        String message = jsonObject.getString("message");
        Date date = DateUtils.dateFromISO8601(jsonObject.getString("date"));
        // optString without a default returns an empty string when the key is absent, so senderZid
        // is never null after parsing.
        String senderZid = jsonObject.optString("senderZid");
        // A missing senderSnid and an explicit 0 both yield a null Snid. Any other integer is
        // turned into its decimal string, for example 2 becomes "2", before being passed to
        // createSnid.
        Snid senderSnid = (jsonObject.optInt("senderSnid", 0) == 0) ? null : Economy
                        .createSnid(""+jsonObject.optInt("senderSnid", 0));

        // Both adjustment arrays are required here, so a message without them fails to parse.
        // getAllAdjustments still tolerates null lists built through the constructor.
        List<AccountAdjustmentRecord> currencyAdjustments = JsonSerializingHelper
                        .adjustmentsFromJsonArray(jsonObject.getJSONArray("currencyAdjustments"));
        List<AccountAdjustmentRecord> goodAdjustments = JsonSerializingHelper
                        .adjustmentsFromJsonArray(jsonObject.getJSONArray("goodAdjustments"));
        boolean acknowledged = jsonObject.getBoolean("acknowledged");
        // The explicit null default keeps a missing digest as null rather than an empty string.
        String economyDigest = jsonObject.optString("economyDigest", null);

        return new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments,
                        goodAdjustments, acknowledged, economyDigest);
    }

    /**
     * Factory method that converts a JSON String into a {@code PlayerMessage} object.
     * 
     * @param jsonString a jsonString
     * @throws JSONException
     */
    public static PlayerMessage fromJsonString(String jsonString) throws JSONException
    {
        return PlayerMessage.fromJsonObject(new JSONObject(jsonString));
    }

    /**
     * Compares two {@code PlayerMessage} objects to see if they are the same message
     * @return {@code true} if object is a {@code PlayerMessage} and it matches this instance; otherwise {@code false}.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if ((object != null) && object instanceof PlayerMessage)
        {
            PlayerMessage toCompare = (PlayerMessage)object;

            if (this == toCompare)
            {
                result = true;
            }
            else
            {
                // Identity is the message code only, compared case-insensitively. A null code on
                // the other message throws NullPointerException.
                result = toCompare.getCode().equalsIgnoreCase(this.getCode());
            }
        }

        return result;
    }

    /**
     * Gets all currency and goods adjustments made by this message
     * @return A {@code List} of {@code AccountAdjustmentRecords} made
     * 
     * @note The {@code getCurrencyAdjustments} and {@code getGoodAdjustments} methods
     * both return null if their respective types are null.  This method will return
     * an empty {@code List} if both currency and good adjustments are null
     */
    public List<AccountAdjustmentRecord> getAllAdjustments()
    {
        // A fresh list is built on every call, so changes to the result never reach the stored
        // lists. Goods come first, then currencies.
        List<AccountAdjustmentRecord> returnAdjustments = new ArrayList<AccountAdjustmentRecord>();

        if (mGoodAdjustments != null)
        {
            returnAdjustments.addAll(mGoodAdjustments);
        }
        if (mCurrencyAdjustments != null)
        {
            returnAdjustments.addAll(mCurrencyAdjustments);
        }

        return returnAdjustments;
    }

    /**
     * Gets the internal code for this message
     */
    public String getCode()
    {
        return mCode;
    }

    /**
     * Gets all currency adjustments made by this message
     * @return A {@code List} of currency {@code AccountAdjustmentRecords} made
     */
    public List<AccountAdjustmentRecord> getCurrencyAdjustments()
    {
        return mCurrencyAdjustments;
    }

    /**
     * Gets the date and time this message was sent
     */
    public Date getDate()
    {
        return mDate;
    }

    /**
     * Gets this message's economy digest.  The economy digest is used to validate the message contents 
     * were unchanged during transport.
     * @return The economy digest for this message
     */
    public String getEconomyDigest()
    {
        return mEconomyDigest;
    }

    /**
     * Gets all good adjustments made by this message
     * @return A {@code List} of good {@code AccountAdjustmentRecords} made
     */
    public List<AccountAdjustmentRecord> getGoodAdjustments()
    {
        return mGoodAdjustments;
    }

    /**
     * Gets the message body
     * @return The message dialog text
     */
    public String getMessage()
    {
        return mMessage;
    }

    /**
     * Gets the sender's snid
     * @return The SNID of this message's sender
     */
    public Snid getSenderSnid()
    {
        return mSenderSnid;
    }

    /**
     * Gets the sender's zid
     * @return The ZID of this message's sender
     */
    public String getSenderZid()
    {
        return mSenderZid;
    }

    /**
     * Gets the message title
     * @return The message tile
     */
    public String getTitle()
    {
        return mTitle;
    }
    
    /**
     * Gets the type
     * @return The type
     */
    public PlayerMessageType getType()
    {
        return this.mType;
    }

    /**
     * Gets a hash code used as the unique identifier.
     */
    @Override
    public int hashCode()
    {
        // Hashes the lower-cased code, matching equals, which ignores case.
        return HashCodeUtils.hashIgnoreCase(23, this.getCode());
    }

    /**
     * Checks to see if the player has acknowledged this message
     * @return {@code true} if the player has acknowledged this message; otherwise {@code false}.
     */
    public boolean isAcknowledged()
    {
        return mAcknowledged;
    }

    /**
     * Sets whether or not the player has acknowledged this message
     * @param acknowledged If {@code true}, the player has acknowledged this message
     */
    public void setAcknowledged(boolean acknowledged)
    {
        this.mAcknowledged = acknowledged;
    }

    /**
     * Converts this {@code PlayerMessage} object to a JSON object.
     * @return The corresponding JSON object for this {@code PlayerMessage} object
     * @exception JSONException
     */
    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("code", this.mCode);
        jsonObject.put("title", this.mTitle);
        jsonObject.put("date", DateUtils.dateToISO8601(this.mDate));
        jsonObject.put("message", this.mMessage);
        // This writes the same one-based value that fromJsonObject expects, keeping the round trip
        // symmetric.
        jsonObject.put("type", this.mType.ordinal() + 1);
        // The Snid object itself is stored, not the integer that fromJsonObject reads back with
        // optInt.
        jsonObject.put("senderSnid", this.mSenderSnid);
        jsonObject.put("senderZid", this.mSenderZid);
        jsonObject.put("currencyAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mCurrencyAdjustments));
        jsonObject.put("goodAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mGoodAdjustments));
        jsonObject.put("acknowledged", this.mAcknowledged);
        jsonObject.put("economyDigest", this.mEconomyDigest);

        return jsonObject;
    }

    /**
     * Converts this {@code PlayerMessage} object to a JSON String.
     * @return The corresponding JSON String for this {@code PlayerMessage} object
     * @exception JSONException
     */
    @Override
    public String toJsonString() throws JSONException
    {
        return this.toJsonObject().toString();
    }

    /**
     * Converts this {@code PlayerMessage} object to a readable format for debugging.
     */
    @Override
    public String toString()
    {
        StringBuilder returnValue = new StringBuilder();
        returnValue.append("Title:");
        returnValue.append(this.mTitle);
        returnValue.append("Code:");
        returnValue.append(this.mCode);
        returnValue.append("Message:");
        returnValue.append(this.mMessage);
        return returnValue.toString();
    }

    /**
     * The kind of a player message. The server sends it by name; the message's own JSON keeps its
     * one-based position.
     */
    public enum PlayerMessageType {
        NOTICE, GIFT, ADJUSTMENT;

        /**
         * Returns the type with the given name (any case) or one-based number, or null.
         */
        public static PlayerMessageType fromString(String type) {
            for (PlayerMessageType value : values()) {
                if (value.name().equalsIgnoreCase(type) || Integer.toString(value.ordinal() + 1).equals(type)) {
                    return value;
                }
            }
            return null;
        }
    }

}

package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code Price} class represents the price of an {@code Item}.  The {@code Price} consists of a price quantity
 * and a currency code.  The currency code can be the code of a virtual {@code Currency} (eg: R for Bucks), 
 * or the ISO 4217 code of a real world currency (eg: USD for US Dollars).
 */
public class Price implements JsonSerializable, JsonSerializingConstants
{
    protected double  mPrice;
    protected String  mCurrencyCode;
    protected boolean mIsRealMoney;
    protected String  mDisplayPrice;

    /**
     * Class constructor
     * @param price The {@code Item} price
     * @param currencyCode The currency code of this price (eg: R for Bucks, USD for United States Dollars)
     * @param isRealMoney Whether or not the currencyCode represents real money or not
     */
    public Price(double price, String currencyCode, boolean isRealMoney)
    {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mIsRealMoney = isRealMoney;
        mDisplayPrice = null;
    }
    
    /**
     * Class constructor
     * @param price The {@code Item} price
     * @param currencyCode The currency code of this price (eg: R for Bucks, USD for United States Dollars)
     * @param isRealMoney Whether or not the currencyCode represents real money or not
     */
    public Price(double price, String currencyCode, boolean isRealMoney, String displayPrice )
    {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mIsRealMoney = isRealMoney;
        mDisplayPrice = displayPrice;
    }
    

    /**
     * Factory method that converts a JSON object into a {@code Price} object.
     * 
     * @param jsonObject A JSON object
     * @return A corresponding {@code Price} object
     * @exception JSONException
     * @example
     *  <pre><code>
     *      {
     *          "code": "HKD", 
     *          "price": "43.15", 
     *          "isRealMoney": true
     *      }
     * </code></pre>
     */
    public static Price fromJsonObject(JSONObject jsonObject) throws JSONException
    {
        Price price = null;
        if(jsonObject != null)
        {
            String currencyCode = jsonObject.getString("code");
            // A comma is turned into a dot before parsing, so a price written as "43,15" reads as
            // 43.15. A malformed number throws NumberFormatException rather than JSONException.
            double priceValue = Double.parseDouble(jsonObject.getString("price").replace(',', '.'));
            // The explicit null default keeps an absent displayPrice as null.
            String displayPrice = jsonObject.optString("displayPrice", null);
            price = new Price(priceValue, currencyCode, jsonObject.getBoolean("isRealMoney"), displayPrice);
        }

        return price;
    }

    /**
     * Factory method that converts a JSON String into a {@code Price} object.
     * 
     * @param jsonString a jsonString
     * @throws JSONException
     */
    public static Price fromJsonString(String jsonString) throws JSONException
    {
        Price price = null;
        // A null or empty string returns null instead of throwing.
        if(jsonString != null && jsonString.length() != 0)
        {
            price = Price.fromJsonObject(new JSONObject(jsonString));
        }
        return price;
    }

    /**
     * Generates a default price object of $0 USD (free).
     * @return A {@code Price} object of $0 USD (free).
     */
    public static Price getDefaultPriceObject()
    {
        return new Price(0, "USD", true);
    }

    /**
     * Compares two {@code Price} objects to see if they are the same.
     * @return {@code true} if object is a {@code Price} and it matches this instance; otherwise {@code false}.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if ((object != null) && object instanceof Price)
        {
            Price toCompare = (Price)object;

            if (this == toCompare)
            {
                result = true;
            }
            else
            {
                // Compares the exact double value and the currency code, ignoring case.
                // isRealMoney and displayPrice play no part. A null currency code on the other
                // Price throws NullPointerException.
                result = (toCompare.getPriceAsDouble() == this.getPriceAsDouble())
                                && toCompare.mCurrencyCode.equalsIgnoreCase(this.mCurrencyCode);
            }
        }

        return result;
    }

    /**
     * Gets the {@code Currency} for the price's currency code.
     * 
     * @return The {@code Currency} for the price's currency code or
     * {@code null} if the price's currency is real money, or the code is invalid.
     */
    public Currency getCurrency()
    {
        Currency price = null;
        
        // Virtual currencies are looked up in the in-memory cache. Real money always yields null,
        // and a code that is not cached may also yield null.
        if ((mCurrencyCode != null) && !mIsRealMoney)
        {
            price = LocalStorage.getInstance().getInMemoryCache().getCurrency(mCurrencyCode);
            
        }
        
        return price;
    }

    /**
     * Gets the price's currency code.
     * 
     * @return The price's currency code.
     */
    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    /**
     * Returns a human readable price string
     * @return The human readable price string
     */
    public String getDisplayPrice()
    {
        return mDisplayPrice;
    }

    /**
     * Gets the actual price value.
     * 
     * @return The actual price value.
     */
    public double getPriceAsDouble()
    {
        return this.mPrice;
    }

    /**
     * Gets the price and currency code.
     * 
     * @return The price and currency code.
     */
    public String getPriceDisplayString()
    {
        String displayText = "";

        if (this.mPrice == 0)
        {
            displayText = "FREE";
        }
        else
        {
            if (this.isRealMoney())
            {
                displayText = Double.toString(this.mPrice) + " " + this.mCurrencyCode;
            }
            else
            {
                // A virtual price is cut to an int, so 2.9 shows as "2" and takes the plural name.
                // A price between 0 and 1, such as 0.5, shows as "0" plural, not "FREE".
                int nPrice = (int)this.mPrice;
                Currency currency = getCurrency();
                if (currency == null)
                {
                    // getCurrency() may return null for a code that is not cached, so the
                    // currency code is shown instead.
                    displayText = Integer.toString(nPrice) + " " + this.mCurrencyCode;
                }
                else if (nPrice == 1)
                {
                    displayText = Integer.toString(nPrice) + " " + currency.getNameSingular();
                }
                else
                {
                    displayText = Integer.toString(nPrice) + " " + currency.getNamePlural();
                }
            }
        }

        return displayText;
    }

    /**
     * Gets a hash code used as the unique identifier.
     */
    @Override
    public int hashCode()
    {
        // Real-money prices have no virtual currency, so fall back to the currency code
        Currency currency = this.getCurrency();
        // This depends on getPriceDisplayString, so it reads the currency cache for virtual
        // prices. Because the string truncates the price, 2.5 and 2.0 in the same currency hash
        // alike. That is allowed, since they are not equal.
        return HashCodeUtils.hash(23, this.getPriceDisplayString()
                        + (currency != null ? currency.getNameSingular() : this.mCurrencyCode));
    }

    /**
     * Check to see if the price represents real world currency or not.
     * 
     * @return {@code true} if the price represents real world currency otherwise {@code false}.
     */
    public boolean isRealMoney()
    {
        return mIsRealMoney;
    }
    
    /**
     * Sets the displayed price
     * @param displayPrice A human readable price string
     */
    public void setDisplayPrice( String displayPrice )
    {
        mDisplayPrice = displayPrice;
    }

    /**
     * Converts this {@code Price} object to a JSON object.
     * 
     * @return The corresponding JSON object for this {@code Price} object.
     * @exception JSONException
     */
    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("code", this.mCurrencyCode);
        // Written as a number, but fromJsonObject reads it with getString. org.json converts
        // numbers to strings, so the round trip still parses.
        jsonObject.put("price", this.mPrice);
        jsonObject.put("isRealMoney", this.mIsRealMoney);
        jsonObject.put("displayPrice", this.mDisplayPrice);

        return jsonObject;
    }

    /**
     * Converts this {@code Price} object to a JSON String.
     * 
     * @return The corresponding JSON String for this {@code Price} object.
     * @exception JSONException
     */
    @Override
    public String toJsonString() throws JSONException
    {
        return this.toJsonObject().toString();
    }

    /**
     * Converts this {@code Price} object to a readable format for debugging.
     */
    @Override
    public String toString()
    {
        return "[" + this.getClass().getSimpleName() + " (price: " + this.mPrice + "; currencyCode: "
                        + this.mCurrencyCode + "; isRealMoney: " + this.mIsRealMoney + ")]";
    }
}

package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a currency.
 */
public class Currency implements JsonSerializable, JsonSerializingConstants {

    /**
     * Currency identified by its code only.
     */
    private String mCode;
    private String mNameSingular;
    private String mNamePlural;

    public Currency(String code, String nameSingular, String namePlural) {
        mCode = code;
        mNameSingular = nameSingular;
        mNamePlural = namePlural;
    }

    /**
     * All three keys are required; a missing one throws JSONException.
     */
    public static Currency fromJsonObject(JSONObject currencyJson) throws JSONException {
        return new Currency(
                currencyJson.getString("code"),
                currencyJson.getString("nameSingular"),
                currencyJson.getString("namePlural"));
    }

    public static Currency fromJsonString(String currencyJson) throws JSONException {
        return fromJsonObject(new JSONObject(currencyJson));
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Currency currency = (Currency) o;
        // Codes are compared case-sensitively, and two null codes count as equal.
        if (mCode == null) {
            if(currency.mCode != null) {
                return false;
            }
        }
        else if (!mCode.equals(currency.mCode)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the currency code.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Returns the plural version of the currency name.
     */
    public String getNamePlural() {
        return mNamePlural;
    }

    /**
     * Returns the singular version of the currency name.
     */
    public String getNameSingular() {
        return mNameSingular;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the code alone, matching equals; a null code hashes to 31.
        result = prime * result + ((mCode == null) ? 0 : mCode.hashCode());
        return result;
    }

    /**
     * Returns true if all the class data matches this instance. (like {@link #equals} but compares all fields)
     *
     * @param other The object to compare to.
     * @return True if all fields match, false if not.
     */
    public boolean isExactMatch(Currency other) {
        // Throws if other is null. Compares the plural and singular names as well as the code.
        return EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mNamePlural, other.mNamePlural)
                && EqualsUtils.areEqual(mNameSingular, other.mNameSingular);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Adds a class entry that fromJsonObject does not read.
        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("code", mCode);
        jsonObject.put("nameSingular", mNameSingular);
        jsonObject.put("namePlural", mNamePlural);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}

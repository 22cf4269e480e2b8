package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * A class representing a good.
 */
public class Good implements JsonSerializable, JsonSerializingConstants {

    /**
     * Fields are protected and can be reached from subclasses.
     */
    protected String mCode;
    protected String mName;
    protected JSONObject mXData;
    protected boolean mDurable;
    protected String mType;
    protected boolean mDeleted;

    public Good(String code, String name, JSONObject xData, boolean durable, String type, boolean deleted) {
        mCode = code;
        mName = name;
        mXData = xData;
        mDurable = durable;
        mType = type;
        mDeleted = deleted;
    }

    public static Good fromJsonObject(JSONObject goodJson) throws JSONException {
        String code = goodJson.getString("code");
        JSONObject metadata = goodJson.optJSONObject("xData");
        String name = goodJson.getString("name");
        String type = goodJson.getString("type");
        boolean durable = goodJson.getBoolean("durable");
        // Deleted when deleted_at is present and not the string "null". A missing key or a JSON
        // null both mean not deleted.
        boolean deleted = !goodJson.optString("deleted_at", "null").equals("null");
        return new Good(code, name, metadata, durable, type, deleted);
    }

    public static Good fromJsonString(String goodJson) throws JSONException {
        return fromJsonObject(new JSONObject(goodJson));
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj != null && obj instanceof Good) {
            Good good = (Good) obj;
            // Codes are compared ignoring case; a null code on the argument throws.
            equals = (this == good) ? true : good.getCode().equalsIgnoreCase(getCode());
        }

        return equals;
    }

    /**
     * Returns the good code.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Returns the good name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the good type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns the good metadata.
     */
    public JSONObject getXData() {
        return mXData;
    }

    @Override
    public int hashCode() {
        int hash = 23;
        // Hashes the lower-cased code, matching equals, which ignores case.
        hash = HashCodeUtils.hashIgnoreCase(hash, this.getCode());
        return hash;
    }

    /**
     * Returns whether the good is deleted.
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Returns whether the good is durable.
     */
    public boolean isDurable() {
        return mDurable;
    }

    /**
     * Returns true if all the class data matches this instance. (like {@link #equals} but compares all fields)
     *
     * @param other The object to compare to.
     * @return True if all fields match, false if not.
     */
    public boolean isExactMatch(Good other) {
        // The deleted flag is not part of the comparison.
        return EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mXData, other.mXData)
                && EqualsUtils.areEqual(mType, other.mType)
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mDurable, other.mDurable);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Deleted state is written as deleted_at only when deleted, so the parsing method restores it.
        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("code", mCode);
        jsonObject.put("xData", mXData);
        jsonObject.put("name", mName);
        jsonObject.put("type", mType);
        jsonObject.put("durable", mDurable);
        if (mDeleted) {
            jsonObject.put("deleted_at", true);
        }
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "Name:" + mName + "Code:" + mCode ;
    }
}

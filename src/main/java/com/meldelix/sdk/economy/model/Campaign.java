/*
 * Holds a campaign's code, name, description, release and expiry timestamps as ISO 8601 strings,
 * an extra JSON payload, and the items that belong to it. There are two JSON forms. The
 * package-private constructor reads the server shape (campaign_code, x_data, releases_at), while
 * toJsonObject and fromJsonObject use camel-case keys. Items arrive one at a time through addItem
 * or all at once through setItems, and are split into an original list and an override list;
 * getItems then merges the two by item code. Equality, ordering and hashing rest on the code
 * alone, while isExactMatch compares every scalar field.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements JsonSerializable, JsonSerializingConstants, Comparable<Campaign> {

    private static final String LOG_TAG = Campaign.class.getSimpleName();

    /**
     * Used by fromJsonObject; both item lists start empty and items must be attached afterwards.
     */
    public Campaign(String campaignCode, JSONObject campaignXData, String name,
            String description, String releasesAt, String expiresAt) {
        super();
        this.mCode = campaignCode;
        this.mXData = campaignXData;
        this.mName = name;
        this.mDescription = description;
        this.mReleasesAt = releasesAt;
        this.mExpiresAt = expiresAt;
    }

    private String mCode;
    private String mDescription;
    private String mExpiresAt;
    /**
     * Items flagged as original. Entries in the override list replace or delete these by code in
     * getItems.
     */
    private List<Item> mOriginalItems = new ArrayList<Item>();

    private List<Item> mOverrideItems = new ArrayList<Item>();
    private String mName;
    private String mReleasesAt;
    private JSONObject mXData;

    /**
     * Any parse failure is logged and swallowed, so the object can come back with only the fields
     * read before the failing key. A missing campaign_code leaves mCode null, and
     * Catalog.populateCampaignList then leaves such a campaign out.
     */
    Campaign(JSONObject campaignJObject) {
        try {
            mCode = campaignJObject.getString("campaign_code");
            mXData = EconomyHelper.parseJsonMetaData(campaignJObject, "x_data");
            mName = campaignJObject.getString("name");
            mDescription = campaignJObject.optString("description", "");
            // optString without a default gives an empty string when the key is absent, so missing
            // dates are stored as "" rather than null.
            mReleasesAt = campaignJObject.optString("releases_at");
            mExpiresAt = campaignJObject.optString("expires_at");
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Campaign from json: " + campaignJObject, e);
        }
    }
    
    public static Campaign fromJsonObject(JSONObject jsonObject) throws JSONException {
        // Unlike the server constructor, every key except xData is required here; a missing one
        // throws JSONException.
        return new Campaign(
                jsonObject.getString("code"),
                jsonObject.optJSONObject("xData"),
                jsonObject.getString("name"),
                jsonObject.getString("description"),
                jsonObject.getString("releasesAt"),
                jsonObject.getString("expiresAt"));
    }
    public static Campaign fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    public void addItem(Item item) {
        if (item.isOriginal()) {
            mOriginalItems.add(item);
        } else {
            mOverrideItems.add(item);
        }
    }

    @Override
    public int compareTo(Campaign another) {
        // A null argument sorts before any campaign.
        if (another == null) {
            return 1;
        } else if (this.equals(another)) {
            return 0;
        } else {

            // Campaigns with equal codes were already returned as 0 above, so this only orders
            // different codes; a null code on this side sorts first.
            return getCode() == null ? -1 :
                getCode().compareTo(another.getCode());
        }
    }

    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Campaign campaign = (Campaign) o;

        // Only the code decides equality, which matches hashCode.
        if (mCode == null ? campaign.mCode != null :
            !mCode.equals(campaign.mCode))
            return false;

        return true;
    }

    public String getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public Date getExpiresAt() {
        // Parsed again from the stored string on every call.
        return DateUtils.dateFromISO8601(mExpiresAt);
    }
    public String getExpiresAtAsString() {
        return mExpiresAt;
    }

    /**
     * Returns the items available in this Campaign, with override items replacing
     * original items of the same code and deleted override items removing them.
     */
    public List<Item> getItems() {
        // Example: originals A and B with overrides A2 (same code as A, not deleted) and B
        // (deleted) give [A2]. A deleted override whose code has no original removes nothing. The
        // result follows HashMap order, not the order items were added.
        Map<String, Item> itemCodeToItem = new HashMap<String, Item>();
        for (Item item : mOriginalItems) {
            itemCodeToItem.put(item.getCode(), item);
        }
        for (Item item : mOverrideItems) {
            if (item.isDeleted()) {
                itemCodeToItem.remove(item.getCode());
            }
            else {
                itemCodeToItem.put(item.getCode(), item);
            }
        }
        return new ArrayList<Item>(itemCodeToItem.values());
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns a {@link Date} representing the date represented by this
     * {@code Campaign}'s {@code releases_at} field.
     */
    public Date getReleasesAt() {
        return DateUtils.dateFromISO8601(mReleasesAt);
    }
    
    public String getReleasesAtAsString() {
        return mReleasesAt;
    }

    public JSONObject getXData() {
        return mXData;
    }

    @Override
    public int hashCode() {
        // Hashes only the code, in line with equals.
        int result = 23;
        result = HashCodeUtils.hash(result, getCode());
        return result;
    }

    /**
     * Just like equals() override, but for all fields.
     */
    public boolean isExactMatch(Campaign otherCampaign) {
        // Compares xData by its JSON text; a null xData matches only another null xData.
        return 
                EqualsUtils.areEqual(mCode, otherCampaign.mCode)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(otherCampaign.mXData))
                && EqualsUtils.areEqual(mName, otherCampaign.mName)
                && EqualsUtils.areEqual(mDescription, otherCampaign.mDescription)
                && EqualsUtils.areEqual(mReleasesAt, otherCampaign.mReleasesAt)
                && EqualsUtils.areEqual(mExpiresAt, otherCampaign.mExpiresAt);
    }

    /**
     * Sets the list of items in this Campaign. For the {@code List<Item>} provided in
     * {@code items}, this method checks the {@code isOriginal} field for each
     * item to decide which of the two Item lists the item should be added to.
     * 
     * @param items A list of items to be added to the original and override lists.
     */
    public void setItems(List<Item> items) {
        // Clearing both lists first makes setItems replace the items rather than append to them.
        mOriginalItems.clear();
        mOverrideItems.clear();
        for (Item item : items) {
            addItem(item);
        }
    }
    
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("class", getClass().getName());
        jsonObject.put("code", mCode);
        // org.json drops the key when the value is null, and fromJsonObject reads it back as null
        // through optJSONObject.
        jsonObject.put("xData", mXData);
        jsonObject.put("name", mName);
        jsonObject.put("description", mDescription);
        jsonObject.put("expiresAt", mExpiresAt);
        jsonObject.put("releasesAt", mReleasesAt);
        return jsonObject;
    }
    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}

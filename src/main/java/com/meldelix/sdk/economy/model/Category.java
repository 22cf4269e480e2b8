/*
 * Holds a catalog category: its code, name, description and optional xData JSON, plus the items
 * filed under it. Instances come either from server JSON through the package-private constructor
 * or, through fromJsonString, from the compact form that toJsonObject writes. Items arrive through
 * addItem or setItems and are split into an original list and an override list. getItems merges
 * the two on every call, so callers see overrides applied while the stored lists stay unchanged.
 * Identity rests on the code alone: equals and hashCode use only the code, while compareTo orders
 * by name.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements JsonSerializable, JsonSerializingConstants, Comparable<Category> {

    private static final String LOG_TAG = Category.class.getSimpleName();

    private String mCode;
    private JSONObject mXData;
    private String mName;
    private String mDescription;

    /**
     * Holds items whose isOriginal is true; getItems lays the override list over these by code.
     */
    private List<Item> mOriginalItems = new ArrayList<Item>();
    private List<Item> mOverrideItems = new ArrayList<Item>();

    public Category(String code, JSONObject xData, String name, String description) {
        mCode = code;
        mXData = xData;
        mName = name;
        mDescription = description;
    }

    /**
     * Reads the server form, with keys such as category_code and x_data. Any failure is logged and
     * swallowed, so fields read before the failing key keep their values and the rest stay null. A
     * missing description becomes an empty string.
     */
    Category(JSONObject categoryJson) {
        try {
            mCode = categoryJson.getString("category_code");
            mXData = EconomyHelper.parseJsonMetaData(categoryJson, "x_data");
            mName = categoryJson.getString("name");
            mDescription = categoryJson.optString("description", "");
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Category from json: " + categoryJson, e);
        }
    }

    /**
     * Reads the form that toJsonObject writes. Code, name and description must be present or a
     * JSONException is thrown, while xData may be absent and then stays null.
     */
    public static Category fromJsonString(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        return new Category(
                jsonObject.getString("code"),
                jsonObject.optJSONObject("xData"),
                jsonObject.getString("name"),
                jsonObject.getString("description"));
    }

    public void addItem(Item item) {
        if (item.isOriginal()) {
            mOriginalItems.add(item);

        } else {
            mOverrideItems.add(item);
        }
    }

    @Override
    public int compareTo(Category another) {
        // Handle null
        if(another == null) {
            return 1;
        }
        // Handle equal objects
        if(this.equals(another)) {
            // The same code gives 0 whatever the names are.
            return 0;
        }
        // We know the objects aren't equal. Let's check if one's name is null.
        if(this.getName() == null) {
            // Two categories with different codes and null names both compare as 0, even though
            // equals is false for them.
            return another.getName() == null ? 0 : -1;
        } else if (another.getName() == null) {
            return 1;
        } else {
            // Both names are non-null here, so they are compared directly.
            return this.getName().compareTo(another.getName());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Category category = (Category) o;
        // Null codes match each other; otherwise codes compare case-sensitively.
        if (mCode == null ? category.mCode != null : !mCode.equals(category.mCode)) {
            return false;
        }

        return true;
    }

    public String getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<Item> getItems() {
        // Override items replace or delete original items with the same code.
        Map<String, Item> items = new HashMap<String, Item>();

        // Originals go in first, so overrides applied after them win for a shared code.
        for (Item originalItem : mOriginalItems) {
            items.put(originalItem.getCode(), originalItem);
        }

        for (Item overridenItem : mOverrideItems) {
            // Example: originals A and B with overrides A2 (code A), B marked deleted and C give
            // A2 and C. Removing a code that is absent does nothing.
            if (overridenItem.isDeleted()) {
                items.remove(overridenItem.getCode());
            } else {
                items.put(overridenItem.getCode(), overridenItem);
            }
        }

        // Order follows the HashMap, not the insertion order of either list.
        return new ArrayList<Item>(items.values());
    }

    public String getName() {
        return mName;
    }

    public JSONObject getXData() {
        return mXData;
    }

    @Override
    public int hashCode() {
        int hash = 23;
        hash = HashCodeUtils.hash(hash, this.getCode());
        return hash;
    }

    /**
     * Returns true if all the class data matches this instance. (like {@link #equals} but compares all fields)
     *
     * @param other The object to compare to.
     * @return True if all fields match, false if not.
     */
    public boolean isExactMatch(Category other) {
        // A null xData only matches another null xData. xData is compared through its string form, so key order
        // can matter.
        return EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData))
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mDescription, other.mDescription);
    }

    /**
     * Both lists are emptied first, so the given list fully replaces the current items rather than
     * adding to them.
     */
    public void setItems(List<Item> items) {
        mOriginalItems.clear();
        mOverrideItems.clear();

        for (Item item : items) {
            addItem(item);
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("code", mCode);
        // org.json drops a key put with a null value, so a null xData is omitted and reads back as
        // null through optJSONObject. Items are not written at all.
        jsonObject.put("xData", mXData);
        jsonObject.put("name", mName);
        jsonObject.put("description", mDescription);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

}

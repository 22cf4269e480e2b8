/*
 * Models an experiment: a name, a declared variant count, the active variant's number, optional
 * xData, the variant list and the active variant object. Server JSON enters through the
 * package-private constructor with snake_case keys. toJsonObject and fromJsonObject use camelCase
 * keys, so the two forms are not interchangeable. The declared count and the active number are
 * stored as given and never checked against the list. equals matches on the name ignoring case,
 * the active number and the count, and hashCode uses only the lower-cased name.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing an experiment.
 */
public class Experiment implements JsonSerializable, JsonSerializingConstants,
        Comparable<Experiment> {

    private static final String LOG_TAG = Experiment.class.getSimpleName();

    protected String mName;
    protected int mVariantsCount;
    protected int mActiveVariantNumber;

    private JSONObject mXData;
    private ExperimentVariant mActiveVariant = null;
    /**
     * Starts empty so the JSON constructor can append to it; the public constructor replaces it
     * with the caller's list.
     */
    private List<ExperimentVariant> mVariants = new ArrayList<ExperimentVariant>();


    public Experiment(String name, int variantsCount, int activeVariantNumber, JSONObject xData, List<ExperimentVariant> variants, ExperimentVariant activeVariant) {
        mName = name;
        mVariantsCount = variantsCount;
        mXData = xData;
        mActiveVariantNumber = activeVariantNumber;
        // The given list itself is kept, so later changes by the caller show through getVariants.
        mVariants = variants;
        mActiveVariant = activeVariant;
    }

    /**
     * Failures are logged and swallowed. Fields set before the failing key stay set, and variants
     * already appended remain in the list.
     */
    Experiment(JSONObject experimentJson) {
        try {
            mName = experimentJson.getString("name");
            mVariantsCount = experimentJson.getInt("variants_count");
            mActiveVariantNumber = experimentJson.getInt("active_variant_number");
            mXData = EconomyHelper.parseJsonMetaData(experimentJson, "x_data");
            // variants and active_variant are optional here; missing ones leave an empty list and
            // a null active variant.
            if (experimentJson.has("variants")) {
                JSONArray variants = experimentJson.getJSONArray("variants");
                for (int i = 0; i < variants.length(); i++) {
                    JSONObject variant = variants.getJSONObject(i);
                    mVariants.add(new ExperimentVariant(variant));
                }
            }
            if (experimentJson.has("active_variant")) {
                JSONObject activeVariant = experimentJson.getJSONObject("active_variant");
                mActiveVariant = new ExperimentVariant(activeVariant);
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Experiment from json: " + experimentJson, e);
        }
    }

    public static Experiment fromJsonObject(JSONObject experimentJson) throws JSONException {
        String name = experimentJson.getString("name");

        // Unlike the JSON constructor, this form requires the variants array; a missing one throws
        // JSONException.
        List variants = JsonSerializingHelper.objectsFromJsonArray(
                experimentJson.getJSONArray("variants"));
        int variantsCount = experimentJson.getInt("variantsCount");
        int activeVariantNumber = experimentJson.getInt("activeVariantNumber");

        JSONObject metaData = experimentJson.optJSONObject("xData");

        JSONObject activeVariantJson = experimentJson.optJSONObject("activeVariant");
        // activeVariant is optional and stays null when absent, which matches toJsonObject writing
        // it only when it is set.
        ExperimentVariant activeVariant = (activeVariantJson != null) ? ExperimentVariant.fromJsonObject(activeVariantJson) : null;

        return new Experiment(name, variantsCount, activeVariantNumber, metaData, variants, activeVariant);
    }

    public static Experiment fromJsonString(String experimentJson) throws JSONException {
        return fromJsonObject(new JSONObject(experimentJson));
    }

    @Override
    public int compareTo(Experiment another) {
        // Handle null
        if(another == null) {
            return 1;
        }
        // Handle equal objects
        if(this.equals(another)) {
            // The same name ignoring case with the same count and active number gives 0 before any
            // name ordering.
            return 0;
        }
        // We know the objects aren't equal. Let's check if one's name is null.
        if(this.getName() == null) {
            return -1;
        } else {
            // Names compare case-sensitively here. Beta and beta with different active numbers
            // therefore order Beta first instead of tying.
            return this.getName().compareTo(another.getName());
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj != null && obj instanceof Experiment) {
            Experiment experiment = (Experiment) obj;
            // Example: Pricing and pricing, both with 3 variants and active number 2, are equal.
            // Changing either number makes them unequal, while their hash stays the same.
            equals = (this == experiment) ? true : (experiment.getName().equalsIgnoreCase(getName())
                    && experiment.getActiveVariantNumber() == getActiveVariantNumber()
                    && experiment.getVariantsCount() == getVariantsCount());
        }

        return equals;
    }

    public ExperimentVariant getActiveVariant() {
        return mActiveVariant;
    }

    /**
     * Returns the experiment variant number.
     */
    public int getActiveVariantNumber() {
        return mActiveVariantNumber;
    }

    /**
     * Returns the experiment name.
     */
    public String getName() {
        return mName;
    }

    public List<ExperimentVariant> getVariants() {
        return mVariants;
    }

    /**
     * Returns the experiment variants count.
     */
    public int getVariantsCount() {
        return mVariantsCount;
    }

    /**
     * Returns the experiment metadata.
     */
    public JSONObject getXData() {
        return mXData;
    }

    @Override
    public int hashCode() {
        int hash = 23;
        // Hashes the lower-cased name, matching equals, which ignores case.
        hash = HashCodeUtils.hashIgnoreCase(hash, this.getName());
        return hash;
    }

    /**
     * Returns true if all the class data matches this instance. (like {@link #equals} but compares all fields)
     *
     * @param other The object to compare to.
     * @return True if all fields match, false if not.
     */
    public boolean isExactMatch(Experiment other) {
        // Unlike equals, this compares the name case-sensitively and also includes xData, the
        // variant list and the active variant.
        return EqualsUtils.areEqual(mVariantsCount, other.mVariantsCount)
                && EqualsUtils.areEqual(mXData, other.mXData)
                && EqualsUtils.areEqual(mActiveVariantNumber, other.mActiveVariantNumber)
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mVariants, other.mVariants)
                && EqualsUtils.areEqual(mActiveVariant, other.mActiveVariant);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("name", mName);
        jsonObject.put("xData", mXData);
        jsonObject.put("variantsCount", mVariantsCount);
        jsonObject.put("activeVariantNumber", mActiveVariantNumber);
        // Variants become a JSON array through the helper, and fromJsonObject reads that array
        // back through the helper's objectsFromJsonArray.
        jsonObject.put("variants", JsonSerializingHelper.jsonArrayFromObjects(this.getVariants()));
        if(mActiveVariant != null) {
            jsonObject.put("activeVariant", mActiveVariant.toJsonObject());
        }
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // mVariants prints through the list's own toString, which shows each variant's toString.
        return "Name:" + mName + ",Variants Count:" + mVariantsCount + ",Active Variant Number:" + mActiveVariantNumber + ",Variants:" + mVariants ;
    }
}

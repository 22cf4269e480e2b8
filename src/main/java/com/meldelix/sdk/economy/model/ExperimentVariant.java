package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing an experiment variant for a given experiment.
 */
public class ExperimentVariant implements JsonSerializable, JsonSerializingConstants,
        Comparable<ExperimentVariant> {

    /**
     * Tag for errors logged while parsing.
     */
    private static final String LOG_TAG = ExperimentVariant.class.getSimpleName();

    protected String mName;
    protected int mNumber;

    private JSONObject mXData;


    public ExperimentVariant(String name, int number, JSONObject xData) {
        mName = name;
        mNumber = number;
        mXData = xData;
    }

    /**
     * Snake_case server form. On failure the fields not yet read keep their defaults, 0 or null.
     */
    ExperimentVariant(JSONObject experimentJson) {
        try {
            mNumber = experimentJson.getInt("number");
            mName = experimentJson.getString("name");
            mXData = EconomyHelper.parseJsonMetaData(experimentJson, "x_data");
        } catch (Exception e) {
            // The log message says Experiment although a variant is being parsed.
            EconomyLog.e(LOG_TAG, "Could not parse Experiment from json: " + experimentJson, e);
        }
    }

    /**
     * Name and number are required; xData may be missing and then becomes null.
     */
    public static ExperimentVariant fromJsonObject(JSONObject experimentVariantJson) throws JSONException {
        return new ExperimentVariant(
                experimentVariantJson.getString("name"),
                experimentVariantJson.getInt("number"),
                experimentVariantJson.optJSONObject("xData"));
    }

    public static ExperimentVariant fromJsonString(String experimentVariantJson) throws JSONException {
        return fromJsonObject(new JSONObject(experimentVariantJson));
    }

    @Override
    public int compareTo(ExperimentVariant another) {
        // Handle null
        if(another == null) {
            return 1;
        }
        // Handle equal objects
        if(this.equals(another)) {
            return 0;
        }
        // We know the objects aren't equal. Let's check if one's name is null.
        if(this.getName() == null) {
            return -1;
        } else {
            // Throws when another has a null name.
            return this.getName().compareTo(another.getName());
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj != null && obj instanceof ExperimentVariant) {
            ExperimentVariant experimentVariant = (ExperimentVariant) obj;
            // Name is compared ignoring case and the number exactly. A null name on the argument
            // throws.
            equals = (this == experimentVariant) ? true : (experimentVariant.getName().equalsIgnoreCase(getName())
                    && experimentVariant.getNumber() == getNumber());
        }

        return equals;
    }

    /**
     * Returns the variant name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the variant number.
     */
    public int getNumber() {
        return mNumber;
    }

    /**
     * Returns the variant metadata.
     */
    public JSONObject getXData() {
        return mXData;
    }

    @Override
    public int hashCode() {
        // Each part is hashed from the same seed and the two results added. The name is hashed
        // lower-cased, matching equals, which ignores case.
        int hash = HashCodeUtils.hashIgnoreCase(23, this.getName());
        hash += HashCodeUtils.hash(23, this.getNumber());
        return hash;
    }

    /**
     * Returns true if all the class data matches this instance. (like {@link #equals} but compares all fields)
     *
     * @param other The object to compare to.
     * @return True if all fields match, false if not.
     */
    public boolean isExactMatch(ExperimentVariant other) {
        // Compares the name case-sensitively and adds xData, unlike equals.
        return EqualsUtils.areEqual(mNumber, other.mNumber)
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mXData, other.mXData);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("number", mNumber);
        jsonObject.put("name", mName);
        jsonObject.put("xData", mXData);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "Name:" + mName + "Number:" + mNumber;
    }

}

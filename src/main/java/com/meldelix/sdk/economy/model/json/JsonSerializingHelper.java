/*
 * Converts economy model objects to and from org.json arrays. Model lists become arrays of each
 * object's toJsonObject output. Arrays are turned back into objects by reading each element's
 * "class" name and calling that class's static fromJsonObject through reflection. Tag sets
 * round-trip as plain string arrays.
 */
package com.meldelix.sdk.economy.model.json;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializingHelper implements JsonSerializingConstants
{
    private static final String LOG_TAG = JsonSerializingHelper.class.getSimpleName();

    // Adjustments
    public static List<AccountAdjustmentRecord> adjustmentsFromJsonArray(
            JSONArray jsonArray) throws JSONException {

        // The cast is unchecked: whatever model class each element names ends up in the returned
        // list, whatever its type.
        return (List<AccountAdjustmentRecord>) objectsFromJsonArray(jsonArray);
    }

    public static JSONArray adjustmentsToJsonArray(List<AccountAdjustmentRecord> adjustments) throws JSONException
    {
        JSONArray adjustmentArray = new JSONArray();

        for (AccountAdjustmentRecord adjustment : adjustments) {
            adjustmentArray.put(adjustment.toJsonObject());
        }

        return adjustmentArray;
    }

    // Generic methods
    public static JSONArray jsonArrayFromObjects(List<? extends JsonSerializable> objects) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (JsonSerializable jsonSerializable : objects) {
            jsonArray.put(jsonSerializable.toJsonObject());
        }

        return jsonArray;
    }

    /**
     * A null array yields an empty list. An element that is not a JSON object throws
     * JSONException. One whose class cannot be loaded or converted is logged and skipped, so the
     * result can be shorter than the input.
     */
    public static List objectsFromJsonArray(JSONArray jsonArray) throws JSONException {
        List<Object> adjustmentRecords = new ArrayList<Object>();

        if (jsonArray != null) {
            for (int iter = 0; iter < jsonArray.length(); ++iter) {
                JSONObject jsonObject = jsonArray.getJSONObject(iter);

                try {
                    Class<?> cls = Class.forName(jsonObject.getString("class"));
                    // fromJsonObject is looked up as a public method taking one JSONObject;
                    // passing cls as the receiver works only when that method is static, otherwise
                    // the call fails and is logged below.
                    adjustmentRecords.add(cls.getMethod("fromJsonObject", JSONObject.class).invoke(cls, jsonObject));
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not convert json into Economy model object", e);
                }
            }
        }

        return adjustmentRecords;
    }

    // Tags from JSON Array
    public static Set<String> tagsFromJsonArray(JSONArray jsonArray) throws JSONException {
        // A set drops repeated tags, so ["a","b","a"] gives {a, b}.
        Set<String> tags = new HashSet<String>();

        String tag;
        for (int i = 0; i < jsonArray.length(); i++) {
            tag = jsonArray.getString(i);
            tags.add(tag);
        }
        return tags;
    }

    public static JSONArray tagsToJsonArray(Set<String> tags) {
        JSONArray tagsJsonArray = new JSONArray();

        for (String tag : tags) {
            tagsJsonArray.put(tag);
        }

        return tagsJsonArray;
    }
}

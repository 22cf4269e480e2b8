/*
 * Holds one targeting value of a kind that is fixed at construction in mType: double, long,
 * string, string list, or a map of further values. Only the field matching that kind is set; the
 * others keep their defaults. addToJSON and addToMap switch on the kind to write the value under a
 * caller-given key. A map value recurses into a fresh JSONObject or HashMap, so any depth of
 * nesting is written out.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper class for encapsulating supported values that can be passed to
 * AdEngine to target ads.
 */
public class AdTargetingValue {

    private static final String LOG_TAG = AdTargetingValue.class.getSimpleName();

    /** The kind of value held. */
    enum Type { DOUBLE, LONG, STRING, STRING_LIST, STRING_MAP }

    private String mStringValue;
    private List<String> mStringListValue;
    private double mDoubleValue;
    private long mLongValue;
    private Map<String, AdTargetingValue> mMapValue;

    private final AdTargetingValue.Type mType;

    /**
     * Overload choice follows Java's rules: new AdTargetingValue(5) picks the long constructor
     * because an int widens to long more specifically, while 5.0 picks this double one.
     */
    public AdTargetingValue(double value) {
        mDoubleValue = value;
        mType = AdTargetingValue.Type.DOUBLE;
    }

    public AdTargetingValue(long value) {
        mLongValue = value;
        mType = AdTargetingValue.Type.LONG;
    }

    public AdTargetingValue(String value) {
        mStringValue = value;
        mType = AdTargetingValue.Type.STRING;
    }

    public AdTargetingValue(List<String> value) {
        mStringListValue = value;
        mType = AdTargetingValue.Type.STRING_LIST;
    }

    public AdTargetingValue(Map<String, AdTargetingValue> value) {
        mMapValue = value;
        mType = AdTargetingValue.Type.STRING_MAP;
    }

    void addToJSON(String key, JSONObject json) throws JSONException {

        switch (mType) {
            case DOUBLE:
                json.put(key, mDoubleValue);
                break;
            case LONG:
                json.put(key, mLongValue);
                break;
            case STRING:
                json.put(key, mStringValue);
                break;
            case STRING_LIST:
                // The array keeps the list's iteration order.
                JSONArray jsonArray = new JSONArray(mStringListValue);
                json.put(key, jsonArray);
                break;
            case STRING_MAP:
                JSONObject jsonMap = new JSONObject();

                // A null map still writes an empty object under the key, so the key is always
                // present.
                if (mMapValue != null) {
                    // parse recursively
                    Set<Map.Entry<String, AdTargetingValue>> entrySet = mMapValue.entrySet();
                    for (Map.Entry<String, AdTargetingValue> entry : entrySet) {
                        String entryKey = entry.getKey();
                        AdTargetingValue entryValue = entry.getValue();

                        // A JSONException from any nested entry leaves this method before json.put
                        // below, so the whole top-level key is dropped, not just the failing
                        // entry.
                        entryValue.addToJSON(entryKey, jsonMap);
                    }
                }

                json.put(key, jsonMap);
                break;
            default:
                break;
        }
    }

    void addToMap(String keyString, Map<String, Object> map) {
        switch (mType) {
            case DOUBLE:
                map.put(keyString, mDoubleValue);
                break;

            case LONG:
                map.put(keyString, mLongValue);
                break;

            case STRING:
                map.put(keyString, mStringValue);
                break;

            case STRING_LIST:
                // The list instance given to the constructor is put as is, so changes to that list
                // later show through in the map.
                map.put(keyString, mStringListValue);
                break;

            case STRING_MAP:
                Map<String, Object> childMap = new HashMap<String, Object>();

                if (mMapValue != null) {
                    // parse recursively
                    Set<Entry<String, AdTargetingValue>> entrySet = mMapValue.entrySet();
                    for (Entry<String, AdTargetingValue> entry : entrySet) {
                        String entryKey = entry.getKey();
                        AdTargetingValue entryValue = entry.getValue();

                        entryValue.addToMap(entryKey, childMap);
                    }
                }

                // The child map is put even when it is empty or the source map is null, matching
                // the JSON form.
                map.put(keyString, childMap);
                break;

            default:
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "attempted to add targeting param of unsupported type to map: " + mType);
                }
                break;
        }
    }
}

/*
 * Collects keyed targeting values in a hash map and writes them out in one of two forms: into a
 * JSONObject for a request, or into a plain map that client-side targeting is checked against.
 * Each value picks its own encoding. merge builds a new set in which the argument's entries win on
 * shared keys.
 */
package com.meldelix.sdk.mobileads;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper class for encapsulating parameters that will be passed to AdEngine
 * to target ads.
 */
public class AdTargetingParameters {

    private final Map<String, AdTargetingValue> mParameters;

    AdTargetingParameters() {
        mParameters = new HashMap<String, AdTargetingValue>();
    }

    void add(String key, AdTargetingValue value) {
        mParameters.put(key, value);
    }

    void addToJSON(JSONObject json) {

        Set<String> keys = mParameters.keySet();
        if (keys != null) {
            for (String key : keys) {

                // If one value throws a JSONException, only that key is skipped; the remaining
                // keys are still written into the same object.
                AdTargetingValue param = mParameters.get(key);

                try {
                    param.addToJSON(key, json);
                } catch (JSONException e) {
                    continue;
                }
            }
        }
    }

    /**
     * Keys already in the given map are overwritten by same-named parameters here; keys that
     * aren't here are left untouched.
     */
    void addToMap(Map<String, Object> map) {

        Set<String> keys = mParameters.keySet();
        if (keys != null) {
            for (String key : keys) {

                AdTargetingValue param = mParameters.get(key);
                param.addToMap(key, map);
            }
        }
    }

    /**
     * Example: this holds {a:1, b:2} and the argument holds {b:3}, so the result is {a:1, b:3};
     * neither input is changed, since the second putAll overrides the first.
     */
    AdTargetingParameters merge(AdTargetingParameters parameters) {

        if (parameters == null) {
            // A null argument returns this same instance rather than a copy, so later changes to
            // the result also change this set.
            return this;
        }

        AdTargetingParameters merged = new AdTargetingParameters();
        merged.mParameters.putAll(mParameters);
        merged.mParameters.putAll(parameters.mParameters);

        return merged;
    }

    void remove(String key) {
        mParameters.remove(key);
    }

    void removeAll() {
        mParameters.clear();
    }
}

/*
 * Converts the custom attributes reply into a map from item identifier to attribute map and hands
 * it to the listener. Each entry under custom_attributes that is a JSON object has its keys copied
 * with their values as strings. An entry that is a JSON array becomes a map whose keys are the
 * array elements, each with an empty value. Entries of any other type are dropped, and a missing
 * custom_attributes gives an empty map. Afterwards the catalog version is passed on, and the
 * profiler run for the fetch is stopped with true after any parsed reply, even one that hit a
 * parse error, and with false after a request error.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server response to a fetch custom attributes request. Builds a map of item identifiers to
 * dictionaries of attribute key value pairs, e.g. <identifier of item, <attribute key, attribute value>>
 */
class EconomyManager$15 implements RemoteRequestListener {
    final EconomyManager economyManager;
    final CustomAttributesListener customAttributesListener;

    EconomyManager$15(EconomyManager economyManager, CustomAttributesListener customAttributesListener) {
        this.economyManager = economyManager;
        this.customAttributesListener = customAttributesListener;
    }

    public void onSuccess(JSONObject jsonObject) {
        try {
            Map<String, Map<String, String>> retDict = new HashMap<String, Map<String, String>>();
            // optJSONObject yields null when "custom_attributes" is missing, which is
            // treated as having no attributes.
            JSONObject jsonAttributes = jsonObject.optJSONObject("custom_attributes");
            if (jsonAttributes == null) {
                jsonAttributes = new JSONObject();
            }
            Iterator<String> keys = jsonAttributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Map<String, String> attributesDict = new HashMap<String, String>();
                if (jsonAttributes.get(key) instanceof JSONObject) {
                    JSONObject attribute = jsonAttributes.optJSONObject(key);
                    Iterator<String> iterator = attribute.keys();
                    while (iterator.hasNext()) {
                        String keyString = iterator.next();
                        // optString turns numbers and booleans into their string form, so a value
                        // of 5 is stored as "5".
                        String value = attribute.optString(keyString);
                        attributesDict.put(keyString, value);
                    }
                    retDict.put(key, attributesDict);
                } else if (jsonAttributes.get(key) instanceof JSONArray) {
                    JSONArray array = jsonAttributes.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        // For an array ["a","b"] the result is {a="", b=""}; duplicate elements
                        // collapse into a single key.
                        attributesDict.put(array.optString(i), "");
                    }
                    retDict.put(key, attributesDict);
                }
            }
            customAttributesListener.onSuccess(retDict);

            if (jsonObject != null) {
                String catalogVersion = jsonObject.optString("catalog_version");
                economyManager.handleCatalogVersion(catalogVersion);
            }
        } catch (JSONException e) {
            customAttributesListener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
        }
        // Reached after both the success path and the parse-error path, so the profile is stopped
        // once per reply.
        economyManager.mProfiler.stopProfileAndPrint("EconomyManager.fetchCustomAttributes", true);
    }

    public void onError(int errorCode, String errorString, JSONObject jsonObject) {
        customAttributesListener.onError(EconomyErrorCode.ServerCommunicationError, errorString);
        economyManager.mProfiler.stopProfileAndPrint("EconomyManager.fetchCustomAttributes", false);

        if (jsonObject != null) {
            String catalogVersion = jsonObject.optString("catalog_version");
            economyManager.handleCatalogVersion(catalogVersion);
        }
    }
}

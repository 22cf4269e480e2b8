/*
 * Converts the reply to a store-custom-attributes call into a map from item identifier to
 * attribute key-value pairs and passes it to the listener. Only entries under custom_attributes
 * that are JSON objects are copied; arrays and plain values are skipped. Values are read with
 * optString, so numbers come back in their string form. The profiler run for the store call is
 * stopped once per reply, with true after any parsed reply, including one that ended in a parse
 * error, and false after a request error.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server response to a store custom attributes request.
 */
class EconomyManager$16 implements RemoteRequestListener {
    final EconomyManager economyManager;
    final CustomAttributesListener customAttributesListener;

    EconomyManager$16(EconomyManager economyManager, CustomAttributesListener customAttributesListener) {
        this.economyManager = economyManager;
        this.customAttributesListener = customAttributesListener;
    }

    public void onSuccess(JSONObject jsonObject) {
        try {
            Map<String, Map<String, String>> retDict = new HashMap<String, Map<String, String>>();
            // A missing "custom_attributes" throws a JSONException and is reported as a
            // parse error.
            JSONObject jsonAttributes = jsonObject.getJSONObject("custom_attributes");
            Iterator<String> keys = jsonAttributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // An entry such as {"sword": ["x"]} or {"sword": 3} produces no map entry at all,
                // so that item is absent from the result, not mapped to an empty map.
                if (jsonAttributes.get(key) instanceof JSONObject) {
                    JSONObject attribute = jsonAttributes.optJSONObject(key);
                    Iterator<String> iterator = attribute.keys();
                    Map<String, String> attributesDict = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String keyString = iterator.next();
                        String value = attribute.optString(keyString);
                        attributesDict.put(keyString, value);
                    }
                    retDict.put(key, attributesDict);
                }
            }
            customAttributesListener.onSuccess(retDict);
        } catch (JSONException e) {
            customAttributesListener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
        }
        economyManager.mProfiler.stopProfileAndPrint("EconomyManager.storeCustomAttributes", true);
    }

    public void onError(int errorCode, String errorString, JSONObject jsonObject) {
        customAttributesListener.onError(EconomyErrorCode.ServerCommunicationError, errorString);
        economyManager.mProfiler.stopProfileAndPrint("EconomyManager.storeCustomAttributes", false);
    }
}

package com.meldelix.sdk.economy.model.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that writes itself as JSON.
 */
public interface JsonSerializable {
    /**
     * Both methods throw JSONException when the object can't be written as JSON.
     */
    JSONObject toJsonObject() throws JSONException;

    String toJsonString() throws JSONException;
}

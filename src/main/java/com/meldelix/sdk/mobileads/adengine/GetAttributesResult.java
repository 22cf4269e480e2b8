/*
 * Turns the "attributes" object of a response's data into a map from string to string, built once
 * in either constructor. Data that is not a JSONObject, or that lacks "attributes", yields an
 * empty map rather than null.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GetAttributesResult extends AdEngineResult {
	interface GetAttributesResultKey {
		final static String Attributes = "attributes";
	}

	private final Map<String, String> mAttributes;

	public GetAttributesResult(SimpleHttpResponse response) {
		super(response);
		mAttributes = readAttributes(getData());
	}

	public GetAttributesResult(Object data, String errorCode, String errorMessage) {
		super(data, errorCode, errorMessage);

		mAttributes = readAttributes(getData());
	}

	/**
	 * This allocates a fresh map on each call, so it can also parse data that has no surrounding
	 * result object.
	 */
	public static Map<String, String> readAttributes(Object data) {
		Map<String, String> attributes = new HashMap<String, String>();

		// process as json.
		if (data instanceof JSONObject) {
			readAttributes((JSONObject) data, attributes);
		}

		return attributes;
	}

	/**
	 * Entries are added into the caller's map, so keys that already exist are overwritten by the
	 * response's values.
	 */
	protected static void readAttributes(JSONObject data, Map<String, String> attributes) {
		JSONObject attributesJson = data.optJSONObject(GetAttributesResultKey.Attributes);
		if (attributesJson != null) {
			Iterator<String> keys = attributesJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns numbers and booleans into text, so {"level":3} maps "level" to
				// "3".
				String value = attributesJson.optString(key);
				if (value != null) {
					attributes.put(key, value);
				}
			}
		}
	}

	public Map<String, String> getAttributes() {
		return mAttributes;
	}
}

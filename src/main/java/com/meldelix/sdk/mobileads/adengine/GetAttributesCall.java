/*
 * Builds the "getAttributes" engine request, which sends the requested attribute names as a JSON
 * array under "attributes", and parses the reply into a GetAttributesResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAttributesCall extends AdEngineMethodCall<GetAttributesResult> {
	private static final String METHOD = "getAttributes";

	interface GetAttributesParameter {
		static final String Attributes = "attributes";
	}

	private final JSONArray mAttributes;

	public GetAttributesCall(Context applicationContext, Collection<String> attributes, int timeoutInSeconds) {
		super(applicationContext, METHOD, timeoutInSeconds);

		// The array keeps the collection's iteration order, so the names go out in the order the
		// caller's collection yields them.
		mAttributes = new JSONArray(attributes);
	}

	@Override
	public GetAttributesResult createResult(SimpleHttpResponse response) {
		return new GetAttributesResult(response);
	}

	/**
	 * This returns the same array instance that getParameters places in the request.
	 */
	public JSONArray getAttributes() {
		return mAttributes;
	}

	@Override
	public JSONObject getParameters() throws JSONException {
		JSONObject json = super.getParameters();
		json.put(GetAttributesParameter.Attributes, mAttributes);
		return json;
	}
}

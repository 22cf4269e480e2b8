/*
 * Sends a map of attributes to the ad engine's setAttributes method. The map is wrapped in a
 * JSONObject at construction and added under "attributes" to the parameters the base call builds;
 * the response becomes a SetAttributesResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAttributesCall extends AdEngineMethodCall<SetAttributesResult> {
    private static final String METHOD = "setAttributes";
    private final JSONObject mAttributes;

    public SetAttributesCall(final Context context, final Map<String, Object> attributes, final int timeoutSeconds) {
        super(context, METHOD, timeoutSeconds);
        mAttributes = new JSONObject(attributes);
    }

    @Override
    public SetAttributesResult createResult(final SimpleHttpResponse response) {
        return new SetAttributesResult(response);
    }

    public JSONObject getAttributes() {
        return mAttributes;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // Starts from the base parameters so their common fields are kept, then puts the
        // attributes object on top.
        final JSONObject parameters = super.getParameters();
        parameters.put(SetAttributesParameter.Attributes, mAttributes);
        return parameters;
    }
}

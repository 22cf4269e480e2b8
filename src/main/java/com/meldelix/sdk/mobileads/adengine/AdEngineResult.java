package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONObject;

public class AdEngineResult extends ApiResult {

	private final boolean mIsSuccess;
	private final JSONObject mClientStorageUpdates;
	
	/**
	 * Constructor
	 * @param simpleHttpResponse
	 */
	public AdEngineResult(SimpleHttpResponse simpleHttpResponse) {
		super(simpleHttpResponse);
		
		Object data = this.getData();
		// Success means only that the response data is a JSONObject. Client storage updates are
		// read only in that case, and are null otherwise.
		mIsSuccess = (data instanceof JSONObject);
		mClientStorageUpdates = (mIsSuccess) ? readClientStorageUpdates((JSONObject) data) : null;
	}
	
	/**
	 * Constructor
	 * @param data
	 * @param errorCode
	 * @param errorMessage
	 */
	public AdEngineResult(Object data, String errorCode, String errorMessage) {
		super(data, errorCode, errorMessage);
		
		mIsSuccess = (data instanceof JSONObject);
		mClientStorageUpdates = (mIsSuccess) ? readClientStorageUpdates((JSONObject) data) : null;
	}
	
	/**
	 * Interface for possible AdEngineResult keys
	 *
	 */
	interface AdEngineResultKey {
		String ClientStorage = "clientStorage";
	}

	/**
	 * Reads client storage updates from the result data
	 * @param data
	 */
	public static JSONObject readClientStorageUpdates(JSONObject data) {
		
		// Null when the key is absent or its value is not a JSON object.
		return data.optJSONObject(AdEngineResultKey.ClientStorage);
	}
	
	/**
	 * Returns the client storage updates
	 */
	public JSONObject getClientStorageUpdates() {
		
		return mClientStorageUpdates;
	}
	/**
	 * True if the AdEngine result was a successful response
	 */
	public boolean isSuccess() {
		
		return mIsSuccess;
	}
}

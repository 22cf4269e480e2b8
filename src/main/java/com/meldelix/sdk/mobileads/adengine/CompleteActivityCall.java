/*
 * Builds the "completeActivity" engine request for one incentivized credit. It adds the credit's
 * JSON under "activityPayload" to the base parameters and wraps the HTTP response in a
 * CompleteActivityResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteActivityCall extends AdEngineMethodCall<CompleteActivityResult> {
	interface CompleteActivityCallKey {
		static final String ActivityPayload = "activityPayload";
		static final String CompleteActivity = "completeActivity";
	}
	
	/**
	 * getParameters serializes this credit, so it must be non-null by the time the request
	 * parameters are built.
	 */
	private IncentivizedCredit mCredit;
	
	public CompleteActivityCall(Context applicationContext, IncentivizedCredit credit, int timeoutInSeconds) {
		super(applicationContext, CompleteActivityCallKey.CompleteActivity, timeoutInSeconds);
		
		mCredit = credit;
	}
	
	@Override
	public CompleteActivityResult createResult(SimpleHttpResponse response) {
		return new CompleteActivityResult(response);
	}	
	
	@Override
	public JSONObject getParameters() throws JSONException {
		// The superclass supplies the common parameters, and the credit payload is added on top of
		// them.
		JSONObject json = super.getParameters();
		json.put(CompleteActivityCallKey.ActivityPayload, mCredit.toJson());
		return json;
	}	
}

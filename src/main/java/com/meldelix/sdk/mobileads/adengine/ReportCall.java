/*
 * Builds the "report" engine request, which sends one or more ad events as a JSON array under
 * "events". The same event list is handed to ReportResult, so whoever handles the response knows
 * which events it covers.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCall extends AdEngineMethodCall<ReportResult> {
	private static final String METHOD = "report";

	interface ReportParameter {
		static final String Events = "events";
	}

	private final List<AdEvent> mEvents;

	public ReportCall(Context applicationContext, AdEvent event, int timeoutInSeconds) {
		super(applicationContext, METHOD, timeoutInSeconds);

		// A single event is wrapped in a list of capacity one so that both constructors share one
		// code path.
		mEvents = new ArrayList<AdEvent>(1);
		mEvents.add(event);
	}

	public ReportCall(Context applicationContext, List<AdEvent> events, int timeoutInSeconds) {
		super(applicationContext, METHOD, timeoutInSeconds);

		// Copying the caller's list means later changes to that list do not alter what gets sent
		// or what the result carries.
		mEvents = new ArrayList<AdEvent>(events);
	}

	@Override
	public ReportResult createResult(SimpleHttpResponse response) {
		return new ReportResult(response, mEvents);
	}

	public List<AdEvent> getEvents() {
		return mEvents;
	}

	@Override
	public JSONObject getParameters() throws JSONException {
		JSONObject json = super.getParameters();
		JSONArray events = new JSONArray();
		// Each event is serialized in list order through its own toJSONObject.
		for (int i = 0; i < mEvents.size(); i++) {
			AdEvent event = mEvents.get(i);
			events.put(event.toJSONObject());
		}

		json.put(ReportParameter.Events, events);
		return json;
	}
}

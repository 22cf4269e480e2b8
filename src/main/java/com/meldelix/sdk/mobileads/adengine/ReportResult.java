/*
 * Result of a report call that carries the reported events next to the parsed response or an
 * error, so a caller can see which events to send again.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONObject;

public class ReportResult extends AdEngineResult {
	private final List<AdEvent> mEvents;

	public ReportResult(SimpleHttpResponse response, List<AdEvent> events) {
		super(response);
		mEvents = events;
	}

	protected ReportResult(Object data, String errorCode, String errorMessage, List<AdEvent> events) {
		super(data, errorCode, errorMessage);
		mEvents = events;
	}

	/**
	 * This is for failures that have no response data; the data is passed as null.
	 */
	public ReportResult(String errorCode, String errorMessage, List<AdEvent> events) {
		this(null, errorCode, errorMessage, events);
	}

	/**
	 * This is for success data that was built without an HTTP response, with no error code or
	 * message.
	 */
	public ReportResult(JSONObject data, List<AdEvent> events) {
		this(data, null, null, events);
	}

	public List<AdEvent> getEvents() {
		return mEvents;
	}

	/**
	 * This returns true regardless of data or error code.
	 */
	public boolean shouldRetry() {
		return true;
	}
}

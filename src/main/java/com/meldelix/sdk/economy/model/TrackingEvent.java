/*
 * Base class for tracking events that serialize to JSON. Each event carries an identifier, a name,
 * a classification and optional extra data; subclasses supply addToEventQueue, mergeEvents and
 * toJSONObject.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackingEvent implements JsonSerializable, JsonSerializingConstants {
	protected JSONObject			mXData;
	protected String				mEventIdentifier;
	protected EventName				mEventName;
	protected Classification		mClassification;

	public abstract boolean addToEventQueue();
	public abstract boolean mergeEvents(TrackingEvent event);

	protected static String generateUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * A null identifier is replaced by a fresh random UUID string, so every event has one for
	 * equals and hashCode; a given identifier is kept unchanged.
	 */
	public TrackingEvent(EventName eventName, Classification classification, String eventIdentifier) {
		if (eventIdentifier == null) {
			mEventIdentifier = generateUUID();
		} else {
			mEventIdentifier = eventIdentifier;
		}

		mEventName = eventName;
		mClassification = classification;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof TrackingEvent)) return false;
		TrackingEvent other = (TrackingEvent)obj;
		// Classification is compared by reference, which is enough for enum constants; identifier
		// and event name go through EqualsUtils.
		return EqualsUtils.areEqual(getIdentifier(), other.getIdentifier()) &&
				EqualsUtils.areEqual(getEventName(), other.getEventName()) &&
				getClassification() == other.getClassification();
	}

	public Classification getClassification() {
		return mClassification;
	}

	/**
	 * Throws NullPointerException when the classification is null; getEventNameString behaves the
	 * same way for a null name.
	 */
	public String getClassificationString(){
		return mClassification.toString();
	}

	public EventName getEventName(){
		return mEventName;
	}

	public String getEventNameString(){
		return mEventName.toString();
	}

	public String getIdentifier() {
		return mEventIdentifier;
	}

	public JSONObject getXData() {
		return mXData;
	}

	@Override
	public int hashCode() {
		int result = 23;
		// Only the identifier is hashed, so events that share an identifier but differ in name or
		// classification get the same hash without being equal.
		result = HashCodeUtils.hash(result, getIdentifier());
		return result;
	}

	public abstract JSONObject toJSONObject() throws JSONException;

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("event_id",       mEventIdentifier);
		json.put("event_type",     mEventName);
		json.put("classification", mClassification);
		// org.json removes the key when the value put is null, so an event without extra data has
		// no x_data key.
		json.put("x_data",         mXData);

		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}

	/**
	 * The name of a tracking event; each classification has its own enum of names.
	 */
	public interface EventName {
	}

	/**
	 * The kind of tracking event.
	 */
	public enum Classification {
		PURCHASETRACKING
	}
}

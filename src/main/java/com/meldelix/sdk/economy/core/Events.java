package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyLog;

/**
 * Announces events of the API layer, such as an expired session.
 */
public enum Events {
	INSTANCE;

	private static final String LOG_TAG = "Events";

	public enum EventType {
		SESSION_EXPIRED
	}

	public void sendNotification(EventType type, Object data) {
		// Only logs the event as a warning; nothing else is told.
		EconomyLog.w(LOG_TAG, "Event " + type + ": " + data);
	}
}

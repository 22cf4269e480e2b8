package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple class for managing all EconomyEventManager events
 */
public class EconomyEventManager {
	
	private static final String LOG_TAG = "EconomyEventManager";

	private static EconomyEventManager mInstance = null;
	private static final Lock eventLock = EconomyLock.getLock();
	
	/**
	 * Tracking counts as enabled only when the sender interval is zero or more and the game is not
	 * in playtest. A negative interval turns it off.
	 */
	private boolean eventTrackingEnabled(){
		// Checking if event tracking is enabled and if we're in playtest
		boolean eventTracking = EconomyConfiguration.sharedConfiguration().getGameConfig().eventSenderInterval() >= 0;
		boolean isPlayTest = EconomyConfiguration.sharedConfiguration().getGameConfig().isInPlayTest();
		return eventTracking && !isPlayTest;
	}

	/**
	 * Returns/creates a single instance of the EconomyEventManager
	 */
	public static EconomyEventManager getInstance(){
		// The lock is taken only while no instance exists. The second null check stops two threads
		// that both saw null from creating two managers.
		if(mInstance == null){
			eventLock.lock();
			try{
				if(mInstance==null)
					mInstance = new EconomyEventManager();
			}finally{
				eventLock.unlock();
			}
		}
		return mInstance;		
	}
	
	private JSONArray toJSON(List<TrackingEvent> events){
		JSONArray ret = new JSONArray();
		for (TrackingEvent trackingEvent : events) {
			ret.put(toJSON(trackingEvent));
		}
		return ret;
	}
	
	/**
	 * Returns null when the event cannot be serialized. The list overload still puts that result
	 * into its array, so one element is added per event.
	 */
	private JSONObject toJSON(TrackingEvent event){
		
		JSONObject ret = null;
		
		
		try {
			ret = event.toJSONObject();
		} catch (JSONException e) {
			EconomyLog.w(LOG_TAG, "Tracking event could not be parsed to JSON");
		}
		
		return ret;
		
		
	}
	
	/**
	 * When creating an event, do not call these, they are handled per event in methods
	 * call {@link TrackingEvent}.addToEventQueue()
	 * */
	public void addToEventQueue(TrackingEvent event) {
		if(eventTrackingEnabled()){
			event.addToEventQueue();
		}
		else{
			EconomyLog.i(LOG_TAG, "Event Tracking not enbaled. Not adding event queue");
		}
	}

	public void sendEventQueue() {
		if(!eventTrackingEnabled()){
			EconomyLog.i(LOG_TAG, "Event Tracking not enbaled. Not sending queue");
			return;
		}
		
		// Set the lists that we'll be using
		final List<TrackingEvent> events = LocalStorage.getInstance().getEvents();
		// If none in queue then return early
		if(events.size() <= 0){
			return;
		}
		
		eventLock.lock();
		try{
			// Set the array
			EconomyLog.i(LOG_TAG, "Event queue sending began");
			JSONArray postPurchasesToBePurged = toJSON(events);
			
			// Try to send the queue to remote
			RemoteService.getInstance().recordEvents(postPurchasesToBePurged, new RemoteRequestListener() {
				@Override
				public void onError(int http_error_code, String error_string,	JSONObject economy_error) {
					// We're catching an error (Failed); the events stay queued for the next send
					EconomyLog.i(LOG_TAG, "Event queue sending encountered an issue");
				}

				@Override
				public void onSuccess(JSONObject json) {
					LocalStorage.getInstance().removeAllEvents(events);
					EconomyLog.i(LOG_TAG, "Event queue sending ended. Deleting the events");
				}
			});
		}finally{
			eventLock.unlock();
		}
		
		
	}
}

/*
 * Models the "permission" object returned by getPermissionList. The constructor reads its "game"
 * and "promo" entries into two PushChannelPermissions holders, each holding a master flag, a
 * channel object and a per-game object. getGameIds lists the game holder's game keys, and
 * getSubscribedMessageTypesForGame reads one game's events into message-type flags for the android
 * channel.
 */
package com.meldelix.api;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationPermissions {
	private static final String TAG = PushNotificationPermissions.class.getSimpleName();

	private PushChannelPermissions mGames;
	private PushChannelPermissions mPromos;

	/**
	 * SneakyThrows lets the checked Exception wrapping a JSONException escape undeclared, so a
	 * missing "game" or "promo" entry fails construction.
	 */
	@SneakyThrows
	public PushNotificationPermissions(JSONObject channelPermissions) {
		try {
			mGames = new PushChannelPermissions(this, channelPermissions.getJSONObject("game"));
			mPromos = new PushChannelPermissions(this, channelPermissions.getJSONObject("promo"));
		} catch (JSONException e) {
			Log.e(TAG, "Cannot initialize push permissions", e);
			throw new Exception(e);
		}
	}

	public List<String> getGameIds() {
		List<String> gameIdList = new ArrayList<String>();
		// The loop body is empty: each key is added in the update clause, in the order the keys
		// iterator yields them.
		for (Iterator<String> i = mGames.getGame().keys(); i.hasNext(); gameIdList.add(i.next()))
			;
		return gameIdList;
	}

	/**
	 * Given event "3" with android "off" and event "7" with "on", it returns {3=false, 7=true}. A
	 * missing game, "event" or "channel" entry clears the map and returns it empty.
	 */
	public Map<Integer, Boolean> getSubscribedMessageTypesForGame(String gameId) {
		Map<Integer, Boolean> returnMessages = new HashMap<Integer, Boolean>();
		try {
			JSONObject events = mGames.getGame().getJSONObject(gameId).getJSONObject("event");

			for (Iterator<String> i = events.keys(); i.hasNext();) {
				String message = i.next();
				String subscribed = events.getJSONObject(message).getJSONObject("channel").optString("android");
				// Empty values are skipped. Only the exact value
				// "off" maps to false; any other non-empty value maps to true.
				if (subscribed != null && !subscribed.isEmpty()) {
					returnMessages.put(Integer.valueOf(message), Boolean.valueOf(!subscribed.equals("off")));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not get permissions for game " + gameId, e);
			returnMessages.clear();
		}
		return returnMessages;
	}

	static class PushChannelPermissions {
		JSONObject mChannel;
		JSONObject mGame;
		boolean mMaster;
		final PushNotificationPermissions mPermissions;

		public PushChannelPermissions(PushNotificationPermissions permissions, JSONObject permission) throws JSONException {
			mPermissions = permissions;
			// The master flag is true only for exactly "on"; a missing "master", "channel" or
			// "game" key throws JSONException.
			mMaster = permission.getString("master").equals("on");
			mChannel = permission.getJSONObject("channel");
			mGame = permission.getJSONObject("game");
		}

		public JSONObject getChannel() {
			return mChannel;
		}

		public JSONObject getGame() {
			return mGame;
		}

		public boolean isMaster() {
			return mMaster;
		}
	}
}

/*
 * Handles the server's reply to a real-money purchase history request and reports the result to
 * the listener held by the outer runnable. A success reply is read as player.transactions, and
 * each entry becomes a RealMoneyPurchase in the same order. The list is then delivered. A server
 * error becomes ServerCommunicationError, and a reply of the wrong shape becomes ParseError.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EconomyManager$9$1 implements RemoteRequestListener {
	final EconomyManager$9 parent;

	 EconomyManager$9$1(EconomyManager$9 parent) {
		this.parent = parent;
	}

	public void onError(int code, String message, JSONObject response) {
		// The status code and response body are dropped; only the message reaches the listener.
		this.parent.listener.onError(EconomyErrorCode.ServerCommunicationError, message);
	}

	public void onSuccess(JSONObject response) {
		try {
			// Throws JSONException if either key is missing, which sends control to the ParseError
			// branch below.
			JSONArray transactions = response.getJSONObject("player").getJSONArray("transactions");
			List<RealMoneyPurchase> purchases = new ArrayList<>(transactions.length());

			for (int index = 0; index < transactions.length(); ++index) {
				purchases.add(LocalStorage.parseRealMoneyPurchase(transactions.getJSONObject(index)));
			}

			this.parent.listener.onSuccess(purchases);
		} catch (JSONException e) {
			this.parent.listener.onError(EconomyErrorCode.ParseError, e.getMessage());
		}
	}
}

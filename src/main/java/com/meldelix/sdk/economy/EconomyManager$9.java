/*
 * Runnable that asks the remote service for the player's real-money purchases, passing null as the
 * first argument and a callback that reports back to the listener stored here.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;

class EconomyManager$9 implements Runnable {
	final EconomyManager manager;
	final RealMoneyPurchaseHistoryListener listener;
	
	 EconomyManager$9(EconomyManager manager, RealMoneyPurchaseHistoryListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	public void run() {
		RemoteService.getInstance().fetchRealMoneyPurchases(null, new EconomyManager$9$1(this));
	}
}

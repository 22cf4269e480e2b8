package com.meldelix.sdk.economy.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Map;

/**
 * A store that sells real money items: it runs the store's purchase flow and hands each purchase
 * to the economy server.
 */
public interface StoreFront {
    void initialize(Context context, EconomyListener listener);

    void startup();

    void purchase(Item item, Activity activity, Map<String, String> rewards, String requestId);

    void finishPurchase(RealMoneyPurchase purchase);

    void restoreNonConsumablePurchases();

    /**
     * True when the result belonged to this store and has been handled.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The request code of the store's activity; results with other codes aren't this store's.
     */
    int getActivityRequestCode();

    void onDestroy();

    void updateItemPrices();

    void createPurchase(RealMoneyPurchase purchase, String requestId);

    void reconcileFinishedPurchase(RealMoneyPurchase purchase);

    void recordFailedPurchase(RealMoneyPurchase purchase);
}

package com.meldelix.sdk.economy.stores.playtest;

import android.app.Activity;
import android.content.Intent;

import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseInterface;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store front for play tests: no store is shown and no money is taken. Each purchase is sent to
 * the economy server with a play-test receipt, and the server decides whether it is granted.
 */
public class PlayTestStoreFront extends BaseStoreFront {
    private static final String LOG_TAG = PlayTestStoreFront.class.getSimpleName();

    public PlayTestStoreFront() {
        super();
    }

    public void startup() {
        //nothing to do
    }

    public void updateItemPrices() {
    }

    public void purchase(Item item, Activity activity, Map<String, String> payload, String trackingId) {
        // The same random id goes into the receipt, the purchase and createPurchase, tying them
        // together.
        String transactionIdentifier = UUID.randomUUID().toString();
        JSONObject receipt = new JSONObject();
        try {
            // Marks the receipt as a play test, so the server can tell it from a store receipt.
            receipt.put("play_test", true);
            receipt.put("processor_sku", item.getSku());
            receipt.put("transaction_identifier", transactionIdentifier);
        } catch (JSONException e) {
            // A failed put is only logged; the purchase still goes out with whatever the receipt
            // holds.
            EconomyLog.e(LOG_TAG, "Could not build the play test receipt", e);
        }
        // A null payload gives null x_data rather than an empty object.
        JSONObject xData = payload == null ? null : new JSONObject(payload);

        RealMoneyPurchase purchase = new RealMoneyPurchase(item.getSku(), item.getVariantCode(), 1, new Date(),
                transactionIdentifier, receipt.toString(), null, transactionIdentifier, null, xData, trackingId);
        purchase.populatePurchaseFromItem(item);
        createPurchase(purchase, transactionIdentifier);
    }

    /**
     * Nothing was taken from a store, so there is nothing to close there.
     */
    public void closePurchase(RealMoneyPurchase purchase) {
    }

    /**
     * No store holds play test purchases, so the restore completes with none.
     */
    public void restoreNonConsumablePurchases() {
        // Initiated, then completed at once with an empty list, in the order a store restore
        // reports.
        getListener().onRestoreNonConsumablePurchasesInitiated();
        getListener().onRestoreNonConsumablePurchasesCompleted(new ArrayList<PurchaseInterface>());
    }

    public int getActivityRequestCode() {
        // -1, since no activity is started here.
        return -1;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Never claims a result, so any activity result is left for other handlers.
        return false;
    }
}

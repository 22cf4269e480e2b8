/*
 * Turns the result of an asynchronous Google Play inventory query into a map of prices keyed by
 * SKU and hands it to local storage. The storefront builds it with the same SKU list it queried.
 * If the query fails, it only logs a warning and stored prices stay unchanged.
 */
package com.meldelix.sdk.economy.stores.google;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GooglePlayStoreFront$FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {
    private List<String> mItemSkus;
    final GooglePlayStoreFront storeFront;

    GooglePlayStoreFront$FetchPricesHelper(GooglePlayStoreFront googleplaystorefront, List<String> itemSkus) {
        super();
        this.storeFront = googleplaystorefront;
        this.mItemSkus = itemSkus;
    }

    @Override
    public void onQueryInventoryFinished(IabResult gpResult, Inventory gpInventory) {
        if(gpResult.isFailure()) {
            EconomyLog.w(GooglePlayStoreFront.LOG_TAG, "Fetch Prices failed.");
        } else {
            Map<String, Price> prices = new HashMap<String, Price>();
            // SKUs the inventory has no details for get no entry, so the map can be empty, but it
            // is still passed to storage. A duplicate SKU in the list overwrites its own entry
            // with the same details.
            for (String sku : this.mItemSkus) {
                SkuDetails skuDetails = gpInventory.getSkuDetails(sku);
                if(skuDetails == null) {
                    continue;
                }

                EconomyLog.w(GooglePlayStoreFront.LOG_TAG, "Fetch Sku: " + sku + " with Price: " + skuDetails.getPrice());
                prices.put(sku, new Price(skuDetails.getPrice(), skuDetails.getCurrencyCode(), true, skuDetails.getDisplayPrice()));
            }
            LocalStorage.getInstance().updatePricesFromPaymentProvider(prices);
        }
    }
}

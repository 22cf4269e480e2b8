package com.meldelix.sdk.economy.stores.google;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing helper's inventory: the SKU details and the owned
 * purchases the store sent. The billing stand-in sends none.
 */
public class Inventory {
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }
}

package com.meldelix.sdk.economy.stores.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing helper's purchase: the store's signed receipt JSON with
 * its kind ("inapp" or "subs"); each getter reads its own field from the receipt.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mReceipt;
    public String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mReceipt = new JSONObject(jsonPurchaseInfo);
        // A receipt with no developerPayload gives null in this stub, where the Play billing
        // helper's Purchase reads it with optString and gives an empty string.
        mDeveloperPayload = mReceipt.optString("developerPayload", null);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getSku() {
        return mReceipt.optString("productId");
    }

    public String getOrderId() {
        return mReceipt.optString("orderId");
    }

    public String getToken() {
        return mReceipt.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return mReceipt.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mReceipt.optInt("purchaseState");
    }
}

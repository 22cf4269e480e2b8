package com.meldelix.sdk.economy.stores.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the Google Play in-app billing helper, which can't be had here. It answers as a
 * store where nothing was ever paid: setup succeeds, the inventory is empty (no prices, no owned
 * purchases), and every purchase flow ends cancelled by the user (response 1, no Purchase).
 */
public class IabHelper {
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    /** Response of a purchase flow the user left without paying. */
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private boolean mSetupDone;
    private boolean mDisposed;
    private int mRequestCode;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mSetupDone = true;
        // Calls back at once on the caller's thread; Google's helper answers only after binding to
        // the billing service.
        listener.onIabSetupFinished(new IabResult(0, "Billing is ready"));
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        listener.onQueryInventoryFinished(new IabResult(0, "Nothing owned"), new Inventory());
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        mRequestCode = requestCode;
        // Answers at once without checking that setup is done or opening the store's screen;
        // Google's helper checks setup and answers through handleActivityResult.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "The player left without paying"), null);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, requestCode, listener, extraData);
    }

    /**
     * Nothing was bought, so there is nothing to consume.
     */
    public void consume(Purchase purchase) throws IabException {
        throw new IabException(new IabResult(8, "Nothing to consume for " + purchase.getSku()));
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Purchase flows answer at once, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("Billing helper used after dispose");
        }
    }
}

/*
 * Connects the economy layer to Google Play billing through one shared IabHelper. startup creates
 * the helper; when its asynchronous setup succeeds, it refreshes prices and then re-sends
 * purchases whose verification is still pending. purchase stores the item's purchase info under a
 * random developer payload, queues a tracking event and launches the purchase flow. The outcome
 * comes back through handleActivityResult to an OnIabPurchaseFinishedHelper, which maps it to
 * listener calls and tracking events. Restore and reattempt each query owned inventory
 * asynchronously with their own listener, and onDestroy disposes the helper.
 */
package com.meldelix.sdk.economy.stores.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseInterface;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayStoreFront extends BaseStoreFront
{
    /**
     * Created in startup and cleared in onDestroy. Every method except startup,
     * handleActivityResult and onDestroy dereferences it without a null check, so startup must
     * have run first.
     */
    IabHelper mHelper;

    /**
     * Tracking id of the most recently launched purchase. purchase sets it, and the
     * purchase-finished callback reads and clears it; the callback uses it only when Google Play
     * returns no Purchase object.
     */
    String mCurrentTrackingId;

    // Default request code to start the purchase activity.
    public static final int DEFAULT_PURCHASE_ACTIVITY_CODE = 10001;

    /**
     * Package-private so that GooglePlayStoreFront$FetchPricesHelper can log under the same tag.
     */
    static final String LOG_TAG = GooglePlayStoreFront.class.getSimpleName();

    public GooglePlayStoreFront()
    {
    }

    /**
     * Helper method to construct a {@link Purchase Purchase}
     *
     * @param purchase a purchase we need to create a Purchase for.
     * @return {@link Purchase Purchase} object containing the data passed in via
     * RealMoneyPurchase, or null if the receipt data could not be parsed.
     */
    private Purchase createPurchaseFromRealMoney(RealMoneyPurchase purchase)
    {
        // Stays null if the receipt cannot be parsed, and closePurchase then skips consuming.
        Purchase retval = null;
        try
        {
            // A RealMoneyPurchase without a notification id is treated as a subscription. This
            // matches getRealMoneyPurchase, which fills the id only for in-app purchases.
            String purchaseType = (purchase.getNotificationId() == null) ? "subs" : "inapp";
            // The Purchase constructor parses the receipt JSON, which is where the JSONException
            // can come from.
            retval = new Purchase(purchaseType, purchase.getReceiptData(), purchase.getReceiptSignature());
        }
        catch(JSONException e)
        {
            EconomyLog.e(LOG_TAG, "Error loading RealMoneyPurchase", e);
        }
        return retval;
    }

    /**
     * Purchase-flow callback bound to one SKU. mItemSku is the SKU reported to the listener in
     * every outcome, even when the returned Purchase is null.
     */
    class OnIabPurchaseFinishedHelper implements IabHelper.OnIabPurchaseFinishedListener
    {
        private String mItemSku;

        OnIabPurchaseFinishedHelper(String itemSku)
        {
            this.mItemSku = itemSku;
        }

        /**
         * {@inheritDoc}
         * The Google Play implementation receives a {@link Purchase Purchase} object, which is converted into a
         * {@link com.meldelix.sdk.economy.model.RealMoneyPurchase RealMoneyPurchase} on success.
         */
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // The tracking id is resolved in order. First comes the id stored against the
            // purchase's developer payload; then, only when no Purchase came back, the
            // storefront's last launched id; finally the literal "unknown".
            String currentPurchaseTrackingId = null;
            if (purchase != null && purchase.mDeveloperPayload != null)
            {
                currentPurchaseTrackingId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(
                        purchase.mDeveloperPayload);
            }
            if (currentPurchaseTrackingId == null && purchase == null)
            {
                currentPurchaseTrackingId = GooglePlayStoreFront.this.mCurrentTrackingId;
            }
            if (currentPurchaseTrackingId == null)
            {
                currentPurchaseTrackingId = "unknown";
            }
            // Cleared on every outcome, so a later callback cannot pick up a stale id.
            GooglePlayStoreFront.this.mCurrentTrackingId = null;

            if (result.isSuccess())
            {
                EconomyLog.d(LOG_TAG, "onIabPurchaseFinished with purchase state: " + purchase.getPurchaseState()
                        + " and signed data: " + purchase.getOriginalJson());
                EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                // The variant code is looked up with the order id as key. Together with the SKU it
                // finds the catalog item attached to the completed event, and a null variant is
                // passed on as is.
                String purchaseVariantCode = purchase != null ? LocalStorage.getInstance().getItemPurchaseVariantCode(purchase.getOrderId()) : null;
                Item completedItem = purchase == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(purchase.getSku(), purchaseVariantCode);
                RealMoneyPurchase realMoneyPurchase = getRealMoneyPurchase(purchase);
                // The completed event carries the store's order id and raw response JSON. If
                // adding them fails, the failure is only logged and the event is still queued.
                JSONObject completedJson = new JSONObject();
                try
                {
                    completedJson.put("storefront_id", purchase.getOrderId());
                    completedJson.put("storefront_response", purchase.getOriginalJson());
                }
                catch(JSONException e)
                {
                    EconomyLog.w(LOG_TAG, "Store Front ID could not be added to event");
                }
                EconomyEventManager.getInstance().addToEventQueue(
                        new PurchaseTrackingEvent(currentPurchaseTrackingId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, completedJson, null, completedItem, 1, purchase.getOrderId()));
                // The PAYMENT_COMPLETED event is already queued when the purchase, with its
                // developer payload, is handed to createPurchase.
                createPurchase(realMoneyPurchase, purchase.getDeveloperPayload());
            }
            else
            {
                // Every failure first records a failed purchase; then the response code picks the
                // listener callback and the tracked message. Only the cancel codes avoid
                // onPurchaseError and produce a PAYMENT_CANCELLED event instead of PAYMENT_FAILED.
                int responseCode = result.getResponse();
                PurchaseTrackingEvent.PurchaseEventName purchaseEventName = null;
                String purchaseErrorMessage = null;
                String itemPurchaseVariantCode = purchase != null ? LocalStorage.getInstance().getItemPurchaseVariantCode(purchase.getOrderId()) : null;
                // The failure text joins code and message, so response 7 with message M is
                // recorded as "7 - M".
                createFailedPurchase(null, purchase == null ? null : purchase.getSku(), purchase == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(purchase.getSku(), itemPurchaseVariantCode), result.getResponse() + " - " + result.getMessage(), currentPurchaseTrackingId);

                // user cancelled
                if (responseCode == 1
                        || responseCode == -1005)
                {
                    EconomyLog.d(LOG_TAG, "onIabPurchaseFinished User Cancelled encountered");
                    purchaseEventName = PurchaseTrackingEvent.PurchaseEventName.PAYMENT_CANCELLED;
                    purchaseErrorMessage = "User Cancelled encountered";
                    // Cancellation goes to onPurchaseCancel with a null second argument, not to
                    // onPurchaseError.
                    getListener().onPurchaseCancel(mItemSku, null);
                }
                // billing or subscriptions unavailable
                else if (responseCode == 3
                        || responseCode == -1009)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Billing/subscriptions not supported";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.BillingNotSupported, purchaseErrorMessage);
                }
                // developer error or missing token
                else if (responseCode == 5
                        || responseCode == -1007)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Developer configuration error";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError, purchaseErrorMessage);
                }
                // item already owned
                else if (responseCode == 7)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Item already owned";
                    // An already-owned item is reported to the listener as a DeveloperError and
                    // also shown to the user as a toast.
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError, purchaseErrorMessage);
                    // The toast is posted to a Handler on the context's main looper, so it is
                    // shown on the main thread whatever thread delivers this callback.
                    final Context context = getContext();
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, "You already own this item.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // item not owned
                else if (responseCode == 8)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Item not owned";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError, purchaseErrorMessage);
                }
                // item unavailable
                else if (responseCode == 4)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Item not available";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.InvalidItemSKU, purchaseErrorMessage);
                }
                // sending the purchase intent failed
                else if (responseCode == -1004)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Send intent failed";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError, purchaseErrorMessage);
                }
                // generic, unknown or unknown purchase response errors
                else if (responseCode == 6
                        || responseCode == -1008
                        || responseCode == -1006)
                {
                    // The response name goes only into the tracked message, for example "Unknown
                    // error. Response Code: -1008 (IABHELPER_UNKNOWN_ERROR)". The listener gets
                    // the shorter text without code or name.
                    String responseName;
                    if (responseCode == 6)
                    {
                        responseName = "BILLING_RESPONSE_RESULT_ERROR";
                    }
                    else if (responseCode == -1008)
                    {
                        responseName = "IABHELPER_UNKNOWN_ERROR";
                    }
                    else
                    {
                        responseName = "IABHELPER_UNKNOWN_PURCHASE_RESPONSE";
                    }
                    purchaseErrorMessage = "Failed to purchase item:  Unknown error. Response Code: " + responseCode
                            + " (" + responseName + ")";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.UnknownError, "Failed to purchase item:  Unknown error");
                }
                // bad response
                else if (responseCode == -1002)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Bad response";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ParseError, purchaseErrorMessage);
                }
                // remote exception
                else if (responseCode == -1001)
                {
                    purchaseErrorMessage = "Failed to purchase item:  Server communication error";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError,
                            purchaseErrorMessage);
                }
                else
                {
                    // Every code not matched above lands here with the raw code in the text, so a
                    // response of 2 gives "Failed to purchase item: Error Code is 2".
                    purchaseErrorMessage = "Failed to purchase item: Error Code is " + responseCode;
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.UnknownError, purchaseErrorMessage);
                }

                // Only the cancel branch set an event name, so every other failure is tracked as
                // PAYMENT_FAILED.
                if (purchaseEventName == null)
                {
                    purchaseEventName = PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED;
                }

                Item completedItem = purchase == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(purchase.getSku(), itemPurchaseVariantCode);
                // Unlike the completed event, the failure event carries no JSON data and no order
                // id, but it does carry the error message.
                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(
                        currentPurchaseTrackingId, purchaseEventName, null, purchaseErrorMessage, completedItem, 1, null));
            }
        }
    }

    /**
     * Helper method to get a {@link com.meldelix.sdk.economy.model.RealMoneyPurchase RealMoneyPurchase} from a
     * {@link Purchase Purchase}.
     *
     * @param purchase the purchase.
     * @return the purchase as a {@link com.meldelix.sdk.economy.model.RealMoneyPurchase RealMoneyPurchase}.
     */
    final RealMoneyPurchase getRealMoneyPurchase(Purchase purchase)
    {
        // Only in-app purchases get their token as notification id. Subscriptions keep null, which
        // makes closePurchase skip consuming them.
        String notificationId = null;
        if (purchase.getItemType().equals("inapp"))
        {
            notificationId = purchase.getToken();
        }

        // Variant code, tracking id and additional data are all read back from what purchase
        // stored under this developer payload. The quantity is fixed at 1, and the purchase time
        // is passed to Date as milliseconds.
        String variantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(purchase.getDeveloperPayload());
        String eventTrackingIdentifier = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(
                purchase.getDeveloperPayload());
        JSONObject additionalData = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(
                purchase.getDeveloperPayload());
        return new RealMoneyPurchase(purchase.getSku(),
                                     variantCode,
                                     1,
                                     new Date(purchase.getPurchaseTime()),
                                     purchase.getDeveloperPayload(),
                                     purchase.getOriginalJson(),
                                     purchase.getSignature(),
                                     purchase.getOrderId(),
                                     notificationId,
                                     additionalData,
                                     eventTrackingIdentifier);
    }

    /**
     * Collects the SKUs of catalog items that allow real-money purchase. If setup is done and no
     * async operation is running, it posts an inventory query with SKU details to the main looper.
     * The optional runnable runs on the main looper after prices are stored. If either check fails
     * it only logs and the runnable never runs, which also skips startup's reattempt step.
     */
    final void updateItemPrices(final Runnable runnable)
    {
        EconomyLog.i(LOG_TAG, "fetchItemInfo method called");
        final List<String> itemSkus = new ArrayList<String>();
        for (Item item : LocalStorage.getInstance().getCatalog().getItems())
        {
            // Null catalog entries and items without real purchase are left out, so their prices
            // are never fetched.
            if (item != null && item.isRealPurchaseAvailable())
            {
                itemSkus.add(item.getSku());
            }
        }
        if (!mHelper.isSetupDone())
        {
            EconomyLog.i(LOG_TAG, "fetchItemInfo failed - billing not yet started");
        } else if (mHelper.isAsyncInProgress())
        {
            EconomyLog.i(LOG_TAG, "fetchItemInfo failed - operation already in progress");
        } else
        {
            // The same main-looper Handler starts the query and later runs the runnable, so both
            // happen on the main thread.
            final Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The superclass stores the prices first. The follow-up runnable is posted
                        // only afterwards, so it sees updated prices.
                        IabHelper.QueryInventoryFinishedListener queryInventoryListener = new GooglePlayStoreFront$FetchPricesHelper(GooglePlayStoreFront.this, itemSkus)
                        {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv)
                            {

                                super.onQueryInventoryFinished(result, inv);

                                if (runnable != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            runnable.run();
                                        }
                                    });
                                }
                            }
                        };
                        // Passing true together with itemSkus asks for SKU details for those SKUs,
                        // which the price helper reads from the returned inventory.
                        mHelper.queryInventoryAsync(true, itemSkus, queryInventoryListener);
                    } catch (Throwable e)
                    {
                        // Any throwable from building the listener or starting the query is logged
                        // and swallowed, and the follow-up runnable then never runs.
                        EconomyLog.w(LOG_TAG, e.getLocalizedMessage());
                    }
                }});
        }
    }

    /**
     * {@inheritDoc}
     * This method consumes a Google Play purchase.
     */
    @Override
    public void closePurchase(final RealMoneyPurchase purchase)
    {
        // Only purchases with a notification id, meaning in-app ones, are consumed. Subscriptions
        // are left alone, and so is a purchase whose receipt fails to parse.
        if (purchase.getNotificationId() != null)
        {
            EconomyLog.d(LOG_TAG, "Consume Purchase");
            Purchase consumePurchase = createPurchaseFromRealMoney(purchase);

            if (consumePurchase != null)
            {
                try
                {
                    // Consumption is a direct call; an IabException is only logged and the caller
                    // is not told.
                    mHelper.consume(consumePurchase);
                }
                catch (IabException e)
                {
                    EconomyLog.e(LOG_TAG, "consume purchase failed", e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * This method obtains the request code for the Google Play IabHelper.
     */
    @Override
    public int getActivityRequestCode()
    {
        // Returns -1 until setup has finished, so no request code matches before billing is ready.
        int requestCode = -1;
        if (this.mHelper.isSetupDone())
        {
            requestCode = this.mHelper.getRequestCode();
        }
        return requestCode;
    }

    /**
     * Calls the Google Play IabHelper handleActivityResult to set the purchase result.
     *
     * @param requestCode request code values.
     * @param resultCode resultCodes.
     * @param data the data contained by the activity.
     * @return true if the result was handled and false otherwise.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A missing or not-yet-set-up helper makes this return false, reporting the result as not
        // handled.
        if (this.mHelper != null && this.mHelper.isSetupDone())
        {
            return this.mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        else
        {
            EconomyLog.w(LOG_TAG, "IabHelper was not initialized or was not done with setup");
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * This method clears the Google Play StoreFront billing service connection.
     */
    @Override
    public void onDestroy()
    {
        // The superclass is cleaned up first, then the billing connection. Setting the field to
        // null lets a later startup build a fresh helper.
        super.onDestroy();
        if (this.mHelper != null)
        {
            this.mHelper.dispose();
            this.mHelper = null;
        }
    }

    /**
     * {@inheritDoc}
     * The Google Play implementation launches the Google Play purchase flow through the IabHelper with an item SKU,
     * a request code, and a random developer payload.
     */
    @Override
    public void purchase(final Item item, final Activity activity, Map<String,String> promotionsAdded, String trackingId)
    {
        // A null activity only queues a PAYMENT_INITIATE_FAILED event and reports an error. Unlike
        // the setup check below, it records no failed purchase.
        if (activity == null)
        {
            EconomyEventManager.getInstance().addToEventQueue(
                    new PurchaseTrackingEvent(
                            trackingId,
                            PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATE_FAILED,
                            null,
                            "Activity must be specified",
                            item,
                            1,
                            null
                    ));
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.DeveloperError, "Activity must be specified");
            return;
        }

        // Billing not ready records a failed purchase as well as the event and error, and nothing
        // is launched.
        if (this.mHelper.isSetupDone() == false)
        {
            createFailedPurchase(null, item.getSku(), item, "Billing not supported or not started properly", trackingId);
            EconomyEventManager.getInstance().addToEventQueue(
                    new PurchaseTrackingEvent(
                            trackingId,
                            PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATE_FAILED,
                            null,
                            "Billing not supported or started incorrectly",
                            item,
                            1,
                            null
                    ));
            getListener().onPurchaseError(item.getSku(), EconomyErrorCode.BillingNotSupported, "Billing was not started properly");
            return;
        }

        // A random UUID serves as developer payload. It is the key under which SKU, variant,
        // promotions and tracking id are stored, so the callback and getRealMoneyPurchase can find
        // them again.
        String developerPayLoad = UUID.randomUUID().toString();
        JSONObject promotionsJSON = null;
        if (promotionsAdded != null)
        {
            // The promotions map is converted to JSON; a null map stays null in storage.
            promotionsJSON = new JSONObject(promotionsAdded);
        }
        LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), developerPayLoad, promotionsJSON, trackingId);
        this.mCurrentTrackingId = trackingId;
        // Determine receipt type based on item
        boolean subscription = false;
        try
        {
            // Subscription if the stereotype says so, or if the item's extra data holds a true
            // "subscription" flag. A value that getBoolean cannot read, such as "yes", throws; the
            // exception is logged and subscription stays false.
            subscription = item.getStereotype() == Item.Stereotype.SUBSCRIPTION
                || (item.getXData() != null && item.getXData().has("subscription") && item.getXData().getBoolean("subscription"));
        }
        catch(JSONException e)
        {
            EconomyLog.w(LOG_TAG, "item's subscription user data misconfigured");
        }
        EconomyLog.d(LOG_TAG, "subscription user data is " + String.valueOf(subscription));

        // PAYMENT_INITIATED is queued before either flow starts, so it is recorded even if
        // launching fails.
        EconomyEventManager.getInstance().addToEventQueue(
                new PurchaseTrackingEvent(
                        trackingId,
                        PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATED,
                        null,
                        null,
                        item,
                        1,
                        null
                ));
        // Both flows use the same request code and a new callback bound to this item's SKU. The
        // result then reaches that callback through handleActivityResult.
        if(subscription)
        {
            this.mHelper.launchSubscriptionPurchaseFlow(
                    activity,
                    item.getSku(),
                    GooglePlayStoreFront.DEFAULT_PURCHASE_ACTIVITY_CODE,
                    new OnIabPurchaseFinishedHelper(item.getSku()),
                    developerPayLoad);
        }
        else
        {
            this.mHelper.launchPurchaseFlow(
                    activity,
                    item.getSku(),
                    GooglePlayStoreFront.DEFAULT_PURCHASE_ACTIVITY_CODE,
                    new OnIabPurchaseFinishedHelper(item.getSku()),
                    developerPayLoad);
        }
    }

    /**
     * {@inheritDoc}
     * The Google Play implementation asynchronously queries the Google Play inventory to restore
     * non-consumable purchases.
     */
    @Override
    public void restoreNonConsumablePurchases()
    {
        EconomyTrackHelper.logPurchaseRestoreInitiated();
        // The listener hears that restore started before the setup check, so without setup it gets
        // "initiated" followed by an error.
        getListener().onRestoreNonConsumablePurchasesInitiated();
        if (this.mHelper.isSetupDone())
        {
            // This query passes no SKU list; the adapter below reads only the owned purchases it
            // returns.
            this.mHelper.queryInventoryAsync(this.mRestoreNonConsumablePurchasesAdapter);
        } else
        {
            getListener()
                    .onRestoreNonConsumablePurchasesError(EconomyErrorCode.BillingNotSupported,
                            "Billing was not started properly");
        }
    }

    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // If the result was a failure, we can't do anything
            if (result.isFailure())
            {
                EconomyLog.w(LOG_TAG, "Inventory Sync using IabHelper failed");
                String errorMessage;
                // Check if failed because of being unable to access Google Play
                if (result.getResponse() == IabHelper.IABHELPER_REMOTE_EXCEPTION)
                {
                    errorMessage = "Failed to communicate with Google Play services";
                }
                else
                {
                    errorMessage = "Failed to get inventory using IabHelper";
                }
                getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.StorefrontSpecificError, errorMessage);
                return;
            }

            // Otherwise, cycle through the items that were retrieved to ensure the purchase is valid
            List<Purchase> purchases = inventory.getAllPurchases();
            EconomyLog.d(LOG_TAG, new StringBuilder().append("Purchases restored from Google Play: ").append(
                    purchases.size()).toString());
            List<PurchaseInterface> validNonConsumables = new ArrayList<PurchaseInterface>();
            for (Purchase purchase : purchases)
            {
                EconomyLog.v(LOG_TAG, "checking item-" + purchase.getSku() + " " +
                        (purchase.getPurchaseState() == 0 ? "purchased" : "refunded"));
                // Only purchase state 0 counts. The log labels every other state as refunded, and
                // those purchases are skipped.
                if (purchase.getPurchaseState() != 0)
                {
                    continue;
                }
                // A SKU missing from the catalog is still restored; only catalog items whose type
                // is not NONCONSUMABLE are skipped.
                Item item = LocalStorage.getInstance().getCatalog().getItemBySku(purchase.getSku());
                if (item != null)
                {
                    if (!"NONCONSUMABLE".equals(item.getType()))
                    {
                        continue;
                    }
                    EconomyLog.v(LOG_TAG, "local item " + item.getSku() + " " + item.getType());
                }
                RealMoneyPurchase realMoneyPurchase = getRealMoneyPurchase(purchase);
                // Each restored purchase is reported on its own and also collected for the final
                // call.
                getListener().onRestoreNonConsumablePurchase(realMoneyPurchase);
                validNonConsumables.add(realMoneyPurchase);
            }

            // The completion call is made even when no purchase qualified, with an empty list.
            getListener().onRestoreNonConsumablePurchasesCompleted(validNonConsumables);
        }
    };

    /**
     * Re-sends owned purchases that still have stored purchase info. A failed query is only
     * logged, and no listener is told.
     */
    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (result.isFailure())
            {
                EconomyLog.w(LOG_TAG, "Inventory Sync using IabHelper failed");
            }
            else
            {

                List<Purchase> purchases = inventory.getAllPurchases();
                EconomyLog.d(LOG_TAG, new StringBuilder().append("Purchases restored from Google Play: ").append(
                        purchases.size()).toString());
                for (Purchase purchase : purchases)
                {
                    EconomyLog.v(LOG_TAG, "checking item-" + purchase.getSku() + " " +
                            (purchase.getPurchaseState() == 0 ? "purchased" : "refunded"));

                    if (purchase == null)
                    {
                        EconomyLog.i(LOG_TAG, "purchase is not a valid GooglePlay purchase");
                    }
                    else if (!purchase.getDeveloperPayload().startsWith(Economy.getGamesUniqueUserId()))
                    {
                        EconomyLog.i(LOG_TAG, "developerPayload is not for current user");
                    }
                    else if (LocalStorage.getInstance().moveItemPurchaseInfoToQueue(purchase.getDeveloperPayload()))
                    {
                        EconomyLog.d(LOG_TAG, "been added to queue, reattempting to send");
                        RealMoneyPurchase rmp = getRealMoneyPurchase(purchase);
                        // Here the second argument to createPurchase is the receipt data, not the
                        // developer payload used after a live purchase.
                        createPurchase(rmp, rmp.getReceiptData());
                    }
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     * The Google Play implementation initializes the Google Play {@link IabHelper IabHelper}. If the setup
     * occurs successfully, the item prices are refreshed and then any pending unverified purchases are
     * reattempted.
     */
    @Override
    public void startup()
    {
        // Without a public key startup throws before any helper exists, so every later billing
        // call finds mHelper null.
        String base64EncodedPublicKey = EconomyConfiguration.sharedConfiguration().getGooglePlayBase64EncodedPublicKey();
        if (base64EncodedPublicKey == null)
        {
            throw new RuntimeException("Must provide Google Play Base 64 Encoded Public Key before calling startup");
        }

        // An existing helper is reused across startup calls; only the first call, or one after
        // onDestroy, creates it.
        if (mHelper == null)
        {
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(getContext(), base64EncodedPublicKey);

            // enable debug logging when economy logging is enabled
            if (EconomyLog.isEnabled())
            {
                mHelper.enableDebugLogging(true);
            }
        }

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if (!mHelper.isSetupDone())
        {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    if (result.isSuccess())
                    {
                        // if setup passes, refresh prices and then try to re-send any pending purchases
                        EconomyLog.d(LOG_TAG, "Service binding successfull");
                        // Prices are refreshed first and reattemptPurchases runs only from the
                        // refresh's completion runnable. If the refresh is skipped or throws,
                        // pending purchases are not re-sent during this startup.
                        GooglePlayStoreFront.this.updateItemPrices(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        GooglePlayStoreFront.this.reattemptPurchases();
                                    }
                                });
                    }
                    else
                    {
                        // On failure setup stays undone, so later purchase, restore and price
                        // calls report that billing was not started.
                        EconomyLog.d(LOG_TAG, "Service binding failed");
                    }
                }
            });
        }
    }

    /**
     * Finds if there any pending purchases that have been completed but have not been verified successfully.
     * Tries to re-complete those transactions by using IabHelpers queryInventoryAsync to retrieve
     * a list of 'owned' items.
     */
    final void reattemptPurchases()
    {
        EconomyLog.d(LOG_TAG, "calling reattemptPurchases");
        // Also reachable from outside startup, so it repeats the setup check instead of assuming
        // it passed.
        if (!mHelper.isSetupDone())
        {
            EconomyLog.w(LOG_TAG, "reattemptPurchases failed - billing not yet started");
        }
        else
        {
            try
            {
                mHelper.queryInventoryAsync(mReattemptPurchasesAdapter);
            }
            catch (Throwable throwable)
            {
                // Any throwable from starting the query is logged only; pending purchases stay
                // stored for a later attempt.
                EconomyLog.w(LOG_TAG, "reattemptPurchases failed - " + throwable.getLocalizedMessage());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateItemPrices()
    {
        // Public refresh with no follow-up action, so reattemptPurchases is not triggered from
        // here.
        updateItemPrices(null);
    }
}

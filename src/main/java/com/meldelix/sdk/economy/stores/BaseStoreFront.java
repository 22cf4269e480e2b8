/*
 * Shared real-money purchase handling for store front subclasses, which supply purchase,
 * closePurchase and restoreNonConsumablePurchases. createPurchase looks up a local transaction
 * record by transaction identifier and, for a new purchase, stores a PENDING record before sending
 * the receipt to RemoteService.createIAPPurchase. The reply's transaction signature and player
 * data signatures must both verify before player data is applied. After that the record becomes
 * PROCESSED, the request's tracking info is deleted, the platform purchase is closed and the
 * listener is told. finishPurchase and reconcileFinishedPurchase then move the record through
 * FINISHED to RECONCILED, and recordFailedPurchase reports failures. initialize must run first,
 * because these paths call the listener it stores.
 */
package com.meldelix.sdk.economy.stores;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyTransactionManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent.PurchaseEventName;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.AdditionalCurrencyGranter;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseStoreFront implements StoreFront {

    static final String LOG_TAG = BaseStoreFront.class.getSimpleName();
    private Context mContext;
    EconomyListener mListener;
    /**
     * Starts true; subclasses can clear it when the platform reports billing unavailable, and read
     * it through isBillingSupported.
     */
    protected boolean mIsBillingSupported = true;
    
    /**
     * Builds the request body sent to createIAPPurchase, finishIAPPurchase and failIAPPurchase.
     * org.json drops a key whose value is null, so getters that return null leave their field out.
     * The two price pairs are added only when that price object exists.
     */
    public static JSONObject getTransactionData(RealMoneyPurchase purchase) {
        JSONObject transactionJSONObject = new JSONObject();
        try {
            transactionJSONObject.put("processor_sku", purchase.getItemSku());
            transactionJSONObject.put("variant_code", purchase.getItemVariantCode());
            transactionJSONObject.put("item_code", purchase.getItemCode());
            if (purchase.getItemPrice() != null) {
            	transactionJSONObject.put("unit_price_currency_code", purchase.getItemPrice().getCurrencyCode());
            	transactionJSONObject.put("unit_price_amount", purchase.getItemPrice().getPriceAsDouble());
            }
            if (purchase.getItemLocalizedPrice() != null) {
            	transactionJSONObject.put("localized_unit_price_currency_code", purchase.getItemLocalizedPrice().getCurrencyCode());
            	transactionJSONObject.put("localized_unit_price_amount", purchase.getItemLocalizedPrice().getPriceAsDouble());
            }
            transactionJSONObject.put("quantity", purchase.getQuantity());
            transactionJSONObject.put("occurred_at", purchase.getTimestampAsString());
            transactionJSONObject.put("receipt_data", purchase.getReceiptData());
            transactionJSONObject.put("receipt_signature", purchase.getReceiptSignature());
            transactionJSONObject.put("transaction_identifier", purchase.getTransactionIdentifier());
            transactionJSONObject.put("receipt_user", purchase.getReceiptUser());
            transactionJSONObject.put("x_data", purchase.getXData());
            // In play tests the body carries no tracking_id key at all.
            if (!EconomyManager.getSharedManager().isInPlayTest()) {
            	// the tracking id is not sent during play tests
            	transactionJSONObject.put("tracking_id", purchase.getTrackingId());
            }
            // also copy the error message from x_data into "errors"
            if (purchase.getXData() != null && 
            	purchase.getXData().has("error_message")) {
                // The single error_message value becomes a one-element errors array, for example
                // x_data {"error_message":"timeout"} also yields "errors":["timeout"].
                JSONArray errorJSONArray = new JSONArray();
                errorJSONArray.put(purchase.getXData().get("error_message"));
                transactionJSONObject.put("errors", errorJSONArray);
            }
            
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + purchase.getItemSku(), e);
            // Callers receive an unchecked exception rather than a partly built body.
            throw new IllegalStateException("Could not create JSON object", e);
        }

        return transactionJSONObject;
    }
    
    public abstract void closePurchase(RealMoneyPurchase purchase);

    /**
     * Stores a FAILED transaction record locally for a purchase that never reached the server. No
     * remote call is made here; the record carries the message in x_data, where
     * recordFailedPurchase looks for error_message when it reports the failure. The quantity is
     * fixed at 1, and prices and other fields stay null unless an item is given.
     */
    public void createFailedPurchase(String transactionIdentifier, String sku, Item item, String message, String trackingId)
    {
    	// save the error message into xData and store it
    	Map<String, String> errorMessages = new HashMap<String, String>();
    	errorMessages.put("error_message", message);
    	JSONObject xData = new JSONObject(errorMessages);
    	
    	// the failure is stamped with the current date
    	Date timestampDate = new Date();
    	
    	// A null identifier would leave the record without a key, so a random UUID string is used
    	// instead.
    	String transactionIdentifierToUse = transactionIdentifier;
    	if (transactionIdentifierToUse == null) {
    		// generate a transaction identifier when none was given
    		transactionIdentifierToUse = UUID.randomUUID().toString();
    	}
    	
    	RealMoneyPurchase failedRealMoneyPurchase = new RealMoneyPurchase(sku, null, 1, timestampDate, null, null, null, transactionIdentifierToUse, null, xData, trackingId);

    	// populate the basic purchase model from the item, if there is one
        if (item != null) {
            // Fills the purchase fields from the catalog item, such as its codes and prices, so
            // the stored record describes the item.
            failedRealMoneyPurchase.populatePurchaseFromItem(item);
        }
    	
    	// The record is keyed by the purchase's identifier, which is the generated UUID when none
    	// was passed.
    	TransactionRecord transactionRecord = new TransactionRecord(failedRealMoneyPurchase.getTransactionIdentifier(), failedRealMoneyPurchase.getTimestamp(), TransactionRecord.Status.FAILED, failedRealMoneyPurchase, "Purchase", -1, -1, null, null, false, null);
    	LocalStorage.getInstance().addTransactionRecord(transactionRecord);
    }
    
    @Override
    public void createPurchase(final RealMoneyPurchase purchase, final String requestId)
    {
    	// grab our cached item model for this purchase if there is one
    	Item itemModelForPurchase = EconomyManager.getSharedManager().getCatalog().getItemBySkuAndVariantCode(purchase.getItemSku(), purchase.getItemVariantCode());
    	// Without a catalog match the purchase keeps only the fields the store front set, so the
    	// later price fields may be absent from the request.
    	if (itemModelForPurchase != null) {
            purchase.populatePurchaseFromItem(itemModelForPurchase);
        }

        // check if we need to inject additional purchase information for signing
        AdditionalCurrencyGranter.applySignature(purchase);

        // check the db to see if we've previously processed this item
        TransactionRecord transactionRecord = LocalStorage.getInstance().getTransactionRecord(purchase.getTransactionIdentifier());
        // The existing record decides what happens. PROCESSED means the server already granted the
        // purchase, so its stored digest is replayed to the listener and the platform purchase is
        // closed. FINISHED, FAILED and RECONCILED are already complete, so the purchase is closed
        // without a listener call. PENDING, and any other status after a warning, fall through and
        // resend the request.
        if (transactionRecord != null) {
            if (transactionRecord.getStatus() == TransactionRecord.Status.PROCESSED) {
                EconomyLog.w(LOG_TAG, "Transaction (" + transactionRecord.getTransactionIdentifier() + ") found in processed state (" + transactionRecord.getStatus() + ").  Retry handle.");
                EconomyTrackHelper.logRealMoneyPurchaseRetryHandle();

                // This is the digest saved by updateTransactionEconomyDigest when the first
                // attempt succeeded, so the listener gets the same result on a retry.
                String processedEconomyDigest = transactionRecord.getEconomyDigest();
                mListener.handlePurchase(purchase, processedEconomyDigest, null);

                // clean up our purchase tracking detail in case it has hung around from a previous purchase for this request
                LocalStorage.getInstance().deleteItemPurchaseInfo(requestId);

                closePurchase(purchase);

                return;
            } else if (transactionRecord.getStatus() == TransactionRecord.Status.FINISHED || transactionRecord.getStatus() == TransactionRecord.Status.FAILED || transactionRecord.getStatus() == TransactionRecord.Status.RECONCILED) {
                // clean up our purchase tracking detail in case it has hung around from a previous purchase for this request
                LocalStorage.getInstance().deleteItemPurchaseInfo(requestId);

                closePurchase(purchase);
                EconomyLog.w(LOG_TAG, "Transaction (" + transactionRecord.getTransactionIdentifier() + ") found in completed state (" + transactionRecord.getStatus() + ").  Skipping.");
                return;
            } else if (transactionRecord.getStatus() != TransactionRecord.Status.PENDING) {
                EconomyLog.w(LOG_TAG, "Transaction (" + transactionRecord.getTransactionIdentifier() + ") found in unrecognized state: " + transactionRecord.getStatus());
            }
        } else {
            // The PENDING record is stored before any request so that a repeat call for the same
            // identifier takes the resend path instead of creating a second record.
            transactionRecord = new TransactionRecord(purchase.getTransactionIdentifier(), purchase.getTimestamp(), TransactionRecord.Status.PENDING, purchase, "Purchase", -1, -1, null, null, false, null);
            LocalStorage.getInstance().addTransactionRecord(transactionRecord);

            // With duplicateCreateIap enabled, a new purchase stops here with a warning. The
            // record stays PENDING, so the next createPurchase for the same identifier finds it
            // and goes on to send the request.
            if (EconomyConfiguration.sharedConfiguration().getGameConfig().duplicateCreateIap()) {
                EconomyTrackHelper.logRealMoneyPurchaseWarning();

                mListener.onPurchaseWarning(purchase.getItemSku(), null);
                return;
            }
        }

        // finalize purchase, verify signatures, etc
        JSONObject transactionData = getTransactionData(purchase);
        // Copied into a final local so the anonymous listener below can compare it with the
        // identifier the server returns.
        final String transactionIdentifier = purchase.getTransactionIdentifier();

        RemoteService.getInstance().createIAPPurchase(transactionData, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    String economyDigest = null;

                    // The signature check runs only when the response contains a transaction
                    // object; the player data check below runs in every case.
                    JSONObject transactionElement = jsonObject.optJSONObject("transaction");
                    if (transactionElement != null) {
                        String transactionVerification = transactionElement.optString("transaction_identifier");

                        JSONArray currencyAdjustments = transactionElement.optJSONArray("virtual_currency_adjustments");
                        List<AccountAdjustmentRecord> currencyAdjustmentList = Item.parseCurrencyAdjustments(currencyAdjustments);

                        JSONArray goodAdjustmentsArray = transactionElement.optJSONArray("good_adjustments");
                        JSONArray goodAdjustmentExpiresArray = transactionElement.optJSONArray("good_adjustment_expiries");
                        List<AccountAdjustmentRecord> goodAdjustmentList = Item.parseGoodAdjustments(goodAdjustmentsArray, goodAdjustmentExpiresArray);

                        // Get our signature and see if we can verify before processing
                        String signature = transactionElement.optString("transaction_verification_signature");
                        // Checks the identifier sent against the one the server echoed, together
                        // with the parsed currency and good adjustments, against the server's
                        // signature. On a mismatch the response is discarded: no player data is
                        // applied and the record keeps its status.
                        boolean didVerifyTransactions = EconomyTransactionManager.getInstance().verifyTransaction(transactionIdentifier, transactionVerification,
                                currencyAdjustmentList, goodAdjustmentList, signature, true);

                        if (!didVerifyTransactions) {
                            // Log a warning and bail
                            EconomyLog.w(LOG_TAG, "Transaction Signature (" + signature + ") does not match signature");
                            EconomyTrackHelper.logRealMoneyPurchaseWarning();
                            EconomyTrackHelper.logSignatureError("transaction");
                            // tell TrackIt that we had an issue
                            Item validateFail = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
                            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), PurchaseEventName.PURCHASE_REJECTED, null, "Transaction Signature could not be verified", validateFail, purchase.getQuantity(), purchase.getTransactionIdentifier()));
                            
                            mListener.onPurchaseWarning(purchase.getItemSku(), null);
                            return;
                        }
                    }

                    // A missing player object throws JSONException, which leads to the catch
                    // block's rejection event and warning.
                    JSONObject playerData = jsonObject.getJSONObject("player");
                    PlayerData playerDataObject = LocalStorage.getInstance().parsePlayerData(playerData);
                    boolean didVerifyPlayer = LocalStorage.getInstance().checkPlayerDataSignatures(playerDataObject);

                    if (!didVerifyPlayer) {
                        // Log a warning and bail
                        EconomyTrackHelper.logSignatureError("playerData");
                        EconomyTrackHelper.logRealMoneyPurchaseWarning();
                        // tell TrackIt that we had an issue
                        Item validateFail = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
                        EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), PurchaseEventName.PURCHASE_REJECTED, null, "Player Signature could not be verified", validateFail, purchase.getQuantity(), purchase.getTransactionIdentifier()));
                        
                        mListener.onPurchaseWarning(purchase.getItemSku(), null);
                        return;
                    }

                    // Now that we've verified the transaction and player, commit it to DB, process any local
                    // transactions that we were tracking
                    EconomyTransactionManager.getInstance().applyLocalTransactions(playerDataObject);
                    LocalStorage.getInstance().setPlayerData(playerDataObject, true);
                    // The player's zid is adopted only when the configuration has none yet; an
                    // existing value is never replaced.
                    if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                        EconomyConfiguration.sharedConfiguration().setZid(playerDataObject.getZid());
                    }
                    // Saved on the record so that a later retry of this identifier can replay it
                    // through the PROCESSED branch.
                    economyDigest = jsonObject.getJSONObject("transaction").getString("economy_digest");
                    LocalStorage.getInstance().updateTransactionEconomyDigest(purchase.getTransactionIdentifier(), economyDigest);

                    // tell TrackIt that we succeeded
                    Item itemModel = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
                    String itemCode = null;
                    String itemSku = null;
                    String itemVariantName = null;
                    // When the item is not in the catalog, the success event is sent with null
                    // code, sku and variant name.
                    if (itemModel != null) {
                        itemCode = itemModel.getCode();
                        itemSku = itemModel.getSku();
                        itemVariantName = itemModel.getVariantName();
                    }
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), PurchaseEventName.PURCHASE_SUCCEEDED, null, null, 
                            itemCode,
                            itemSku,
                            itemVariantName, 
                            null, 
                            null, 
                            null,
                            null, 
                            purchase.getTransactionIdentifier(),
                            null,
                            1, 
                            purchase.getQuantity(), 
                            purchase.getItemPrice().getDisplayPrice(),
                            purchase.getItemLocalizedPrice().getDisplayPrice(),
                            purchase.getItemLocalizedPrice().getCurrencyCode(),
                            purchase.getReceiptData()));
                    
                    // update DB
                    LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.PROCESSED);

                    // clean up our purchase tracking detail in case it has hung around from a previous purchase for this request
                    LocalStorage.getInstance().deleteItemPurchaseInfo(requestId);

                    // purchase successful. close out this purchase so that it won't queue up next time since we're done with it
                    closePurchase(purchase);

                    EconomyTrackHelper.logRealMoneyPurchaseHandle();
                    mListener.handlePurchase(purchase, economyDigest, null);
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Could not parse real money purchase verification response", e);
                    // tell TrackIt that we had an issue
                    Item validateFail = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), PurchaseEventName.PURCHASE_REJECTED, null, "Transaction Signature could not be verified", validateFail, purchase.getQuantity(), purchase.getTransactionIdentifier()));
                    EconomyTrackHelper.logRealMoneyPurchaseWarning();

                    mListener.onPurchaseWarning(purchase.getItemSku(), null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject errorResponse) {
                // tell the status on this transaction
                if (errorCode == RemoteService.getServerRejectedRequestCode()) {
                    EconomyTrackHelper.logRealMoneyPurchaseReceiptRejected();
                    
                    LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.FAILED);

                    // clean up our purchase tracking detail in case it has hung around from a previous purchase for this request
                    LocalStorage.getInstance().deleteItemPurchaseInfo(requestId);

                    // purchase failed. close out this purchase so that it won't queue up next time since we're done with it
                    closePurchase(purchase);
                    
                    mListener.onPurchaseError(purchase.getItemSku(), EconomyErrorCode.ServerRejectedRequest, errorMessage);
                    
                    // tell TrackIt that the server rejected this receipt
                    Item rejectedItemModel = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), PurchaseEventName.PURCHASE_REJECTED, null, "Server rejected the purchase", rejectedItemModel, purchase.getQuantity(), purchase.getTransactionIdentifier()));

                } else {
                    EconomyTrackHelper.logRealMoneyPurchaseWarning();
                    // tell TrackIt that we had a transient timeout, will need to check the status again
                    Item itemModel = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(purchase.getTrackingId(), PurchaseEventName.HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY, null, (String)null, itemModel, purchase.getQuantity(), purchase.getTransactionIdentifier()));
                    
                    mListener.onPurchaseWarning(purchase.getItemSku(), null);
                }
            }
        });
    }

    /**
     * Marks the record FINISHED and notifies the listener before asking the server to finish the
     * purchase. The record reaches RECONCILED only when the server answers with success or a
     * rejection.
     */
    @Override
    public void finishPurchase(RealMoneyPurchase purchase)
    {
        // purchase finished accept the purchase
        LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.FINISHED);

        EconomyTrackHelper.logRealMoneyPurchaseFinished();
        getListener().onPurchaseFinished(purchase);

        reconcileFinishedPurchase(purchase);
    }

    public Context getContext()
    {
        return mContext;
    }

    public EconomyListener getListener()
    {
        return mListener;
    }

    /**
     * Only the application context is kept, so a passed Activity is not held by the store front.
     */
    public void initialize(Context context, EconomyListener listener)
    {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }

        mContext = context.getApplicationContext();
        mListener = listener;
    }
    
    protected boolean isBillingSupported()
    {
        return mIsBillingSupported;
    }
    
    public void onDestroy()
    {
        // just release our reference to the listener so it can be garbage collected
        // if we're about to be destroyed.
        mListener = null;
    }

    @Override
    public abstract void purchase(Item item, Activity activity, Map<String, String> rewards, final String requestId);

    /**
     * Sends the finish request for a purchase. On success, or on the server-rejection code, the
     * record becomes RECONCILED; any other error leaves it FINISHED, which createPurchase also
     * treats as complete.
     */
    @Override
    public void reconcileFinishedPurchase(RealMoneyPurchase purchase)
    {
        JSONObject transactionData = getTransactionData(purchase);
        final String transactionIdentifier = purchase.getTransactionIdentifier();
        final Item itemModel = LocalStorage.getInstance().getCatalog().getItemByCode(purchase.getItemCode());

        // finalize/close out purchase
        RemoteService.getInstance().finishIAPPurchase(transactionData, new RemoteRequestListener()
        {
            @Override
            public void onError(int errorCode, String message, JSONObject errorResponse)
            {
                // the server rejected the finalization, so mark the record reconciled
                if (errorCode == RemoteService.getServerRejectedRequestCode()) {
                    LocalStorage.getInstance().updateTransactionStatus(transactionIdentifier, TransactionRecord.Status.RECONCILED);
                    EconomyTrackHelper.logRealMoneyPurchaseClosursWarning();
                    EconomyLog.i(LOG_TAG, "Transaction (" + transactionIdentifier + ") server rejected transaction, closing");
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                LocalStorage.getInstance().updateTransactionStatus(transactionIdentifier, TransactionRecord.Status.RECONCILED);
                EconomyTrackHelper.logRealMoneyPurchaseClosed();
                EconomyLog.i(LOG_TAG, "Transaction (" + transactionIdentifier + ") was successfully closed.");
            }
        });
    }

    /**
     * Only purchases whose x_data carries an error_message, such as those built by
     * createFailedPurchase, are reported to the server through failIAPPurchase. A successful
     * report marks the record RECONCILED; an error is only logged and leaves the status unchanged.
     */
    @Override
    public void recordFailedPurchase(RealMoneyPurchase purchase)
    {
    	if (purchase.getXData() != null && purchase.getXData().has("error_message")) {	
        JSONObject transactionData = getTransactionData(purchase);
        final String transactionIdentifier = purchase.getTransactionIdentifier();
        RemoteService.getInstance().failIAPPurchase(transactionData, new RemoteRequestListener() {
            @Override
            public void onError(int errorCode, String message, JSONObject errorResponse) {
                EconomyLog.e(LOG_TAG, "Transaction (" + transactionIdentifier + ") Failure to record purchase being queued for processing: " + errorCode + ", " + message);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LocalStorage.getInstance().updateTransactionStatus(transactionIdentifier, TransactionRecord.Status.RECONCILED);
                EconomyTrackHelper.logRealMoneyPurchaseFailureClosed();
                EconomyLog.i(LOG_TAG, "Transaction (" + transactionIdentifier + ") the failure was successfully closed.");
        }
    });
    	} else {
    		// without an error message in xData there is nothing to report, so the record is
    		// reconciled locally right away
    		EconomyLog.i(LOG_TAG, "no error messages found in xData: " + purchase.getXData());
    		LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.RECONCILED);
    	}
    }

    @Override
    public abstract void restoreNonConsumablePurchases();
}

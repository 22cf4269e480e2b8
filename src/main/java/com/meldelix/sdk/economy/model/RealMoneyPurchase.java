/*
 * Models a purchase paid with real money: a Purchase subclass that adds the store SKU, base and
 * localized prices, receipt data, signature and user, a developer payload, a notification id,
 * extended data and a tracking id. Instances come from one of the public constructors, or from
 * fromJson, which sets the subclass fields through a private constructor and then hands the same
 * JSON to the inherited setFieldsFromJson. populatePurchaseFromItem and populatePurchaseDetails
 * overwrite fields in place after construction. toJsonObject writes the inherited fields through
 * addToJson before adding its own keys.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RealMoneyPurchase is an item purchased with real money.
 */
public class RealMoneyPurchase extends Purchase implements PurchaseInterface {

    /**
     * Both prices start as the default Price object, and receipt data, signature and payload start
     * as empty strings. These initializers run after the super call, so they survive only where a
     * constructor leaves the field unset: the public eight-argument constructor keeps all of them
     * except the signature, and the eleven-argument one keeps only the two prices.
     */
    private Price                           mItemPrice              = Price.getDefaultPriceObject();
    private Price                           mItemLocalizedPrice     = Price.getDefaultPriceObject();
    private String                          mItemSku;
    private String                          mReceiptData            = "";
    private String                          mReceiptSignature       = "";
    private String                          mReceiptUser;
    protected String                        mDeveloperPayload       = "";
    private String                          mNotificationId;
    /**
     * Extended data kept apart from the xData handed to the superclass; getXData returns this
     * field, not the inherited one.
     */
    private JSONObject  mXData;
    private String                          mTrackingId;
    /**
     * Private constructor used when unpacking the JSON representation.
     */
    private RealMoneyPurchase(String itemProcessorSku,
            Price itemPrice,
            Price itemLocalizedPrice,
            String receiptData,
            String receiptSignature,
            String receiptUser,
            String developerPayload,
            String notificationId){
        // Inherited fields get no values here; fromJson fills them right after construction
        // through setFieldsFromJson.
        super(null, null, null);
        mItemSku = itemProcessorSku;
        mItemPrice = itemPrice;
        mItemLocalizedPrice = itemLocalizedPrice;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mDeveloperPayload = developerPayload;
        mNotificationId = notificationId;
    }

    public RealMoneyPurchase(String itemProcessorSku,
            String identifier,
            int quantity,
            Date timestamp, 
            String developerPayload,
            String receiptData,
            String receiptSignature,
            String itemCode,
            String notificationId,
            JSONObject xData, 
            String trackingId){
        // Delegates with a null base xData and a null receipt user, so the xData argument ends up
        // as the extended data returned by getXData. The delegated constructor leaves both prices
        // at their defaults. The lines below then set quantity, timestamp, payload, receipt data
        // and notification id on top of it.
        this (itemProcessorSku, identifier, itemCode, null, receiptSignature, null, xData, trackingId);
        mQuantity = quantity;
        mTimestamp = timestamp;
        mDeveloperPayload = developerPayload;
        mReceiptData = receiptData;
        mNotificationId = notificationId;
        
    }

    public RealMoneyPurchase(String itemVariantCode,
            String itemName, 
            String itemDescription,
            String itemCode, 
            int quantity, 
            Date timestamp, 
            String identifier, 
            JSONObject xData, 
            boolean isTransfer, 
            String itemProcessorSku,
            Price itemPrice,
            Price itemLocalizedPrice,
            String receiptData,
            String receiptSignature,
            String developerPayload,
            String notificationId,
            String receiptUser,
            JSONObject extendedData,
            String trackingId){
        
        // Passes every inherited field to the superclass, so no later setFieldsFromJson call is
        // needed. Every subclass field, including those with defaults, is overwritten by the
        // arguments, nulls included.
        super(itemCode, itemVariantCode, itemName, itemDescription, xData, quantity, timestamp, identifier, isTransfer);
        mItemSku = itemProcessorSku;
        mItemPrice = itemPrice;
        mItemLocalizedPrice = itemLocalizedPrice;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mDeveloperPayload = developerPayload;
        mNotificationId = notificationId;
        mXData = extendedData; 
        mTrackingId= trackingId;
    }
    
    public RealMoneyPurchase(String itemProcessorSku,
            String identifier, 
            String itemCode,
            JSONObject xData, 
            String receiptSignature, 
            String receiptUser, 
            JSONObject extendedData,
            String trackingId){
        
        // Only SKU, signature, receipt user, extended data and tracking id are set; prices,
        // receipt data and payload keep their field defaults, and quantity and timestamp get no
        // value from this constructor.
        super(itemCode, xData, identifier);
        mItemSku = itemProcessorSku;
        mReceiptSignature = receiptSignature;
        mReceiptUser = receiptUser;
        mXData = extendedData;
        mTrackingId = trackingId;
    }

	static RealMoneyPurchase fromJson(JSONObject json) throws JSONException {
		// getString makes itemProcessorSku required and throws JSONException when it is missing.
		// Each optString falls back to null, so a key that toJsonObject left out because its value
		// was null comes back as null.
		RealMoneyPurchase purchase = new RealMoneyPurchase(json.getString("itemProcessorSku"),
														   Price.fromJsonObject(json.optJSONObject("itemPrice")),
														   Price.fromJsonObject(json.optJSONObject("itemLocalizedPrice")),
														   json.optString("receiptData", null),
														   json.optString("receiptSignature", null),
														   json.optString("receiptUser", null),
														   json.optString("developerPayload", null),
														   json.optString("notificationId",null));

		purchase.setFieldsFromJson(json);

		return purchase;
	}

    public String getDeveloperPayload(){
        return mDeveloperPayload;
    }

    public Price getItemLocalizedPrice(){
        return mItemLocalizedPrice;
    }

    public Price getItemPrice(){
        return mItemPrice;
    }
   
    @Override
    public String getItemSku(){
        return mItemSku;
    }
    public String getNotificationId(){
        return mNotificationId;
    }
    
    public String getReceiptData(){
        return mReceiptData;
    }
    
    public String getReceiptSignature(){
        return mReceiptSignature;
    }
    
    public String getReceiptUser(){
        return mReceiptUser;
    }
    
    public String getTrackingId(){
        return mTrackingId;
    }
    
    public JSONObject getXData()
    {
        return mXData;
    }
    
    /**
     * Overwrites the inherited item code, transaction identifier and timestamp along with the
     * payload and receipt fields, replacing any constructor values; null arguments are stored as
     * given.
     */
    public void populatePurchaseDetails(String itemId, String transactionId, Date timestamp, String developerPayload, String receiptData, String receiptSignature){
        mItemCode = itemId;
        mTransactionIdentifier = transactionId;
        mTimestamp = timestamp;
        mDeveloperPayload = developerPayload;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
    }
    /**
     * A null item leaves the purchase unchanged. Otherwise SKU, both prices, code, variant, name,
     * description and the inherited xData are copied from the item, while receipt, payload and
     * notification fields stay as they were.
     */
    public void populatePurchaseFromItem(Item item){
        if (item != null) {
            mItemSku = item.getSku();
            mItemVariantCode = item.getVariantCode();
            mItemPrice = item.getPrice();
            mItemLocalizedPrice = item.getLocalizedPrice();
            mItemCode = item.getCode();
            mItemName = item.getName();
            mItemDescription = item.getDescription();
            mItemXData = item.getXData();
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Keys match those read by fromJson, for example itemProcessorSku and receiptSignature.
        // org.json removes a key whose put value is null, so a null price or receipt user becomes
        // an absent key, and fromJson reads it back as null.
        JSONObject jsonObject = new JSONObject();

        super.addToJson(jsonObject);

        jsonObject.put("itemProcessorSku", mItemSku);
        jsonObject.put("itemPrice", (mItemPrice != null) ? mItemPrice.toJsonObject() : null);
        jsonObject.put("itemLocalizedPrice", (mItemLocalizedPrice != null) ? mItemLocalizedPrice.toJsonObject() : null);
        jsonObject.put("receiptData", mReceiptData);
        jsonObject.put("receiptSignature", mReceiptSignature);
        jsonObject.put("receiptUser", mReceiptUser);
        jsonObject.put("developerPayload", mDeveloperPayload);
        jsonObject.put("notificationId", mNotificationId);
        
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException{
        return toJsonObject().toString();
    }
}

/*
 * Records the steps of a purchase as tracking events, queues them in local storage and writes them
 * as JSON. addToEventQueue looks for a queued event with the same classification, event name and
 * purchase id. If mergeEvents succeeds, the combined event replaces the queued one through
 * updateEventInQueue; otherwise the event is added as new. Merging sums the per-key error counts
 * and the occurrence count, and records the first and last times the step occurred. toJSONObject
 * puts the identifying fields at the top level and every purchase detail inside x_data.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.DateUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class  PurchaseTrackingEvent extends TrackingEvent 
{
    private String mPurchaseId = null;
    private String mItemCode = null;
    private String mItemVariant = null;
    private String mItemSku = null;
    /**
     * Set from DateUtils.getServerTimeString() unless a timestamp is passed to the full
     * constructor; written as occurred_at.
     */
    private String mTimeStamp = null;
    /**
     * Filled only by mergeEvents: the merged-in event's own first time, or its timestamp if it had
     * none.
     */
    private String mOccurredFirst = null;
    private String mOccurredLast = null;
    /**
     * Maps each error key to how many times it occurred; mergeEvents adds these counts key by key.
     */
    private HashMap<String, Integer> mErrors = null;
    private String mStorefrontId = null;
    private String mLocale = null;
    /**
     * Number of occurrences folded into this event; starts at 1 and grows by the other event's
     * count on each merge.
     */
    private int mCount = 1;
    private int mQuantity = 1;
    private String mTotalPriceAmount = null;
    private String mLocalizedTotalPriceAmount = null;
    private String mLocalizedUnitPriceCurrencyCode = null;
    private String mReceiptData = null;
    
    public PurchaseTrackingEvent(String purchaseId, EventName eventName, JSONObject xData, 
                                 HashMap<String, Integer> errors, String itemCode, String sku, 
                                 String variant, int quantity, String storefrontId)
    {
        super(eventName, TrackingEvent.Classification.PURCHASETRACKING, TrackingEvent.generateUUID());
        mErrors = errors;
        mPurchaseId = (purchaseId == null)?PurchaseTrackingEvent.generateUUID():purchaseId;
        mItemCode = itemCode;
        mItemSku = sku;
        mItemVariant = variant;
        mStorefrontId = storefrontId;
        mXData = (xData == null)?new JSONObject():xData;
        // Only negative quantities become 1, so a quantity of 0 is kept here and later left out of
        // x_data.
        mQuantity = quantity<0?1:quantity;
        mCount = 1;
        // A new event's time is the server time at construction.
        mTimeStamp = DateUtils.getServerTimeString();
    }

    public PurchaseTrackingEvent(String purchaseId, EventName eventName, JSONObject xData,
    		                    String errorKey, Item item, int quantity, String storefrontId)
    {
        super(eventName, TrackingEvent.Classification.PURCHASETRACKING, TrackingEvent.generateUUID());
        // A single error key is counted once, and a null key gives an empty map. Merging needs a
        // non-null map, so this keeps such events mergeable.
        HashMap<String, Integer> errors = new HashMap<String, Integer>();
        if (errorKey != null)
        {
            errors.put(errorKey, 1);
        }
        mErrors = errors;
        mPurchaseId = (purchaseId == null)?PurchaseTrackingEvent.generateUUID():purchaseId;
        // With a null item, the item code, SKU and variant stay null and are left out of x_data.
        if (item != null)
        {
	        mItemCode = item.getCode();
	        mItemSku = item.getSku();
	        mItemVariant = item.getVariantName();
        }
        mStorefrontId = storefrontId;
        mXData = (xData == null)?new JSONObject():xData;
        mQuantity = quantity<0?1:quantity;
        mCount = 1;
        mTimeStamp = DateUtils.getServerTimeString();
    }
    
    /**
     * Rebuilds an event from stored fields and keeps the given event identifier. A count or
     * quantity of 0 or less becomes 1 here, unlike the other constructors, which let 0 through.
     */
    public PurchaseTrackingEvent(String purchaseId, EventName eventName, String eventIdentifier,
                                 JSONObject xData, String itemCode, String sku, String variant,
                                 String timeStamp, String occurredFirst, String occurredLast, HashMap<String, 
                                 Integer> errors, String storefrontId, String locale, 
                                 int count, int quantity, 
                                 String totalPriceAmount, String localizedTotalPriceAmount, String localizedUnitPriceCurrencyCode, String receiptData)
    {
        super(eventName, TrackingEvent.Classification.PURCHASETRACKING, eventIdentifier);
        mPurchaseId = (purchaseId == null)?PurchaseTrackingEvent.generateUUID():purchaseId;
        mItemCode = itemCode;
        mItemVariant = variant;
        mItemSku = sku;
        mTimeStamp = (timeStamp==null)?DateUtils.getServerTimeString():timeStamp;
        mOccurredFirst = occurredFirst;
        mOccurredLast = occurredLast;
        mErrors = errors;
        mStorefrontId = storefrontId;
        mLocale = locale;
        mCount = count<=0?1:count;
        mQuantity = quantity<=0?1:quantity;
        mTotalPriceAmount = totalPriceAmount;
        mLocalizedTotalPriceAmount = localizedTotalPriceAmount;
        mLocalizedUnitPriceCurrencyCode = localizedUnitPriceCurrencyCode;
        mReceiptData = receiptData;
        mXData = xData;

        if (mXData == null)
        {
            mXData = new JSONObject();
        }
        if (this.getPurchaseId() == null)
        {
            mPurchaseId = generateUUID();
        }
        
    }

    /**
     * Adds the event to local storage, merging it into a queued event with the same purchase id when possible.
     *
     * @return The result of updating or adding the event in the queue
     */
    @Override
    public boolean addToEventQueue()
    {
        boolean result = false;
        for (TrackingEvent event : LocalStorage.getInstance().getAllEvents()) 
        {
            // Names and classifications are compared with ==, so they match only when they are the
            // same instance, as enum constants are.
            if (
                ((event.mClassification == mClassification) && (event.mEventName == mEventName)) && 
                (event instanceof PurchaseTrackingEvent) && 
                (this instanceof PurchaseTrackingEvent)
               )
            {
            	// mergeEvents changes this event even when the queue later rejects the update. The
            	// queued event's error map also loses the keys that were summed.
            	if (((PurchaseTrackingEvent)event).getPurchaseId().equals(this.getPurchaseId()) &&
            			this.mergeEvents(event))
            	{
            		return LocalStorage.getInstance().updateEventInQueue(this);
            	}
            }
        }
        // No queued event matched or merged, so the event is stored as a new entry.
        result = LocalStorage.getInstance().addEventToQueue(this);
        
        return result;
    }

    public int getCount() 
    {
        return mCount;
    }

    public HashMap<String,Integer> getErrors() 
    {
        return mErrors;
    }

    public String getOccurredFirst() 
    {
        return mOccurredFirst;
    }
    
    public String getPurchaseId() 
    {
        return mPurchaseId;
    }

    public String getTimeStamp()
    {
        return mTimeStamp;
    }
    
    /**
     * Merges only when both error maps are non-null and returns false otherwise, leaving this
     * event unchanged. The argument must be a PurchaseTrackingEvent; any other type fails the cast
     * with ClassCastException.
     */
    @Override
    public boolean mergeEvents(TrackingEvent object) 
    {
    	boolean result = false;
        if (object != null)
        {
            PurchaseTrackingEvent toMerge = (PurchaseTrackingEvent)object;
            HashMap<String, Integer> mineErrors = this.getErrors();
            HashMap<String, Integer> yoursErrors = toMerge.getErrors();
            HashMap<String, Integer> sumOfErrors = new HashMap<String,Integer>();
            int myCount = 0;
            int yourCount = 0;
            
            if ((mineErrors != null) && (yoursErrors != null))
            {
	            for (String key: mineErrors.keySet())
	            {
	                // A key mapped to null counts as 0.
	                myCount = (mineErrors.get(key) == null)?0:mineErrors.get(key).intValue();
	            	if (yoursErrors.containsKey(key))
	            	{
	            		yourCount = yoursErrors.get(key).intValue();
	            		myCount += yourCount;
	            		// Keys already summed are removed from the other map, so the loop below
	            		// copies only keys that this event lacks. Example: mine {A:1, B:2} and
	            		// yours {B:3, C:1} give {A:1, B:5, C:1}.
	            		yoursErrors.remove(key);
	            	}
            		sumOfErrors.put(key, myCount);
	            }
	            for (String key: yoursErrors.keySet())
	            {
	            	// A null value under a key that only the other map has would throw
	            	// NullPointerException here.
	            	sumOfErrors.put(key, yoursErrors.get(key).intValue());
	            }
	            this.setErrors(sumOfErrors);
	            // Occurrence counts add up; merging a count of 1 into a count of 4 gives 5.
	            this.setCount(this.getCount()+toMerge.getCount());
	            
	            // The merged-in (older, queued) event marks the start of the range, and this
	            // event's own timestamp marks the end.
	            this.setOccurredFirst((toMerge.getOccurredFirst() != null)?toMerge.getOccurredFirst():toMerge.getTimeStamp());
	            this.setOccurredLast(this.getTimeStamp());
	            // Taking the queued event's identifier lets updateEventInQueue match and replace
	            // that entry.
	            this.mEventIdentifier = toMerge.mEventIdentifier;
	            result = true;
            }
        }
        
        return result;
    }
    
    public void setCount(int count)
    {
        mCount = count;
    }

    public void setErrors(HashMap<String,Integer> errors)
    {
        mErrors = errors;
    }

    public void setOccurredFirst(String occurredFirst)
    {
        mOccurredFirst = occurredFirst;
    }

    public void setOccurredLast(String occurredLast) 
    {
        mOccurredLast = occurredLast;
    }

    public void setXData(JSONObject xData) 
    {
        mXData = xData;
    }

    @Override
    public  JSONObject toJSONObject() throws JSONException 
    {
        JSONObject json = new JSONObject();
        json.put("event_id", mEventIdentifier);
        json.put("event_type", this.getEventName().toString());
        json.put("classification", this.getClassification().toString());
        
        // When mXData is set, the keys below are written into the event's own xData object, not a
        // copy. Repeated calls overwrite the same keys.
        JSONObject xdata = (mXData != null)?mXData:new JSONObject();
        
        // purchase id
        if (mPurchaseId != null) 
        {
            xdata.putOpt("purchase_id", mPurchaseId);
        }
        // item code
        if (mItemCode != null) 
        {
        	xdata.putOpt("item_code", mItemCode);
        }
        // item variant
        if (mItemVariant != null) 
        {
        	xdata.putOpt("item_variant", mItemVariant);
        }
        // item variant sku
        if (mItemSku != null) 
        {
        	xdata.putOpt("item_sku", mItemSku);
        }
        // occurred at timestamp
        if (mTimeStamp != null) 
        {
        	xdata.putOpt("occurred_at", mTimeStamp);
        }
        // occurred first timestamp
        if (mOccurredFirst != null) 
        {
        	xdata.putOpt("occurred_first", mOccurredFirst);
        }
        // occurred last timestamp
        if (mOccurredLast != null) 
        {
        	xdata.putOpt("occurred_last", mOccurredLast);
        }
        // errors
        if ((mErrors != null) && (mErrors.size() > 0)) 
        {
        	// Errors are written only when at least one key exists; the map becomes a nested JSON
        	// object of key to count.
        	xdata.putOpt("errors", new JSONObject(mErrors));
        }
        // storefront id
        if (mStorefrontId != null) 
        {
        	xdata.putOpt("storefront_id", mStorefrontId);
        }
        // locale
        if (mLocale != null) 
        {
        	xdata.putOpt("locale", mLocale);
        }
        // count
        if (mCount > 0) 
        {
        	// count and quantity are written only when above 0; a quantity of 0 from the first two
        	// constructors is therefore omitted.
        	xdata.putOpt("count", mCount);
        }
        // quantity
        if (mQuantity > 0) 
        {
        	xdata.putOpt("quantity", mQuantity);
        }
        // total price amount
        if (mTotalPriceAmount != null) 
        {
        	xdata.putOpt("total_price_amount", mTotalPriceAmount);
        }
        // localized total price amount
        if (mLocalizedTotalPriceAmount != null) 
        {
        	xdata.putOpt("localized_total_price_amount", mLocalizedTotalPriceAmount);
        }
        // localized currency code
        if (mLocalizedUnitPriceCurrencyCode != null) 
        {
        	xdata.putOpt("localized_unit_price_currency_code", mLocalizedUnitPriceCurrencyCode);
        }
        // receipt data
        if (mReceiptData != null) 
        {
        	xdata.putOpt("receipt_data", mReceiptData);
        }
        
        json.put("x_data", xdata);
        
        return json;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // The JsonSerializable form is the same as the tracking form.
        return this.toJSONObject();
    }

    @Override
    public String toJsonString() throws JSONException
    {
        return this.toJsonObject().toString();
    }

    /**
     * The steps of a real money purchase that are tracked.
     */
    public enum PurchaseEventName implements EventName {
        /**
         * Each constant is an EventName for one step of a real-money purchase; events with
         * different constants are never merged, because addToEventQueue compares names before
         * purchase ids.
         */
        HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY,
        PAYMENT_CANCELLED,
        PAYMENT_COMPLETED,
        PAYMENT_FAILED,
        PAYMENT_INITIATED,
        PAYMENT_INITIATE_FAILED,
        PURCHASE_REJECTED,
        PURCHASE_SUCCEEDED,
        SCREEN_ON,
        SCREEN_REJECTED,
        SCREEN_SUCCEEDED,
        SCREEN_TIMED_OUT_OR_FAILED
    }
}

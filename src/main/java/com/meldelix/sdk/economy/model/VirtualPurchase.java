/*
 * Models a purchase paid in virtual currency: a Purchase subclass that adds only a SKU and a
 * price. It is built from an Item, from explicit fields, or from JSON through fromJson. fromJson
 * sets the two subclass fields via a private constructor and leaves the inherited ones to
 * setFieldsFromJson.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VirtualPurchase is an item purchased with virtual currency.
 */
public class VirtualPurchase extends Purchase {

    private String                          mItemSku;
    private Price							mItemPrice;

    
    public VirtualPurchase(Item item, 
            Price itemPrice,
            int quantity){
       
        super(item, quantity);
        // The item must be non-null, since its SKU is read here; the price comes from the
        // argument, not from the item.
        mItemSku = item.getSku();
        mItemPrice = itemPrice;
    }
    
	/**
	 * Private constructor used when unpacking the JSON representation
	 */
	private VirtualPurchase(String itemProcessorSku, Price itemPrice){
		super(null, null, null);
		mItemSku = itemProcessorSku;
		mItemPrice = itemPrice;
	}

    public VirtualPurchase(String itemProcessorSku,
            String itemVariantCode,
            String itemName, 
            String itemDescription,
            String itemCode, 
            int quantity, 
            Date timestamp, 
            String identifier, 
            JSONObject xData, 
            boolean isTransfer,
            Price itemPrice){
        
        super(itemCode, itemVariantCode, itemName, itemDescription, xData, quantity, timestamp, identifier, isTransfer);
        mItemSku = itemProcessorSku;
        mItemPrice = itemPrice;
    }

	/**
	 * Unpacks the JSON representation of a virtual purchase
	 */
	static VirtualPurchase fromJson(JSONObject json) throws JSONException {
		// itemProcessorSku is required. The price is read from the key price, not itemPrice as in
		// RealMoneyPurchase, matching what toJsonObject writes.
		VirtualPurchase purchase = new VirtualPurchase(json.getString("itemProcessorSku"),
													   Price.fromJsonObject(json.optJSONObject("price")));

		purchase.setFieldsFromJson(json);

		return purchase;
	}

    /**
     * @return the item pricing information
     */
    public Price getItemPrice(){
        return mItemPrice;
    }
    
    @Override
    public String getItemSku(){
        return mItemSku;
    }

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		super.addToJson(jsonObject);

		jsonObject.put("itemProcessorSku", mItemSku);
		// A null price puts null, which org.json treats as removing the key. fromJson then gets
		// null from optJSONObject and passes it to Price.fromJsonObject.
		jsonObject.put("price", (mItemPrice != null) ? mItemPrice.toJsonObject() : null);

		return jsonObject;
	}

	@Override
	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}
}

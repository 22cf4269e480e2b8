/*
 * Holds one catalog entry: its SKUs, real-money and virtual prices with their original
 * counterparts, purchase flags, tags, extra data, and lists of currency and good adjustments.
 * Items are built in three ways: from the server's snake_case JSON by the package-private
 * constructor, from the camelCase form written by toJsonObject through fromJsonObject, or from the
 * explicit constructors. Virtual prices and currency adjustments are read by array position and
 * mapped to currency codes through the in-memory cache of LocalStorage, so any position with no
 * cached code is dropped. equals and hashCode use only the item code, ignoring case, while
 * isExactMatch compares attribute by attribute. Campaign and category objects are attached
 * afterwards through setters.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * A single item in the virtual catalog.
 */
public class Item implements JsonSerializable, JsonSerializingConstants, Comparable<Item> {

    /**
     * Tag passed to EconomyLog by every parse failure this class logs.
     */
    private final static String LOG_TAG = Item.class.getSimpleName();

    /**
     * No constructor fills this field, so it stays null until setCampaign is called;
     * isCampaignActive looks at mCampaignCode instead.
     */
    protected Campaign mCampaign;

    /**
     * Like mCampaign, this is only set through setCategory; the JSON paths fill mCategoryCode
     * only.
     */
    protected Category mCategory;

    /**
     * True when the server JSON carried a deleted_at value other than the default "null"; the full
     * constructor takes it as an argument.
     */
    protected boolean mDeleted;

    /**
     * The server JSON constructor sets these four real-money prices only when real purchase is
     * available and leaves them null otherwise. A pair that fails to parse also becomes null on
     * its own.
     */
    protected Price mOriginalLocalizedPrice;

    protected Price mLocalizedPrice;

    protected Price mOriginalPrice;

    protected Price mPrice;

    /**
     * Processor SKU; it is a required key in both JSON layouts, so parsing throws JSONException
     * without it.
     */
    protected String mSku;

    /**
     * The amount and filter methods loop over this list without a null check, so it must be
     * non-null before they are called; the server JSON constructor always builds one, possibly
     * empty.
     */
    protected List<AccountAdjustmentRecord> mAdjustments;

    /**
     * In server JSON this falls back to mSku when original_processor_sku is absent.
     */
    protected String mOriginalSku;

    protected Stereotype mStereotype;

    /**
     * The item code is the sole basis of equals and hashCode, compared without regard to case.
     */
    protected String mCode;
    protected String mName;
    protected String mDescription;
    /**
     * At most one entry per currency code is useful, because the lookups by code return the first
     * Price whose code matches.
     */
    protected List<Price> mVirtualPrices;
    protected List<Price> mOriginalVirtualPrices;
    /**
     * All four flags default to false when absent from server JSON; in the camelCase layout they
     * are required.
     */
    protected boolean mRealPurchaseRequired;
    protected boolean mRealPurchaseAvailable;
    protected boolean mVirtualPurchaseRequired;
    protected boolean mVirtualPurchaseAvailable;

    /**
     * Codes that refer to a category and a campaign. A non-null campaign code alone makes
     * isCampaignActive return true.
     */
    protected String mCategoryCode;
    protected String mCampaignCode;

    /**
     * The variant code is joined to the item code in getUniqueIdentifier.
     */
    protected String mVariantCode;
    protected String mVariantName;
    protected String mVariantDescription;

    /**
     * Stays null when server JSON has no "tags" array; hasTag copes with that, but getTags then
     * returns null.
     */
    protected Set<String> mTags;

    /**
     * Free-form extra data; getType reads its "type" entry.
     */
    protected JSONObject mXData;

    /**
     * When true, toJsonObject writes no price objects.
     */
    protected boolean mFree;

    /**
     * Kept as the raw string; getUpdatedAt parses it on each call.
     */
    protected String mUpdatedAt;

    /**
     * Defaults to Integer.MAX_VALUE when absent from server JSON, but fromJsonObject requires the
     * key.
     */
    protected int mPriority;

    //this flag indicates if the price objects were retrieved from the payment source.
    protected boolean mIsPriceFromPaymentSource;
    /**
     * Neither this flag nor mIsPriceFromPaymentSource is set by the server JSON constructor, so
     * both stay false unless the full constructor passes them.
     */
    protected boolean mIsOriginalPriceFromPaymentSource;

    /**
     * Taken from the constructor argument; fromJsonObject always passes true.
     */
    protected boolean mOriginal;
    /**
     * Built from the original_* adjustment keys; the original-amount and original-filter methods
     * loop over it just as the plain ones loop over mAdjustments.
     */
    protected List<AccountAdjustmentRecord> mOriginalAdjustments;


    /**
     * Creates an item from just a SKU and its prices.
     *
     * @param sku The current game's processor SKU
     * @param price The price of this item.
     * @param localizedPrice The price of this item in the device's locale currency.
     */
    public Item(String sku, Price price, Price localizedPrice) {
        mPrice = Price.getDefaultPriceObject();
        mLocalizedPrice = Price.getDefaultPriceObject();
        mOriginalPrice = Price.getDefaultPriceObject();
        mOriginalLocalizedPrice = Price.getDefaultPriceObject();

        // The original prices start as the same Price objects as the current ones. Every other
        // field keeps its Java default: null lists and tags, false flags and priority 0. The
        // adjustment getters that loop over mAdjustments therefore need a list set before use.
        mSku = sku;
        mPrice = price;
        mOriginalPrice = price;
        mLocalizedPrice = localizedPrice;
        mOriginalLocalizedPrice = localizedPrice;
    }
    /**
     * Creates an item with every attribute given explicitly.
     */
    public Item(List<AccountAdjustmentRecord> adjustments, String sku, String originalSku,
                Stereotype stereotype, Price price, Price originalPrice, Price localizedPrice, Price originalLocalizedPrice,
                String code, String name, String description,
                List<Price> virtualPrices, List<Price> originalVirtualPrices,
                boolean realPurchaseRequired, boolean realPurchaseAvailable, boolean virtualPurchaseRequired,
                boolean virtualPurchaseAvailable,
                String categoryCode, String campaignCode,
                String variantCode, String variantName, String variantDescription,
                Set<String> tags,
                JSONObject xData, boolean free, String updatedAt, int priority, boolean deleted,
                boolean isPriceFromPaymentSource, boolean isOriginalPriceFromPaymentSource,
                boolean original, List<AccountAdjustmentRecord> originalAdjustments) {

        mPrice = Price.getDefaultPriceObject();
        mLocalizedPrice = Price.getDefaultPriceObject();
        mOriginalPrice = Price.getDefaultPriceObject();
        mOriginalLocalizedPrice = Price.getDefaultPriceObject();

        // Arguments are stored as given, lists and sets included, so later changes the caller
        // makes to those collections show through this item.
        mAdjustments = adjustments;
        mSku = sku;
        mOriginalSku = originalSku;
        mStereotype = stereotype;
        mPrice = price;
        mOriginalPrice = originalPrice;
        mLocalizedPrice = localizedPrice;
        mOriginalLocalizedPrice = originalLocalizedPrice;
        mCode = code;
        mName = name;
        mDescription = description;
        mVirtualPrices = virtualPrices;
        mOriginalVirtualPrices = originalVirtualPrices;
        mRealPurchaseRequired = realPurchaseRequired;
        mRealPurchaseAvailable = realPurchaseAvailable;
        mVirtualPurchaseRequired = virtualPurchaseRequired;
        mVirtualPurchaseAvailable = virtualPurchaseAvailable;
        mCategoryCode = categoryCode;
        mCampaignCode = campaignCode;
        mVariantCode = variantCode;
        mVariantName = variantName;
        mVariantDescription = variantDescription;
        mTags = tags;
        mXData = xData;
        mFree = free;
        mUpdatedAt = updatedAt;
        mPriority = priority;
        mDeleted = deleted;
        mOriginal = original;
        mOriginalAdjustments = originalAdjustments;
        mIsPriceFromPaymentSource = isPriceFromPaymentSource;
        mIsOriginalPriceFromPaymentSource = isOriginalPriceFromPaymentSource;
    }

    /**
     * Builds an item from the server's snake_case catalog JSON. The keys processor_sku, item_code,
     * name and category_code are read with getString and throw JSONException when missing; every
     * other key falls back to a default.
     */
    Item(JSONObject item, boolean original) throws JSONException {
        mPrice = Price.getDefaultPriceObject();
        mLocalizedPrice = Price.getDefaultPriceObject();
        mOriginalPrice = Price.getDefaultPriceObject();
        mOriginalLocalizedPrice = Price.getDefaultPriceObject();

        // A null input becomes an empty object, so the first required getString below fails with
        // JSONException rather than NullPointerException.
        if (item == null) {
            item = new JSONObject();
        }

        mSku = item.getString("processor_sku");

        mOriginalSku = item.optString("original_processor_sku", mSku);

        // When the key is absent the default is "purchasable", which fromString maps back to
        // PURCHASABLE. Unknown strings resolve to PURCHASABLE as well.
        String stereotypeStr = item.optString("stereotype", Stereotype.PURCHASABLE.toString());
        mStereotype = Stereotype.fromString(stereotypeStr);

        mCode = item.getString("item_code");
        mName = item.getString("name");
        mDescription = item.optString("description", "");

        mCategoryCode = item.getString("category_code");
        // A null default keeps isCampaignActive false for items outside a campaign.
        mCampaignCode = item.optString("campaign_code", null);

        mVariantCode = item.optString("variant_code", null);
        mVariantName = item.optString("variant_name", null);
        mVariantDescription = item.optString("variant_description", null);

        // optString without a default yields an empty string when the key is missing, so
        // mUpdatedAt is never null on this path.
        mUpdatedAt = item.optString("updated_at");

        mRealPurchaseRequired = item.optBoolean("real_purchase_required", false);
        mRealPurchaseAvailable = item.optBoolean("real_purchase_available", false);
        mVirtualPurchaseRequired = item.optBoolean("virtual_purchase_required", false);
        mVirtualPurchaseAvailable = item.optBoolean("virtual_purchase_available", false);

        mFree = item.optBoolean("free", false);

        mPriority = item.optInt("priority", Integer.MAX_VALUE);

        // An absent key yields the default "null", so the item counts as not deleted. Any other
        // value, such as a timestamp string, marks it deleted.
        String deletedAt = item.optString("deleted_at", "null");
        mDeleted = !deletedAt.equals("null");

        // Each currency/amount pair is parsed on its own by parseIAPPrice. If one pair is missing
        // or malformed, only that price becomes null and the others still load.
        if (mRealPurchaseAvailable) {
            mPrice = parseIAPPrice(item, "unit_price_currency_code", "unit_price_amount");
            mOriginalPrice = parseIAPPrice(item, "original_unit_price_currency_code", "original_unit_price_amount");
            mLocalizedPrice = parseIAPPrice(item, "localized_unit_price_currency_code", "localized_unit_price_amount");
            mOriginalLocalizedPrice = parseIAPPrice(item, "original_localized_unit_price_currency_code", "original_localized_unit_price_amount");
        } else {
            mPrice = null;
            mOriginalPrice = null;
            mLocalizedPrice = null;
            mOriginalLocalizedPrice = null;
        }

        // When virtual purchase is unavailable, the lists below are set to empty lists rather than
        // null, so getVirtualPrices returns an empty view instead of null.
        if (mVirtualPurchaseAvailable) {
            mVirtualPrices = parseVirtualPrices(item.optJSONArray("virtual_prices"));
            mOriginalVirtualPrices = parseVirtualPrices(item.optJSONArray("original_virtual_prices"));
        } else {
            mVirtualPrices = new ArrayList<>();
            mOriginalVirtualPrices = new ArrayList<>();
        }

        // optJSONArray returns null for a missing key or a non-array value, so only array-shaped
        // fields reach parseAdjustments from here. The result is always a list, possibly empty.
        mAdjustments = parseAdjustments(
            item.optJSONArray("virtual_currency_adjustments"),
            item.optJSONArray("good_adjustments"),
            item.optJSONArray("good_adjustment_expiries")
        );

        mOriginalAdjustments = parseAdjustments(
                item.optJSONArray("original_virtual_currency_adjustments"),
                item.optJSONArray("original_good_adjustments"),
                item.optJSONArray("original_good_adjustment_expiries")
        );

        JSONArray tags = item.optJSONArray("tags");
        if (tags != null) {
            mTags = new HashSet<String>();
            // Walks the array backwards, but order has no effect because the result is a HashSet;
            // duplicate tags collapse into one entry. When "tags" is absent mTags stays null, and
            // hasTag() then returns false.
            for (int i = tags.length() - 1; i >= 0; i--) {
                String tag = tags.optString(i);
                if (tag != null) {
                    mTags.add(tag);
                }
            }
        }

        // The extra data is read by EconomyHelper from the x_data key.
        mXData = EconomyHelper.parseJsonMetaData(item, "x_data");

        mOriginal = original;
    }

    //adjustments and originalAdjustments are required.
    public static Item fromJsonObject(JSONObject json) throws JSONException {
        // Reads the camelCase layout that toJsonObject writes. The keys processorSku, code, name,
        // the four purchase flags, tags, adjustments, originalAdjustments, free and priority are
        // read with get* and throw JSONException when missing.
        Stereotype stereotype = Stereotype.fromString(json.optString("stereotype"));
        String sku = json.getString("processorSku");
        // optString without a default gives an empty string for a missing key. The original SKU
        // and the variant fields therefore become "" here, whereas the server constructor leaves
        // the variant fields null.
        String originalSku = json.optString("originalProcessorSku");
        String variantCode = json.optString("variantCode");
        String variantName = json.optString("variantName");
        String variantDescription = json.optString("variantDescription");
        Price price = Price.fromJsonObject(json.optJSONObject("price"));
        Price originalPrice = Price.fromJsonObject(json.optJSONObject("originalPrice"));
        Price localizedPrice = Price.fromJsonObject(json.optJSONObject("localizedPrice"));
        Price originalLocalizedPrice = Price.fromJsonObject(json.optJSONObject("originalLocalizedPrice"));
        String code = json.getString("code");
        String name = json.getString("name");
        // Unlike the server layout, a missing description stays null here instead of becoming an
        // empty string.
        String description = json.optString("description", null);
        boolean realPurchaseAvailable = json.getBoolean("realPurchaseAvailable");
        boolean realPurchaseRequired = json.getBoolean("realPurchaseRequired");
        boolean virtualPurchaseAvailable = json.getBoolean("virtualPurchaseAvailable");
        boolean virtualPurchaseRequired = json.getBoolean("virtualPurchaseRequired");
        String categoryCode = json.optString("categoryCode", null);
        String campaignCode = json.optString("campaignCode", null);

        Set<String> tags = JsonSerializingHelper.tagsFromJsonArray(json.getJSONArray("tags"));

        JSONObject xData = json.optJSONObject("xData");

        List<AccountAdjustmentRecord> records = JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("adjustments"));
        List<AccountAdjustmentRecord> originalRecords = JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("originalAdjustments"));

        List<Price> virtualPrices = JsonSerializingHelper.objectsFromJsonArray(json.optJSONArray("virtualPrices"));
        List<Price> originalVirtualPrices = JsonSerializingHelper.objectsFromJsonArray(json.optJSONArray("originalVirtualPrices"));

        boolean free = json.getBoolean("free");
        String updatedAt = json.optString("updatedAt", null);
        int priority = json.getInt("priority");
        boolean priceFromPaymentSource = json.optBoolean("priceFromPaymentSource", false);
        boolean originalPriceFromPaymentSource = json.optBoolean("originalPriceFromPaymentSource", false);


        // This reads the snake_case deleted_at key, with the same "null" default as the server
        // constructor; when the key is absent the item is not deleted.
        String deletedAt = json.optString("deleted_at", "null");
        boolean deleted = !deletedAt.equals("null");

        //items restored from JSON are always marked as original.
        return new Item(records, sku, originalSku, stereotype, price, originalPrice, localizedPrice,
                originalLocalizedPrice, code, name, description,
                virtualPrices, originalVirtualPrices, realPurchaseRequired, realPurchaseAvailable,
                virtualPurchaseRequired, virtualPurchaseAvailable,
                categoryCode, campaignCode, variantCode, variantName, variantDescription, tags,
                xData, free, updatedAt, priority, deleted, priceFromPaymentSource,
                originalPriceFromPaymentSource, true, originalRecords);
    }
    /**
     * Parses the text and hands it to fromJsonObject; malformed text throws JSONException from the
     * JSONObject constructor.
     */
    public static Item fromJsonString(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return fromJsonObject(jsonObject);
    }
    /**
     * Merges currency and good adjustments into one list: currency records come first in array
     * order, then good records. Each of the three steps catches and logs its own exceptions, so a
     * malformed section leaves the records from other sections in place. With all arguments null
     * the result is an empty list.
     */
    public static List<AccountAdjustmentRecord> parseAdjustments(
        JSONArray array,
        Object goodGrants,
        Object goodGrantExpiries)
    {
        List<AccountAdjustmentRecord> records = new ArrayList<>();

        Map<String, Long> expiries = new HashMap<>();

        // first, get currency grants from field virtual_currency_adjustments
        if (array != null) {
            // Each position stands for one currency, whose code is looked up by index in the
            // cache. For example, [5, 0, -3] gives GRANT_CURRENCY 5 for the code cached at index
            // 0, skips index 1 because it is zero, and gives REDUCE_CURRENCY 3 for the code at
            // index 2.
            for (int i = 0; i < array.length(); i++){
                try {
                    if (!array.isNull(i)) {
                        long amount = array.getLong(i);
                        if (amount != 0L) {
                            String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                            // A position with no cached currency code is dropped without a log
                            // entry; only exceptions are logged.
                            if (code != null) {
                                AccountAdjustmentRecord.Type type = amount > 0L
                                    ? AccountAdjustmentRecord.Type.GRANT_CURRENCY
                                    : AccountAdjustmentRecord.Type.REDUCE_CURRENCY;
                                records.add(new AccountAdjustmentRecord(type, code, Math.abs(amount)));
                            }
                        }
                    }
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not parse currency grant at index " + i, e);
                }
            }
        }

        // second, parse good grant expiries from field good_adjustment_expiries
        if (goodGrantExpiries != null){
            // Expiries are parsed before the grants because the grant step looks each good up in
            // this map; reversing the steps would give every good expiry 0.
            try {
                // In the object form, only the first key its iterator yields is read, and an empty
                // object throws and is logged. In the array form, each element object adds its
                // first key, so [{"g1": 100}, {"g2": 200}] maps g1 to 100 and g2 to 200. An
                // exception ends the block, but entries already added stay.
                if (goodGrantExpiries instanceof JSONObject) {
                    JSONObject goodGrantExpiriesObj = (JSONObject) goodGrantExpiries;
                    String key = (String)goodGrantExpiriesObj.keys().next();
                    expiries.put(key, (goodGrantExpiriesObj.getLong(key)));
                } else if (goodGrantExpiries instanceof JSONArray) {
                    JSONArray goodGrantExpiriesArray = (JSONArray)goodGrantExpiries;
                    for (int i = 0; i<goodGrantExpiriesArray.length(); i++) {
                        if (!goodGrantExpiriesArray.isNull(i)) {
                            String key = (String)goodGrantExpiriesArray.getJSONObject(i).keys().next();
                            expiries.put(key, (goodGrantExpiriesArray.getJSONObject(i).getLong(key)));
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse adjustment expiries", e);
            }
        }

        // last, get good grants
        if (goodGrants != null) {
            // Grants come either as one object or as an array of objects, and every key in each
            // object is a good identifier. Failures inside a single key are handled in
            // addGoodGrantsFromJsonToAdjustmentsList; a failure outside them stops the remaining
            // array elements.
            try {
                if (goodGrants instanceof JSONObject) {
                    addGoodGrantsFromJsonToAdjustmentsList((JSONObject)goodGrants, expiries, records);
                } else if (goodGrants instanceof JSONArray) {
                    JSONArray goodGrantsArray = (JSONArray)goodGrants;
                    for (int i = 0; i < goodGrantsArray.length(); i++) {
                        if (!goodGrantsArray.isNull(i)) {
                            addGoodGrantsFromJsonToAdjustmentsList(goodGrantsArray.getJSONObject(i), expiries, records);
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse good grants", e);
            }
        }

        return records;
    }

    /**
     * Runs only the currency step of parseAdjustments: positions map to cached currency codes,
     * zero amounts and uncached positions are skipped, and a bad index is logged without stopping
     * the loop.
     */
    public static List<AccountAdjustmentRecord> parseCurrencyAdjustments(JSONArray array)
    {
        List<AccountAdjustmentRecord> records = new ArrayList<>();

        // get currency grants from field virtual_currency_adjustments
        if (array != null) {
            for (int i = 0; i < array.length(); i++){
                try {
                    if (!array.isNull(i)) {
                        long amount = array.getLong(i);
                        if (amount != 0L) {
                            String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                            if (code != null) {
                                AccountAdjustmentRecord.Type type = amount > 0L
                                        ? AccountAdjustmentRecord.Type.GRANT_CURRENCY
                                        : AccountAdjustmentRecord.Type.REDUCE_CURRENCY;
                                records.add(new AccountAdjustmentRecord(type, code, Math.abs(amount)));
                            }
                        }
                    }
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not parse currency grant at index " + i, e);
                }
            }
        }

        return records;
    }

    /**
     * Runs the expiry and good-grant steps of parseAdjustments, in the same order and for the same
     * reason, with no currency records.
     */
    public static List<AccountAdjustmentRecord> parseGoodAdjustments(Object goodGrants, Object goodGrantExpiries)
    {
        List<AccountAdjustmentRecord> records = new ArrayList<>();

        Map<String, Long> expiries = new HashMap<>();

        // parse good grant expiries from field good_adjustment_expiries
        if (goodGrantExpiries != null){
            try {
                if (goodGrantExpiries instanceof JSONObject) {
                    JSONObject goodGrantExpiriesObj = (JSONObject) goodGrantExpiries;
                    String key = (String)goodGrantExpiriesObj.keys().next();
                    expiries.put(key, (goodGrantExpiriesObj.getLong(key)));
                } else if (goodGrantExpiries instanceof JSONArray) {
                    JSONArray goodGrantExpiriesArray = (JSONArray)goodGrantExpiries;
                    for (int i = 0; i<goodGrantExpiriesArray.length(); i++) {
                        if (!goodGrantExpiriesArray.isNull(i)) {
                            String key = (String)goodGrantExpiriesArray.getJSONObject(i).keys().next();
                            expiries.put(key, (goodGrantExpiriesArray.getJSONObject(i).getLong(key)));
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse adjustment expiries", e);
            }
        }

        // parse good grants
        if (goodGrants != null) {
            try {
                if (goodGrants instanceof JSONObject) {
                    addGoodGrantsFromJsonToAdjustmentsList((JSONObject)goodGrants, expiries, records);
                } else if (goodGrants instanceof JSONArray) {
                    JSONArray goodGrantsArray = (JSONArray)goodGrants;
                    for (int i = 0; i < goodGrantsArray.length(); i++) {
                        if (!goodGrantsArray.isNull(i)) {
                            addGoodGrantsFromJsonToAdjustmentsList(goodGrantsArray.getJSONObject(i), expiries, records);
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse good grants", e);
            }
        }

        return records;
    }

    /**
     * Appends one record per non-zero key. With expiries {g1: 100}, the object {"g1": 2, "g2": -1,
     * "g3": 0} adds GRANT_GOOD g1 amount 2 expiry 100 and REMOVE_GOOD g2 amount 1 expiry 0, and
     * skips g3. Each key has its own try, so one bad value skips only that key.
     */
    private static void addGoodGrantsFromJsonToAdjustmentsList (
        JSONObject goodGrantsObj,
        Map<String, Long> expiries,
        List<AccountAdjustmentRecord> records)
    {
        Iterator keys = goodGrantsObj.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            try {
                long amount = goodGrantsObj.getLong(key);
                // A good with no listed expiry gets 0.
                long expiry = expiries.containsKey(key) ? expiries.get(key).longValue() : 0L;
                if (amount != 0L) {
                    AccountAdjustmentRecord.Type type = amount > 0L
                        ? AccountAdjustmentRecord.Type.GRANT_GOOD
                        : AccountAdjustmentRecord.Type.REMOVE_GOOD;
                    records.add(new AccountAdjustmentRecord(type, key, Math.abs(amount), expiry));
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse good grant with identifier " + key, e);
            }
        }
    }

    /**
     * Both keys are read with getString, so a missing currency code or amount lands in the catch
     * block. Any failure is logged and yields null, which the constructor stores for that price
     * alone.
     */
    private Price parseIAPPrice(JSONObject item, String currencyKey, String priceKey) {
        try {
            String code = item.getString(currencyKey);

            String rawPriceAmount = item.getString(priceKey);
            // Some locales use ',' as the decimal separator.
            rawPriceAmount = rawPriceAmount.replace(',', '.');
            // For example, "4,99" becomes "4.99" and parses to 4.99.
            double realAmount = Double.parseDouble(rawPriceAmount);

            // Real-money prices pass true as the third argument, while parseVirtualPrices passes
            // false.
            return new Price(realAmount, code, true);
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse real money price!", e);
            return null;
        }
    }

    /**
     * Like the currency adjustments, each array position is one currency, and the amount is stored
     * as a double. Only JSONException is caught here, per index, so a bad entry skips only that
     * position; a missing array gives an empty list.
     */
    private List<Price> parseVirtualPrices(JSONArray array) {
        List<Price> prices = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++){
                try {
                    if (!array.isNull(i)) {
                        // The currency code is looked up by array position, just as for currency
                        // adjustments. An index with no cached code is skipped.
                        String code = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                        if (code != null) {
                            prices.add(new Price(array.getDouble(i), code, false));
                        }
                    }
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Could not parse price at index " + i, e);
                }
            }
        }

        return prices;
    }

    /***
     * Used for sorting the Items alphabetically when displayed in a list.
     *
     * {@inheritDoc}
     */
    public int compareTo(Item other) {
        // The checks run in order. A null argument sorts after this item, and items with equal
        // codes compare as 0 whatever their names. When this item has no name, it sorts first.
        if (other == null) {
            // Any object should be rendered above a null object
            return 1;
        } else if (other.equals(this)) {
            // Two equal objects SHOULD return 0
            return 0;
        } else if (this.getName() == null) {
            return -1;
        }

        // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zed" sorts before
        // "apple" because 'Z' (90) is less than 'a' (97).
        return this.getName().compareTo(other.getName());
    }

    /**
     * Determines if two items are the same, based on their codes (ignoring case).
     *
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Only Item instances can be equal; instanceof already rejects null and other types.
        boolean isEqual = false;

        if (o != null && o instanceof Item) {
            Item item = (Item)o;

            if (this == item) {
                isEqual = true;
            } else {
                // Codes are compared ignoring case, and hashCode uses the lower-cased code.
                isEqual = item.getCode().equalsIgnoreCase(this.getCode());
            }
        }

        return isEqual;
    }

    /**
     * Returns the signed amount of the first record whose code matches exactly, so case counts. It
     * returns 0 when no record matches, and a later record with the same code is never reached.
     */
    public long getAdjustmentAmount(String code) {
        long item_adjustment = 0L;//item adjustment for currency in catalog, if any

        for (AccountAdjustmentRecord rec : mAdjustments) {
            if (rec.getCode().equals(code)) {
                item_adjustment = rec.getAmountPlusOrMinus();
                break;
            }
        }
        return item_adjustment;
    }
    /**
     * Both getters return read-only views rather than copies, so later changes to the item's lists
     * show through them. They return null when the list itself is null.
     */
    public List<AccountAdjustmentRecord> getAllAdjustments() {
        return mAdjustments == null ? null : Collections.unmodifiableList(mAdjustments);
    }
    public List<AccountAdjustmentRecord> getAllOriginalAdjustments() {
        return mOriginalAdjustments == null ? null : Collections.unmodifiableList(mOriginalAdjustments);
    }

    /**
     * The campaign object stays null until setCampaign; isCampaignActive depends only on the
     * campaign code.
     */
    public Campaign getCampaign() {
        return mCampaign;
    }
    public String getCampaignCode() {
        return mCampaignCode;
    }

    public Category getCategory() {
        return mCategory;
    }
    public String getCategoryCode() {
        return mCategoryCode;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Builds a new list on each call. The order is that of mAdjustments, in which the server parse
     * puts currency records ahead of good records.
     */
    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
        List<AccountAdjustmentRecord> filtered = new ArrayList<AccountAdjustmentRecord>();
        for (AccountAdjustmentRecord record : mAdjustments) {
            if (record.isCurrencyAdjustment()) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Gets a subset of {@link AccountAdjustmentRecord} which indicate grants of non-consumable
     * (good) items.
     *
     * @return The list of good adjustments in this item.
     */
    public List<AccountAdjustmentRecord> getGoodAdjustments() {
        List<AccountAdjustmentRecord> filtered = new ArrayList<AccountAdjustmentRecord>();
        for (AccountAdjustmentRecord record : mAdjustments) {
            if (record.isGoodAdjustment()) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    // The localized name and description are the same values as the plain ones.
    public String getLocalizedDescription() {
        return mDescription;
    }
    public String getLocalizedName() {
        return mName;
    }
    /**
     * Null when the server JSON had no real purchase available, or when the localized pair failed
     * to parse.
     */
    public Price getLocalizedPrice() {
        return mLocalizedPrice;
    }
    public String getName() {
        return mName;
    }

    /**
     * Works like getAdjustmentAmount over the original adjustments: the first exact code match
     * wins, and no match gives 0.
     */
    public long getOriginalAdjustmentAmount(String code) {
        long item_adjustment = 0L;//item adjustment for currency in catalog, if any

        for (AccountAdjustmentRecord rec : mOriginalAdjustments) {
            if (rec.getCode().equals(code)) {
                item_adjustment = rec.getAmountPlusOrMinus();
                break;
            }
        }

        return item_adjustment;
    }
    /**
     * Like getCurrencyAdjustments and getGoodAdjustments, these two filters build a fresh list on
     * each call, but over mOriginalAdjustments.
     */
    public List<AccountAdjustmentRecord> getOriginalCurrencyAdjustments() {
        List<AccountAdjustmentRecord> filtered = new ArrayList<AccountAdjustmentRecord>();
        for (AccountAdjustmentRecord record : mOriginalAdjustments) {
            if (record.isCurrencyAdjustment()) {
                filtered.add(record);
            }
        }
        return filtered;
    }
    public List<AccountAdjustmentRecord> getOriginalGoodAdjustments() {
        List<AccountAdjustmentRecord> filtered = new ArrayList<AccountAdjustmentRecord>();
        for (AccountAdjustmentRecord record : mOriginalAdjustments) {
            if (record.isGoodAdjustment()) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    public Price getOriginalLocalizedPrice() {
        return mOriginalLocalizedPrice;
    }
    public Price getOriginalPrice() {
        return mOriginalPrice;
    }
    public String getOriginalSku() {
        return mOriginalSku;
    }

    /**
     * Returns the first original virtual price whose currency code matches exactly, or null when
     * the list is null or nothing matches.
     */
    public Price getOriginalVirtualPrice(String currencyCode) {
        if (mOriginalVirtualPrices != null) {
            for (Price price : mOriginalVirtualPrices) {
                if (price.getCurrencyCode().equals(currencyCode)) {
                    return price;
                }
            }
        }
        return null;
    }
    public List<Price> getOriginalVirtualPrices() {
        return mOriginalVirtualPrices == null
            ? null
            : Collections.unmodifiableList(mOriginalVirtualPrices);
    }

    /**
     * Null under the same conditions as the localized price: no real purchase in the server JSON,
     * or a pair that failed to parse.
     */
    public Price getPrice() {
        return mPrice;
    }

    /**
     * Integer.MAX_VALUE when server JSON gave no priority.
     */
    public int getPriority() {
        return mPriority;
    }

    public String getSku() {
        return mSku;
    }

    public Stereotype getStereotype() {
        return mStereotype;
    }

    /**
     * Returns the internal set itself, so changes made by the caller alter this item's tags and
     * its exact-match result.
     */
    public Set<String> getTags() {
        return mTags;
    }

    /**
     * Code "sword" and variant "red" give "sword-red". A null variant code becomes the text "null"
     * under string concatenation, giving "sword-null".
     */
    public String getUniqueIdentifier() {
        return mCode + "-" + mVariantCode;
    }

    /**
     * Parses mUpdatedAt again on each call through DateUtils, so the cost and the result follow
     * the raw string.
     */
    public Date getUpdatedAt() {
        return DateUtils.dateFromISO8601(mUpdatedAt);
    }
    public String getUpdatedAtAsString() {
        return mUpdatedAt;
    }

    public String getVariantCode() {
        return mVariantCode;
    }
    public String getVariantDescription() {
        return mVariantDescription;
    }
    public String getVariantName() {
        return mVariantName;
    }

    /**
     * A linear search that returns the first price with exactly the given currency code, or null
     * when none matches or the list is null.
     */
    public Price getVirtualPrice(String currencyCode) {
        if (mVirtualPrices != null) {
            for (Price price : mVirtualPrices) {
                if (price.getCurrencyCode().equals(currencyCode)) {
                    return price;
                }
            }
        }

        return null;
    }
    public List<Price> getVirtualPrices() {
        return mVirtualPrices == null
            ? null
            : Collections.unmodifiableList(mVirtualPrices);
    }

    public JSONObject getXData() {
        return mXData;
    }

    /**
     * Returns the item's type from its x_data "type" (e.g. "NONCONSUMABLE"), or null.
     */
    public String getType() {
        return mXData == null ? null : mXData.optString("type", null);
    }

    /**
     * Safe when mTags is null, which happens for server items with no "tags" array.
     */
    public boolean hasTag(String tag) {
        Set<String> tags = getTags();
        return tags != null && tags.contains(tag);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Must stay consistent with equals: "ABC" and "abc" count as equal codes, so both must
        // produce the same hash, or hash-based sets and maps would treat them as different items.
        return HashCodeUtils.hashIgnoreCase(23, getCode());
    }

    /**
     * Returns true only when a campaign code is set.
     */
    public boolean isCampaignActive() {
        return mCampaignCode != null;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Compares two items attribute by attribute instead of just by code.
     *
     * @param other The other item to compare against.
     * @return True if the two items are exactly the same.
     */
    public boolean isExactMatch(Item other) {
        //Compare two adjustment lists
        if ((this.mAdjustments != null) || (other.mAdjustments != null)) {
            // check possible null pointers first
            if ((this.mAdjustments == null) || (other.mAdjustments == null)
                || (this.mAdjustments.size() != other.mAdjustments.size())) {

                return false;
            }
            for (int i = 0; i < mAdjustments.size(); i++) {
                // The comparison runs from the other item's record to this item's record at the
                // same index.
                if (!other.mAdjustments.get(i).isExactMatch(mAdjustments.get(i))) {
                    return false;
                }
            }
            //All items are the same
        }

        //Compare two original adjustment lists
        if ((this.mOriginalAdjustments != null) || (other.mOriginalAdjustments != null)) {
            // check possible null pointers first
            if ((mOriginalAdjustments == null) || (other.mOriginalAdjustments == null)
                || (this.mOriginalAdjustments.size() != other.mOriginalAdjustments.size())) {

                return false;
            }
            //compare each adjustment (order matters)
            for (int i = 0; i < mOriginalAdjustments.size(); i++) {
                if (!other.mOriginalAdjustments.get(i).isExactMatch(mOriginalAdjustments.get(i))) {
                    return false;
                }
            }
            //All items are the same
        }
        // The remaining attributes are compared one pair at a time with EqualsUtils, and the &&
        // chain stops at the first difference.
        return (EqualsUtils.areEqual(mSku, other.mSku))
            && (EqualsUtils.areEqual(mPrice, other.mPrice))
            && (EqualsUtils.areEqual(mOriginalPrice, other.mOriginalPrice))
            && (EqualsUtils.areEqual(mLocalizedPrice, other.mLocalizedPrice))
            && (EqualsUtils.areEqual(mOriginalLocalizedPrice, other.mOriginalLocalizedPrice))
            && (EqualsUtils.areEqual(mCode, other.mCode))
            && (EqualsUtils.areEqual(mName, other.mName))
            && (EqualsUtils.areEqual(mDescription, other.mDescription))
            && (EqualsUtils.areEqual(mVariantCode, other.mVariantCode))
            && (EqualsUtils.areEqual(mVariantName, other.mVariantName))
            && (EqualsUtils.areEqual(mVariantDescription, other.mVariantDescription))
            && (EqualsUtils.areEqual(mVirtualPrices, other.mVirtualPrices))
            && (EqualsUtils.areEqual(mOriginalVirtualPrices, other.mOriginalVirtualPrices))
            && (EqualsUtils.areEqual(mRealPurchaseRequired, other.mRealPurchaseRequired))
            && (EqualsUtils.areEqual(mRealPurchaseAvailable, other.mRealPurchaseAvailable))
            && (EqualsUtils.areEqual(mOriginal, other.mOriginal))
            && (EqualsUtils.areEqual(mVirtualPurchaseRequired, other.mVirtualPurchaseRequired))
            && (EqualsUtils.areEqual(mVirtualPurchaseAvailable, other.mVirtualPurchaseAvailable))
            && (EqualsUtils.areEqual(mTags, other.mTags))
            && (EqualsUtils.areEqual(mCategoryCode, other.mCategoryCode))
            && (EqualsUtils.areEqual(mCampaignCode, other.mCampaignCode))
            && (EqualsUtils.areEqual(mXData, other.mXData));
    }

    /**
     *
     * @return Whether this item is free.
     */
    public boolean isFree() {
        // Besides reporting the flag, this decides in toJsonObject whether price objects are
        // written.
        return mFree;
    }
    /**
     * Items rebuilt by fromJsonObject always report true here.
     */
    public boolean isOriginal() {
        return mOriginal;
    }
    public boolean isOriginalPriceFromPaymentSource() { return mIsOriginalPriceFromPaymentSource; }
    public boolean isPriceFromPaymentSource() { return mIsPriceFromPaymentSource; }
    public boolean isRealPurchaseAvailable() {
        return mRealPurchaseAvailable;
    }
    public boolean isRealPurchaseRequired() {
        return mRealPurchaseRequired;
    }
    public boolean isVirtualPurchaseAvailable() {
        return mVirtualPurchaseAvailable;
    }
    public boolean isVirtualPurchaseRequired() {
        return mVirtualPurchaseRequired;
    }

    /**
     * Only the object link changes; mCampaignCode stays as parsed, so isCampaignActive is
     * unaffected.
     */
    public void setCampaign(Campaign campaign) {
        mCampaign = campaign;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    /**
     * Both setters replace the price reference only; the payment-source flags are left as they
     * were.
     */
    public void setLocalizedPrice(Price localizedPrice) { mLocalizedPrice = localizedPrice;  }

    public void setOriginalLocalizedPrice(Price originalLocalizedPrice) { mOriginalLocalizedPrice = originalLocalizedPrice; }

    /**
     * Writes the camelCase layout that fromJsonObject reads. "class" records the runtime class
     * name, and the stereotype is written with name() in upper case, which fromString still
     * accepts because it lowercases its input. A null value makes JSONObject.put drop the key, so
     * absent or free prices leave no key at all.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", this.getClass().getName());
        json.put("stereotype", mStereotype != null ? mStereotype.name() : Stereotype.PURCHASABLE.name());
        json.put("processorSku", mSku);
        json.put("originalProcessorSku", mOriginalSku);
        json.put("price", (mPrice == null || isFree() ? null : mPrice.toJsonObject()));
        json.put("variantCode", mVariantCode);
        json.put("variantName", mVariantName);
        json.put("variantDescription", mVariantDescription);
        json.put("originalPrice", (mOriginalPrice == null || isFree() ?  null : mOriginalPrice.toJsonObject()));
        json.put("localizedPrice", (mLocalizedPrice == null|| isFree() ? null : mLocalizedPrice.toJsonObject()));
        json.put("originalLocalizedPrice", (mOriginalLocalizedPrice == null || isFree() ? null : mOriginalLocalizedPrice.toJsonObject()));
        json.put("code", mCode);
        json.put("name", mName);
        json.put("description", mDescription);
        json.put("realPurchaseAvailable", mRealPurchaseAvailable);
        json.put("realPurchaseRequired", mRealPurchaseRequired);
        json.put("virtualPurchaseAvailable", mVirtualPurchaseAvailable);
        json.put("virtualPurchaseRequired", mVirtualPurchaseRequired);
        json.put("categoryCode", mCategoryCode);
        json.put("campaignCode", mCampaignCode);
        json.put("tags", JsonSerializingHelper.tagsToJsonArray(mTags));
        json.put("xData", mXData);
        json.put("adjustments", JsonSerializingHelper.jsonArrayFromObjects(mAdjustments));
        json.put("virtualPrices", JsonSerializingHelper.jsonArrayFromObjects(mVirtualPrices));
        json.put("originalVirtualPrices", JsonSerializingHelper.jsonArrayFromObjects(mOriginalVirtualPrices));
        json.put("free", mFree);
        json.put("updatedAt", mUpdatedAt);
        json.put("priority", mPriority);
        // The deleted flag, the original flag and the payment-source flags are not written, so a
        // round trip through fromJsonObject restores the item as not deleted, original, and with
        // both payment flags false.
        json.put("originalAdjustments", JsonSerializingHelper.jsonArrayFromObjects(mOriginalAdjustments));
        return json;
    }

    /**
     * Same content as toJsonObject, as compact JSON text.
     */
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // Fields are joined with no separators, for example "Name:SwordCode:swDescription:null".
        return "Name:" + this.mName + "Code:" + this.mCode + "Description:" + this.mDescription;
    }

    /**
     * Represents different types of Stereotype that can be associated with Item
     */
    public enum Stereotype {
        /**
         * The lower-case forms of these constants, as given by toString, are the values the server
         * JSON carries.
         */
        PURCHASABLE,
        REWARD,
        SPEND,
        EXCHANGE,
        SUBSCRIPTION;

        /**
         * Converts String to Stereotype enum
         *
         * @param string
         *            input which is one of Stereotype enum
         * @return Stereotype enum from String
         */
        public static Stereotype fromString(String string) {
            if (string != null) {
                for (Stereotype st : Stereotype.values()) {
                    //Internal values for  type are in lower case
                    if (st.toString().equals(string.toLowerCase(Locale.US))) {
                        return st;
                    }
                }
            }

            //If don't find the stereotype, we resolve it as purchasable stereotype
            return Stereotype.PURCHASABLE;
        }

        /***
         * Determines the reason string for the current stereotype.
         *
         * @return A reason string based on the current stereotype.
         */
        public String toReasonString() {

            String stereotypeString;

            // PURCHASABLE maps to "purchase", which differs from its toString value "purchasable";
            // the other four match their toString values. The final else cannot be reached with
            // the five constants, but it throws if a constant is added without its own branch.
            if (this == PURCHASABLE ) {
                stereotypeString = "purchase";
            } else if (this == REWARD) {
                stereotypeString = "reward";
            } else if (this == SPEND) {
                stereotypeString = "spend";
            } else if (this == EXCHANGE) {
                stereotypeString = "exchange";
            } else if (this == SUBSCRIPTION) {
                stereotypeString = "subscription";
            } else {
                throw new IllegalStateException("Unknown Reason String: " + this);
            }

            return stereotypeString;
        }

        /**
         * Converts enum into string format
         * @return enum value as string
         */
        @Override
        public String toString() {
            // The lower-case form is what fromString matches against and what the server
            // constructor uses as its default stereotype string.
            return super.toString().toLowerCase(Locale.US);
        }
    }

}

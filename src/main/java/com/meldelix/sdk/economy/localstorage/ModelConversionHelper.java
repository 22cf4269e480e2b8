/*
 * Converts economy model objects to SQLite row data and back. The getContentValues overloads build
 * ContentValues keyed by column name for writes, and the get* methods read the same column names
 * from a Cursor on a row to rebuild the models, so a renamed column must change on both sides.
 * Nested values such as prices, variants, tags and adjustments are stored as JSON text through
 * private helpers that log and return null instead of throwing. Enum values are written with
 * name() and most are read back through toUppercaseWithUnderscores and valueOf.
 * currencyAdjustmentsFromJsonArray also reads currency codes from the LocalStorage singleton's
 * in-memory cache.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Experiment;
import com.meldelix.sdk.economy.model.ExperimentVariant;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ModelConversionHelper converts data models to and from the rows of the local SQLite data store
 * (ContentValues for writing, Cursor rows for reading).
 */

class ModelConversionHelper implements LocalStorageConstants {

    /**
     * Tag passed to every EconomyLog call in this class; it is the simple class name.
     */
    private static final String LOG_TAG = ModelConversionHelper.class.getSimpleName();

    /* ******************* JSON Helpers ******************* */

    public static String jsonFromPrice(Price price) {
        // Stays null, and is returned as null, when price is null or any put or toString call
        // throws.
        String strJson = null;

        if (price != null) {
            try {
                JSONObject json = new JSONObject();
                // These keys must match what priceFromJson reads: currencyIdentifier, price,
                // isRealMoney and paymentSourceDisplayPrice.
                json.put("currencyIdentifier", price.getCurrencyCode());
                // displayPrice is written for the stored row only; priceFromJson never reads it
                // back, so the rebuilt Price gets no value from this key.
                json.put("displayPrice", price.getPriceDisplayString());
                json.put("price", price.getPriceAsDouble());
                json.put("isRealMoney", price.isRealMoney());
                // In org.json, putting a null value removes the key, so a Price without a
                // payment-source string is stored without this key and reads back as null through
                // optString.
                json.put("paymentSourceDisplayPrice", price.getDisplayPrice());
                strJson = json.toString();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not convert Price to json: " + price, e);
            }
        }

        return strJson;
    }

    /**
     * Each array element is the JSON string from jsonFromPrice, not a nested object. A list of two
     * prices gives an array of two quoted JSON strings, and priceFromJson accepts that String form
     * when reading back.
     */
    private static String jsonFromPriceList(List<Price> priceList) {
        String strJson = null;

        if (priceList != null) {
            try {
                JSONArray json = new JSONArray();
                for (Price price : priceList) {
                    json.put(jsonFromPrice(price));
                }
                strJson = json.toString();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not convert Price list to json: " + priceList, e);
            }
        }
        return strJson;
    }

    /**
     * Accepts either a JSONObject or a JSON string, because arrays written by jsonFromPriceList
     * hold strings. Any other argument type fails the cast. A missing required key also throws;
     * both cases are caught, logged and give null. A null argument gives null without logging.
     */
    private static Price priceFromJson(Object jsonOrString) {
        try {
            if (jsonOrString != null) {
                JSONObject json
                        = (jsonOrString instanceof JSONObject) ? (JSONObject)jsonOrString
                        : new JSONObject((String)jsonOrString);

                // getString, getDouble and getBoolean throw JSONException when their key is
                // missing, so these three keys are required.
                String currencyIdentifier = json.getString("currencyIdentifier");
                final double price = json.getDouble("price");
                final boolean isRealMoney = json.getBoolean("isRealMoney");

                // The null fallback makes a missing key give a null payment-source string instead
                // of an empty one.
                String paymentSourceDisplayPrice = json.optString("paymentSourceDisplayPrice", null);

                // Only four values reach the constructor. The stored displayPrice text plays no
                // part in the rebuilt Price.
                return new Price(price, currencyIdentifier, isRealMoney, paymentSourceDisplayPrice);
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Price from json: " + jsonOrString, e);
        }
        return null;
    }

    /**
     * Returns null for null input or for text that is not a JSON array. Entries that priceFromJson
     * cannot parse are dropped, so a three-entry array with one bad entry gives a two-element
     * list.
     */
    private static List<Price> priceListFromJson(String jsonOrString) {
        if (jsonOrString != null) {
            try {
                List<Price> priceList = new ArrayList<Price>();

                JSONArray json = new JSONArray(jsonOrString);
                for (int i = 0; i < json.length(); i++) {
                    // get(i) returns whatever the array holds, normally the String written by
                    // jsonFromPriceList; priceFromJson handles both String and JSONObject.
                    Price price = priceFromJson(json.get(i));
                    if (price != null) {
                        priceList.add(price);
                    }
                }

                return priceList;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse Price list from json: " + jsonOrString, e);
            }
        }
        return null;
    }

    /**
     * Writes the keys number, name and xData. Returns null when the variant is null or when
     * building the JSON throws.
     */
    public static String jsonFromExperimentVariant(ExperimentVariant experimentVariant) {
        String strJson = null;

        if (experimentVariant != null) {
            try {
                JSONObject variantJson = new JSONObject();
                variantJson.put("number", experimentVariant.getNumber());
                variantJson.put("name", experimentVariant.getName());
                variantJson.put("xData", experimentVariant.getXData());
                strJson = variantJson.toString();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not convert ExperimentVariant to json: " + experimentVariant, e);
            }
        }

        return strJson;
    }

    /**
     * Like jsonFromPriceList, this stores each variant as a JSON string inside the array.
     * getExperiment therefore reads each element back with getString before parsing it.
     */
    private static String jsonFromExperimentVariants(List<ExperimentVariant> experimentVariants) {
        String strJson = null;

        if (experimentVariants != null) {
            try {
                JSONArray json = new JSONArray();
                for (ExperimentVariant experimentVariant : experimentVariants) {
                    json.put(jsonFromExperimentVariant(experimentVariant));
                }
                strJson = json.toString();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not convert ExperimentVariant list to json: " + experimentVariants,
                        e);
            }
        }

        return strJson;
    }

    /**
     * Duplicate tags collapse because the result is a HashSet, and the order from the stored array
     * is not kept. Any parse failure is caught and logged, and the method returns null instead of
     * a partial set.
     */
    private static Set<String> tagsFromJson(String jsonOrString) {
        try {
            Set<String> tagSet = new HashSet<String>();

            JSONArray json = new JSONArray(jsonOrString);
            for (int i = 0; i < json.length(); i++) {
                tagSet.add(json.getString(i));
            }

            return tagSet;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse tags from json: " + jsonOrString, e);
        }
        return null;
    }

    /**
     * There is no null check. A null set throws inside the try, which is caught and logged, and
     * null is returned and stored as the column value.
     */
    private static String jsonFromTags(Set<String> tags) {
        String strJson = null;

        try {
            JSONArray json = new JSONArray();
            for (String str : tags) {
                json.put(str);
            }
            strJson = json.toString();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert tags to json: " + tags, e);
        }

        return strJson;
    }

    /**
     * Matches balances by position: the amount at index i is paired with the currency code the
     * shared in-memory cache returns for i. For example, [5, 0] gives two GRANT_CURRENCY records,
     * with amounts 5 and 0 for the cache's codes 0 and 1. Zero amounts are kept. A non-numeric
     * entry makes getLong throw JSONException out of this method.
     */
    public static List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray balances) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();

        for (int i = 0; i < balances.length(); i++) {
            // Relies on the LocalStorage singleton's cache ordering, so the array must follow the
            // same currency order as the cache.
            String currencyCode = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
            AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY,
                    currencyCode, balances.getLong(i));
            adjustments.add(adjustment);
        }

        return adjustments;
    }

    /**
     * Expects an array of objects, each mapping a good identifier to an amount. Every key of every
     * object becomes its own GRANT_GOOD record and repeats are not merged. For example,
     * [{"a":2,"b":1},{"a":3}] gives three records, two of them for "a". Order within one object
     * follows keys().
     */
    public static List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray json) throws JSONException {
        List<AccountAdjustmentRecord> result = new ArrayList<AccountAdjustmentRecord>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject delta = json.getJSONObject(i);
            Iterator<String> keys = delta.keys();
            while (keys.hasNext()) {
                String identifier = keys.next();
                long amount = delta.getLong(identifier);
                AccountAdjustmentRecord record = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, identifier,
                        amount);
                result.add(record);
            }
        }
        return result;
    }

    /**
     * type is written with name(), e.g. GRANT_GOOD. adjustmentFromJson passes that name through
     * toUppercaseWithUnderscores, which leaves an all-caps name with underscores unchanged, so
     * valueOf finds the same constant.
     */
    private static String jsonFromAdjustment(AccountAdjustmentRecord adjustment) {
        String strJson = null;

        try {
            JSONObject json = new JSONObject();
            json.put("type", adjustment.getType().name());
            json.put("identifier", adjustment.getCode());
            json.put("amount", adjustment.getAmount());
            // duration is kept in the JSON form only; the adjustment table row built by
            // getContentValues(AccountAdjustmentRecord, String) has no duration column.
            json.put("duration", adjustment.getDuration());
            strJson = json.toString();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord to json: " + adjustment, e);
        }

        return strJson;
    }

    /**
     * No null check: a null list throws inside the try, is logged, and gives null. Each element is
     * the JSON string from jsonFromAdjustment.
     */
    private static String jsonFromAdjustmentsList(List<AccountAdjustmentRecord> adjustments) {
        String strJson = null;

        try {
            JSONArray json = new JSONArray();
            for (AccountAdjustmentRecord adjustment : adjustments) {
                json.put(jsonFromAdjustment(adjustment));
            }
            strJson = json.toString();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord list to json: " + adjustments, e);
        }

        return strJson;
    }

    /**
     * Accepts a JSONObject or a JSON string. An unknown type name makes valueOf throw
     * IllegalArgumentException, which is caught, logged and turned into null. optLong makes a
     * missing duration read as 0.
     */
    private static AccountAdjustmentRecord adjustmentFromJson(Object jsonOrString) {
        try {
            JSONObject json
                    = (jsonOrString instanceof JSONObject) ? (JSONObject)jsonOrString
                    : new JSONObject((String)jsonOrString);

            AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(
                    AccountAdjustmentRecord.Type.valueOf(toUppercaseWithUnderscores(json.getString("type"))),
                    json.getString("identifier"),
                    json.getLong("amount"),
                    json.optLong("duration")
            );
            return adjustment;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord from json: " + jsonOrString, e);
        }
        return null;
    }

    /**
     * Unlike priceListFromJson, a null column gives an empty list instead of null. Only a failure
     * to parse the outer array gives null.
     */
    private static List<AccountAdjustmentRecord> adjustmentListFromJson(String jsonOrString) {
        try {
            List<AccountAdjustmentRecord> record = new ArrayList<AccountAdjustmentRecord>();

            if (jsonOrString != null) {
                JSONArray json = new JSONArray(jsonOrString);
                for (int i = 0; i < json.length(); i++) {
                    // adjustmentFromJson returns null instead of throwing, so a bad entry becomes
                    // a null element in the list rather than being skipped.
                    record.add(adjustmentFromJson(json.get(i)));
                }
            }

            return record;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord list from json: " + jsonOrString, e);
        }
        return null;
    }

    /**
     * Returns null for null input or for text that is not a JSON object; callers use null to mean
     * no extra data.
     */
    private static JSONObject jsonObjectOrNull(String jsonStr) {
        JSONObject json = null;
        if (jsonStr != null) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse json", e);
            }
        }
        return json;
    }

    /**
     * Same contract as jsonObjectOrNull but for arrays. getExperiment treats null as no variants.
     */
    private static JSONArray jsonArrayOrNull(String jsonStr) {
        JSONArray json = null;
        if (jsonStr != null) {
            try {
                json = new JSONArray(jsonStr);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse json", e);
            }
        }
        return json;
    }

    /**
     * Upper-cases every character and inserts an underscore only where an upper-case letter
     * follows a lower-case one. "grantCurrency" becomes "GRANT_CURRENCY", an existing
     * "GRANT_CURRENCY" stays the same, and "XMLFile" becomes "XMLFILE" because no upper case
     * follows lower case. A null argument throws NullPointerException.
     */
    private static String toUppercaseWithUnderscores(String str) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // Character is upper case and previous character is lower case
            if (i > 0 && Character.isUpperCase(str.charAt(i)) && Character.isLowerCase(str.charAt(i - 1))) {
                out.append('_');
            }
            out.append(Character.toUpperCase((str.charAt(i))));
        }
        return out.toString();
    }

    /* ******************* ContentValues Helpers ******************* */

    public static ContentValues getContentValues(Good model) {
        // Flags are stored as 1/0 ints and xData as JSON text or null, matching how getGood reads
        // them.
        ContentValues values = new ContentValues();
        values.put("code", model.getCode());
        values.put("name", model.getName());
        values.put("type", model.getType());
        values.put("x_data", model.getXData() != null ? model.getXData().toString() : null);
        values.put("durable", model.isDurable() ? 1 : 0);
        return values;
    }

    /**
     * active_variant is null when the experiment has none, and getExperiment then rebuilds a null
     * active variant.
     */
    static ContentValues getContentValues(Experiment model) {
        ContentValues values = new ContentValues();
        values.put("name", model.getName());
        values.put("variants_count", model.getVariantsCount());
        values.put("x_data", model.getXData() != null ? model.getXData().toString() : null);
        values.put("active_variant_number", model.getActiveVariantNumber());
        // Stored as an array of JSON strings. A null variant list stores null, which getExperiment
        // reads back as an empty list.
        values.put("variants", jsonFromExperimentVariants(model.getVariants()));
        values.put("active_variant",
                model.getActiveVariant() != null ? jsonFromExperimentVariant(model.getActiveVariant()) : null);
        return values;
    }

    /**
     * The two flags control whether the localized price columns are written at all. When a flag is
     * false, the key is left out of the ContentValues, so an insert uses the column's default and
     * an update leaves the existing value untouched.
     */
    public static ContentValues getContentValues(Item model, String categoryCode,
                                                 boolean isLocalizedPriceSupported,
                                                 boolean isOriginalLocalizedPriceSupported) {
        ContentValues values = new ContentValues();
        values.put("sku", model.getSku());
        values.put("original_sku", model.getOriginalSku());
        // Written with toString and read back by getItem through Item.Stereotype.fromString, so
        // the two must agree on the text form.
        values.put("stereotype", model.getStereotype().toString());
        values.put("real_price", jsonFromPrice(model.getPrice()));
        values.put("default_real_price", jsonFromPrice(model.getOriginalPrice()));
        if (isLocalizedPriceSupported) {
            values.put("localized_real_price", jsonFromPrice(model.getLocalizedPrice()));
        }
        if (isOriginalLocalizedPriceSupported) {
            values.put("default_localized_real_price",
                    jsonFromPrice(model.getOriginalLocalizedPrice()));
        }
        values.put("code", model.getCode());
        values.put("name", model.getName());
        values.put("description", model.getDescription());
        values.put("real_purchase_required", model.isRealPurchaseRequired() ? 1 : 0);
        values.put("real_purchase_available", model.isRealPurchaseAvailable() ? 1 : 0);
        values.put("virtual_purchase_required", model.isVirtualPurchaseRequired() ? 1 : 0);
        values.put("virtual_purchase_available", model.isVirtualPurchaseAvailable() ? 1 : 0);
        values.put("tags", jsonFromTags(model.getTags()));
        // Item xData goes into user_meta_data, not x_data as in the other tables; getItem reads
        // the same column.
        values.put("user_meta_data", model.getXData() != null ? model.getXData().toString() : null);
        // All adjustments go into this column, while original_adjustments below gets only the
        // original currency adjustments. getItem rebuilds each list from its own column.
        values.put("adjustments", jsonFromAdjustmentsList(model.getAllAdjustments()));
        values.put("virtual_prices", jsonFromPriceList(model.getVirtualPrices()));
        values.put("default_virtual_prices", jsonFromPriceList(model.getOriginalVirtualPrices()));
        values.put("free", model.isFree() ? 1 : 0);
        values.put("updatedAt", model.getUpdatedAtAsString());
        values.put("deleted", model.isDeleted() ? 1 : 0);
        values.put("priority", model.getPriority());
        values.put("category_code", categoryCode);
        values.put("campaign_code", model.getCampaignCode());
        values.put("variant_code", model.getVariantCode());
        values.put("variant_name", model.getVariantName());
        values.put("variant_description", model.getVariantDescription());
        // These two flags are put as Boolean values, unlike the 1/0 ints used for the other flags;
        // getItem reads both with getInt and a non-zero test.
        values.put("price_from_payment_source", model.isPriceFromPaymentSource());
        values.put("original_price_from_payment_source", model.isOriginalPriceFromPaymentSource());
        values.put("original", model.isOriginal() ? 1 : 0);
        values.put("original_adjustments",
                jsonFromAdjustmentsList(model.getOriginalCurrencyAdjustments()));
        return values;
    }

    /**
     * transaction_guid ties each adjustment row to its transaction. Duration is not written, so
     * getAdjustmentRecord rebuilds records without it.
     */
    public static ContentValues getContentValues(AccountAdjustmentRecord model, String transactionId) {
        ContentValues values = new ContentValues();
        values.put("transaction_guid", transactionId);
        values.put("type", model.getType().name());
        values.put("identifier", model.getCode());
        values.put("amount", model.getAmount());
        return values;
    }

    /**
     * Writes the columns shared by all purchases, then adds the columns of whichever subclass the
     * model is. The column name item_descripiton is spelled this way, and getPurchase reads the
     * same spelling, so both must change together.
     */
    public static ContentValues getContentValues(Purchase model) {
        ContentValues values = new ContentValues();
        values.put("transaction_guid", model.getTransactionIdentifier());
        values.put("item_sku", model.getItemSku());
        values.put("item_identifier", model.getItemCode());
        values.put("item_name", model.getItemName());
        values.put("item_descripiton", model.getItemDescription());
        values.put("quantity", model.getQuantity());
        // Stored as ISO 8601 text through DateUtils; getPurchase parses it with dateFromISO8601.
        values.put("timestamp", DateUtils.dateToISO8601(model.getTimestamp()));
        values.put("item_user_meta_data",
                model.getItemXData() != null ? model.getItemXData().toString() : null);
        values.put("is_restore", model.isRestore() ? 1 : 0);

        if (model instanceof RealMoneyPurchase) {
            RealMoneyPurchase purchase = (RealMoneyPurchase) model;

            values.put("item_real_price", jsonFromPrice(purchase.getItemPrice()));
            values.put("item_localized_real_price",
                    jsonFromPrice(purchase.getItemLocalizedPrice()));
            values.put("receipt_data", purchase.getReceiptData());
            values.put("receipt_signature", purchase.getReceiptSignature());
            values.put("developer_payload", purchase.getDeveloperPayload());
            values.put("notification_id", purchase.getNotificationId());
            // purchase_state is always written as an empty string; getPurchase does not read it.
            values.put("purchase_state", "");
            values.put("receipt_user", purchase.getReceiptUser());
            values.put("x_data", purchase.getXData() != null ? purchase.getXData().toString() : null);
            values.put("tracking_identifier", purchase.getTrackingId());
        }

        // Only this branch writes virtual_price, which getPurchase reads when all receipt columns
        // are null.
        if (model instanceof VirtualPurchase) {
            VirtualPurchase purchase = (VirtualPurchase) model;

            values.put("virtual_price", jsonFromPrice(purchase.getItemPrice()));
        }
        return values;
    }

    /**
     * ordinal is the position supplied by the caller and is stored beside the currency;
     * getCurrency does not read it back.
     */
    public static ContentValues getContentValues(Currency model, int ordinal) {
        ContentValues values = new ContentValues();
        values.put("ordinal", ordinal);
        values.put("identifier", model.getCode());
        values.put("singular_name", model.getNameSingular());
        values.put("plural_name", model.getNamePlural());
        return values;
    }

    static ContentValues getContentValues(Category model) {
        ContentValues values = new ContentValues();
        values.put("identifier", model.getCode());
        // Category xData is stored in meta_data as JSON text or null.
        values.put("meta_data", model.getXData() != null ? model.getXData().toString() : null);
        values.put("name", model.getName());
        values.put("description", model.getDescription());
        return values;
    }

    /**
     * status is written with name(). getTransactionRecord reads it back through
     * toUppercaseWithUnderscores and valueOf, which leaves such names unchanged.
     */
    public static ContentValues getContentValues(TransactionRecord model) {
        ContentValues values = new ContentValues();
        values.put("guid", model.getTransactionIdentifier());
        values.put("date", DateUtils.dateToISO8601(model.getDate()));
        values.put("status", model.getStatus().name());
        values.put("reason", model.getReason());
        // Negative checkpoint or track values leave their columns out of the write instead of
        // storing the negative number.
        if (model.getCheckpoint() >= 0) {
            values.put("integer_checkpoint", model.getCheckpoint());
        }
        if (model.getTrack() >= 0) {
            values.put("track", model.getTrack());
        }
        // The snid's string form is parsed as a decimal int, so a non-numeric form makes
        // Integer.valueOf throw NumberFormatException out of this method. A null snid stores 0,
        // which getTransactionRecord reads back as null, so 0 cannot stand for a real snid.
        values.put("receiver_snid", model.getReceiverSnid() != null ? Integer.valueOf(model.getReceiverSnid().toString()) : 0);
        values.put("receiver_zid_string", model.getReceiverZid());
        values.put("transfer", model.isTransfer() ? 1 : 0);
        values.put("economy_digest", model.getEconomyDigest());
        return values;
    }

    /**
     * Release and expiry dates are stored as the model's own strings rather than through
     * DateUtils, and getCampaign passes them back unchanged.
     */
    static ContentValues getContentValues(Campaign model) {
        ContentValues values = new ContentValues();
        values.put("identifier", model.getCode());
        values.put("meta_data", model.getXData() != null ? model.getXData().toString() : null);
        values.put("name", model.getName());
        values.put("description", model.getDescription());
        values.put("releasesAt", model.getReleasesAtAsString());
        values.put("expiresAt", model.getExpiresAtAsString());
        return values;
    }

    /**
     * type is stored with name(), and getPlayerMessage reads it with a plain valueOf, without the
     * underscore conversion.
     */
    public static ContentValues getContentValues(PlayerMessage model) {
        ContentValues values = new ContentValues();
        values.put("code", model.getCode());
        values.put("type", model.getType().name());
        values.put("date", DateUtils.dateToISO8601(model.getDate()));
        values.put("title", model.getTitle());
        values.put("message", model.getMessage());
        values.put("sender_zid", model.getSenderZid());
        // Uses the same 0-means-null encoding as receiver_snid in the transaction table, and has
        // the same NumberFormatException risk for a non-numeric snid.
        values.put("sender_snid", model.getSenderSnid() != null ? Integer.valueOf(model.getSenderSnid().toString()) : 0);
        values.put("acknowledged", model.isAcknowledged() ? 1 : 0);
        // Both adjustment lists are stored as JSON arrays; a null list stores null, which
        // adjustmentListFromJson reads back as an empty list.
        values.put("currency_adjustments", jsonFromAdjustmentsList(model.getCurrencyAdjustments()));
        values.put("good_adjustments", jsonFromAdjustmentsList(model.getGoodAdjustments()));
        values.put("economy_digest", model.getEconomyDigest());
        return values;
    }

    /**
     * Takes x_data from the model's full JSON form, which getTrackingEvent later strips of known
     * purchase keys to rebuild the event.
     */
    static ContentValues getContentValues(TrackingEvent model) {
        ContentValues values = new ContentValues();
        values.put("event_type", model.getEventNameString());
        values.put("event_identifier", model.getIdentifier());
        values.put("event_classification", model.getClassificationString());
        // Only a JSONException from toJSONObject is caught; it is logged as a warning and the
        // values are returned without an x_data entry.
        try {
            values.put("x_data", model.toJSONObject().optJSONObject("x_data").toString());
        } catch (JSONException e) {
            EconomyLog.w(LOG_TAG, "Tracking Event could not be parsed into JSON");
        }
        return values;
    }

    /* ******************* Model Conversion From Cursor ******************* */

    public static Good getGood(Cursor cursor) {
        // Every get* method reads the cursor's current row, so the caller must have moved the
        // cursor onto a row first.
        final String goodCode = cursor.getString(cursor.getColumnIndex("code"));
        final String goodName = cursor.getString(cursor.getColumnIndex("name"));
        final String goodType = cursor.getString(cursor.getColumnIndex("type"));
        final boolean isDurable = cursor.getInt(cursor.getColumnIndex("durable")) != 0;

        final JSONObject goodXData = jsonObjectOrNull(cursor.getString(cursor
                .getColumnIndex("x_data")));

        // The trailing false is passed as is for every good read from storage.
        return new Good(goodCode, goodName, goodXData, isDurable, goodType, false);
    }

    /**
     * A null or unparsable variants column gives an empty variant list. If one element fails to
     * parse, the loop stops and keeps the variants read so far. A missing or bad active_variant
     * gives a null active variant.
     */
    public static Experiment getExperiment(Cursor cursor) {
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final JSONObject xData = jsonObjectOrNull(cursor.getString(cursor
                .getColumnIndex("x_data")));
        final int variantsCount = cursor.getInt(cursor.getColumnIndex("variants_count"));
        final int activeVariantNumber
                = cursor.getInt(cursor.getColumnIndex("active_variant_number"));
        final JSONArray variants = jsonArrayOrNull(cursor.getString(cursor
                .getColumnIndex("variants")));
        final JSONObject activeVariant = jsonObjectOrNull(cursor.getString(cursor
                .getColumnIndex("active_variant")));

        List<ExperimentVariant> experimentVariants = new ArrayList<ExperimentVariant>();
        if (variants != null && variants instanceof JSONArray) {
            try {
                for (int i = 0; i < variants.length(); i++) {
                    ExperimentVariant experimentVariant
                            = ExperimentVariant.fromJsonString(variants.getString(i));
                    experimentVariants.add(experimentVariant);
                }
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse Experiment data!", e);
            }
        }

        ExperimentVariant experimentActiveVariant = null;
        if (activeVariant != null) {
            try {
                experimentActiveVariant = ExperimentVariant.fromJsonObject(activeVariant);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse Experiment data!", e);
            }
        }

        return new Experiment(name, variantsCount, activeVariantNumber, xData, experimentVariants,
                experimentActiveVariant);
    }

    /**
     * Rebuilds an Item from the columns getContentValues(Item, ...) writes. Price columns that are
     * null, including localized ones never written, give null prices without logging. A null
     * adjustments column gives an empty list, and tags that fail to parse give null.
     */
    public static Item getItem(Cursor cursor) {
        final List<AccountAdjustmentRecord> adjustments = adjustmentListFromJson(cursor
                .getString(cursor.getColumnIndex("adjustments")));
        final String itemSku = cursor.getString(cursor
                .getColumnIndex("sku"));
        final String itemOriginalSku = cursor.getString(cursor
                .getColumnIndex("original_sku"));
        final Item.Stereotype itemStereotype = Item.Stereotype.fromString(cursor.getString(cursor
                .getColumnIndex("stereotype")));

        Price realPrice = priceFromJson(cursor.getString(cursor
                .getColumnIndex("real_price")));
        Price originalRealPrice = priceFromJson(cursor.getString(cursor
                .getColumnIndex("default_real_price")));
        Price localizedRealPrice = priceFromJson(cursor.getString(cursor
                .getColumnIndex("localized_real_price")));
        Price originalLocalizedRealPrice = priceFromJson(cursor.getString(cursor
                .getColumnIndex("default_localized_real_price")));

        final String itemCode = cursor.getString(cursor
                .getColumnIndex("code"));
        final String itemName = cursor.getString(cursor
                .getColumnIndex("name"));
        final String itemDescription = cursor.getString(cursor
                .getColumnIndex("description"));
        final List<Price> virtualPrices = priceListFromJson(cursor.getString(cursor
                .getColumnIndex("virtual_prices")));
        final List<Price> originalVirtualPrices = priceListFromJson(cursor.getString(cursor
                .getColumnIndex("default_virtual_prices")));
        final boolean realPurchaseRequired = cursor.getInt(cursor
                .getColumnIndex("real_purchase_required")) != 0;
        final boolean realPurchaseAvailable = cursor.getInt(cursor
                .getColumnIndex("real_purchase_available")) != 0;
        final boolean virtualPurchaseRequired = cursor.getInt(cursor
                .getColumnIndex("virtual_purchase_required")) != 0;
        final boolean virtualPurchaseAvailable = cursor.getInt(cursor
                .getColumnIndex("virtual_purchase_available")) != 0;
        final String categoryCode
                = cursor.getString(cursor.getColumnIndex("category_code"));
        final String campaignCode
                = cursor.getString(cursor.getColumnIndex("campaign_code"));
        final String variantCode
                = cursor.getString(cursor.getColumnIndex("variant_code"));
        final String variantName
                = cursor.getString(cursor.getColumnIndex("variant_name"));
        final String variantDescription
                = cursor.getString(cursor.getColumnIndex("variant_description"));
        // tagsFromJson catches every failure and returns null, so an item can come back with null
        // tags instead of an empty set.
        final Set<String> tags = tagsFromJson(cursor.getString(cursor
                .getColumnIndex("tags")));
        final JSONObject xData = jsonObjectOrNull(cursor.getString(cursor
                .getColumnIndex("user_meta_data")));

        final boolean isFree = cursor.getInt(cursor.getColumnIndex("free")) != 0;
        final String updatedAt = cursor.getString(cursor.getColumnIndex("updatedAt"));
        final int priority = cursor.getInt(cursor.getColumnIndex("priority"));

        final boolean isPriceFromPaymentSource =
                cursor.getInt(cursor.getColumnIndex("price_from_payment_source")) != 0;
        final boolean isOriginalPriceFromPaymentSource =
                cursor.getInt(cursor.getColumnIndex("original_price_from_payment_source")) != 0;
        final boolean isOriginal
                = cursor.getInt(cursor.getColumnIndex("original")) != 0;

        final boolean isDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        final List<AccountAdjustmentRecord> originalCurrencyAdjustments = adjustmentListFromJson(cursor
                .getString(cursor.getColumnIndex("original_adjustments")));

        // The constructor takes 32 positional arguments, several of the same type, so the order
        // here must match Item's constructor exactly.
        return new Item(adjustments, itemSku, itemOriginalSku, itemStereotype, realPrice, originalRealPrice,
                localizedRealPrice, originalLocalizedRealPrice, itemCode, itemName, itemDescription,
                virtualPrices, originalVirtualPrices, realPurchaseRequired, realPurchaseAvailable,
                virtualPurchaseRequired, virtualPurchaseAvailable, categoryCode, campaignCode,
                variantCode, variantName, variantDescription, tags, xData, isFree, updatedAt, priority,
                isDeleted, isPriceFromPaymentSource, isOriginalPriceFromPaymentSource, isOriginal,
                originalCurrencyAdjustments);
    }

    /**
     * Reads only the identifier and the two names; the ordinal column is left out.
     */
    public static Currency getCurrency(Cursor cursor) {
        final String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        final String singularName = cursor.getString(cursor.getColumnIndex("singular_name"));
        final String pluralName = cursor.getString(cursor.getColumnIndex("plural_name"));
        return new Currency(identifier, singularName, pluralName);
    }

    public static Category getCategory(Cursor cursor) {
        final String identifier = cursor.getString(cursor
                .getColumnIndex("identifier"));
        final JSONObject xData = jsonObjectOrNull(cursor.getString(cursor
                .getColumnIndex("meta_data")));
        final String name = cursor.getString(cursor
                .getColumnIndex("name"));
        final String description = cursor.getString(cursor
                .getColumnIndex("description"));
        return new Category(identifier, xData, name, description);
    }

    /**
     * Chooses the subclass from the receipt columns. A row with receipt_data, receipt_user and
     * receipt_signature all null is rebuilt as a VirtualPurchase, and any non-null one makes it a
     * RealMoneyPurchase. A real-money purchase stored with all three null therefore reads back as
     * virtual.
     */
    public static Purchase getPurchase(Cursor cursor) {
        Purchase purchase = null;

        final String itemSku = cursor.getString(cursor.getColumnIndex("item_sku"));
        final String variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));
        final String itemIdentifier = cursor.getString(cursor.getColumnIndex("item_identifier"));
        final String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
        final String itemDescription = cursor.getString(cursor.getColumnIndex("item_descripiton"));
        final int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        final Date timestamp = DateUtils.dateFromISO8601(cursor.getString(cursor
                .getColumnIndex("timestamp")));
        final String transactionGuid = cursor.getString(cursor.getColumnIndex("transaction_guid"));
        final JSONObject itemXData = jsonObjectOrNull(cursor.getString(cursor
                .getColumnIndex("item_user_meta_data")));
        final boolean isRestore = cursor.getInt(cursor.getColumnIndex("is_restore")) != 0;
        final String strItemPrice = cursor.getString(cursor
                .getColumnIndex("item_real_price"));
        final String strItemLocalizedPrice = cursor.getString(cursor
                .getColumnIndex("item_localized_real_price"));
        final String receiptData = cursor.getString(cursor
                .getColumnIndex("receipt_data"));
        final String receiptUser = cursor.getString(cursor
                .getColumnIndex("receipt_user"));
        final String receiptSignature = cursor.getString(cursor
                .getColumnIndex("receipt_signature"));
        final String trackingId = cursor.getString(cursor
                .getColumnIndex("tracking_identifier"));
        if (receiptData == null && receiptUser == null && receiptSignature == null) {
            // Then it must be a virtual purchase:
            final String strItemVirtualPrice = cursor.getString(cursor
                    .getColumnIndex("virtual_price"));
            // A null virtual_price column skips parsing and gives a null price; text that does not
            // parse also ends as null through priceFromJson.
            Price itemVirtualPrice = strItemVirtualPrice != null ? priceFromJson(strItemVirtualPrice) : null;
            // The two constructors take itemSku in different positions: first here, and after
            // isRestore for RealMoneyPurchase.
            purchase = new VirtualPurchase(itemSku, itemIdentifier, variantCode, itemName, itemDescription,
                    quantity, timestamp, transactionGuid, itemXData, isRestore, itemVirtualPrice);
        } else {
            // It's a real money purchase:
            purchase = new RealMoneyPurchase(itemIdentifier, variantCode, itemName, itemDescription,
                    quantity, timestamp, transactionGuid, itemXData, isRestore, itemSku,
                    priceFromJson(strItemPrice), priceFromJson(strItemLocalizedPrice), receiptData, receiptSignature,
                    cursor.getString(cursor.getColumnIndex("developer_payload")),
                    cursor.getString(cursor.getColumnIndex("notification_id")),
                    receiptUser,
                    jsonObjectOrNull(
                            cursor.getString(cursor.getColumnIndex("x_data"))),
                    trackingId);
        }
        return purchase;
    }

    /**
     * Status text goes through toUppercaseWithUnderscores before valueOf, so an unknown status
     * throws IllegalArgumentException out of this method.
     */
    public static TransactionRecord getTransactionRecord(Cursor cursor) {
        final String guid = cursor.getString(cursor.getColumnIndex("guid"));
        final Date date = DateUtils.dateFromISO8601(cursor
                .getString(cursor.getColumnIndex("date")));
        final TransactionRecord.Status status = TransactionRecord.Status.valueOf(toUppercaseWithUnderscores(cursor
                .getString(cursor.getColumnIndex("status"))));
        final String reason = cursor.getString(cursor.getColumnIndex("reason"));
        final int checkpoint = cursor.getInt(cursor.getColumnIndex("integer_checkpoint"));
        final int track = cursor.getInt(cursor.getColumnIndex("track"));
        int receiverSnidInt = cursor.getInt(cursor.getColumnIndex("receiver_snid"));
        final String receiverZid = cursor.getString(cursor.getColumnIndex("receiver_zid_string"));
        final boolean isTransfer = cursor.getInt(cursor.getColumnIndex("transfer")) != 0;
        final String economyDigest = cursor.getString(cursor.getColumnIndex("economy_digest"));

        // 0 is the stored marker for no snid. Otherwise the int is turned back into its decimal
        // string, e.g. 7 becomes "7", for Economy.createSnid.
        final Snid receiverSnid = receiverSnidInt == 0 ? null : Economy.createSnid(receiverSnidInt + "");

        // The fourth argument is always passed as null for records read from this table.
        TransactionRecord transactionRecord = new TransactionRecord(guid, date, status, null,
                reason, checkpoint, track, receiverSnid, receiverZid, isTransfer, economyDigest);
        return transactionRecord;
    }

    /**
     * Uses the three-argument constructor because duration is not stored in this table.
     */
    public static AccountAdjustmentRecord getAdjustmentRecord(Cursor cursor) {
        final String typeStr = cursor.getString(cursor.getColumnIndex("type"));
        final String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        final long amount = cursor.getLong(cursor.getColumnIndex("amount"));
        return new AccountAdjustmentRecord(
                AccountAdjustmentRecord.Type.valueOf(toUppercaseWithUnderscores(typeStr)),
                identifier, amount);
    }

    /**
     * The release and expiry strings are passed to Campaign as stored, without date parsing here.
     */
    public static Campaign getCampaign(Cursor cursor) {
        final String identifier
                = cursor.getString(cursor.getColumnIndex("identifier"));
        final JSONObject metaData = jsonObjectOrNull(cursor
                .getString(cursor.getColumnIndex("meta_data")));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String description
                = cursor.getString(cursor.getColumnIndex("description"));
        final String strReleasesAt
                = cursor.getString(cursor.getColumnIndex("releasesAt"));
        final String strExpiresAt
                = cursor.getString(cursor.getColumnIndex("expiresAt"));
        return new Campaign(identifier, metaData, name, description, strReleasesAt, strExpiresAt);
    }

    /**
     * Unlike the other readers, type is not converted before valueOf, because the writer stored
     * the exact name(); an unknown name throws IllegalArgumentException. Null adjustment columns
     * give empty lists.
     */
    public static PlayerMessage getPlayerMessage(Cursor cursor) throws JSONException {
        final String code = cursor.getString(cursor.getColumnIndex("code"));
        final PlayerMessage.PlayerMessageType type = PlayerMessage.PlayerMessageType.valueOf(
                cursor.getString(cursor.getColumnIndex("type")));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        final Date date = DateUtils.dateFromISO8601(cursor
                .getString(cursor.getColumnIndex("date")));
        final boolean acknowledged = cursor.getInt(cursor.getColumnIndex("acknowledged")) != 0;
        final int senderSnidInt = cursor.getInt(cursor.getColumnIndex("sender_snid"));
        final String senderZidStr = cursor.getString(cursor.getColumnIndex("sender_zid"));
        final List<AccountAdjustmentRecord> currencyAdjustments = adjustmentListFromJson(
                cursor.getString(cursor.getColumnIndex("currency_adjustments")));
        final List<AccountAdjustmentRecord> goodAdjustments = adjustmentListFromJson(
                cursor.getString(cursor.getColumnIndex("good_adjustments")));
        final String economyDigest = cursor.getString(cursor.getColumnIndex("economy_digest"));

        // Uses the same 0-means-no-snid rule as getTransactionRecord.
        final Snid senderSnid = senderSnidInt == 0 ? null : Economy.createSnid(senderSnidInt + "");

        return new PlayerMessage(code, type, date, title, message, senderSnid, senderZidStr,
                currencyAdjustments, goodAdjustments, acknowledged, economyDigest);
    }

    /**
     * Rebuilds only purchase tracking events. Each known field is removed from the stored x_data,
     * so the object passed on as the event's extra data holds only the keys left over. Returns
     * null when there is no purchase_id.
     */
    public static TrackingEvent getTrackingEvent(Cursor cursor) throws JSONException {
        final String eventIdentifierStr
                = cursor.getString(cursor.getColumnIndex("event_identifier"));

        // The row must hold a parseable x_data object: jsonObjectOrNull returns null otherwise,
        // and the remove calls below would then throw NullPointerException.
        final JSONObject trackingEventXData
                = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("x_data")));

        // Each cast needs the stored value to be a string or absent; a number under one of these
        // keys throws ClassCastException.
        final String purchaseId = (String) trackingEventXData.remove("purchase_id");
        final String itemCode = (String) trackingEventXData.remove("item_code");
        final String itemVariant = (String) trackingEventXData.remove("item_variant");
        final String itemSku = (String) trackingEventXData.remove("item_sku");
        final String occurredAt = (String) trackingEventXData.remove("occurred_at");
        final String occurredFirst = (String) trackingEventXData.remove("occurred_first");
        final String occurredLast = (String) trackingEventXData.remove("occurred_last");

        // errors maps an error name to a count, e.g. {"timeout":2} becomes a map with timeout=2.
        // When the key is absent the map stays null, not empty.
        JSONObject errorsJson = (JSONObject) trackingEventXData.remove("errors");
        HashMap<String, Integer> errorsMap = null;
        if (errorsJson != null) {
            Iterator<String> keys = errorsJson.keys();
            errorsMap = new HashMap<String, Integer>();
            while (keys.hasNext()) {
                String errorKey = keys.next();
                errorsMap.put(errorKey, errorsJson.getInt(errorKey));
            }
        }

        final String storefrontId = (String) trackingEventXData.remove("storefront_id");
        final String locale = (String) trackingEventXData.remove("locale");
        // optInt gives 0 when the key is missing or not numeric. The key is removed separately
        // because optInt does not remove it.
        final int count = trackingEventXData.optInt("count");
        trackingEventXData.remove("count");
        final int quantity = trackingEventXData.optInt("quantity");
        trackingEventXData.remove("quantity");
        final String totalPriceAmount = (String) trackingEventXData.remove("total_price_amount");
        final String localizedTotalPriceAmount = (String) trackingEventXData.remove("localized_total_price_amount");
        final String localizedUnitPriceCurrencyCode = (String) trackingEventXData.remove("localized_unit_price_currency_code");
        final String receiptData = (String) trackingEventXData.remove("receipt_data");

        PurchaseTrackingEvent trackingEvent = null;

        // purchase_id decides whether an event is rebuilt. event_type goes through
        // toUppercaseWithUnderscores before valueOf, so an unknown name throws
        // IllegalArgumentException.
        if (purchaseId != null) {
            trackingEvent = new PurchaseTrackingEvent(purchaseId,
                    PurchaseTrackingEvent.PurchaseEventName.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor
                            .getColumnIndex("event_type")))),
                    eventIdentifierStr,
                    trackingEventXData,
                    itemCode,
                    itemSku,
                    itemVariant,
                    occurredAt,
                    occurredFirst,
                    occurredLast,
                    errorsMap,
                    storefrontId,
                    locale,
                    count,
                    quantity,
                    totalPriceAmount,
                    localizedTotalPriceAmount,
                    localizedUnitPriceCurrencyCode,
                    receiptData);
        }

        // null for any row whose x_data had no purchase_id.
        return trackingEvent;
    }
}

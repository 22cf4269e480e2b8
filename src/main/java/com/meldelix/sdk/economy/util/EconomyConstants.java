/*
 * Holds fixed values for the economy code: a version string, default timing and batching values in
 * DefaultRuntimeValues, and in JsonFields the exact key strings used to read and write JSON
 * bodies. No logic runs here. The one mutable member is PROFILER_MODE, a shared static flag. Each
 * final field has a constant initializer, so the Java compiler copies its value into every class
 * that reads it. A changed value therefore takes effect only after those classes are recompiled
 * too.
 */
package com.meldelix.sdk.economy.util;

public class EconomyConstants
{
    /**
     * A compile-time String constant, so callers hold their own copy of the value and see a new
     * one only when they are recompiled.
     */
    public static final String MECO_VERSION = "2.17.1";
    
    /**
     * Default timing and batching values, used when nothing else supplies them. Every interval
     * here is in milliseconds.
     */
    public interface DefaultRuntimeValues
    {
        /**
         * 10 * 60 * 1000L is 600,000 ms, or ten minutes. The L suffix makes the final
         * multiplication long, so the product is a long even though 10 * 60 is int arithmetic.
         */
        public static final long PERIODIC_SYNC_INTERVAL_MS = 10 * 60 * 1000L;
        /**
         * 30 * 60 * 1000L is 1,800,000 ms, or thirty minutes, which is three times the periodic
         * interval above.
         */
        public static final long FULL_SYNC_INTERVAL_MS = 30 * 60 * 1000L;

        /**
         * Counts of items, not intervals, despite the milliseconds note on the interface; this one
         * caps a batch at 20 transactions.
         */
        public static final int TRANSACTION_MAX_BATCH_SIZE = 20;
        /**
         * 1 * 60 * 1000L is 60,000 ms, or one minute. JsonFields declares a String key with this
         * same name, so code that imports both interfaces must qualify the name.
         */
        public static final long TRANSACTION_SENDER_INTERVAL = 1 * 60 * 1000L;
        /**
         * A count rather than a duration (5), kept apart from the batch cap of 20 above.
         */
        public static final int TRANSACTION_QUEUE_SEND_TRIGGER = 5;

        public static final int EVENT_MAX_BATCH_SIZE = 20;
        /**
         * Declared int where the other intervals are long; 1 * 60 * 1000 is 60,000, far below
         * Integer.MAX_VALUE, and it widens to long on assignment to a long variable.
         */
        public static final int EVENT_SENDER_INTERVAL = 1 * 60 * 1000; // milliseconds
    }

    /**
     * Every member of an interface is implicitly public, static and final, so each entry is a
     * fixed key. Keys must match the wire names character for character, and the casing is mixed:
     * most are snake_case, while serverTime and blobKey are camelCase.
     */
    public interface JsonFields
    {
        // Resource
        public static final String CODE = "code";
        public static final String ZID = "zid";
        public static final String DATE = "date";
        public static final String SERVER_TIME = "serverTime";
        public static final String OCCURRED_AT = "occurred_at";
        public static final String UPDATED_AT = "updated_at";
        public static final String DELETED_AT = "deleted_at";
        /**
         * The key text is "processor_sku", not "sku". ORIGINAL_SKU below is built from this value
         * and becomes "original_processor_sku".
         */
        public static final String SKU = "processor_sku";
        public static final String REASON = "reason";
        public static final String TYPE = "type";
        public static final String PRIORITY = "priority";
        public static final String APPLIED = "applied";
        public static final String MESSAGE = "message";
        public static final String TITLE = "title";
        public static final String PLAYER_MESSAGES = "player_messages";
        public static final String PERMANENT_FAILURE = "permanent_failure";
        public static final String EXISTING = "existing";
        public static final String INVENTORY = "inventory";
        public static final String PREPARED = "prepared";
        public static final String OK = "ok";
        public static final String GOOD_CODE = "good_code";
        public static final String GOOD_TYPE = "good_type";
        public static final String NAME = "name";
        public static final String DESC = "description";
        /**
         * The constant names differ from their keys here: IDENTIFIERS reads the "codes" field and
         * TAG_LIST reads "tags".
         */
        public static final String IDENTIFIERS = "codes";
        public static final String TAG_LIST = "tags";
        public static final String SINGULAR_NAMES = "singular_names";
        public static final String PLURAL_NAMES = "plural_names";
        public static final String CLASSIFICATION = "classification";
        public static final String DURABLE = "durable";
        public static final String FREE = "free";
        public static final String ITEM_CODE = "item_code";
        public static final String QUANTITY = "quantity";
        /**
         * Same string as QUANTITY, so both constants address the one "quantity" field and can be
         * used interchangeably.
         */
        public static final String ITEM_QUANTITY = "quantity";
        public static final String ITEM_SKU = "item_sku";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String ERROR_REASON = "error_reason";
        public static final String PURCHASE_ID = "purchase_id";
        public static final String STATS = "stats";
        public static final String STOREFRONT_RESPONSE = "storefront_response";
        public static final String STOREFRONT_ID = "storefront_id";
        public static final String GAME_CONFIG = "game_config";
        public static final String CATALOG_VERSION = "catalog_version";
        public static final String REJECT = "reject";
        public static final String ALLOW_NEGATIVE_GOODS = "allow_negative_goods";
        public static final String ALLOW_NEGATIVE_BALANCES = "allow_negative_balances";
        public static final String ERRORS = "errors";
        public static final String BALANCE = "balance";
        public static final String CHECKPOINT = "checkpoint";
        public static final String REVERT_TRANSACTION = "revert_transaction";
        public static final String TRANSACTION_IDENTIFIER = "transaction_identifier";
        /**
         * Sender keys use the "sending_player_" prefix, while receiver keys below use plain
         * "receiver_". The two pairs are not symmetric, so each must be used as spelled.
         */
        public static final String SENDER_ZID = "sending_player_zid";
        public static final String SENDER_SNID = "sending_player_snid";
        public static final String RECEIVER_ZID = "receiver_zid";
        public static final String RECEIVER_SNID = "receiver_snid";

        // Inventory
        public static final String INVENTORY_EXPIRIES = "inventory_expiries";
        public static final String EXPIRES_AT = "expires_at";
        public static final String RELEASES_AT = "releases_at";

        // Campaign
        public static final String CAMPAIGN_CODE = "campaign_code";
        public static final String GLOBAL_GRANT_CODE = "global_grant_code";
        public static final String REAL_TRANSACTION_COUNT = "real_transaction_count";
        public static final String CATEGORY_CODE = "category_code";

        // Player
        public static final String CAMPAIGNS = "campaigns";
        /**
         * Reads the "active_cohorts" field, not "cohorts".
         */
        public static final String COHORTS = "active_cohorts";
        public static final String PAYER_PERCENTILE = "payer_percentile";
        public static final String STEREOTYPE = "stereotype";
        public static final String PLAYER = "player";

        public static final String INVENTORY_SIGNATURE = "inventory_signature";
        public static final String INVENTORY_EXPIRIES_SIGNATURE = "inventory_expiries_signature";
        public static final String VIRTUAL_CURRENCY_CONFIG = "virtual_currency_config";
        public static final String GAME_CONFIG_SIGNATURE = "game_config_signature";
        public static final String TRANSACTION_SIGNATURE = "transaction_verification_signature";
        public static final String GOODS = "goods";
        public static final String CATEGORIES = "categories";

        // GetEconomy response
        public static final String BALANCE_SIGNATURE = "balance_signature";
        public static final String VIRTUAL_CURRENCY_ADJUSTMENTS = "virtual_currency_adjustments";
        public static final String CURRENCY_ADJUSTMENTS = "currency_adjustments";
        public static final String GOOD_ADJUSTMENTS = "good_adjustments";
        public static final String GOOD_ADJUSTMENT_EXPIRIES = "good_adjustment_expiries";
        /**
         * Concatenating two constants is itself a constant expression, so this resolves at compile
         * time to "original_virtual_currency_adjustments". Renaming VIRTUAL_CURRENCY_ADJUSTMENTS
         * changes this key with it.
         */
        public static final String ORIGINAL_VIRTUAL_CURRENCY_ADJUSTMENTS = "original_"+VIRTUAL_CURRENCY_ADJUSTMENTS;
        public static final String ORIGINAL_GOOD_ADJUSTMENTS = "original_"+GOOD_ADJUSTMENTS;
        public static final String ORIGINAL_GOOD_ADJUSTMENT_EXPIRIES  = "original_"+GOOD_ADJUSTMENT_EXPIRIES;
        /**
         * Resolves to "original_processor_sku" because SKU holds "processor_sku".
         */
        public static final String ORIGINAL_SKU = "original_" + SKU;
        public static final String TRANSACTION = "transaction";
        /**
         * The constant names differ from their keys: BALANCE_FROM_REAL_SPEND reads "real_balance"
         * and REAL_TOTAL_SPEND reads "total_spend".
         */
        public static final String BALANCE_FROM_REAL_SPEND = "real_balance";
        public static final String REAL_TOTAL_SPEND = "total_spend";
        public static final String VIRTUAL_PURCHASE_REQUIRED = "virtual_purchase_required";
        public static final String REAL_PURCHASE_REQUIRED = "real_purchase_required";
        public static final String VIRTUAL_PURCHASE_AVAILABLE = "virtual_purchase_available";
        public static final String REAL_PURCHASE_AVAILABLE = "real_purchase_available";

        // ListExpiringItems
        public static final String ITEM_VARIANT = "item_variant";
        public static final String VARIANT_CODE = "variant_code";
        public static final String VARIANT_NAME = "variant_name";
        public static final String VARIANT_DESCRIPTION = "variant_description";

        // GetLeaderboard
        public static final String CUSTOM_ATTRIBUTES = "custom_attributes";

        // GetStoreView
        public static final String TRACK = "track";

        // CreditPurchase
        public static final String X_DATA = "x_data";
        /**
         * Identical to X_DATA, so either name reaches the same "x_data" field.
         */
        public static final String XDATA = "x_data";
        public static final String RECEIPT_DATA = "receipt_data";
        public static final String RECEIPT_SIGNATURE = "receipt_signature";
        public static final String RECEIPT_USER = "receipt_user";
        public static final String DUPLICATE_CREATE_IAP = "duplicate_create_iap";

        public static final String COUNT = "count";

        // Events
        public static final String EVENTS = "events";
        public static final String EVENT_ID = "event_id";
        public static final String EVENT_TYPE = "event_type";
        public static final String OCCURRED_FIRST = "occurred_first";
        public static final String OCCURRED_LAST = "occurred_last";
        public static final String VIRTUAL_TRANSACTION = "virtual_transaction";
        public static final String VIRTUAL_TRANSACTION_RECEIPT = "virtual_transaction_receipt";
        public static final String PLAY_TEST_GAME = "play_test_game";
        public static final String EXPERIMENTS ="experiments";
        public static final String EXPERIMENT_ACTIVE_VARIANT = "active_variant";
        public static final String EXPERIMENT_ACTIVE_VARIANT_NUMBER = "active_variant_number";
        public static final String EXPERIMENT_VARIANTS ="variants";
        /**
         * The value "name" equals NAME above, so a variant object and a resource share this key.
         * EXPERIMENT_VARIANT_NUMBER likewise reads the plain "number".
         */
        public static final String EXPERIMENT_VARIANT_NAME="name";
        public static final String EXPERIMENT_VARIANT_NUMBER="number";
        public static final String EXPERIMENT_VARIANTS_COUNT = "variants_count";
        public static final String LOCALE = "locale";

        //Custom Events
        public static final String TRACKING_ID = "tracking_id";
        public static final String BATCH_VIRTUAL_TRANSACTIONS = "batch_virtual_transactions";

        // Custom Goods
        public static final String PRICE_AMOUNT = "unit_price_amount";
        public static final String PRICE_CURRENCY = "unit_price_currency_code";
        public static final String UNIT_PRICE_AMOUNT = "unit_price_amount";
        public static final String UNIT_PRICE_CURRENCY = "unit_price_currency_code";
        public static final String TOTAL_PRICE_AMOUNT = "total_price_amount";
        public static final String TOTAL_PRICE_CURRENCY_CODE = "total_price_currency_code";
        public static final String LOCALIZED_UNIT_PRICE_AMOUNT = "localized_unit_price_amount";
        public static final String LOCALIZED_UNIT_PRICE_CURRENCY = "localized_unit_price_currency_code";
        /**
         * Duplicates of the two LOCALIZED_UNIT_PRICE_* keys just above, holding the same strings.
         */
        public static final String LOCALIZED_PRICE_AMOUNT = "localized_unit_price_amount";
        public static final String LOCALIZED_PRICE_CURRENCY = "localized_unit_price_currency_code";
        public static final String LOCALIZED_TOTAL_PRICE_AMOUNT = "localized_total_price_amount";
        public static final String LOCALIZED_TOTAL_PRICE_CURRENCY_CODE = "localized_total_price_currency_code";
        public static final String ORIGINAL_PRICE_AMOUNT = "original_unit_price_amount";
        public static final String ORIGINAL_PRICE_CURRENCY = "original_unit_price_currency_code";
        public static final String ORIGINAL_LOCALIZED_PRICE_AMOUNT = "original_localized_unit_price_amount";
        public static final String ORIGINAL_LOCALIZED_PRICE_CURRENCY = "original_localized_unit_price_currency_code";

        // Virtual Currency Pricing
        public static final String VIRTUAL_CURRENCY_PRICE_ORDINAL = "virtual_currency_price_ordinal";
        public static final String VIRTUAL_PRICES = "virtual_prices";
        public static final String ORIGINAL_VIRTUAL_PRICES = "original_virtual_prices";
        /**
         * These are JSON key names, not values. The numbers they label are read from a JSON body;
         * the built-in defaults with similar names live in DefaultRuntimeValues.
         */
        public static final String VIRTUAL_TRANSACTIONS_MAX_BATCH_SIZE = "virtual_transactions_max_batch_size";
        public static final String VIRTUAL_TRANSACTIONS_QUEUE_SEND_TRIGGER = "virtual_transactions_queue_send_trigger";
        public static final String EVENT_SEND_INTERVAL = "event_send_interval";
        public static final String NUMBER_OF_VIRTUAL_CURRENCIES = "number_of_virtual_currencies";
        public static final String TRANSACTION_SENDER_INTERVAL = "transaction_sender_interval";
        
        // VTS apis
        public static final String VIRTUAL_TRANSACTIONS = "virtual_transactions";
        
        // New fields options
        public static final String FORCE_UPDATE_ITEMS = "force_update_items";
        public static final String FORCE_UPDATE_GOODS = "force_update_goods";
        public static final String SKIP_CHECKSUMS = "skip_checksums";
        public static final String LAST_ITEMS_TIMESTAMP = "last_items_timestamp";
        public static final String LAST_GOODS_TIMESTAMP = "last_goods_timestamp";
        public static final String ORIGINAL_ITEMS = "original_items";
        public static final String DUPLICATE_HANDLE_IAP = "duplicate_handle_iap";
        public static final String SUPPRESS_VIRTUAL_TRANSACTIONS = "suppress_virtual_transactions";
        
        // Local uri and partial SYS
        public static final String BLOB_KEY = "blobKey";
        public static final String ECONOMY_DIGEST = "economy_digest";
        public static final String INCENTIVE = "incentive";
        
        // Override items list
        public static final String OVERRIDE_ITEMS = "override_items";
    }

    /**
     * Not final, so it is neither inlined nor fixed. It starts false, and a write from any class
     * is the value every later reader in the same class loader sees.
     */
    public static boolean PROFILER_MODE = false;
}

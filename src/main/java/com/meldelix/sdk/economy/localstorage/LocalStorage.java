package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyTransactionManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.FileUtils;
import com.meldelix.sdk.economy.util.Profiler;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocalStorage is a controller class working with database helper classes
 * (UserAccountDataHome, TransactionHistoryDataHome, EventTrackingDataHome)
 * to provide various functionality to the clients of this SDK.
 * It uses database to store and retrieve data. It provides methods for
 * checking or updating account balance, parsing item listing, count currencies,
 * updating virtual currencies, clearing database, working with transaction history,
 * etc. It is a key resource to provide up-to-date local data.
 */
public class LocalStorage {

    /** local variable to display in logging */
	static final String LOG_TAG = LocalStorage.class.getSimpleName();

	/** local constant of the qualified name of an event to start up an application */
	private static final String STARTUP = "LocalStorage.startup";

	/** file in internal storage holding the player's counters */
	private static final String COUNTERS_FILE = "player_counters.json";
	
	/** accessor to UserAccountDataHome */
	UserAccountDataHome mUserAccountDataHome;
	/** accessor to TransactionHistoryDataHome */
	TransactionHistoryDataHome mTransactionHistoryDataHome;
	/** accessor to EventTrackingDataHome */
	EventTrackingDataHome mEventTrackingDataHome;
	/** accessor to ConfigurationDataHome */
	ConfigurationDataHome mConfigurationDataHome;
	/** accessor to CatalogDataHome */
	CatalogDataHome mCatalogDataHome;
	/** accessor to GoodsDataHome */
	GoodsDataHome mGoodsDataHome;
	/** accessor to PlayerMessageDataHome */
	PlayerMessageDataHome mPlayerMessageDataHome;

	/** singleton instance of LocalStorage */
	private static LocalStorage mInstance = null;

	/** private instance of InMemoryCache to help LocalStorage for not to make
	 * all queries with database */
	final InMemoryCache mInMemoryCache = new InMemoryCache();

	private static final Lock storageLock = new ReentrantLock();

	private String mLoginIdentification;
	private Context mContext;
	private String mServerZid;
	private int mTrack = -1;
	private long mServerTimeOffset = 0;

	volatile boolean mWipeAllOnStartup = false;

	// constants related to timestamps
	@Deprecated
	public static final int CATALOG_TIMESTAMP = 0;
	@Deprecated
	public static final int GOODS_TIMESTAMP = 1;
	public static final int CATALOG_TIMESTAMP_INDEX = 0;
	public static final int GOODS_TIMESTAMP_INDEX = 1;
	public static final int PLAYER_TIMESTAMP_INDEX = 2;
	@Deprecated
	public static final int BOTH_TIMESTAMPS = 2;

	/** private instance of the interface Profiler to measure performance
	 * of LocalStorage methods */
	Profiler mProfiler  = DefaultProfiler.getInstance();
	
	/**
	 * Default constructor. It is private so LocalStorage is singleton class. Use getInstance() to
	 * get an instance of this class.
	 */
	private LocalStorage() {
	}

	/***
	 * Check GameConfig and Signature
     *
	 * @param signature the signature part of a game configuration
     * @param rawData the raw game configuration data
	 * @return true if ok
	 */
	private boolean CheckGameConfigSignature(JSONObject rawData, String signature) throws JSONException {

        // Sanity Checks
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()){
            return true;
        }

        // Keys are sorted so the signed string does not depend on JSONObject iteration order. For
        // {"b":2,"a":1} the input is "a,1,b,2".
        Iterator keys = rawData.keys();
        ArrayList<String> sortedKeys = new ArrayList<String>();
        while( keys.hasNext() ) {
            Object key = keys.next();
            sortedKeys.add((String) key);
        }

        Collections.sort(sortedKeys);

        String signatureParts = "";
        for( String key : sortedKeys) {
            signatureParts += key + ",";
            signatureParts += rawData.get(key) + ",";
        }

        // Removes the trailing comma; an empty object signs the empty string.
        if( signatureParts.length() > 0) {
            signatureParts = signatureParts.substring(0, signatureParts.length() - 1);
        }

        String serverChecksum = this.generateChecksum(signatureParts);
        // The comparison ignores case, so the server may send the checksum in either hex case. A
        // null signature always fails unless checksums are skipped.
        if (signature == null || !signature.equalsIgnoreCase(serverChecksum)) {
            EconomyLog.w(LOG_TAG, "Could not parse game config.  Incorrect Signature");
            return false;
        }

        return true;
    }
	
	/**
	 * Singleton object.
	 * @return instance of LocalStorage
	 */
	public static LocalStorage getInstance() {
		// Double-checked locking on the static lock; because mInstance is not volatile, a reader
		// on another thread may not see the instance published safely.
		if (mInstance == null) {
			storageLock.lock();
			try {
				if (mInstance == null) {

					mInstance = new LocalStorage();
				}

			} finally {
				storageLock.unlock();
			}
		}
		return mInstance;
	}

	/**
	 * Retrieve JSON data from a file in the assets directory
	 * @param fileName
	 * @return parsed JSONObject
	 */
	private JSONObject getJsonFromFile(String fileName) {
		JSONObject catalogJSON = null;
		try {
			// Load the JSON file.
			BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(fileName), "UTF-8"), 8);

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			String data = sb.toString();
			catalogJSON = new JSONObject(data);
			EconomyLog.i(LOG_TAG, "Loaded " + fileName);
		} catch (IOException e) {
			EconomyLog.i(LOG_TAG, "Failed to load offline catalog data (it likely doesnt exist): " + e.getLocalizedMessage());
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Failed to load offline catalog json: " + e.getLocalizedMessage());
		}
		return catalogJSON;
	}
	
	/**
	 * Parse JSON of player data.
	 *
	 * @param jsonData JSON representation of the player data
	 * @return the parsed player data
	 */
	public PlayerData parsePlayerData(JSONObject jsonData) {
		PlayerData playerData = null;

		if (jsonData == null) {
			EconomyLog.w(LOG_TAG, "Unable to parse player data because it is null");
			return playerData;
		}

		EconomyLog.d(LOG_TAG, "Parsing player data: " + jsonData);
		// retrieve values from jsonData
		try {
			// Any missing required key throws JSONException, which is logged, and the method
			// returns null. The track defaults to -1 (unknown) and the real transaction count to
			// 0.
			List<Long> balances = this.parseBalances(jsonData.getJSONArray("balance"));
			// Real-spend balances are parsed but stored only through the setPlayerData path; the
			// PlayerData constructor shown here takes them as realBalances.
			List<Long> realBalances = this.parseBalances(jsonData.getJSONArray("real_balance"));
			Map<String, Integer> inventory = this.parseInventory(jsonData.getJSONObject("inventory"));
			List<Cohort> activeCohorts = this.parseCohorts(jsonData.getJSONObject("active_cohorts"));
			Map<String, Date> inventoryExpiries = this.parseInventoryExpiries(jsonData.getJSONObject("inventory_expiries"));
			Map<String, String> stats = this.parseStats(jsonData.getJSONObject("stats"));
			String balanceSignature = jsonData.getString("balance_signature");
			String inventorySignature = jsonData.getString("inventory_signature");
			String inventoryExpiriesSignature = jsonData.getString("inventory_expiries_signature");
			String zid = jsonData.getString("zid");
			int track = jsonData.optInt("track", -1);
			int realTransactionCount = jsonData.optInt("real_transaction_count");
			String updatedAt = jsonData.optString("updated_at");

			playerData = new PlayerData(balances, realBalances, inventory, activeCohorts, inventoryExpiries,
					balanceSignature, inventorySignature, inventoryExpiriesSignature, zid, track, stats);
			playerData.setRealTransactionCount(realTransactionCount);
			playerData.setUpdatedAt(updatedAt);
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Failed to parse player data " + e);
		}
		return playerData;
	}

	/**
	 * Parse JSON of currencies array.
	 *
	 * @param jsonData
	 * @return the parsed currencies
	 */
	public List<Currency> parseCurrency(JSONObject jsonData) throws JSONException {
		JSONArray jsonCodes = jsonData.getJSONArray("codes");
		JSONArray jsonSingularNames = jsonData.getJSONArray("singular_names");
		JSONArray jsonPluralNames = jsonData.getJSONArray("plural_names");
		int numberOfVirtualCurrencies = jsonData.getInt("number_of_virtual_currencies");

		List<Currency> currencies = new ArrayList<Currency>(10);
		// The count comes from number_of_virtual_currencies, not from the array lengths, so
		// shorter arrays throw JSONException. Currency i matches balance index i in setBalances.
		for (int i = 0; i < numberOfVirtualCurrencies; i++) {
			String code = jsonCodes.getString(i);
			String singularName = jsonSingularNames.getString(i);
			String pluralName = jsonPluralNames.getString(i);
			currencies.add(i, new Currency(code, singularName, pluralName));
		}
		return currencies;
	}

	/**
	 * Parse JSON of game configuration.
	 *
	 * @param jsonData JSON representation of the game configuration
	 * @return the parsed game configuration object
	 */
	public GameConfigData parseGameConfigData(JSONObject jsonData) throws JSONException {
		return new GameConfigData(jsonData.getJSONObject("game_config"),
				jsonData.getString("game_config_signature"));
	}

	/**
	 * Game Config Data Signature Check
     *
	 * @param gameConfigData the game config data to check the signatures of
	 * @return true if we pass the signature checks
	 */
	public boolean CheckGameConfigDataSignature(GameConfigData gameConfigData) {
		boolean allChecksPassed = true;

		try {
			if (!CheckGameConfigSignature(gameConfigData.getRawData(), gameConfigData.getGameConfigSignature())) {
				allChecksPassed = false;
			}
		} catch (JSONException e) {
			allChecksPassed = false;
		}

		if (!allChecksPassed) {
			EconomyLog.w(LOG_TAG, "FAILED GAME CONFIG DATA SIGNATURE CHECK: " + gameConfigData);
		}

		return allChecksPassed;
	}

	/**
	 * Generate signature by String and the client receipt key.
	 *
	 * @param datastring
	 * @return generated signature
	 */
	private String generateChecksum(String datastring) {
		String checksum = SignatureGenerator.generate(datastring, EconomyConfiguration.sharedConfiguration().getClientReceiptKey());
		EconomyLog.d(LOG_TAG, "Checksum was generated. checksum=" + checksum);
		return checksum;
	}

	/**
	 * Parses player balances from jsonData.
	 *
	 * @param jsonData JSON representation of the balances(Array)
	 * @return parsed balances
	 */
	private List<Long> parseBalances(JSONArray jsonData) {
		List<Long> balances = new ArrayList<Long>();
		for (int i = 0; i < jsonData.length(); i++) {
			// optLong gives 0 for any entry that is not numeric instead of failing the whole
			// parse.
			Long v = jsonData.optLong(i);
			balances.add(v);
		}
		return balances;
	}

	/**
	 * Returns true if we pass the balance checks
	 *
	 * @param balances
	 * @param balanceSignature
	 * @return true if we pass the balance checks
	 */
	private boolean checkBalanceSignature(List<Long> balances, String balanceSignature) {
		// Sanity Checks
		if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
			return true;
		}

		// The balances are signed in server array order, joined with commas, for example [100, 5]
		// gives "100,5".
		String balanceSignatureParts = TextUtils.join(",", balances.toArray());
		String serverChecksum = generateChecksum(balanceSignatureParts);
		if (balanceSignature == null || !balanceSignature.equalsIgnoreCase(serverChecksum)) {
			EconomyLog.w(LOG_TAG, "Could not parse Balances.  Incorrect Signature");
			return false;
		}
		return true;
	}

	/**
	 * Parse JSON of inventory Array.
	 *
	 * @param jsonData JSON Array representation of the inventories(Array)
	 * @return the parsed inventory
	 */
	private Map<String, Integer> parseInventory(JSONObject jsonData) throws JSONException {

		Map<String, Integer> inventory = new HashMap<String, Integer>();
		Iterator iterator = jsonData.keys();
		while(iterator.hasNext()) {
			String key = (String) iterator.next();
			int value = jsonData.getInt(key);
			inventory.put(key, value);
		}
		return inventory;
	}

	/**
	 * Check signature of Inventory object parsed from jsonData
	 *
	 * @param inventory playerdata's inventory
	 * @param signature playerdata's signature
	 * @return true if we pass the signature check.
	 */
	private boolean checkInventorySignature(Map<String, Integer> inventory, String signature) {
		// Sanity Check

		if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
			return true;
		}

		// Inventory is signed as sorted "code,count" pairs, for example {"b":2,"a":1} gives
		// "a,1,b,2".
		ArrayList<String> inventoryKeys = new ArrayList<String>(inventory.keySet());

		// Sort the keys
		Collections.sort(inventoryKeys);

		// Accumulate the sorted inventory
		String inventorySignatureParts = "";
		for (String key : inventoryKeys) {
			inventorySignatureParts += key + ",";
			inventorySignatureParts += String.valueOf(inventory.get(key)) + ",";
		}

		if (inventorySignatureParts.length() > 0) {
			inventorySignatureParts = inventorySignatureParts.substring(0, inventorySignatureParts.length() - 1);
		}

		String serverChecksum = this.generateChecksum(inventorySignatureParts);

		if (signature == null || !signature.equalsIgnoreCase(serverChecksum)) {
			EconomyLog.w(LOG_TAG, "Could not parse Inventory.  Incorrect Signature");
			return false;
		}

		return true;
	}

	/**
	 * Parse JSON to get cohorts array. Each cohort object contains its key and value
     *
	 * @param jsonData json information represents a cohort, name and value
	 * @return the parsed cohorts
	 */
	private List<Cohort> parseCohorts(JSONObject jsonData) throws JSONException {
		List<Cohort> cohorts = new ArrayList<Cohort>();
		Iterator iterator = jsonData.keys();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = jsonData.getString(key);
			cohorts.add(new Cohort(key, value));
		}
		return cohorts;
	}
	
	/**
	 * Parse JSON to get a real money purchase.
	 *
	 * @param jsonData JSON represent a real money purchase
	 * @return the parsed real money purchase(transaction)
	 */
	public static RealMoneyPurchase parseRealMoneyPurchase(JSONObject jsonData) throws JSONException {
		RealMoneyPurchase realMoneyPurchase = null;
		String itemCode = jsonData.getString("item_code");
		final Date occurredAt = DateUtils.dateFromISO8601(jsonData.getString("occurred_at"));
		String transactionIdentifier = jsonData.getString("transaction_identifier");
		String trackingID = jsonData.has("tracking_id") ? jsonData.getString("tracking_id") : null;
		Price totalPrice = new Price(Double.parseDouble(jsonData.getString("total_price_amount")), jsonData.getString("total_price_currency_code"), true);
		Price localizedTotalPrice = new Price(Double.parseDouble(jsonData.getString("localized_total_price_amount")), jsonData.getString("localized_total_price_currency_code"), true);
		realMoneyPurchase = new RealMoneyPurchase(itemCode, null, null, null, 0, occurredAt,
                transactionIdentifier, null, false, null, totalPrice, localizedTotalPrice, null, null, null, null, null, null, trackingID);
		return realMoneyPurchase;
	}


	/**
	 * Parse JSON to get all of the store stats array.
	 *
	 * @param jsonData JSON represent a store stats
	 * @return the parsed stats that have been parsed are in keyvalue pairs 
	 */

	private Map<String, String> parseStats(JSONObject jsonData) throws JSONException {
	    Map<String, String> stats = new HashMap<String, String>();
		Iterator iterator = jsonData.keys();
		while(iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = jsonData.getString(key);
			stats.put(key, value);
		}
		return stats;
	}
    /**
     * Parses inventory expiry data from jsonData.
     *
     * @param jsonData JSON representation of the inventory expiries
     * @return the parsed inventory expiries
     */
    private Map<String, Date> parseInventoryExpiries(JSONObject jsonData) throws JSONException {
        Map<String, Date> inventoryExpiries = new HashMap<String, Date>();
        Iterator iterator = jsonData.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Date value = DateUtils.dateFromISO8601(jsonData.getString(key));
            inventoryExpiries.put(key, value);
        }
        return inventoryExpiries;
    }

	/**
	 * Check signature of the player's inventory expiries.
	 */
	private boolean checkInventoryExpiriesSignature(Map<String, Date> inventoryExpiries, String signature) {
		// Sanity Check

		if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
			return true;
		}

		ArrayList<String> inventoryExpiryKeys = new ArrayList<String>(inventoryExpiries.keySet());

		// Sort the keys
		Collections.sort(inventoryExpiryKeys);

		// Accumulate the sorted inventory expiry object
		String inventoryExpiriesSignatureParts = "";
		for (String key : inventoryExpiryKeys) {
			inventoryExpiriesSignatureParts += key + ",";
			// Expiry dates are re-serialised with dateToISO8601, so the signature matches only if
			// that format equals the one the server signed.
			inventoryExpiriesSignatureParts += DateUtils.dateToISO8601(inventoryExpiries.get(key)) + ",";
		}

		if (inventoryExpiriesSignatureParts.length() > 0) {
			inventoryExpiriesSignatureParts = inventoryExpiriesSignatureParts.substring(0, inventoryExpiriesSignatureParts.length() - 1);
		}

		String serverChecksum = this.generateChecksum(inventoryExpiriesSignatureParts);

		if (signature == null || !signature.equalsIgnoreCase(serverChecksum)) {
			EconomyLog.w(LOG_TAG, "Could not parse Inventory Expiries.  Incorrect Signature");
			return false;
		}

		return true;
	}


	/**
	 * Method to check all of the signatures (balance, inventory, inventory expiries).
	 *
	 * @param playerData information of a player (balance, inventory, inventory expiries).
	 * @return boolean value depends on the comparison of two checksums
	 */


	public boolean checkPlayerDataSignatures(PlayerData playerData) {
		// Checks short-circuit, so after the first failure the remaining signatures are not
		// computed.
		boolean allChecksPassed = this.checkBalanceSignature(playerData.getBalances(), playerData.getBalanceSignature())
				&& this.checkInventorySignature(playerData.getInventory(), playerData.getInventorySignature())
				&& this.checkInventoryExpiriesSignature(playerData.getInventoryExpiries(), playerData.getInventoryExpiriesSignature());

		if (!allChecksPassed) {
			EconomyLog.w(LOG_TAG, "FAILED PLAYER DATA SIGNATURE CHECK: " + playerData);
		}

		return allChecksPassed;
	}

	/**
	 * Method to add a tracking event to the queue
	 *
	 * @param event
	 * @return if add TrackingEvent successfully
	 */
	public boolean addEventToQueue(TrackingEvent event) {
		return mEventTrackingDataHome.addEventToQueue(event);
	}
	
	/**
	 * Method to delete the given events from the queue.
	 *
	 * @param events
	 * @return if delete TrackingEvent in queue table successfully
	 */
	public boolean removeAllEvents(List<TrackingEvent> events) {
		return mEventTrackingDataHome.deleteEventsInQueue(events);
	}

	/**
	 * Method to update an event in the queue
	 *
	 * @param event
	 * @return if the event was updated
	 */
	public boolean updateEventInQueue(TrackingEvent event) {
		return mEventTrackingDataHome.updateEventInQueue(event);
	}

	/**
	 * Method to call the adapter to get all pending events from events queue.
	 *
	 * @return list of all pending events
	 */
	public List<TrackingEvent> getEvents() {
		return mEventTrackingDataHome.getEvents();
	}

	/**
	 * Method to get all of valid events stored in events queue.
	 *
	 * @return list of all events
	 */
	public List<TrackingEvent> getAllEvents() {
		return mEventTrackingDataHome.getAllEventsInQueue();
	}

	/**
	 * Method to check if a transaction is being processed or not
	 *
	 * @param transactionIdentifier
	 * @return if a transaction with given identifier already in transaction queue table or not
	 */
	public boolean isTransactionIdentifierDistinct(String transactionIdentifier) {
		return mTransactionHistoryDataHome.isTransactionIdentifierDistinct(transactionIdentifier);
	}

	/**
	 * Method to add a transaction's information to Transaction history table
	 *
	 * @param record
	 * @return if transaction be added successfully
	 */
	public boolean addTransactionRecord(TransactionRecord record) {
		return mTransactionHistoryDataHome.addTransactionRecord(record);
	}

	/**
	 * Method to get a transaction information from transaction history table by a given identifier
	 *
	 * @param transactionIdentifier used to identify a transaction in queue to get and return
	 * @return null, or the TransactionRecord found.
	 */
	public TransactionRecord getTransactionRecord(String transactionIdentifier) {
		return mTransactionHistoryDataHome.getTransactionRecord(transactionIdentifier);
	}

	/**
	 * Method to delete a transaction by a transaction identifier.
	 *
	 * @param transactionIdentifier
	 * @return if the transaction was deleted
	 */
	public boolean deleteTransactionRecord(String transactionIdentifier) {
		return mTransactionHistoryDataHome.deleteTransactionRecord(transactionIdentifier);
	}

	/**
	 * Method to add a transaction distinct identifier to transaction queue table.
	 *
	 * @param transactionIdentifier
	 * @return True if insert succeeded, else false
	 */
	public boolean insertDistinctTransactionIdentifier(String transactionIdentifier) {
		return mTransactionHistoryDataHome.insertDistinctTransactionIdentifier(transactionIdentifier);
	}

	/**
	 * Method to get all of the real money transactions( pending, incurred, etc)  stored in transaction history table
	 *
	 * @return list of real money transactions
	 */
	public List<TransactionRecord> getAllRealTransactionRecords() {
		return getAllTransactionRecords();
	}

	/**
	 * Method to get all of the virtual currency transactions( pending, incurred, etc)  stored in transaction history table
	 *
	 * @return list of virtual currency transactions
	 */
	public List<TransactionRecord> getAllVirtualTransactionRecords() {
		return getAllTransactionRecords();
	}

	/**
	 * Method to get all of the transactions with status = complete, pending, incurred, etc
	 *
	 * @return list of all transaction records
	 */
	public List<TransactionRecord> getAllTransactionRecords() {
		return mTransactionHistoryDataHome.getAllTransactionRecords();
	}

	/**
	 * Method to get all of the transactions with the given status
	 *
	 * @return list of all transaction records with a given status
	 */
	public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status status) {
		return mTransactionHistoryDataHome.getAllTransactionRecords(status);
	}

	/**
	 * Method to call adapter function to add an item purchase to the queue table
	 *
	 * @param transactionIdentifier
	 * @param itemCode
	 * @param itemVariantCode
	 * @param additionalProperties
	 * @param eventTrackingIdentifier
	 * @return true if success, or false
	 */
	public boolean addItemPurchaseInfo(String transactionIdentifier, String itemCode,
                                       String itemVariantCode, JSONObject additionalProperties, String eventTrackingIdentifier) {
		return mTransactionHistoryDataHome.addItemPurchaseToQueueTable(transactionIdentifier, itemCode,
                itemVariantCode, additionalProperties, eventTrackingIdentifier);
	}

	/**
	 * Method to check that an item purchase is in the queue table, so it can be sent again
	 *
	 * @param transactionIdentifier
	 * @return true if the queue table holds the item purchase
	 */
	public boolean moveItemPurchaseInfoToQueue(String transactionIdentifier) {
		return mTransactionHistoryDataHome.hasItemPurchaseInQueueTable(transactionIdentifier);
	}

	/**
	 * Returns the in-memory copy of the stored data.
	 */
	public InMemoryCache getInMemoryCache() {
		return mInMemoryCache;
	}

	/**
	 * Method to delete an item purchase's information from the queue table.
	 *
	 * @param transactionIdentifier
	 * @return false or true
	 */
	public boolean deleteItemPurchaseInfo(String transactionIdentifier) {
		return  mTransactionHistoryDataHome.deleteItemPurchaseFromQueueTable(transactionIdentifier);
	}

	/**
	 * Method to get the additional properties of an item purchase from the queue table
	 *
	 * @param transactionIdentifier
	 * @return additional properties of the item purchase
	 */
	public JSONObject getItemPurchaseAdditionalProperties(String transactionIdentifier) {
		return mTransactionHistoryDataHome.getAdditionalPropertiesFromQueueTable(transactionIdentifier);
	}

	/**
	 * Method to get an item purchase's variant code from the queue table
	 *
	 * @param transactionIdentifier
	 * @return item variant code
	 */
	public String getItemPurchaseVariantCode(String transactionIdentifier) {
		return  mTransactionHistoryDataHome.getItemVariantCodeFromQueueTable(transactionIdentifier);
	}

	/**
	 * Method to add an account adjustment to a transaction
	 *
	 * @param adjustment
	 * @param transactionIdentifier
	 * @return if the adjustment was added
	 */
	public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionIdentifier) {
		return mTransactionHistoryDataHome.addAdjustmentToTransaction(adjustment, transactionIdentifier);
	}

	/**
	 * Method to get event tracking identifier from queue table in local SQLite db
	 *
	 * @param transactionIdentifier
	 * @return event tracking identifier
	 */
	public String getEventTrackingIdentifierFromQueueTable(String transactionIdentifier) {
	    return mTransactionHistoryDataHome.getEventTrackingIdentifierFromQueueTable(transactionIdentifier);
	}

	/**
	 * Method to update a transaction's economy digest
	 *
	 * @param transactionIdentifier
	 * @param economyDigest
	 * @return if the digest was updated
	 */
	public boolean updateTransactionEconomyDigest(String transactionIdentifier, String economyDigest) {
		return mTransactionHistoryDataHome.updateTransactionEconomyDigest(transactionIdentifier, economyDigest);
	}

	/**
	 * Method to update transaction status (string) and time in local SQLite db
	 *
	 * @param transactionIdentifier
	 * @param statusValue
	 * @return if the status was updated
	 */
	public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status statusValue) {
		return mTransactionHistoryDataHome.updateTransactionStatus(transactionIdentifier, statusValue);
	}

	/**
	 * Method to update all incurred transactions status (string) and time in local SQLite db
	 *
	 * @param status
	 * @return boolean: if update successfully
	 */
	public boolean updateIncurredTransactionsStatus(int status) {
		return mTransactionHistoryDataHome.updateIncurredTransactionsStatus(status);
	}

	/**
	 * Method to update all incurred transactions' track
	 *
	 * @param track
	 * @param newTrack
	 * @return if the tracks were updated
	 */
	public boolean updateIncurredTransactionsTrack(int track, int newTrack) {
		return mTransactionHistoryDataHome.updateIncurredTransactionsTrack(track, newTrack);
	}

	/**
	 * Function to remove all of the finished virtual transactions
	 *
	 */
	public void removeAllFinishedVirtualTransactions() {
		mTransactionHistoryDataHome.removeAllFinishedVirtualTransactions();
	}

	/**
	 * Method to get the highest incurred checkpoint from the transaction history
	 *
	 * @return the highest incurred checkpoint
	 */
	public int getHighestIncurredCheckpoint() {
		return mTransactionHistoryDataHome.getHighestIncurredCheckpoint();
	}
	
	/**
	 * Method to update the player messages of a player.
	 *
	 * @param playerData
	 * @return if updated player messages successfully
	 */
	public boolean updatePlayerMessages(JSONObject playerData) {
		boolean success = true;
		JSONObject playerMessagesJSON = playerData.optJSONObject("player_messages");
		if (playerMessagesJSON != null) {
			try {
				success = this.storePlayerMessages(playerMessagesJSON);
			} catch (Exception e) {
				EconomyLog.e(LOG_TAG, "Could not parse player transfers!", e);
			}
		}
		return success;
	}

	/**
	 * Method to acknowledge a player message and refresh the cached player messages
	 *
	 * @param code
	 * @return if the message was acknowledged
	 */
	public boolean acknowledgePlayerMessage(String code) {
	    boolean success = mPlayerMessageDataHome.acknowledgePlayerMessage(code);
        if (success) {
            mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
        }
        return success;
	}
	
	/**
	 * Method to set a new balance for each player and store user account data.
	 *
	 * @param currencyBalances an arraylist of player virtual currency balances
	 * @return if the balances were stored
	 */
    public boolean setBalances(List<Long> currencyBalances) {
	    Map<String, Long> balanceMap = new HashMap<String, Long>(10);
	    List<Currency> currencies = this.mInMemoryCache.getCurrencies();
	    for (int i = 0; i < currencyBalances.size(); i++) {
	        long balance = currencyBalances.get(i);
	        // Balances map to currency codes by position; entries beyond the cached currency list,
	        // or any balance when currencies are not loaded yet, are dropped.
	        if (currencies != null && i >= 0 && i < currencies.size()) {
	            Currency currency = currencies.get(i);
	            String currencyCode = currency.getCode();
		        balanceMap.put(currencyCode, balance);
	        }
	    }
	    return setBalances(balanceMap);
	}

	/**
	 * Method to set a new balance for a player
	 *
	 * @param balances map that store new virtual currency balances of a player with its currency code
	 * @return if the balances were stored
	 */
    public boolean setBalances(Map<String, Long> balances) {
        // The cache is updated before the database, so a failed database write leaves the cache
        // ahead of storage.
        mInMemoryCache.setBalances(balances);
        return mUserAccountDataHome.setBalances(balances);
    }

    /**
     * Method to set a new non free to play balance for each player and store user account data.
     */
    public boolean setBalancesFromRealSpend(List<Long> currencyBalances) {
        Map<String, Long> balanceMap = new HashMap<String, Long>(10);
        List<Currency> currencies = this.mInMemoryCache.getCurrencies();
        for (int i = 0; i < currencyBalances.size(); i++) {
            long balance = currencyBalances.get(i);
            // Same positional mapping as setBalances: balances without a matching cached currency
            // are dropped.
            if (currencies != null && i >= 0 && i < currencies.size()) {
                Currency currency = currencies.get(i);
                String currencyCode = currency.getCode();
                balanceMap.put(currencyCode, balance);
            }
        }
        return setBalancesFromRealSpend(balanceMap);
    }

    /**
     * Method to set non free to play balances for a player
     *
     * @param balances
     * @return if the balances were stored
     */
    public boolean setBalancesFromRealSpend(Map<String, Long> balances) {
        mInMemoryCache.setBalancesFromRealSpend(balances);
        return mUserAccountDataHome.setBalancesFromRealSpend(balances);
    }
	
	/**
	 * Method to set the inventory for  a player
	 *
	 * @param inventory
	 * @return if the inventory was stored
	 */
	public boolean setInventory(Map<String, Integer> inventory) {
		mInMemoryCache.setInventory(inventory);
		return mUserAccountDataHome.setInventory(inventory);
	}

	/**
	 * Method to set inventory expiries for a player
	 *
	 * @param inventoryExpiries
	 * @return if the inventory expiries were stored
	 */
	public boolean setInventoryExpiries(Map<String, Date> inventoryExpiries) {
		mInMemoryCache.setInventoryExpiries(inventoryExpiries);
		return mUserAccountDataHome.setInventoryExpiries(inventoryExpiries);
	}

	/**
	 * Method to set player's stats
	 *
	 * @param stats
	 * @return if the stats were stored
	 */
	public boolean setStats(Map<String, String> stats) {
		mInMemoryCache.setStats(stats);
		return mUserAccountDataHome.setStats(stats);
	}
	
	/**
	 * Method to get player's stats
	 *
	 * @param key string is the key to identify a stat value in database
	 * @return string represent the value of stat
	 */
	public String getStat(String key) {
		Map<String, String> stats = getStats();
		return stats.get(key);
	}
	
	public BigDecimal getBigDecimalStat(String key, BigDecimal defaultValue) {
		BigDecimal value = defaultValue;
	    try {
			// A missing key, null value or unparseable number all return defaultValue. Reads the
			// cached stats, unlike getStat, which reads the database.
			String strValue = mInMemoryCache.getStats().get(key).toString();
			value = new BigDecimal(strValue);
		} catch (Exception e) {
			return value;
		}
	    return value;
	}
	
	public long getLongStat(String key, long defaultValue) {
		long value = defaultValue;
		try {
			String strValue = mInMemoryCache.getStats().get(key).toString();
			Long longValue = Long.valueOf(strValue);
			if (longValue != null) {
				value = longValue.longValue();
			}
		} catch (Exception e) {
			return value;
		}
		return value;
	}
	
	/**
	 * Method to get the stat of player
	 *
	 * @return stats
	 */
	public Map<String, String> getStats() {
	    return mUserAccountDataHome.getStats();
	}

	/**
	 * Method to apply virtual currency adjustments
	 *
	 * @param adjustmentRecord
	 * @return true if success
	 */
	public boolean applyAccountAdjustmentRecord(AccountAdjustmentRecord adjustmentRecord) {
		return mUserAccountDataHome.processAccountAdjustment(adjustmentRecord);
	}

	/**
	 * Method to apply transaction records
	 *
	 * @param transactionRecord TransactionRecord to be applied, verified if necessary
	 * @param force  Force the application of this record, even if the signature fails
	 * @return true if success
	 */
	public boolean applyTransactionRecord(TransactionRecord transactionRecord, boolean force) {
		return mUserAccountDataHome.processTransactionRecord(transactionRecord, force);
	}

	/**
	 * Method to store a player's data, including track number and zid
	 *
	 * @param playerData
	 */
	public boolean setPlayerData(PlayerData playerData) {
		return setPlayerData(playerData, false);
	}

	/**
	 * Method to store a player's data; unless restoring, also the track number and zid
	 *
	 * @param playerData
     * @param isRestore
	 */
	public boolean setPlayerData(PlayerData playerData, boolean isRestore) {
		// Shares the static lock with getInstance and the counter file methods, so player writes
		// never interleave with counter writes. The early stale return still unlocks through
		// finally.
		storageLock.lock();
		boolean allWritesSucceeded = true;
		try {
			String storedUpdatedAtTime = EconomyConfiguration.getInstance().getPlayerUpdatedAtTime();
			Date storedDate = DateUtils.dateFromISO8601(storedUpdatedAtTime);
			Date newDate = DateUtils.dateFromISO8601(playerData.getUpdatedAt());

			// If the new date is before the old date, don't update anything.
			if (newDate != null && storedDate != null && newDate.before(storedDate)) {
				EconomyLog.w(LOG_TAG, "Trying to update to stale player. Not going to update! old=" + storedDate + ", new=" + newDate);
				return allWritesSucceeded;
			}

			// The timestamp is recorded before the writes, so it advances even if a later write
			// fails.
			setPlayerTimestamp(playerData.getUpdatedAt());
			// Stops at the first write that fails
			allWritesSucceeded = setBalances(playerData.getBalances())
					&& setBalancesFromRealSpend(playerData.getBalancesFromRealSpend())
					&& setInventory(playerData.getInventory())
					&& setInventoryExpiries(playerData.getInventoryExpiries())
					&& setCohorts(playerData.getCohorts())
					&& setStats(playerData.getStats());
			// A restore keeps the locally stored zid and track and only replaces balances,
			// inventory, cohorts and stats.
			if (!isRestore) {
			    setServerZid(playerData.getZid());
		        setTrack(playerData.getTrack());
			}
		} finally {
			storageLock.unlock();
		}
		return allWritesSucceeded;
	}

	/**
	 * Method to set a new timestamp
	 *
	 * @param timestamp
	 */
	public void setCatalogTimestamp(String timestamp) {
		setTimestamps(timestamp, EconomyConfiguration.getInstance().getLastGoodsFetchDate(), EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
	}

	/**
	 * Method to set cohorts
	 *
	 * @param cohorts
	 */
	public boolean setCohorts(List<Cohort> cohorts) {
		mInMemoryCache.setCohorts(cohorts);
		return mUserAccountDataHome.setCohorts(cohorts);
	}

	/**
	 * Method to set currencies
	 *
	 * @param currencies
	 */
	public boolean setCurrencies(List<Currency> currencies) {
		EconomyLog.i(LOG_TAG, "Setting currencies to " + currencies);
		EconomyLog.i(LOG_TAG, "Setting currency size to " + currencies.size());
		mInMemoryCache.setCurrencies(currencies);
		return mConfigurationDataHome.setCurrencies(currencies);
	}

	/**
	 * Method to set currencies
	 *
	 * @return true if there are no currencies, else whether they were stored
	 */
	public boolean setCurrencyConfig(List<Currency> currencies) {
		// Null means the config carried no currencies, which is treated as success without
		// changing anything.
		if (currencies != null) {
			return setCurrencies(currencies);
		} else {
			return true;
		}
	}

	/**
	 * Method to set goods timestamp
	 *
	 * @param timestamp
	 */
	public void setGoodsTimestamp(String timestamp) {
		setTimestamps(EconomyConfiguration.getInstance().getLastCatalogFetchDate(), timestamp, EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
	}

	/**
	 * Method to set player timestamp
	 *
	 * @param timestamp
	 */
	public void setPlayerTimestamp(String timestamp) {
		setTimestamps(EconomyConfiguration.getInstance().getLastCatalogFetchDate(), EconomyConfiguration.getInstance().getLastGoodsFetchDate(), timestamp);
	}

	/**
	 * Method to set the catalog, goods and player timestamps and persist them if they changed
	 *
	 * @param catalogTs
	 * @param timestamp goods timestamp
	 * @param playerTs
	 */

	private void setTimestamps(String catalogTs, String timestamp, String playerTs) {
		// Nulls become empty strings so the comparison and the written file never contain "null";
		// an empty catalog or goods timestamp later forces a complete update.
		if (catalogTs == null) {
			catalogTs = "";
		}
		if (timestamp == null) {
			timestamp = "";
		}
		if (playerTs == null) {
			playerTs = "";
		}
		String currentCatalogTs = EconomyConfiguration.getInstance().getLastCatalogFetchDate();
		String currentGoodsTs = EconomyConfiguration.getInstance().getLastGoodsFetchDate();
		String currentPlayerTs = EconomyConfiguration.getInstance().getPlayerUpdatedAtTime();

		// All three values are rewritten together whenever any one differs. The file format is
		// "catalog~goods~player", matching the indices read by loadTimestamps.
		if (!catalogTs.equals(currentCatalogTs) ||
				!timestamp.equals(currentGoodsTs) ||
				!playerTs.equals(currentPlayerTs)) {
			EconomyConfiguration.getInstance().setLastCatalogFetchDate(catalogTs);
			EconomyConfiguration.getInstance().setLastGoodsFetchDate(timestamp);
			EconomyConfiguration.getInstance().setPlayerUpdatedAtTime(playerTs);
			FileUtils.writeToFile("Timestamps.txt", catalogTs + "~" + timestamp + "~" + playerTs, mContext);
		}
	}


	/**
	 * Method to set timestamp
	 *
	 * @param timestamp
	 * @param index
	 */
	@Deprecated
	public void setTimestamps(String timestamp, int index) {
		// Legacy two-field format "catalog~goods" with no player timestamp. An empty timestamp
		// only has an effect with BOTH_TIMESTAMPS; note that BOTH_TIMESTAMPS and
		// PLAYER_TIMESTAMP_INDEX share the value 2.
		if (timestamp == null || timestamp.length() == 0) { // An empty timestamp with BOTH_TIMESTAMPS clears both timestamps.
			if (index == BOTH_TIMESTAMPS) {
				EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate("");
				EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate("");
				FileUtils.writeToFile("Timestamps.txt", "~", mContext);
			}
		} else if (index == CATALOG_TIMESTAMP && !timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate())) {
			EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(timestamp);
			String timestamps = timestamp + "~" + EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate();
			FileUtils.writeToFile("Timestamps.txt", timestamps, mContext);
		} else if ((index == GOODS_TIMESTAMP) && !timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate())) {
			EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(timestamp);
			String timestamps = EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate() + "~" + timestamp;
			FileUtils.writeToFile("Timestamps.txt", timestamps, mContext);
		}
	}

	/**
	 * Method to load timestamps from previous states and set to current timestamps (Catalog,Goods)
	 */
	public void loadTimestamps() {
		String timestampStr = FileUtils.readFromFile("Timestamps.txt", mContext);

		// A length of 0 or 1 covers a missing file and the "~" written when both legacy timestamps
		// are cleared.
		if (timestampStr == null || timestampStr.length() <= 1) {
			EconomyLog.w(LOG_TAG, "No timestamps found");
			return;
		}

		// String.split drops trailing empty strings, so "a~~" yields only one element and is
		// rejected below, while "~b" yields an empty catalog timestamp and "b".
		List<String> timestamps = Arrays.asList(timestampStr.split("~"));

		if (timestamps.size() < 2) {
			EconomyLog.i(LOG_TAG, "No valid timestamps found");
			return;
		}

		String catalogTS = timestamps.get(CATALOG_TIMESTAMP_INDEX);
		String goodsTS = timestamps.get(GOODS_TIMESTAMP_INDEX);
		EconomyLog.i(LOG_TAG, "Catalog Timestamp: " + catalogTS);
		EconomyLog.i(LOG_TAG, "Goods Timestamp: " + goodsTS);
		EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(catalogTS);
		EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(goodsTS);
		// The player timestamp is optional so that files written in the two-field legacy format
		// still load.
		if (timestamps.size() >= 3) {
			String playerTS =  timestamps.get(PLAYER_TIMESTAMP_INDEX);
			EconomyLog.i(LOG_TAG, "Player Timestamp: " + playerTS);
			EconomyConfiguration.getInstance().setPlayerUpdatedAtTime(playerTS);
		}
	}

	/**
	 * Method to get the player's track
	 *
	 * @return track
	 */
	public int getTrack() {
		// -1 means not yet loaded; an unreadable or non-numeric track file keeps -1 and the file
		// is read again on the next call.
		if (mTrack == -1) {
			try {
				mTrack = Integer.parseInt(FileUtils.readFromFile("track.txt", mContext));
			} catch (NumberFormatException e) {
				return mTrack;
			}
		}

		return mTrack;
	}

	/**
	 * Method to set a new track for the player
	 *
	 * @param track
	 */
	public void setTrack(int track) {
		// -1 marks the track as unknown, so the first set always writes the file even when the
		// value matches; later sets write only on change.
		if ((mTrack == -1) || (mTrack != track)) {
			FileUtils.writeToFile("track.txt", String.valueOf(track), mContext);
		}
		mTrack = track;
	}

	/**
	 * Method to get the server zid
	 *
	 * @return zid
	 */
	public String getServerZid() {
		if (mServerZid == null) {
			mServerZid = FileUtils.readFromFile("ServerZid.txt", mContext);
		}

		// An empty string on disk is how wipeAll records "no zid", so it is reported as null to
		// callers.
		if (mServerZid != null && mServerZid.length() == 0) {
			mServerZid = null;
		}

		return mServerZid;
	}

	/**
	 * Method to set a new server zid
	 *
	 * @param zid
	 */
	public void setServerZid(String zid) {
		// Writes only when the value changes or nothing is cached, so repeated saves of the same
		// zid do not touch the file.
		if ((mServerZid == null) || (!mServerZid.equals(zid))) {
			FileUtils.writeToFile("ServerZid.txt", zid, mContext);
		}
		mServerZid = zid;
	}

	/**
	 * Method to set a user identification number
	 *
	 * @param loginIdentification
	 */
	public void setLoginIdentification(String loginIdentification) {
		// Writes only when the value changes or nothing is cached, so repeated saves of the same
		// identification do not touch the file.
		if ((mLoginIdentification == null) || (!mLoginIdentification.equals(loginIdentification))) {
			FileUtils.writeToFile("LoginIdentification.txt", loginIdentification, mContext);
		}
		mLoginIdentification = loginIdentification;
	}

	/**
	 * Method to get  the identification of a user
	 *
	 * @return mLoginIdentification
	 */
	public String getLoginIdentification() {
		if (mLoginIdentification == null) {
			mLoginIdentification = FileUtils.readFromFile("LoginIdentification.txt", mContext);
		}

		// An empty stored identification, as written by wipeAll, is reported as null.
		if (mLoginIdentification != null && mLoginIdentification.length() == 0) {
			mLoginIdentification = null;
		}

		return mLoginIdentification;
	}

	/**
	 * Clears the catalog and goods timestamps, keeping the player timestamp
	 */
	public void clearCatalogAndGoodsTimestamps() {
		setTimestamps(null, null, EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
	}

	/**
	 * Method to clear all timestamps
	 */
	public void clearAllTimestamps() {
		this.setTimestamps(null, null, null);
	}

	public void setServerTimeOffset(long offset) {
		// Zero doubles as the "not loaded yet" marker, so a real offset of exactly 0 is rewritten
		// to disk on every call and re-read from disk on every get.
		if ((mServerTimeOffset == 0) || (mServerTimeOffset != offset)) {
			FileUtils.writeToFile("serverTimeOffset.txt", String.valueOf(offset), mContext);
		}
		mServerTimeOffset = offset;
	}

	public long getServerTimeOffset() {
		// An offset of 0 is indistinguishable from "never loaded", so the file is read again each
		// time while the offset stays 0.
		if (mServerTimeOffset == 0) {
			try {
				// A missing or non-numeric file makes parseLong throw NumberFormatException, which
				// leaves the offset at 0.
				mServerTimeOffset = Long.parseLong(FileUtils.readFromFile("serverTimeOffset.txt", mContext));
			} catch (NumberFormatException e){
					return mServerTimeOffset;
			}

		}

		return mServerTimeOffset;
	}


	/**
	 * Load the player's counters from disk if the counters file exists.
	 *
	 * @return true if the counters file exists
	 */
	public boolean loadCountersIfPresent() throws JSONException {
	    boolean countersFileExists = FileUtils.fileExists(COUNTERS_FILE, mContext);
		if (countersFileExists){
			EconomyLog.i(LOG_TAG, "counter :: Old counters exist, will be loaded from disk (internal storage)");
			JSONObject collectionJson = new JSONObject(FileUtils.readFromFile(COUNTERS_FILE, mContext));

			Map<String, Map<String, Integer>> counterCollection = new HashMap<String, Map<String, Integer>>();
			for (Iterator<String> iter = collectionJson.keys(); iter.hasNext();) {
				String counterName = iter.next();
				Map<String, Integer> buckets = new HashMap<String, Integer>();

				JSONObject counter = collectionJson.getJSONObject(counterName);
				JSONArray array = counter.names();

				for (int i = 0; i < array.length(); i++){
					String bucketName = (String)array.get(i);
					// Casting to Integer assumes every bucket value is stored as a JSON integer; a
					// long or double value throws ClassCastException.
					int value = (Integer)counter.get(bucketName);
					buckets.put(bucketName, value);
				}
				counterCollection.put(counterName, buckets);

				EconomyLog.i(LOG_TAG, "counter :: Loaded from json string " + counterCollection.toString());
				// Called once per counter with the growing map, so the cache ends up with the
				// complete collection after the loop.
				this.mInMemoryCache.loadCountersCollectionWithMap(counterCollection);
			}
		}

		return countersFileExists;
	}
	/**
	 * Method to clear all of player's counters (counter ids, bucket ids)
	 *
	 * @return true if success
	 */
	public boolean clearCounters() {
		boolean deleteSuccess = false;
		storageLock.lock();
		try {
			deleteSuccess = FileUtils.removeFile(COUNTERS_FILE, mContext);
			mInMemoryCache.clearCountersCollection();
		} finally {
			storageLock.unlock();
		}

		return deleteSuccess;
	}

	/**
	 * Wipe all available data
	 */
	public void wipeAll() {
		this.mInMemoryCache.wipe();
		// With the databases closed the wipe is deferred to the next startup; only the in-memory
		// cache is cleared now.
		if (mUserAccountDataHome.isOpen()) {
			this.mUserAccountDataHome.setBalances(new HashMap<String, Long>());
			this.mTransactionHistoryDataHome.wipe();
			this.mEventTrackingDataHome.wipe();
			this.mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
			this.mCatalogDataHome.clearCatalog();
			this.mGoodsDataHome.clearGoods();
			this.mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
			this.setServerZid("");
			this.setTrack(-1);
			this.setLoginIdentification("");
			this.clearAllTimestamps();
			this.mWipeAllOnStartup = false;
		} else {
			this.mWipeAllOnStartup = true;
		}
	}

	/**
	 * Wipe transaction history table in local SQLite
	 */
	public void wipeTransactionHistory() {
		this.mTransactionHistoryDataHome.wipe();
	}


	/***
	 * Store counters as a file and return success
	 */
	public boolean writeCountersToDisk(JSONObject newCounters) {
		boolean writeSuccess = false;
		String jsonString = newCounters.toString();
		storageLock.lock();
		try {
			FileUtils.writeToFile(COUNTERS_FILE, jsonString, mContext);
			// Success means only that the file exists afterwards; an older file left by a failed
			// write also reports success.
			writeSuccess = FileUtils.fileExists(COUNTERS_FILE, mContext);
		} finally {
			storageLock.unlock();
		}

		return writeSuccess;
	}

	/**
	 * Method to get balance information of a player
	 *
	 * @return mUserAccountDataHome.getBalances()
	 */
	public Map<String, Long> getBalances() {
		return mUserAccountDataHome.getBalances();
	}

	/**
	 * Get non free to play balances from the local database
	 */
	public Map<String, Long> getBalancesFromRealSpend() {
	    return mUserAccountDataHome.getBalancesFromRealSpend();
	}

	/**
	 * Method to retrieve an inventory instance of a player
	 *
	 * @return inventory
	 */
	public Map<String, Integer> getInventory() {
		return mUserAccountDataHome.getInventory();
	}

	/**
	 * Retrieves inventory expiries of a player
	 *
	 * @return inventoryExpiries
	 */
	public Map<String, Date> getInventoryExpiries() {
		return mUserAccountDataHome.getInventoryExpiries();
	}

	/**
	 * Retrieves the catalog stored in catalogDataHome
	 * @return catalog
	 */
	public Catalog getCatalog() {
		return mCatalogDataHome.getCatalog();
	}


	/**
	 * Initialize database variables and the context for LocalStorage
	 *
	 * @param context
	 */
	public void initialize(Context context) {
		this.mUserAccountDataHome = new UserAccountDataHome(context);
		this.mTransactionHistoryDataHome = new TransactionHistoryDataHome(context);
		this.mEventTrackingDataHome = new EventTrackingDataHome(context);
		this.mConfigurationDataHome = new ConfigurationDataHome(context);
		this.mCatalogDataHome = new CatalogDataHome(context);
		this.mGoodsDataHome = new GoodsDataHome(context);
		this.mPlayerMessageDataHome = new PlayerMessageDataHome(context);
		this.mContext = context;
	}

	/**
	 * Launch onDestroy for all database objects
	 */
	public void onDestroy() {
		if (this.mInMemoryCache != null) {
			this.mInMemoryCache.wipe();
		}
		if (this.mUserAccountDataHome != null) {
			this.mUserAccountDataHome.closeDatabase();
		}
		if (this.mTransactionHistoryDataHome != null) {
			this.mTransactionHistoryDataHome.closeDatabase();
		}
		if (this.mEventTrackingDataHome != null) {
			this.mEventTrackingDataHome.closeDatabase();
		}
		if (this.mConfigurationDataHome != null) {
			this.mConfigurationDataHome.closeDatabase();
		}
		if (this.mCatalogDataHome != null) {
			this.mCatalogDataHome.closeDatabase();
		}
		if (this.mGoodsDataHome != null) {
			this.mGoodsDataHome.closeDatabase();
		}
		if (this.mPlayerMessageDataHome != null) {
			this.mPlayerMessageDataHome.closeDatabase();
		}
	}

	/**
	 *  Method to load the offline_catalog.json file in assets folder if existing
	 *
	 */
	public void loadOfflineCatalog() {
		// Tries the locale-specific asset, for example offline_catalog-fr.json, and falls back to
		// offline_catalog.json.
		String currentLanguage = mContext.getResources().getConfiguration().locale.getLanguage();

		JSONObject jsonObject = this.getJsonFromFile("offline_catalog-" + currentLanguage + ".json");
		if (jsonObject == null) {
			jsonObject = this.getJsonFromFile("offline_catalog.json");
		}

		if (jsonObject != null) {
			EconomyLog.i(LOG_TAG, "Loading offline catalog");
			this.updateCatalog(jsonObject);
			this.updateGoods(jsonObject);
			EconomyLog.i(LOG_TAG, "Loading offline catalog complete");
			EconomyLog.i(LOG_TAG, "Items: " + this.mInMemoryCache.getCatalog().getItems().size());
			EconomyLog.i(LOG_TAG, "Categories: " + this.mInMemoryCache.getCatalog().getCategories().size());
			EconomyLog.i(LOG_TAG, "Goods: " + this.mInMemoryCache.getGoods().size());
		} else {
			EconomyLog.i(LOG_TAG, "Skipping offline catalog - no offline_catalog-" + currentLanguage + ".json or offline_catalog.json found");
		}
	}

	/**
	 * Method that starts a new thread to open all databases and load their data into the in-memory cache
	 *
	 * @param serverCallback
	 */
	public void startup(final GenericRequestListener serverCallback) {
		// running in a different thread.
		new Thread(new Runnable() {
				@Override
				public void run() {
					mProfiler.startProfile(STARTUP);

					try {
						// Open connections to all of the databases that have been set up.
						mUserAccountDataHome.openDatabase();
						mTransactionHistoryDataHome.openDatabase();
						mEventTrackingDataHome.openDatabase();
						mConfigurationDataHome.openDatabase();
						mCatalogDataHome.openDatabase();
						mGoodsDataHome.openDatabase();
						mPlayerMessageDataHome.openDatabase();
						mProfiler.checkpoint(STARTUP, "Databases opened");

						// A wipe requested while the databases were closed runs here; the
						// file-backed zid, track and login are left alone, unlike wipeAll.
						if (mWipeAllOnStartup) {
							// Don't wipe the fetch timestamps, as we still want those to exist.
							// Re-fetch all the things.
							mUserAccountDataHome.setBalances(new HashMap<String, Long>());
							mTransactionHistoryDataHome.wipe();
							mEventTrackingDataHome.wipe();
							mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
							mCatalogDataHome.clearCatalog();
							mGoodsDataHome.clearGoods();
							mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
							mWipeAllOnStartup = false;
							mProfiler.checkpoint(STARTUP, "Databases wiped");
						}

						// Set all of these in memory just for speed
						mInMemoryCache.setCurrencies(mConfigurationDataHome.getCurrencies());
						mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
						mInMemoryCache.setBalances(mUserAccountDataHome.getBalances());
						mInMemoryCache.setInventory(mUserAccountDataHome.getInventory());
						mInMemoryCache.setInventoryExpiries(mUserAccountDataHome.getInventoryExpiries());
						mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
						mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
						mInMemoryCache.setStats(mUserAccountDataHome.getStats());
						mProfiler.checkpoint(STARTUP, "In Memory Cache setup complete");

						// Load the values persisted in files.
						getServerZid();
						getTrack();
						getLoginIdentification();
						loadTimestamps();

						// Pending transactions have their economy digests recomputed before
						// startup reports success.
						if (TransactionHistoryDataHome.needsReceiptUpdate()) {
							List<TransactionRecord> transactionRecords = mTransactionHistoryDataHome.getAllTransactionRecords(TransactionRecord.Status.PENDING);
							for (TransactionRecord tempRecord : transactionRecords) {
								String digest = EconomyTransactionManager.getInstance().getEconomyDigestForVirtualTransaction(tempRecord);
								mTransactionHistoryDataHome.updateTransactionEconomyDigest(tempRecord.getTransactionIdentifier(), digest);
							}
						}

						// Complete.
						mProfiler.stopProfileAndPrint(STARTUP, true);
						serverCallback.onSuccess();
					} catch (Exception e) {
						EconomyLog.e(LOG_TAG, "Could not load account data from databases into memory cache", e);
						mProfiler.stopProfileAndPrint(STARTUP, false);
						serverCallback.onError(EconomyErrorCode.LocalStorageStartupError, e.getMessage());
					}
				}
			}).start();
	}
	
	/**
	 * Method to parse all of the player message arrays, update new ones and store them.
	 *
	 * @param jsonData
	 * @return false or true
	 */

	private boolean storePlayerMessages(JSONObject jsonData) {
		// Works on a copy of the cached messages so that a parse failure part way through leaves
		// both the cache and the database unchanged.
		List<PlayerMessage> currentPlayerMessages = new ArrayList<PlayerMessage>(mInMemoryCache.getAllPlayerMessages());
		Iterator iterator = jsonData.keys();
		String currentKey = null;
		
		try {
			while (iterator.hasNext()) {
				currentKey = (String) iterator.next();
				JSONObject currentPlayerMessage = jsonData.getJSONObject(currentKey);
				
				String echonomyDigest = currentPlayerMessage.optString("economy_digest", null);
				
				boolean isNew = true;
				for (PlayerMessage playerMessage : currentPlayerMessages) {
					// Messages already known are never rebuilt; only their economy digest is
					// refreshed, and that write happens at once even if a later message aborts the
					// batch.
					if (playerMessage.getCode().equals(currentKey)) {
						isNew = false;
						EconomyLog.d(LOG_TAG, "We already knew about this player message: " + playerMessage.toString());
						if (echonomyDigest != null) {
							mPlayerMessageDataHome.updatePlayerMessageEconomyDigest(currentKey, echonomyDigest);
						}
						break;
					}
				}
				if (isNew) {
					Date date = DateUtils.dateFromISO8601(currentPlayerMessage.getString("date"));
					PlayerMessage.PlayerMessageType type = PlayerMessage.PlayerMessageType.fromString(currentPlayerMessage.getString("type"));
					String title = currentPlayerMessage.getString("title");
					String message = currentPlayerMessage.getString("message");
					int sendingPlayerSnid = currentPlayerMessage.optInt("sending_player_snid", 0);
					// A sending snid of 0 or a missing snid means no sender snid.
					Snid sendingSnid = (sendingPlayerSnid == 0) ? null : Economy.createSnid(sendingPlayerSnid + "");
					String sendingZid = currentPlayerMessage.optString("sending_player_zid");
					List<AccountAdjustmentRecord> currencyAdjustments = this.currencyAdjustmentsFromJsonArray(currentPlayerMessage.getJSONArray("currency_adjustments"));
					List<AccountAdjustmentRecord> goodAdjustments = this.goodAdjustmentsFromJsonArray(currentPlayerMessage.getJSONArray("good_adjustments"));

					// Messages that grant currency or goods must carry a valid transaction
					// signature or they are skipped; messages with no grants are kept without a
					// check.
					if (!currencyAdjustments.isEmpty() || !goodAdjustments.isEmpty()) {
						boolean addedInstantly = false;
						String signature = currentPlayerMessage.optString("transaction_verification_signature", null);
						boolean signatureIsGood = EconomyTransactionManager.getInstance().verifyTransaction(currentKey, currentKey, currencyAdjustments, goodAdjustments, signature, addedInstantly);
						if (!signatureIsGood) {
							EconomyLog.i(LOG_TAG, "PlayerMessage with bad transaction signature, ignoring");
							continue;
						}
					}

					PlayerMessage newPlayerMessage = new PlayerMessage(currentKey, type, date, title, message, sendingSnid, sendingZid, currencyAdjustments, goodAdjustments, false, echonomyDigest);
					currentPlayerMessages.add(newPlayerMessage);
				}
			}
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Could not process player message with code " + currentKey + " -> aborting", e);
			return false;
		}
		mInMemoryCache.setPlayerMessages(currentPlayerMessages);
		return mPlayerMessageDataHome.setPlayerMessages(currentPlayerMessages);
	}

	/**
	 * Method to parse the good adjustments of a JSONArray. Each entry maps a good code either to
	 * a quantity or to an object with a quantity and an expiry.
	 *
	 * @param elementData
	 * @return goodAdjustments
	 */

	private List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray elementData) throws JSONException {
		List<AccountAdjustmentRecord> goodAdjustments = new ArrayList<AccountAdjustmentRecord>();
		if (elementData != null) {
			for (int i = 0; i < elementData.length(); i++) {
				JSONObject goodAdjustment = elementData.getJSONObject(i);
				Iterator iterator = goodAdjustment.keys();

				while (iterator.hasNext()) {
					long quantity = 0;
					long expiryDays = 0;
					String goodCode = (String) iterator.next();
					// A good entry is either a plain quantity or an object with "qty" and an
					// optional "expiry_seconds", which defaults to 0.
					JSONObject goodJSON = goodAdjustment.optJSONObject(goodCode);
					
					AccountAdjustmentRecord.Type type = AccountAdjustmentRecord.Type.GRANT_GOOD;
					AccountAdjustmentRecord goodAdjustmentRecord;
					if ( goodJSON == null) {
						quantity = goodAdjustment.getLong(goodCode);
						goodAdjustmentRecord = new AccountAdjustmentRecord(type, goodCode, quantity);
					}  else {
						quantity = goodJSON.getLong("qty");
						expiryDays = goodJSON.optLong("expiry_seconds");
						goodAdjustmentRecord = new AccountAdjustmentRecord(type, goodCode, quantity, expiryDays);
					}
					goodAdjustments.add(goodAdjustmentRecord);
				}
			}
		}
		return goodAdjustments;
	}
	
	/**
	 * Method to parse all of the currencies in a JSONArray
	 *
	 * @param elementData
	 * @return currencyAdjustments
	 */
	private List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray elementData) throws JSONException {
		List<AccountAdjustmentRecord> currencyAdjustments = new ArrayList<AccountAdjustmentRecord>();
		if (elementData != null) {
			for (int i = 0; i < elementData.length(); i++) {
				AccountAdjustmentRecord currencyAdjustmentRecord;

				AccountAdjustmentRecord.Type type = AccountAdjustmentRecord.Type.GRANT_CURRENCY;
				// The currency code is taken by array position from the cached currency list, so
				// the adjustment array must use the same ordering as the currency config.
				String currencyCode = mInMemoryCache.getCurrencyCode(i);
				long quantity = elementData.getLong(i);

				currencyAdjustmentRecord = new AccountAdjustmentRecord(type, currencyCode, quantity);

				currencyAdjustments.add(currencyAdjustmentRecord);
			}
		}
		return currencyAdjustments;
	}
	
	/**
	 * Method to update all of the items in catalog
	 *
	 * @param serverData
	 * @return true
	 */
	public boolean updateCatalog(JSONObject serverData) {
		// An empty or missing catalog timestamp forces a full catalog replacement rather than a
		// merge.
		boolean forceCompleteCatalogUpdate = EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate() == null
				|| EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate().length() == 0;

		String catalogTimestamp = serverData.optString("last_items_timestamp");
		boolean forceUpdateItems = serverData.optBoolean("force_update_items", false);
		Catalog serverCatalog = new Catalog(serverData);
		Catalog localCatalog = mInMemoryCache.getCatalog();
		
		// The cache and timestamp move forward only when the database update succeeds; the method
		// still returns true either way.
		if (mCatalogDataHome.setCatalog(localCatalog, serverCatalog, forceCompleteCatalogUpdate || forceUpdateItems)) {
			mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
			setCatalogTimestamp(catalogTimestamp);
		}
		return true;
	}

	/**
	 * Method to store the goods from server data and update the goods timestamp.
	 *
	 * @param serverData
	 * @return flag value
	 */
	public boolean updateGoods(JSONObject serverData) {
		boolean flag = true;
		boolean forceCompleteGoodsUpdate = EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate() == null
				|| EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate().length() == 0;
		JSONArray goodsArray = serverData.optJSONArray("goods");
		String goodsTimestamp = serverData.optString("last_goods_timestamp");
		boolean forceUpdateGoods = serverData.optBoolean("force_update_goods", false);
		if (goodsArray != null) {
			try {
				// Timestamp advances only on a full successful store; an exception is logged and
				// the method returns true.
				flag = storeGoods(goodsArray, forceCompleteGoodsUpdate || forceUpdateGoods);
				if (flag == true) {
					setGoodsTimestamp(goodsTimestamp);
				}
			} catch (Exception e) {
				EconomyLog.e(LOG_TAG, "Could not parse goods!", e);
			}
		}
		return flag;
	}

	/**
	 * Method to parse the goods into an array and store them; returns false if any good can't be parsed
	 *
	 * @param jsonData
	 * @return false or true
	 */
	private boolean storeGoods(JSONArray jsonData, boolean replaceExisting) {
		List<Good> goods = new ArrayList<Good>();
		for (int i = 0; i < jsonData.length(); i++) {
			try {
				JSONObject jsonGood = jsonData.optJSONObject(i);
				String goodCode = jsonGood.getString("good_code");
				String name = jsonGood.getString("name");
				JSONObject xDataJSON = EconomyHelper.parseJsonMetaData(jsonGood, "x_data");
				boolean durable = jsonGood.optBoolean("durable", false);
				String goodType = jsonGood.optString("good_type", "Custom");
				// The string "null" is the sentinel for "not deleted"; any other deleted_at value
				// marks the good as archived.
				String deletedAt = jsonGood.optString("deleted_at", "null");
				boolean archived = !deletedAt.equals("null");
				Good good = new Good(goodCode, name, xDataJSON, durable, goodType, archived);
				goods.add(good);
			} catch (Exception e) {
				EconomyLog.e(LOG_TAG, "Could not parse goods from json " + jsonData, e);
				// Any single bad good aborts the store, so nothing from this batch is written.
				return false;
			}
		}
		
		boolean flag = mGoodsDataHome.setGoods(goods, replaceExisting);
		mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
		return flag;
	}

	/**
	 * Clears goods, catalog and their timestamps
	 */
	public void clearGoodsAndCatalog() {
		this.mGoodsDataHome.clearGoods();
		this.mCatalogDataHome.clearCatalog();
		this.clearCatalogAndGoodsTimestamps();
	}
	
	/**
	 * Method to update the localized and original prices of the catalog items with the prices
	 * reported by the payment provider, keyed by sku.
	 *
	 * @param prices
	 */
	public void updatePricesFromPaymentProvider(Map<String, Price> prices) {
		Catalog currentCatalog = mCatalogDataHome.getCatalog();
		List<Item> catalogItems = currentCatalog.getAllItems();
		for (Item item : catalogItems) {
			String sku = item.getSku();
			if (sku != null) {
				if (prices.containsKey(sku)) {
					Price price = item.getLocalizedPrice();
					Price newPrice = prices.get(sku);
					// A non-positive price from the payment provider keeps the existing amount but
					// still takes the provider's currency code and display price.
					double finalPrice = (newPrice.getPriceAsDouble() > 0) ? newPrice.getPriceAsDouble() : price.getPriceAsDouble();
					newPrice = new Price(finalPrice, newPrice.getCurrencyCode(), price.isRealMoney(), newPrice.getDisplayPrice());
					item.setLocalizedPrice(newPrice);
					mCatalogDataHome.updateLocalizedPriceFromPaymentSource(sku, newPrice);
				}
				if (prices.containsKey(item.getOriginalSku())) {
					Price price = item.getOriginalLocalizedPrice();
					Price newPrice = prices.get(item.getOriginalSku());
					double finalPrice = (newPrice.getPriceAsDouble() > 0) ? newPrice.getPriceAsDouble() : price.getPriceAsDouble();
					newPrice = new Price(finalPrice, newPrice.getCurrencyCode(), price.isRealMoney(), newPrice.getDisplayPrice());
					item.setOriginalLocalizedPrice(newPrice);
					// The original price is stored under the item's current sku, not under its
					// original sku.
					mCatalogDataHome.updateOriginalPriceFromPaymentSource(sku, newPrice);
				}
			}
		}
		mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
	}
	
	/**
	 * Method to set up server time stamps, offset the time if necessary
	 * @param serverData
	 */
	public void syncServerTime(JSONObject serverData) {
		Date serverTime = DateUtils.dateFromISO8601(serverData.optString("serverTime"));
		Date now = new Date();
		
		if (serverTime != null) {
			// Offset is server clock minus local clock in milliseconds, so a device 5000 ms ahead
			// of the server stores -5000, which getServerTime adds to the device time; a missing
			// or unparseable serverTime leaves the previous offset untouched.
			this.setServerTimeOffset(serverTime.getTime() - now.getTime());
		}
	}
}

package com.meldelix.sdk.economy.remoteservice;

import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.SignatureGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the economy server, which can't be had here: a JDK HTTP server on 127.0.0.1 that
 * keeps one player's account (balances, inventory, expiries, messages, purchases, attributes) and
 * the game's catalog, answers the economy's DAPI calls from them, and signs what the client
 * checks (balances, inventory, expiries, game config, transactions) with HMAC-SHA256 under the
 * receipt key. The client reaches it through EconomyManager.setOverrideApiUrl(getUrl()).
 *
 * DAPI: a form POST to the base URL with version and payload {"calls":[{"method","args"}],"token"};
 * the answer is {"calls":[{"data":"<JSON text>"}]}, or {"calls":[{"error":{"type","message"},...}]}.
 * HTTP (REST): the same calls under paths of the base URL (GET startup, account, catalog,
 * currencies_and_goods, merge; POST virtual_transactions, transactions, transactions/screen, ...).
 */
public class EconomyStandInServer {
    private final HttpServer mServer;
    private final String mReceiptKey;

    private final List<String> mCurrencyCodes = new ArrayList<String>();
    private final Map<String, Long> mBalances = new HashMap<String, Long>();
    private final Map<String, Integer> mInventory = new TreeMap<String, Integer>();
    private final Map<String, String> mExpiries = new TreeMap<String, String>();
    private final Map<String, String> mGameConfig = new TreeMap<String, String>();
    private final Map<String, JSONObject> mPlayerMessages = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mCustomAttributes = new TreeMap<String, JSONObject>();
    private final Map<String, JSONObject> mPurchases = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONArray> mCoupons = new HashMap<String, JSONArray>();
    private final Set<String> mUsedCoupons = new HashSet<String>();
    private final Map<String, Boolean> mPreparedIncentives = new HashMap<String, Boolean>();
    private final Map<String, JSONObject> mFailures = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, Long>> mOtherAccounts = new HashMap<String, Map<String, Long>>();
    private final List<JSONObject> mCalls = new ArrayList<JSONObject>();
    private final List<String> mRestRequests = new ArrayList<String>();
    private JSONArray mItems = new JSONArray();
    private JSONArray mGoods = new JSONArray();
    private String mZid;
    private int mTrack = 0;
    private String mCatalogVersion = "1";
    private long mClockOffset;

    /**
     * Starts the server with one player who has 50 coins and 3 gems, and a catalog of a gem pack
     * for real money and a magnet bought with coins.
     */
    public EconomyStandInServer(String receiptKey) throws IOException {
        mReceiptKey = receiptKey;
        mCurrencyCodes.add("coins");
        mCurrencyCodes.add("gems");
        mBalances.put("coins", 50L);
        mBalances.put("gems", 3L);
        mInventory.put("magnet", 1);
        try {
            mItems.put(new JSONObject("{\"item_code\":\"gem_pack\",\"processor_sku\":\"gem_pack\",\"variant_code\":\"default\",\"name\":\"10 Gems\","
                    + "\"category_code\":\"gems\",\"real_purchase_available\":true,"
                    + "\"unit_price_currency_code\":\"USD\",\"unit_price_amount\":\"1.99\","
                    + "\"localized_unit_price_currency_code\":\"EUR\",\"localized_unit_price_amount\":\"1.79\","
                    + "\"virtual_currency_adjustments\":[0,10]}"));
            mItems.put(new JSONObject("{\"item_code\":\"magnet_buy\",\"processor_sku\":\"magnet_buy\",\"name\":\"Magnet\","
                    + "\"category_code\":\"boosts\",\"virtual_purchase_available\":true,\"virtual_prices\":[20,0],"
                    + "\"good_adjustments\":[{\"magnet\":1}]}"));
            mGoods.put(new JSONObject("{\"good_code\":\"magnet\",\"name\":\"Magnet\",\"durable\":false,\"good_type\":\"Boost\"}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Stops the server, letting an exchange in progress finish (for at most a second): with no
     * delay, a connection the server accepted while stopping could stay open and unanswered, and
     * the economy's client, which sends one call at a time, then waited its 30 s read timeout on it.
     */
    public void stop() {
        mServer.stop(1);
    }

    // The account and the catalog, as the server's operators would set them.

    public synchronized void setBalance(String currencyCode, long amount) {
        mBalances.put(currencyCode, amount);
    }

    public synchronized void setGameConfig(String key, String value) {
        mGameConfig.put(key, value);
    }

    public synchronized void setCatalogVersion(String catalogVersion) {
        mCatalogVersion = catalogVersion;
    }

    public synchronized void addItem(JSONObject item) {
        mItems.put(item);
    }

    /** Takes the item out of the catalog; purchases of it are rejected from then on. */
    public synchronized void removeItem(String sku) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < mItems.length(); i++) {
            if (!mItems.getJSONObject(i).getString("processor_sku").equals(sku)) {
                items.put(mItems.getJSONObject(i));
            }
        }
        mItems = items;
    }

    /** Moves the server's clock by the given milliseconds from this machine's. */
    public synchronized void setClockOffset(long milliseconds) {
        mClockOffset = milliseconds;
    }

    /** Adds a message for the player; a grant in it is signed as a transaction. */
    public synchronized void addPlayerMessage(String code, String title, long[] currencyAdjustments) throws JSONException {
        JSONArray adjustments = amounts(currencyAdjustments);
        JSONObject message = new JSONObject().put("date", now()).put("type", "GIFT").put("title", title)
                .put("message", title).put("currency_adjustments", adjustments).put("good_adjustments", new JSONArray());
        message.put("transaction_verification_signature", signTransaction(code, adjustments, new JSONArray()));
        mPlayerMessages.put(code, message);
    }

    /** Another device or session moved the account on to a new track. */
    public synchronized void setTrack(int track) {
        mTrack = track;
    }

    /** Another account of the player, which a merge adds to this one. */
    public synchronized void addOtherAccount(String zid, String currencyCode, long amount) {
        Map<String, Long> balances = new HashMap<String, Long>();
        balances.put(currencyCode, amount);
        mOtherAccounts.put(zid, balances);
    }

    /** A real money purchase the player made on another device. */
    public synchronized void addPurchaseHistory(String transactionIdentifier, String sku) throws JSONException {
        mPurchases.put(transactionIdentifier, purchaseRecord(findItem(sku), transactionIdentifier, now()));
    }

    /** Adds a coupon code granting the currency amounts (in catalog order); it can be used once. */
    public synchronized void addCoupon(String code, long[] currencyAdjustments) {
        mCoupons.put(code, amounts(currencyAdjustments));
    }

    private static JSONArray amounts(long[] amounts) {
        JSONArray array = new JSONArray();
        for (long amount : amounts) {
            array.put(amount);
        }
        return array;
    }

    /** The next call of the method fails with the given error type (e.g. "503") and extra fields. */
    public synchronized void failNext(String method, String type, JSONObject extra) throws JSONException {
        JSONObject failure = extra == null ? new JSONObject() : new JSONObject(extra.toString());
        failure.put("error", new JSONObject().put("type", type).put("message", "stand-in failure of " + method));
        mFailures.put(method, failure);
    }

    /** The args of every call of the method, in order. */
    public synchronized List<JSONObject> calls(String method) {
        List<JSONObject> calls = new ArrayList<JSONObject>();
        for (JSONObject call : mCalls) {
            if (call.optString("method").equals(method)) {
                calls.add(call.optJSONObject("args"));
            }
        }
        return calls;
    }

    /** The REST requests received, e.g. "GET startup", in order. */
    public synchronized List<String> restRequests() {
        return new ArrayList<String>(mRestRequests);
    }

    public synchronized long getBalance(String currencyCode) {
        Long balance = mBalances.get(currencyCode);
        return balance == null ? 0 : balance;
    }

    public synchronized JSONObject getPurchase(String transactionIdentifier) {
        return mPurchases.get(transactionIdentifier);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath().substring(1);
        String answer;
        int status = 200;
        try {
            if (path.isEmpty()) {
                answer = answerDapi(parseForm(body).get("payload")).toString();
            } else {
                JSONObject reply = answerRest(exchange.getRequestMethod() + " " + path, exchange, body);
                if (reply.has("error")) {
                    status = Integer.parseInt(reply.getJSONObject("error").getString("type"));
                }
                answer = reply.toString();
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"error\":{\"type\":\"400\",\"message\":\"" + e.getClass().getSimpleName() + "\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private JSONObject answerDapi(String payload) throws JSONException {
        JSONArray calls = new JSONObject(payload).getJSONArray("calls");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            JSONObject args = call.optJSONObject("args");
            Object answer = answer(method, args == null ? new JSONObject() : args);
            answers.put(answer instanceof JSONObject && ((JSONObject) answer).has("error")
                    ? answer : new JSONObject().put("data", answer.toString()));
        }
        return new JSONObject().put("calls", answers);
    }

    /**
     * HTTP (REST): a path under the base URL, a JSON body or headers in, the same data as the
     * DAPI call out; an error answers with its type as the status.
     */
    private JSONObject answerRest(String request, HttpExchange exchange, String body) throws JSONException {
        synchronized (this) {
            mRestRequests.add(request);
        }
        JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject args = new JSONObject();
        String acknowledged = exchange.getRequestHeaders().getFirst("acknowledged_player_messages");
        if (acknowledged != null) {
            args.put("acknowledgedPlayerMessages", acknowledged);
        }
        switch (request) {
            case "GET startup":
                return answer("VirtualGoods.getStartupData", args.put("userId", exchange.getRequestHeaders().getFirst("me_zid")));
            case "GET account":
                return answer("VirtualGoods.getUserState", args);
            case "POST account":
                return answer("InAppPurchase.getTransactionHistory", json);
            case "GET catalog":
                return answer("VirtualGoods.getCatalog", args);
            case "GET currencies_and_goods":
                return answer("VirtualGoods.getCurrenciesAndGoods", args);
            case "GET merge":
                return answer("VirtualGoods.merge", args.put("otherZid", exchange.getRequestHeaders().getFirst("me_other_zid")));
            case "POST virtual_transactions":
                return answer("VirtualGoods.createTransaction", args.put("transaction", json.opt("virtual_transaction")));
            case "POST virtual_transactions/revert":
                return answer("VirtualGoods.revertTransaction", args.put("revertTransaction", json.get("revert_transaction")));
            case "POST prepare_incentive":
                return answer("VirtualGoods.prepareIncentive", json);
            case "POST events":
                return answer("VirtualGoods.recordEvents", json);
            case "POST player_counters":
                return answer("VirtualGoods.setPlayerCounters", args.put("playerCounters", json));
            case "POST transactions/screen":
                return answer("InAppPurchase.screen", args.put("purchase", json.get("transaction")));
            case "POST transactions":
                return answer("InAppPurchase.handle", args.put("purchase", json.get("transaction")));
            case "POST transactions/finish":
                return answer("InAppPurchase.finish", args.put("purchase", json.get("transaction")));
            case "POST failed_transactions/log":
                return answer("InAppPurchase.recordFailure", args.put("purchase", json.get("transaction")));
            default:
                return error("404", "unknown path " + request);
        }
    }

    /**
     * Answers one call: the reply data, or an error call object.
     */
    synchronized JSONObject answer(String method, JSONObject args) throws JSONException {
        mCalls.add(new JSONObject().put("method", method).put("args", args));
        JSONObject failure = mFailures.remove(method);
        if (failure != null) {
            return failure;
        }
        switch (method) {
            case "VirtualGoods.getStartupData":
                // One account, under the player id the startup sent (over HTTP its me_zid header).
                mZid = args.optString("userId");
                acknowledgeMessages(args);
                return startupData();
            case "VirtualGoods.merge":
                Map<String, Long> other = mOtherAccounts.remove(args.optString("otherZid"));
                if (other == null) {
                    return error("404", "no such account");
                }
                for (Map.Entry<String, Long> entry : other.entrySet()) {
                    mBalances.put(entry.getKey(), getBalance(entry.getKey()) + entry.getValue());
                }
                return startupData();
            case "VirtualGoods.getUserState":
                acknowledgeMessages(args);
                return new JSONObject().put("player", player()).put("serverTime", now()).put("catalog_version", mCatalogVersion);
            case "VirtualGoods.getCatalog":
                acknowledgeMessages(args);
                return catalog(new JSONObject());
            case "VirtualGoods.getCurrenciesAndGoods":
                acknowledgeMessages(args);
                return currenciesAndGoods(new JSONObject()).put("catalog_version", mCatalogVersion);
            case "VirtualGoods.createTransaction":
                return createTransaction(args.optJSONObject("transaction"));
            case "VirtualGoods.prepareIncentive":
                String sku = args.getJSONObject("incentive").getString("processor_sku");
                mPreparedIncentives.put(sku, true);
                return new JSONObject().put("prepared", findItem(sku) != null);
            case "VirtualGoods.revertTransaction":
                // The client's track must be the account's: after another device moved the
                // account on, the client's checkpoints mean nothing here.
                if (args.getJSONObject("revertTransaction").getInt("track") != mTrack) {
                    return error("428", "invalid track or checkpoint").put("code", "INVALID_TRACK_CHECKPOINT");
                }
                mTrack++;
                return new JSONObject().put("player", player());
            case "VirtualGoods.getCustomAttributes":
                return customAttributes(args.optString("blobKey", null));
            case "VirtualGoods.setCustomAttributes":
                JSONObject stored = args.getJSONObject("customAttributes");
                for (Iterator<String> keys = stored.keys(); keys.hasNext();) {
                    String blob = keys.next();
                    JSONObject blobAttributes = mCustomAttributes.containsKey(blob) ? mCustomAttributes.get(blob) : new JSONObject();
                    JSONObject values = stored.getJSONObject(blob);
                    for (Iterator<String> names = values.keys(); names.hasNext();) {
                        String name = names.next();
                        blobAttributes.put(name, values.get(name));
                    }
                    mCustomAttributes.put(blob, blobAttributes);
                }
                return customAttributes(null);
            case "VirtualGoods.setPlayerCounters":
            case "VirtualGoods.recordEvents":
            case "track.logCount":
            case "Track.logCount":
                return new JSONObject();
            case "InAppPurchase.screen":
                return new JSONObject().put("reject", findItem(args.getJSONObject("purchase").getString("processor_sku")) == null);
            case "InAppPurchase.handle":
                return handlePurchase(args.getJSONObject("purchase"));
            case "InAppPurchase.finish":
                return markPurchase(args.getJSONObject("purchase"), "finished");
            case "InAppPurchase.recordFailure":
                return markPurchase(args.getJSONObject("purchase"), "failed");
            case "InAppPurchase.getTransactionHistory":
                JSONArray transactions = new JSONArray();
                for (JSONObject purchase : mPurchases.values()) {
                    transactions.put(purchase);
                }
                return new JSONObject().put("player", new JSONObject().put("transactions", transactions));
            default:
                return error("404", "unknown method " + method);
        }
    }

    private static JSONObject error(String type, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message));
    }

    private String now() {
        return DateUtils.dateToISO8601(new Date(System.currentTimeMillis() + mClockOffset));
    }

    private String sign(String text) {
        return SignatureGenerator.generate(text, mReceiptKey);
    }

    private void acknowledgeMessages(JSONObject args) {
        for (String code : args.optString("acknowledgedPlayerMessages").split(",")) {
            mPlayerMessages.remove(code);
        }
    }

    private JSONObject startupData() throws JSONException {
        JSONObject gameConfig = new JSONObject();
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : mGameConfig.entrySet()) {
            gameConfig.put(entry.getKey(), entry.getValue());
            signed.append(signed.length() > 0 ? "," : "").append(entry.getKey()).append(',').append(entry.getValue());
        }
        JSONObject data = new JSONObject().put("player", player()).put("game_config", gameConfig)
                .put("game_config_signature", sign(signed.toString()))
                .put("serverTime", now()).put("catalog_version", mCatalogVersion);
        return catalog(currenciesAndGoods(data));
    }

    private JSONObject currenciesAndGoods(JSONObject data) throws JSONException {
        JSONArray codes = new JSONArray();
        for (String code : mCurrencyCodes) {
            codes.put(code);
        }
        JSONObject currencies = new JSONObject().put("codes", codes).put("singular_names", codes).put("plural_names", codes)
                .put("number_of_virtual_currencies", mCurrencyCodes.size());
        return data.put("virtual_currency_config", currencies).put("goods", mGoods).put("last_goods_timestamp", now());
    }

    private JSONObject catalog(JSONObject data) throws JSONException {
        JSONArray categories = new JSONArray()
                .put(new JSONObject().put("category_code", "gems").put("name", "Gems"))
                .put(new JSONObject().put("category_code", "boosts").put("name", "Boosts"));
        return data.put("categories", categories).put("campaigns", new JSONArray()).put("experiments", new JSONArray())
                .put("original_items", mItems).put("override_items", new JSONArray()).put("force_update_items", true)
                .put("last_items_timestamp", now()).put("catalog_version", mCatalogVersion);
    }

    private JSONObject player() throws JSONException {
        JSONArray balances = new JSONArray();
        StringBuilder balanceText = new StringBuilder();
        for (String code : mCurrencyCodes) {
            balances.put(getBalance(code));
            balanceText.append(balanceText.length() > 0 ? "," : "").append(getBalance(code));
        }
        JSONObject inventory = new JSONObject();
        StringBuilder inventoryText = new StringBuilder();
        for (Map.Entry<String, Integer> entry : mInventory.entrySet()) {
            inventory.put(entry.getKey(), entry.getValue());
            inventoryText.append(inventoryText.length() > 0 ? "," : "").append(entry.getKey()).append(',').append(entry.getValue());
        }
        JSONObject expiries = new JSONObject();
        StringBuilder expiriesText = new StringBuilder();
        for (Map.Entry<String, String> entry : mExpiries.entrySet()) {
            expiries.put(entry.getKey(), entry.getValue());
            expiriesText.append(expiriesText.length() > 0 ? "," : "").append(entry.getKey()).append(',').append(entry.getValue());
        }
        JSONObject messages = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : mPlayerMessages.entrySet()) {
            messages.put(entry.getKey(), entry.getValue());
        }
        return new JSONObject().put("balance", balances).put("real_balance", new JSONArray())
                .put("inventory", inventory).put("active_cohorts", new JSONObject()).put("inventory_expiries", expiries)
                .put("stats", new JSONObject())
                .put("balance_signature", sign(balanceText.toString()))
                .put("inventory_signature", sign(inventoryText.toString()))
                .put("inventory_expiries_signature", sign(expiriesText.toString()))
                .put("zid", mZid).put("track", mTrack).put("real_transaction_count", mPurchases.size())
                .put("player_messages", messages);
    }

    private JSONObject findItem(String sku) throws JSONException {
        for (int i = 0; i < mItems.length(); i++) {
            if (mItems.getJSONObject(i).getString("processor_sku").equals(sku)) {
                return mItems.getJSONObject(i);
            }
        }
        return null;
    }

    /** Adds the item's currency and good adjustments to the account. */
    private void grant(JSONArray currencyAdjustments, JSONArray goodAdjustments) throws JSONException {
        for (int i = 0; currencyAdjustments != null && i < currencyAdjustments.length() && i < mCurrencyCodes.size(); i++) {
            String code = mCurrencyCodes.get(i);
            mBalances.put(code, getBalance(code) + currencyAdjustments.getLong(i));
        }
        for (int i = 0; goodAdjustments != null && i < goodAdjustments.length(); i++) {
            JSONObject goods = goodAdjustments.getJSONObject(i);
            for (Iterator<String> keys = goods.keys(); keys.hasNext();) {
                String good = keys.next();
                Integer quantity = mInventory.get(good);
                mInventory.put(good, (quantity == null ? 0 : quantity) + goods.getInt(good));
            }
        }
    }

    /** The signed text of a transaction: "id---c0,c1---good,qty", currencies in catalog order. */
    private String signTransaction(String identifier, JSONArray currencyAdjustments, JSONArray goodAdjustments) throws JSONException {
        StringBuilder text = new StringBuilder(identifier).append("---");
        for (int i = 0; i < mCurrencyCodes.size(); i++) {
            text.append(i > 0 ? "," : "").append(currencyAdjustments != null && i < currencyAdjustments.length() ? currencyAdjustments.getLong(i) : 0);
        }
        text.append("---");
        boolean first = true;
        for (int i = 0; goodAdjustments != null && i < goodAdjustments.length(); i++) {
            JSONObject goods = goodAdjustments.getJSONObject(i);
            for (Iterator<String> keys = goods.keys(); keys.hasNext();) {
                String good = keys.next();
                text.append(first ? "" : ",").append(good).append(',').append(goods.getLong(good));
                first = false;
            }
        }
        return sign(text.toString());
    }

    /**
     * A coupon or an incentive: grants what the coupon or the item gives, once.
     */
    private JSONObject createTransaction(JSONObject transaction) throws JSONException {
        String identifier = transaction.optString("transaction_identifier", UUID.randomUUID().toString());
        JSONArray currencyAdjustments;
        JSONArray goodAdjustments = new JSONArray();
        String reason;
        if (transaction.has("coupon_code")) {
            String coupon = transaction.getString("coupon_code");
            if (!mCoupons.containsKey(coupon)) {
                return error("422", "unknown coupon").put("error_reason", "COUPON_CODE_INVALID");
            }
            if (!mUsedCoupons.add(coupon)) {
                return error("422", "coupon used").put("error_reason", "COUPON_CODE_USED_UP");
            }
            currencyAdjustments = mCoupons.get(coupon);
            reason = "coupon";
        } else {
            String sku = transaction.getString("processor_sku");
            JSONObject item = findItem(sku);
            if (item == null || mPreparedIncentives.remove(sku) == null) {
                return error("428", "incentive not prepared");
            }
            currencyAdjustments = item.optJSONArray("virtual_currency_adjustments");
            goodAdjustments = item.optJSONArray("good_adjustments");
            reason = "incentive";
        }
        grant(currencyAdjustments, goodAdjustments);
        JSONObject virtualTransaction = new JSONObject().put("transaction_identifier", identifier)
                .put("occurred_at", now()).put("reason", reason)
                .put("virtual_currency_adjustments", currencyAdjustments).put("good_adjustments", goodAdjustments)
                .put("transaction_verification_signature", signTransaction(identifier, currencyAdjustments, goodAdjustments));
        return new JSONObject().put("player", player()).put("virtual_transaction", virtualTransaction)
                .put("catalog_version", mCatalogVersion);
    }

    private JSONObject customAttributes(String blobKey) throws JSONException {
        JSONObject attributes = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : mCustomAttributes.entrySet()) {
            if (blobKey == null || blobKey.equals(entry.getKey())) {
                attributes.put(entry.getKey(), entry.getValue());
            }
        }
        return new JSONObject().put("custom_attributes", attributes);
    }

    /**
     * Grants a real money purchase with a play-test receipt while the game config has play test
     * on (a run's own setGameConfig); any other receipt is refused. The item's adjustments go to
     * the account once, and the transaction is kept for the history.
     */
    private JSONObject handlePurchase(JSONObject purchase) throws JSONException {
        String identifier = purchase.getString("transaction_identifier");
        JSONObject item = findItem(purchase.getString("processor_sku"));
        if (item == null || !isPlayTestReceipt(purchase)) {
            return error("428", "purchase rejected");
        }
        JSONObject transaction = mPurchases.get(identifier);
        if (transaction == null) {
            grant(item.optJSONArray("virtual_currency_adjustments"), item.optJSONArray("good_adjustments"));
            transaction = purchaseRecord(item, identifier, purchase.optString("occurred_at", now()));
            mPurchases.put(identifier, transaction);
        }
        JSONArray currencyAdjustments = item.optJSONArray("virtual_currency_adjustments");
        JSONArray goodAdjustments = item.optJSONArray("good_adjustments");
        JSONObject answer = new JSONObject(transaction.toString()).put("economy_digest", sign(identifier))
                .put("virtual_currency_adjustments", currencyAdjustments).put("good_adjustments", goodAdjustments)
                .put("transaction_verification_signature", signTransaction(identifier, currencyAdjustments, goodAdjustments));
        return new JSONObject().put("transaction", answer).put("player", player());
    }

    private boolean isPlayTestReceipt(JSONObject purchase) {
        try {
            JSONObject receipt = new JSONObject(purchase.optString("receipt_data"));
            return "true".equals(mGameConfig.get("play_test_game")) && receipt.optBoolean("play_test")
                    && receipt.optString("processor_sku").equals(purchase.getString("processor_sku"));
        } catch (JSONException e) {
            return false;
        }
    }

    private static JSONObject purchaseRecord(JSONObject item, String identifier, String occurredAt) throws JSONException {
        return new JSONObject().put("item_code", item.getString("item_code"))
                .put("occurred_at", occurredAt).put("transaction_identifier", identifier)
                .put("total_price_amount", item.getString("unit_price_amount"))
                .put("total_price_currency_code", item.getString("unit_price_currency_code"))
                .put("localized_total_price_amount", item.getString("localized_unit_price_amount"))
                .put("localized_total_price_currency_code", item.getString("localized_unit_price_currency_code"))
                .put("status", "handled");
    }

    private JSONObject markPurchase(JSONObject purchase, String status) throws JSONException {
        JSONObject transaction = mPurchases.get(purchase.getString("transaction_identifier"));
        if (transaction != null) {
            transaction.put("status", status);
        }
        return new JSONObject();
    }
}

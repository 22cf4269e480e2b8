/*
 * Singleton that turns each economy operation into a call to the economy HTTP API. Each method
 * builds the URL from a path, usually wraps the JSON payload under an operation-specific key, logs
 * the request, and hands it to an HttpRemoteService$HttpGetRequest or
 * HttpRemoteService$HttpPostRequest to run on a background thread. Replies return through an
 * HttpRemoteService$HttpRemoteServiceRequestListener, which parses the body to JSON for the
 * caller's RemoteRequestListener. Headers are rebuilt from EconomyConfiguration and device data
 * for each request. Many methods first check for simulated airplane mode and fail with code 600
 * without sending anything.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP requests and responses to server
 * @hide
 */
public class HttpRemoteService extends RemoteService {
    /**
     * Created when the class loads; the constructor is private, so getInstance is the only way to
     * get this object.
     */
    private static final HttpRemoteService mInstance = new HttpRemoteService();

    /**
     * One client shared by all request threads. initialize creates it, onDestroy clears it, and
     * getZNetClient creates it again when needed.
     */
    private DefaultHttpClient mZNetClient;
    private static final String buildVersion;
    static final String LOG_TAG = HttpRemoteService.class.getSimpleName();

    private static final String ORIGINAL_HTTP_API_URL = "https://api.economy.example/v1/";

    static {
        // Read once when the class loads and sent as me_version on every request.
        buildVersion = EconomyProperties.getEconomyProperties().getPropertyValue("buildVersion");
    }

    private HttpRemoteService() {
        super();
    }

    /**
     * Returns true after it has already sent error 600 to the listener. Callers must return at
     * once on true, so that no request is sent and the listener does not hear twice about the same
     * call.
     */
    private boolean enforceAirplaneMode(RemoteRequestListener listener) {
        if (isAirplaneMode()) {
            listener.onError(600, "Could not connect to server (simulated airplane mode)", null);
            return true;
        }
        return false;
    }

    /**
     * Gets a map representing all common HTTP headers for requests
     */
    final Map<String, String> getCommonHeaders() {
        // Builds a new map on every call, so header values follow the current configuration,
        // locale and time zone. Each request and each logRequestDetails call builds its own copy.
        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
        Map<String, String> commonHeaders = new HashMap<String, String>();
        Economy.Snid snid = configuration.getSnid();
        // Both a missing snid and GWF are sent as ANONYMOUS.
        if (snid == null || snid == Economy.Snid.GWF) {
            snid = Economy.Snid.ANONYMOUS;
        }
        commonHeaders.put("me_snid", snid.toString());
        commonHeaders.put("me_zid", configuration.getSnuid());
        commonHeaders.put("me_version", buildVersion);
        commonHeaders.put("me_game_version", configuration.getGameVersion());
        commonHeaders.put("me_game_id", Integer.toString(configuration.getGameId()));
        commonHeaders.put("me_game_sku_id", Integer.toString(configuration.getGameSkuId()));
        // The device id lookup reads mContext through its content resolver, so mContext must be
        // non-null before any request builds its headers.
        commonHeaders.put("me_device_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        commonHeaders.put("me_os", "android");
        commonHeaders.put("me_os_version", Build.VERSION.RELEASE);
        commonHeaders.put("me_device_model", Build.MODEL);
        commonHeaders.put("me_device_manufacturer", Build.MANUFACTURER);
        // The screen layout value is sent as binary digits; for example, 18 is sent as "10010".
        commonHeaders.put("me_screen_layout", Integer.toBinaryString(mScreenLayout));
        commonHeaders.put("me_language", Locale.getDefault().getLanguage().toString());
        commonHeaders.put("me_locale", Locale.getDefault().toString());
        commonHeaders.put("me_time_zone", getTimeZone());
        commonHeaders.put("me_time_zone_offset", getTimeZoneOffset());
        // Each request, including GET requests with no body, declares a JSON content type.
        commonHeaders.put("Content-Type", "application/json");

        // Check here if we're in development, and use a header if so
        boolean devModeOn = configuration.isDeveloperMode();
        // In developer mode me_env is "test"; otherwise it is "mirror".
        if (devModeOn) {
            commonHeaders.put("me_env", "test");
            // In developer mode, me_client_time is added when the configuration asks for the
            // current client time or already holds a client time; outside developer mode it is
            // never sent.
            if (configuration.shouldUseCurrentClientTime() || configuration.getClientTime() != null) {
                commonHeaders.put("me_client_time", configuration.getClientTime());
            }
        } else {
            commonHeaders.put("me_env", "mirror");
        }
        return commonHeaders;
    }

    /**
     * @return The only instance of HttpRemoteService available
     */
    public static HttpRemoteService getInstance() {
        return mInstance;
    }

    /**
     * Parses a HTTP response to a JSONObject
     * @param url
     *            The URL that was requested
     * @param statusCode
     *            The HTTP status code of the response
     * @param responseData
     *            The HTTP payload of the response
     * @return the JSONObject from payload
     */
    static JSONObject getResponseContent(String url, int statusCode, HttpEntity responseData) {
        // Returns null when there is no entity or the body is not a JSON object, for example a
        // body such as [1,2]. Parse and read errors are logged, not thrown, so callers must handle
        // null.
        JSONObject responseObj = null;
        try {
            if (responseData != null) {
                // EntityUtils.toString reads the whole body stream into a string using the
                // entity's charset before it is parsed.
                responseObj = new JSONObject(EntityUtils.toString(responseData));
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Parsing data failed: " + e.getMessage(), e);
        } catch (IOException e) {
            EconomyLog.e(LOG_TAG, "Parsing data failed: " + e.getMessage(), e);
        }
        EconomyLog.d(LOG_TAG, "RESPONSE: " + url);
        EconomyLog.d(LOG_TAG, "Code: " + statusCode);
        // A null result is logged as "Payload: null".
        EconomyLog.d(LOG_TAG, new StringBuilder().append("Payload: ").append(responseObj == null ? responseObj : responseObj.toString()).toString());
        return responseObj;
    }

    /**
     * Builds a full URL out of a serverFunction (which looks something like "players/map")
     * @param serverFunction
     * @return the full URL for accessing the given serverFunction
     */
    private String getUrlWithFunction(String serverFunction) {
        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
        String overrideUrl = configuration.getOverrideApiUrl();
        // The override, when set, replaces the default base as it is and the path is appended
        // directly, so an override needs a trailing slash for paths such as "players/map" to join
        // correctly.
        String baseUrl = (overrideUrl == null) ? ORIGINAL_HTTP_API_URL : overrideUrl;
        return (baseUrl + serverFunction);
    }

    /**
     * Gets the Economy-specific HttpClient
     * @return The Economy-specific HttpClient
     */
    final DefaultHttpClient getZNetClient() {
        // Created lazily so requests still get a client after onDestroy has cleared it. Each
        // request runs on its own thread, so the client shares a thread-safe connection manager.
        if (mZNetClient == null) {
            mZNetClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
        }
        return mZNetClient;
    }

    /**
     * Uses EconomyLog.d to log information about the request we're about to make
     */
    private void logRequestDetails(String url, JSONObject json) {
        EconomyLog.d(LOG_TAG, "REQUEST: " + url);
        // Builds the common headers a second time, only for the log.
        EconomyLog.d(LOG_TAG, "Headers: " + getCommonHeaders().toString());
        EconomyLog.d(LOG_TAG, new StringBuilder().append("Payload: ").append(json == null ? "" : json.toString()).toString());
    }

    /** {@inheritDocs} */
    public void applyIncentive(JSONObject incentive, RemoteRequestListener listener) {
        // Uses the same virtual_transactions path and wrapper key as createVirtualTransaction, but
        // has no airplane-mode check, so it sends even in simulated airplane mode.
        String url = getUrlWithFunction("virtual_transactions");
        logRequestDetails(url, incentive);

        try {
            JSONObject payload = new JSONObject();
            // The body becomes {"virtual_transaction": incentive}. The request was logged before
            // wrapping, so the log shows the unwrapped object.
            payload.put("virtual_transaction", incentive);

            // getBytes uses the platform default charset, which is UTF-8 on Android, to encode the
            // JSON text.
            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
            // A JSON error before sending is reported with code 500 on the caller's own thread,
            // while network results arrive later on a request thread.
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void createIAPPurchase(JSONObject purchase, RemoteRequestListener listener) {
        // Simulated airplane mode ends the call here with error 600; the same guard opens most of
        // the methods below.
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("transactions");
        logRequestDetails(url, purchase);

        try {
            JSONObject payload = new JSONObject();
            // Purchase calls all wrap their object under the key "transaction" and differ only in
            // path.
            payload.put("transaction", purchase);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void createVirtualTransaction(JSONObject transaction, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("virtual_transactions");
        logRequestDetails(url, transaction);

        try {
            JSONObject payload = new JSONObject();
            payload.put("virtual_transaction", transaction);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Virtual Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void createVirtualTransactions(JSONArray transactions, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("virtual_transactions");

        try {
            JSONObject payload = new JSONObject();
            // The array is sent under the singular key virtual_transaction, the same key that
            // createVirtualTransaction uses for one object.
            payload.put("virtual_transaction", transactions);

            // Logged after wrapping, so the log shows the full body that is sent.
            logRequestDetails(url, payload);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Virtual Purchases request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void failIAPPurchase(JSONObject purchase, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        // Failed purchases use the failed_transactions/log path but keep the same transaction
        // wrapper as the other purchase calls.
        String url = getUrlWithFunction("failed_transactions/log");
        logRequestDetails(url, purchase);

        try {
            JSONObject payload = new JSONObject();
            payload.put("transaction", purchase);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void fetchAllCustomAttributes(JSONObject customAttributes, RemoteRequestListener listener) {
    }

    /** {@inheritDocs} */
    public void fetchCurrenciesAndGoods(RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("currencies_and_goods");
        logRequestDetails(url, null);

        // A GET with no body and no query parameters; only the common headers go with it.
        HttpRemoteService$HttpGetRequest httpGet = new HttpRemoteService$HttpGetRequest(this, url, this.getCommonHeaders(), new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        httpGet.execute();
    }

    /** {@inheritDocs} */
    public void fetchItemCatalog(RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("catalog");
        logRequestDetails(url, null);

        HttpRemoteService$HttpGetRequest httpGet = new HttpRemoteService$HttpGetRequest(this, url, this.getCommonHeaders(), new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        httpGet.execute();
    }

    /** {@inheritDocs} */
    public void fetchRealMoneyPurchases(JSONObject payload, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("account");
        logRequestDetails(url, payload);

        // A null payload is sent as an empty object, as the DAPI service does.
        String body = (payload == null) ? "{}" : payload.toString();
        // The object is sent as is, with no wrapper key, as a POST to the same account path that
        // fetchUserAccountData reads with GET.
        HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(body.getBytes()),
                    new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        httpPost.execute();
    }

    /** {@inheritDocs} */
    public void fetchStartupData(RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("startup");

        HttpRemoteService$HttpGetRequest httpGetRequest;
        // When the stored checkpoint is negative, no query is added; when it is 0 or more it is
        // sent as a parameter, so a checkpoint of 7 adds ?checkpoint=7.
        if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("checkpoint", Integer.toString(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint()));
            httpGetRequest = new HttpRemoteService$HttpGetRequest(this, url, this.getCommonHeaders(), params, new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        } else {
            httpGetRequest = new HttpRemoteService$HttpGetRequest(this, url, this.getCommonHeaders(), new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        }

        // These headers are added after construction, on top of the common ones; addHeader
        // appends, so a name already present would be sent twice.
        httpGetRequest.addHeader("acknowledged_player_messages", this.getAcknowledgedPlayerMessageCodes());
        httpGetRequest.addHeader("me_last_goods_fetch_date", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
        httpGetRequest.addHeader("me_last_catalog_fetch_date", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());

        Economy.Snid trackSnid = EconomyConfiguration.sharedConfiguration().getTrackSnid();
        if (trackSnid != null) {
            httpGetRequest.addHeader("me_track_snid", trackSnid.toString());
        }
        int trackClientId = EconomyConfiguration.sharedConfiguration().getTrackClientId();
        // A client id of 0 leaves out the header; any other value is turned into text by string
        // concatenation, for example 12 becomes "12".
        if (trackClientId != 0) {
            httpGetRequest.addHeader("me_track_client_id", "" + trackClientId);
        }
        String pushNotificationContactToken = EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
        // The contact token header is added only when a token is stored.
        if (pushNotificationContactToken != null) {
            httpGetRequest.addHeader("contact_token", pushNotificationContactToken);
        }
        httpGetRequest.execute();
    }

    /** {@inheritDocs} */
    public void fetchUserAccountData(RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("account");

        HttpRemoteService$HttpGetRequest httpGetRequest;
        // Same checkpoint rule as fetchStartupData: a negative value sends no query, and 0 or more
        // adds a checkpoint parameter.
        if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("checkpoint", Integer.toString(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint()));
            httpGetRequest = new HttpRemoteService$HttpGetRequest(this, url, this.getCommonHeaders(), params, new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        } else {
            httpGetRequest = new HttpRemoteService$HttpGetRequest(this, url, this.getCommonHeaders(), new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        }
        httpGetRequest.execute();
    }

    /** {@inheritDocs} */
    public void finishIAPPurchase(JSONObject purchase, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("transactions/finish");
        logRequestDetails(url, purchase);

        try {
            JSONObject payload = new JSONObject();
            payload.put("transaction", purchase);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void initialize(Context context) {
        // Creates the shared client up front; without this, getZNetClient would create it on first
        // use.
        super.initialize(context);
        if (mZNetClient == null) {
            mZNetClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
        }
    }

    /** {@inheritDocs} */
    public void logCount(JSONObject counts) {
    }

    /** {@inheritDocs} */
    public void mapPlayer(JSONObject payload, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("players/map");

        try {
            // Writes the current snid and zid into the caller's own payload object, so the caller
            // sees these keys afterwards. A put failure is thrown as an unchecked exception
            // instead of being reported to the listener.
            payload.put("old_snid", EconomyConfiguration.sharedConfiguration().getSnid());
            payload.put("old_zid", EconomyConfiguration.sharedConfiguration().getSnuid());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        logRequestDetails(url, payload);

        // The URL is built again from the same path, so it equals url.
        HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, getUrlWithFunction("players/map"), this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        httpPost.execute();
    }

    /** {@inheritDocs} */
    public void mergePlayerData(RemoteRequestListener listener) {
        // Has no airplane-mode check. The other account's snid header is added only when set,
        // while the zid, player id and token headers are always added.
        String url = getUrlWithFunction("merge");
        HttpRemoteService$HttpGetRequest httpGetRequest = new HttpRemoteService$HttpGetRequest(this, url, this.getCommonHeaders(), new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        Economy.Snid otherSnid = EconomyConfiguration.sharedConfiguration().getOtherSnid();
        if (otherSnid != null) {
            httpGetRequest.addHeader("me_other_snid", otherSnid.toString());
        }
        httpGetRequest.addHeader("me_other_zid", EconomyConfiguration.sharedConfiguration().getOtherZid());
        httpGetRequest.addHeader("me_other_player_id", EconomyConfiguration.sharedConfiguration().getOtherPlayerId());
        httpGetRequest.addHeader("me_other_token", EconomyConfiguration.sharedConfiguration().getOtherToken());
        httpGetRequest.execute();
    }

    @Override
    public void onDestroy() {
        // Only clears the field; the next getZNetClient call builds a new client and connection
        // manager.
        if (mZNetClient != null) {
            mZNetClient = null;
        }
    }

    /** {@inheritDocs} */
    public void prepareIncentive(JSONObject incentive, RemoteRequestListener listener) {
        // Wraps the incentive under "incentive" and posts it to prepare_incentive with no
        // airplane-mode check.
        String url = getUrlWithFunction("prepare_incentive");
        logRequestDetails(url, incentive);

        try {
            JSONObject payload = new JSONObject();
            payload.put("incentive", incentive);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void recordEvents(JSONArray events, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("events");

        JSONObject payload;
        try {
            payload = new JSONObject();
            // Events go under "events" and are logged after wrapping, so the log matches the body
            // that is sent.
            payload.put("events", events);
            logRequestDetails(url, payload);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Record Events request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void revertTransactions(JSONObject revertStatus, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("virtual_transactions/revert");
        logRequestDetails(url, revertStatus);

        try {
            JSONObject payload = new JSONObject();
            // The revert status is wrapped under "revert_transaction".
            payload.put("revert_transaction", revertStatus);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                    new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Revert Transaction request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void screenIAPPurchase(JSONObject purchase, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }

        String url = getUrlWithFunction("transactions/screen");
        logRequestDetails(url, purchase);

        try {
            JSONObject payload = new JSONObject();
            payload.put("transaction", purchase);

            HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(payload.toString().getBytes()),
                        new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
            httpPost.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Screen IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /** {@inheritDocs} */
    public void storeCounters(JSONObject counters, RemoteRequestListener listener) {
        String url = getUrlWithFunction("player_counters");
        // The counters object is the whole body, unwrapped and not logged, with no airplane-mode
        // check; a null counters object throws before any request is made.
        HttpRemoteService$HttpPostRequest httpPost = new HttpRemoteService$HttpPostRequest(this, url, this.getCommonHeaders(), new ByteArrayEntity(counters.toString().getBytes()),
                new HttpRemoteService$HttpRemoteServiceRequestListener(this, url, listener));
        httpPost.execute();
    }

    /** {@inheritDocs} */
    public void storeCustomAttributes(JSONObject customAttributes, RemoteRequestListener listener) {
    }
}

/*
 * Starts the full set of ad services from AdsTestSupport.Services against AdServer. The set covers
 * configuration, remote calls, event storage, reporting, the credit queue and user attributes, all
 * on one handler thread. It checks their background behaviour: config fetch and refresh, event
 * upload and retry, credit redelivery, attribute sync, targeting context and session renewal.
 * Simulated time moves only through advance, which runs the main looper's delayed tasks for a span
 * of seconds, while await polls in real time for asynchronous results. Services are built inside
 * each test, so the server can be prepared first. tearDown destroys the services and clears report
 * refusal on the shared server.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/**
 * The ad services (config, reporting, storage, credits, attributes, targeting), wired
 * and started in the order the ads factory starts them, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdServicesTest {

    private AdServer mServer;
    private Context mContext;
    /**
     * Null until a test builds it, which is why tearDown checks for null before destroying it.
     */
    private AdsTestSupport.Services mServices;

    @Before
    public void setUp() throws Exception {
        mServer = AdsTestSupport.server();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (mServices != null) {
            mServices.destroy();
        }
        // Undoes any report refusal a test set, since the next test uses the same server.
        mServer.refuseReports(0);
    }

    /**
     * Runs the main looper's tasks that fall due within the given number of simulated seconds,
     * which drives the services' timed refreshes and retries.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Wraps a payload object, serialized to a string, as the json content of a ZAC_CONFIGURATION
     * creative inside a zacConfiguration slot with zero size.
     */
    static JSONObject configSlot(JSONObject payload) throws Exception {
        JSONObject content = new JSONObject().put("class", "content").put("payloadType", "json").put("payload", payload.toString());
        JSONObject creative = new JSONObject().put("id", 1).put("type", "ZAC_CONFIGURATION").put("contents", new JSONArray().put(content));
        JSONObject item = new JSONObject().put("id", 1).put("creatives", new JSONArray().put(creative));
        return new JSONObject().put("type", "zacConfiguration").put("width", 0).put("height", 0).put("lineItems", new JSONArray().put(item));
    }

    /**
     * Matches the literal text "key":"value" in each serialized event, so only string values can
     * match.
     */
    private boolean serverHasEvent(String key, String value) {
        for (JSONObject event : mServer.events()) {
            if (event.toString().contains("\"" + key + "\":\"" + value + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void remoteConfigIsFetchedMergedOverDefaultsAndRefreshed() throws Exception {
        mServer.putSlot("ZAP_MAD_CONFIGURATION", configSlot(new JSONObject()
                .put("madConfiguration.version", "v7").put("eventRetryLimit", 2).put("madConfiguration.refreshInterval", 600)));
        mServices = new AdsTestSupport.Services(mContext);
        DefaultAdConfiguration config = mServices.config;
        // Before any fetch has completed, the built-in defaults apply: version "default" and a
        // retry limit of 5.
        assertEquals("default", config.getConfigVersion());
        assertEquals(5, config.getEventRetryLimit());

        // Five simulated seconds let the configuration's scheduled work run, so the registered
        // payload can arrive.
        advance(5);
        await("config v7", () -> "v7".equals(config.getConfigVersion()));
        assertEquals(2, config.getEventRetryLimit());
        // A key absent from the payload keeps its default, here an interstitial frequency of 100.
        assertEquals(100, config.getDefaultInterstitialAdFrequency());
        // The configuration request names a second slot, the cross-promo configuration, after the
        // main one.
        JSONArray asked = mServer.calls("adEngine.selectAds").get(mServer.calls("adEngine.selectAds").size() - 1).getJSONArray("adSlotNames");
        assertEquals("ZAP_MAD_XPROMO_CONFIGURATION", asked.getString(1));

        mServer.putSlot("ZAP_MAD_CONFIGURATION", configSlot(new JSONObject()
                .put("madConfiguration.version", "v8").put("madConfiguration.refreshInterval", 600)));
        // Advancing by the 600-second refreshInterval from the payload brings the next fetch,
        // which returns v8.
        advance(600);
        await("config v8", () -> "v8".equals(config.getConfigVersion()));
        // The key the server dropped goes back to its default.
        assertEquals(5, config.getEventRetryLimit());
        // Removed so that later tests on the shared server see only the defaults.
        mServer.removeSlot("ZAP_MAD_CONFIGURATION");
    }

    @Test
    public void eventsAreStoredUploadedRemovedAndRetriedWhenRefused() throws Exception {
        mServices = new AdsTestSupport.Services(mContext);
        // The next single report upload is refused, so the first upload of this event fails.
        mServer.refuseReports(1);
        mServices.report.reportUnfulfilled("banner_main", "imp-refused", "1");
        // After the refusal, the event is back among the non-pending events with an attempt count
        // of 1.
        await("refused upload reset", () -> storedAttempts("imp-refused") == 1);
        assertFalse(serverHasEvent("impressionId", "imp-refused"));

        // The retry is scheduled eventRetryInterval after the failure was handled.
        await("retried upload", () -> {
            // Each poll moves 30 simulated seconds, until the retry timer has fired and the upload
            // succeeds.
            advance(30);
            return serverHasEvent("impressionId", "imp-refused");
        });
        // After a successful upload, the event is gone from storage, which storedAttempts reports
        // as -1.
        await("sent event removed", () -> storedAttempts("imp-refused") == -1);
    }

    /** @return the attempt count of the stored, not pending, event of this impression, or -1 */
    private int storedAttempts(String impressionId) {
        for (AdEvent event : mServices.storage.getNonPendingEvents()) {
            if (impressionId.equals(event.toJSONObject().optString("impressionId"))) {
                return event.getAttemptCount();
            }
        }
        return -1;
    }

    @Test
    public void eventsLeftPendingByAnEarlierRunAreSentAgain() throws Exception {
        // A separate storage instance plays the earlier run. It is started without a delegate or
        // options and writes to the same app storage the new services will open.
        DefaultAdLocalStorage earlier = new DefaultAdLocalStorage();
        earlier.start(mContext, null, null);
        AdEvent event = new AdEvent("impression");
        event.set("impressionId", "imp-left-pending");
        earlier.addEvent(event);
        // Marking the event pending removes it from the non-pending list, as an upload still in
        // flight would.
        earlier.setEventsPending(Arrays.asList(event));
        assertTrue(earlier.getNonPendingEvents().isEmpty());
        earlier.destroy();

        // The new services find the event still pending and upload it.
        mServices = new AdsTestSupport.Services(mContext);
        await("pending event resent", () -> serverHasEvent("impressionId", "imp-left-pending"));
    }

    @Test
    public void creditsReachTheDelegateUntilProcessed() throws Exception {
        mServices = new AdsTestSupport.Services(mContext);
        // The credit is built directly rather than taken from a served ad. Its claim "claim-1"
        // identifies it when it reaches the delegate.
        IncentivizedCredit credit = new IncentivizedCredit("rewarded_main", "claim-1", "sig", "payload", "psig");
        credit.setImpressionId("imp-credit");
        mServices.credits.addCredit(credit);
        // The Services delegate records each processCredit call in processed.
        await("credit notified", () -> mServices.processed.size() == 1);
        assertEquals("claim-1", mServices.processed.get(0).getRewardClaim());

        // A credit not yet marked processed is handed over again once 30 more simulated seconds
        // pass, and it stays in the queue.
        advance(30);
        await("credit notified again", () -> mServices.processed.size() == 2);
        assertEquals(1, mServices.credits.getCredits().size());

        // Once the credit is marked processed it leaves the queue. Two further 30-second steps
        // then bring no third delivery.
        mServices.credits.onCreditProcessed(credit);
        await("credit removed", () -> mServices.credits.getCredits().isEmpty());
        advance(30);
        advance(30);
        assertEquals(2, mServices.processed.size());
    }

    @Test
    public void userAttributesAreSetSyncedAndFetchedBack() throws Exception {
        mServices = new AdsTestSupport.Services(mContext);
        // The session's zid is needed to look up this user's attributes on the server.
        await("session", () -> mServices.remote.mAuthWorkerThreadHandler.getUserSession() != null);
        String zid = mServices.remote.mAuthWorkerThreadHandler.getUserSession().getZid();

        // set updates the local value at once and also syncs it to the server.
        mServices.attributes.set("w2eOptIn", true);
        assertEquals(Boolean.TRUE, mServices.attributes.getBoolean("w2eOptIn"));
        await("opt-in on the server", () -> "true".equals(mServer.attributes(zid).get("w2eOptIn")));

        // setLocal changes only the local copy, so fetch restores the server's true.
        mServices.attributes.setLocal("w2eOptIn", false);
        mServices.attributes.fetch();
        await("opt-in fetched back", () -> Boolean.TRUE.equals(mServices.attributes.getBoolean("w2eOptIn")));
    }

    @Test
    public void globalAndSlotTargetingGoIntoTheRequestContext() throws Exception {
        mServices = new AdsTestSupport.Services(mContext);
        mServer.putSlot("banner_main", AdEngineClientTest.slot("banner", "IMAGE", "http://127.0.0.1/b.png"));
        // A global parameter goes into every request until it is removed.
        mServices.remote.addGlobalContextParameter("appClient.appVersion", new AdTargetingValue("1.2"));
        AdTargetingParameters slotParameters = new AdTargetingParameters();
        // Slot parameters apply only to the request they are passed with.
        slotParameters.add("user.level", new AdTargetingValue(7L));
        final AtomicReference<List<AdSlotResult>> results = new AtomicReference<List<AdSlotResult>>();
        SelectAdsListener listener = new SelectAdsListener() {
            @Override
            public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
                results.set(adSlotResults);
            }
        };
        // The 5 limits the waterfall line items and shows up in the context as
        // client.maxWaterfallLineItems.
        mServices.remote.selectAds(Arrays.asList("banner_main"), "req-1", slotParameters, 5, listener);
        await("selectAds", () -> results.get() != null);
        assertEquals("banner_main", results.get().get(0).adSlotName);
        JSONObject context = lastSelectAdsContext("req-1");
        assertEquals("1.2", context.getString("appClient.appVersion"));
        assertEquals(7, context.getInt("user.level"));
        assertEquals(5, context.getInt("client.maxWaterfallLineItems"));

        results.set(null);
        mServices.remote.removeGlobalContextParameter("appClient.appVersion");
        // The second request passes no slot parameters and runs after the global one was removed,
        // so neither key may appear.
        mServices.remote.selectAds(Arrays.asList("banner_main"), "req-2", null, 5, listener);
        await("selectAds", () -> results.get() != null);
        context = lastSelectAdsContext("req-2");
        assertFalse(context.has("appClient.appVersion"));
        assertFalse(context.has("user.level"));
    }

    /**
     * Finds the recorded call by its request id, because the shared server log also holds calls
     * from other tests and from config fetches.
     */
    private JSONObject lastSelectAdsContext(String requestId) throws Exception {
        for (JSONObject args : mServer.calls("adEngine.selectAds")) {
            if (requestId.equals(args.getJSONObject("context").optString("requestId"))) {
                return args.getJSONObject("context");
            }
        }
        throw new AssertionError("no selectAds for " + requestId);
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheCallRetriedOnce() throws Exception {
        mServices = new AdsTestSupport.Services(mContext);
        await("session", () -> mServices.remote.mAuthWorkerThreadHandler.getUserSession() != null);
        int tokens = mServer.calls("auth.issueToken").size();
        // Invalidates the sessions the server issued, so the client's current token becomes stale.
        mServer.expireSessions();

        final AtomicReference<Map<String, Object>> set = new AtomicReference<Map<String, Object>>();
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("w2eOptIn", "false");
        // The failure callback throws, so a call that is not renewed and retried surfaces as an
        // error instead of a silent timeout.
        mServices.remote.setAttributes(attributes, new SetAttributesListener() {
            @Override
            public void onSetAttributes(Map<String, Object> sent) {
                set.set(sent);
            }

            @Override
            public void onFailedToSetAttributes(Map<String, Object> sent, boolean shouldRetry, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        await("set after renewal", () -> set.get() != null);
        // Exactly one new token shows that the session was renewed once.
        assertEquals(tokens + 1, mServer.calls("auth.issueToken").size());
    }
}

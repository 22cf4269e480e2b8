/*
 * Exercises the ad engine API calls and anonymous authentication directly against the in-process
 * AdServer, without the ad services layer. setUp resets the SDK's process-wide singletons through
 * AdsTestSupport.server. Each test then builds a call, attaches an API token obtained from
 * authenticate, and drives the call with run, which pumps the main looper until the completion
 * block fires. Slot JSON built by slot is registered with putSlot before a selectAds call asks for
 * it. The server's recorded calls, events and hits are then compared with what the client sent and
 * parsed.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.GetAttributesCall;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.adengine.SetAttributesCall;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AnonymousSessionResult;
import com.meldelix.sdk.mobileads.auth.IssueTokenCall;
import com.meldelix.sdk.mobileads.auth.IssueTokenResult;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEventFactory;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.TrackingUrlList;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

/**
 * The ad engine client and anonymous auth, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEngineClientTest {

    /**
     * The same shared AdServer in every test, so it keeps calls and events from earlier tests;
     * counts are read before an action and compared relative to that.
     */
    private AdServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = AdsTestSupport.server();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a one-line-item slot: line item 11 holding creative 7, which has a redirect and one
     * url-typed content carrying the payload. Width 320 and height 50 are fixed. Callers mutate
     * the returned JSON to add tracking URLs, rewards or targeting before registering it or
     * parsing it.
     */
    static JSONObject slot(String type, String creativeType, String payload) throws Exception {
        JSONObject content = new JSONObject().put("class", "content").put("payloadType", "url").put("payload", payload);
        JSONObject creative = new JSONObject().put("id", 7).put("type", creativeType).put("redirect", "http://127.0.0.1/redirect")
                .put("contents", new JSONArray().put(content));
        JSONObject item = new JSONObject().put("id", 11).put("creatives", new JSONArray().put(creative));
        return new JSONObject().put("type", type).put("width", 320).put("height", 50).put("lineItems", new JSONArray().put(item));
    }

    /**
     * Starts anonymous authentication on the shared auth instance for app "looney" and blocks
     * until the completion block has stored a result.
     */
    private AnonymousSession authenticate() throws Exception {
        final AtomicReference<AnonymousSessionResult> result = new AtomicReference<AnonymousSessionResult>();
        ZapAnonymousAuthorization.getSharedInstance("looney").authenticateAnonymousUser(mContext, new CompletionBlock<AnonymousSessionResult>() {
            @Override
            public void onComplete(AnonymousSessionResult r) {
                result.set(r);
            }
        });
        // The result is delivered through the main looper, which await idles on each poll; without
        // that pumping the reference would stay null and await would fail after 10 seconds.
        await("session", () -> result.get() != null);
        return result.get().getSession();
    }

    /**
     * Runs any API call to completion and returns its result. The wait is labelled with the call's
     * method name, so a timeout names the API method that never answered.
     */
    private static <R extends com.meldelix.sdk.mobileads.service.ApiResult> R run(ApiCall<R> call) throws Exception {
        final AtomicReference<R> result = new AtomicReference<R>();
        call.execute(new CompletionBlock<R>() {
            @Override
            public void onComplete(R r) {
                result.set(r);
            }
        });
        await(call.getMethod(), () -> result.get() != null);
        return result.get();
    }

    @Test
    public void anonymousAuthRegistersOnceThenIssuesTokens() throws Exception {
        // Baselines are taken first because the shared server still holds registrations and token
        // issues from earlier tests.
        int registered = mServer.calls("auth.registerDevice").size();
        int issued = mServer.calls("auth.issueToken").size();
        AnonymousSession first = authenticate();
        AnonymousSession second = authenticate();
        assertNotNull(first);
        // The second authentication reuses the stored device identity, so the zid matches, yet it
        // receives a fresh token. Registration grows by one while token issues grow by two.
        assertEquals(first.getZid(), second.getZid());
        assertFalse(first.getAuthToken().equals(second.getAuthToken()));
        assertEquals(registered + 1, mServer.calls("auth.registerDevice").size());
        assertEquals(issued + 2, mServer.calls("auth.issueToken").size());
    }

    @Test
    public void authAndSessionErrorsComeBackAsErrors() throws Exception {
        // An unknown anonymous id with a wrong secret: the server refuses, and the result carries
        // the error type and no session.
        IssueTokenResult refused = run(new IssueTokenCall("looney", "anon-unknown", "wrong"));
        assertNull(refused.getSession());
        assertEquals("auth.invalidCredentials", refused.getErrorType());

        // An ad engine call without a session is answered with the error the remote service retries on.
        AdEngineResult expired = run(new SelectAdsCall(mContext, Arrays.asList("banner"), 0));
        assertFalse(expired.isSuccess());
        assertTrue(expired.hasAuthSessionExpiredError());
    }

    @Test
    public void selectAdsParsesSlotsAndReportsUnfilledSlots() throws Exception {
        // The tracking URL points back at the server, so the later pixel request shows up in
        // hits().
        JSONObject banner = slot("banner", "IMAGE", "http://127.0.0.1/banner.png");
        banner.getJSONArray("lineItems").getJSONObject(0).getJSONArray("creatives").getJSONObject(0)
                .put("trackingURLs", new JSONArray().put(mServer.url() + "track?imp=1"));
        mServer.putSlot("banner_main", banner);
        // banner_none is never registered, so it comes back unfilled. It still gets an entry in
        // the result map, with a null ad and an error message.
        SelectAdsCall call = new SelectAdsCall(mContext, Arrays.asList("banner_main", "banner_none"), 0);
        call.setToken(authenticate().getApiToken());
        SelectAdsResult result = run(call);

        AdSlotResult served = result.getAds().get("banner_main");
        LineItem item = served.ad;
        assertEquals(1, served.ads.size());
        assertEquals(LineItem.AdCreativeType.Image, item.getAdCreativeType());
        assertEquals(320, item.getWidth());
        // The slot JSON sets no impressionId, yet the parsed line item carries one starting with
        // "imp-".
        assertTrue(item.getImpressionId().startsWith("imp-"));
        assertEquals("http://127.0.0.1/banner.png", item.getAdContents().get(0).getPayload());
        // Each slot result carries the request id of the selectAds result it came from.
        assertEquals(result.getRequestId(), served.requestId);

        AdSlotResult unfilled = result.getAds().get("banner_none");
        assertNull(unfilled.ad);
        assertEquals("No ad for slot banner_none", unfilled.errorMessage);

        // The request carried the device context; this machine has no advertising id.
        List<JSONObject> sent = mServer.calls("adEngine.selectAds");
        // The last recorded selectAds call is this test's, because run waited for its answer.
        JSONObject context = sent.get(sent.size() - 1).getJSONObject("context");
        assertEquals(result.getRequestId(), context.getString("requestId"));
        assertEquals("en_US", context.getString("device.locale"));
        assertFalse(context.has("device.idfa"));

        // Tracking pixels of the creative reach the server.
        new TrackingUrlList(item.getTrackingUrls(), "test").requestUrls();
        // requestUrls sends the pixels without blocking, so the test polls the server's hit log
        // until the path appears.
        await("tracking pixel", () -> mServer.hits().contains("/track?imp=1"));

        // Empty reward and localization arrays leave a rewarded line item without them.
        JSONObject bare = slot("rewarded", "IMAGE", "http://127.0.0.1/r.png").put("name", "rewarded_bare")
                .put("w2eRewards", new JSONArray()).put("w2eLocalizationMaps", new JSONArray());
        bare.getJSONArray("lineItems").getJSONObject(0).put("impressionId", "imp-b").put("localizationMaps", new JSONArray());
        LineItem bareItem = LineItem.getAdsWithRequestId(bare, "req-b").get(0);
        // Empty reward arrays still yield a credit but no reward.
        assertNotNull(bareItem.getIncentivizedCredit());
        assertNull(bareItem.getIncentivizedReward());
    }

    @Test
    public void attributesReportAndCompleteActivityReachTheServer() throws Exception {
        // One session's token is reused by every call in this test.
        AnonymousSession session = authenticate();
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("w2eOptIn", true);
        SetAttributesCall set = new SetAttributesCall(mContext, attributes, 0);
        set.setToken(session.getApiToken());
        assertTrue(run(set).isSuccess());
        GetAttributesCall get = new GetAttributesCall(mContext, Collections.singleton("w2eOptIn"), 0);
        get.setToken(session.getApiToken());
        // The attribute was set as a Boolean but comes back from the server as the string "true".
        assertEquals("true", run(get).getAttributes().get("w2eOptIn"));

        // An unfulfilled event for a made-up impression. Success must add exactly one event to the
        // server's log.
        ReportCall report = new ReportCall(mContext, AdEventFactory.unfulfilled("banner_main", "imp-x", "1"), 0);
        report.setToken(session.getApiToken());
        int before = mServer.events().size();
        assertTrue(run(report).isSuccess());
        assertEquals(before + 1, mServer.events().size());

        JSONObject rewarded = slot("rewarded", "IMAGE", "http://127.0.0.1/r.png");
        // Reward type coins with value 25 on the slot, together with the incentivized flag on the
        // creative, is what gives the selected line item an IncentivizedCredit.
        rewarded.put("w2eRewards", new JSONArray().put(new JSONObject().put("type", "coins").put("value", "25")));
        rewarded.getJSONArray("lineItems").getJSONObject(0).getJSONArray("creatives").getJSONObject(0).put("incentivized", true);
        mServer.putSlot("rewarded_main", rewarded);
        SelectAdsCall select = new SelectAdsCall(mContext, Arrays.asList("rewarded_main"), 0);
        select.setToken(session.getApiToken());
        LineItem item = run(select).getAds().get("rewarded_main").ad;
        assertNotNull(item.getIncentivizedCredit());

        // Sending the credit back claims the reward the slot declared, so the result reports coins
        // and 25.
        CompleteActivityCall complete = new CompleteActivityCall(mContext, item.getIncentivizedCredit(), 0);
        complete.setToken(session.getApiToken());
        CompleteActivityResult completed = run(complete);
        assertEquals("coins", completed.getRewardType());
        assertEquals("25", completed.getRewardValue());

        // A claim is redeemed once.
        CompleteActivityCall again = new CompleteActivityCall(mContext, item.getIncentivizedCredit(), 0);
        again.setToken(session.getApiToken());
        // The second claim with the same credit is refused with adEngine.invalidClaim, and no
        // reward is returned.
        CompleteActivityResult refused = run(again);
        assertNull(refused.getReward());
        assertEquals("adEngine.invalidClaim", refused.getErrorType());
    }

    @Test
    public void clientTargetingOfALineItemEvaluatesAgainstAContext() throws Exception {
        JSONObject targeted = slot("interstitial", "IMAGE", "http://127.0.0.1/i.png");
        // An AND of two rules: level >= 5, whose operand is wrapped in an object under "value",
        // and country NOT IN a comma-separated string "FR, DE".
        JSONObject rule = new JSONObject().put("association", "AND").put("rules", new JSONArray()
                .put(new JSONObject().put("operator", ">=").put("attribute", "level").put("operand", new JSONObject().put("value", 5)))
                .put(new JSONObject().put("operator", "NOT IN").put("attribute", "country").put("operand", "FR, DE")));
        targeted.getJSONArray("lineItems").getJSONObject(0).put("clientTargeting", rule);
        mServer.putSlot("interstitial_targeted", targeted);
        SelectAdsCall select = new SelectAdsCall(mContext, Arrays.asList("interstitial_targeted"), 0);
        select.setToken(authenticate().getApiToken());
        LineItem item = run(select).getAds().get("interstitial_targeted").ad;

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("level", 7);
        context.put("country", "US");
        // Level 7 is at least 5 and US is not listed, so the rule holds.
        assertTrue(item.getClientTargeting().evaluate(context));
        context.put("country", "fr");
        // Lowercase "fr" still fails, so the NOT IN comparison here ignores case.
        assertFalse(item.getClientTargeting().evaluate(context));
        context.put("country", "US");
        context.put("level", "3");
        // A level given as the string "3" is compared as the number 3, which is below 5.
        assertFalse(item.getClientTargeting().evaluate(context));
        context.put("level", " ");
        // A blank level cannot satisfy >=, so the rule fails.
        assertFalse(item.getClientTargeting().evaluate(context));
    }
}

/*
 * Robolectric tests that start the Game activity and drive the ads SDK through the AdFactory that
 * the Game's ads manager exposes, against a local AdServer. Each test fills in the slots it needs,
 * and its assertions read the calls and events the server recorded. setUp points the Game at the
 * server, clears the SDK's process state and installs a configuration slot whose version "game-7"
 * startGame polls for. tearDown destroys the activity, resets the Game's static ad settings and
 * logging, and removes that slot. Several assertions reach private SDK fields by reflection, so
 * they depend on those exact field names and declaring classes.
 */
package biz.eatsleepplay.toonrunner;

import static com.meldelix.sdk.mobileads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Looper;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.AdFactory;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.AdsTestSupport;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.XPromoTicker;
import com.meldelix.sdk.mobileads.XPromoTickerDelegate;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.XPromoTickerModel;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import standin.AdServer;

/**
 * The ads manager and factory as the Game start joins them, against the ad server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameAdsTest.ProcessMemoryShadow.class)
public class GameAdsTest {

    /** Robolectric's activity manager, plus the per-process memory figures a device gives. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Builds one default MemoryInfo per pid, in the same order as the pids. A caller that
         * indexes the result by its pid's position always finds a non-null entry, and an empty pid
         * array gives an empty result.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    /**
     * Calls and events recorded here are not cleared per test, so tests compare counts taken
     * before an action or check containment rather than exact totals.
     */
    private AdServer mServer;
    /**
     * Kept so tearDown can destroy the activity; a test that destroys it itself sets this to null,
     * so destroy is not run twice.
     */
    private ActivityController<Game> mGame;

    @Before
    public void setUp() throws Exception {
        mServer = AdServer.shared();
        // The Game reads this URL when it starts, so it has to be set before startGame builds the
        // activity.
        Game.sAdServerUrl = mServer.url();
        // Robolectric gives each test fresh app data: the SDK's singletons start afresh too.
        AdsTestSupport.forgetProcess();
        // The version "game-7" is what startGame waits for, and the HTML string is what the
        // warm-up test expects to find loaded into the off-screen WebView.
        JSONObject payload = new JSONObject().put("madConfiguration.version", "game-7").put("madConfiguration.refreshInterval", 3600)
                .put("standInPayload", "<html><body>warm-up</body></html>").put("standInPayloadType", "HTML");
        // The payload object is serialized to a string and carried as a "json" content, not as a
        // nested object.
        JSONObject content = new JSONObject().put("class", "content").put("payloadType", "json").put("payload", payload.toString());
        JSONObject creative = new JSONObject().put("id", 1).put("type", "ZAC_CONFIGURATION").put("contents", new JSONArray().put(content));
        // The configuration slot nests content in a ZAC_CONFIGURATION creative, the creative in
        // line item 1, and that line item in a slot of width and height 0.
        mServer.putSlot("ZAP_MAD_CONFIGURATION", new JSONObject().put("type", "zacConfiguration").put("width", 0).put("height", 0)
                .put("lineItems", new JSONArray().put(new JSONObject().put("id", 1).put("creatives", new JSONArray().put(creative)))));
    }

    @After
    public void tearDown() {
        // mGame is null when the test destroyed the activity itself, or when startGame was never
        // reached.
        if (mGame != null) {
            mGame.destroy();
        }
        // Static Game fields outlive the activity, so they are put back to defaults for the next
        // test.
        Game.sAdsOptions = new ClientConfigOptions();
        Game.sAdServerUrl = null;
        AdLog.setEnabled(false);
        AdLog.setMemoryLogEnabled(false);
        // Only the configuration slot is removed here; the slots individual tests put are left as
        // they are.
        mServer.removeSlot("ZAP_MAD_CONFIGURATION");
    }

    /**
     * Linear scan over every recorded event, matching on its "type"; an event without one gives ""
     * from optString, which never equals a real type name.
     */
    private boolean serverHasEvent(String type) {
        for (JSONObject event : mServer.events()) {
            if (type.equals(event.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    /** Starts the game; the ads SDK is up once its session and remote config have arrived. */
    private AdFactory startGame() throws Exception {
        // setup() takes the activity through create, start and resume, during which the Game
        // creates sAdsManager, so it can be read on the next line.
        mGame = Robolectric.buildActivity(Game.class).setup();
        AdFactory factory = Game.sAdsManager.getAdFactory();
        // Remote config arrives asynchronously. Each poll advances the main looper by one second
        // so delayed posts run, then compares the factory's config version with the one installed
        // in setUp.
        await("remote config", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "game-7".equals(factory.getConfiguration().getConfigVersion());
        });
        return factory;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startBringsTheAdsSdkUpPausesResumesAndDestroys() throws Exception {
        // Counted before the start so that only token requests made by this start are measured.
        int tokens = mServer.calls("auth.issueToken").size();
        AdFactory factory = startGame();
        assertTrue(mServer.calls("auth.issueToken").size() > tokens);
        await("initialized and session start reported", () -> {
            // Each poll idles thirty seconds of looper time so that delayed startup reports get
            // posted to the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return serverHasEvent("initialized") && serverHasEvent("mobileSessionStart");
        });

        mGame.pause();
        // The factory's paused flag follows the activity's pause and resume, which shows the Game
        // forwards these lifecycle steps to the ads SDK.
        assertTrue(factory.isPaused());
        mGame.resume();
        assertFalse(factory.isPaused());

        // Stand-in loading was never on: destroy still goes through.
        mGame.pause().stop().destroy();
        // Cleared before the assertion so that tearDown does not destroy the same activity again.
        mGame = null;
        // Destroying the Game clears its static ads manager.
        assertNull(Game.sAdsManager);
    }

    @Test
    public void slotsComeThroughTheFactory() throws Exception {
        // An IMAGE creative with a URL payload and a redirect; the same slot JSON serves both the
        // interstitial slot and, with a changed type, the ticker slot.
        JSONObject image = new JSONObject().put("class", "content").put("payloadType", "url").put("payload", "http://127.0.0.1/ad.png");
        JSONObject creative = new JSONObject().put("id", 7).put("type", "IMAGE").put("redirect", "http://127.0.0.1/redirect")
                .put("contents", new JSONArray().put(image));
        JSONObject interstitial = new JSONObject().put("type", "interstitial").put("width", 320).put("height", 480).put("interstitialCloseDelay", 0)
                .put("lineItems", new JSONArray().put(new JSONObject().put("id", 11).put("creatives", new JSONArray().put(creative))));
        mServer.putSlot("game_interstitial", interstitial);
        // Copying through toString gives an independent object, so setting type "xticker" leaves
        // the interstitial slot's JSON unchanged.
        mServer.putSlot("game_ticker", new JSONObject(interstitial.toString()).put("type", "xticker"));
        AdFactory factory = startGame();
        Game game = mGame.get();
        // Synchronized so adds from callback threads and reads from the await loop do not race.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        factory.createInterstitialAd(game, "game_interstitial").precache();
        // "game_rewarded_none" and "game_custom_none" have no slot on the server; the test only
        // checks that they were requested, and the custom content's failure callback is the signal
        // that its request was answered.
        RewardedAd rewarded = factory.createRewardedAd(game, "game_rewarded_none");
        rewarded.precache();
        factory.createBannerView(game, "game_banner").precache();
        final AtomicReference<List<XPromoTickerModel>> ticker = new AtomicReference<List<XPromoTickerModel>>();
        XPromoTicker xpromo = factory.createXPromoTicker(game, "game_ticker");
        xpromo.setDelegate(new XPromoTickerDelegate() {
            public void onFailedToLoadAd(String slot) { heard.add("failed " + slot); }
            public void onLoadedAd(List<XPromoTickerModel> models) { ticker.set(models); }
        });
        // Asks for one ticker item; the slot has one line item with one creative, so one model is
        // expected.
        xpromo.fetch(1);
        factory.loadCustomContent(game, new CustomContentDelegate() {
            public void onLoadedCustomContent(ArrayList<CustomContent> list, String slot) { heard.add("content " + slot); }
            public void onFailedLoadCustomContent(String slot, String cause) { heard.add("no content " + slot); }
            public void onHandledClick(String slot, long id, String uri) { }
            public void onFailedHandleClick(String slot, long id, String uri, String error) { }
        }, "game_custom_none");
        // Waits only for the ticker and custom-content answers, then reads every selectAds call
        // recorded up to that point.
        await("every slot asked", () -> ticker.get() != null && heard.contains("no content game_custom_none"));
        List<String> asked = new ArrayList<String>();
        // Only the first slot name of each selectAds call is collected; containsAll ignores calls
        // left by other tests.
        for (JSONObject call : mServer.calls("adEngine.selectAds")) {
            asked.add(call.getJSONArray("adSlotNames").getString(0));
        }
        assertTrue(asked.toString(), asked.containsAll(List.of("game_interstitial", "game_rewarded_none", "game_banner", "game_ticker", "game_custom_none")));
        assertEquals(1, ticker.get().size());
        // Clears global context parameters so they do not carry into later requests.
        factory.removeAllGlobalContextParameters();
    }

    @Test
    public void aCreditIsCompletedWithTheServerAndProcessedByTheGame() throws Exception {
        JSONObject content = new JSONObject().put("class", "content").put("payloadType", "HTML").put("payload", "<html>watch</html>");
        JSONObject creative = new JSONObject().put("id", 7).put("type", "RICH").put("incentivized", true).put("contents", new JSONArray().put(content));
        // A rewarded slot with an incentivized RICH creative, claim and payload signatures, and
        // one reward of type "gems" whose value is the string "3".
        mServer.putSlot("game_rewarded", new JSONObject().put("type", "rewarded").put("width", 320).put("height", 480)
                .put("w2eRewardClaimSignature", "sig").put("w2eProviderPayload", "pp").put("w2eProviderPayloadSignature", "pps")
                .put("w2eRewards", new JSONArray().put(new JSONObject().put("type", "gems").put("value", "3")))
                .put("lineItems", new JSONArray().put(new JSONObject().put("id", 12).put("creatives", new JSONArray().put(creative)))));
        AdFactory factory = startGame();
        RewardedAd rewarded = factory.createRewardedAd(mGame.get(), "game_rewarded");
        rewarded.precache();
        // reward() stays null until the rewarded ad has loaded.
        await("rewarded item", () -> rewarded.reward() != null);
        assertEquals("gems", rewarded.reward().getType());
        // The credit is not exposed publicly: the private mAdResult is read from
        // BaseInterstitialController, then its public "ad" field, then getIncentivizedCredit on
        // that item.
        Object result = field(rewarded, Class.forName("com.meldelix.sdk.mobileads.BaseInterstitialController"), "mAdResult");
        Object item = result.getClass().getField("ad").get(result);
        IncentivizedCredit credit = (IncentivizedCredit) item.getClass().getMethod("getIncentivizedCredit").invoke(item);

        // Counted first, so the request this credit causes is the one at index completed.
        int completed = mServer.calls("adEngine.completeActivity").size();
        factory.getIncentivizedCreditQueue().addCredit(credit);
        // Done when exactly one more completeActivity call has arrived and the queue has drained,
        // i.e. the credit was both sent and processed.
        await("credit completed and processed", () -> mServer.calls("adEngine.completeActivity").size() == completed + 1
                && factory.getIncentivizedCreditQueue().getCredits().isEmpty());
        JSONObject sent = mServer.calls("adEngine.completeActivity").get(completed).getJSONObject("activityPayload");
        // The claim the server received matches the credit's own reward claim.
        assertEquals(credit.getRewardClaim(), sent.getString("w2eRewardClaim"));
    }

    @Test
    public void standInWarmUpLoadsTheConfigsPayloadOffScreen() throws Exception {
        AdFactory factory = startGame();
        // The Game activity is passed as both arguments; idling the main looper runs the load work
        // it posts.
        factory.startStandInAdLoad(mGame.get(), mGame.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Private fields of the factory and its load service are read by reflection to reach the
        // WebView that was loaded.
        Object service = field(factory, factory.getClass(), "mStandInLoadService");
        WebView view = (WebView) field(service, service.getClass(), "mMRAIDWebView");
        // endsWith rather than equals, so anything prepended before the configured HTML does not
        // fail the check.
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.endsWith("<html><body>warm-up</body></html>"));
        // No parent means the view was never attached to the screen.
        assertNull(view.getParent());
    }

    @Test
    public void optInAndTargetingGoThroughTheManager() throws Exception {
        AdFactory factory = startGame();
        factory.setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue.IncentivizedOptIn);
        await("opt-in on the server", () -> {
            for (JSONObject call : mServer.calls("adEngine.setAttributes")) {
                // The opt-in reaches the server as the string "true" under attributes.w2eOptIn.
                if ("true".equals(call.getJSONObject("attributes").optString("w2eOptIn"))) {
                    return true;
                }
            }
            return false;
        });

        // Both the context parameter and the engine URL override are set before the banner is
        // created, so its selectAds request carries them.
        factory.addGlobalContextParameter("appClient.appVersion", new AdTargetingValue("2.0"));
        factory.setAdEngineUrlOverride("http://127.0.0.1/engine");
        factory.createBannerView(mGame.get(), "game_banner_targeted").precache();
        await("targeted request", () -> {
            for (JSONObject call : mServer.calls("adEngine.selectAds")) {
                // The first selectAds call for this slot decides the poll; if it lacks either
                // value, the poll returns false and is tried again.
                if ("game_banner_targeted".equals(call.getJSONArray("adSlotNames").getString(0))) {
                    return "2.0".equals(call.getJSONObject("context").optString("appClient.appVersion"))
                            && "http://127.0.0.1/engine".equals(call.optString("adEngineUrlOverride"));
                }
            }
            return false;
        });
        factory.removeAllGlobalContextParameters();
    }
}

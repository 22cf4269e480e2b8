/*
 * Runs each full-screen ad controller through a whole session under Robolectric. A slot is put on
 * the local ad server and the controller is built from shared test services. The controller is
 * precached, and its creative web view is driven by hand to finish loading. Showing it starts
 * InterstitialActivity, which the test launches from the recorded intent. Results are checked
 * through the strings GameDelegate records, the events the server received and the credits the
 * services mark as processed. setUp gives each test a fresh server, services and game activity,
 * and tearDown resets the static memory settings and destroys what was built.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AdServer;

/**
 * Interstitial, prestitial, rewarded and watch-to-earn slots, built as the ads factory
 * builds them, shown in InterstitialActivity, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenSlotsTest {

    /** The game's side of every full-screen slot: records what it hears. */
    static class GameDelegate implements InterstitialAdDelegate, PrestitialAdDelegate, RewardedAdDelegate, IncentivizedAdDelegate {
        /**
         * Synchronized because callbacks may arrive off the test thread while await polls the
         * list. Each entry is a short callback name and the slot, e.g. "loaded interstitial_main",
         * so tests can compare exact lists or search for one entry.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        public void onLoadedAd(String slot) { heard.add("loaded " + slot); }
        public void onFailedToLoadAd(String slot) { heard.add("failedToLoad " + slot); }
        public void onFailedToDisplayAd(String slot) { heard.add("failedToDisplay " + slot); }
        public void onDisplayedAd(String slot) { heard.add("displayed " + slot); }
        public void onSkippedAd(String slot) { heard.add("skipped " + slot); }
        public void onSkippedAdLoad(String slot) { heard.add("skippedLoad " + slot); }
        /**
         * didComplete is dropped, so a dismissal looks the same whether or not the ad finished.
         */
        public void onDismissedAd(String slot, boolean didComplete) { heard.add("dismissed " + slot); }
        public void onClickedAd(String slot) { heard.add("clicked " + slot); }
        public void onExpiredAd(String slot) { heard.add("expired " + slot); }
        public void onAdUpdated(String slot) { heard.add("updated " + slot); }
        /**
         * Returns full volume and records nothing, so volume queries never appear in heard.
         */
        public float getVolumeForAd(String slot) { return 1f; }
        /**
         * Both arguments are joined, so a test can check just the prefix "memory <slot> " and
         * leave the rest unchecked.
         */
        public void onFailedMemoryThreshold(String first, String second) { heard.add("memory " + first + " " + second); }
    }

    private AdServer mServer;
    private Context mContext;
    private AdsTestSupport.Services mServices;
    private ActivityController<Activity> mGame;
    /**
     * Stays null until openContainer runs. A test that destroys the container itself must null it
     * so tearDown does not destroy it again.
     */
    private ActivityController<InterstitialActivity> mContainer;
    /**
     * JUnit makes a new test instance for each test, so heard starts empty every time.
     */
    private GameDelegate mDelegate = new GameDelegate();

    @Before
    public void setUp() throws Exception {
        mServer = AdsTestSupport.server();
        mContext = RuntimeEnvironment.getApplication();
        mServices = new AdsTestSupport.Services(mContext);
        // setup() takes the game activity through create, start and resume, so controllers can
        // start the container from it.
        mGame = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // These manager settings are static and would carry into the next test, so they are turned
        // off and the threshold set to zero.
        MeldelixAdsManager.memoryFeatureEnabled = false;
        MeldelixAdsManager.setMemoryThresholdEnabled(false);
        MeldelixAdsManager.setMemoryThreshold(0);
        if (mContainer != null) {
            mContainer.destroy();
        }
        mGame.destroy();
        mServices.destroy();
    }

    private <P extends BaseInterstitialControllerParameters> P params(P params, String slot, AdSlotType type) {
        // Lets mServices fill the shared fields, then also points the credit queue at the shared
        // credits, which the credit tests read. The same object is returned with its own subclass
        // type, ready for the matching controller constructor.
        mServices.params(params, slot, type).mIncentivizedCreditQueue = mServices.credits;
        return params;
    }

    static JSONObject imageSlot(String type) throws Exception {
        JSONObject slot = AdEngineClientTest.slot(type, "IMAGE", "http://127.0.0.1/ad.png");
        // Zero close delay, so closing the ad is not held back by a wait.
        slot.put("interstitialCloseDelay", 0);
        return slot;
    }

    static JSONObject richRewardedSlot(String type) throws Exception {
        // Robolectric does not run the page script, so pageLoads and the tests send the mraidext
        // start and credit URLs by hand instead.
        JSONObject slot = AdEngineClientTest.slot(type, "RICH", "<html><body><script>mraid_ext.start(); /* then mraid_ext.credit() */</script></body></html>");
        // The single w2eRewards entry, type coins and value 25, is what the rewarded test reads
        // back through reward().
        slot.put("interstitialCloseDelay", 0).put("w2eRewardClaimSignature", "sig").put("w2eProviderPayload", "pp")
                .put("w2eProviderPayloadSignature", "pps")
                .put("w2eRewards", new JSONArray().put(new JSONObject().put("type", "coins").put("value", "25")))
                .put("w2eLocalizationMaps", new JSONArray().put(new JSONObject().put("congratsMsg", "Well done")));
        JSONObject creative = slot.getJSONArray("lineItems").getJSONObject(0).getJSONArray("creatives").getJSONObject(0);
        // Marks the first creative of the first line item as incentivized and its first content as
        // an HTML payload.
        creative.put("incentivized", true).getJSONArray("contents").getJSONObject(0).put("payloadType", "HTML");
        return slot;
    }

    /** The web view the slot's creative adapter loads into; the web view client is driven by hand. */
    static WebView creativeWebView(BaseInterstitialController controller) throws Exception {
        // Looks up mWebView on the adapter's runtime class. getDeclaredField only sees fields
        // declared directly on that class, so an adapter without one throws NoSuchFieldException.
        Field field = controller.mCreativeAdapter.getClass().getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(controller.mCreativeAdapter);
    }

    /** Finishes loading the slot's web page, as the web view does on a device. */
    private void pageLoads(BaseInterstitialController controller) throws Exception {
        // The adapter and its web view exist only once loading has begun, so this waits for the
        // adapter and the LOADING_AD state.
        await("creative loading", () -> controller.mCreativeAdapter != null
                && controller.getLoadState() == BaseInterstitialController.Interstitial.LoadState.LOADING_AD);
        // Runs posted main-thread work so the web view has its client before the page-finished
        // call below.
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = creativeWebView(controller);
        // Robolectric's web view never finishes a page on its own, so onPageFinished is called
        // directly with a placeholder URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        if (view instanceof MRAIDWebView) {
            // An MRAID creative also needs its start signal; sent as a navigation, it reaches the
            // same handling the script's call would.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraidext://start");
        }
    }

    /** Starts the container activity the slot asked for, as Android would. */
    private InterstitialActivity openContainer() {
        // getNextStartedActivity removes the intent it returns, so each shown ad must be opened
        // exactly once.
        Intent intent = shadowOf(mGame.get()).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the controller's own intent, so the container receives whatever extras the
        // controller put in it.
        mContainer = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        return mContainer.get();
    }

    private boolean serverHasEvent(String type, String slot) {
        // Scans every recorded event and returns true at the first one whose type and adSlotName
        // both match. An empty list or no match gives false, and events missing either key never
        // match.
        for (JSONObject event : mServer.events()) {
            if (type.equals(event.optString("type")) && slot.equals(event.optString("adSlotName"))) {
                return true;
            }
        }
        return false;
    }

    private boolean processed(String slot) {
        // Holds the list's lock while streaming it, since credits may be added from another thread
        // while await polls.
        synchronized (mServices.processed) {
            return mServices.processed.stream().anyMatch(c -> slot.equals(c.getAdSlotName()));
        }
    }

    @Test
    public void interstitialLoadsShowsReportsTheImpressionAndCloses() throws Exception {
        mServer.putSlot("interstitial_main", imageSlot("interstitial"));
        InterstitialController interstitial = new InterstitialController(mGame.get(),
                params(new InterstitialControllerParameters(), "interstitial_main", AdSlotType.Interstitial));
        interstitial.setDelegate(mDelegate);
        interstitial.precache();
        pageLoads(interstitial);
        assertTrue(interstitial.isLoaded());
        // An exact one-entry list proves no failure or other callback came during precache.
        assertEquals(Arrays.asList("loaded interstitial_main"), mDelegate.heard);

        interstitial.show();
        InterstitialActivity container = openContainer();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDelegate.heard.contains("displayed interstitial_main"));
        // The impression is reported asynchronously, so it is polled rather than asserted at once.
        await("impression reported", () -> serverHasEvent("impression", "interstitial_main"));

        container.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        mContainer.destroy();
        // Cleared so tearDown does not destroy the container a second time.
        mContainer = null;
        shadowOf(Looper.getMainLooper()).idle();
        // The dismissal must be the last entry, so no callback may follow it.
        assertEquals("dismissed interstitial_main", mDelegate.heard.get(mDelegate.heard.size() - 1));
        interstitial.destroy();
    }

    @Test
    public void interstitialFailuresReachTheDelegate() throws Exception {
        // The server has no ad for this slot.
        InterstitialController empty = new InterstitialController(mGame.get(),
                params(new InterstitialControllerParameters(), "interstitial_empty", AdSlotType.Interstitial));
        empty.setDelegate(mDelegate);
        empty.precache();
        // No slot was put under this name, so the no-fill failure arrives asynchronously and is
        // polled.
        await("no fill", () -> mDelegate.heard.contains("failedToLoad interstitial_empty"));
        empty.destroy();

        // Memory short of the game's threshold: the slot comes first, then what was being done.
        // (Robolectric has no per-process memory figures, so the failure is raised where the
        // memory check raises it.)
        InterstitialController starved = new InterstitialController(mGame.get(),
                params(new InterstitialControllerParameters(), "interstitial_main", AdSlotType.Interstitial));
        starved.setDelegate(mDelegate);
        // The failure is raised directly with the MemoryThreshold cause.
        starved.handleAdLoadFailure(com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause.MemoryThreshold, "low memory");
        String memory = mDelegate.heard.get(mDelegate.heard.size() - 1);
        // The entry itself is the assertion message, so a mismatch shows what was heard.
        assertTrue(memory, memory.startsWith("memory interstitial_main "));
        starved.destroy();
    }

    @Test
    public void prestitialLoadsAtMostOncePerIntervalAndShowsIfAvailable() throws Exception {
        // The load interval makes a second precache for this slot, within the interval, be
        // skipped.
        mServer.putSlot("prestitial_main", imageSlot("prestitial").put("prestitialLoadInterval", 600));
        PrestitialController first = new PrestitialController(mGame.get(),
                params(new PrestitialControllerParameters(), "prestitial_main", AdSlotType.Prestitial));
        first.setDelegate((PrestitialAdDelegate) mDelegate);
        first.showIfAvailable();
        // With nothing precached, showIfAvailable reports a skip and nothing else.
        assertEquals(Arrays.asList("skipped prestitial_main"), mDelegate.heard);

        first.precache();
        pageLoads(first);
        first.showIfAvailable();
        openContainer();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDelegate.heard.contains("displayed prestitial_main"));

        PrestitialController next = new PrestitialController(mGame.get(),
                params(new PrestitialControllerParameters(), "prestitial_main", AdSlotType.Prestitial));
        next.setDelegate((PrestitialAdDelegate) mDelegate);
        int selects = mServer.calls("adEngine.selectAds").size();
        next.precache();
        // Asserted without await: the skip is reported during the precache call itself.
        assertTrue(mDelegate.heard.contains("skippedLoad prestitial_main"));
        // An unchanged selectAds call count shows the skipped load never asked the server.
        assertEquals(selects, mServer.calls("adEngine.selectAds").size());
        next.destroy();
        first.destroy();
    }

    @Test
    public void rewardedShowsAndItsCreditReachesTheQueueAndTheGame() throws Exception {
        mServer.putSlot("rewarded_main", richRewardedSlot("rewarded"));
        RewardedController rewarded = new RewardedController(mGame.get(),
                params(new RewardedControllerParameters(), "rewarded_main", AdSlotType.Rewarded));
        rewarded.setDelegate((RewardedAdDelegate) mDelegate);
        rewarded.precache();
        pageLoads(rewarded);
        // The reward comes from the slot's w2eRewards, set up in richRewardedSlot.
        assertTrue(rewarded.isAvailable());
        IncentivizedReward reward = rewarded.reward();
        assertEquals("coins", reward.getType());
        assertEquals("25", reward.getValue());
        rewarded.didOfferAd();

        rewarded.show();
        openContainer();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDelegate.heard.contains("displayed rewarded_main"));
        WebView view = creativeWebView(rewarded);
        // Sends by hand the credit signal the creative's script would send.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraidext://credit");
        await("credit processed by the game", () -> processed("rewarded_main"));
        // Kept until the game says it has processed it.
        assertTrue(mServices.credits.getCredits().stream().anyMatch(c -> "rewarded_main".equals(c.getAdSlotName())));
        rewarded.destroy();
    }

    @Test
    public void watchToEarnSlotsAreCachedShownAndCredited() throws Exception {
        mServer.putSlot("w2e_main", richRewardedSlot("watch2earn"));
        // Registers the slot with the incentivized ad cache, which fetches its ad in the
        // background.
        mServices.cache.registerAdSlots(Arrays.asList("w2e_main"), false);
        // Waits until the cached entry is neither null nor the cache's SENTINEL_VALUE, so an
        // actual result is stored.
        await("slot cached", () -> mServices.cache.mIncentivizedAdResults.get("w2e_main") != DefaultIncentivizedAdCache.SENTINEL_VALUE
                && mServices.cache.mIncentivizedAdResults.get("w2e_main") != null);

        IncentivizedControllerParameters parameters = params(new IncentivizedControllerParameters(), "w2e_main", AdSlotType.Incentivized);
        // The controller reads from the same cache the slot was registered with above.
        parameters.mIncentivizedAdCache = mServices.cache;
        IncentivizedController watch = new IncentivizedController(mGame.get(), parameters);
        watch.setDelegate(mDelegate);
        watch.show();
        // pageLoads comes after show here, since this controller begins loading its creative on
        // show instead of through precache.
        pageLoads(watch);
        openContainer();
        shadowOf(Looper.getMainLooper()).idle();
        // heard is printed on failure, so a missing display shows what was heard instead.
        assertTrue(mDelegate.heard.toString(), mDelegate.heard.contains("displayed w2e_main"));
        WebView view = creativeWebView(watch);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mraidext://credit");
        await("credit processed by the game", () -> processed("w2e_main"));
        watch.destroy();
    }
}

/*
 * Drives the banner, cross-promo and custom content controllers inside a Robolectric activity.
 * Each controller is wired to a fresh AdsTestSupport.Services and fed by slots put on AdServer.
 * Delegates record what they hear as strings in mHeard. Server-side effects are checked by
 * counting reported events per type and slot with events, and report.flush is called before some
 * of those waits. Page loads that a device's web view would finish are completed by hand in
 * nextCreativeLoads. Banner rotation is moved forward with the main looper's idleFor.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentController;
import com.meldelix.sdk.mobileads.customcontent.CustomContentControllerParameters;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;
import com.meldelix.sdk.mobileads.model.XPromoChicletModel;
import com.meldelix.sdk.mobileads.model.XPromoNewsTabModel;
import com.meldelix.sdk.mobileads.model.XPromoTickerModel;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AdServer;

/**
 * Banners, cross-promo (ticker, news tab, chiclets) and custom content, built as the
 * ads factory builds them, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BannersXPromoTest {

    private AdServer mServer;
    private Context mContext;
    private AdsTestSupport.Services mServices;
    /**
     * The activity has been set up through its lifecycle, so views can be attached and intents
     * started from it.
     */
    private ActivityController<Activity> mGame;
    /**
     * Each entry is a short "what slot" string. Some assertions compare the whole list, so its
     * order and size matter.
     */
    private final List<String> mHeard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        mServer = AdsTestSupport.server();
        mContext = RuntimeEnvironment.getApplication();
        mServices = new AdsTestSupport.Services(mContext);
        mGame = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is torn down before the services it uses.
        mGame.destroy();
        mServices.destroy();
    }

    /**
     * Counts the server's recorded events that have this type and slot name.
     */
    private int events(String type, String slot) {
        int count = 0;
        for (JSONObject event : mServer.events()) {
            if (type.equals(event.optString("type")) && slot.equals(event.optString("adSlotName"))) {
                count++;
            }
        }
        return count;
    }

    /** Finishes loading the banner's next creative page, as the web view does on a device. */
    private void nextCreativeLoads(BannerController controller) throws Exception {
        // Waits until the controller has queued an adapter for its next creative. The adapter's
        // private web view is then read by reflection and told that its page finished loading. The
        // final idle lets the controller act on that.
        await("banner creative loading", () -> controller.mQueuedCreativeAdapter != null);
        Field field = ImageCreativeAdapter.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        WebView view = (WebView) field.get(controller.mQueuedCreativeAdapter);
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerShowsRotatesUntilItsCapHidesWithTheScreenAndClicksThrough() throws Exception {
        // A 30-second rotation interval with a cap of 2 means two creatives are shown, and after
        // that no further selects are made.
        mServer.putSlot("banner_main", AdEngineClientTest.slot("banner", "IMAGE", "http://127.0.0.1/b.png")
                .put("rotationInterval", 30).put("rotationCap", 2));
        Activity activity = mGame.get();
        BannerView banner = new BannerView(activity);
        BannerControllerParameters parameters = mServices.params(new BannerControllerParameters(), "banner_main", AdSlotType.Banner);
        // The controller renders into the banner view's own container.
        parameters.mAdContainer = banner.getAdContainer();
        BannerController controller = new BannerController(activity, parameters);
        banner.initialize(controller, controller);
        banner.setDelegate(new BannerAdDelegate() {
            public float getVolumeForExpandedBannerAd(String slot) { return 1f; }
            public void onClickedAd(String slot) { mHeard.add("clicked " + slot); }
            public void onDisplayedAd(String slot) { mHeard.add("displayed " + slot); }
            public void onFailedAd(String slot) { mHeard.add("failed " + slot); }
            public void onLoadedAd(String slot) { mHeard.add("loaded " + slot); }
            public void onFailedMemoryThreshold(String memInfo, String slot) { mHeard.add("memory " + slot); }
        });
        activity.setContentView(banner);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric leaves the activity's window marked GONE; tell the banner it is on screen,
        // as the window does on a device.
        banner.dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        // Starts the first fetch. The creative then waits on nextCreativeLoads before anything is
        // displayed.
        banner.precache();
        nextCreativeLoads(controller);
        assertTrue(mHeard.contains("displayed banner_main"));
        assertTrue(banner.getChildAt(0) instanceof WebAdView);
        await("impression", () -> events("impression", "banner_main") == 1);

        // Rotation: a new creative after the interval, then none once the cap is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        nextCreativeLoads(controller);
        await("second impression", () -> events("impression", "banner_main") == 2);
        // The snapshot lets the test check that two more intervals bring no new selectAds, which
        // shows the rotation cap stopped it.
        int selects = mServer.calls("adEngine.selectAds").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(selects, mServer.calls("adEngine.selectAds").size());
        // Flushing pushes stored events to the server, so the stoppedRotation event can be
        // counted.
        mServices.report.flush();
        await("rotation stopped", () -> events("stoppedRotation", "banner_main") == 1);

        // Screen off hides the banner; unlocking shows it again.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen-off broadcast moves the controller to HIDDEN; user-present brings it out of
        // that state again.
        assertEquals(BannerDisplayState.HIDDEN, controller.mDisplayState);
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(BannerDisplayState.HIDDEN, controller.mDisplayState);

        // The click opens an ACTION_VIEW intent on the creative's redirect URL from slot.
        banner.doExplicitClick();
        assertTrue(mHeard.contains("clicked banner_main"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/redirect", opened.getDataString());
        banner.destroy();
    }

    /**
     * Repeats the slot's single line item the given number of times. Each copy is a deep copy made
     * through a JSON string round trip. Item i gets id 100 + i, the name "Game i", launch package
     * com.example.game<i> and store page /store/<i>. For example, 2 gives ids 101 and 102, named
     * Game 1 and Game 2.
     */
    static JSONObject xpromoSlot(String type, int items) throws Exception {
        JSONObject slot = AdEngineClientTest.slot(type, "IMAGE", "http://127.0.0.1/icon.png");
        JSONArray lineItems = new JSONArray();
        for (int i = 1; i <= items; i++) {
            JSONObject item = new JSONObject(slot.getJSONArray("lineItems").getJSONObject(0).toString()).put("id", 100 + i)
                    .put("targetGameName", "Game " + i);
            item.getJSONArray("creatives").getJSONObject(0).put("launchUrl", "com.example.game" + i)
                    .put("redirect", "http://127.0.0.1/store/" + i);
            lineItems.put(item);
        }
        return slot.put("lineItems", lineItems);
    }

    @Test
    public void crossPromoFetchesTheServersModelsAndOpensLaunchesAndReports() throws Exception {
        mServer.putSlot("xticker_main", xpromoSlot("xticker", 2));
        mServer.putSlot("xnewstab_main", xpromoSlot("xnewstab", 1));
        mServer.putSlot("xchiclets_main", xpromoSlot("xchiclets", 3));
        Activity activity = mGame.get();

        XPromoTickerController ticker = new XPromoTickerController(activity, mServices.params(new XPromoControllerParameters(), "xticker_main", AdSlotType.XPromoTicker));
        final AtomicReference<List<XPromoTickerModel>> tickerModels = new AtomicReference<List<XPromoTickerModel>>();
        ticker.setDelegate(new XPromoTickerDelegate() {
            public void onFailedToLoadAd(String slot) { mHeard.add("failed " + slot); }
            public void onLoadedAd(List<XPromoTickerModel> models) { tickerModels.set(models); }
        });
        // Asks for two models, matching the two line items registered for this slot.
        ticker.fetch(2);
        await("ticker models", () -> tickerModels.get() != null);
        assertEquals(2, tickerModels.get().size());
        assertEquals("Game 2", tickerModels.get().get(1).getTargetGameName());
        XPromoTickerModel first = tickerModels.get().get(0);
        ticker.reportImpression(first);
        // Not installed: open goes to the store page.
        ticker.open(first);
        assertEquals("http://127.0.0.1/store/1", shadowOf(activity).getNextStartedActivity().getDataString());
        // Installed: launch starts the game.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game1");
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.example.game1";
        launcher.activityInfo.name = "com.example.game1.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, launcher);
        ticker.launch(first);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.game1", launched.getComponent().getPackageName());
        // Flushes the stored impression and click so the server's counts can reach them.
        mServices.report.flush();
        await("ticker impression and click", () -> events("impression", "xticker_main") >= 1 && events("click", "xticker_main") >= 1);

        XPromoNewsTabController newsTab = new XPromoNewsTabController(activity, mServices.params(new XPromoControllerParameters(), "xnewstab_main", AdSlotType.XPromoNewsTab));
        final AtomicReference<XPromoNewsTabModel> newsModel = new AtomicReference<XPromoNewsTabModel>();
        newsTab.setDelegate(new XPromoNewsTabDelegate() {
            public void onFailedToLoadAd(String slot) { mHeard.add("failed " + slot); }
            public void onLoadedAd(XPromoNewsTabModel model) { newsModel.set(model); }
        });
        newsTab.fetch();
        await("news tab model", () -> newsModel.get() != null);
        assertEquals("Game 1", newsModel.get().getTargetGameName());
        // The news tab's redirect opens the store page of its single item, Game 1.
        newsTab.redirect();
        assertEquals("http://127.0.0.1/store/1", shadowOf(activity).getNextStartedActivity().getDataString());

        XPromoChicletsController chiclets = new XPromoChicletsController(activity, mServices.params(new XPromoControllerParameters(), "xchiclets_main", AdSlotType.XPromoChiclet));
        final AtomicReference<List<XPromoChicletModel>> chicletModels = new AtomicReference<List<XPromoChicletModel>>();
        chiclets.setDelegate(new XPromoChicletsDelegate() {
            public void onFailedToLoadAd(String slot) { mHeard.add("failed " + slot); }
            public void onLoadedAd(List<XPromoChicletModel> models) { chicletModels.set(models); }
        });
        chiclets.fetch(3);
        await("chiclet models", () -> chicletModels.get() != null);
        assertEquals(3, chicletModels.get().size());
        // The chiclet image URL comes from the content payload of the slot.
        assertEquals("http://127.0.0.1/icon.png", chicletModels.get().get(2).getImageURL());

        // xticker_none is never registered, so fetch ends in onFailedToLoadAd.
        XPromoTickerController empty = new XPromoTickerController(activity, mServices.params(new XPromoControllerParameters(), "xticker_none", AdSlotType.XPromoTicker));
        empty.setDelegate(new XPromoTickerDelegate() {
            public void onFailedToLoadAd(String slot) { mHeard.add("failed " + slot); }
            public void onLoadedAd(List<XPromoTickerModel> models) { mHeard.add("loaded"); }
        });
        empty.fetch(1);
        await("no fill", () -> mHeard.contains("failed xticker_none"));
        mServices.remote.removeAllGlobalContextParameters();
    }

    @Test
    public void customContentHandsTheDelegateItsContentAndTracks() throws Exception {
        // The payload is a JSON string with a title. The content is marked HTML, and
        // getJsonPayload parses it back into an object.
        JSONObject slot = AdEngineClientTest.slot("customcontent", "IMAGE", new JSONObject().put("title", "Double coins").toString());
        slot.getJSONArray("lineItems").getJSONObject(0).getJSONArray("creatives").getJSONObject(0)
                .getJSONArray("contents").getJSONObject(0).put("payloadType", "HTML");
        mServer.putSlot("custom_main", slot);
        final AtomicReference<ArrayList<CustomContent>> content = new AtomicReference<ArrayList<CustomContent>>();
        CustomContentControllerParameters parameters = mServices.params(new CustomContentControllerParameters(), "custom_main", AdSlotType.CustomContent);
        parameters.delegate = new CustomContentDelegate() {
            public void onLoadedCustomContent(ArrayList<CustomContent> list, String slotName) { content.set(list); }
            public void onFailedLoadCustomContent(String slotName, String cause) { mHeard.add("failed " + slotName + " " + cause); }
            public void onHandledClick(String slotName, long lineItemId, String uri) { mHeard.add("handled " + uri); }
            public void onFailedHandleClick(String slotName, long lineItemId, String uri, String error) { mHeard.add("unhandled " + uri); }
        };
        new CustomContentController(mGame.get(), parameters).loadCustomContent();
        await("custom content", () -> content.get() != null);
        CustomContent first = content.get().get(0);
        assertEquals("Double coins", first.getJsonPayload().getString("title"));
        first.trackDisplayed();
        first.trackAndHandleClicked("http://127.0.0.1/offer");
        // mHeard holding exactly the handled URL shows the click was handled and nothing failed.
        assertEquals(Collections.singletonList("handled http://127.0.0.1/offer"), mHeard);
        mServices.report.flush();
        await("tracked", () -> events("displayedAd", "custom_main") == 1 && events("click", "custom_main") == 1);

        // The same parameters are reused with an unregistered slot, so loading fails. The second
        // mHeard entry must start with that slot's name, followed by the cause.
        parameters.mSlotName = "custom_none";
        new CustomContentController(mGame.get(), parameters).loadCustomContent();
        await("no content", () -> mHeard.size() == 2);
        assertTrue(mHeard.get(1), mHeard.get(1).startsWith("failed custom_none "));
    }
}

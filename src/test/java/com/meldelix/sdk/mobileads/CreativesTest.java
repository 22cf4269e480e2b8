/*
 * Robolectric tests that drive each creative adapter (image, MRAID, video) inside an
 * InterstitialActivity wired to a RecordingDelegate, then play the web view and media player side
 * by hand. The shadowed WebViewClient's onPageFinished and shouldOverrideUrlLoading stand in for
 * page loads and JavaScript navigations, shadow media players are started directly, and the main
 * looper clock is advanced to run playback. Delegate callbacks are recorded in order as strings
 * and compared, while reported events are flushed and polled on the server from
 * AdsTestSupport.server(). setUp must run before startContainer, and tearDown destroys any started
 * activity before the services.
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
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.auth.AnonymousSessionResult;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDActivity;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;

import java.io.IOException;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AdServer;

/**
 * Creatives (image, MRAID, video) in the interstitial container, and the stand-alone
 * MRAID page, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CreativesTest {

    /** Records what a creative adapter tells its controller. */
    static class RecordingDelegate implements CreativeAdapterDelegate, InterstitialAdContainerDelegate {
        /**
         * Synchronized so appends and the test's reads share one lock; entries carry their
         * argument, such as "open <url>" or "failed <reason>", so whole call sequences can be
         * compared with assertEquals.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Starts false; only setCloseAllowed flips it, which the video test reads after
         * completion.
         */
        boolean closeAllowed;

        /**
         * Callbacks the tests never inspect are left empty, so only methods that append to calls
         * appear in the recorded sequence.
         */
        public void pauseCloseDelayTimer() { }
        public void resumeCloseDelayTimer() { }
        public boolean isCloseAllowed() { return closeAllowed; }
        public void restartCloseDelay() { }
        public void setCloseAllowed() { closeAllowed = true; calls.add("closeAllowed"); }
        /**
         * Returns true, reporting every URL as handled; the image test expects this entry just
         * before "clicked".
         */
        public boolean openURL(String url) { calls.add("open " + url); return true; }
        public void onAdCollapsed() { }
        public void onAdResized() { }
        public void onLoadedAd(CreativeAdapter adapter) { calls.add("loaded"); }
        public void onFailedToLoadAd(CreativeAdapter adapter, String reason) { calls.add("failed " + reason); }
        public void onDisplayedDirectAd(CreativeAdapter adapter) { }
        public void onDirectAdClosed(CreativeAdapter adapter) { }
        public void onFailedToDisplayDirectAd(CreativeAdapter adapter) { }
        public void handleSerialW2EProceed() { }
        public void onIncentivizedAdCredit() { calls.add("credit"); }
        public void onCreativeAdapterRequestClose(CreativeAdapter adapter) { calls.add("close"); }
        public void onClickedAd(CreativeAdapter adapter) { calls.add("clicked"); }
        public float getVolumeForAd() { return 1f; }
        public void onAdContainerCreated(AdContainer container) { calls.add("container"); }
        public void onAdContainerDestroyed(AdContainer container) { }
        public void onAdContainerHidden(AdContainer container) { }
        public void onAdContainerVisible(AdContainer container) { }
        public void onUserRequestedClose(AdContainer container) { calls.add("user close"); }
    }

    private AdServer mServer;
    private Context mContext;
    private AdsTestSupport.Services mServices;
    private RecordingDelegate mDelegate;
    /**
     * Set only by startContainer, so it stays null in tests that never start the interstitial and
     * tearDown skips it.
     */
    private ActivityController<InterstitialActivity> mContainer;

    @Before
    public void setUp() throws Exception {
        mServer = AdsTestSupport.server();
        mContext = RuntimeEnvironment.getApplication();
        // Holds the report object handed to every adapter; flushing it is what sends queued events
        // to the server.
        mServices = new AdsTestSupport.Services(mContext);
        mDelegate = new RecordingDelegate();
    }

    @After
    public void tearDown() throws Exception {
        if (mContainer != null) {
            // Runs the started activity through its destroy lifecycle before the services are torn
            // down.
            mContainer.destroy();
        }
        mServices.destroy();
    }

    /** The interstitial activity, started as the slot controllers start it, with our delegate. */
    private InterstitialActivity startContainer() {
        // An intent cannot carry the delegate object itself, so the delegate is registered with
        // the provider and only its id travels as the DELEGATE_ID extra.
        InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId id = InterstitialAdContainerDelegateProvider.onDelegateCreated(mDelegate);
        Intent intent = new Intent(mContext, InterstitialActivity.class).putExtra("DELEGATE_ID", id.getId());
        // setup() takes the activity through create, start and resume, so it is on screen when
        // adapters load into it.
        mContainer = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        return mContainer.get();
    }

    /**
     * Builds a one-creative slot from AdEngineClientTest.slot and parses it into a LineItem. The
     * first line item gets impressionId "imp-c", which serverHasEvent matches, and the first
     * content gets the given payload type. With incentivized set, the creative is flagged and the
     * slot carries a reward claim, signature and one reward of 5 coins.
     */
    static LineItem lineItem(String creativeType, String payloadType, String payload, boolean incentivized) throws Exception {
        JSONObject slot = AdEngineClientTest.slot("interstitial", creativeType, payload);
        // org.json put returns the same object, so the chain sets the impression id and still
        // walks down to the first creative.
        JSONObject creative = slot.getJSONArray("lineItems").getJSONObject(0).put("impressionId", "imp-c").getJSONArray("creatives").getJSONObject(0);
        creative.getJSONArray("contents").getJSONObject(0).put("payloadType", payloadType);
        if (incentivized) {
            creative.put("incentivized", true);
            slot.put("w2eRewardClaim", "claim").put("w2eRewardClaimSignature", "sig")
                    .put("w2eRewards", new JSONArray().put(new JSONObject().put("type", "coins").put("value", "5")));
        }
        // Parsed under request id "req-c"; only the first resulting ad is used.
        return LineItem.getAdsWithRequestId(slot.put("name", "interstitial_main"), "req-c").get(0);
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children and the first
     * match wins; null when nothing in the tree matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the client the code under test installed, so tests can call its callbacks directly
     * as if the page had loaded or navigated.
     */
    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** Serves a video of the given length at the address; the players made from now on are listed. */
    private static List<ShadowMediaPlayer> video(Context context, Uri uri, int durationMs) {
        // Registers the address with the given duration and a preparation delay of 0, so prepare
        // completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The create listener is global to ShadowMediaPlayer and replaces any earlier one, so each
        // player made after this call lands in the returned list.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        return players;
    }

    /**
     * Matches only events whose impressionId is "imp-c", the id lineItem gives every creative.
     */
    private boolean serverHasEvent(String type) {
        for (JSONObject event : mServer.events()) {
            if (type.equals(event.optString("type")) && "imp-c".equals(event.optString("impressionId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void imageCreativeLoadsInItsWebViewAndAClickOpensTheRedirect() throws Exception {
        InterstitialActivity activity = startContainer();
        ImageCreativeAdapter adapter = new ImageCreativeAdapter(lineItem("IMAGE", "URL", "http://127.0.0.1/ad.png", false),
                ImageCreativeAdapter.PlacementType.Interstitial, mDelegate, mServices.report);
        assertTrue(adapter.validateAd().isValid());
        adapter.loadAd(activity);
        adapter.showAd(activity);
        WebAdView view = find(activity.getWindow().getDecorView(), WebAdView.class);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("url('http://127.0.0.1/ad.png') no-repeat center center"));
        assertTrue(page.contains("href=\"imageadapter://redirect\""));

        // Finishing the page twice still yields a single "loaded" in the list asserted below.
        client(view).onPageFinished(view, "about:blank");
        client(view).onPageFinished(view, "about:blank");
        assertTrue(client(view).shouldOverrideUrlLoading(view, "imageadapter://redirect"));
        assertEquals(List.of("container", "loaded", "open http://127.0.0.1/redirect", "clicked"), mDelegate.calls);
        mServices.report.flush();
        // await polls until the click reaches the server rather than checking once after the
        // flush.
        await("click reported", () -> serverHasEvent("click"));

        // An HTML payload under the IMAGE type fails validation with this exact message, here in a
        // banner placement.
        ImageCreativeAdapter notAnImage = new ImageCreativeAdapter(lineItem("IMAGE", "HTML", "<b>text</b>", false),
                ImageCreativeAdapter.PlacementType.Banner, mDelegate, mServices.report);
        assertEquals("IMAGE payload is not a valid URL", notAnImage.validateAd().errorMessage);
    }

    @Test
    public void richCreativeGetsBridgeEventsAndItsNativeCallsReachTheAdapter() throws Exception {
        InterstitialActivity activity = startContainer();
        String html = "<html><body><script>mraid.addEventListener('ready', function(){mraid_ext.start();});</script></body></html>";
        MRAIDCreativeAdapter adapter = new MRAIDCreativeAdapter(lineItem("RICH", "HTML", html, true),
                MRAIDWebView.PlacementType.Interstitial, mDelegate, mServices.report);
        adapter.loadAd(activity);
        // Runs main-looper tasks queued by loadAd before the ad is shown.
        shadowOf(Looper.getMainLooper()).idle();
        adapter.showAd(activity);
        MRAIDWebView view = find(activity.getWindow().getDecorView(), MRAIDWebView.class);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("window.mraidbridge={}"));
        assertTrue(page.contains("window.mraid_ext={}"));
        // Bridge scripts come first and the creative HTML is appended unchanged at the end.
        assertTrue(page.endsWith(html));

        client(view).onPageFinished(view, "about:blank");
        // Page completion is answered by firing the ready event into the page through a
        // javascript: URL.
        assertEquals("javascript:window.mraidbridge.fireReadyEvent()", shadowOf(view).getLastLoadedUrl());
        // With the extensions the ad counts as loaded once the page starts.
        assertTrue(mDelegate.calls.isEmpty() || !mDelegate.calls.contains("loaded"));
        // Loading is reported on start, and each native call is acknowledged with
        // nativeCallComplete.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "mraidext://start"));
        assertTrue(mDelegate.calls.contains("loaded"));
        assertEquals("javascript:window.mraidbridge.nativeCallComplete()", shadowOf(view).getLastLoadedUrl());

        // The url parameter is encoded, so the adapter must decode it before handing it to
        // openURL.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "mraid://open?url=" + Uri.encode("http://127.0.0.1/landing")));
        // The line item is incentivized, so the credit call reaches the delegate as "credit".
        assertTrue(client(view).shouldOverrideUrlLoading(view, "mraidext://credit?payload=p2&signature=s2"));
        assertTrue(client(view).shouldOverrideUrlLoading(view, "mraid://close"));
        // Slicing after "loaded" drops the earlier "container" entry, leaving only the calls made
        // by the page.
        int loaded = mDelegate.calls.indexOf("loaded");
        assertEquals(List.of("open http://127.0.0.1/landing", "clicked", "credit", "close"),
                mDelegate.calls.subList(loaded + 1, mDelegate.calls.size()));
        adapter.destroyAd();
    }

    @Test
    public void videoCreativePlaysReportsQuartilesAndCreditsOnCompletion() throws Exception {
        InterstitialActivity activity = startContainer();
        Uri video = Uri.parse("http://127.0.0.1/ad.mp4");
        // 8000 ms clip; the players list fills when the adapter creates its MediaPlayer.
        List<ShadowMediaPlayer> players = video(activity, video, 8000);
        VideoCreativeAdapter adapter = new VideoCreativeAdapter(lineItem("VIDEO", "URL", video.toString(), true), mDelegate, mServices.report);
        adapter.loadAd(activity);
        // Lets preparation finish so loadAd can report "loaded".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mDelegate.calls.contains("loaded"));

        adapter.showAd(activity);
        // There is no display surface here, so playback is started as the surface would start it.
        players.get(0).doStart();
        // Advancing 9 s passes the 8 s duration, so playback completes; completion credits the
        // incentivized ad and allows closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(mDelegate.calls.contains("credit"));
        assertTrue(mDelegate.closeAllowed);
        mServices.report.flush();
        // Start, midpoint and complete must all arrive for impression "imp-c".
        await("quartiles reported", () -> serverHasEvent("start") && serverHasEvent("midpoint") && serverHasEvent("complete"));
        adapter.destroyAd();
    }

    @Test
    public void videoStoppedMidwayReportsHowFarItGotAndLetsItsPlayerGo() throws Exception {
        InterstitialActivity activity = startContainer();
        Uri video = Uri.parse("http://127.0.0.1/ad.mp4");
        List<ShadowMediaPlayer> players = video(activity, video, 8000);
        VideoCreativeAdapter adapter = new VideoCreativeAdapter(lineItem("VIDEO", "URL", video.toString(), false), mDelegate, mServices.report);
        adapter.loadAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        adapter.showAd(activity);
        players.get(0).doStart();
        // Three of the eight seconds are played before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SurfaceView surface = find(activity.getWindow().getDecorView(), ZAPVideoView.VideoPlayerView.class);

        adapter.destroyAd();
        // Its surface goes with the view, and no new player is made for a stopped video
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        // Still one player: the destroyed surface did not lead to a second MediaPlayer.
        assertEquals(1, players.size());
        // Progress polling ends with the stop
        shadowOf(Looper.getMainLooper()).idle();
        // A zero next-task time means nothing remains scheduled on the main looper, so progress
        // polling has ended.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        mServices.report.flush();
        await("stop reported", () -> {
            for (JSONObject event : mServer.events()) {
                // Expects 3 s played and 5 s remaining, that is 8 − 3, for the stopped clip.
                if ("stop".equals(event.optString("type")) && event.optInt("duration") == 3 && event.optInt("remaining") == 5) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void videoThatCannotBeOpenedFailsItsLoadAndAViewWithoutDelegatePlaysToTheEnd() throws Exception {
        InterstitialActivity activity = startContainer();
        Uri broken = Uri.parse("http://127.0.0.1/broken.mp4");
        // Opening this data source throws an IOException, which must end up as a load failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, broken), new IOException("unreadable"));
        new VideoCreativeAdapter(lineItem("VIDEO", "URL", broken.toString(), false), mDelegate, mServices.report).loadAd(activity);
        assertTrue(mDelegate.calls.contains("failed Failed to load the video"));

        Uri video = Uri.parse("http://127.0.0.1/ad.mp4");
        List<ShadowMediaPlayer> players = video(activity, video, 2000);
        // Built directly with null as its second argument, the case the test name calls a view
        // without delegate, and with no adapter.
        ZAPVideoView view = new ZAPVideoView(activity, null, video);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        players.get(0).doStart();
        // Its quartiles and completion have no delegate to reach, and nothing throws
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        view.stop();
    }

    @Test
    public void mraidActivityShowsAPageAndItsReportReachesTheServer() throws Exception {
        final AtomicReference<AnonymousSessionResult> session = new AtomicReference<AnonymousSessionResult>();
        // The session arrives through a callback, so await polls until the result has been stored.
        ZapAnonymousAuthorization.getSharedInstance("looney").authenticateAnonymousUser(mContext, new CompletionBlock<AnonymousSessionResult>() {
            @Override
            public void onComplete(AnonymousSessionResult result) {
                session.set(result);
            }
        });
        await("session", () -> session.get() != null);
        final List<String> heard = new ArrayList<String>();
        MRAIDActivity.MRAIDActivityDelegate delegate = new MRAIDActivity.MRAIDActivityDelegate() {
            public void credit(String identifier, String creditEvent) { heard.add("credit"); }
            public void onDismissed() { heard.add("dismissed"); }
            public void onDisplayed() { heard.add("displayed"); }
            public void onFailedToDisplay() { heard.add("failed"); }
            public void onWillOpenExternalURL() { heard.add("external"); }
        };
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        String html = "<html><body><script>mraid_ext.report('promoSeen', {});</script></body></html>";
        // The impressionId here, "imp-page", is what the server event is matched on below.
        MRAIDActivity.MRAIDReportParameters report = new MRAIDActivity.MRAIDReportParameters(session.get().getSession().getApiToken(),
                new JSONObject(), new JSONObject().put("impressionId", "imp-page"), 1);
        // A load timeout of 30 s, large enough not to expire while the test drives the page.
        assertTrue(MRAIDActivity.launchActivity(game.get(), null, html, null, 30, 0, false, false, true, report, false, delegate));

        // Robolectric records the started intent instead of running it, so the page activity is
        // built from that intent.
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(MRAIDActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MRAIDActivity> page = Robolectric.buildActivity(MRAIDActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The page's web view joins the screen once it has loaded.
        java.lang.reflect.Field webView = MRAIDActivity.class.getDeclaredField("mWebView");
        webView.setAccessible(true);
        MRAIDWebView view = (MRAIDWebView) webView.get(page.get());
        assertNotNull(view);
        client(view).onPageFinished(view, "about:blank");
        // Start comes before the report, the order the page itself would call them.
        client(view).shouldOverrideUrlLoading(view, "mraidext://start");
        client(view).shouldOverrideUrlLoading(view, "mraidext://report?type=promoSeen&params=" + Uri.encode("{\"x\":1}"));
        await("page report", () -> {
            for (JSONObject event : mServer.events()) {
                if ("promoSeen".equals(event.optString("type")) && "imp-page".equals(event.optString("impressionId"))) {
                    return true;
                }
            }
            return false;
        });
        // The delegate hears "displayed" once the page has loaded and started.
        assertTrue(heard.contains("displayed"));
        assertNotNull(find(page.get().getWindow().getDecorView(), MRAIDWebView.class));
        page.destroy();

        // A page that never finishes loading is given up after its load timeout.
        assertTrue(MRAIDActivity.launchActivity(game.get(), null, html, null, 5, 0, false, false, true, report, false, delegate));
        ActivityController<MRAIDActivity> stuck = Robolectric.buildActivity(MRAIDActivity.class, shadowOf(game.get()).getNextStartedActivity()).setup();
        // Six seconds passes the 5 s timeout, so the activity finishes and the delegate hears
        // "failed".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(stuck.get().isFinishing());
        stuck.destroy();
        assertTrue(heard.contains("failed"));
        game.destroy();
    }
}

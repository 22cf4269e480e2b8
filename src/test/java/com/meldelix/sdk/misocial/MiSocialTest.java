/*
 * Drives MiSocial end to end from a Robolectric-built Game against a local DapiServer whose URL
 * setUp hands to the game, with FacebookWrapper and GameHelper accounts set per test. MiSocial,
 * Cache, Zids, Track, UserSessionManager and FacebookWrapper keep static singletons, so setUp,
 * tearDown and relaunch clear them by reflection and each launch acts like a new process while
 * stored files remain. Asynchronous answers are awaited by idling the main looper in polling
 * loops, in await and in the Answer listener. start counts anonymous sign-ins, and signInSettles
 * waits for each to be answered before any destroy.
 */
package com.meldelix.sdk.misocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import biz.eatsleepplay.toonrunner.Game;

import com.meldelix.api.Track;
import com.meldelix.api.Zids;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.GooglePlayUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.looney.R;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.snwrappers.GameHelper;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DapiServer;

/**
 * Social connect, the social cache and the player location, from the Game start, against the DAPI
 * stand-in and the sign-in wrappers' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MiSocialTest {
    /**
     * Empty friend list, passed when an account should have no friends of either kind.
     */
    private static final List<Friend> NONE = Collections.emptyList();

    /**
     * Controller of the Game launched last; it stays null until a test calls start, which tearDown
     * checks before destroying.
     */
    private ActivityController<Game> mGame;
    private DapiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Starting with cleared singletons keeps objects built with another test's context from
        // being reused.
        resetSingletons();
        mServer = new DapiServer();
        // Game reads this static at launch; with it set, start signs in anonymously against the
        // local server.
        Game.sDapiUrl = mServer.getUrl();
    }

    @After
    public void tearDown() throws Exception {
        if (mGame != null) {
            // Settling first keeps the destroy from cutting off the economy startup described at
            // signInSettles.
            signInSettles();
            mGame.destroy();
        }
        mServer.stop();
        // Every static override and account is reset so the next test sees none of this test's
        // settings.
        Game.sDapiUrl = null;
        DAPIRequest.setUrlOverride(null);
        MiSocial.setLocationUrlOverride(null);
        FacebookWrapper.setAccount(null, null, NONE, NONE);
        GameHelper.setAccount(null, null, NONE, NONE);
        resetSingletons();
    }

    /** The singletons keep the first context; each launch starts from a fresh process. */
    private static void resetSingletons() throws Exception {
        // This one is assigned directly; the other singletons are reached through setStatic's
        // reflection.
        MiSocial.sMiSocialInstance = null;
        setStatic(Cache.class, "sCache", null);
        setStatic(Zids.class, "mZids", null);
        // Track keeps both its instance and its preferences statically, so both are cleared.
        setStatic(Track.class, "mTrack", null);
        setStatic(Track.class, "mPreferences", null);
        setStatic(UserSessionManager.class, "mUserSessionManager", null);
        setStatic(FacebookWrapper.class, "sInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A misspelled name throws NoSuchFieldException, which fails the test; setAccessible opens
        // private fields, and a null target in Field.set writes the static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private Game start() {
        // Only a launch with a DAPI URL signs in anonymously, so only those raise the count that
        // signInSettles waits for.
        if (Game.sDapiUrl != null) {
            mSignIns++;
        }
        // setup() runs create, start and resume, which sets up MiSocial and, with a URL, starts
        // the anonymous sign-in.
        mGame = Robolectric.buildActivity(Game.class).setup();
        return mGame.get();
    }

    /** Game starts that signed in anonymously; each starts the economy for the zid. */
    private int mSignIns;

    /**
     * Waits until each anonymous sign-in at start has been answered, and with it the economy's
     * startup for the zid: closing the game while that startup still loads the economy's storage
     * broke the storage (a null catalog in the next onDestroy) and the economy's later startups.
     */
    private void signInSettles() throws InterruptedException {
        await("sign-in and economy startup answered", () -> {
            // The Game log collects lines across launches in one test, so the answered lines are
            // counted against the signed-in launches, e.g. 2 needed after start and one relaunch.
            int answered = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
                // A failed sign-in counts as an answer too, so a refused login does not leave the
                // wait to run out.
                if (item.msg.startsWith("Economy start") || item.msg.startsWith("Anonymous sign-in failed")) {
                    answered++;
                }
            }
            return answered >= mSignIns;
        });
    }

    /** The game is closed and opened again in a new process (its stored data stays). */
    private Game relaunch() throws Exception {
        // Order matters: settle, destroy, then clear the singletons, so the new Game builds fresh
        // ones with its own context.
        signInSettles();
        mGame.destroy();
        resetSingletons();
        return start();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each idling the main looper so posted callbacks run and sleeping 20 ms
        // so background work progresses, about 10 seconds in all before the assertion fails with
        // the given message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private long callsOf(String method) {
        // Holds the list's own lock while streaming it; optString keeps a call without an m field
        // from throwing, and only exact method names are counted.
        synchronized (mServer.calls) {
            return mServer.calls.stream().filter(call -> call.optString("m").equals(method)).count();
        }
    }

    private UserSessionManager sessions() {
        // Looked up through the current Game's application context on each call, so after a
        // relaunch it reaches the freshly built manager.
        return UserSessionManager.getInstance(mGame.get().getApplicationContext());
    }

    /** The zid the anonymous sign-in at start gave. */
    private String awaitAnonymousZid() throws InterruptedException {
        await("anonymous session", () -> sessions().hasSession(SNID.Anonymous));
        // The session is read only after the wait has seen it, so getSession returns it here.
        return sessions().getSession(SNID.Anonymous).mZid;
    }

    /** Listener that keeps its answers; answers reached through the main looper are run. */
    static class Answer<T> implements SocialResponseListener<T> {
        /**
         * Each answer is one array: one element for a result, two (code, message) for an error;
         * result and error tell them apart by length.
         */
        final BlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<Object[]>();

        @Override
        public void onError(int error, String message) {
            mAnswers.add(new Object[] { error, message });
        }

        @Override
        public void onRequestComplete(T result) {
            mAnswers.add(new Object[] { result });
        }

        Object[] next() throws InterruptedException {
            // Polls 500 times for 20 ms, idling the main looper between polls so answers posted to
            // it get delivered; after about 10 seconds with nothing it fails, and the return after
            // fail only satisfies Java's need for a return.
            for (int i = 0; i < 500; i++) {
                Object[] answer = mAnswers.poll(20, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            fail("no answer");
            return null;
        }

        @SuppressWarnings("unchecked")
        T result() throws InterruptedException {
            Object[] answer = next();
            // An error answer has length two, so the test fails with its code and message instead
            // of casting it as a result.
            if (answer.length != 1) {
                fail("error " + answer[0] + ": " + answer[1]);
            }
            // The cast is unchecked; a result of another type fails only where the caller uses it.
            return (T) answer[0];
        }

        int error() throws InterruptedException {
            Object[] answer = next();
            if (answer.length != 2) {
                fail("answered " + answer[0]);
            }
            // The code was boxed as an Integer when stored, so this unboxes it.
            return (Integer) answer[0];
        }
    }

    /** The sign-in screen a wrapper opened answers with resultCode, through the Game's activity results. */
    private void answerSignInScreen(String action, int resultCode) {
        ShadowActivity game = shadowOf(mGame.get());
        // The next activity started for result must be the wrapper's sign-in screen with the
        // expected action; its own intent is fed back to the Game with resultCode and no data.
        ShadowActivity.IntentForResult screen = game.getNextStartedActivityForResult();
        assertNotNull("no sign-in screen", screen);
        assertEquals(action, screen.intent.getAction());
        game.receiveResult(screen.intent, resultCode, null);
    }

    private static Friend friend(String snUid, String name) {
        // Friend built with a null first argument and the network uid; only the name is filled in.
        Friend friend = new Friend(null, snUid);
        friend.mName = name;
        return friend;
    }

    /** Facebook user fb7 (zid 2007 on the DAPI) with app friend fb8 (zid 2008) and friends fb9, fb10. */
    private String connectFacebook(String... declined) throws Exception {
        // Gives the server a uid-to-zid record for each user, fb7 with 2007 and fb8 with 2008, so
        // the zids.map lookups made during connect and friend queries can find them.
        mServer.putSnFriend("2008", new JSONObject().put("snUid", "fb7").put("zid", "2007"));
        mServer.putSnFriend("2007", new JSONObject().put("snUid", "fb8").put("zid", "2008"));
        // fb8 is the app-using friend and fb9 and fb10 the others; declined lists permissions the
        // account refuses.
        FacebookWrapper.setAccount("fb7", "tok7", Arrays.asList(friend("fb8", "Ann")),
                Arrays.asList(friend("fb9", "Bob"), friend("fb10", "Cy")), declined);
        Bundle params = new Bundle();
        // The requested read permissions travel in the params bundle under PERMISSIONS_KEY.
        params.putStringArray(MiSocial.PERMISSIONS_KEY, new String[] { "public_profile", "email" });
        Answer<String> zid = new Answer<String>();
        MiSocial.connectToSN(mGame.get(), SNID.Facebook, "1", params, zid);
        // connectToSN opens the Facebook login screen; answering OK lets the connect finish and
        // resolve the zid the listener receives.
        answerSignInScreen("com.facebook.LOGIN", Activity.RESULT_OK);
        return zid.result();
    }

    @Test
    public void anonymousSignInAtStartStoresSessionAndStartsTracking() throws Exception {
        // No DAPI setting: the game initializes MiSocial but signs in nowhere.
        Game.sDapiUrl = null;
        // Without sDapiUrl the override still points DAPI requests at the local server, so the
        // zero-request check below would catch any sign-in.
        DAPIRequest.setUrlOverride(mServer.getUrl());
        start();
        assertNotNull(MiSocial.getInstance());
        // A fixed wait, since no answer is expected that could be awaited.
        Thread.sleep(300);
        assertEquals(0, mServer.requestCount.get());
        assertFalse(sessions().hasSession(SNID.Anonymous));

        // With the setting: anonymous sign-in, session stored, the visit logged as that user.
        Game.sDapiUrl = mServer.getUrl();
        relaunch();
        String zid = awaitAnonymousZid();
        AnonUserSession session = (AnonUserSession) sessions().getSession(SNID.Anonymous);
        // The login is the first call the server saw, made before any tracking.
        JSONObject login = mServer.calls.get(0);
        assertEquals("auth.anonymousLogin", login.getString("m"));
        assertEquals("1", login.getJSONObject("al").getString("appId"));
        assertEquals(login.getJSONObject("al").getString("userId"), session.mUserId);
        await("visit logged", () -> callsOf("track.logVisit") == 1);
        // Every logVisit call must carry the anonymous session's token, so the visit is logged as
        // that user.
        for (JSONObject call : mServer.calls) {
            if (call.getString("m").equals("track.logVisit")) {
                assertEquals(session.mToken, call.getString("t"));
            }
        }

        // The same zid starts push registration and the economy for that player.
        Application app = RuntimeEnvironment.getApplication();
        // Push registration counts as sent once the stored sender id equals the app's
        // push_sender_id resource.
        await("push registration sent", () -> app.getString(R.string.push_sender_id).equals(C2DMRegistration.getSenderId(app)));
        await("economy started", () -> zid.equals(EconomyConfiguration.sharedConfiguration().getZid()));

        // The next launch signs in as the same anonymous user again, with a new token.
        relaunch();
        await("second visit logged", () -> callsOf("track.logVisit") == 2);
        assertEquals(2, callsOf("auth.anonymousLogin"));
        assertEquals(zid, sessions().getSession(SNID.Anonymous).mZid);
        assertFalse(session.mToken.equals(sessions().getSession(SNID.Anonymous).mToken));

        // A refused sign-in reaches the listener.
        mServer.failNext("auth.anonymousLogin", "auth.invalidCredentials", "Wrong password");
        Answer<String> refused = new Answer<String>();
        MiSocial.connectToSN(mGame.get(), SNID.Anonymous, "1", refused);
        Object[] error = refused.next();
        assertEquals(405, error[0]);
        assertEquals("auth.invalidCredentials: Wrong password", error[1]);
    }

    @Test
    public void facebookConnectLooksUpZidAndDisconnects() throws Exception {
        start();
        awaitAnonymousZid();

        // connectFacebook signs in fb7 and resolves zid 2007 through the server's record.
        assertEquals("2007", connectFacebook());
        FacebookUserSession session = (FacebookUserSession) sessions().getSession(SNID.Facebook);
        assertEquals("2007", session.mZid);
        assertEquals("fb7", session.mUserId);
        assertEquals("tok7", session.mToken);
        JSONObject map = null;
        // The last zids.map call is kept; it must ask for fb7 under snid 1.
        for (JSONObject call : mServer.calls) {
            if (call.getString("m").equals("zids.map")) {
                map = call.getJSONObject("al");
            }
        }
        assertEquals("1", map.getString("snid"));
        assertEquals("[\"fb7\"]", map.getJSONArray("snUids").toString());
        // A renewed token reaches the stored session.
        FacebookWrapper.setAccount("fb7", "tok7b", NONE, NONE);
        // The assertion expects the session object read earlier to show the wrapper's new token.
        assertEquals("tok7b", session.mToken);

        Answer<Integer> out = new Answer<Integer>();
        MiSocial.disconnectFromSN(SNID.Facebook, out);
        // result() waits for the disconnect to answer before the session is checked.
        out.result();
        assertFalse(sessions().hasSession(SNID.Facebook));

        connectFacebook();
        assertTrue(sessions().hasSession(SNID.Facebook));
        // forceDisconnect takes no listener, and the session must be gone straight after the call.
        MiSocial.forceDisconnect(SNID.Facebook);
        assertFalse(sessions().hasSession(SNID.Facebook));

        // A user the DAPI has no zid for, a cancelled sign-in screen, no account: all refused.
        FacebookWrapper.setAccount("fb99", "tok99", NONE, NONE);
        // fb99 has no zid record on the server, so the lookup after an accepted login is refused
        // with 405.
        Answer<String> unknown = new Answer<String>();
        MiSocial.connectToSN(mGame.get(), SNID.Facebook, "1", unknown);
        answerSignInScreen("com.facebook.LOGIN", Activity.RESULT_OK);
        assertEquals(405, unknown.error());
        Answer<String> cancelled = new Answer<String>();
        MiSocial.connectToSN(mGame.get(), SNID.Facebook, "1", cancelled);
        answerSignInScreen("com.facebook.LOGIN", Activity.RESULT_CANCELED);
        // A cancelled screen and, below, a login with no account are both refused with 401.
        assertEquals(401, cancelled.error());
        FacebookWrapper.setAccount(null, null, NONE, NONE);
        Answer<String> refused = new Answer<String>();
        MiSocial.connectToSN(mGame.get(), SNID.Facebook, "1", refused);
        answerSignInScreen("com.facebook.LOGIN", Activity.RESULT_OK);
        assertEquals(401, refused.error());
        assertFalse(sessions().hasSession(SNID.Facebook));
    }

    @Test
    public void friendsPermissionsFeedAndRequestsOnFacebook() throws Exception {
        Game game = start();
        Answer<ArrayList<Friend>> notConnected = new Answer<ArrayList<Friend>>();
        // Before any Facebook connect, friend queries are refused with 411.
        MiSocial.getFriendsOnSN(game, SNID.Facebook, notConnected);
        assertEquals(411, notConnected.error());
        connectFacebook("user_photos");

        Answer<ArrayList<Friend>> page = new Answer<ArrayList<Friend>>();
        // With the extra 2 and 1 arguments the answer must list fb9 then fb10 first.
        MiSocial.getFriendsOnSN(game, SNID.Facebook, 2, 1, page);
        ArrayList<Friend> friends = page.result();
        assertEquals(Arrays.asList("fb9", "fb10"), Arrays.asList(friends.get(0).mSNUID, friends.get(1).mSNUID));
        Answer<ArrayList<Friend>> appUsing = new Answer<ArrayList<Friend>>();
        MiSocial.getAppUsingFriendsOnSN(game, SNID.Facebook, appUsing);
        assertEquals("Ann", appUsing.result().get(0).mName);
        Answer<ArrayList<Friend>> others = new Answer<ArrayList<Friend>>();
        MiSocial.getNonAppUsingFriendsOnSN(game, SNID.Facebook, others);
        assertEquals(2, others.result().size());

        Answer<ArrayList<Friend>> zids = new Answer<ArrayList<Friend>>();
        // Of fb8 and fb9 only fb8 has a zid record, so one friend with zid 2008 comes back; the
        // non-app-using lookup for fb9 alone is refused with 420.
        MiSocial.getZidsForAppUsingFriendsWithSnuids(game, SNID.Facebook, new JSONArray().put("fb8").put("fb9"), zids);
        ArrayList<Friend> mapped = zids.result();
        assertEquals(1, mapped.size());
        assertEquals("2008", mapped.get(0).mZid);
        Answer<ArrayList<Friend>> noZids = new Answer<ArrayList<Friend>>();
        MiSocial.getZidsForNonAppUsingFriendsWithSnuids(game, SNID.Facebook, new JSONArray().put("fb9"), noZids);
        assertEquals(420, noZids.error());

        Answer<JSONArray> granted = new Answer<JSONArray>();
        // user_photos was declined in connectFacebook, so the granted list holds user_friends and
        // the earlier email but not user_photos, and checkDeclinedPermissions reports only
        // user_photos.
        MiSocial.requestNewReadPermissions(game, new JSONArray().put("user_friends").put("user_photos"), granted);
        String grantedList = granted.result().toString();
        assertTrue(grantedList, grantedList.contains("user_friends") && grantedList.contains("email"));
        assertFalse(grantedList.contains("user_photos"));
        assertTrue(MiSocial.getInstance().checkDeclinedPermissions("user_photos"));
        assertFalse(MiSocial.getInstance().checkDeclinedPermissions("email"));

        Answer<String> post = new Answer<String>();
        MiSocial.publishFeedOnSN(game, SNID.Facebook, "Run", "Caption", "Description", "http://127.0.0.1/", null, post);
        // Post ids must start with the target's uid and an underscore: fb7 for the player's own
        // feed, fb8 for the friend's.
        assertTrue(post.result().startsWith("fb7_"));
        Answer<String> friendPost = new Answer<String>();
        MiSocial.publishFeedWithSnuidOnSN(game, SNID.Facebook, "fb8", "Run", "Caption", "Description", null, null, friendPost);
        assertTrue(friendPost.result().startsWith("fb8_"));

        Bundle params = new Bundle();
        params.putBoolean(MiSocial.USE_SUGGESTED_FRIENDS, true);
        Answer<HashMap<String, ArrayList<Friend>>> sent = new Answer<HashMap<String, ArrayList<Friend>>>();
        // The answer maps keys to recipient lists and the first list must hold fb8;
        // USE_SUGGESTED_FRIENDS must also be gone from the caller's bundle afterwards.
        MiSocial.sendRequestToFriendsWithSnuids(game, SNID.Facebook, new JSONArray().put("fb8"), "Title", "Come run", params, sent);
        ArrayList<Friend> recipients = sent.result().values().iterator().next();
        assertEquals("fb8", recipients.get(0).mSNUID);
        assertFalse(params.containsKey(MiSocial.USE_SUGGESTED_FRIENDS));

        // Signed out of the network: dialogs are refused.
        MiSocial.disconnectFromSN(SNID.Facebook, new Answer<Integer>());
        Answer<String> noPost = new Answer<String>();
        MiSocial.publishFeedOnSN(game, SNID.Facebook, "Run", "Caption", "Description", null, null, noPost);
        assertEquals(418, noPost.error());
    }

    @Test
    public void googlePlaySignInSessionMapsAndLifecycleForwarding() throws Exception {
        Game game = start();
        String anonymousZid = awaitAnonymousZid();
        mServer.putSnFriend("2008", new JSONObject().put("snUid", "gp5").put("zid", "2005"));
        GameHelper.setAccount("gp5", "gtok5", Arrays.asList(friend("gp6", "Di")), Arrays.asList(friend("gp7", "Ed")));

        // Play services missing, then GET_ACCOUNTS not granted: refused before any sign-in.
        Answer<String> missing = new Answer<String>();
        // No com.google.android.gms package is installed yet, so this connect is refused with 405.
        MiSocial.connectToSN(game, SNID.GooglePlay, "1", missing);
        assertEquals(405, missing.error());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under that name in the shadow package manager makes Play services
        // look present.
        shadowOf(game.getPackageManager()).installPackage(playServices);
        Application app = game.getApplication();
        // GET_ACCOUNTS is denied for the second refusal, then granted again so the real sign-in
        // can go ahead.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        Answer<String> noPermission = new Answer<String>();
        MiSocial.connectToSN(game, SNID.GooglePlay, "1", noPermission);
        assertEquals(405, noPermission.error());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        Answer<String> zid = new Answer<String>();
        MiSocial.connectToSN(game, SNID.GooglePlay, "1", zid);
        answerSignInScreen("com.google.android.gms.games.SIGN_IN", Activity.RESULT_OK);
        assertEquals("2005", zid.result());
        GooglePlayUserSession session = (GooglePlayUserSession) sessions().getSession(SNID.GooglePlay);
        assertEquals("gtok5", session.mToken);
        Answer<String> again = new Answer<String>();
        // A second connect while the Google Play session exists is refused with 405.
        MiSocial.connectToSN(game, SNID.GooglePlay, "1", again);
        assertEquals(405, again.error());
        Answer<ArrayList<Friend>> friends = new Answer<ArrayList<Friend>>();
        MiSocial.getFriendsOnSN(game, SNID.GooglePlay, friends);
        // Both the app-using friend gp6 and the other friend gp7 come back.
        assertEquals(2, friends.result().size());

        // The Game's stop reaches the helper, which disconnects; its start does not connect again.
        mGame.pause().stop();
        // restart, start and resume bring the activity back; the helper stays disconnected, so the
        // friend query is refused with 401.
        mGame.restart().start().resume();
        Answer<ArrayList<Friend>> stopped = new Answer<ArrayList<Friend>>();
        MiSocial.getFriendsOnSN(game, SNID.GooglePlay, stopped);
        assertEquals(401, stopped.error());

        // Session maps: read with the app and network, empty without a session, set from a map.
        HashMap<String, Object> anonymous = MiSocial.getSessionMap(SNID.Anonymous);
        assertEquals(anonymousZid, anonymous.get("zid"));
        assertEquals("1", anonymous.get("appId"));
        // Session map values come back as strings, including network id 24 for anonymous.
        assertEquals("24", anonymous.get("snId"));
        assertTrue(MiSocial.getSessionMap(SNID.Facebook).isEmpty());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("zid", "2011");
        map.put("user_id", "fb11");
        map.put("access_token", "tok11");
        map.put("app_id", "1");
        // expires is given as a string and must be stored as a long in mAccessTokenExpires.
        map.put("expires", "1700000000");
        MiSocial.setSessionMap(SNID.Facebook, map);
        FacebookUserSession facebook = (FacebookUserSession) sessions().getSession(SNID.Facebook);
        assertEquals("tok11", facebook.mToken);
        assertEquals(1700000000L, facebook.mAccessTokenExpires);
        assertEquals("2011", MiSocial.getSessionMap(SNID.Facebook).get("zid"));

        MiSocial.disconnectFromSN(SNID.GooglePlay, new Answer<Integer>());
        // The disconnect's listener is not awaited; the session must be gone right after the call.
        assertFalse(sessions().hasSession(SNID.GooglePlay));
    }

    @Test
    public void neighborsWrittenToTheCacheAreReadBackNextLaunch() throws Exception {
        start();
        // mCache is read straight from the instance, which this same-package test can reach.
        Cache cache = MiSocial.getInstance().mCache;
        cache.setNeighbors(SNID.Facebook, new ArrayList<String>(Arrays.asList("fb1", "fb2", "fb3")));
        cache.setNeighbors(SNID.GooglePlay, new ArrayList<String>(Arrays.asList("gp1")));
        // Removing fb2 leaves fb1 and fb3, and writeStore saves that to the stored file that
        // relaunch keeps.
        cache.removeNeighbors(SNID.Facebook, new ArrayList<String>(Arrays.asList("fb2")));
        cache.writeStore();

        relaunch();
        cache = MiSocial.getInstance().mCache;
        // After a relaunch the cache holds nothing until initNeighbors reads the stored file, so
        // Facebook is null at first.
        assertEquals(null, cache.getNeighborsOnNetwork(SNID.Facebook));
        cache.initNeighbors();
        List<String> facebook = cache.getNeighborsOnNetwork(SNID.Facebook);
        assertEquals(2, facebook.size());
        assertTrue(facebook.containsAll(Arrays.asList("fb1", "fb3")));
        assertTrue(cache.isNeighbor(SNID.GooglePlay, "gp1"));
        assertFalse(cache.isNeighbor(SNID.GooglePlay, "fb1"));

        // An emptied network is gone from the file too.
        cache.setNeighbors(SNID.GooglePlay, new ArrayList<String>());
        cache.writeStore();
        relaunch();
        cache = MiSocial.getInstance().mCache;
        cache.initNeighbors();
        assertEquals(null, cache.getNeighborsOnNetwork(SNID.GooglePlay));
        assertEquals(2, cache.getNeighborsOnNetwork(SNID.Facebook).size());
    }

    @Test
    public void playerLocationComesFromTheLocationHostSetting() throws Exception {
        Game game = start();
        // The override points location requests at the server's location/get path, whose answer is
        // the caller's ip as JSON.
        MiSocial.setLocationUrlOverride(mServer.getUrl() + "location/get");
        Answer<String> location = new Answer<String>();
        MiSocial.getPlayerLocation(game, location);
        assertEquals("{\"ip\":\"127.0.0.1\"}", location.result());
        // With no location service to reach, the listener hears the failure.
        MiSocial.setLocationUrlOverride("http://127.0.0.1:1/location/get");
        MiSocial.getPlayerLocation(game, location);
        assertEquals(2, location.next().length);
    }
}

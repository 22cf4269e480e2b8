/*
 * Drives the game's social API singletons under Robolectric and checks what each call sends and
 * what its listener hears. Every call goes to a local DapiServer, and the tests read the server's
 * recorded calls to check the requests. setUp clears the singletons by reflection, starts the
 * server and points DAPIRequest at it, then builds the Game. tearDown undoes those steps in
 * reverse. actAs chooses which user the next calls act as. Callbacks may arrive on other threads,
 * so the Answer, Handler and PushAnswer listeners queue their results and the test thread waits
 * for them. The JNI tests build the engine's private listener classes reflectively and read what
 * EngineCalls recorded from their native notifyOnComplete.
 */
package com.meldelix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import biz.eatsleepplay.toonrunner.Game;

import com.meldelix.api.util.AuthAccountInfo;
import com.meldelix.api.util.AuthTokenInfo;
import com.meldelix.api.util.GwfTokenInfo;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.MeldelixWFNSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.DapiServer;
import standin.EngineCalls;

/**
 * Each social API class as the game calls it, from the Game start, against the DAPI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    /**
     * Application id passed to the server when users are added, to sessions and to the calls that
     * take one.
     */
    private static final String APP = "app1";
    /**
     * Most calls here act through the anonymous session that actAs stores under this network id.
     */
    private static final SNID ANON = SNID.Anonymous;

    /**
     * Controller of the Game activity started in setUp; tearDown destroys it before the server
     * stops.
     */
    private ActivityController<Game> mGame;
    /**
     * Application context of that Game; every getSharedInstance call in the tests receives it.
     */
    private Context mContext;
    /**
     * Local DAPI server that records each call as a JSON object with its method under "m", its
     * arguments under "al" and its token under "t".
     */
    private DapiServer mServer;
    /**
     * Token per zid, so that actAs registers each user with the server only once. JUnit builds a
     * new test instance for each test method, so the map starts empty in every test.
     */
    private final Map<String, String> mTokens = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Resets before anything else runs, so a singleton left by an earlier test, or by a
        // tearDown that stopped part way, cannot keep that test's context.
        resetSingletons();
        mServer = new DapiServer();
        // The override must be set before the Game is built, so that any request the Game sends
        // while it starts also reaches this server.
        DAPIRequest.setUrlOverride(mServer.getUrl());
        // setup() takes the activity through create, start and resume, so the Game has started
        // exactly as it does on a device.
        mGame = Robolectric.buildActivity(Game.class).setup();
        mContext = mGame.get().getApplicationContext();
    }

    @After
    public void tearDown() throws Exception {
        // The Game is destroyed first, while the server can still answer it. Then the server
        // stops, the URL override is cleared and the singletons are reset for the next test.
        mGame.destroy();
        mServer.stop();
        DAPIRequest.setUrlOverride(null);
        resetSingletons();
    }

    /** The API singletons keep the first context; each test starts from a fresh Game. */
    private static void resetSingletons() throws Exception {
        // The last loop sets to null each static field whose type is the declaring class itself,
        // which is how these classes hold their shared instance. Static fields of other types are
        // left as they are.
        for (Class<?> type : Arrays.asList(MeldelixAccount.class, PlayerId.class, Friends.class, Neighbors.class,
                ExternalSn.class, Profiles.class, Identities.class, Email.class, Coppa.class, Requests.class,
                Leaderboard.class, Match.class, Conversation.class, Zids.class, Track.class, PushNotification.class,
                UserSessionManager.class)) {
            for (Field field : type.getDeclaredFields()) {
                // Comparing the exact type leaves constants and other statics alone. A
                // subclass-typed holder would not match this check.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Track also keeps its preferences in a static field of another type, which the loop above
        // skips, so that field is cleared by name.
        Field preferences = Track.class.getDeclaredField("mPreferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        // Experiment is used through a single INSTANCE that is never replaced. Its client and its
        // initialized flag are reset on that instance instead, so Experiment.INSTANCE.init runs
        // again in a later test.
        Field client = Experiment.class.getDeclaredField("mClient");
        client.setAccessible(true);
        client.set(Experiment.INSTANCE, null);
        Field initialized = Experiment.class.getDeclaredField("mIsInitialized");
        initialized.setAccessible(true);
        initialized.set(Experiment.INSTANCE, false);
    }

    /** Stores an anonymous session acting as zid (a user of the stand-in). */
    private void actAs(String zid) throws Exception {
        // The first actAs for a zid adds the user to the server and keeps the returned token. A
        // later actAs for the same zid reuses that token, so switching between users does not add
        // them twice.
        if (!mTokens.containsKey(zid)) {
            // The display name is "Name" plus the zid; the friends test expects "Name1" back for
            // zid 1.
            mTokens.put(zid, mServer.addUser(APP, zid, "Name" + zid));
        }
        // Each call stores a new anonymous session with the zid's token. The tests expect every
        // later call under ANON to act as this zid, until actAs is called for another one.
        UserSessionManager.getInstance(mContext).addSession(ANON,
                new AnonUserSession(zid, APP, zid, "pw", mTokens.get(zid), "3600"));
    }

    /** Listener that keeps its one answer. */
    static class Answer<T> implements SocialResponseListener<T> {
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
            // Waits up to ten seconds. A listener that is never called leaves null here, and the
            // assertion fails with "no answer".
            Object[] answer = mAnswers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }

        @SuppressWarnings("unchecked")
        T result() throws InterruptedException {
            Object[] answer = next();
            // An error entry such as {403, message} fails the test here, with the code and message
            // in the failure text.
            if (answer.length != 1) {
                fail("error " + answer[0] + ": " + answer[1]);
            }
            // A null result, such as an empty pending-invites list, comes back as null instead of
            // failing.
            return (T) answer[0];
        }

        /** The error code; the message is checked to contain part. */
        int error(String part) throws InterruptedException {
            Object[] answer = next();
            // A success entry has length 1, so it fails this check and the failure text shows the
            // result.
            assertEquals("expected an error, got " + answer[0], 2, answer.length);
            assertTrue(answer[1] + " lacks " + part, String.valueOf(answer[1]).contains(part));
            // Unboxes the code that onError received, such as 403 or 429, so callers can compare
            // it with an int.
            return (Integer) answer[0];
        }
    }

    /** Makes one call with a fresh listener and returns its answer. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Object ask(Consumer<Answer> call) throws InterruptedException {
        Answer answer = new Answer();
        call.accept(answer);
        return answer.result();
    }

    /**
     * Scans the recorded calls from newest to oldest, so a method called twice yields its latest
     * arguments. The "al" object of that call is returned.
     */
    private JSONObject lastCall(String method) {
        // Locks the list while scanning, because the server records calls from its own thread.
        synchronized (mServer.calls) {
            for (int i = mServer.calls.size() - 1; i >= 0; i--) {
                if (mServer.calls.get(i).optString("m").equals(method)) {
                    return mServer.calls.get(i).optJSONObject("al");
                }
            }
        }
        // fail throws AssertionError, so the return after it is never reached.
        fail("stand-in got no " + method);
        return null;
    }

    @Test
    public void meldelixAccountCreatesLogsInAndReadsAccounts() throws Exception {
        // One shared instance serves the whole account flow below: create, log in again, read, GWF
        // migration, every other account call and finally the handlers.
        MeldelixAccount account = MeldelixAccount.getSharedInstance(mContext);
        Answer<AuthTokenInfo> created = new Answer<AuthTokenInfo>();
        account.create(SNID.MeldelixWFN, "ann@example.com", "hash1", "ann", created);
        AuthTokenInfo login = created.result();
        assertEquals("ann", lastCall("account.create").getString("username"));
        // No session exists yet, so the first recorded call, the create, is expected to carry no
        // "t" token.
        assertFalse(mServer.calls.get(0).has("t"));

        Answer<AuthTokenInfo> again = new Answer<AuthTokenInfo>();
        account.createAndLogin(SNID.MeldelixWFN, APP, "ann@example.com", "hash2", "ann2", null, again);
        // Creating a second account with the same email is expected to fail with 403, and the
        // message names account.emailTaken.
        assertEquals(403, again.error("account.emailTaken"));

        Answer<AuthTokenInfo> migrated = new Answer<AuthTokenInfo>();
        // Logging in with the email and the hash used at create is expected to return the same zid
        // and a valid token.
        account.getOrMigrateAndLogin(SNID.MeldelixWFN, APP, "ann@example.com", "hash1", null, null, null, migrated);
        AuthTokenInfo relogin = migrated.result();
        assertEquals(login.mZid, relogin.mZid);
        assertTrue(relogin.mValid);

        UserSessionManager.getInstance(mContext).addSession(SNID.MeldelixWFN,
                new MeldelixWFNSession(relogin.mZid, APP, relogin.mZid, relogin.mToken, relogin.mExpires));
        Answer<AuthAccountInfo> info = new Answer<AuthAccountInfo>();
        account.getByEmail(SNID.MeldelixWFN, "ann@example.com", info);
        AuthAccountInfo read = info.result();
        assertEquals("ann", read.mUsername);
        assertEquals("ann@example.com", read.mEmailAddress);
        assertEquals(relogin.mToken, mServer.calls.get(mServer.calls.size() - 1).getString("t"));

        Answer<GwfTokenInfo> gwf = new Answer<GwfTokenInfo>();
        // The GWF token read here is used right away to migrate, which must land on the account
        // created first.
        account.getGwfToken(SNID.MeldelixWFN, "ann@example.com", "hash1", "zp", gwf);
        GwfTokenInfo gwfToken = gwf.result();
        Answer<AuthTokenInfo> hoisted = new Answer<AuthTokenInfo>();
        account.getOrMigrateFromGWFAndLogin(SNID.MeldelixWFN, APP, gwfToken.mGwfTokenName, gwfToken.mGwfToken,
                null, null, null, null, hoisted);
        assertEquals(login.mZid, hoisted.result().mZid);
        // Reuses the same listener. A GWF token the server does not know is expected to fail with
        // 403, and the message must contain the error name, its text and the token name as JSON.
        account.getOrMigrateFromGWFAndLogin(SNID.MeldelixWFN, APP, "gwf", "stale", null, null, null, null, hoisted);
        assertEquals(403, hoisted.error("account.invalidGwfToken: Unknown GWF token#{\"gwfTokenName\":\"gwf\"}"));

        // Every other account call is answered, from the accounts and the mail sent.
        SNID wfn = SNID.MeldelixWFN;
        // Each ask expects one success answer and compares its result. For example, a verify or
        // change with the code "stale" answers false instead of an error.
        assertEquals("true", ask(a -> account.accountExists(wfn, "ann@example.com", a)));
        assertEquals("ann2@example.com", ask(a -> account.addEmail(wfn, "ann2@example.com", false, a)));
        assertEquals("ann2@example.com", ask(a -> account.removeEmail(wfn, "ann2@example.com", null, a)));
        assertEquals(true, ask(a -> account.sendVerificationEmail(wfn, APP, null, a)));
        assertEquals(false, ask(a -> account.verifyEmail(wfn, "ann@example.com", "stale", true, a)));
        assertEquals(true, ask(a -> account.forgotPassword(wfn, APP, "ann@example.com", a)));
        assertEquals(false, ask(a -> account.changePassword(wfn, "ann@example.com", "hash3", "stale", a)));
        // This changePassword overload takes the current hash, hash3 set on the line before, and
        // puts hash1 back.
        assertEquals(true, ask(a -> account.changePassword(wfn, "hash3", "hash1", a)));
        assertEquals(true, ask(a -> account.linkUsername(wfn, "annie", true, a)));
        // canMigrateWithFB and getOrMigrateWithFB work through the Facebook session, so one is
        // added first.
        UserSessionManager.getInstance(mContext).addSession(SNID.Facebook, new FacebookUserSession("21", APP, "fb21", "fbtoken", 3600));
        // No account is linked to this Facebook user yet, so the expected username is empty.
        assertEquals("", ((AuthAccountInfo) ask(a -> account.canMigrateWithFB(APP, a))).mUsername);
        assertEquals("fan", ((AuthAccountInfo) ask(a -> account.getOrMigrateWithFB(APP, "fan", "fan@example.com", "hash4", null, a))).mUsername);
        assertEquals(true, ask(a -> account.delete(wfn, login.mZid, a)));
        // An address without its primary flag fails the account read, and the listener hears it.
        new AccountInfoResponseHandler(account, info, 403).onSuccess(200,
                new DAPIResponse("{\"calls\":[{\"data\":{\"zid\":\"1\",\"emails\":{\"ann@example.com\":{}}}}]}"));
        assertEquals(403, info.error("Cant get data"));

        // The handlers nested from the second files pass a client error (600) through.
        Answer<Boolean> available = new Answer<Boolean>();
        account.isEmailAvailable(SNID.MeldelixWFN, "ann@example.com", available);
        assertTrue(available.result()); // deleted above
        // Port 1 on loopback refuses connections. The request fails inside the client, and the
        // test expects code 600 to reach the listener nested inside the email-available handler.
        // The override stays in place until tearDown clears it.
        DAPIRequest.setUrlOverride("http://127.0.0.1:1/");
        account.isEmailAvailable(SNID.MeldelixWFN, "bob@example.com", available);
        // Uses next() rather than error(): only the code is checked, and next() returns the raw
        // two-element entry.
        assertEquals(600, (int) (Integer) available.next()[0]);
    }

    @Test
    public void playerIdAssignsAndReadsNetworkIds() throws Exception {
        // The player id is stored for user 11 under network id "24". The read-back then expects
        // zid 11 under that network id.
        actAs("11");
        PlayerId playerId = PlayerId.getSharedInstance(mContext);
        Answer<Boolean> assigned = new Answer<Boolean>();
        playerId.assignPlayerId(ANON, APP, "24", "p1", assigned);
        assertTrue(assigned.result());
        Answer<List<PlayerId.PlayerNetworkIds>> ids = new Answer<List<PlayerId.PlayerNetworkIds>>();
        playerId.getPlayerNetworkId(ANON, new ArrayList<String>(Arrays.asList("p1")), APP, ids);
        PlayerId.PlayerNetworkIds found = ids.result().get(0);
        assertEquals("p1", found.mPlayerId);
        assertEquals("11", found.mNetworkIds.get("24"));
        // A player id without network ids is listed with none.
        new PlayerNetworkIdGetResponseHandler(playerId, ids, 403).onSuccess(200,
                new DAPIResponse("{\"calls\":[{\"data\":{\"list\":[{\"playerId\":\"p2\"}]}}]}"));
        assertEquals("p2", ids.result().get(0).mPlayerId);
    }

    @Test
    public void friendsAskConfirmListAndRemove() throws Exception {
        // Adding, denying, confirming and removing each answer a map from friend zid to the
        // outcome for that zid.
        Friends friends = Friends.getSharedInstance(mContext);
        actAs("1");
        Answer<Map<String, Boolean>> status = new Answer<Map<String, Boolean>>();
        // User 1 asks zid 2; the request is expected to carry "2" as the first entry of
        // friendZids.
        friends.add(ANON, "1", new JSONArray().put("2"), status);
        assertEquals(Boolean.TRUE, status.result().get("2"));
        assertEquals("2", lastCall("friends.add").getJSONArray("friendZids").getString(0));

        actAs("2");
        // User 2 denies zid 3, who never asked, and the outcome for 3 is expected to be false.
        friends.deny(ANON, "2", new JSONArray().put("3"), status);
        assertEquals(Boolean.FALSE, status.result().get("3"));
        // Confirming zid 1's request makes 1 and 2 friends. The list, active and non-neighbor
        // reads below then return zid 1.
        friends.confirm(ANON, "2", new JSONArray().put("1"), status);
        assertEquals(Boolean.TRUE, status.result().get("1"));
        Answer<ArrayList<Friend>> list = new Answer<ArrayList<Friend>>();
        friends.getList(ANON, list);
        ArrayList<Friend> got = list.result();
        assertEquals("1", got.get(0).mZid);
        assertEquals("Name1", got.get(0).mFirstName);
        assertEquals(true, ask(a -> friends.areFriends(ANON, "1", a)));
        assertEquals("1", ((ArrayList<Friend>) ask(a -> friends.getActiveFriends(ANON, a))).get(0).mZid);
        assertEquals("1", ((ArrayList<Friend>) ask(a -> friends.getNonNeighborFriends(ANON, a))).get(0).mZid);
        assertEquals(0, ((ArrayList<?>) ask(a -> friends.getMutualFriends(ANON, "1", a))).size());
        assertEquals(0, ((ArrayList<?>) ask(a -> friends.getActiveFriendsOfFriends(ANON, 5, false, 0, true, true, false, a))).size());

        // After the removal, user 2's friend list is expected to be empty.
        friends.remove(ANON, "2", new JSONArray().put("1"), status);
        assertEquals(Boolean.TRUE, status.result().get("1"));
        friends.getList(ANON, list);
        assertTrue(list.result().isEmpty());

        // The call count before the next call shows whether an invalid call reached the server.
        int sent = mServer.calls.size();
        try {
            // An empty friend array throws InvalidParameterException before any request is sent,
            // so the count of recorded calls stays the same.
            friends.add(ANON, "2", new JSONArray(), status);
            fail("empty friend list accepted");
        } catch (InvalidParameterException expected) {
            assertEquals(sent, mServer.calls.size());
        }
    }

    @Test
    public void neighborsAskConfirmAndList() throws Exception {
        // User 1 invites zid 2 and sees it among the sent invites. User 2 then sees the pending
        // invite from 1 and confirms it. The invite list is then expected to be null, not empty.
        Neighbors neighbors = Neighbors.getSharedInstance(mContext);
        actAs("1");
        Answer<ArrayList<Friend>> answer = new Answer<ArrayList<Friend>>();
        neighbors.add(ANON, new JSONArray().put("2"), answer);
        assertEquals("2", answer.result().get(0).mZid);
        neighbors.getSentInvites(ANON, answer);
        assertEquals("2", answer.result().get(0).mZid);
        actAs("2");
        neighbors.getPendingInvites(ANON, answer);
        assertEquals("1", answer.result().get(0).mZid);
        assertEquals(true, ask(a -> neighbors.areNeighbors(ANON, "1", true, a)));
        neighbors.confirm(ANON, new JSONArray().put("1"), answer);
        assertEquals("1", answer.result().get(0).mZid);
        neighbors.get(ANON, false, answer);
        assertEquals("1", answer.result().get(0).mZid);
        neighbors.getPendingInvites(ANON, answer);
        assertNull(answer.result());
        assertNull(ask(a -> neighbors.getMutualNeighbors(ANON, "1", a)));
        // This get call passes true and is expected to return the neighbor with a numeric SNUID
        // greater than zero.
        neighbors.get(ANON, true, answer);
        Friend stamped = answer.result().get(0);
        assertEquals("1", stamped.mZid);
        assertTrue(Long.parseLong(stamped.mSNUID) > 0);
    }

    @Test
    public void externalSnListsFriendsAndRefusesEmptyFieldsOnce() throws Exception {
        actAs("1");
        // Two network friends are stored for user 1; only the first is an app user and has a zid.
        mServer.putSnFriend("1", new JSONObject().put("snUid", "1:500").put("name", "Sam").put("appUser", true).put("zid", "5"));
        mServer.putSnFriend("1", new JSONObject().put("snUid", "1:600").put("name", "Tia").put("appUser", false));
        ExternalSn externalSn = ExternalSn.getSharedInstance(mContext);

        Answer<ArrayList<Friend>> refused = new Answer<ArrayList<Friend>>();
        // An empty field list is expected to be refused with code 429 and a message that mentions
        // "fields".
        externalSn.getAppUsingFriendList(ANON, new JSONArray(), 0, 0, refused);
        assertEquals(429, refused.error("fields"));

        Answer<ArrayList<Friend>> listed = new Answer<ArrayList<Friend>>();
        externalSn.getAppUsingFriendList(ANON, new JSONArray().put("snUid").put("name"), 0, 0, listed);
        ArrayList<Friend> friends = listed.result();
        // Only app-using friends are listed, so only one friend comes back, and its SNUID lacks
        // the "1:" prefix that snUid carries.
        assertEquals(1, friends.size());
        assertEquals("5", friends.get(0).mZid);
        assertEquals("500", friends.get(0).mSNUID);
        assertEquals("Sam", friends.get(0).mName);
        // The refused call sent nothing and called its listener once.
        assertEquals(1, mServer.calls.size());
        // Waits a short time to show the refused listener got no second answer after its error.
        assertNull(refused.mAnswers.poll(200, TimeUnit.MILLISECONDS));
        externalSn.getUserInfoList(ANON, new JSONArray().put("5"), new JSONArray().put("name"), listed);
        assertEquals("Sam", listed.result().get(0).mName);
        // No friends: the list is left out of the data.
        new ExternalSn$FriendListResponseListener(externalSn, listed).onSuccess(200, new DAPIResponse("{\"calls\":[{\"data\":{}}]}"));
        assertTrue(listed.result().isEmpty());

        Answer<ArrayList<Friend>> mapped = new Answer<ArrayList<Friend>>();
        // Zids is shared per application id. Mapping the network uid "1:500" under Facebook is
        // expected to give back zid 5, the friend stored above.
        Zids.getSharedInstance(mContext, APP).map(SNID.Facebook, new JSONArray().put("1:500"), mapped);
        assertEquals("5", mapped.result().get(0).mZid);
    }

    @Test
    public void profilesSetGetAndFail() throws Exception {
        actAs("1");
        Profiles profiles = Profiles.getSharedInstance(mContext);
        Answer<Boolean> set = new Answer<Boolean>();
        // Sets the first and last name, then reads them back by field name. Flagging is expected
        // to answer true.
        profiles.set(ANON, "1", new JSONObject().put("firstName", "Ann").put("lastName", "Lee"), set);
        assertTrue(set.result());
        Answer<Profiles$GetProfileResponse> got = new Answer<Profiles$GetProfileResponse>();
        profiles.get(ANON, new JSONArray().put("1"), new JSONArray().put("firstName").put("lastName"), got);
        Profiles$Profile profile = got.result().get("1");
        assertEquals("Ann", profile.getFirstName());
        assertEquals("Lee", profile.getLastName());

        profiles.flag(ANON, "1", new JSONArray().put("spam"), set);
        assertTrue(set.result());
        // Makes the next profile.get fail with core.unavailable. The listener is expected to hear
        // code 429 and the server's message.
        mServer.failNext("profile.get", "core.unavailable", "try later");
        // A null field list is passed here; the failure comes from the server's answer.
        profiles.get(ANON, new JSONArray().put("1"), null, got);
        assertEquals(429, got.error("try later"));
    }

    @Test
    public void identitiesEmailAndRequests() throws Exception {
        actAs("1");
        Answer<List<Identities.Identity>> associated = new Answer<List<Identities.Identity>>();
        // Associates identity 7 with user 1. The identity read then expects network id "1" for
        // user 1.
        Identities.getSharedInstance(mContext).associate(ANON, "7", new JSONObject().put("snid", "1"), associated);
        assertEquals("7", associated.result().get(0).getZid());
        Answer<Identities.GetIdentityResponse> identities = new Answer<Identities.GetIdentityResponse>();
        Identities.getSharedInstance(mContext).get(ANON, new JSONArray().put("1"), null, identities);
        assertEquals("1", identities.result().get("1").get(0).getSnid());

        Email email = Email.getSharedInstance(mContext);
        Answer<Email.EmailResponse> contact = new Answer<Email.EmailResponse>();
        // The contact request is expected to send the game id under the key game_id.
        email.addContact(ANON, "1", "game1", "ann@example.com", contact);
        contact.result();
        assertEquals("game1", lastCall("email.addContact").getString("game_id"));
        email.getContact(ANON, "1", contact);
        Email.UserEmail userEmail = contact.result().getUserEmail();
        assertEquals("ann@example.com", userEmail.getUserEmail());
        // The contact status comes back as the string "true", not a boolean.
        assertEquals("true", userEmail.getStatus());
        assertEquals("ann@example.com", ask(a -> email.sendEmail(ANON, "2", "hello", null, "24", "1", a)));
        // Removing a contact is expected to answer the removed email and to send the zid under
        // "zid".
        email.removeContact(ANON, "1", contact);
        assertEquals("ann@example.com", contact.result().getUserEmail().getUserEmail());
        assertEquals("1", lastCall("email.removeContact").getString("zid"));

        Answer<JSONObject> sent = new Answer<JSONObject>();
        // One request to two zids is expected to answer an object keyed by each recipient zid. The
        // type is sent as the enum name GIFT.
        Requests.getSharedInstance(mContext).sendRequest(ANON, new JSONArray().put("2").put("3"),
                Requests.RequestType.GIFT, "hi", null, sent);
        JSONObject ids = sent.result();
        assertTrue(ids.has("2") && ids.has("3"));
        assertEquals("GIFT", lastCall("requests.send").getString("type"));
    }

    @Test
    public void coppaSetsTheFacebookUsersBirthday() throws Exception {
        // setFacebook works through the Facebook session, so one for user 21 is added first.
        UserSessionManager.getInstance(mContext).addSession(SNID.Facebook,
                new FacebookUserSession("21", APP, "fb21", "fbtoken", 3600));
        Answer<Boolean> set = new Answer<Boolean>();
        Coppa.getSharedInstance(mContext).setFacebook(APP, "21", "2001-02-03", set);
        assertTrue(set.result());
        // The server is expected to keep the birthday under the Facebook user id it was sent.
        assertEquals("2001-02-03", mServer.coppaBirthdays.get("21"));
        // setGwf with a GWF token the server does not know is expected to fail with 403 and
        // coppa.invalid.
        Coppa.getSharedInstance(mContext).setGwf(APP, "gwf", "unknown", "2001-02-03", set);
        assertEquals(403, set.error("coppa.invalid"));
    }

    @Test
    public void leaderboardAndMatch() throws Exception {
        // User 1 scores 50 and user 2 scores 70. The score answer after 2's entry is expected to
        // rank zid 2 first, and the top list is expected to hold 50 in second place.
        Leaderboard leaderboard = Leaderboard.getSharedInstance(mContext);
        actAs("1");
        Answer<JSONObject> created = new Answer<JSONObject>();
        leaderboard.create("weekly", new JSONObject().put("period", "week"), created);
        assertEquals("week", created.result().getString("period"));
        Answer<JSONArray> scores = new Answer<JSONArray>();
        leaderboard.setScore("weekly", 50, null, scores);
        scores.result();
        actAs("2");
        leaderboard.setScore("weekly", 70, null, scores);
        assertEquals("2", scores.result().getJSONObject(0).getString("zid"));
        leaderboard.getList("weekly", Leaderboard.PARAM_FILTER_VALUE_TOP, null, scores);
        JSONArray top = scores.result();
        assertEquals(50, top.getJSONObject(1).getInt("value"));

        Match match = Match.getSharedInstance(mContext);
        Answer<JSONObject> opted = new Answer<JSONObject>();
        // Opting in acts as user 2, the user set by the last actAs. isOptedIn for zid 2 then
        // answers the string "true".
        match.setOptedIn(true, opted);
        assertTrue(opted.result().getBoolean("optedIn"));
        Answer<String> isOptedIn = new Answer<String>();
        match.isOptedIn("2", APP, isOptedIn);
        assertEquals("true", isOptedIn.result());
        // Back as user 1, zid 2 is expected as the first recommendation, since 2 has opted in.
        actAs("1");
        Answer<JSONArray> recommended = new Answer<JSONArray>();
        match.recommendFriends("1", ANON, APP, "level", 5, 0, 10, "", null, recommended);
        assertEquals("2", recommended.result().getJSONObject(0).getString("zid"));
    }

    @Test
    public void conversationImmediateAndQueued() throws Exception {
        actAs("1");
        Conversation conversation = Conversation.getSharedInstance(mContext);
        Answer<JSONObject> answer = new Answer<JSONObject>();
        conversation.create(new JSONObject().put("title", "t"), answer);
        // The create answer gives the conversation id that every call below uses.
        String id = answer.result().getString("id");
        conversation.message(id, "hello", null, answer);
        JSONObject message = answer.result().getJSONArray("messages").getJSONObject(0);
        assertEquals("hello", message.getString("text"));

        conversation.get(new JSONArray().put(id), null, false, answer);
        assertEquals("hello", answer.result().getJSONObject(id).getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals(id, lastCall("conversation.get").getJSONArray("ids").getString(0));

        // Empty message text throws InvalidParameterException before sending. Only create, message
        // and get are recorded, three calls in all.
        try {
            conversation.message(id, "", null, answer);
            fail("empty text accepted");
        } catch (InvalidParameterException expected) {
            assertEquals(3, mServer.calls.size());
        }

        // Every other conversation call is answered, from the conversation it names.
        String messageId = message.getString("messageID");
        JSONObject meta = new JSONObject().put("edited", true);
        // Each ask only needs a success answer. Their effects are checked all at once through
        // listAll.
        ask(a -> conversation.join(id, null, a));
        ask(a -> conversation.subscribe(id, null, a));
        ask(a -> conversation.like(id, null, a));
        ask(a -> conversation.unlike(id, null, a));
        ask(a -> conversation.markRead(id, null, a));
        ask(a -> conversation.likeMessage(id, messageId, null, a));
        ask(a -> conversation.unlikeMessage(id, messageId, null, a));
        ask(a -> conversation.showMessage(id, messageId, null, a));
        ask(a -> conversation.hideMessage(id, messageId, null, a));
        ask(a -> conversation.editMessage(id, messageId, meta, null, true, a));
        JSONObject mine = ((JSONObject) ask(a -> conversation.listAll(null, a))).getJSONObject(id);
        JSONObject edited = mine.getJSONArray("messages").getJSONObject(0);
        // Expected result after the calls above: markRead puts user 1 in readBy, like then unlike
        // leaves the conversation and the message likes empty, hideMessage after showMessage
        // leaves hidden true, and editMessage stores the new meta.
        assertEquals("[\"1\"] [] [] true {\"edited\":true}", mine.get("readBy") + " " + mine.get("likes") + " " + edited.get("likes")
                + " " + edited.get("hidden") + " " + edited.get("meta"));
        ask(a -> conversation.unsubscribe(id, null, a));
        // After unsubscribing, listAll is expected to return an empty object.
        assertEquals(0, ((JSONObject) ask(a -> conversation.listAll(null, a))).length());
        // The listener is set through a static method, so queued calls report to it instead of a
        // per-call listener. The queued MESSAGES call is expected to return the conversation's
        // messages.
        Conversation.setListener(answer);
        conversation.queue(Conversation.MESSAGES, new JSONObject().put("id", id));
        assertEquals("hello", answer.result().getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    /** Handler that keeps its answers (nulls included). */
    static class Handler<T> implements Experiment$ExperimentHandler<T> {
        final BlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<Object[]>();

        @Override
        public void onResponse(T response) {
            mAnswers.add(new Object[] { response });
        }

        @SuppressWarnings("unchecked")
        T next() throws InterruptedException {
            Object[] answer = mAnswers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return (T) answer[0];
        }
    }

    @Test
    public void experimentsAnswerVariantsOrDefaults() throws Exception {
        actAs("1");
        // Two experiments are stored on the server with a count and a date each. The color variant
        // is then expected to lie between 1 and 3, the count given here.
        mServer.putExperiment("color", 3, "2026-01-01");
        mServer.putExperiment("size", 2, "2026-02-01");
        // init must run before get, getDate, exists or getMulti. setUp's reset makes it run again
        // in every test.
        Experiment.INSTANCE.init(mContext, ANON);

        Handler<Integer> variant = new Handler<Integer>();
        Experiment.INSTANCE.get("color", 1, variant);
        int color = variant.next();
        assertTrue(color >= 1 && color <= 3);
        JSONObject sent = lastCall("Experiment.get");
        // The request is expected to carry exactly four arguments: clientId, zid, the name and the
        // version.
        assertEquals(4, sent.length());
        assertEquals("3 1 color 1", sent.getString("clientId") + " " + sent.getString("zid") + " "
                + sent.getString("experimentName") + " " + sent.getString("experimentVer"));
        Handler<String> date = new Handler<String>();
        Experiment.INSTANCE.getDate("color", "1", date);
        assertEquals("2026-01-01", date.next());
        Handler<Boolean> exists = new Handler<Boolean>();
        Experiment.INSTANCE.exists("size", exists);
        assertTrue(exists.next());
        // An experiment the server does not hold answers false, not an error.
        Experiment.INSTANCE.exists("shape", exists);
        assertFalse(exists.next());
        // Asks for "size" without a version and "color" at version 1. The first entry sent is
        // expected to be color, and color is expected to keep the variant from the single get.
        Experiment$MultiExpModel multi = new Experiment$MultiExpModel("3");
        multi.addExperiment("size");
        multi.addExperiment("color", 1);
        multi.setZid("1");
        Handler<Map<String, Integer>> variants = new Handler<Map<String, Integer>>();
        Experiment.INSTANCE.getMulti(multi, variants);
        assertEquals(color, (int) variants.next().get("color"));
        assertEquals("color", lastCall("Experiment.getMulti").getJSONArray("experiments").getJSONObject(0).getString("experimentName"));

        // When a single get fails, the handler is expected to receive variant 0. When getMulti
        // fails, it is expected to receive null.
        mServer.failNext("Experiment.get", "core.unavailable", "down");
        Experiment.INSTANCE.get("color", 1, variant);
        assertEquals(0, (int) variant.next());
        mServer.failNext("Experiment.getMulti", "core.unavailable", "down");
        Experiment.INSTANCE.getMulti(multi, variants);
        assertNull(variants.next());
    }

    @Test
    public void trackingLogsInstallOnceAndBatchesQueuedCalls() throws Exception {
        actAs("1");
        // Each answer is recorded as one string: the method and its data, or the method, "error",
        // the code and the message.
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        Track.TrackListener listener = new Track.TrackListener() {
            @Override
            public void onError(String method, int errorCode, String errorMessage) {
                heard.add(method + " error " + errorCode + " " + errorMessage);
            }

            @Override
            public void onSuccess(String method, String data) {
                heard.add(method + " " + data);
            }
        };
        Track track = Track.getSharedInstance(mContext, "1", ANON);
        track.setTrackListener(listener);
        track.logInstall("organic", null);
        assertEquals("track.logInstall true", heard.poll(10, TimeUnit.SECONDS));
        track.logInstall("organic", null);

        // The request count before the two log calls. The test expects them to go out together in
        // one request.
        int requests = mServer.requestCount.get();
        // Only logCount is made to fail, so the same request answers logVisit with success and
        // logCount with error 0 and the message "down".
        mServer.failNext("track.logCount", "core.unavailable", "down");
        track.logVisit(null);
        track.logCount("coins", null);
        List<String> answers = Arrays.asList(heard.poll(10, TimeUnit.SECONDS), heard.poll(10, TimeUnit.SECONDS));
        assertEquals("track.logVisit true", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).startsWith("track.logCount error 0 ") && answers.get(1).contains("down"));
        assertEquals(requests + 1, mServer.requestCount.get());
        assertEquals("coins", lastCall("track.logCount").getString("counter"));

        // The answer is reported under "track.buildSendkey" with a lowercase k, and its data
        // starts with "sk".
        track.buildSendKey("email", null, listener);
        assertTrue(heard.poll(10, TimeUnit.SECONDS).startsWith("track.buildSendkey sk"));
        assertEquals(1, Collections.frequency(methods(), "track.logInstall"));
        assertEquals("1", lastCall("track.logVisit").getString("zid"));
    }

    /**
     * Copies the recorded method names under the list's lock, so counting them cannot meet a call
     * being added.
     */
    private List<String> methods() {
        List<String> methods = new ArrayList<String>();
        synchronized (mServer.calls) {
            for (JSONObject call : mServer.calls) {
                methods.add(call.optString("m"));
            }
        }
        return methods;
    }

    /** Push listener that keeps its answers. */
    static class PushAnswer<T> implements PushNotification.PushNotificationResponseListener<T> {
        final BlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<Object[]>();

        @Override
        public void onError(String message) {
            mAnswers.add(new Object[] { "error", message });
        }

        @Override
        public void onSuccess(T result) {
            mAnswers.add(new Object[] { result });
        }

        @SuppressWarnings("unchecked")
        T result() throws InterruptedException {
            Object[] answer = mAnswers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            assertEquals("error: " + Arrays.toString(answer), 1, answer.length);
            return (T) answer[0];
        }
    }

    @Test
    public void pushApiKeepsContactsAndSends() throws Exception {
        actAs("1");
        PushNotification push = PushNotification.getSharedInstance(mContext, ANON);
        PushAnswer<Boolean> done = new PushAnswer<Boolean>();
        // Adding the contact token is expected to send transport "gcm".
        push.addToContactList("tok1", "ud1", APP, null, done);
        assertTrue(done.result());
        assertEquals("gcm", lastCall("pushNotification.addToContactList").getString("transport"));

        PushAnswer<String> sent = new PushAnswer<String>();
        // Sending to zid 2 is expected to answer an id starting with "push" and to address the
        // receiver under network id "24".
        push.send(5, "2", ANON, new JSONObject().put("alert", "hi"), sent);
        assertTrue(sent.result().startsWith("push"));
        assertEquals("24", lastCall("pushNotification.send").getJSONObject("receiver").getString("snid"));

        // After the token is removed, the contact list is expected to be empty.
        push.removeFromContactList("tok1", null, done);
        assertTrue(done.result());
        PushAnswer<JSONObject> contacts = new PushAnswer<JSONObject>();
        push.getContactList(null, contacts);
        assertEquals(0, contacts.result().getJSONArray("contacts").length());
    }

    /** Makes a JNI listener as the engine does, through its private constructor, and sets its pointers. */
    @SuppressWarnings("unchecked")
    private static <T> T engineListener(String name) throws Exception {
        // The class is loaded by name from the API package and built through its no-argument
        // constructor, which is private.
        Constructor<?> constructor = Class.forName("com.meldelix.api." + name).getDeclaredConstructor();
        constructor.setAccessible(true);
        Object listener = constructor.newInstance();
        // Gives the two pointer fields the values 11 and 12, in that order. engineHeard expects
        // them back as the first two arguments, which shows the reply went to the listener these
        // tests built.
        long pointer = 11;
        for (String pointerName : Arrays.asList("mCallbackFunctionPointer", "mCallbackContextPointer")) {
            Field field = listener.getClass().getDeclaredField(pointerName);
            field.setAccessible(true);
            field.set(listener, pointer++);
        }
        return (T) listener;
    }

    /** Calls one of the private overloads the engine calls. */
    private static void engineCall(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Finds the method by its exact parameter types, so the String[] or String overload is
        // chosen, not the JSON one with the same name. An exception thrown inside the call arrives
        // wrapped in InvocationTargetException.
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(target, args);
    }

    /**
     * The arguments of the next notifyOnComplete the engine stand-in got from the listener, which
     * hands back the pointers engineListener set.
     */
    private static Object[] engineHeard(String listener) throws InterruptedException {
        // Takes the next notifyOnComplete that EngineCalls recorded for this listener class,
        // waiting with the timeout given here. Null means none was recorded in time.
        Object[] args = EngineCalls.take(listener + ".notifyOnComplete", 10000);
        assertNotNull(listener + " told the engine nothing", args);
        // The pointers come back boxed as Long, so they are compared with 11L and 12L.
        assertEquals(Arrays.asList(11L, 12L), Arrays.asList(args[0], args[1]));
        return args;
    }

    /**
     * The engine calls the API with its JNI listeners (through the String overloads where they
     * stand): the answer reaches its native notifyOnComplete as JSON text holding the data, an
     * error with its code.
     */
    @Test
    public void jniListenersHandTheAnswerToTheEngine() throws Exception {
        // Clears calls that EngineCalls recorded earlier, so each engineHeard here reads only this
        // test's notifications.
        EngineCalls.clear();
        actAs("1");
        // Users 1 and 2 become friends through the plain listener first, so the JNI friend list
        // below has an entry.
        Answer<Map<String, Boolean>> status = new Answer<Map<String, Boolean>>();
        Friends.getSharedInstance(mContext).add(ANON, "1", new JSONArray().put("2"), status);
        status.result();
        actAs("2");
        Friends.getSharedInstance(mContext).confirm(ANON, "2", new JSONArray().put("1"), status);
        status.result();
        Friends.getSharedInstance(mContext).getList(ANON, engineListener("Friends$FriendsJNIListener"));
        Object[] heard = engineHeard("Friends$FriendsJNIListener");
        // For the friend list the arguments are the pointers, the data as JSON text and the error
        // code; a success gives code 0.
        assertEquals(0, heard[3]);
        assertEquals("1", new JSONArray((String) heard[2]).getJSONObject(0).getString("zid"));

        // The String[] overload of add is called as the engine calls it. Zid 3 is expected back as
        // the first entry of the JSON text.
        engineCall(Neighbors.getSharedInstance(mContext), "add", new Class<?>[] { SNID.class, String[].class,
                SocialResponseListener.class }, ANON, new String[] { "3" }, engineListener("Neighbors$NeighborsJNIListener"));
        heard = engineHeard("Neighbors$NeighborsJNIListener");
        assertEquals("3", new JSONArray((String) heard[2]).getJSONObject(0).getString("zid"));

        mServer.putSnFriend("2", new JSONObject().put("snUid", "1:500").put("name", "Sam").put("appUser", true).put("zid", "5"));
        // This overload takes the fields as a String[], where the other overload takes a
        // JSONArray. The app-using friend is expected with its zid, the network uid without prefix
        // and the name.
        engineCall(ExternalSn.getSharedInstance(mContext), "getAppUsingFriendList", new Class<?>[] { SNID.class,
                String[].class, int.class, int.class, SocialResponseListener.class }, ANON, new String[] { "snUid", "name" },
                0, 0, engineListener("ExternalSn$ExternalSnJNIListener"));
        JSONObject external = new JSONArray((String) engineHeard("ExternalSn$ExternalSnJNIListener")[2]).getJSONObject(0);
        assertEquals("5", external.getString("zid"));
        assertEquals("500", external.getString("snUid"));
        assertEquals("Sam", external.getString("name"));

        Leaderboard leaderboard = Leaderboard.getSharedInstance(mContext);
        Class<?>[] createTypes = { String.class, String.class, SocialResponseListener.class };
        // The leaderboard settings are passed as JSON text, and the engine gets the created board
        // back as JSON text.
        engineCall(leaderboard, "create", createTypes, "weekly", "{\"period\":\"week\"}",
                engineListener("Leaderboard$LeaderboardJNIListener"));
        assertEquals("week", new JSONObject((String) engineHeard("Leaderboard$LeaderboardJNIListener")[2]).getString("period"));
        // Asking for a board that does not exist is expected to give null data, a positive error
        // code and a message.
        engineCall(leaderboard, "getList", new Class<?>[] { String.class, String.class, String.class,
                SocialResponseListener.class }, "missing", "top", null, engineListener("Leaderboard$LeaderboardJNIListener"));
        heard = engineHeard("Leaderboard$LeaderboardJNIListener");
        assertNull(heard[2]);
        assertTrue("error code " + heard[3], (Integer) heard[3] > 0);
        assertNotNull(heard[4]);

        // Match takes its JNI listener through the same setOptedIn used in leaderboardAndMatch;
        // the data is the opt-in object with code 0.
        Match.getSharedInstance(mContext).setOptedIn(true, engineListener("Match$MatchJNIListener"));
        heard = engineHeard("Match$MatchJNIListener");
        assertTrue(new JSONObject((String) heard[2]).getBoolean("optedIn"));
        assertEquals(0, heard[3]);
    }

    /**
     * The engine's Track listener hears the queued log calls and the immediate ones, answers and
     * errors alike, through its native notifyOnComplete.
     */
    @Test
    public void trackCallsFromTheEngineReachItsListener() throws Exception {
        EngineCalls.clear();
        actAs("1");
        // The JNI listener is set as the Track listener. Each answer then reaches notifyOnComplete
        // with the pointers, the method, the data, the code and the message.
        Track track = Track.getSharedInstance(mContext, "1", ANON);
        Track.TrackListener listener = engineListener("Track$TrackJNIListener");
        track.setTrackListener(listener);
        // The target zids are passed as String[] and the extra fields as JSON text. The request is
        // expected to carry kingdom and the target list as targetZidList.
        engineCall(track, "logSocial", new Class<?>[] { String.class, String[].class, String.class }, "like",
                new String[] { "2" }, "{\"kingdom\":\"k1\"}");
        Object[] heard = engineHeard("Track$TrackJNIListener");
        // A success is expected to notify with data "true", code 0 and a null message.
        assertEquals(Arrays.asList(11L, 12L, "track.logSocial", "true", 0, null), Arrays.asList(heard));
        JSONObject sent = lastCall("track.logSocial");
        assertEquals("k1", sent.getString("kingdom"));
        assertEquals("2", sent.getJSONArray("targetZidList").getString(0));

        // When buildSendKey fails, the data is expected to be null and the message to contain the
        // server's text.
        mServer.failNext("track.buildSendkey", "core.unavailable", "down");
        engineCall(track, "buildSendKey", new Class<?>[] { String.class, String.class, Track.TrackListener.class },
                "email", null, listener);
        heard = engineHeard("Track$TrackJNIListener");
        // The method is reported as "track.buildSendkey", with a lowercase k.
        assertEquals("track.buildSendkey", heard[2]);
        assertNull(heard[3]);
        assertTrue(String.valueOf(heard[5]), String.valueOf(heard[5]).contains("down"));
    }
}

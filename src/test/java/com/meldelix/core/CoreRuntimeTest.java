/*
 * Robolectric tests of the core runtime after the Game has started: user sessions kept in
 * preferences and read back on the next launch, a client id taken from screen size or from a
 * stored value, simple HTTP requests and a queued retry through ConnectionManager, and the
 * engine's HTTP paths that report to native callbacks recorded by EngineCalls. Static singletons
 * are cleared by reflection before and after each test, so state comes only from preferences. A
 * JDK HttpServer on a free loopback port logs each request and answers with per-path status codes
 * that the assertions depend on.
 */
package com.meldelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import biz.eatsleepplay.toonrunner.Game;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.jni.Client;
import com.meldelix.core.net.jni.Request;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.RequestManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpDeleteRequest;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.core.net.request.simple.HttpPutRequest;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.MeldelixWFNSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.EngineCalls;

/**
 * The core runtime from the Game start: stored sessions, the client id, HTTP requests through the
 * ConnectionManager and the engine's HTTP transport.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRuntimeTest {
    private ActivityController<Game> mGame;
    private HttpServer mServer;
    /** "METHOD /path?query body" of each request the local server got. */
    private final List<String> mServerLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts hits on /flaky; the first hit gets 503 and every later one gets 200.
     */
    private int mFlakyHits = 0;

    @Before
    public void setUp() throws Exception {
        // Static instances would otherwise carry over between tests in the same process.
        resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        if (mGame != null) {
            mGame.destroy();
        }
        if (mServer != null) {
            // A delay lets an exchange in progress finish: with none, a connection accepted
            // while stopping could stay open and unanswered.
            mServer.stop(1);
        }
        // Cleared again so the next test class does not inherit this test's instances.
        resetSingletons();
    }

    /**
     * Nulling these two static fields makes the next lookup rebuild from preferences; the field
     * names have to match the classes exactly.
     */
    private static void resetSingletons() throws Exception {
        setStatic(UserSessionManager.class, "mUserSessionManager", null);
        setStatic(ClientIdUtil.class, "mClientId", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private Context startGame() {
        // Destroys any earlier activity first, so two Game instances never run at once.
        if (mGame != null) {
            mGame.destroy();
        }
        mGame = Robolectric.buildActivity(Game.class).setup();
        // The application context is returned because it stays valid across the activity's destroy
        // and rebuild.
        return mGame.get().getApplicationContext();
    }

    /** Local server: 404 on /missing, 503 then 200 on /flaky, else 200 echoing the request. */
    private String startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Log line format is method, URI with query, then body; an empty body leaves a
                // trailing space, e.g. "GET /scores?level=3 ".
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(readAll(exchange.getRequestBody()), "UTF-8");
                mServerLog.add(request);
                String path = exchange.getRequestURI().getPath();
                int status = 200;
                String body = request;
                if (path.equals("/missing")) {
                    status = 404;
                    body = "no such thing";
                } else if (path.equals("/flaky") && mFlakyHits++ == 0) {
                    status = 503;
                    body = "busy";
                }
                byte[] bytes = body.getBytes("UTF-8");
                // The length is the body's byte count, so the response is sent with a fixed
                // length.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the body stream completes the exchange.
                out.close();
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Records what the request's listener is told. */
    static class Result implements ResponseListener<byte[]> {
        /**
         * Either callback counts it down, so await returns after whichever arrives first.
         */
        final CountDownLatch mDone = new CountDownLatch(1);
        volatile boolean mSuccess;
        volatile int mCode;
        volatile String mBody;

        @Override
        public void onSuccess(int code, byte[] response) {
            mSuccess = true;
            mCode = code;
            // Decoded with the platform default charset, which matches the ASCII bodies these
            // tests send.
            mBody = new String(response);
            mDone.countDown();
        }

        @Override
        public void onError(int code, String errorMessage, byte[] response) {
            mCode = code;
            // An error can arrive with no response bytes, leaving mBody null.
            mBody = response == null ? null : new String(response);
            mDone.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test if neither callback ran within 20 seconds.
            assertTrue("listener was not called", mDone.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void sessionsAreRestoredFromPreferencesOnNextLaunch() throws Exception {
        Context context = startGame();
        UserSessionManager sessions = UserSessionManager.getInitializedInstance();
        assertNotNull("Game creates the session store", sessions);
        // Three session kinds are stored with distinct ids, tokens and expiries, so each field can
        // be traced back after the reload.
        assertTrue(sessions.addSession(SNID.Facebook, new FacebookUserSession("z1", "app", "fb-user", "fb-token", 1234L)));
        assertTrue(sessions.addSession(SNID.Anonymous, new AnonUserSession("z2", "app", "anon-user", "secret", "anon-token", "5678")));
        assertTrue(sessions.addSession(SNID.MeldelixWFN, new MeldelixWFNSession("z3", "app", "wfn-user", "wfn-token", 9012L)));

        // The next launch reads the store again from its preferences.
        resetSingletons();
        // With the singletons cleared, this start rebuilds the session store from preferences
        // alone.
        context = startGame();
        UserSessionManager restored = UserSessionManager.getInitializedInstance();
        // A new instance proves the sessions came from storage, not from memory.
        assertNotSame(sessions, restored);
        FacebookUserSession facebook = (FacebookUserSession) restored.getSession(SNID.Facebook);
        assertEquals("z1", facebook.mZid);
        assertEquals("fb-token", facebook.mToken);
        assertEquals(1234L, facebook.mAccessTokenExpires);
        assertEquals(SNID.Facebook, facebook.mSnId);
        Map<String, Object> anonymous = restored.getSession(SNID.Anonymous).getSessionMap();
        assertEquals("secret", anonymous.get(AnonUserSession.PASSWORD_KEY));
        // The anonymous session's expiry, given as the string "5678", comes back as the long 5678.
        assertEquals(5678L, anonymous.get("expires"));
        MeldelixWFNSession wfn = (MeldelixWFNSession) restored.getSession(SNID.MeldelixWFN);
        assertEquals("wfn-token", wfn.getDapiToken());
        assertEquals(9012L, wfn.getDapiTokenExpiration());
        assertFalse(restored.hasSession(SNID.GooglePlay));

        // The native engine reads a session in its stored form.
        Method getSessionNative = UserSessionManager.class.getDeclaredMethod("getSessionNative", Context.class, SNID.class);
        getSessionNative.setAccessible(true);
        // getSessionNative is private and static, so it is invoked with a null receiver; it
        // returns the session as a JSON string.
        JSONObject stored = new JSONObject((String) getSessionNative.invoke(null, context, SNID.Facebook));
        assertEquals("fb-user", stored.getString("user_id"));
        assertEquals("fb-token", stored.getString("access_token"));

        assertTrue(restored.deleteSession(SNID.Anonymous));
        assertFalse(restored.hasSession(SNID.Anonymous));
        // After the delete and another reset, getInstance reads preferences directly: the deletion
        // persisted, and the other sessions are still there.
        resetSingletons();
        UserSessionManager afterDelete = UserSessionManager.getInstance(context);
        assertFalse(afterDelete.hasSession(SNID.Anonymous));
        assertTrue(afterDelete.hasSession(SNID.MeldelixWFN));
    }

    @Test
    public void clientIdIsPhoneTabletOrStored() throws Exception {
        Context context = startGame();
        // The default phone-sized configuration gives client id "3".
        assertEquals("3", ClientIdUtil.getClientId(context));

        // getClientId caches in mClientId, so the cache is cleared before the screen-size change
        // can show.
        setStatic(ClientIdUtil.class, "mClientId", null);
        // "+large" adds a large-screen qualifier, which switches the id to "13".
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals("13", ClientIdUtil.getClientId(context));

        ClientIdUtil.setClientId(context, "7");
        // The cache is cleared again so the stored "7" is read back from storage rather than from
        // memory.
        setStatic(ClientIdUtil.class, "mClientId", null);
        assertEquals("stored value wins on the next lookup", "7", ClientIdUtil.getClientId(context));
    }

    @Test
    public void simpleRequestsReachServerAndListener() throws Exception {
        startGame();
        String url = startServer();
        Map<String, String> params = new HashMap<String, String>();
        // The params become the query string, which the server echoes as ?level=3.
        params.put("level", "3");
        Result get = new Result();
        Result post = new Result();
        Result put = new Result();
        Result delete = new Result();
        Result missing = new Result();
        ConnectionManager.INSTANCE.executeRequest(new HttpGetRequest(url + "/scores", new HashMap<String, String>(), params, get), null);
        ConnectionManager.INSTANCE.executeRequest(new HttpPostRequest(url + "/scores", "{\"score\":10}".getBytes(), post), null);
        ConnectionManager.INSTANCE.executeRequest(new HttpPutRequest(url + "/profile", "name=ann".getBytes(), put), null);
        ConnectionManager.INSTANCE.executeRequest(new HttpDeleteRequest(url + "/scores/1", delete), null);
        ConnectionManager.INSTANCE.executeRequest(new HttpPostRequest(url + "/missing", "x".getBytes(), missing), null);

        // The server echoes its log line as the body; GET and DELETE send no body, so their echoes
        // end in a space.
        assertEquals("GET /scores?level=3 ", get.await().mBody);
        assertEquals("POST /scores {\"score\":10}", post.await().mBody);
        assertEquals("PUT /profile name=ann", put.await().mBody);
        assertEquals("DELETE /scores/1 ", delete.await().mBody);
        // The four good requests all reach onSuccess with 200, while /missing reaches onError with
        // 404 and the server's body.
        for (Result result : new Result[] { get, post, put, delete }) {
            assertTrue(result.mSuccess);
            assertEquals(200, result.mCode);
        }
        missing.await();
        assertFalse(missing.mSuccess);
        assertEquals(404, missing.mCode);
        assertEquals("no such thing", missing.mBody);
    }

    @Test
    public void queuedRequestIsRetriedThenSent() throws Exception {
        startGame();
        String url = startServer();
        Result flaky = new Result();
        Result missing = new Result();
        // Both requests go through the queue with retry, unlike executeRequest above.
        ConnectionManager.INSTANCE.queueAndRetry(new HttpPostRequest(url + "/flaky", "event".getBytes(), flaky));
        ConnectionManager.INSTANCE.queueAndRetry(new HttpPostRequest(url + "/missing", "event".getBytes(), missing));

        flaky.await();
        assertTrue("503 is retried, then the request goes through", flaky.mSuccess);
        assertEquals(200, flaky.mCode);
        assertEquals("POST /flaky event", flaky.mBody);
        // Exactly two hits: the 503 and the retry that succeeded.
        assertEquals(2, mFlakyHits);
        missing.await();
        assertFalse(missing.mSuccess);
        assertEquals(404, missing.mCode);
        // Counts exact log entries; one entry shows the 404 was not sent again.
        assertEquals("a 4xx is not retried", 1, Collections.frequency(mServerLog, "POST /missing event"));
    }

    @Test
    public void engineTransportReachesItsNativeCallbacks() throws Exception {
        Context context = startGame();
        String url = startServer();
        EngineCalls.clear();
        // As the engine calls them: the response arrives at the engine's native callback.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // 42 is the engine's request id; the native callback receives it back as its first
        // argument, then the status and the body bytes.
        RequestManager.submit(42L, url + "/engine", "POST", headers, "{\"run\":1}");
        // take returns null if no such call arrived within its wait, which the next assertion
        // reports.
        Object[] completed = EngineCalls.take("RequestManager.nativeOnHttpRequestComplete", 20000);
        assertNotNull("the engine heard nothing", completed);
        assertEquals(42L, completed[0]);
        assertEquals(200, completed[1]);
        assertEquals("POST /engine {\"run\":1}", new String((byte[]) completed[2], "UTF-8"));

        Client client = new Client(context, url);
        // The request path is resolved against the Client's base URL, so /missing gets the 404
        // answer.
        Request request = client.generateRequest(BaseRequest.Type.GET, "/missing");
        // The callback id 7 comes back as the first argument of the native completion callback.
        request.setCallback(7L);
        client.addRequestToQueue(request);
        completed = EngineCalls.take("Request.nativeHttpRequestCompleteCallback", 20000);
        assertNotNull("the engine heard nothing", completed);
        assertEquals(7L, completed[0]);
        assertEquals(404, completed[1]);
        assertEquals("no such thing", new String((byte[]) completed[2], "UTF-8"));
        assertEquals(13, completed[3]);
    }
}

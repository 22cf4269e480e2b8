/*
 * Runs the push path end to end under Robolectric. Each test starts from cleared singletons, a
 * local DapiServer that DAPIRequest is pointed at, a running Game activity and an anonymous
 * session. Push is started either through Game's private startPush or directly through
 * PushNotificationManager. The tests then act as the transport: they broadcast REGISTRATION or
 * RECEIVE intents and run each C2DMService the host was asked to start. The service and the
 * manager answer from other threads, so helpers poll with 20 ms sleeps, for up to about ten
 * seconds, for started services, recorded server calls, stored preferences and listener answers.
 */
package com.meldelix.sdk.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.meldelix.api.PushNotification;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.UuidManager;
import com.meldelix.looney.R;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.sdk.push.c2dm.C2DMService;
import com.meldelix.sdk.push.jni.PushJNIResponseListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import biz.eatsleepplay.toonrunner.Game;
import standin.DapiServer;
import standin.EngineCalls;

/**
 * Push through the host: Game starts it once a session exists; the transport's broadcasts reach
 * ADMBroadcastReceiver, which hands them to C2DMService; the token and permissions go to the DAPI
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * App id the session is created with and the server user is added under.
     */
    private static final String APP = "app1";
    /**
     * Actions the tests broadcast as the transport would: a registration result and an incoming
     * message.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private ActivityController<Game> mGame;
    private Application mContext;
    private DapiServer mServer;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        // PushNotificationManager.INSTANCE and the session manager are static, so a client or
        // listener left by an earlier test would otherwise survive into this activity.
        resetSingletons();
        mServer = new DapiServer();
        // Set before the activity is built, so requests Game makes while starting up already go to
        // the local server.
        DAPIRequest.setUrlOverride(mServer.getUrl());
        // setup() takes the activity through create, start and resume before any session is added.
        mGame = Robolectric.buildActivity(Game.class).setup();
        mContext = (Application) mGame.get().getApplicationContext();
        mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // The fifth argument is what the server's addUser returns for user "1" of app1; later
        // addToContactList calls report zid "1" for this session.
        UserSessionManager.getInstance(mContext).addSession(SNID.Anonymous,
                new AnonUserSession("1", APP, "1", "pw", mServer.addUser(APP, "1", "Ann"), "3600"));
    }

    @After
    public void tearDown() throws Exception {
        // Destroy the activity first so nothing it still runs reaches a stopped server. Then clear
        // the override and the singletons so the next test starts empty.
        mGame.destroy();
        mServer.stop();
        DAPIRequest.setUrlOverride(null);
        resetSingletons();
    }

    /** The push manager, its API client and the session store keep the first test's state. */
    private static void resetSingletons() throws Exception {
        // The field names must match PushNotificationManager's own; a renamed field throws
        // NoSuchFieldException here and fails every test in setUp.
        PushNotificationManager push = PushNotificationManager.INSTANCE;
        for (String name : Arrays.asList("mClient", "mNotificationListener", "mSelectedListener", "mRegisterResponseListener")) {
            set(PushNotificationManager.class, push, name, null);
        }
        set(PushNotificationManager.class, push, "mIsInitialized", false);
        set(PushNotification.class, null, "mPushNotification", null);
        set(UserSessionManager.class, null, "mUserSessionManager", null);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones. A null
     * target is used for static fields.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Listener that keeps its answers: {result} or {"error", message}. */
    static class Answer<T> implements PushResponseListener<T> {
        /**
         * Unbounded queue. A success is stored as a one-element array and an error as a
         * two-element array, so result() tells them apart by length.
         */
        final BlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<Object[]>();

        @Override
        public void onError(String message) {
            mAnswers.add(new Object[] { "error", message });
        }

        @Override
        public void onSuccess(T result) {
            mAnswers.add(new Object[] { result });
        }

        Object[] next() throws InterruptedException {
            // Waits up to ten seconds; if nothing arrives, poll gives null and the assertion fails
            // with "no answer".
            Object[] answer = mAnswers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }

        @SuppressWarnings("unchecked")
        T result() throws InterruptedException {
            Object[] answer = next();
            // An error answer has length 2 and fails here with its message in the assertion text.
            // A null success still has length 1 and passes.
            assertEquals("error: " + Arrays.toString(answer), 1, answer.length);
            return (T) answer[0];
        }
    }

    /** The next service the host was asked to start, or null. */
    private Intent nextStartedService() {
        // Idling the main looper first lets pending broadcasts and posted work run.
        // getNextStartedService consumes the intent it returns, so each call yields a later one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mContext).getNextStartedService();
    }

    /** The next service started must be C2DMService; the host runs it. */
    private void runC2DMService() {
        Intent started = nextStartedService();
        assertNotNull("no service started", started);
        assertEquals(C2DMService.class.getName(), started.getComponent().getClassName());
        // Runs the service with the exact intent the host got: create, then startCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(C2DMService.class, started).create().startCommand(0, 1);
    }

    /** The transport's broadcast reaches ADMBroadcastReceiver, which starts C2DMService. */
    private void broadcast(Intent intent) {
        // The intent gets the app's package name as its category before it is sent. Then the
        // service the receiver asked for is run at once.
        mContext.sendBroadcast(intent.addCategory(mContext.getPackageName()));
        runC2DMService();
    }

    /** The next service started is a registration request to the transport for sender. */
    private void assertRegisterRequested(String sender) throws InterruptedException {
        // The service asks from its own thread
        Intent register = nextStartedService();
        // At most 500 tries of 20 ms, so about ten seconds, for the service's thread to ask.
        for (int i = 0; i < 500 && register == null; i++) {
            Thread.sleep(20);
            register = nextStartedService();
        }
        assertNotNull("no registration requested", register);
        // The request must target the transport package, name the sender and carry a PendingIntent
        // under "app".
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals(sender, register.getStringExtra("sender"));
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
    }

    /** The stand-in's pushNotification calls of one method, in order. */
    private List<JSONObject> calls(String method) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // The server's threads append to calls while the test reads them, so reading holds the
        // same lock. Each call keeps its method under "m" and its args under "al".
        synchronized (mServer.calls) {
            for (JSONObject call : mServer.calls) {
                if (call.optString("m").equals(method)) {
                    found.add(call.optJSONObject("al"));
                }
            }
        }
        return found;
    }

    private List<JSONObject> awaitCalls(String method, int count) throws InterruptedException {
        // Returns as soon as count calls are seen, or after about ten seconds with whatever there
        // is; callers assert the size.
        for (int i = 0; i < 500 && calls(method).size() < count; i++) {
            Thread.sleep(20);
        }
        return calls(method);
    }

    /** Game starts push for the anonymous session. */
    private void startPush() throws Exception {
        // startPush is private on Game, so it is called by reflection; anything it throws arrives
        // wrapped in InvocationTargetException.
        Method startPush = Game.class.getDeclaredMethod("startPush", SNID.class);
        startPush.setAccessible(true);
        startPush.invoke(mGame.get(), SNID.Anonymous);
    }

    @Test
    public void gameRegistersTheDeviceAndSendsItsTokenOnce() throws Exception {
        startPush();
        // The registration request must name the sender id from the app's resources, and that id
        // is sent as appId.
        String sender = mContext.getString(R.string.push_sender_id);
        assertRegisterRequested(sender);

        // A registration_id in the REGISTRATION broadcast is stored and sent to the server with
        // this device's UUID.
        broadcast(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
        List<JSONObject> sent = awaitCalls("pushNotification.addToContactList", 1);
        assertEquals(1, sent.size());
        JSONObject contact = sent.get(0).getJSONObject("contact");
        assertEquals("reg-1", contact.getString("token"));
        assertEquals(UuidManager.getUuid(mContext), contact.getString("udId"));
        assertEquals(sender, contact.getString("appId"));
        assertEquals("gcm", sent.get(0).getString("transport"));
        assertEquals("1", sent.get(0).getString("zid"));
        assertEquals("reg-1", C2DMRegistration.getRegistrationId(mContext));

        // The next start reuses the stored registration id and, the token being sent, sends nothing
        for (int i = 0; i < 500 && !"reg-1".equals(mContext.getSharedPreferences("com.meldelix.sdk.push", 0).getString("smac_c2dm_reg_id", "")); i++) {
            Thread.sleep(20);
        }
        // The registration id is stored by now, so this start asks the transport for nothing, and
        // no second contact call is made.
        startPush();
        assertNull(nextStartedService());
        assertEquals(1, calls("pushNotification.addToContactList").size());
    }

    @Test
    public void registrationErrorsAreReportedAndRetriedAfterTheBackoff() throws Exception {
        PushNotificationManager push = PushNotificationManager.INSTANCE;
        // init is done by hand here because this test drives the manager without Game's startPush.
        push.init(mContext, SNID.Anonymous);
        Answer<String> registered = new Answer<String>();
        push.registerForPushNotifications("sender-1", true, registered);
        assertRegisterRequested("sender-1");

        // A transport that is not available: reported, retried after the backoff, which doubles
        broadcast(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // Error answers are {"error", message}, so element 1 is the transport's error text.
        assertEquals("SERVICE_NOT_AVAILABLE", registered.next()[1]);
        for (int i = 0; i < 500 && C2DMRegistration.getBackoff(mContext) != 60000; i++) {
            Thread.sleep(20);
        }
        assertEquals(60000, C2DMRegistration.getBackoff(mContext));
        ScheduledAlarm retry = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, retry.type);
        // The alarm is set 30000 ms ahead while the stored backoff already reads 60000. The retry
        // uses the current backoff and stores the doubled value for the next failure.
        // Robolectric's clock does not move on its own, so elapsedRealtime is the same as when the
        // alarm was set.
        assertEquals(SystemClock.elapsedRealtime() + 30000, retry.triggerAtTime);
        // Firing the alarm sends its PendingIntent, which starts C2DMService; running it asks the
        // transport to register again.
        mAlarms.fireAlarm(retry);
        runC2DMService();
        assertRegisterRequested("sender-1");

        // The id the retry gets reaches the listener; an unregistration clears it
        broadcast(new Intent(REGISTRATION).putExtra("registration_id", "reg-2"));
        // The listener given to registerForPushNotifications is still held, so the retry's id
        // reaches it as a success.
        assertEquals("reg-2", registered.result());
        assertEquals("reg-2", push.getRegistrationId());
        broadcast(new Intent(REGISTRATION).putExtra("unregistered", "sender-1"));
        // Waits for the unregistration to clear the stored id; getRegistrationId then gives an
        // empty string, not null.
        for (int i = 0; i < 500 && !push.getRegistrationId().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("", push.getRegistrationId());

        // Other errors are reported and not retried
        broadcast(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        assertEquals("ACCOUNT_MISSING", registered.next()[1]);
        // After ACCOUNT_MISSING, no retry alarm is pending.
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void messageIsNotifiedAndHandedToTheListenerAndItsSelectionToo() throws Exception {
        PushNotificationManager push = PushNotificationManager.INSTANCE;
        push.init(mContext, SNID.Anonymous);
        // Payload keys: android.alert is the text, android.badge the badge count, et the message
        // type and ud the user data. The key level is expected back in getAppData.
        broadcast(new Intent(RECEIVE).putExtra("from", "sender-1").putExtra("collapse_key", "lives")
                .putExtra("payload", "{\"android\":{\"alert\":\"Your lives are full\",\"badge\":2},\"et\":5,\"ud\":\"u7\",\"level\":\"3\"}"));

        // Shown as a local notification now
        ScheduledAlarm due = null;
        // The message is shown through an alarm the local notification code schedules; wait for it
        // to appear.
        for (int i = 0; i < 500 && (due = mAlarms.peekNextScheduledAlarm()) == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull("no notification queued", due);
        mAlarms.fireAlarm(due);
        Intent show = nextStartedService();
        // Firing the alarm starts NotificationScheduleService, which this test runs by hand to
        // post the notification.
        Robolectric.buildService(com.meldelix.sdk.notifications.NotificationScheduleService.class, show).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // The notification is looked up under id 0.
        for (int i = 0; i < 500 && (shown = shadowOf(notifications).getNotification(0)) == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull("not shown", shown);
        assertEquals("Your lives are full", shown.extras.getString(Notification.EXTRA_TEXT));

        // Received before any listener: handed to the first one registered
        final BlockingQueue<PushNotificationMessage> messages = new LinkedBlockingQueue<PushNotificationMessage>();
        push.registerNotificationListener(new PushNotificationListener() {
            public void onMessage(PushNotificationMessage msg) {
                messages.add(msg);
            }
        });
        PushNotificationMessage message = messages.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message", message);
        assertEquals("Your lives are full", message.getMessage());
        assertEquals(2, message.getBadgeCount());
        assertEquals(5, message.getMessageType());
        assertEquals("u7", message.getUserData());
        assertEquals("3", message.getAppData().getString("level"));
        assertEquals("sender-1", message.getFromSenderId());
        assertEquals("lives", message.getCollapseKey());

        // A selected notification's intent runs the service, which tells the selection listener
        final BlockingQueue<String> selected = new LinkedBlockingQueue<String>();
        push.registerSelectedListener(new PushSelectedListener() {
            public void onNotificationSelected(String data) {
                selected.add(data);
            }
        });
        // Sending this PendingIntent starts C2DMService with the selection data u7, and the
        // service passes the data to the selection listener.
        push.getNotificationSelectedPendingIntent(mContext, push.getNotificationSelectedIntent(mContext, "u7")).send();
        runC2DMService();
        assertEquals("u7", selected.poll(10, TimeUnit.SECONDS));
        // A second notification's selection carries its own data.
        push.getNotificationSelectedPendingIntent(mContext, push.getNotificationSelectedIntent(mContext, "u8")).send();
        runC2DMService();
        assertEquals("u8", selected.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void permissionsRoundTripThroughTheServer() throws Exception {
        PushNotificationManager push = PushNotificationManager.INSTANCE;
        // The game registers the device under its push sender id; a game's permissions are kept and
        // read under the session's app id
        C2DMRegistration.setRegistrationId(mContext, "reg-3");
        startPush();
        awaitCalls("pushNotification.addToContactList", 1);

        Answer<JSONObject> event = new Answer<JSONObject>();
        push.setEventSubscription(5, true, event);
        // The answer holds the game's permission map, with type 5 now "on".
        assertEquals("on", event.result().getJSONObject("permission").getString("5"));
        push.setEventSubscription(6, false, event);
        // Consumed so the next result() reads the answer to the next call.
        event.result();
        Answer<Boolean> permission = new Answer<Boolean>();
        push.getGamePermission(5, permission);
        assertTrue(permission.result());
        push.getGamePermission(6, permission);
        assertFalse(permission.result());
        // Type 7 was never set and reads as false, not as an error.
        push.getGamePermission(7, permission);
        assertFalse(permission.result());

        Answer<Boolean> group = new Answer<Boolean>();
        push.setAppLevelPermission(PushNotification.GroupType.PROMO, false, group);
        assertTrue(group.result());
        // A false group permission is sent to the server as "off".
        assertEquals("off", calls("pushNotification.setAppLevelPermission").get(0).getString("permission"));

        // failNext makes only the next getPermissionList call fail, and its message reaches
        // onError.
        mServer.failNext("pushNotification.getPermissionList", "core.unavailable", "Try later");
        push.getGamePermission(5, permission);
        assertEquals("Try later", permission.next()[1]);
    }

    /** A push listener as the engine makes it, with its native pointers set. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T> PushResponseListener<T> engineListener(PushJNIResponseListener.PushResponseType type) throws Exception {
        // The constructor is not public, so the test builds the listener by reflection as the
        // engine would.
        Constructor<PushJNIResponseListener> constructor = PushJNIResponseListener.class.getDeclaredConstructor(Context.class,
                PushJNIResponseListener.PushResponseType.class);
        constructor.setAccessible(true);
        PushJNIResponseListener listener = constructor.newInstance(mContext, type);
        set(PushJNIResponseListener.class, listener, "mResponsePointer", 11L);
        set(PushJNIResponseListener.class, listener, "mResponseContext", 12L);
        return (PushResponseListener) listener;
    }

    /** What the engine stand-in's notifyComplete got; the listener calls it on the main thread. */
    private static List<Object> engineHeard() throws InterruptedException {
        // Each of up to 200 rounds idles the main looper so a posted notifyComplete runs, then
        // takes one recorded call if any.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] args = EngineCalls.take("PushJNIResponseListener.notifyComplete", 50);
            if (args != null) {
                return Arrays.asList(args);
            }
        }
        throw new AssertionError("the engine heard nothing");
    }

    @Test
    public void pushAnswersReachTheEngine() throws Exception {
        PushNotificationManager push = PushNotificationManager.INSTANCE;
        push.init(mContext, SNID.Anonymous);
        // Drops engine calls recorded earlier, so engineHeard returns only this test's calls.
        EngineCalls.clear();
        // A set message type: success
        push.setEventSubscription(6, true, engineListener(PushJNIResponseListener.PushResponseType.JSON));
        // A JSON success reaches the engine as 11, 12, true, 0, false, 2. In the error case below,
        // the fifth argument is true instead.
        assertEquals(Arrays.asList(11L, 12L, true, 0, false, 2), engineHeard());
        Answer<JSONObject> event = new Answer<JSONObject>();
        // Type 5 is set, to off, and still appears in the list below, which holds both types the
        // game has set.
        push.setEventSubscription(5, false, event);
        event.result();

        // The game's message types, sorted, with their count; then an error with its message.
        push.getSubscribedMessageTypes(engineListener(PushJNIResponseListener.PushResponseType.PERMISSIONS));
        List<Object> heard = engineHeard();
        // Element 2 is the sorted int array [5, 6] and element 3 its length; the last argument is
        // 3 for PERMISSIONS where JSON gave 2.
        assertArrayEquals(new int[] { 5, 6 }, (int[]) heard.get(2));
        assertEquals(Arrays.asList(11L, 12L, 2, false, 3), Arrays.asList(heard.get(0), heard.get(1), heard.get(3), heard.get(4), heard.get(5)));
        mServer.failNext("pushNotification.getPermissionList", "core.unavailable", "Try later");
        push.getSubscribedMessageTypes(engineListener(PushJNIResponseListener.PushResponseType.PERMISSIONS));
        // On error, element 2 is the server's message, the count is 0 and the fifth argument is
        // true.
        assertEquals(Arrays.asList(11L, 12L, "Try later", 0, true, 3), engineHeard());
    }
}

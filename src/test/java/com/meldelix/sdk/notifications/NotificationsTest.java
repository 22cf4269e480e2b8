/*
 * Exercises local notifications under Robolectric, where no alarm fires and no started service
 * runs unless the test drives it. Each test stores notifications through NotificationCenter, then
 * uses fireNextAlarm, which fires the earliest shadow alarm and hands the service intent the
 * receiver produced to a service built by hand. The service does its database work on its own
 * thread, so awaitRows and the boot test poll instead of checking at once. storedRows opens its
 * own NotificationDatabase on every call, so each count sees what the service has committed.
 */
package com.meldelix.sdk.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.meldelix.looney.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashMap;
import java.util.Map;

import biz.eatsleepplay.toonrunner.Game;
import standin.EngineCalls;

/**
 * Local notifications through the host: NotificationCenter stores and arms them, the alarm reaches
 * NotificationBroadcastReceiver, NotificationScheduleService posts them, a reboot arms them again,
 * and a tap opens Game.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Channel list passed to every postNotification call in these tests.
     */
    private static final int[] SYSTEM = {NotificationCenter.SYSTEM_NOTIFICATION_CHANNEL};

    private Application mContext;
    private ShadowAlarmManager mAlarms;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The shadow lets the test read scheduled alarms and fire them at once, without waiting
        // for their trigger time.
        mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        mNotifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int storedRows() {
        // A fresh connection is opened and closed per call, so no open cursor or handle is kept
        // between polls.
        NotificationDatabase db = new NotificationDatabase(mContext).open();
        Cursor cursor = db.getAllNotifications();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    /** The receiver hands the intent to the service; the service runs it as the host would. */
    private void runStartedService() {
        // Idling the main looper delivers the pending broadcast, so the receiver has run and
        // started the service before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mContext).getNextStartedService();
        assertNotNull("no service started", started);
        // Robolectric does not run a started service on its own; this builds one with that intent
        // and delivers it with flags 0 and start id 1.
        Robolectric.buildService(NotificationScheduleService.class, started).create().startCommand(0, 1);
    }

    /** Fires the next alarm and runs the service it starts. */
    private void fireNextAlarm() {
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        runStartedService();
    }

    /** The service's database work runs on its own thread. */
    private void awaitRows(int rows) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart (about 10 seconds), then asserts, so a timeout
        // fails with both counts shown.
        for (int i = 0; i < 500 && storedRows() != rows; i++) {
            Thread.sleep(20);
        }
        assertEquals(rows, storedRows());
    }

    @Test
    public void queuedNotificationIsPostedByTheAlarmAndItsTapOpensGame() throws Exception {
        // TIME_IN_SECONDS takes seconds: with now at 1,000,000,000 ms, due is 1,000,060, and the
        // alarm must trigger at due * 1000 = 1,000,060,000 ms.
        long due = System.currentTimeMillis() / 1000 + 60;
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(NotificationCenter.TITLE_TEXT, "Lives refilled");
        data.put(NotificationCenter.CONTENT_TEXT, "Come back and run!");
        data.put(NotificationCenter.TIME_IN_SECONDS, due);
        data.put(NotificationCenter.NOTIF_ID, 9);
        data.put(NotificationCenter.USER_DATA, "4");
        NotificationCenter.queueNotification(mContext, data);
        // queueNotification stores the row and arms the alarm before returning, which is why both
        // are checked with no wait.
        assertEquals(1, storedRows());
        assertEquals(due * 1000, mAlarms.peekNextScheduledAlarm().triggerAtTime);

        fireNextAlarm();
        // The row disappearing shows the service removed it after posting, so the notification can
        // be read next.
        awaitRows(0);
        // Id 9 is shown in slot 3
        Notification notification = shadowOf(mNotifications).getNotification(3);
        assertEquals("Lives refilled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and run!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back and run!", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("android.resource://com.meldelix.looney/raw/meep", notification.sound.toString());

        // The tap opens Game, which hands the user data to the engine, when it starts Game and
        // when Game is running already
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("4", tap.getStringExtra(NotificationCenter.USER_DATA));
        // Resolving the tap intent through the package manager checks that it reaches Game.
        assertEquals(Game.class.getName(), mContext.getPackageManager()
                .resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // Clearing first keeps engine calls made before this point out of the check.
        EngineCalls.clear();
        ActivityController<Game> game = Robolectric.buildActivity(Game.class, tap).setup();
        try {
            // The string user data "4" reaches the engine as the number 4.
            assertArrayEquals(new Object[] { 4 }, EngineCalls.take("LooneyJNI.handleLocalNotificationClick", 0));
            // Covers the second route, where Game is already running and gets the tap as a new
            // intent.
            game.newIntent(tap);
            assertArrayEquals(new Object[] { 4 }, EngineCalls.take("LooneyJNI.handleLocalNotificationClick", 0));
        } finally {
            // Destroying in finally tears the activity down even when an assertion above fails.
            game.destroy();
        }
    }

    @Test
    public void postNowClearOneClearScheduledAndCancelAll() throws Exception {
        long now = System.currentTimeMillis();
        // A due time of now makes the alarm fire-able at once, so the notification is posted in
        // this same test.
        NotificationCenter.postNotification(mContext, 0, "Now", "Shown now", null, now, SYSTEM, 3);
        fireNextAlarm();
        awaitRows(0);
        // Id 3 is shown in slot 2, and cleared from there
        assertNotNull(shadowOf(mNotifications).getNotification(2));
        NotificationCenter.clear(mContext, 3);
        assertNull(shadowOf(mNotifications).getNotification(2));

        // Two scheduled: clearing the one due first arms the other
        NotificationCenter.postNotification(mContext, 0, "Soon", "Soon", null, now + 60000, SYSTEM, 1);
        NotificationCenter.postNotification(mContext, 0, "Later", "Later", null, now + 120000, SYSTEM, 2);
        // Of two stored notifications, the alarm is armed for the one due first.
        assertEquals(now + 60000, mAlarms.peekNextScheduledAlarm().triggerAtTime);
        NotificationCenter.clearScheduled(mContext, 1);
        assertEquals(1, storedRows());
        ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(now + 120000, alarm.triggerAtTime);
        // The armed alarm names its notification by the id in the _ID extra, here 2, the last
        // argument of the second post.
        assertEquals(2, shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationDatabase.Columns._ID, -1));

        NotificationCenter.cancelAllScheduled(mContext);
        assertEquals(0, storedRows());
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootArmsTheStoredNotificationAgain() throws Exception {
        long due = System.currentTimeMillis() + 60000;
        NotificationCenter.postNotification(mContext, 0, "Later", "Later", null, due, SYSTEM, 5);
        // A reboot loses the alarm
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling with the same PendingIntent removes the alarm while keeping the stored row,
        // as a reboot would.
        alarmManager.cancel(mAlarms.peekNextScheduledAlarm().operation);
        assertNull(mAlarms.peekNextScheduledAlarm());

        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedService();
        // The alarm is armed again on the service's thread, so this waits for it as awaitRows
        // waits for rows.
        for (int i = 0; i < 500 && mAlarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(due, mAlarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(1, storedRows());

        // A sticky restart hands the service no intent: nothing is posted or removed
        Robolectric.buildService(NotificationScheduleService.class).create().get().onStartCommand(null, 0, 2);
        assertEquals(1, storedRows());
    }
}

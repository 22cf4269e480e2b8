/*
 * Keeps one alarm armed for the earliest row in NotificationDatabase and displays notifications
 * when it fires. scheduleNextNotification reads that row and scheduleAlarm arms an AlarmManager
 * broadcast carrying it as extras; the service then calls notify, which builds the notification
 * and posts it in a slot derived from the id. The queue advances one row per alarm, and clear,
 * clearScheduled and cancelAllScheduled undo shown notifications, queued rows or the alarm.
 */
package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.ResourceIdUtil;
import com.meldelix.sdk.R;
import com.meldelix.sdk.notifications.NotificationDatabase.Columns;

public class SystemNotificationChannel {

    private static final String TAG = "SystemNotificationChannel";

    /**
     * Arms the alarm for the earliest row; with no rows it only logs, and any alarm already set
     * stays in place.
     */
    static void scheduleNextNotification(Context context) {
        NotificationDatabase db = new NotificationDatabase(context);
        db.open();
        Cursor c = db.getNextNotification();
        if (c != null && c.getCount() >= 1) {
            scheduleAlarm(context, c.getInt(Columns.ICON_ID_IDX), c.getString(Columns.TITLE_IDX), c.getString(Columns.CONTENT_IDX), c.getString(Columns.TICKER_IDX),
                    c.getLong(Columns.TIME_MILLIS_IDX), c.getInt(Columns._ID_IDX), c.getString(Columns.USER_DATA_IDX));
            c.close();
            db.close();
        } else {
            Log.i(TAG, " no notifications left to schedule");
            db.close();
            if (c != null)
                c.close();
        }
    }

    static void scheduleAlarm(Context context, int icon, String title, String contentText, String tickerText, long timeInMilliseconds, int notifId,
            String userData) {

        Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        notificationIntent.putExtra(Columns._ID, notifId);
        notificationIntent.putExtra(Columns.ICON_ID, icon);
        notificationIntent.putExtra(Columns.TICKER, tickerText);
        notificationIntent.putExtra(Columns.TITLE, title);
        notificationIntent.putExtra(Columns.CONTENT, contentText);
        notificationIntent.putExtra(Columns.TIME_MILLIS, timeInMilliseconds);
        notificationIntent.putExtra(Columns.USER_DATA, userData);
        // Request code 0 and a fixed component give every alarm the same identity, since extras
        // are ignored when matching; FLAG_UPDATE_CURRENT swaps in the new extras and am.set
        // replaces the earlier alarm, so arming row B after row A leaves only B armed.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC takes wall-clock epoch milliseconds and does not wake a sleeping device; a time
        // already past fires promptly.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedule the alarm
        am.set(AlarmManager.RTC, timeInMilliseconds, sender);
        Log.d(TAG, "scheduled alarm for " + icon + "," + title + "," + contentText + "," + tickerText + "," + timeInMilliseconds + "," + notifId);
    }

    /**
     * The notification is built even for empty contentText but posted only when there is text; the
     * service still deletes the row either way.
     */
    static void notify(Context context, int iconRes, String title, String contentText, String tickerText, int notifId, String userData) {
        Notification notification = constructImmediateNotification(context, iconRes, tickerText, title, contentText, notifId, userData);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system id is the slot, not notifId, so two ids that map to the same slot replace
        // each other on screen.
        int id = getDisplaySlot(notifId);
        if (!TextUtils.isEmpty(contentText)) {
            nm.notify(id, notification);
        }
    }

    /**
     * Ids 0 and 1 map to slot 0, 2 to 1, 3 to 8 and 11 to 29 to 2, 9 to 3, 10 to 4, 30 to 41 to 5,
     * and any other id, negative or above 41, to 0; for example ids 4 and 20 both land in slot 2.
     */
    private static int getDisplaySlot(int notifId) {
        int id = 0;
        switch (notifId) {
        case 0:
            id = 0;
            break;
        case 1:
            id = 0;
            break;
        case 2:
            id = 1;
            break;
        case 3:
            id = 2;
            break;
        case 4:
            id = 2;
            break;
        case 5:
            id = 2;
            break;
        case 6:
            id = 2;
            break;
        case 7:
            id = 2;
            break;
        case 8:
            id = 2;
            break;
        case 9:
            id = 3;
            break;
        case 10:
            id = 4;
            break;
        case 11:
            id = 2;
            break;
        case 12:
            id = 2;
            break;
        case 13:
            id = 2;
            break;
        case 14:
            id = 2;
            break;
        case 15:
            id = 2;
            break;
        case 16:
            id = 2;
            break;
        case 17:
            id = 2;
            break;
        case 18:
            id = 2;
            break;
        case 19:
            id = 2;
            break;
        case 20:
            id = 2;
            break;
        case 21:
            id = 2;
            break;
        case 22:
            id = 2;
            break;
        case 23:
            id = 2;
            break;
        case 24:
            id = 2;
            break;
        case 25:
            id = 2;
            break;
        case 26:
            id = 2;
            break;
        case 27:
            id = 2;
            break;
        case 28:
            id = 2;
            break;
        case 29:
            id = 2;
            break;
        case 30:
            id = 5;
            break;
        case 31:
            id = 5;
            break;
        case 32:
            id = 5;
            break;
        case 33:
            id = 5;
            break;
        case 34:
            id = 5;
            break;
        case 35:
            id = 5;
            break;
        case 36:
            id = 5;
            break;
        case 37:
            id = 5;
            break;
        case 38:
            id = 5;
            break;
        case 39:
            id = 5;
            break;
        case 40:
            id = 5;
            break;
        case 41:
            id = 5;
            break;
        default:
            id = 0;
            break;
        }
        return id;
    }

    private static Notification constructImmediateNotification(Context context, int iconRes, String tickerText, String title, String contentText, int notifId,
            String userData) {

        Log.v(TAG, "MeldelixLifecycle.getPackageName(): " + context.getPackageName());
        Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra(NotificationCenter.USER_DATA, userData);
        // notifId as request code keeps each id's content intent and its userData separate;
        // FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Icon lookups by name go through the R$drawable class of the package that owns
        // notification_icon.
        String pkg = context.getResources().getResourcePackageName(R.drawable.notification_icon) + ".R$drawable";
        int defaultIcon = R.drawable.notification_icon;
        Bitmap notifIconBitmap = null;
        int smallIcon = defaultIcon;
        int largeIcon = iconRes;
        // A zero iconRes means none was given: try the drawable named ic_launcher, and if the
        // lookup throws, use notification_icon.
        if (largeIcon == 0) {
            try {
                largeIcon = ResourceIdUtil.getResourceId(pkg, "ic_launcher");
            } catch (Exception e) {
                Log.d(TAG, "no resource in the classname '" + pkg + "' with resource name 'ic_launcher' found", e);
                largeIcon = defaultIcon;
            }
        }
        // decodeResource returns null for a resource it cannot decode as a bitmap; the later null
        // check then leaves the large icon unset.
        if (largeIcon != 0)
            notifIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);

        // The small icon stays notification_icon unless a drawable named ic_stat_notify is found.
        try {
            smallIcon = ResourceIdUtil.getResourceId(pkg, "ic_stat_notify");
        } catch (Exception e) {
            Log.d(TAG, "no resource in the classname '" + pkg + "' with resource name 'ic_stat_notify' found", e);
        }
        long when = System.currentTimeMillis();
        final Uri uri = Uri.parse("android.resource://" + context.getResources().getResourcePackageName(R.drawable.notification_icon) + "/raw/meep");
        String trueTickerText = tickerText;

        if (TextUtils.isEmpty(tickerText))
            trueTickerText = contentText;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setTicker(trueTickerText)
                .setSound(uri)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(when)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

        if (notifIconBitmap != null) {

            builder.setLargeIcon(notifIconBitmap);
        }

        return builder.build();
    }

    /**
     * Cancels by display slot, so clearing id 3 also removes one shown for id 20, which shares
     * slot 2; queued rows are untouched.
     */
    public static void clear(Context context, int notifId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(getDisplaySlot(notifId));

    }

    /**
     * Matches the alarm from scheduleAlarm because extras are ignored when matching; the rows are
     * then deleted so later scheduling or a reboot cannot arm them again.
     */
    public static void cancelAllScheduled(Context context) {
        Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel the pending alarm
        am.cancel(sender);

        NotificationDatabase db = new NotificationDatabase(context);
        db.open();
        db.deleteAllNotifications();
        db.close();
    }

    /**
     * Only the earliest row has an alarm, so its id is read before notifId is deleted. With rows 5
     * at 1000 ms and 7 at 2000 ms, clearing 7 keeps the alarm for 5, while clearing 5 cancels it
     * and arms 7.
     */
    public static void clearScheduled(Context context, int notifId) {
        NotificationDatabase db = new NotificationDatabase(context);
        db.open();
        Cursor c = db.getNextNotification();
        if (c != null && c.getCount() >= 1) {
            int id = c.getInt(Columns._ID_IDX);
            c.close();
            db.deleteNotification(notifId);
            db.close();
            if (id == notifId) {
                Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
                PendingIntent sender = PendingIntent.getBroadcast(context, 0, notificationIntent,
                        0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancel the pending alarm
                am.cancel(sender);
                // Cancelling first matters when the deleted row was the last one:
                // scheduleNextNotification then arms nothing, and the old alarm would otherwise
                // still fire.
                scheduleNextNotification(context);
            }
        } else {
            Log.i(TAG, "No notifications to clear");
            db.close();
            if (c != null)
                c.close();
        }
    }
}

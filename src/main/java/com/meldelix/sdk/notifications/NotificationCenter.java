package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.ResourceIdUtil;

import java.util.Map;

/**
 * This class provides simplified access to all notification features.
 */
public class NotificationCenter {

    public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;

    public static final String TICKER_TEXT = "tickerText";
    public static final String TITLE_TEXT = "titleText";
    public static final String CONTENT_TEXT = "contentText";
    public static final String TIME_IN_SECONDS = "timeInSecs";
    public static final String ICON_ID = "icon";
    public static final String ICON_CLASS_NAME = "iconClassName";
    public static final String ICON_NAME = "iconName";
    public static final String NOTIF_ID = "notifId";
    public static final String USER_DATA = "userData";
    private static final String TAG = "NotificationCenter";

    /**
     * 
     * Posts a notification scheduled for the given time
     * 
     * @param context The application context
     * @param iconRes The icon Resource id for the notification you want to be associated with the notification
     * @param title The title for the notification drawer
     * @param contentText The content text for the notification drawer
     * @param tickerText The ticker text for the notification as it appears briefly above the notification icon
     * @param timeInMilliseconds The time (since unix epoch) in milliseconds to schedule the notification at.  
     * @param channels The channels on which to post.  Currently only {@code NotificationCenter#SYSTEM_NOTIFICATION_CHANNEL} is supported
     * @param notificationId The id for the notification being posted.  This must be unique within the app
     * @deprecated Use {@link #queueNotification} instead.
     */
    @Deprecated
    public static void postNotification(Context context, int iconRes, final String title, final String contentText, final String tickerText,
            final long timeInMilliseconds, final int[] channels, final int notificationId) {
        // Channels are walked from last to first; a channel listed twice is posted twice, which
        // stores the same row twice and reschedules.
        for (int i = channels.length - 1; i >= 0; --i) {
            switch (channels[i]) {
            case SYSTEM_NOTIFICATION_CHANNEL:
                postSystemNotification(context, iconRes, title, contentText, tickerText, timeInMilliseconds, notificationId);
                break;
            default:
                Log.w(TAG, "Channel specified not supported yet!");
            }
        }
    }

    /**
     * 
     * posts a notification on the system notification channel
     * 
     * @param context the application context
     * @param iconRes The icon resource for the notification
     * @param title The content title for the notification
     * @param contentText The content text for the notification
     * @param tickerText The ticker text for the notification
     * @param timeInMilliseconds The notification time (since unix epoch) in milliseconds
     * @param notificationId The notification id.  This must be unique within the app
     * @deprecated Use {@link #queueNotification} instead.
     */
    @Deprecated
    public static void postSystemNotification(Context context, int iconRes, String title, String contentText, String tickerText,
            long timeInMilliseconds, int notificationId) {
        // The database is the source of truth; the alarm is always derived from it afterwards, so
        // storing must happen before scheduling.
        NotificationCenter.storeInDatabase(context, iconRes, title, contentText, tickerText, timeInMilliseconds, notificationId, null);
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    /**
     * queues a local notification to be shown at the given time.
     * 
     * @param context the application context
     * @param data A map of notification keys to values
     */
    public static void queueNotification(Context context, Map<String, Object> data) {
        //numeric values are read through their string form, so any numeric object type is accepted.
        int icon = 0;
        // An explicit icon id wins over the class-name and resource-name pair; a failed lookup
        // leaves the icon at 0, which later falls back to the launcher icon.
        if (data.containsKey(NotificationCenter.ICON_ID)) {
            icon = Integer.valueOf(data.get(NotificationCenter.ICON_ID).toString());
        } else {
            String classname = (String) data.get(NotificationCenter.ICON_CLASS_NAME);
            String name = (String) data.get(NotificationCenter.ICON_NAME);
            try {
                icon = ResourceIdUtil.getResourceId(classname, name);
            } catch (Exception e) {
                Log.d(TAG, "no resource in the classname " + classname + "with resource name" + name + " found", e);
            }
        }

        String title = (String) data.get(NotificationCenter.TITLE_TEXT);
        String content = (String) data.get(NotificationCenter.CONTENT_TEXT);
        String ticker = (String) data.get(NotificationCenter.TICKER_TEXT);

        // With no time given, the notification is due immediately.
        long time = System.currentTimeMillis();
        if (data.containsKey(NotificationCenter.TIME_IN_SECONDS)) {
            // The map holds seconds and the database holds milliseconds, so 1700000000 becomes
            // 1700000000000.
            time = 1000L * Long.valueOf(data.get(NotificationCenter.TIME_IN_SECONDS).toString());
        }

        // Without an id every notification shares id 0, so each new one replaces the previous row
        // with that id.
        int notifId = 0;
        if (data.containsKey(NotificationCenter.NOTIF_ID)) {
            notifId = Integer.valueOf(data.get(NotificationCenter.NOTIF_ID).toString());
        }

        // The cast assumes user data is a String; any other type throws ClassCastException.
        String userData = (String) data.get(NotificationCenter.USER_DATA);
        NotificationCenter.storeInDatabase(context, icon, title, content, ticker, time, notifId, userData);
        // Only the earliest stored notification holds an alarm, so any insert may change which one
        // is due next.
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    /**
     * clears a notification that is being displayed or scheduled
     * 
     * @param context The application context
     * @param notifId The notification id which identifies the notification to be canceled
     */
    public static void clear(Context context, int notifId) {
        SystemNotificationChannel.clear(context, notifId);
    }

    /**
     * clears all scheduled notifications 
     * 
     * @param context The application context
     */
    public static void cancelAllScheduled(Context context) {
        SystemNotificationChannel.cancelAllScheduled(context);
    }

    /**
     * This clears a scheduled notification.
     * 
     * @param context The application context
     * @param notifId The notification id for the notification to be canceled
     */
    public static void clearScheduled(Context context, int notifId) {
        SystemNotificationChannel.clearScheduled(context, notifId);
    }

    private static void storeInDatabase(Context context, int iconId, String title, String contentText, String tickerText,
            long timeInMilliseconds, int notifId, String userData) {
        // Inserting and updating by id means that queueing an existing id overwrites its row
        // instead of adding a second one.
        NotificationDatabase db = new NotificationDatabase(context);
        db.open();
        Cursor c = db.getNotification(notifId);
        if (c == null || c.getCount() < 1) {
            Log.d(TAG, " inserting into database values: " + iconId + "," + title + "," + contentText + "," + tickerText + ","
                    + timeInMilliseconds + "," + notifId);
            db.insertNotification(notifId, title, contentText, tickerText, timeInMilliseconds, iconId, userData);
        } else {
            db.updateNotification(notifId, title, contentText, tickerText, timeInMilliseconds, iconId, userData);
        }
        if (c != null)
            c.close();
        db.close();
    }

}

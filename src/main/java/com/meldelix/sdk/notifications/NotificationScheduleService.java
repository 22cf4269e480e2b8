/*
 * Started service that turns delivered alarm intents into visible notifications. An intent with
 * alarm extras is posted at once on the calling thread, then a DeleteNotificationTask thread
 * removes that row, arms the next alarm and stops the service. A boot-completed intent instead
 * starts a BootScheduleTask that only re-arms the alarm. Database work runs on those separate
 * threads in both paths.
 */
package com.meldelix.sdk.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.notifications.NotificationDatabase.Columns;

public class NotificationScheduleService extends Service {

    private static final String TAG = "NotificationScheduleService";

    @Override
    public IBinder onBind(Intent intent) {

        // Not bindable; work arrives only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, as given when the system restarts a sticky service, carries no work.
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            new Thread(new BootScheduleTask(this)).start();
        } else if (intent != null) {
            postandDeleteNotification(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void postandDeleteNotification(Intent intent) {
        Bundle b = intent.getExtras();
        Log.d(TAG, "bundle = " + b);
        Log.d(TAG, "timeMillis " + b.getLong(Columns.TIME_MILLIS));
        Log.d(TAG, "icon " + b.getInt(Columns.ICON_ID));
        Log.d(TAG, "ticker: " + b.getString(Columns.TICKER));
        Log.d(TAG, "title: " + b.getString(Columns.TITLE));
        Log.d(TAG, "content: " + b.getString(Columns.CONTENT));
        Log.d(TAG, "notifID " + b.getInt(Columns._ID));
        Log.d(TAG, "userdata " + b.getString(Columns.USER_DATA));
        SystemNotificationChannel.notify(this, b.getInt(Columns.ICON_ID), b.getString(Columns.TITLE),
                b.getString(Columns.CONTENT), b.getString(Columns.TICKER), b.getInt(Columns._ID),
                b.getString(Columns.USER_DATA));
        // The same bundle goes to the worker so it deletes the _id that was just shown.
        new Thread(new DeleteNotificationTask(this, b)).start();
    }
}

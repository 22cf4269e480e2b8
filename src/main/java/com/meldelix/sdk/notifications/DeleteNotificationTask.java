/*
 * Worker-thread step run after a notification is shown: removes that row by its _id extra, arms
 * the alarm for the next earliest row, then stops the service; deleting first keeps the shown row
 * from being armed again.
 */
package com.meldelix.sdk.notifications;

import android.os.Bundle;

class DeleteNotificationTask implements Runnable {

    final NotificationScheduleService service;
    final Bundle bundle;

    DeleteNotificationTask(NotificationScheduleService service, Bundle bundle) {
        this.service = service;
        this.bundle = bundle;
    }

    public void run() {
        NotificationDatabase db = new NotificationDatabase(service);
        db.open();
        db.deleteNotification(bundle.getInt(NotificationDatabase.Columns._ID));
        db.close();
        SystemNotificationChannel.scheduleNextNotification(service);
        service.stopSelf();

    }
}

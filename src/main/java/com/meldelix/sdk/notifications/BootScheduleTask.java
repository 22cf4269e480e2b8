/*
 * Re-arms the alarm for the earliest stored notification after boot, on a worker thread, then
 * stops the owning service.
 */
package com.meldelix.sdk.notifications;

class BootScheduleTask implements Runnable {

    final NotificationScheduleService service;

    BootScheduleTask(NotificationScheduleService service) {
        this.service = service;
    }

    public void run() {
        SystemNotificationChannel.scheduleNextNotification(service);
        service.stopSelf();

    }
}

/*
 * Every minute while running, drains the event queue on a freshly started thread so the shared
 * Timer thread is not held up by the send.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyEventManager;

public class PeriodicEventSender extends PeriodicTask {

    static
    {
        DEFAULT_INTERVAL = 60000; // 1 min
    }

    @Override
    public void taskToRun() {

        if (isRunning()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EconomyEventManager.getInstance().sendEventQueue();
                }
            }).start();
        }
    }
}

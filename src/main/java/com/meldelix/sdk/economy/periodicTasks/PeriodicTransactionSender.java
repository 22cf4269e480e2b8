/*
 * Every minute while running, calls EconomyTransactionManager.periodicSender directly on the Timer
 * thread; unlike the event sender, no extra thread is started.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyTransactionManager;

public class PeriodicTransactionSender extends PeriodicTask {

    static
    {
        DEFAULT_INTERVAL = 60000; // 1 min
    }

    @Override
    public void taskToRun() {

        if (isRunning()) {
            EconomyTransactionManager.getInstance().periodicSender();
        }
    }

}

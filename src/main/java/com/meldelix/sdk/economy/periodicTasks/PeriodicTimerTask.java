/*
 * Adapts a PeriodicTask to java.util.TimerTask; catching exceptions in run keeps the Timer thread
 * alive, since an uncaught one would end it and cancel all later runs.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.TimerTask;

class PeriodicTimerTask extends TimerTask {

    final PeriodicTask owner;

    PeriodicTimerTask(PeriodicTask parent) {
        super();

        this.owner = parent;
    }

    @Override
    public void run() {
        try {
            this.owner.taskToRun();
        }
        catch (Exception e) {
            EconomyLog.e(this.owner.LOG_TAG, "Exception occurred when running task " + this, e);
        }
    }
}

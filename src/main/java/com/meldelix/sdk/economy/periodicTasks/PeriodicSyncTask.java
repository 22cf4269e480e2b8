/*
 * Drives player data syncing: each tick hands itself and the last regular and full sync dates to
 * EconomyManager.syncData, which can report back through updateLastRun. Intervals are raised to 10
 * and 30 minute minimums unless developer mode is on. Both dates start at epoch time zero.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;

public class PeriodicSyncTask extends PeriodicTask {

    private static final long DEFAULT_PLAYER_INTERVAL = 600000; // 10 min
    private static final long DEFAULT_FULL_SYNC_INTERVAL = 1800000; // 30mins

    private long mFullSyncInterval;

    private Date mFullSyncLastRun;
    private Date mSyncLastRun;

    @Override
    public void taskToRun() {
        EconomyManager.getSharedManager().syncData(PeriodicSyncTask.this, mSyncLastRun, mFullSyncLastRun);
    }

    /**
     * @param fullSync
     *            Pass true if the last run was a Full Sync. False, otherwise
     * @param date
     *            Date of when the Sync was run
     */
    public void updateLastRun(boolean fullSync, Date date) {
        if (fullSync) {
            mFullSyncLastRun = date;
        }

        mSyncLastRun = date;
    }

    public long getFullSyncInterval() {
        taskLock.lock();
        try {
            return mFullSyncInterval;
        }
        finally {
            taskLock.unlock();
        }
    }

    /**
     * Clamps like the constructor but ignores developer mode, and the full sync check depends on
     * playerInterval being positive: resetInterval(0, 60000) keeps 0 and 60000, and start then
     * declines to run. A running task is restarted so the new interval takes effect.
     */
    public void resetInterval(long playerInterval, long fullSyncInterval) {
        taskLock.lock();
        try {
            if (playerInterval < DEFAULT_PLAYER_INTERVAL && playerInterval > 0) {
                EconomyLog.w(LOG_TAG, "Player Data Sync Interval can't be less than 10 minutes. Adjusting to 10 "
                        + "minutes.");
                this.mInterval = DEFAULT_PLAYER_INTERVAL;
            }
            else {
                this.mInterval = playerInterval;
            }

            if (fullSyncInterval < DEFAULT_FULL_SYNC_INTERVAL && playerInterval > 0) {
                EconomyLog.w(LOG_TAG, "Full Sync Interval can't be less than 30 minutes. Adjusting to 30 minutes.");
                this.mFullSyncInterval = DEFAULT_FULL_SYNC_INTERVAL;
            }
            else {
                this.mFullSyncInterval = fullSyncInterval;
            }

            if (this.isRunning()) {
                // Need to restart the Task.
                this.start();
            }
        }
        finally {
            taskLock.unlock();
        }
    }

    public PeriodicSyncTask() {
        this(DEFAULT_PLAYER_INTERVAL, DEFAULT_FULL_SYNC_INTERVAL);
    }

    /**
     * A positive interval below the minimum is raised: (300000, 600000) becomes 600000 and
     * 1800000. A zero or negative player interval passes through, which leaves the full sync value
     * unclamped and makes start decline to schedule.
     */
    public PeriodicSyncTask(long playerInterval, long fullSyncInterval) {
        this.mInterval = playerInterval;

        // Only do the Validation if we are not in DEV MODE
        if (!EconomyConfiguration.sharedConfiguration().isDeveloperMode()) {
            if (this.mInterval < DEFAULT_PLAYER_INTERVAL && this.mInterval > 0) {
                EconomyLog.w(LOG_TAG, "Player Data Sync Interval can't be less than 10 minutes. Adjusting to 10 "
                        + "minutes.");
                this.mInterval = DEFAULT_PLAYER_INTERVAL;
            }

            if (fullSyncInterval < DEFAULT_FULL_SYNC_INTERVAL && this.mInterval > 0) {
                EconomyLog.w(LOG_TAG, "Full Sync Interval can't be less than 30 minutes. Adjusting to 30 minutes.");
                fullSyncInterval = DEFAULT_FULL_SYNC_INTERVAL; // 30mins
            }
        }
        this.mFullSyncInterval = fullSyncInterval;

        mFullSyncLastRun = new Date(0);
        mSyncLastRun = new Date(0);
    }
}

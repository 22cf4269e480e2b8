/*
 * Base for repeating background jobs: start builds a java.util.Timer that calls the subclass's
 * taskToRun through PeriodicTimerTask every mInterval milliseconds. disableTimer and reenableTimer
 * pause and resume a live timer while keeping its timing. stop tears the timer down and clears
 * both the running and paused flags. All state is guarded by one static lock shared by every task.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.util.EconomyLock;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;

public abstract class PeriodicTask {

    final String LOG_TAG = EconomyManager.class.getSimpleName() + this.getClass().getSimpleName();

    private Timer mTimer;
    private PeriodicTimerTask task;
    /**
     * Subclasses overwrite this shared static in their static blocks; its value at construction
     * time becomes mInterval.
     */
    static long DEFAULT_INTERVAL = 60000; // 1 min

    protected static final Lock taskLock = EconomyLock.getLock();

    // Used to pause and resume the timer
    private boolean mDisabledTimer = false;
    /**
     * Scheduled time captured by disableTimer and used by reenableTimer to work out the remaining
     * delay.
     */
    private long mPreviousTimerFireDate;

    private boolean mIsRunning = false;
    protected long mInterval = DEFAULT_INTERVAL;

    public boolean isRunning() {
        taskLock.lock();
        try {
            return mIsRunning;
        }
        finally {
            taskLock.unlock();
        }
    }

    /**
     * stop timer and set mDisabledTimer
     */
    public void disableTimer() {
        taskLock.lock();
        try {
            if (mTimer != null) {
                // scheduledExecutionTime is read before cancelling, since the task reference is
                // dropped right after.
                mPreviousTimerFireDate = task.scheduledExecutionTime();
                this.task.cancel();
                this.task = null;
                this.mTimer.cancel();
                this.mTimer = null;
                this.mDisabledTimer = true;
                EconomyLog.i(LOG_TAG, "Disabled task");
            }
        }
        finally {
            taskLock.unlock();
        }
    }

    /**
     * if mDisabledTimer then start timer
     */
    public void reenableTimer() {
        taskLock.lock();
        try {
            if (this.mDisabledTimer) {
                this.mTimer = new Timer();
                this.task = new PeriodicTimerTask(PeriodicTask.this);
                long timeNow = System.currentTimeMillis();
                long delay;
                // A stored time that has already passed fires at once; otherwise the remainder is
                // waited, e.g. stored 5000 at now 3000 gives a 2000 ms delay.
                if (mPreviousTimerFireDate <= timeNow) {
                    delay = 0;
                }
                else {
                    delay = mPreviousTimerFireDate - timeNow;
                }

                this.mTimer.schedule(task, delay, mInterval);
                this.mDisabledTimer = false;
                EconomyLog.i(LOG_TAG, "Reenabled task");
            }
        }
        finally {
            taskLock.unlock();
        }
    }

    /**
     * gets the current interval
     *
     * @return the interval in milliseconds
     */
    public long getInterval() {
        taskLock.lock();
        try {
            return mInterval;
        }
        finally {
            taskLock.unlock();
        }
    }

    /**
     * start the timer, if it's already running stop it then restart it
     */
    public void start() {
        taskLock.lock();
        try {
            // stop locks taskLock again while this call holds it, as does resetInterval calling
            // start, so these paths need the lock to be reentrant.
            stop(); // stop if we already have a timer going
            if (mInterval <= 0) {
                EconomyLog.w(LOG_TAG, "Interval less than 0, not starting");
                return;
            }
            mTimer = new Timer();
            task = new PeriodicTimerTask(PeriodicTask.this);
            // The first run comes one full interval after start, not immediately.
            mTimer.schedule(task, mInterval, mInterval);
            mIsRunning = true;
            EconomyLog.i(LOG_TAG, "Task initialized with interval of " + mInterval + " milliseconds");
        }
        finally {
            taskLock.unlock();
        }
    }

    /**
     * stops the timer
     */
    public void stop() {
        taskLock.lock();
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                task.cancel();
                task = null;
                EconomyLog.i(LOG_TAG, "Task stopped");
            }

            mIsRunning = false;
            // Clearing the paused flag means a later reenableTimer does nothing until start is
            // called.
            mDisabledTimer = false;
        }
        finally {
            taskLock.unlock();
        }

    }

    /**
     * Restarting reschedules from now, so the next run is one new interval away.
     */
    public void resetInterval(long newInterval) {
        taskLock.lock();
        try {
            this.mInterval = newInterval;
            if (mIsRunning) {
                this.start();
            }
        }
        finally {
            taskLock.unlock();
        }
    }

    abstract void taskToRun();
}

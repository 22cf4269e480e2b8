/*
 * Singleton that keeps one task per class and passes start, stop, pause and resume calls to each
 * registered PeriodicTask in insertion order. Only instance creation takes periodicLock; the list
 * itself is used without locking.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.util.EconomyLock;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;

public final class PeriodicTaskManager {
    private static PeriodicTaskManager mInstance = null;
    private static final Lock periodicLock = EconomyLock.getLock();

    private ArrayList<PeriodicTask> periodicTaskCollection = new ArrayList<PeriodicTask>();

    public static PeriodicTaskManager getInstance() {
        if (mInstance == null) {
            periodicLock.lock();
            try {
                if (mInstance == null) {
                    mInstance = new PeriodicTaskManager();
                }
            }
            finally {
                periodicLock.unlock();
            }
        }
        return mInstance;
    }

    public void addTask(PeriodicTask task) {
        for (PeriodicTask currentTask : periodicTaskCollection) {
            // A task is rejected when an existing task's class accepts it as an instance, so a
            // second task of the same class, or of a subclass of one already added, is ignored.
            if (currentTask.getClass().isInstance(task)) {
                return;
            }
        }
        periodicTaskCollection.add(task);
    }

    public void destroy() {
        // Drops the tasks without calling stop on them, so any timers they started are not
        // cancelled here.
        periodicTaskCollection.clear();
    }

    public void disableTasks() {
        for (PeriodicTask currentTask : periodicTaskCollection) {
            currentTask.disableTimer();
        }
    }

    public void reenableTasks() {
        for (PeriodicTask currentTask : periodicTaskCollection) {
            currentTask.reenableTimer();
        }
    }

    public void startTasks() {
        for (PeriodicTask currentTask : periodicTaskCollection) {
            currentTask.start();
        }
    }

    public void stopTasks() {

        for (PeriodicTask currentTask : periodicTaskCollection) {
            currentTask.stop();
        }
    }
}

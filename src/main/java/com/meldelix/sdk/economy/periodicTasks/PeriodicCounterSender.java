/*
 * Each timer tick moves counters waiting to sync into the in-memory pending collection and posts
 * that collection to the remote service. On success the stored counters are cleared through
 * LocalStorage; on failure the same JSON snapshot is written to disk. The work runs only while the
 * task is marked running.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;

import org.json.JSONObject;

public class PeriodicCounterSender extends PeriodicTask {

    /**
     * Assigns the shared PeriodicTask.DEFAULT_INTERVAL, which the base field initializer copies
     * into mInterval when an instance is built, giving three minutes here.
     */
    static
    {
        DEFAULT_INTERVAL = 180000; // 3 mins
    }

    @Override
    public void taskToRun() {
        if (isRunning()) {
            // Check if counters have been recorded since the last time we sent
            // them
            // off.
            EconomyLog.i(LOG_TAG, "Sending task has started");
            boolean newCountersPresent = LocalStorage.getInstance().getInMemoryCache().shouldSyncCountersOnTimer();
            // Pending counters are ones an earlier tick already moved into the collection and that
            // have not been cleared yet, so a failed send is tried again even when nothing new was
            // recorded.
            boolean pendingCountersPresent = (!LocalStorage.getInstance().getInMemoryCache()
                    .getCountersCollection().isEmpty()) ? true : false;
            EconomyLog.i(LOG_TAG, "new_counters_present=" + newCountersPresent + ", pending_counters_present="
                    + pendingCountersPresent);
            if (newCountersPresent || pendingCountersPresent) {
                EconomyLog.i(LOG_TAG, "We should sync with server");
                // Move the counters waiting to sync into the pending counters
                // collection
                List<com.meldelix.sdk.economy.model.Counter> countersToSync = LocalStorage.getInstance()
                        .getInMemoryCache().getCountersToSync();
                // Only add them when there is something to sync
                if (!countersToSync.isEmpty()) {
                    EconomyLog.i(LOG_TAG, "Ready to sync queue is not empty");
                    LocalStorage.getInstance().getInMemoryCache().getCountersCollection().addAll(countersToSync);
                }

                // Send the pending counters to the server
                final JSONObject counters = LocalStorage.getInstance().getInMemoryCache().getCountersCollection().toJson();
                RemoteService.getInstance().storeCounters(counters, new RemoteRequestListener() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        EconomyLog
                                .i(LOG_TAG,
                                        "Successfully sent counters to server, deleting old counters if present (on disk and in-memory");
                        // Clear the counters on disk
                        LocalStorage.getInstance().clearCounters();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, JSONObject json) {
                        EconomyLog.i(LOG_TAG, "Failed to send counters to disk, saving them to disk with error "
                                + errorCode + ": " + errorMessage);
                        // Writes the snapshot rather than the live collection; the collection
                        // itself is left as it is, so the next tick sends it again.
                        boolean successfullyWrote = LocalStorage.getInstance().writeCountersToDisk(counters);
                        EconomyLog.i(LOG_TAG, "Did file get saved? " + successfullyWrote);
                    }

                });
            }
        }
    }

}

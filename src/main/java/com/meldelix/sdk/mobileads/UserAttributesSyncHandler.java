/*
 * A Handler through which fetch, set, pause and resume only post messages, so the pending sets and
 * the pause flag change on the Looper's thread. A set is kept in a pending map from the moment it
 * is sent until the server returns the same value or refuses it without retry. Each periodic sync
 * resends what is still pending and asks the manager to fetch, and fetched values never replace a
 * key that is still pending. Each sync schedules the next one, so the chain stops when paused,
 * shut down or given a zero interval.
 */
package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Syncs a UserAttributesManager with the server, using messages on the given Looper: fetched
 * attributes are stored locally, set attributes are sent, and a set that failed and may be retried
 * is sent again at the next periodic sync. Like AdEventUploader, all state changes run on the
 * Looper's thread.
 */
class UserAttributesSyncHandler extends Handler {

    static final String LOG_TAG = UserAttributesSyncHandler.class.getSimpleName();

    /**
     * Message codes that handleMessage switches on; only MSG_SYNC is ever sent delayed, so
     * removeMessages(MSG_SYNC) cancels the periodic timer.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_FETCH = 1;
    private static final int MSG_SET = 2;
    private static final int MSG_SYNC = 3;
    private static final int MSG_PAUSE = 4;
    private static final int MSG_RESUME = 5;

    private final UserAttributesManager mManager;
    private final AdRemoteService mRemoteService;
    /** Attributes set locally and not yet accepted by the server. */
    private final Map<String, Object> mPendingSets = new HashMap<String, Object>();
    /**
     * Zero or less means no periodic sync, because scheduleSync schedules only for a positive
     * interval.
     */
    private long mSyncIntervalMs;
    /**
     * Changed only by MSG_PAUSE and MSG_RESUME, so a pause takes effect in order behind messages
     * already queued.
     */
    private boolean mPaused;
    /**
     * Once true it is never reset; handleMessage drops every message and scheduleSync schedules
     * nothing.
     */
    private boolean mDead;

    UserAttributesSyncHandler(UserAttributesManager manager, AdRemoteService remoteService, Looper looper) {
        super(looper);
        mManager = manager;
        mRemoteService = remoteService;
    }

    /**
     * Fetches these attributes from the server and stores them locally.
     */
    void fetch(Set<String> names, int fetchType) {
        // The names are copied, so changes the caller makes later do not reach the queued message;
        // fetchType travels as arg1 and is only logged.
        sendMessage(obtainMessage(MSG_FETCH, fetchType, 0, new HashSet<String>(names)));
    }

    /**
     * Sends this attribute to the server.
     */
    void set(String name, String value) {
        // A one-entry map, because MSG_SET takes maps so that a sync can resend many pending
        // attributes in one call.
        Map<String, Object> attribute = new HashMap<String, Object>();
        attribute.put(name, value);
        sendMessage(obtainMessage(MSG_SET, attribute));
    }

    /**
     * Syncs every given number of seconds while resumed (0 turns the periodic sync off).
     */
    void setPeriodicSyncInterval(int seconds) {
        // Long arithmetic, for example 300 seconds gives 300000 ms.
        mSyncIntervalMs = seconds * 1000L;
        // Drops any queued sync so the new interval counts from now instead of running beside the
        // old timer.
        removeMessages(MSG_SYNC);
        scheduleSync();
    }

    void pause() {
        sendMessage(obtainMessage(MSG_PAUSE));
    }

    void resume() {
        sendMessage(obtainMessage(MSG_RESUME));
    }

    void shutdown() {
        // Set at once, on the caller's thread, so any message still delivered is ignored and no
        // new sync is scheduled.
        mDead = true;
        removeCallbacksAndMessages(null);
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    private void scheduleSync() {
        // Schedules a single sync; the MSG_SYNC case calls this again, which keeps the periodic
        // chain going.
        if (mSyncIntervalMs > 0 && !mPaused && !mDead) {
            sendMessageDelayed(obtainMessage(MSG_SYNC), mSyncIntervalMs);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        if (mDead) {
            return;
        }
        switch (msg.what) {
        case MSG_FETCH:
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Fetching attributes (type " + msg.arg1 + ")");
            }
            // The listener's results are posted back onto this handler so mPendingSets and the
            // manager are touched on the Looper's thread.
            mRemoteService.getAttributes((Set<String>) msg.obj, new GetAttributesListener() {
                @Override
                public void onGetAttributes(final Map<String, ?> attributes) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Null values are skipped and others are stored as strings; for
                            // example, {optin: true, other: null} with optin pending stores
                            // nothing.
                            Map<String, String> values = new HashMap<String, String>();
                            for (Map.Entry<String, ?> e : attributes.entrySet()) {
                                // A value set here and not yet accepted by the server stays.
                                if (e.getValue() != null && !mPendingSets.containsKey(e.getKey())) {
                                    values.put(e.getKey(), String.valueOf(e.getValue()));
                                }
                            }
                            mManager.setLocal(values);
                        }
                    });
                }

                @Override
                public void onFailedToGetAttributes(Set<String> attributeKeys, String errorMessage) {
                    // A failed fetch is only logged; the next periodic sync fetches again through
                    // the manager.
                    AdLog.e(LOG_TAG, "Failed to get attributes: " + errorMessage);
                }
            });
            break;
        case MSG_SET:
            final Map<String, Object> attributes = (Map<String, Object>) msg.obj;
            // Recorded before sending so a fetch answer arriving meanwhile cannot overwrite it,
            // and a retryable failure is resent by the next sync.
            mPendingSets.putAll(attributes);
            mRemoteService.setAttributes(attributes, new SetAttributesListener() {
                @Override
                public void onSetAttributes(final Map<String, Object> sent) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (Map.Entry<String, Object> e : sent.entrySet()) {
                                // Cleared only if the pending value still equals the one sent; if
                                // "true" was sent and "false" set since, "false" stays pending.
                                if (e.getValue().equals(mPendingSets.get(e.getKey()))) {
                                    mPendingSets.remove(e.getKey());
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailedToSetAttributes(final Map<String, Object> sent, final boolean shouldRetry, String errorMessage) {
                    AdLog.e(LOG_TAG, "Failed to set attributes: " + errorMessage);
                    // A retryable failure leaves the entries pending for the next sync; otherwise
                    // they are dropped so they are not resent at every sync.
                    if (!shouldRetry) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mPendingSets.keySet().removeAll(sent.keySet());
                            }
                        });
                    }
                }
            });
            break;
        case MSG_SYNC:
            if (!mPendingSets.isEmpty()) {
                // A copy, so the queued message does not change with mPendingSets; MSG_SET then
                // puts the same entries back into the map.
                sendMessage(obtainMessage(MSG_SET, new HashMap<String, Object>(mPendingSets)));
            }
            mManager.fetch();
            scheduleSync();
            break;
        case MSG_PAUSE:
            mPaused = true;
            // Cancels the waiting sync; a later resume starts a fresh full interval.
            removeMessages(MSG_SYNC);
            break;
        case MSG_RESUME:
            // A resume without a pause does nothing, so repeated resumes do not queue extra syncs.
            if (mPaused) {
                mPaused = false;
                scheduleSync();
            }
            break;
        case MSG_SHUTDOWN:
            removeCallbacksAndMessages(null);
            break;
        }
    }
}

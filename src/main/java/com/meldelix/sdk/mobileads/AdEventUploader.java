/*
 * Uploads stored ad events to the remote service from one Handler looper, merging repeated
 * requests and retrying failures. Callers queue pause, resume, upload and shutdown messages.
 * handleMessage checks the paused and dead flags, and uploadEvents marks the fetched events
 * pending before calling reportEvents. The report callbacks post their outcome back to the same
 * looper, where events are deleted or reset and the next round is scheduled, so store updates and
 * state changes run on that one thread.
 */
package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class AdEventUploader extends Handler {

    /**
     * Bundle key of the boolean flag that lets an upload message run while paused; only
     * sendEventsImmediately sets it.
     */
    public static final String BUNDLE_KEY_FORCED = "bundleForcedKey";

    static final String LOG_TAG = AdEventUploader.class.getSimpleName();

    /** IDLE, PENDING (another round asked for while uploading) or UPLOADING. */
    enum State { IDLE, PENDING, UPLOADING }

    /**
     * Not 0: the results posted as runnables carry what 0, and hasMessages(MSG_SHUTDOWN) took one
     * queued for a shutdown, dropping a forced upload that came in meanwhile.
     */
    private static final int MSG_SHUTDOWN = 4;
    private static final int MSG_UPLOAD_EVENTS = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_RESUME = 3;

    /**
     * Set by shutdown; once true, handleMessage drops every message, including uploads that later
     * result callbacks schedule.
     */
    private boolean mDead;

    private boolean mPendingUpload;
    private boolean mPaused;

    /**
     * IDLE between rounds, UPLOADING while a reportEvents call is outstanding, PENDING when
     * another upload was asked for meanwhile; apart from the constructor, only the result handlers
     * set IDLE.
     */
    private State mState;

    AdConfiguration mConfig;

    private AdRemoteService mRemoteService;

    AdLocalStorage mStore;

    AdEventUploader(AdRemoteService remoteService,
                    AdLocalStorage store, AdConfiguration config, Looper looper) {
        super(looper);
        this.mRemoteService = remoteService;
        this.mStore = store;
        this.mDead = false;
        this.mConfig = config;
        setState(State.IDLE);
    }

    private String getMessageWhatString(int messageWhat) {
        String messageWhatString;
        switch(messageWhat) {
        case MSG_PAUSE:
            messageWhatString = "PAUSE";
            break;
        case MSG_RESUME:
            messageWhatString = "RESUME";
            break;
        case MSG_UPLOAD_EVENTS:
            messageWhatString = "UPLOAD_EVENTS";
            break;
        case MSG_SHUTDOWN:
            messageWhatString = "SHUTDOWN";
            break;
        default:
            messageWhatString = "UNKNOWN";
        }
        return messageWhatString;
    }

    final State getState() {
        return mState;
    }

    /**
     * Runs on the handler thread. Retryable failures count an attempt per event, delete those at
     * the limit and reset the rest in the store; other failures delete the whole batch. The next
     * round follows as in the success handler.
     */
    final void handleUploadEventsFailure(final List<AdEvent> events,
                                         final boolean retryError,
                                         final String errorDescription) {
        post(new Runnable() {
            @Override
            public void run() {
                List<AdEvent> eventsToDelete = new ArrayList<AdEvent>();
                if (retryError) {
                    // Increment attempts for all passed events. Delete events that have reached retry limit.
                    final ListIterator<AdEvent> eventsIterator = events.listIterator(events.size());
                    while (eventsIterator.hasPrevious()) {
                        AdEvent event = eventsIterator.previous();
                        event.incrementAttemptCount();
                        if (event.getAttemptCount() >= mConfig.getEventRetryLimit()) {
                            eventsToDelete.add(event);
                            eventsIterator.remove();
                        }
                    }

                    // Update attempt count for all non deleted items.
                    mStore.updateEventAttemptCount(events);

                    if (AdLog.isEnabled() && eventsToDelete.size() > 0) {
                        AdLog.v(LOG_TAG, "Retry limit reached for " + eventsToDelete.size() + " event(s), will delete");
                    }
                    mStore.deleteEvents(eventsToDelete);
                    mStore.resetEvents(events);
                } else {
                    // Errors that are not retried: just delete the events.
                    mStore.deleteEvents(events);
                }

                // Only schedule next upload if we're not already told to process more events.
                if (getState() == State.PENDING) {
                    // A request came in during this round, so the next one starts at once; it is
                    // forced, so it runs even if paused, and PENDING counts as not uploading in
                    // handleMessage.
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    // A retry interval of 30 schedules the next poll 30000 ms out, so uploads keep
                    // polling on a fixed period after each round.
                    if (!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a failure");
                    }
                }
            }
        });
    }

    final void handleUploadEventsSuccess(final List<AdEvent> events) {
        post(new Runnable() {
            @Override
            public void run() {
                // Delete the events that were successfully uploaded.
                if (events != null && events.size() > 0) {
                    // Null or empty lists come from uploadEvents when the store had nothing to
                    // send; then only the scheduling below runs.
                    mStore.deleteEvents(events);
                }

                // Only schedule next upload if we're not already told to process more events.
                if (getState() == State.PENDING) {
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    if (!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a success");
                    }
                }
            }
        });
    }

    final void setState(State state) {
        mState = state;
    }

    private void uploadEvents() {
        final List<AdEvent> events = mStore.getNonPendingEvents();
        if (events != null && events.size() > 0) {
            AdLog.d(LOG_TAG, String.format("Found %d events to send", events.size()));
            // Marks the batch pending before sending; the result handlers later delete or reset
            // these same events.
            mStore.setEventsPending(events);
            try {
                mRemoteService.reportEvents(events,
                        new ReportEventsListener() {
                    @Override
                    public void onFailedToReportEvents(List<AdEvent> events, boolean shouldRetry, String errorDesc) {
                        AdLog.e(LOG_TAG, "report fail! " + errorDesc);
                        handleUploadEventsFailure(events, shouldRetry, errorDesc);
                    }

                    @Override
                    public void onReportedEvents(List<AdEvent> events) {
                        if (AdLog.isEnabled())
                            AdLog.d(LOG_TAG, String.format("Reported %d events successfully", events.size()));
                        handleUploadEventsSuccess(events);
                    }
                });
            } catch (Exception e) {
                AdLog.e(LOG_TAG,
                        "Failed to report " + events.size() + " events to remote service", e
                );
                // A synchronous exception from reportEvents is handled like a retryable failure,
                // so each event counts an attempt and stays for a retry.
                boolean treatAsRetryError = true;
                handleUploadEventsFailure(events, treatAsRetryError, e.getLocalizedMessage());
            }
        } else {
            AdLog.d(LOG_TAG, "No events to send right now");
            // With nothing to send, the success path still returns the state to IDLE or starts a
            // requested round, and schedules the next poll.
            handleUploadEventsSuccess(events);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // A queued SHUTDOWN message blocks everything ahead of it in the queue, and the dead flag
        // blocks everything after shutdown has run.
        if (mDead || msg == null || hasMessages(MSG_SHUTDOWN)) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Message not handled because it's null or shutting down");
            }
            return;
        }
        Bundle bundle = msg.getData();
        boolean forceMessageHandling = false;
        if (bundle != null) {
            forceMessageHandling = bundle.getBoolean(BUNDLE_KEY_FORCED);
        }
        if (AdLog.isEnabled()) {
            AdLog.v(LOG_TAG, "Handling message " + getMessageWhatString(msg.what));
        }
        // Drops queued duplicates of this message type, so several upload requests collapse into
        // one; for uploads it also cancels the delayed poll set by the result handlers.
        removeMessages(msg.what);
        switch(msg.what) {
        case MSG_PAUSE:
            mPaused = true;
            break;
        case MSG_RESUME:
            mPaused = false;
            // Replays an upload refused while paused, replacing any other queued upload; the
            // replay is not forced, so a pause queued ahead of it defers it again.
            if(mPendingUpload) {
                mPendingUpload = false;
                removeMessages(MSG_UPLOAD_EVENTS);
                sendMessage(obtainMessage(MSG_UPLOAD_EVENTS));
                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "resuming uploading of events, service is resumed.");
                }
            }
            break;
        case MSG_UPLOAD_EVENTS:
            if (mPaused && !forceMessageHandling) {
                mPendingUpload = true;
                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "Message not handled because the service is paused");
                }
                return;
            }
            // If we're already uploading events, just indicate that another round is ready to start.
            if (this.mState == State.UPLOADING) {
                setState(State.PENDING);
            } else {
                // Set before uploadEvents so a request arriving while the report is outstanding
                // becomes PENDING rather than a second concurrent upload.
                setState(State.UPLOADING);
                uploadEvents();
            }
            break;
        }
    }

    void pause() {
        sendMessage(obtainMessage(MSG_PAUSE));
    }

    void resume() {
        sendMessage(obtainMessage(MSG_RESUME));
    }

    /**
     * Queues a forced upload request, which is handled even while the uploader is paused.
     */
    void sendEventsImmediately() {
        Bundle forcedMessageBundle = new Bundle();
        forcedMessageBundle.putBoolean(BUNDLE_KEY_FORCED, true);
        Message msg = obtainMessage(MSG_UPLOAD_EVENTS);
        msg.setData(forcedMessageBundle);
        // Clearing queued uploads first, the delayed poll included, leaves this forced message as
        // the only one.
        removeMessages(MSG_UPLOAD_EVENTS);
        sendMessage(msg);
    }

    void shutdown() {
        // Cancels queued and delayed uploads, then marks the uploader dead; the SHUTDOWN message
        // is itself ignored when handled, since mDead is already true.
        removeMessages(MSG_UPLOAD_EVENTS);
        mDead = true;
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }
}

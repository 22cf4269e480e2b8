package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the HTTP clients: a base URL, headers for the requests it builds, and a request queue.
 * Immediate requests are sent at once through the ConnectionManager; the others wait in the
 * queue, which the client flushes itself QUEUE_FLUSH_DELAY_MS after the first of them arrives,
 * handing the queue to preQueueDispatch and sending what it returns.
 */
public abstract class BaseClient {
    private static final String LOG_TAG = "BaseClient";

    /** Time a non-immediate request waits in the queue for others to join it. */
    private static final long QUEUE_FLUSH_DELAY_MS = 1000;

    /** Runs the flushes of every client. */
    private static final Timer sFlushTimer = new Timer(LOG_TAG, true);

    protected String mBaseUrl = null;

    protected Map<String, String> mHeaders = new HashMap<String, String>();

    private final List<BaseRequest<?>> mQueue = new ArrayList<BaseRequest<?>>();

    public BaseClient(Context context) {
        // Workers are started here so requests from this client can run.
        ConnectionManager.INSTANCE.init(context);
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * Sends an immediate request at once; queues any other for the next flush.
     */
    public void addRequestToQueue(BaseRequest<?> request) {
        if (request.isImmediate()) {
            ConnectionManager.INSTANCE.executeRequest(request, null);
            return;
        }

        synchronized (mQueue) {
            // Requests arriving before the flush join it. For example, requests at 0, 300 and 900
            // ms go together at 1000 ms; one at 1100 ms starts the next flush, at 2100 ms.
            mQueue.add(request);
            // The first request of a batch sets the flush going; the others join it.
            if (mQueue.size() == 1) {
                sFlushTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        flushQueue();
                    }
                }, QUEUE_FLUSH_DELAY_MS);
            }
        }
    }

    private void flushQueue() {
        List<BaseRequest<?>> queue;
        synchronized (mQueue) {
            // Copied and cleared under the lock, so a request added during dispatch starts a new
            // flush.
            queue = new ArrayList<BaseRequest<?>>(mQueue);
            mQueue.clear();
        }

        // Runs on the timer thread, outside the lock.
        List<BaseRequest<?>> dispatch = preQueueDispatch(queue);
        // A null result drops the queued requests unsent, and their listeners never hear.
        if (dispatch == null) {
            return;
        }
        Log.d(LOG_TAG, "Sending " + dispatch.size() + " queued requests");
        for (BaseRequest<?> request : dispatch) {
            ConnectionManager.INSTANCE.executeRequest(request, null);
        }
    }

    /**
     * Called with the queued requests before they are sent.
     *
     * @param queue the queued requests, oldest first
     * @return the requests to send
     */
    public abstract List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue);
}

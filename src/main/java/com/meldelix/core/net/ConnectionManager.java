package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.HttpRequestDelegate;
import com.meldelix.core.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs requests on worker threads: execute(), then the request's onPostExecute(), then the
 * delegate's. Listeners and delegates are called on the worker thread.
 */
public enum ConnectionManager {
    INSTANCE;

    private static final String LOG_TAG = "ConnectionManager";

    /** Worker threads running requests. */
    private static final int WORKER_COUNT = 4;

    /** Times a queued request is sent again after a client error (600) or a 5xx status. */
    private static final int MAX_RETRIES = 3;

    /** Wait before the first retry; it doubles for each retry after. */
    private static final long RETRY_DELAY_MS = 1000;

    private ExecutorService mWorkers = null;
    private ScheduledExecutorService mRetryTimer = null;

    /**
     * Starts the worker threads; later calls do nothing. Must run before requests are executed.
     */
    public synchronized void init(Context context) {
        // Before init, mWorkers is null and executeRequest throws NullPointerException.
        if (mWorkers == null) {
            ThreadFactory daemons = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, LOG_TAG);
                    // Daemon threads, so pending requests never hold the process open.
                    thread.setDaemon(true);
                    return thread;
                }
            };
            // At most four requests run at once; the rest wait in the pool's queue.
            mWorkers = Executors.newFixedThreadPool(WORKER_COUNT, daemons);
            // Retry waits run on their own thread, so a pending retry holds no worker.
            mRetryTimer = Executors.newSingleThreadScheduledExecutor(daemons);
        }
    }

    /**
     * Sends the request on a worker thread.
     *
     * @param request the request
     * @param delegate called after the request's onPostExecute; may be null
     */
    public void executeRequest(final BaseRequest<?> request, final HttpRequestDelegate<?> delegate) {
        mWorkers.execute(new Runnable() {
            @Override
            public void run() {
                // execute and finish run on the same worker, where the listener is called.
                request.execute();
                finish(request, delegate);
            }
        });
    }

    /**
     * Sends the request on a worker thread; while it fails with a client error (600) or a 5xx
     * status it is sent again later, up to MAX_RETRIES times, before its listener is told.
     */
    public void queueAndRetry(final BaseRequest<?> request) {
        mWorkers.execute(new RetryingRun(request, 0));
    }

    private class RetryingRun implements Runnable {
        private final BaseRequest<?> mRequest;
        private final int mRetries;

        RetryingRun(BaseRequest<?> request, int retries) {
            mRequest = request;
            mRetries = retries;
        }

        @Override
        public void run() {
            mRequest.execute();
            // That allows up to four attempts in all: the first and three retries.
            if (mRetries < MAX_RETRIES && shouldRetry(mRequest)) {
                Log.w(LOG_TAG, "Request failed, retry " + (mRetries + 1) + " of " + MAX_RETRIES);
                // The error of this attempt is cleared so the next one is judged on its own.
                mRequest.setError(0, null);
                final RetryingRun next = new RetryingRun(mRequest, mRetries + 1);
                mRetryTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        mWorkers.execute(next);
                    }
                }, RETRY_DELAY_MS << mRetries, TimeUnit.MILLISECONDS);
                return;
            }
            // Only the last attempt's result reaches the listener.
            finish(mRequest, null);
        }
    }

    /**
     * A request without a connection failed on the client side (600); one with a connection has
     * its HTTP status.
     */
    private static boolean shouldRetry(BaseRequest<?> request) {
        HttpURLConnection connection = request.getConnection();
        // No connection means the request failed on the client side (600).
        if (connection == null) {
            return true;
        }
        try {
            // A 4xx status is final; an unreadable status is retried like a client error.
            return connection.getResponseCode() >= 500;
        } catch (IOException e) {
            return true;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void finish(BaseRequest request, HttpRequestDelegate delegate) {
        // Runs on failure too, so the listener always hears; the delegate comes after.
        request.onPostExecute();
        if (delegate != null) {
            delegate.onPostExecute(request);
        }
    }
}

/*
 * Provides a lazily created, process-wide background pool with at most three worker threads, all
 * named ServiceThread, fed by an unbounded FIFO queue. Callers get it through the static getter;
 * the first call creates it under the class lock, and later calls return that same instance.
 */
package com.meldelix.sdk.mobileads.execution;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared thread pool executor for all background/service jobs.
 */
public class ServiceThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int DEFAULT_CORE_THREADS = 0;
    private static final int DEFAULT_MAX_THREADS = 3;
    private static final int DEFAULT_THREAD_KEEP_ALIVE = 1;
    private static final TimeUnit DEFAULT_THREAD_KEEP_ALIVE_UNITS = TimeUnit.SECONDS;

    private static ServiceThreadPoolExecutor SHARED_THREAD_POOL;

    public static ServiceThreadPoolExecutor getSharedThreadPool() {
        // The class monitor guards lazy creation, so concurrent first calls build only one pool.
        synchronized(ServiceThreadPoolExecutor.class) {
            if (SHARED_THREAD_POOL == null) {
                SHARED_THREAD_POOL = new ServiceThreadPoolExecutor();
            }
        }

        return SHARED_THREAD_POOL;
    }

    public ServiceThreadPoolExecutor() {
        // With zero core threads, every worker ends after one idle second; the unbounded queue
        // accepts every task, so none is rejected for lack of capacity while the pool runs.
        super(DEFAULT_CORE_THREADS,
                DEFAULT_MAX_THREADS,
                DEFAULT_THREAD_KEEP_ALIVE,
                DEFAULT_THREAD_KEEP_ALIVE_UNITS,
                new LinkedBlockingQueue<Runnable>());
        setThreadFactory(new ServiceThreadPoolExecutorFactory());
    }

    static class ServiceThreadPoolExecutorFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ServiceThread");
        }
    }
}

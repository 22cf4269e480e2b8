package com.meldelix.sdk.economy.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool of background threads that API calls run on.
 */
public enum TaskPool {
	INSTANCE;

	/**
	 * Cached pool: a new thread whenever all threads are busy, idle ones reused.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}
}

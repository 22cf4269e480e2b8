/*
 * Checks that code runs on an expected thread and, on a mismatch, logs an error, throws one, or
 * does both, as two static flags allow. Both flags start false, so mismatches stay silent until
 * turned on. The main thread must be stored in MAIN_THREAD, and until then every main-thread check
 * fails.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Thread safety checker
 */
class ThreadChecker {

	public static boolean enableThreadLogs = false;
	public static boolean enableThreadErrors = false;
	//Set the appropriate  Thread in your app
	public static Thread MAIN_THREAD;

	private static final String LOG_TAG = ThreadChecker.class.getSimpleName();

  private static void assertFailed(Error error, String msg){
    // Only IllegalThreadError is logged or thrown; other errors passed in are ignored.
    if(error instanceof IllegalThreadError && enableThreadLogs){
      AdLog.e(LOG_TAG,"ASSERT: " + msg,error);
    }

    if(error instanceof IllegalThreadError && enableThreadErrors){
      throw error;
    }
  }

  public static void assertOnMainThread() {
    assertOnThread(MAIN_THREAD);
  }

	public static void assertOnThread(Thread expected) {
		Thread current = Thread.currentThread();
		// Compares by reference; with a null expected thread this is always true, so the check
		// fails.
		if (current != expected) {
      String desc = "onThread " + (expected == null ? "null" : expected.getName());
			assertFailed(new IllegalThreadError(expected), desc);
		}
	}

	public static void assertOnUiThread() {
		assertOnMainThread();
	}

  /**
   * Extends Error, so it can be thrown from methods that declare no exceptions.
   */
  public static class IllegalThreadError extends java.lang.Error {

    public IllegalThreadError(Thread expected){
      super("Illegal thread error - expected=" + (expected == null ? "null" : expected.getName()));
    }
  }
}

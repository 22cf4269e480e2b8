/*
 * Gates the economy's Android log output on one process-wide flag. Verbose, debug, info and
 * warning messages reach android.util.Log only between enableLogging and disableLogging, while
 * both error overloads always write.
 */
package com.meldelix.sdk.economy.util;

import android.util.Log;

/**
 * The economy's log. Errors are always written; the other levels only while logging is enabled
 * (EconomyManager.enableLogging).
 */
public class EconomyLog {
    /**
     * Volatile so a toggle made on one thread is seen by logging calls on any other without
     * locking. It starts false, so nothing below error level is written until logging is enabled.
     */
    private static volatile boolean sEnabled = false;

    public static void enableLogging() {
        sEnabled = true;
    }

    public static void disableLogging() {
        sEnabled = false;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void v(String tag, String message) {
        if (sEnabled) {
            Log.v(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (sEnabled) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (sEnabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (sEnabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

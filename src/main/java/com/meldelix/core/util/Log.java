package com.meldelix.core.util;

/**
 * Logging for the SDK; hands on to android.util.Log and accepts null text.
 */
public class Log {
    /**
     * Only isDebugMode checks this tag; the logging methods take the tag from the caller.
     */
    private static final String TAG = "Meldelix";

    /**
     * Turns a null message into the text "null" so the call still logs something.
     */
    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, text(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, text(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, text(msg), tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, text(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, text(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, text(msg), tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, text(msg), tr);
    }

    /**
     * @return true when debug logging is turned on for the SDK's tag ("adb shell setprop
     *         log.tag.Meldelix DEBUG")
     */
    public static boolean isDebugMode() {
        // True when the tag's level is set to DEBUG or lower, so VERBOSE turns it on too.
        return android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
    }
}

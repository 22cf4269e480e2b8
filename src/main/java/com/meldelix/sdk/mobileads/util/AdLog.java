package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

/** Convenience method for logging in the ad framework **/
public class AdLog
{
    /**
     * Both flags start off, so nothing is logged until setEnabled(true) is called.
     */
    private static boolean sEnabled = false;
    private static boolean sMemoryLogEnabled = false;

    /**
     * Logs a debug message.  Logs are disabled by default.
     * @param tag Debug tag.
     * @param message Log message.
     **/
    public static void d(final String tag, final String message)
    {
        if (sEnabled)
        {
            log(Log.DEBUG, tag, message);
        }
    }

    /**
     * Logs an error message.
     * @param tag Debug tag.
     * @param message Error log message.
     **/
    public static void e(final String tag, final String message)
    {
        if (sEnabled)
        {
            log(Log.ERROR, tag, message);
        }
    }

    /**
     * Logs an error message with a {@link Throwable}.
     * @param tag Debug tag.
     * @param message Error log message.
     * @param throwable An exception.
     **/
    public static void e(final String tag, final String message, final Throwable throwable)
    {
        if (sEnabled)
        {
            log(Log.ERROR, tag, message, throwable);
        }
    }

    /**
     * @return True if {@link AdLog} has been enabled.
     **/
    public static boolean isEnabled()
    {
        return sEnabled;
    }
    
    public static boolean isMemoryLogEnabled()
    {
        return sMemoryLogEnabled;
    }
    
    /**
     * Logs an info message.
     * @param tag Debug tag.
     * @param message Info log message.
     **/
    public static void i(final String tag, final String message)
    {
        if (sEnabled)
        {
            log(Log.INFO, tag, message);
        }
    }

    private static void log(final int priority, final String tag, final String message)
    {
        // Every line goes out under the "[ZADE]" tag, with the caller's tag folded into the
        // message text.
        log(priority, "[ZADE]", tag + ": " + message, null);
    }
    
    private static void log(final int level, final String tag, final String message, final Throwable e)
    {
        // The stack trace is appended to the message so it is split and printed along with it.
        final String fullMessage = e != null ? (message + "\n" + Log.getStackTraceString(e)) : message;
        
        // Split long log messages into multiple display lines:
        final int max = 4000;
        final int end = fullMessage.length();
        Log.println(level, tag, fullMessage.substring(0, Math.min(end, max)));
        
        if (end > max)
        {
            // Recurses through the three-argument overload on the remaining text, which passes a
            // null throwable, so the stack trace is not appended again.
            log(level, tag, fullMessage.substring(max));
        }
    }

    /**
     * log some memory usage statistics
     * @param tag Debug tag.
     * @param memTag Message of what the memory log is describing
     * @param context Context to get android memory stats
     */
    public static void m(String tag, String memTag, Context context)
    {
        // Memory stats are printed only when both general and memory logging are enabled.
        if(sEnabled && sMemoryLogEnabled)
        {
            DecimalFormat mbLog = new DecimalFormat("#.00");
            // CEILING rounding means the reported megabytes and percentages never understate
            // usage.
            mbLog.setRoundingMode(RoundingMode.CEILING);
            
            // Byte counts are divided by 1024*1024 to give MB, for example 3145728 bytes becomes
            // 3.00.
            float nativeHeapUsed = MemoryUtils.getNativeHeapAllocatedSize() / MemoryUtils.MegabyteInBytes;
            float nativeHeapFree = MemoryUtils.getNativeHeapSize() / MemoryUtils.MegabyteInBytes;
            float vmHeapUsed = MemoryUtils.getRuntimeAllocatedHeap() / MemoryUtils.MegabyteInBytes;
            float vmHeapFree = MemoryUtils.getRuntimeTotalHeap() / MemoryUtils.MegabyteInBytes;
            
            HashMap<String, Long> pss = MemoryUtils.getPSSforProcess(context, context.getPackageName());
            
            float totalAvailable = MemoryUtils.getAvailableMemory(context) / MemoryUtils.MegabyteInBytes;
            // Throws NullPointerException if the map has no "TOTAL_PSS" entry.
            float totalPss = pss.get(MemoryUtils.TOTAL_PSS) / MemoryUtils.MegabyteInBytes;
            
            log(Log.INFO, tag, "Memory Log for: " + memTag);
            log(Log.INFO, tag, "Native Heap Allocation: " + mbLog.format(nativeHeapUsed) + "MB / " + mbLog.format(nativeHeapFree) + "MB [" + mbLog.format((nativeHeapUsed/nativeHeapFree)*100f) + "%]");
            log(Log.INFO, tag, "VM Heap Allocation: " + mbLog.format(vmHeapUsed) + "MB / " + mbLog.format(vmHeapFree) + "MB [" + mbLog.format((vmHeapUsed/vmHeapFree)*100f) + "%]");
            log(Log.INFO, tag, "PSS Usage for this Process:" + mbLog.format(totalPss) + "MB / " + mbLog.format(totalAvailable) + "MB [" + mbLog.format((totalPss/totalAvailable)*100f) + "%]");
        }
    }
    
    /**
     * Sets whether or not logging is enabled. Logging is disabled by default.
     * @param enabled Set to true to enable logging.
     **/
    public static void setEnabled(final boolean enabled)
    {
        sEnabled = enabled;
    }
    
    public static void setMemoryLogEnabled(boolean memoryLogEnabled)
    {
        sMemoryLogEnabled = memoryLogEnabled;
    }
    
    /**
     * Logs a verbose message.
     * @param tag Debug tag.
     * @param message Verbose log message.
     **/
    public static void v(final String tag, final String message)
    {
        if (sEnabled)
        {
            log(Log.VERBOSE, tag, message);
        }
    }

    /**
     * Logs a warn message.
     * @param tag Debug tag.
     * @param message Warn log message.
     **/
    public static void w(final String tag, final String message)
    {
        if (sEnabled)
        {
            log(Log.WARN, tag, message);
        }
    }
}

/*
 * Gathers device and process memory figures from ActivityManager, Debug and Runtime, and packs
 * them into a map for an ad event. getWithinMemoryThresholdInfo is the main entry: it takes PSS
 * for this app's process from getPSSforProcess, reads available, low-memory threshold and total
 * RAM through the getMemoryInfo helpers, and reads native and runtime heap sizes. From these it
 * builds a JSON text message and a map of whole-megabyte values, plus a flag that compares free
 * memory beyond the system threshold with the limit set on MeldelixAdsManager. Each helper queries
 * the system afresh, so the figures come from separate snapshots.
 */
package com.meldelix.sdk.mobileads.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

// common methods to track memory usage and memory availability

public class MemoryUtils {

   public static final String TAG = "MEMORY_LOG";
    public static final boolean LOGGING_ENABLED = true;
    public static final int kilobyteInBytes = 1024;
    public static final float MegabyteInBytes = 1024 * (1024F);
    public static final String AVAILABLE_PSS = "AVAILABLE_PSS";
    public static final String USED_PSS = "USED_PSS";
    public static final String THRESHOLD_PSS = "THRESHOLD_PSS";
    public static final String TOTAL_DEVICE_MEM = "TOTAL_DEVICE_MEM";
    public static final String IS_WITHIN_MEMORY_THRESHOLD = "IS_WITHIN_MEMORY_THRESHOLD";
    public static final String MESSAGE = "MESSAGE";
    public static final String TOTAL_PRIVATE_DIRTY = "TOTAL_PRIVATE_DIRTY";
    public static final String TOTAL_SHARED_DIRTY = "TOTAL_SHARED_DIRTY";
    public static final String TOTAL_PSS = "TOTAL_PSS";


    // Get an instance of the activity manager
    public static ActivityManager getActivityManager(Context context){
        return(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    }
    /**
     * Attempts to discover the device model
     */
    public static String getDeviceModel() {

        return android.os.Build.MODEL;
    }

    /**
     * Attempts to get the Android version
     *
     */
    public static String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }


    /*
        This tells us how far away we are from two things.  One is the low memory state and two is how much memory this app is using
     */
    public static HashMap<String, Object> getWithinMemoryThresholdInfo(Context context, String event) {
        HashMap<String, Object> thresholdInfo = new HashMap<String, Object>();
        // get the threshold amount of memory as set by the client
        long thresholdMemLeft = MeldelixAdsManager.getMemoryThreshold();

        // Two decimals with an optional integer part, always rounded up: 12.341 becomes "12.35"
        // and 0.5 becomes ".50".
        DecimalFormat f = new DecimalFormat("#.00");
        f.setRoundingMode(RoundingMode.CEILING);

        // Throws a RuntimeException before any message is built when no running process name
        // contains the package name.
        HashMap<String, Long> memStats = getPSSforProcess(context, context.getPackageName());
        // Every getter below returns bytes, so dividing by 1024*1024 gives megabytes; 524288000
        // bytes becomes 500.0.
        float avail = (float) getAvailableMemory(context) / MegabyteInBytes;
        float threshold = (float) getLowMemoryThreshold(context) / MegabyteInBytes;
        float totalDeviceMem = (float) getTotalMemory(context) / MegabyteInBytes;
        // get current used PSS
        float usedPSS = (float) memStats.get(TOTAL_PSS) / MegabyteInBytes;

        // memory format information
        float nativeHeapFree = (float) getNativeHeapAllocatedSize() / MegabyteInBytes;
        float nativeHeapSize = (float) getNativeHeapSize() / MegabyteInBytes;
        float runtimeUsedHeap = (float) getRuntimeAllocatedHeap() / MegabyteInBytes;
        float runtimeHeapTotal = (float) getRuntimeTotalHeap() / MegabyteInBytes;

        JSONObject message = new JSONObject();
        // Either caught exception stops filling the message but keeps the entries already put, and
        // the map below is still filled and returned.
        try {
            message.put("Total Process PSS (RAM) (MB)", f.format((float) (memStats.get(TOTAL_PSS)) / MegabyteInBytes));
            message.put("Private Dirty Process PSS (RAM) (MB)", f.format((float) (memStats.get(TOTAL_PRIVATE_DIRTY)) / MegabyteInBytes));
            message.put("Shared Dirty Process PSS (RAM) (MB)", f.format((float) (memStats.get(TOTAL_SHARED_DIRTY)) / MegabyteInBytes));
            message.put("Device", getDeviceModel());
            message.put("OS", getDeviceOS());
            message.put("Event", event);
            message.put("Available Memory (RAM) (MB)", f.format(avail));
            message.put("Low Memory State", isLowMemory(context));
            message.put("Low Memory Threshold", f.format(getLowMemoryThreshold(context)));
            message.put("Percent Used Memory", f.format(usedPSS));
            message.put("Native Heap Allocated (MB)", f.format(nativeHeapFree));
            // Allocated share of the native heap, e.g. 30 MB of 40 MB gives "75.00".
            message.put("Native Heap Usage Percentage (%)", f.format((nativeHeapFree / nativeHeapSize) * 100));
            message.put("Runtime Heap Available Size (MB)", f.format(runtimeUsedHeap));
            // Used share of the current runtime heap, e.g. 12 MB used of 16 MB gives "75.00".
            message.put("Runtime Heap Available Percent (%)", f.format((runtimeUsedHeap / runtimeHeapTotal) * 100));
            message.put("Native Heap Available Size (MB)", f.format(nativeHeapSize));
        } catch (JSONException e) {
            AdLog.e(TAG, "JSON exception putting memory usage information in message");
        } catch (NullPointerException ne){
            AdLog.e(TAG, "Nullpointer exception putting memory usage information in message");
        }

        // The flag is true only when free memory above the system low-memory threshold, in
        // megabytes, exceeds the client limit: 1500 available minus 200 threshold is 1300, which
        // passes a limit of 1000.
        thresholdInfo.put(IS_WITHIN_MEMORY_THRESHOLD, (avail - threshold) > thresholdMemLeft);
        // longValue truncates toward zero, so 123.9 MB is stored as 123.
        thresholdInfo.put(USED_PSS, Float.valueOf((float) (memStats.get(TOTAL_PSS)) / MegabyteInBytes).longValue());
        thresholdInfo.put(AVAILABLE_PSS, Float.valueOf((float) getAvailableMemory(context) / MegabyteInBytes).longValue());
        thresholdInfo.put(MESSAGE, message.toString());
        thresholdInfo.put(THRESHOLD_PSS, Float.valueOf(threshold).longValue());
        thresholdInfo.put(TOTAL_DEVICE_MEM, Float.valueOf(totalDeviceMem).longValue());

        return thresholdInfo;
    }


    public static boolean isLowMemory(Context context){
        return getMemoryInfo(context).lowMemory;
    }
    public static long getTotalMemory(Context context){
        return getMemoryInfo(context).totalMem;
    }
    public static long getLowMemoryThreshold(Context context){
        return getMemoryInfo(context).threshold;
    }
    public static long getAvailableMemory(Context context){
        return getMemoryInfo(context).availMem;
    }
    /**
     * Builds a new MemoryInfo on every call, so isLowMemory, getTotalMemory, getLowMemoryThreshold
     * and getAvailableMemory each trigger their own system query; the byte fields are filled in
     * place by getMemoryInfo.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context){
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Bytes currently allocated in the native heap, as reported by Debug.
     */
    public static long getNativeHeapAllocatedSize(){
        return Debug.getNativeHeapAllocatedSize();
    }

    public static long getNativeHeapFreeSize(){
        return Debug.getNativeHeapFreeSize();

    }
    /**
     * Total native heap size in bytes, the denominator of the native usage percentage above.
     */
    public static long getNativeHeapSize(){
        return Debug.getNativeHeapSize();
    }

    /**
     * Get the maximum allocatable run time heap size
     * @param context
     */
    public static long getMaxRuntimeHeapBeforeError(Context context){
        ActivityManager actManager = MemoryUtils.getActivityManager(context);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(mi);
        // The result comes only from Runtime.maxMemory, the most the VM heap may grow to, in
        // bytes.
        return Runtime.getRuntime().maxMemory();

    }


    public static long getRuntimeAllocatedHeap(){
        // Used heap is the VM's current heap size minus its free part; both are in bytes and the
        // heap can still grow toward maxMemory.
        return  Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

    }

    public static long getRuntimeTotalHeap(){
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Total physical RAM of the device, or 0 below API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getDevicePhysicalRAM(Context context) {
        long physicalMemory = 0;
        // MemoryInfo.totalMem exists from API 16, so older devices take the default of 0.
        if(android.os.Build.VERSION.SDK_INT >= 16){
            ActivityManager actManager = MemoryUtils.getActivityManager(context);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            physicalMemory = memInfo.totalMem;
        }
        return physicalMemory;
    }
    /**
     * Reports the memory class (per-app heap limit in MB) of this device.
     */
    public static int getIdealHeapUseSize(Context context){
        ActivityManager actManager = MemoryUtils.getActivityManager(context);
        // The memory class is given in megabytes, not bytes.
        return actManager.getMemoryClass();


    }


    /**
     * Collects private dirty, shared dirty and total PSS (in bytes) of the processes whose name contains the given text.
     *
     * @param app
     */
    public static HashMap<String, Long> getPSSforProcess(Context context, String app) {
        HashMap<String, Long> usedPSS = new HashMap<String, Long>();
        Boolean foundApp = false;
        int pid = -99;
        List<ActivityManager.RunningAppProcessInfo> memInfoApps = getActivityManager(context).getRunningAppProcesses();
        Map<Integer, String> paMap = new TreeMap<Integer, String>();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : memInfoApps) {
            // A substring match, so the package name also matches the app's other processes, such
            // as one whose name adds a ":" suffix.
            if (runningAppProcessInfo.processName.contains(app)) {
                paMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
                foundApp = true;
            }
        }

        if (!foundApp) {
            // Callers get no empty map in this case; the exception propagates out of
            // getWithinMemoryThresholdInfo as well.
            throw new RuntimeException("Could not find Process with name" + app);
        } else {
            // The TreeMap walks pids in ascending order and each pass overwrites the same three
            // keys, so the map ends holding the figures of the highest matching pid.
            for (Integer key : paMap.keySet()) {
                pid = key;
                int[] mPids = {pid};
                Debug.MemoryInfo[] MemoryInfoArray = getActivityManager(context).getProcessMemoryInfo(mPids);
                for (Debug.MemoryInfo pidMemoryInfo : MemoryInfoArray) {
                    // Debug.MemoryInfo reports kilobytes; multiplying by 1024 stores bytes, so
                    // 2048 kB becomes 2097152.
                    usedPSS.put(TOTAL_PRIVATE_DIRTY, Long.valueOf(pidMemoryInfo.getTotalPrivateDirty() * kilobyteInBytes));
                    usedPSS.put(TOTAL_SHARED_DIRTY, Long.valueOf(pidMemoryInfo.getTotalSharedDirty() * kilobyteInBytes));
                    usedPSS.put(TOTAL_PSS, Long.valueOf(pidMemoryInfo.getTotalPss() * kilobyteInBytes));
                }
            }
        }
        return usedPSS;
    }
}

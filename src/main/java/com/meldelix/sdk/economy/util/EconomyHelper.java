package com.meldelix.sdk.economy.util;

import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All economy network work is serialized onto one background looper thread, created once when this
 * class loads.
 */
public class EconomyHelper {
    //The handler and thread used to serialize the Economy SDKs communication
    private static final HandlerThread sTransactionThread = new HandlerThread("EconomyTransactionThread");
    private static final Handler sTransactionThreadHandler;

    static {
        // The thread must be started before getLooper(); on a thread that was never started,
        // getLooper() returns null and the Handler constructor would fail.
        sTransactionThread.start();
        sTransactionThreadHandler = new Handler(sTransactionThread.getLooper());
    }

    /**
     * Get the handler of the thread on which economy transactions are processed
     */
    public static Handler getTransactionThreadHandler() {
        return sTransactionThreadHandler;
    }

    public static boolean isOnTransactionThread() {
        // Compares thread identity with the single HandlerThread. Code that has been posted to the
        // handler sees true.
        return Thread.currentThread() == sTransactionThread;
    }

    /**
     * Given a JSONObject, parse out the specified object as a Json Object
     * @param obj object holding the field
     * @param objectName name of the field containing the JSON string
     * @return the parsed object, or an empty object if it could not be parsed
     */
    public static JSONObject parseJsonMetaData(JSONObject obj, String objectName) {
        // check this object that is needed to be serialized for possible null use cases
        JSONObject fieldObject = null;
        try {
            // The field must hold a JSON string, not a nested object. A missing key or unparsable
            // text throws JSONException, which is swallowed. A null obj is not caught.
            fieldObject = new JSONObject(obj.getString(objectName));
        } catch (JSONException e) {
            //NOP
        }
        // Callers always get a non-null object; it is empty when the field was absent or invalid.
        if (fieldObject == null) {
            fieldObject = new JSONObject();
        }
        return fieldObject;
    }

    /**
     * Runs the task immediately when already on the transaction thread, keeping ordering and
     * avoiding a re-post. Otherwise it is queued, so the call returns before the task runs.
     */
    public static void runOnTransactionThread (Runnable runnable){
        if(EconomyHelper.isOnTransactionThread()){
            runnable.run();
        }else{
            EconomyHelper.getTransactionThreadHandler().post(runnable);
        }
    }
}

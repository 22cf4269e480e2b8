package com.qihoopay.insdk.matrix;

import android.content.Context;
import android.content.Intent;

import com.qihoopay.sdk.protocols.IDispatcherCallback;

/**
 * Stand-in for the 360 pay SDK's entry point, which can't be had here. Nothing is ever paid: every
 * pay screen answers at once that the user cancelled (error_code -1).
 */
public class Matrix {
    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        callback.onFinished("{\"error_code\":-1,\"error_msg\":\"cancelled by user\"}");
    }
}

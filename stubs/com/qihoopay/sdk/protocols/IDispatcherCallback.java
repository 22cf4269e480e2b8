package com.qihoopay.sdk.protocols;

/**
 * Stand-in for the 360 pay SDK's callback: receives the pay screen's outcome as JSON text.
 */
public interface IDispatcherCallback {
    void onFinished(String data);
}

package com.meldelix.sdk.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.sdk.mobileads.service.ApiCall;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.AdServer;

/**
 * Shared by the ads tests: one ad server stand-in for the whole run (the SDK's auth singleton keeps
 * the user it registered there), and waiting while the main looper runs.
 */
final class AdsTestSupport {

    private static AdServer sServer;

    /** @return the ad server stand-in, started once; the SDK's calls go to it */
    static synchronized AdServer server() throws IOException {
        if (sServer == null) {
            sServer = new AdServer();
        }
        ApiCall.setDefaultURL(sServer.url());
        return sServer;
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

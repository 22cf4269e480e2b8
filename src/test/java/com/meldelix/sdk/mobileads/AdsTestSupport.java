package com.meldelix.sdk.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;
import com.meldelix.sdk.mobileads.service.ApiCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AdServer;

/**
 * Shared by the ads tests: one ad server stand-in for the whole run (the SDK's auth singleton keeps
 * the user it registered there), the ad services wired as the ads manager wires them, and waiting
 * while the main looper runs.
 */
public final class AdsTestSupport {

    /**
     * @return the ad server stand-in, started once; the SDK's calls go to it. Robolectric gives
     *         each test fresh app data and an emptied main looper, so the SDK's auth singleton
     *         starts afresh too, as in a new process.
     */
    static AdServer server() throws Exception {
        AdServer server = AdServer.shared();
        // The default URL is static and must point at the server before any service is built.
        ApiCall.setDefaultURL(server.url());
        // Cleared on every test so no auth or credit state from an earlier test survives.
        forgetProcess();
        return server;
    }

    /**
     * Forgets the SDK's process-wide singletons, the auth and the pending credits, as a new process
     * would: a credit a test leaves pending would otherwise be handed to the next test's game.
     */
    public static void forgetProcess() throws Exception {
        for (String name : new String[] {"sSharedInstance", "sStorage"}) {
            // These names must match the SDK's private static fields; a rename makes
            // getDeclaredField throw NoSuchFieldException.
            java.lang.reflect.Field field = ZapAnonymousAuthorization.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target sets the static field.
            field.set(null, null);
        }
        java.lang.reflect.Field credits = PendingCreditStorage.class.getDeclaredField("sStorage");
        credits.setAccessible(true);
        credits.set(null, null);
    }

    /** The services on one shared handler thread, as the ads manager builds them. */
    static class Services implements AdsDelegate {
        /**
         * One thread shared by config, report and attributes, as in the ads manager.
         */
        final HandlerThread thread = new HandlerThread("ads");
        final DefaultAdConfiguration config = new DefaultAdConfiguration(thread);
        /**
         * Same app id that params and authSettles use.
         */
        final DefaultAdRemoteService remote = new DefaultAdRemoteService(ZapAnonymousAuthorization.getSharedInstance("looney"), config, 1, null);
        final DefaultAdLocalStorage storage = new DefaultAdLocalStorage();
        final DefaultAdReportService report = new DefaultAdReportService(remote, storage, config, thread);
        final DefaultIncentivizedCreditQueue credits = new DefaultIncentivizedCreditQueue(report, config);
        final DefaultUserAttributesManager attributes = new DefaultUserAttributesManager(remote, thread, config);
        final DefaultIncentivizedAdCache cache = new DefaultIncentivizedAdCache(remote, credits, config);
        final List<IncentivizedCredit> processed = Collections.synchronizedList(new ArrayList<IncentivizedCredit>());

        Services(Context context) {
            // Cross references are set before any start, so every service sees its peers once
            // started.
            config.setRemoteService(remote);
            config.setReportService(report);
            remote.setReportService(report);
            ClientConfigOptions options = new ClientConfigOptions();
            // Started before the services, which post work to it.
            thread.start();
            config.start(context, this, options);
            storage.start(context, this, options);
            credits.start(context, this, options);
            remote.start(context, this, options);
            report.start(context, this, options);
            cache.start(context, this, options);
            attributes.start(context, this, options);
            // The config fetch and the initialization report begin only after every service has
            // started.
            config.beginUpdatingConfig();
            report.reportInitialized();
            try {
                // Every test starts with a session in place.
                await("session", () -> remote.mAuthWorkerThreadHandler.getUserSession() != null);
            } catch (Exception e) {
                // Wrapped because a constructor run from field initializers cannot pass a checked
                // exception from a lambda call.
                throw new AssertionError(e);
            }
        }

        void destroy() throws Exception {
            // An auth answer still in flight would be lost when Robolectric empties the main
            // looper.
            authSettles();
            // The shared thread stops first, so no queued report reaches the closed storage.
            thread.quit();
            // Joined so no task is still running while the services close.
            thread.join();
            config.destroy();
            report.destroy();
            storage.destroy();
            remote.destroy();
            credits.destroy();
            cache.destroy();
            attributes.destroy();
            // Run last, after the destroyed services no longer touch the singletons.
            forgetProcess();
        }

        /** Fills a slot controller's parameters with these services, for the slot of the game's app. */
        <P extends BaseAdSlotControllerParameters> P params(P params, String slot, AdSlotType type) {
            params.mRemoteService = remote;
            params.mReportService = report;
            params.mConfiguration = config;
            params.mSlotName = slot;
            params.mSlotType = type;
            params.mAppId = "looney";
            return params;
        }

        @Override
        public void processCredit(IncentivizedCredit credit) {
            // Synchronized because credits may arrive off the test thread while the test reads the
            // list.
            processed.add(credit);
        }

        @Override
        public void sessionStartFailure(String errorCode, String request) {
        }

        @Override
        public void sessionStartSuccessful(String impressionId, String request) {
        }
    }

    /**
     * Waits until no anonymous auth request is in flight. Its answer comes through the main looper,
     * which Robolectric empties between tests; an answer lost that way would leave the SDK's auth
     * singleton waiting for good.
     */
    static void authSettles() throws Exception {
        final Object auth = ZapAnonymousAuthorization.getSharedInstance("looney");
        final java.lang.reflect.Field inProgress = auth.getClass().getDeclaredField("mRequestInProgress");
        inProgress.setAccessible(true);
        await("auth settled", () -> {
            synchronized (auth) {
                return !inProgress.getBoolean(auth);
            }
        });
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock time, independent of the looper clock that advance moves.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Runs due main-looper tasks so listeners posted there fire; the sleep lets background
            // threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more pass delivers anything posted together with the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

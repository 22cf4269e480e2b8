/*
 * Runs anonymous session refreshes on the looper it is given. refreshNow posts an immediate
 * message, and handleMessage resolves it through refreshSessionAndNotifyListener. Unless an
 * immediate refresh is already queued, each handled refresh re-arms one delayed message: an hour
 * out after a session is obtained, or five minutes out after a failure. A refresh reuses the
 * cached mUserSession unless none exists or the message's callback forces a refresh; otherwise it
 * calls the provider and blocks the looper thread on an AnonymousAuthListenerImpl latch until
 * completion. shutdown queues a message that, once handled, drops every pending message.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AnonymousSessionResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

public class DapiAnonAuthHandler extends Handler {

    /**
     * Delay before the next scheduled refresh after a refresh that ended with a session.
     */
    private static final long ANON_AUTH_RENEW_DELAY_MILLIS = 3600000L; // 1 hour

    /**
     * Delay before retrying after a refresh that ended without a session.
     */
    private static final long ANON_AUTH_RETRY_DELAY_MILLIS = 300000L; // 5 minutes

    /**
     * NOW and LATER are handled alike, but only LATER is removed and re-posted by
     * scheduleSessionRefresh, so rescheduling never cancels a queued immediate refresh.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_REFRESH_ANON_TOKEN_NOW = 1;
    private static final int MSG_REFRESH_ANON_TOKEN_LATER = 2;
    /**
     * Application context is taken so the handler does not hold on to a shorter-lived context such
     * as an Activity that was passed in.
     */
    private final Context mContext;

    private AnonymousAuthorizationProvider mProvider;

    static final String LOG_TAG = DapiAnonAuthHandler.class.getSimpleName();
    /**
     * Written by AnonymousAuthListenerImpl.onComplete on success; stays null until the first
     * session is obtained.
     */
    AnonymousSession mUserSession = null;

    /**
     * Notified after each successful authentication, before the per-request AnonAuthCallback runs.
     */
    DapiAnonAuthHandler.SessionCallback mSessionCallback;

    public DapiAnonAuthHandler(final Context context, AnonymousAuthorizationProvider provider, final Looper looper, DapiAnonAuthHandler.SessionCallback callback) {

        super(looper);

        this.mContext = context.getApplicationContext();
        this.mProvider = provider;
        this.mSessionCallback = callback;
    }

    /**
     * Keeps at most one delayed refresh pending by removing any earlier LATER message first.
     * Posting is skipped while a shutdown is queued, since that shutdown would clear it anyway.
     */
    private void scheduleSessionRefresh(long delay) {

        this.removeMessages(MSG_REFRESH_ANON_TOKEN_LATER);

        if (!this.hasMessages(MSG_SHUTDOWN)) {

            this.sendEmptyMessageDelayed(MSG_REFRESH_ANON_TOKEN_LATER, delay);

            if (AdLog.isEnabled()) AdLog.d(LOG_TAG,"Session refresh scheduled after " + delay + " ms");

        } else {

            if (AdLog.isEnabled()) AdLog.d(LOG_TAG,"Session refresh not scheduled due to pending shutdown");

        }

    }

    /**
     * With no provider, the listener completes at once with a null session; this counts its latch
     * down, so waitForResults returns false without blocking.
     */
    protected void authenticateAnonUser(AnonymousAuthListenerImpl listener) {

        if (this.mProvider == null) {

           listener.onComplete(new AnonymousSessionResult(null,"AuthProvider is null"));

        } else {

            mProvider.authenticateAnonymousUser(mContext,listener);

        }


    }

    /**
     * Only messages posted through refreshNow(callback) carry a callback in obj; plain and delayed
     * refresh messages yield null.
     */
    protected AnonAuthCallback extractAuthCallback(Message msg) {

        return (msg.obj != null && (msg.obj instanceof AnonAuthCallback)) ? (AnonAuthCallback)msg.obj : null;

    }

    public AnonymousSession getUserSession() {
        return this.mUserSession;
    }

    @Override
    public void handleMessage(final Message msg) {

        switch (msg.what) {

            case MSG_SHUTDOWN:

                if (AdLog.isEnabled()) AdLog.d(LOG_TAG,"Received shutdown message");

                // Clean up
                removeCallbacksAndMessages(null);
                break;

            case MSG_REFRESH_ANON_TOKEN_NOW:
            case MSG_REFRESH_ANON_TOKEN_LATER:

                if (AdLog.isEnabled()) AdLog.d(LOG_TAG,"Received refresh message");

                // Runs on the looper thread and may block there until the provider answers; the
                // outcome picks the next delay, for example a failure gives 300000 ms.
                boolean hasSession = this.refreshSessionAndNotifyListener(extractAuthCallback(msg));
                // A queued immediate refresh re-arms the delayed timer itself when it is handled,
                // so scheduling here is skipped.
                if (!this.hasMessages(MSG_REFRESH_ANON_TOKEN_NOW)) {
                    scheduleSessionRefresh(hasSession ? ANON_AUTH_RENEW_DELAY_MILLIS : ANON_AUTH_RETRY_DELAY_MILLIS);
                } else {
                    if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Not scheduling delayed refresh since an immediate is already queued");
                }

                break;
        }


    }

    public boolean refreshNow() {
        return this.sendEmptyMessage(MSG_REFRESH_ANON_TOKEN_NOW);
    }

    public boolean refreshNow(AnonAuthCallback callback) {
        return this.sendMessage(this.obtainMessage(MSG_REFRESH_ANON_TOKEN_NOW, (Object)callback));
    }

    protected boolean refreshSessionAndNotifyListener(AnonAuthCallback authCallback) {

        boolean isSessionValid = false;

        // The provider is contacted only when no session is cached or the callback forces a
        // refresh, so a plain refreshNow() with a cached session returns true without calling it.
        if ((authCallback == null || !authCallback.isForcedRefresh()) && (mUserSession != null)) {

            if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Session already available");

            isSessionValid = true;

            if (authCallback != null) {
                authCallback.onSuccess(mUserSession);
            }

        } else {

            if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Refreshing session...");

            AnonymousAuthListenerImpl listener = new AnonymousAuthListenerImpl(this,authCallback);

            authenticateAnonUser(listener);

            // Blocks until the listener's onComplete counts down its latch.
            isSessionValid = waitForResults(listener);

        }

        return isSessionValid;

    }

    /**
     * Queued behind messages already pending, so immediate refreshes posted earlier still run
     * before the queue is cleared.
     */
    public boolean shutdown() {
        return this.sendEmptyMessage(MSG_SHUTDOWN);
    }

    protected boolean waitForResults(AnonymousAuthListenerImpl listener) {

        if (AdLog.isEnabled()) AdLog.d(LOG_TAG,"Waiting for session refresh result...");

        if (listener.waitForResult()) {

            if (AdLog.isEnabled()) AdLog.d(LOG_TAG,"Session refresh succeeded");

            return true;

        } else {

            if (AdLog.isEnabled()) AdLog.d(LOG_TAG,"Session refresh failed");

            return false;

        }

    }

    /**
     * Told each time a session has been obtained.
     */
    public interface SessionCallback {
        void onComplete();
    }

    /**
     * Base class for getting Session results if it needs to be refreshed
     */
    public static abstract class AnonAuthCallback {

        private boolean mForceRefresh = false;

        public AnonAuthCallback(boolean forceRefresh) {
            this.mForceRefresh = forceRefresh;
        }

        public boolean isForcedRefresh() {
            return this.mForceRefresh;
        }
        public abstract void onSuccess(AnonymousSession session);
        public abstract void onError(String message);

    }

    /**
     * Bridges one provider call to the blocked looper thread: waitForResult waits on a latch of
     * count one that onComplete releases.
     */
    public static class AnonymousAuthListenerImpl implements CompletionBlock<AnonymousSessionResult> {

        final DapiAnonAuthHandler mHandler;

        private CountDownLatch mDoneSignal;
        private boolean mResult;

        private AnonAuthCallback mAuthCallback;

        public AnonymousAuthListenerImpl(DapiAnonAuthHandler mHandler, AnonAuthCallback authCallback) {

            this.mHandler = mHandler;
            this.mAuthCallback = authCallback;

            mDoneSignal = new CountDownLatch(1);
            mResult = false;

        }

        @Override
        public void onComplete(AnonymousSessionResult result) {

            AnonymousSession session = result.getSession();

            if (session != null) {

                mResult = true;
                // The session is stored on the handler before any callback runs, so getUserSession
                // already returns it inside those callbacks.
                mHandler.mUserSession = session;
                mHandler.mSessionCallback.onComplete();

            } else {

                mResult = false;

            }

             try {
                 if (this.mAuthCallback != null) {
                     if (session == null) {
                         mAuthCallback.onError(result.getErrorMessage());
                     } else {
                         mAuthCallback.onSuccess(session);
                     }
                 }
             } finally {
                 // Done in finally so the waiting thread is released even if the auth callback
                 // throws.
                 mDoneSignal.countDown();
             }

        }

        public boolean waitForResult() {

            try {
                mDoneSignal.await();
            } catch (InterruptedException e) {
                // On interrupt, the method returns whatever mResult holds at that moment, which is
                // false unless onComplete has already stored a session.
                if (AdLog.isEnabled())
                    AdLog.w(DapiAnonAuthHandler.LOG_TAG, "Done signal interruped: " + e);
            }

            return mResult;

        }

    }


}

/*
 * Wraps the caller's listener for a startup retry so that the manager's fetching-startup-data flag
 * is reset to false on both outcomes before the caller is notified. The caller's listener may be
 * null, in which case only the flag is cleared. A failed retry is also logged as a warning.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.util.EconomyLog;

/**
 * Clears the fetching-startup-data flag once a startup retry finishes, then notifies the listener.
 */
class EconomyManager$18 implements GenericRequestListener {
    final EconomyManager economyManager;
    final GenericRequestListener listener;

    EconomyManager$18(EconomyManager economyManager, GenericRequestListener genericrequestlistener) {
        this.economyManager = economyManager;
        listener = genericrequestlistener;
    }

    public void onError(EconomyErrorCode errorCode, String errorString) {
        EconomyLog.w(EconomyManager.LOG_TAG, "Retry startup failed");
        economyManager.mFetchingStartupData.getAndSet(false);
        if (listener != null) {
            listener.onError(errorCode, errorString);
        }
    }

    public void onSuccess() {
        economyManager.mFetchingStartupData.getAndSet(false);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}

/*
 * Reacts to the outcome of a full re-sync run when the sync timer fires. Both paths first resume
 * transaction sending in EconomyTransactionManager and then report to the manager's primary
 * listener: success as onSync(true), failure as onSyncFailed with a fixed ServerCommunicationError
 * and a generic message, while the underlying error code and text go only to the log.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.util.EconomyLog;

/**
 * Handles the result of the full re-sync started when the sync timer fires.
 */
class EconomyManager$1 implements GenericRequestListener {
    final EconomyManager economyManager;

    EconomyManager$1(EconomyManager economyManager) {
        this.economyManager = economyManager;
    }

    public void onError(EconomyErrorCode economyerrorcode, String errorString) {
        EconomyLog.e(EconomyManager.LOG_TAG, (new StringBuilder()).append("Failed to complete full re-sync on timer fired. fetchStartupData failed with error: ").append(economyerrorcode).append(" - ").append(errorString).toString());
        EconomyTransactionManager.getInstance().unpauseSendingTransactions();
        economyManager.mPrimaryListener.onSyncFailed(EconomyErrorCode.ServerCommunicationError, "Could not sync data at this time.");
    }

    public void onSuccess()
    {
        EconomyTransactionManager.getInstance().unpauseSendingTransactions();
        economyManager.mPrimaryListener.onSync(true);
    }
}

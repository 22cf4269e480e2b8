/*
 * Callback for a timer-driven resync of account data. Both outcomes unpause transaction sending
 * and then notify the primary listener; only success records the run time on the periodic task.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.periodicTasks.PeriodicSyncTask;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;

class EconomyManager$2
  implements GenericRequestListener
{
  final EconomyManager manager;
  final PeriodicSyncTask task;
  final Date currentDate;

  EconomyManager$2(EconomyManager manager, PeriodicSyncTask task, Date currentDate)
  {
    this.manager = manager;
    this.task = task;
    this.currentDate = currentDate;
  }

  /**
   * The caller's error code is only logged; the primary listener always gets
   * ServerCommunicationError with a fixed message.
   */
  public final void onError(EconomyErrorCode errorCode, String message)
  {
    EconomyLog.e(EconomyManager.LOG_TAG, "Failed to re-sync inventory & balances on timer fired. fetchUserAccountData failed with error: " + errorCode + " - " + message);
    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
    this.manager.mPrimaryListener.onSyncFailed(EconomyErrorCode.ServerCommunicationError, "Could not sync data at this time.");
  }

  public final void onSuccess()
  {
    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
    // A failed sync does not update the last-run time.
    this.task.updateLastRun(false, this.currentDate);
    this.manager.mPrimaryListener.onSync(false);
  }
}

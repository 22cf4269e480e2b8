/*
 * Runnable that reads all real-money transaction records from local storage and hands them to the
 * history listener. Any exception is reported as LocalStorageAccessError.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;

class EconomyManager$8
  implements Runnable
{
  final EconomyManager manager;
  final TransactionHistoryListener listener;

  EconomyManager$8(EconomyManager manager, TransactionHistoryListener listener)
  {
    this.manager = manager;
    this.listener = listener;
  }

  public final void run()
  {
    // onSuccess runs inside the try, so an exception thrown by the listener itself also leads to
    // onError.
    try
    {
      List records = LocalStorage.getInstance().getAllRealTransactionRecords();
      EconomyLog.d(EconomyManager.LOG_TAG, "Sending " + records.size() + " transactions to history listener");
      this.listener.onSuccess(records);
      return;
    }
    catch (Exception e)
    {
      EconomyLog.e(EconomyManager.LOG_TAG, "Could not read transaction history from local storage: " + e.getMessage());
      this.listener.onError(EconomyErrorCode.LocalStorageAccessError, e.getMessage());
    }
  }
}

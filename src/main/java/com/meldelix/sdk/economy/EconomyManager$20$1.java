/*
 * Callback for a background catalog update that only logs the outcome. It passes nothing on and
 * does not retry.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.util.EconomyLog;

class EconomyManager$20$1
  implements GenericRequestListener
{
  final EconomyManager$20 outer;

  EconomyManager$20$1(EconomyManager$20 outer)
  {
    this.outer = outer;
  }

  public final void onError(EconomyErrorCode errorCode, String message)
  {
    EconomyLog.i(EconomyManager.LOG_TAG, "Update catalog failed: " + message);
  }

  public final void onSuccess()
  {
    EconomyLog.i(EconomyManager.LOG_TAG, "Update catalog succeeded.");
  }
}

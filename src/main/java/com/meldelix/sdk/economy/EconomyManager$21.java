/*
 * Maps each InstallationSource ordinal to a case number from 1 to 4 for switch statements over
 * that enum; any slot that is not set stays 0.
 */
package com.meldelix.sdk.economy;

class EconomyManager$21
{
  static final int[] $SwitchMap$com$meldelix$sdk$economy$EconomyManager$InstallationSource = new int[EconomyManager$InstallationSource.values().length];

  static
  {
    // Each assignment has its own catch, so if a constant is missing at run time, only its slot is
    // skipped and the other slots are still set.
    try
    {
      $SwitchMap$com$meldelix$sdk$economy$EconomyManager$InstallationSource[EconomyManager$InstallationSource.AMAZON_APP_STORE.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$meldelix$sdk$economy$EconomyManager$InstallationSource[EconomyManager$InstallationSource.GOOGLE_PLAY_STORE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$meldelix$sdk$economy$EconomyManager$InstallationSource[EconomyManager$InstallationSource.CN_360.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$meldelix$sdk$economy$EconomyManager$InstallationSource[EconomyManager$InstallationSource.APPLE_APP_STORE.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}

/*
 * Runnable that asks the shared manager, not the captured one, to fetch the catalog.
 */
package com.meldelix.sdk.economy;

class EconomyManager$20
  implements Runnable
{
  final EconomyManager manager;

  EconomyManager$20(EconomyManager manager)
  {
    this.manager = manager;
  }

  public final void run()
  {
    EconomyManager.getSharedManager().fetchCatalog(new EconomyManager$20$1(this));
  }
}

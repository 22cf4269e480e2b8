/*
 * Handles the catalog fetch response: on success it stores the catalog and refreshes store-front
 * prices before notifying the caller. On error it tracks and reports the failure. The profile is
 * stopped last on both paths.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import org.json.JSONObject;

class EconomyManager$3
  implements RemoteRequestListener
{
  final EconomyManager manager;
  final GenericRequestListener listener;

  EconomyManager$3(EconomyManager manager, GenericRequestListener listener)
  {
    this.manager = manager;
    this.listener = listener;
  }

  public final void onError(int statusCode, String message, JSONObject response)
  {
    // The HTTP status is tracked, but the listener always gets ServerCommunicationError.
    EconomyTrackHelper.logCatalogFetchFailure(Integer.toString(statusCode));
    this.listener.onError(EconomyErrorCode.ServerCommunicationError, message);
    this.manager.mProfiler.stopProfileAndPrint("EconomyManager.fetchCatalog", false);
  }

  public final void onSuccess(JSONObject response)
  {
    LocalStorage.getInstance().updateCatalog(response);
    // Prices are refreshed only after the new catalog is stored, so they are computed from it.
    this.manager.mStoreFront.updateItemPrices();
    EconomyTrackHelper.logCatalogFetchSuccess();
    this.listener.onSuccess();
    this.manager.mProfiler.stopProfileAndPrint("EconomyManager.fetchCatalog", true);
  }
}

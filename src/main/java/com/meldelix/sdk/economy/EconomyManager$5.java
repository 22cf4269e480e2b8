/*
 * Handles the player-details response: it parses the player object, verifies its signatures and
 * stores it, unless transactions are outstanding. It then fills in a missing zid, updates player
 * messages and notifies the caller. catalog_version is passed on after success and after server
 * errors.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import org.json.JSONException;
import org.json.JSONObject;

class EconomyManager$5
  implements RemoteRequestListener
{
  final EconomyManager manager;
  final GenericRequestListener listener;

  EconomyManager$5(EconomyManager manager, GenericRequestListener listener)
  {
    this.manager = manager;
    this.listener = listener;
  }

  public final void onError(int statusCode, String message, JSONObject response)
  {
    EconomyTrackHelper.logPlayerDetailsFetchFailure(Integer.toString(statusCode));
    this.listener.onError(EconomyErrorCode.ServerCommunicationError, message);
    if (response != null)
      this.manager.handleCatalogVersion(response.optString("catalog_version"));
  }

  public final void onSuccess(JSONObject response)
  {
    try
    {
      JSONObject playerJson = response.getJSONObject("player");
      PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
      // On a signature mismatch nothing is stored and the method returns before any
      // catalog_version handling.
      if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData))
      {
        EconomyTrackHelper.logSignatureError("playerData");
        this.listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
        return;
      }
      // With no transactions outstanding, local transactions are applied to the fetched data
      // before it replaces stored data. Otherwise only the server zid is kept, so unsent
      // transactions are not overwritten.
      if (!EconomyTransactionManager.getInstance().hasTransactions())
      {
        EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
        LocalStorage.getInstance().setPlayerData(playerData);
      }
      else
      {
        EconomyLog.i(EconomyManager.LOG_TAG, "Skipping set player data because of outstanding transactions.");
        LocalStorage.getInstance().setServerZid(playerData.getZid());
      }
      // A zid already in the configuration is never replaced.
      if (EconomyConfiguration.sharedConfiguration().getZid() == null)
        EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
      LocalStorage.getInstance().updatePlayerMessages(playerJson);
      EconomyTrackHelper.logPlayerDetailsFetchSuccess();
      this.listener.onSuccess();
      if (response != null)
        this.manager.handleCatalogVersion(response.optString("catalog_version"));
    }
    catch (JSONException e)
    {
      // Parse errors are tracked under player, logged with the exception and reported as
      // ParseError.
      EconomyTrackHelper.logParseError("player");
      EconomyLog.e(EconomyManager.LOG_TAG, "Could not parse account json properly", e);
      this.listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
    }
  }
}

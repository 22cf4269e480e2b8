/*
 * Handles the response for currencies and goods: it parses the currency config, stores it and the
 * goods, then notifies the caller. Both paths pass any catalog_version in the response to the
 * manager.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EconomyManager$4
  implements RemoteRequestListener
{
  final EconomyManager manager;
  final GenericRequestListener listener;

  EconomyManager$4(EconomyManager manager, GenericRequestListener listener)
  {
    this.manager = manager;
    this.listener = listener;
  }

  public final void onError(int statusCode, String message, JSONObject response)
  {
    EconomyTrackHelper.logCurrenciesAndGoodsFetchFailure(Integer.toString(statusCode));
    this.listener.onError(EconomyErrorCode.ServerCommunicationError, message);
    this.manager.mProfiler.stopProfileAndPrint("EconomyManager.fetchCurrenciesAndGoods", false);
    // Even a failed response may carry catalog_version, so it is still handed on when a body
    // exists.
    if (response != null)
      this.manager.handleCatalogVersion(response.optString("catalog_version"));
  }

  public final void onSuccess(JSONObject response)
  {
    try
    {
      // A missing virtual_currency_config object throws JSONException and ends in ParseError.
      // Nothing after it in this block runs, including the catalog_version handling.
      List<Currency> currencies = LocalStorage.getInstance().parseCurrency(response.getJSONObject("virtual_currency_config"));
      LocalStorage.getInstance().setCurrencyConfig(currencies);
      LocalStorage.getInstance().updateGoods(response);
      EconomyTrackHelper.logCurrenciesAndGoodsFetchSuccess();
      this.listener.onSuccess();
      if (response != null)
        this.manager.handleCatalogVersion(response.optString("catalog_version"));
    }
    catch (JSONException e)
    {
      this.listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
    }
    this.manager.mProfiler.stopProfileAndPrint("EconomyManager.fetchCurrenciesAndGoods", true);
  }
}

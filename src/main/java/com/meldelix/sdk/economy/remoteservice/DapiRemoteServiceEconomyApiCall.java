/*
 * Wraps a DAPI method name, its JSON parameters and the session in the core ApiCall; execute hands
 * the response listener straight to the base implementation.
 */
package com.meldelix.sdk.economy.remoteservice;

import com.meldelix.sdk.economy.core.ApiCall;
import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.Session;

import org.json.JSONObject;

class DapiRemoteServiceEconomyApiCall extends ApiCall {

  DapiRemoteServiceEconomyApiCall(String method, JSONObject params, Session session) {
    super(method, params, session);
  }
  
  @Override
  public void execute(ResponseListener<JSONObject> listener) {
    super.execute(listener);
  }
}

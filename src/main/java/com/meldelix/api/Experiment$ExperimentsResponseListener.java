/*
 * Turns one DAPI callback into one handler answer. Transport errors, unsuccessful responses and
 * responses without data all hand the subclass's defaultVal to the handler, while a successful
 * response with data hands over the subclass's parse result.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

/*************************************************************************************************
 * Response Listener that delegates error and success responses to the proper response listener.
 *************************************************************************************************/
abstract class Experiment$ExperimentsResponseListener<Response> implements ResponseListener<DAPIResponse> {

  private final Experiment$ExperimentHandler<Response> mExpListener;

  Experiment$ExperimentsResponseListener(Experiment$ExperimentHandler<Response> listener) {
    mExpListener = listener;
  }

  /**
   * defaultVal is the fallback answer; parse is reached only when getData is non-null, so
   * implementations need not check for missing data.
   */
  protected abstract Response defaultVal();
  protected abstract Response parse(DAPIResponse dapiResponse);

  @Override
  public final void onError(int errorCode, String errorMsg, DAPIResponse dapiResponse) {
    // The error code and message are only logged; the handler gets the same value as for an empty
    // response.
    Log.w("Experiment", "Variant operation error: " + errorCode + ", " + errorMsg);
    mExpListener.onResponse(defaultVal());
  }

  @Override
  public final void onSuccess(int responseCode, DAPIResponse dapiResponse) {
    if (dapiResponse.isSuccess() && dapiResponse.getData() != null) {
      mExpListener.onResponse(parse(dapiResponse));
      Log.i("Experiment", "Operation success: " + responseCode + ", " + dapiResponse.getData());
    } else {
      // Either dapi was not successful or there is no content in the response
      mExpListener.onResponse(defaultVal());
      Log.w("Experiment", "DAPI failure or content empty - msg: " + dapiResponse.getMsg() + ", data: " + dapiResponse.getData());
    }
  }
}

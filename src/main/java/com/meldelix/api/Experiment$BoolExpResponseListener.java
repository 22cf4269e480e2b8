/*
 * Turns a boolean experiment answer from the server into a Boolean for the handler, and falls back
 * to false when the data is not a boolean.
 */
package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.util.Log;

import org.json.JSONException;

/**
 * Answers a boolean experiment call (exists, logGoal); false when it fails.
 */
class Experiment$BoolExpResponseListener extends Experiment$ExperimentsResponseListener<Boolean> {

  Experiment$BoolExpResponseListener(Experiment$ExperimentHandler<Boolean> listener) {
    super(listener);
  }

  @Override
  protected Boolean defaultVal() {
    return false;
  }

  @Override
  protected Boolean parse(DAPIResponse dapiResponse) {
    try {
      return dapiResponse.getDataBoolean();
    } catch (JSONException e) {
      Log.w("Experiment", "Not a boolean: " + dapiResponse.getData());
      return defaultVal();
    }
  }
}

package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.util.Log;

/**
 * Answers a variant call (get, logAndGet) with the variant number; 0 when it fails.
 */
class Experiment$1 extends Experiment$ExperimentsResponseListener<Integer> {
  final Experiment mExperiment;

  Experiment$1(Experiment experiment, Experiment$ExperimentHandler<Integer> listener) {
    super(listener);
    mExperiment = experiment;
  }

  @Override
  protected Integer defaultVal() {
    return 0;
  }

  @Override
  protected Integer parse(DAPIResponse dapiResponse) {
    try {
      return Integer.valueOf(dapiResponse.getData());
    } catch (NumberFormatException e) {
      Log.w("Experiment", "Not a variant: " + dapiResponse.getData());
      return defaultVal();
    }
  }
}

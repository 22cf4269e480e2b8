package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;

/**
 * Answers a string call (getDate, getMetaData) with the data as text; null when it fails.
 */
class Experiment$2 extends Experiment$ExperimentsResponseListener<String> {
  final Experiment mExperiment;

  Experiment$2(Experiment experiment, Experiment$ExperimentHandler<String> listener) {
    super(listener);
    mExperiment = experiment;
  }

  @Override
  protected String defaultVal() {
    return null;
  }

  @Override
  protected String parse(DAPIResponse dapiResponse) {
    return dapiResponse.getData();
  }
}

package com.meldelix.api;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers getMulti with the variant of each experiment ({name: variant}); null when it fails.
 */
class Experiment$3 extends Experiment$ExperimentsResponseListener<Map<String, Integer>> {
  final Experiment mExperiment;

  Experiment$3(Experiment experiment, Experiment$ExperimentHandler<Map<String, Integer>> listener) {
    super(listener);
    mExperiment = experiment;
  }

  @Override
  protected Map<String, Integer> defaultVal() {
    return null;
  }

  @Override
  protected Map<String, Integer> parse(DAPIResponse dapiResponse) {
    try {
      JSONObject variants = dapiResponse.getDataJSONObject();
      Map<String, Integer> result = new HashMap<String, Integer>();
      for (Iterator<String> names = variants.keys(); names.hasNext();) {
        String name = names.next();
        result.put(name, variants.getInt(name));
      }
      return result;
    } catch (JSONException e) {
      Log.w("Experiment", "Not a variant map: " + dapiResponse.getData());
      return defaultVal();
    }
  }
}

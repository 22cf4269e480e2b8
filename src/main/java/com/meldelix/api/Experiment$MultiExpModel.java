package com.meldelix.api;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Custom model to request multiple experiment.
 */

public class Experiment$MultiExpModel extends Experiment$ExpModelBase {

  /**
   * The TreeSet uses this comparator for order and for duplicates; entries it calls equal are
   * dropped.
   */
  private static final Comparator<Map<String, Object>> EXP_COMPARATOR = new ExperimentNameComparator();
  private static final String EXPERIMENT_NAME = "experimentName";
  private static final String EXPERIMENT_VERSION = "experimentVersion";

  @SerializedName("experiments")
  private final Collection<Map<String, Object>> mExperiments;

  /**
   * Creates an empty request for the given client id.
   * @param clientId client id
   */
  public Experiment$MultiExpModel(String clientId) {
    super(clientId);
    // Sorted set, so experiments are serialized in comparator order rather than insertion order.
    mExperiments = new TreeSet<Map<String, Object>>(EXP_COMPARATOR);
  }

  /**
   * Add a new experiment name without a version.
   * @param name the experiment name
   */
  public Map<String, Object> addExperiment(String name) {
    return addExperiment(name, 0);
  }

  /**
   * Add a new experiment name with an optional version.
   * @param name the experiment name
   * @param version the experiment version, only sent when greater than 0
   */
  public Map<String, Object> addExperiment(String name, int version) {
    Map<String, Object> params;
    if (name != null) {
      params = new HashMap<String, Object>();
      params.put(EXPERIMENT_NAME, name);
      // A version of 0 or less is left out, e.g. addExperiment("a") sends only the name.
      if (version > 0) {
        params.put(EXPERIMENT_VERSION, version);
      }
    } else {
      throw new IllegalArgumentException("Name should not be null");
    }
    // The returned map is the stored entry, so later changes to it show up in the request but do
    // not re-sort the set.
    mExperiments.add(params);
    return params;
  }

  /**
   * Orders the experiments of a multi-experiment request by name; two entries of one name are the
   * same experiment.
   */
  static class ExperimentNameComparator implements Comparator<Map<String, Object>> {

    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second) {
      return String.valueOf(first.get("experimentName")).compareTo(String.valueOf(second.get("experimentName")));
    }
  }
}

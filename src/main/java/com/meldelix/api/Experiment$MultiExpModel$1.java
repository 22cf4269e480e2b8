package com.meldelix.api;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the experiments of a multi-experiment request by name; two entries of one name are the
 * same experiment.
 */
class Experiment$MultiExpModel$1 implements Comparator<Map<String, Object>> {

  @Override
  public int compare(Map<String, Object> first, Map<String, Object> second) {
    return String.valueOf(first.get("experimentName")).compareTo(String.valueOf(second.get("experimentName")));
  }
}

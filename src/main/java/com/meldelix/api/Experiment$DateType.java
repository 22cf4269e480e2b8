package com.meldelix.api;

/**
 * Which date of an experiment Experiment.getDate asks for; the name is sent as "type".
 */
public enum Experiment$DateType {
  /**
   * Renaming a constant changes the "type" value sent to the server.
   */
  TARGET,
  START,
  LAST_CHANGE
}

package com.meldelix.api;

/**
 * Receives the answer of an Experiment call: the server's value, or the call's default when it
 * fails or Experiment is not initialized.
 */
public interface Experiment$ExperimentHandler<T> {
  /**
   * For boolean calls, a reply that is not a boolean arrives as false.
   */
  void onResponse(T response);
}

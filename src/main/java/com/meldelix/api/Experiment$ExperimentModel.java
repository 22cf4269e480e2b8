package com.meldelix.api;

import com.google.gson.annotations.SerializedName;

/**
 * Defines a base experiment model with all of the fields defined for requests.
 *
 */


public class Experiment$ExperimentModel extends Experiment$ExpModelBase {

  // Required parameter. Once set, this cannot be changed.
  @SerializedName("experimentName")
  private final String mName;

  // Optional parameters
  @SerializedName("experimentVer")
  private String mVersion;

  // for logging goals
  @SerializedName("goal")
  private String mGoal;

  @SerializedName("value")
  private String mValue;

  // For requesting dates
  @SerializedName("type")
  private String mType;

  /**
   * Without a zid, type or version, only the name and client id are sent by default.
   */
  public Experiment$ExperimentModel(String clientId, String name) {
    this(clientId, null, name);
  }

  public Experiment$ExperimentModel(String clientId, String name, Experiment$DateType type) {
    this(clientId, null, name);
    // Throws NullPointerException on a null type; callers pass null to the two-argument
    // constructor instead.
    mType = type.toString();
  }

  public Experiment$ExperimentModel(String clientId, String zid, String name) {
    super(clientId, zid);
    mName = name;
  }

  /**
   * Used for goal logging; goal and value are sent as given, null included.
   */
  public Experiment$ExperimentModel(String clientId, String zid, String name, String goal, String value) {
    this(clientId, zid, name);
    mGoal = goal;
    mValue = value;
  }

  public String getGoal() {
    return mGoal;
  }

  public String getName() {
    return mName;
  }

  public String getType() {
    return mType;
  }

  public String getValue() {
    return mValue;
  }

  public String getVersion() {
    return mVersion;
  }

  public void setExperimentVersion(String version) {
    this.mVersion = version;
  }
}

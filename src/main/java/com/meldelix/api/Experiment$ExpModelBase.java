package com.meldelix.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Top-level class for Experiment models containing the basic fields common to all experiment models.
 *
 * As new optional parameters are added to the Experiments server, they should be added in this class.
 * If they don't apply to all experiment services, add them to the child model class.
 */

public class Experiment$ExpModelBase {

  /**
   * The annotation value is the JSON key used when the model is serialized.
   */
  @SerializedName("clientId")
  private final String mClientId;

  @SerializedName("zid")
  private String mZid;

  // Optional parameters
  @SerializedName("partitionId")
  private String mPartitionId;

  @SerializedName("overrideLookupAppId")
  private String mOverrideLookupAppId;

  @SerializedName("overrideAppId")
  private String mOverrideAppId;

  @SerializedName("overrideSnid")
  private String mOverrideSnid;

  /**
   * Experiment$ExpModelBase constructor.
   * @param clientId client id
   */
  public Experiment$ExpModelBase(String clientId) {
    // Without a zid the field stays null unless optionalArgsFromMap or setZid sets it.
    this(clientId, null);
  }

  /**
   * Experiment$ExpModelBase constructor.
   * @param clientId client id
   * @param zid zid
   */
  public Experiment$ExpModelBase(String clientId, String zid) {
    mClientId = clientId;
    mZid = zid;
  }

  /**
   * Returns the {@link Experiment$ExpModelBase#mClientId}.
   * @return the {@link Experiment$ExpModelBase#mClientId}
   */
  public String getClientId() {
    return mClientId;
  }

  /**
   * Returns the {@link Experiment$ExpModelBase#mOverrideAppId}.
   * @return the {@link Experiment$ExpModelBase#mOverrideAppId}
   */
  public String getOverrideAppId() {
    return mOverrideAppId;
  }

  /**
   * Returns the {@link Experiment$ExpModelBase#mOverrideLookupAppId}.
   * @return the {@link Experiment$ExpModelBase#mOverrideLookupAppId}
   */
  public String getOverrideLookupAppId() {
    return mOverrideLookupAppId;
  }

  /**
   * Returns the {@link Experiment$ExpModelBase#mOverrideSnid}.
   * @return the {@link Experiment$ExpModelBase#mOverrideSnid}
   */
  public String getOverrideSnid() {
    return mOverrideSnid;
  }

  /**
   * Returns the {@link Experiment$ExpModelBase#mPartitionId}.
   * @return the {@link Experiment$ExpModelBase#mPartitionId}
   */
  public String getPartitionId() {
    return mPartitionId;
  }

  /**
   * Returns the {@link Experiment$ExpModelBase#mZid}.
   * @return the {@link Experiment$ExpModelBase#mZid}
   */
  public String getZid() {
    return mZid;
  }

  public void optionalArgsFromMap(Map<String, String> args) {
    // A null or empty map keeps every field as it is.
    if(args != null && !args.isEmpty()) {
      // Every key is assigned even when missing, so a non-empty map without "zid" clears a zid set
      // by the constructor; the same holds for the other fields.
      setZid(args.get("zid"));
      setPartitionId(args.get("partitionId"));
      setOverrideLookupAppId(args.get("overrideLookupAppId"));
      setOverrideAppId(args.get("overrideAppId"));
      setOverrideSnid(args.get("overrideSnid"));
    }
  }

  /**
   * Sets a new value to {@link Experiment$ExpModelBase#mOverrideAppId}.
   * @param newId the newId to be set
   */
  public void setOverrideAppId(String newId) {
    mOverrideAppId = newId;
  }

  /**
   * Sets a new value to {@link Experiment$ExpModelBase#mOverrideLookupAppId}.
   * @param newId the newId to be set
   */
  public void setOverrideLookupAppId(String newId) {
    mOverrideLookupAppId = newId;
  }

  /**
   * Sets a new value to {@link Experiment$ExpModelBase#mOverrideSnid}.
   * @param newId the newId to be set
   */
  public void setOverrideSnid(String newId) {
    mOverrideSnid = newId;
  }

  /**
   * Sets a new value to {@link Experiment$ExpModelBase#mPartitionId}.
   * @param newId the newId to be set
   */
  public void setPartitionId(String newId) {
    mPartitionId = newId;
  }

  /**
   * Sets a new value to {@link Experiment$ExpModelBase#mZid}.
   * @param zid the zid to be set
   */
  public void setZid(String zid) {
    mZid = zid;
  }

  protected String toJSON() {
    // Serializes this object with its annotated fields, including those of subclasses.
    return new Gson().toJson(this);
  }
}

package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Experiment is a public API for executing experiments and retrieving their assignments.
* The experiments are run serverside and the results are returned by the server.
* To use this functionality, you must init the Experiment instance with a context and the
* current social network id first.
* <p/>
* Until one of the init methods has been called, every call answers its handler with a default value.
* <p/>
*/
public enum Experiment {

  /**
   * The single enum constant makes this the only instance; state set by init is shared by every
   * caller.
   */
  INSTANCE; // To turn this into a fully fledged singleton

  private static final String EXPERIMENT_GET     = "Experiment.get";
  private static final String EXPERIMENT_GETMULTI= "Experiment.getMulti";
  private static final String EXPERIMENT_EXISTS  = "Experiment.exists";
  private static final String EXPERIMENT_LOGGOAL = "Experiment.logGoal";
  private static final String EXPERIMENT_LOGANDGET = "Experiment.logAndGet";
  private static final String EXPERIMENT_GETDATE = "Experiment.getDate";
  private static final String EXPERIMENT_GETMETA = "Experiment.getMetadata";

  private static final java.lang.String LOG_TAG = "Experiment";

  /**
   * Created on the first successful init and reused by later inits, which only reconfigure it.
   */
  private Experiment$ExperimentDapiClient mClient;
  /**
   * Set only by the network-id init; the legacy init leaves it null unless the other init ran
   * before.
   */
  private String mClientId;

  /**
   * Set once a non-null context reaches either init and never cleared, so every request method
   * checks it before touching mClient.
   */
  private boolean mIsInitialized;

  Experiment() {
    mIsInitialized = false;
  }

  /**
  * Checks the existence of an experiment using an Experiment handler
  * @param experimentName the experiment to check
  * @param listener an Experiment handler
  */
  public void exists(String experimentName, Experiment$ExperimentHandler<Boolean> listener) {
    exists(experimentName, null, listener);
  }

  /**
   * Checks the existence of an experiment using an Experiment handler
   * @param experimentName the experiment to check
   * @param params extraneous parameters including a zid, appId, snid
   * @param listener an Experiment handler
   */
  public void exists(String experimentName, Map<String, String> params, Experiment$ExperimentHandler<Boolean> listener) {

    if (mIsInitialized) {
      // The zid comes from the client, legacy zid first and session zid otherwise; a "zid" entry
      // in params then replaces it.
      final Experiment$ExperimentModel expModel = new Experiment$ExperimentModel(mClientId, mClient.getZid(), experimentName);
      expModel.optionalArgsFromMap(params);
      mClient.call(EXPERIMENT_EXISTS, expModel.toJSON(), new Experiment$BoolExpResponseListener(listener));

    } else {
      // Answered synchronously on the caller's thread, unlike the server path, which answers
      // through the response listener.
      listener.onResponse(false); // Bad response for non-init
    }
  }

  /**
  * Gets a specific variant for the named experiment, using an Experiment handler.
  * A version of 0 or less is not sent, so the experiment is matched by name only.
  * @param experimentName the experiment to check
  * @param version the experiment version
  * @param listener an Experiment handler
  */
  public void get(String experimentName, int version, Experiment$ExperimentHandler<Integer> listener) {
    get(experimentName, version, null, listener);
  }

  /**
   * Gets a specific variant for the named experiment, using an Experiment handler.
   * A version of 0 or less is not sent, so the experiment is matched by name only.
   * @param experimentName the experiment to check
   * @param version the experiment version
   * @param params extraneous parameters including a zid, appId, snid
   * @param listener an Experiment handler
   */
  public void get(String experimentName, int version, Map<String, String> params, Experiment$ExperimentHandler<Integer> listener) {
    get(EXPERIMENT_GET, experimentName, version, params, listener);
  }

  /**
  * Retrieves the variant type and logs an exposure. Uses an Experiment handler.
  * @param experimentName name of the experiment to retrieve
  * @param version the experiment version
  * @param listener an Experiment handler
  */
  public void logAndGet(String experimentName, int version, Experiment$ExperimentHandler<Integer> listener) {
    logAndGet(experimentName, version, null, listener);
  }

  /**
   * Retrieves the variant type and logs an exposure. Uses an Experiment handler.
   * @param experimentName name of the experiment to retrieve
   * @param version the experiment version
   * @param params extraneous parameters including a zid, appId, snid
   * @param listener an Experiment handler
   */
  public void logAndGet(String experimentName, int version, Map<String, String> params, Experiment$ExperimentHandler<Integer> listener) {
    get(EXPERIMENT_LOGANDGET, experimentName, version, params, listener);
  }

  /**
  * Retrieves the date associated with a variant event. Uses an Experiment handler.
  * @param experimentName name of the experiment to retrieve
  * @param type which date to retrieve
  * @param listener an Experiment handler
  */
  public void getDate(String experimentName, Experiment$DateType type, Experiment$ExperimentHandler<String> listener) {
    getDate(experimentName, type, null, listener);
  }

  /**
   * Retrieves the date associated with a variant event. Uses an Experiment handler.
   * @param experimentName name of the experiment to retrieve
   * @param type which date to retrieve
   * @param params extraneous parameters including a zid, appId, snid
   * @param listener an Experiment handler
   */
  public void getDate(String experimentName, Experiment$DateType type, Map<String, String> params, Experiment$ExperimentHandler<String> listener) {
    // A null type sends the request without a date type.
    getString(EXPERIMENT_GETDATE, experimentName, type, params, listener);
  }

  /**
  * Retrieves the date associated with a variant event. Uses an Experiment handler.
  * The dateKey "0", "1" or "2" selects the target, start or last change date; any other
  * value sends the request without a date type.
  *
  * @param experimentName name of the experiment to retrieve
  * @param dateKey "0", "1" or "2"
  * @param listener an Experiment handler
  */
  public void getDate(String experimentName, String dateKey, Experiment$ExperimentHandler<String> listener) {
    getDate(experimentName, dateKey, null, listener);
  }

  /**
   * Retrieves the date associated with a variant event. Uses an Experiment handler.
   * The dateKey "0", "1" or "2" selects the target, start or last change date; any other
   * value sends the request without a date type.
   *
   * @param experimentName name of the experiment to retrieve
   * @param dateKey "0", "1" or "2"
   * @param params extraneous parameters including a zid, appId, snid
   * @param listener an Experiment handler
   */
  public void getDate(String experimentName, String dateKey, Map<String, String> params, Experiment$ExperimentHandler<String> listener) {
    Experiment$DateType type = null;
    // Throws NullPointerException on a null dateKey; any text other than "0", "1" or "2" leaves
    // type null.
    if (dateKey.equalsIgnoreCase("0")) type = Experiment$DateType.TARGET;
    else if (dateKey.equalsIgnoreCase("1")) type = Experiment$DateType.START;
    else if (dateKey.equalsIgnoreCase("2")) type = Experiment$DateType.LAST_CHANGE;
    getDate(experimentName, type, params, listener);
  }

  /**
  * Retrieves the metadata associated with a variant event. Uses an Experiment handler.
  * @param experimentName name of the experiment to retrieve
  * @param listener an Experiment handler
  */
  public void getMetaData(String experimentName, Experiment$ExperimentHandler<String> listener) {
    getMetaData(experimentName, null, listener);
  }

  /**
   * Retrieves the metadata associated with a variant event. Uses an Experiment handler.
   * The metadata is handed over as a plain string.
   * @param experimentName name of the experiment to retrieve
   * @param params extraneous parameters including a zid, appId, snid
   * @param listener an Experiment handler
   */
  public void getMetaData(String experimentName, Map<String, String> params, Experiment$ExperimentHandler<String> listener) {
    // Metadata uses the same string path as dates but never sends a type.
    getString(EXPERIMENT_GETMETA, experimentName, null, params, listener);
  }

  /**
  * Receives a map of experiment name/version merged with the mapped variants based on the version and params provided.
  * Use the MultiExpModel to build your request.
  *
  * @param experimentList Experiment details.
  * @param listener The associated listener.
  */
  public void getMulti(Experiment$MultiExpModel experimentList, Experiment$ExperimentHandler<Map<String, Integer>> listener) {
    if (mIsInitialized) {
      // The model carries its own client id, so no mClientId or zid is added here.
      mClient.call(EXPERIMENT_GETMULTI, experimentList.toJSON(), new VariantMapResponseListener(listener));
    } else {
      // Unlike the other methods, a non-initialized call answers null rather than an empty or
      // default value.
      listener.onResponse(null);
    }
  }

  /**
  * Use to initialize before any other experiment call is used. Provides context and auth retrieval calls.
  * This is the preferred way to init -- it takes any network id.
  *
  * @param context application context
  * @param snid Social network id
  */
  public void init(Context context, SocialUtil.SNID snid) {
    // A null context leaves all state untouched, so an earlier successful init stays in effect.
    if (context != null) {
      if (mClient == null) {
        // The application context is kept instead of the one passed in.
        mClient = new Experiment$ExperimentDapiClient(this, context.getApplicationContext(), snid);
      } else {
        mClient.setSocialNetworkId(snid);
        // Reusing a client first built by the legacy init switches it back to session-based
        // requests; its legacy fields stay set, and a stored legacy zid still wins in getZid.
        mClient.setIsLegacy(false);
      }
      // Read again on every init, so a later init refreshes the client id.
      mClientId = ClientIdUtil.getClientId(context);
      mIsInitialized = true;
    } else {
      Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
    }
  }

  /**
  * Use to initialize before any other experiment call is used. Provides context and auth retrieval calls.
  * This is the legacy way to init, authenticating with an app id and app secret.
  *
  * @param context application context
  * @param appId app identifier
  * @param snid SNID of social network id
  * @param zid Zid
  * @param sessionToken session token, used as the app secret
  */
  @Deprecated
  public void init(Context context, String appId, SocialUtil.SNID snid, String zid, String sessionToken) {
    if (context != null) {
      if (mClient == null) {
        // The session token is passed in the app-secret position, so legacy requests authenticate
        // with it as the app secret.
        mClient = new Experiment$ExperimentDapiClient(this, context.getApplicationContext(), appId, snid, zid, sessionToken);
      } else {
        // Clears any legacy user id and session token left from before, and stores the given zid.
        mClient.setLegacyElements(appId, snid, zid, sessionToken, null, null);
        mClient.setIsLegacy(true);
        mClient.setIsLegacyAppAuth(true);
      }
      // mClientId is not set here; models then carry a null client id unless the network-id init
      // ran first.
      mIsInitialized = true;
    } else {
      Log.e(LOG_TAG, "Cannot init experiment manager, context is null");
    }
  }

  /**
  * Logs a goal on the serverside, and returns a boolean indicating success or failure. This uses the ExperimentHandler
  *
  * @param experimentName name of the experiment
  * @param goal goal - must be consistent with serverside experiment
  * @param value value of the goal - must be consistent with serverside experiment
  * @param listener ExperimentHandler
  */
  public void logGoal(String experimentName, String goal, String value, Experiment$ExperimentHandler<Boolean> listener) {
    logGoal(experimentName, goal, value, null, listener);
  }

  /**
   * Logs a goal on the serverside, and returns a boolean indicating success or failure. This uses the ExperimentHandler
   *
   * @param experimentName name of the experiment
   * @param goal goal - must be consistent with serverside experiment
   * @param value value of the goal - must be consistent with serverside experiment
   * @param params extraneous parameters including a zid, appId, snid
   * @param listener ExperimentHandler
   */
  public void logGoal(String experimentName, String goal, String value, Map<String, String> params, Experiment$ExperimentHandler<Boolean> listener) {
    if (mIsInitialized) {
      // Goal and value are sent as given; a null listener fails here only when not initialized.
      final Experiment$ExperimentModel expModel = new Experiment$ExperimentModel(mClientId, mClient.getZid(), experimentName, goal, value);
      expModel.optionalArgsFromMap(params);
      mClient.call(EXPERIMENT_LOGGOAL, expModel.toJSON(), new Experiment$BoolExpResponseListener(listener));
    } else {
      listener.onResponse(false); // Bad response for non-init
    }
  }

  private void get(String endPoint, String experimentName, int version, Map<String, String> params,
                   final Experiment$ExperimentHandler<Integer> listener) {
    if (mIsInitialized) {
      final Experiment$ExperimentModel expModel = new Experiment$ExperimentModel(mClientId, mClient.getZid(), experimentName);
      expModel.optionalArgsFromMap(params);
      // if no version is provided, don't send it
      if (version > 0) expModel.setExperimentVersion(String.valueOf(version));
      // Shared by get and logAndGet; only the endpoint differs.
      mClient.call(endPoint, expModel.toJSON(), new VariantResponseListener(listener));
    } else {
      // 0 is the default variant for a non-initialized call.
      listener.onResponse(0); // Bad response for non-init
    }
  }

  private void getString(String endPoint, String experimentName, Experiment$DateType type, Map<String, String> params,
                         final Experiment$ExperimentHandler<String> listener) {
    if (mIsInitialized) {
      Experiment$ExpModelBase model;
      // These models carry no zid unless params supply one, unlike the get and goal paths.
      if (type != null) model = new Experiment$ExperimentModel(mClientId, experimentName, type);
      else model = new Experiment$ExperimentModel(mClientId, experimentName);
      model.optionalArgsFromMap(params);
      mClient.call(endPoint, model.toJSON(), new StringResponseListener(listener));
    } else {
      listener.onResponse(null);
    }
  }

  /**
   * Answers a variant call (get, logAndGet) with the variant number; 0 when it fails.
   */
  static class VariantResponseListener extends Experiment$ExperimentsResponseListener<Integer> {
    VariantResponseListener(Experiment$ExperimentHandler<Integer> listener) {
      super(listener);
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

  /**
   * Answers a string call (getDate, getMetaData) with the data as text; null when it fails.
   */
  static class StringResponseListener extends Experiment$ExperimentsResponseListener<String> {
    StringResponseListener(Experiment$ExperimentHandler<String> listener) {
      super(listener);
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

  /**
   * Answers getMulti with the variant of each experiment ({name: variant}); null when it fails.
   */
  static class VariantMapResponseListener extends Experiment$ExperimentsResponseListener<Map<String, Integer>> {
    VariantMapResponseListener(Experiment$ExperimentHandler<Map<String, Integer>> listener) {
      super(listener);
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

}

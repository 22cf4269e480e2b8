package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyManager.TestEnvironment;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyProperties;
import com.meldelix.sdk.economy.util.Profiler;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DapiRemoteService is the "big-boy" production implementation of a RemoteService class. 
 */
public class DapiRemoteService extends RemoteService 
{
  /**
   * Tag shared with DapiRemoteServiceRequestListener so the request and response logs of one call
   * appear under the same name.
   */
  static final String LOG_TAG = DapiRemoteService.class.getSimpleName();
  private static final String CALL_DAPI = DapiRemoteService.class.getSimpleName() + ".callDapi";
  /**
   * Eagerly built singleton; the constructor is private, so getInstance is the only way to reach
   * it.
   */
  private final static DapiRemoteService mInstance = new DapiRemoteService();
  /**
   * Taken by DapiRemoteServiceRequestListener around each response, so responses arriving on
   * different threads update mCachedSessionToken and mZid one at a time.
   */
  static final Lock dapiLock = new ReentrantLock();
  private static final String buildVersion = EconomyProperties.getEconomyProperties().getPropertyValue("buildVersion");
  
  private String mIpAddress;
  Profiler mProfiler = DefaultProfiler.getInstance();
  /**
   * Suffix for profiler keys so repeated calls to the same path get distinct profiles. It starts
   * at 1 and is incremented without the lock.
   */
  private int mProfileCount = 1;

  /**
   * Set from a response's cachedSessionToken or gwfCachedSessionToken and cleared by wipeAll. It
   * is only sent when mZid is also set.
   */
  String mCachedSessionToken = null;
  String mZid = null;

  /**
   * Creates the single DAPI Remote Service instance.
   */
  private DapiRemoteService() { }

  /**
   * Adds app identity fields. appVersion and trackSnid are left out when null, and trackClientId
   * is left out when it is 0.
   */
  private static void addAppParamsToRequest(JSONObject paramsSet) throws JSONException {
    paramsSet.put("appVariantId", EconomyConfiguration.sharedConfiguration().getGameSkuId());
    paramsSet.put("economySdkVersion", buildVersion);
    
    if (EconomyConfiguration.sharedConfiguration().getGameVersion() != null) {
      paramsSet.put("appVersion", EconomyConfiguration.sharedConfiguration().getGameVersion());
    }
    
    Snid trackSnid = EconomyConfiguration.sharedConfiguration().getTrackSnid();
    if (trackSnid != null) {
      paramsSet.put("trackSnid", trackSnid.toString());
    }
    
    int trackClientId = EconomyConfiguration.sharedConfiguration().getTrackClientId();
    if (trackClientId != 0) {
      paramsSet.put("trackClientId", trackClientId );
    }
  }
  
  /**
   * Builds the nested "device" object. It needs mContext, so it is only valid after the service
   * has been given a context.
   */
  private void addDeviceToRequest(JSONObject paramsSet) throws JSONException {
    JSONObject deviceParams = new JSONObject();
    
    // Android ID identifies the device
    String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    deviceParams.put("id", deviceId);
    deviceParams.put("os", "Android");
    deviceParams.put("osVersion", android.os.Build.VERSION.RELEASE);
    deviceParams.put("manufacturer", android.os.Build.MANUFACTURER);
    deviceParams.put("model", android.os.Build.MODEL);
    deviceParams.put("layoutSize", mScreenLayout);
    deviceParams.put("timeZone", getTimeZone());
    deviceParams.put("timeZoneOffset", getTimeZoneOffset());
    
    Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
    display.getMetrics(metrics);
    deviceParams.put("screenResolution", metrics.widthPixels + "x" + metrics.heightPixels);
    deviceParams.put("screenDensity", metrics.densityDpi);
    
    // getSystemService may return null on devices without telephony, so carrier is only added when
    // a manager exists.
    TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      String carrierName = telephonyManager.getNetworkOperatorName();
      deviceParams.put("carrier", carrierName);
    }
    
    deviceParams.put("locale", Locale.getDefault().toString());
    deviceParams.put("language", Locale.getDefault().getLanguage());
    // The IP address is looked up once from configuration and reused. A null result is retried on
    // the next request.
    if (mIpAddress == null) {
      mIpAddress = EconomyConfiguration.sharedConfiguration().getIpAddress();
    }
    if (mIpAddress != null) {
      deviceParams.put("ipAddress", mIpAddress);
    }
    
    paramsSet.put("device", deviceParams);
  }
  
  /**
   * Adds credentials. GWF users get the gwf-prefixed keys and other networks get the plain keys.
   * When both a cached token and a zid came back from an earlier response, those replace the
   * network user id and token. Nothing is added when there is no snid or no token.
   */
  private void addUserToRequest(JSONObject paramsSet) throws JSONException {
    if (EconomyConfiguration.sharedConfiguration().getSnid() == Snid.GWF && EconomyConfiguration.sharedConfiguration().getToken() != null) {
      if(mCachedSessionToken != null && mZid != null) {
        paramsSet.put("gwfZid", mZid);
        paramsSet.put("gwfCachedSessionToken", mCachedSessionToken);
      } else {
        paramsSet.put("gwfUserId", EconomyConfiguration.sharedConfiguration().getSnuid());
        paramsSet.put("gwfSessionToken", EconomyConfiguration.sharedConfiguration().getToken());
      }
      paramsSet.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
    } else if (EconomyConfiguration.sharedConfiguration().getSnid() != null && EconomyConfiguration.sharedConfiguration().getToken() != null) {
      if(mCachedSessionToken != null && mZid != null) {
        paramsSet.put("zid", mZid);
        paramsSet.put("cachedSessionToken", mCachedSessionToken);
      } else {
        paramsSet.put("snid", EconomyConfiguration.sharedConfiguration().getSnid().toString());
        paramsSet.put("userId", EconomyConfiguration.sharedConfiguration().getSnuid());
        paramsSet.put("sessionToken", EconomyConfiguration.sharedConfiguration().getToken());
      }
      paramsSet.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
    }
  }
  
  /**
   * Calls the DAPI based on the passed-in parameters.
   * @param path      The DAPI path to call.
   * @param paramsSet The parameters to post.
   * @param listener  The listener which will receive the asynchronous response.
   */
  private void callDapi(final String path, JSONObject paramsSet, final RemoteRequestListener listener) {
    // A stopped service drops the call silently, and the listener is never notified.
    if (this.isRemoteServiceStopped()) {
      return;
    }

    // Example: the third call overall, made to path "VirtualGoods.getCatalog", gets the key
    // "DapiRemoteService.callDapi_VirtualGoods.getCatalog_3".
    String profileKey = CALL_DAPI + "_" + path + "_" + mProfileCount;
    mProfileCount++;
    mProfiler.startProfile(profileKey);
    
    try {
      // The profile started above is not stopped on these early returns.
      if (EconomyConfiguration.sharedConfiguration().getToken() == null || EconomyConfiguration.sharedConfiguration().getToken().length() == 0) {
        if (listener != null) {
          listener.onError(403, "Not authenticated, no token", null);
        }
        return;
      }
      
      // GWF users may call without a zid; every other network needs one.
      if (EconomyConfiguration.sharedConfiguration().getZid() == null && (EconomyConfiguration.sharedConfiguration().getSnid() != Snid.GWF)) {
        if (listener != null) {
          listener.onError(403, "Not authenticated, no zid", null);
        }
        return;  
      }

      if (paramsSet == null) {
        paramsSet = new JSONObject();
      }

      // Track paths are sent with only the caller's params. They get no device, app, user or
      // environment fields.
      if (!path.startsWith("Track")) {
        addDeviceToRequest(paramsSet);
        addAppParamsToRequest(paramsSet);
        addUserToRequest(paramsSet);

        paramsSet.put("developerMode", EconomyConfiguration.sharedConfiguration().isDeveloperMode());
        // Each request gets a fresh random id, so a resent request carries a different id.
        paramsSet.put("requestId", UUID.randomUUID());

        if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == TestEnvironment.SMOKE || EconomyConfiguration.sharedConfiguration().getTestEnvironment() == TestEnvironment.SMOKE_HYBRID) {
          paramsSet.put("environment", "smoke");
        } else if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == TestEnvironment.STAGING || EconomyConfiguration.sharedConfiguration().getTestEnvironment() == TestEnvironment.STAGING_HYBRID){
          paramsSet.put("environment", "staging");
        }
      }

      String dapiRequest = path;
      // In hybrid environments only the VirtualGoods and InAppPurchase services are redirected.
      // For example, "VirtualGoods.getCatalog" becomes "VirtualGoods-staging.getCatalog". Paths
      // without a dot are left unchanged.
      if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == TestEnvironment.SMOKE_HYBRID || EconomyConfiguration.sharedConfiguration().getTestEnvironment() == TestEnvironment.STAGING_HYBRID) {
        List<String> splitPath = Arrays.asList(path.split("\\.", 2));
        if (splitPath.size() > 1 ) { // the split succeeded.
          String appName = splitPath.get(0);
          if (appName.equalsIgnoreCase("VirtualGoods") || appName.equalsIgnoreCase("InAppPurchase")) {
            dapiRequest = appName + "-staging." + splitPath.get(1);
          }
        }
      }

      EconomyLog.d(LOG_TAG, "REQUEST: " + dapiRequest);
      EconomyLog.d(LOG_TAG, "Parameters: " + paramsSet);
      mProfiler.checkpoint(profileKey, "Params set");

      if (isAirplaneMode() == false) {
        Session session = EconomyConfiguration.sharedConfiguration().getSession();
        mProfiler.checkpoint(profileKey, "Calling DAPI");
        // The listener gets the rewritten request name, so its Track check and log messages use
        // the path that was actually sent.
        new DapiRemoteServiceEconomyApiCall(dapiRequest, paramsSet, session).execute(new DapiRemoteServiceRequestListener(DapiRemoteService.this, dapiRequest, listener, profileKey));
      } else {
        mProfiler.checkpoint(profileKey, "No call, simulated airplane mode");
        EconomyLog.i(LOG_TAG, "DAPI call failed because of offline mode.");
        if (listener != null) {
          // 600 is a client-side code for the simulated offline case; no request is made.
          listener.onError(600, "Could not connect to server (simulated airplane mode)", null);
        }
      }
    } catch (Exception anyException) {
      EconomyLog.e(LOG_TAG,"Could not call DAPI",anyException);
      mProfiler.checkpoint(profileKey, "DAPI exception");
      mProfiler.stopProfileAndPrint(profileKey, false);
      // Failures while building the request, including JSON errors from the add methods, reach the
      // caller as an unchecked exception rather than through the listener.
      throw new RuntimeException("DAPI Exception Occurred: " + anyException.getLocalizedMessage(),anyException);
    }
  }
  
  /**
   * Returns the global instance of DapiRemoteService.
   * @return    The global instance of DapiRemoteService
   */
  public static DapiRemoteService getInstance() { return mInstance; }

  /**
   * Applies the specified incentive by creating a transaction on the DAPI server.
   * @param incentiveParams The Incentive parameters
   * @param listener        The listener which will receive the asynchronous response.
   */
  @Override
  public void applyIncentive(JSONObject incentiveParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("transaction", incentiveParams);
      callDapi("VirtualGoods.createTransaction", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Apply Incentive request.",jsonException);
      // These catch blocks call the listener without a null check, so callers of these methods
      // must pass a non-null listener.
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Sends an in-app purchase to the DAPI server to be handled.
   * @param purchaseParams      The IAP Purchase parameters
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void createIAPPurchase(JSONObject purchaseParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("purchase", purchaseParams);
      callDapi("InAppPurchase.handle", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create IAP Purchase request.", jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Records a virtual transaction to be made in the player's account on the DAPI server.
   * @param transactionParams   The parameters used to create the transaction
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void createVirtualTransaction(JSONObject transactionParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("transaction", transactionParams);
      callDapi("VirtualGoods.createTransaction", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Virtual Purchase request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Records one or more virtual-currency transactions to be made in the player's account on the DAPI server.
   * @param transactionParams   The parameters used to create the transactions
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void createVirtualTransactions(JSONArray transactionParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("transactions", transactionParams);
      // Uses the same endpoint as a single transaction, but sends the array under "transactions"
      // instead of "transaction".
      callDapi("VirtualGoods.createTransaction", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Virtual Purchases request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Records on the DAPI server that the purchase attempt has failed.
   * @param failureParams       The purchase failure parameters
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void failIAPPurchase(JSONObject failureParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("purchase", failureParams);
      callDapi("InAppPurchase.recordFailure", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create IAP Purchase request.", jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Fetches the custom attributes of the user.
   * @param params              The parameters of custom attribute keys
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void fetchAllCustomAttributes(JSONObject params, RemoteRequestListener listener) {
    callDapi("VirtualGoods.getCustomAttributes", params, listener);
  }

  /**
   * Fetches currencies and goods from the DAPI server.
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void fetchCurrenciesAndGoods(RemoteRequestListener listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

      // clientTime is sent only in developer mode, and only when the current client time is in use
      // or an explicit client time is set.
      if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() && (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
        params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
      }
      params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
      params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not fetch currencies and goods.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
      return;
    }
    callDapi("VirtualGoods.getCurrenciesAndGoods", params, listener);
  }

  /**
   * Like fetchCurrenciesAndGoods, except the last-fetch dates are omitted while the local catalog
   * is empty, so the server does not treat the empty catalog as up to date.
   */
  @Override
  public void fetchItemCatalog(RemoteRequestListener listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

      if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() && (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
        params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
      }
      // add the catalog and goods fetch dates only if the item catalog is not empty. 
      if(EconomyManager.getSharedManager().getCatalog().getAllItems().size() != 0){ 
        params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
        params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
      }
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not fetch item catalog.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
      return;
    }
    callDapi("VirtualGoods.getCatalog", params, listener);
  }


  /**
   * purchaseParams goes to callDapi as it is, so a null is replaced there with an empty object.
   */
  @Override
  public void fetchRealMoneyPurchases(JSONObject purchaseParams, RemoteRequestListener listener) {
    callDapi("InAppPurchase.getTransactionHistory", purchaseParams, listener);
  }

  /**
   * Fetches the startup data from the DAPI server.
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void fetchStartupData(RemoteRequestListener listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

      if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() && (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
        params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
      }
      params.put("lastCatalogFetchDate", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
      params.put("lastGoodsFetchDate", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());

      String pushNotificationContactToken = EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
      if (pushNotificationContactToken != null) {
        params.put("contactToken", pushNotificationContactToken);
      }

      // A negative checkpoint means none has been synced yet, so the key is left out.
      if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
        params.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
      }
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not fetch startup data.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
      return;
    }
    callDapi("VirtualGoods.getStartupData", params, listener);
  }

  /**
   * Fetches the current status of the user's account from the DAPI server.
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void fetchUserAccountData(RemoteRequestListener listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("acknowledgedPlayerMessages", getAcknowledgedPlayerMessageCodes());

      if (EconomyConfiguration.sharedConfiguration().isDeveloperMode() && (EconomyConfiguration.sharedConfiguration().shouldUseCurrentClientTime() || EconomyConfiguration.sharedConfiguration().getClientTime() != null)) {
        // In developer mode with a client time, params is replaced, which drops
        // acknowledgedPlayerMessages. Only clientTime and the checkpoint are sent.
        params = new JSONObject();
        params.put("clientTime", EconomyConfiguration.sharedConfiguration().getClientTime());
      }
      if (EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
        params.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
      }
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not fetch user account data.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
      return;
    }
    callDapi("VirtualGoods.getUserState", params, listener);
  }

  /**
   * Records on the DAPI server that the purchase was completed successfully.
   * @param finishParams        The IAP finish parameters
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void finishIAPPurchase(JSONObject finishParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("purchase", finishParams);
      callDapi("InAppPurchase.finish", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create IAP Purchase request.", jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Sends a count log event; no response is delivered.
   * @param paramsSet           The parameters for the count log event
   */
  @Override
  public void logCount(JSONObject paramsSet) {
    // Track path with a null listener, so the result is ignored and the request carries no device
    // or user fields.
    callDapi("Track.logCount", paramsSet, null);
  }

  /**
   * Updates the player's account mapping on the DAPI server.
   * @param paramsSet           The parameters for the mapping
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void mapPlayer(JSONObject paramsSet, RemoteRequestListener listener) {
    callDapi("VirtualGoods.updateUserMapping", paramsSet, listener);
  }
  
  /**
   * Sends the other account's snid, zid, player id and token to the merge endpoint. otherSnid is
   * omitted when null.
   */
  @Override
  public void mergePlayerData(RemoteRequestListener listener) {
    JSONObject params = new JSONObject();
    try {
      Snid snid = EconomyConfiguration.sharedConfiguration().getOtherSnid();
      if (snid != null) {
        params.put("otherSnid", snid.toString());
      }
      params.put("otherZid", EconomyConfiguration.sharedConfiguration().getOtherZid());
      params.put("otherPlayerId", EconomyConfiguration.sharedConfiguration().getOtherPlayerId());
      params.put("otherToken", EconomyConfiguration.sharedConfiguration().getOtherToken());
    } catch (JSONException jsonexception) {
      EconomyLog.e(LOG_TAG, "Could not merge player data.", jsonexception);
      listener.onError(500, jsonexception.getLocalizedMessage(), null);
      return;
    }
    callDapi("VirtualGoods.merge", params, listener);
    return;
  }

  @Override
  public void onDestroy() { }

  /**
   * Prepares an incentive on DAPI to be accepted by the client.
   * @param incentiveParams     The parameters used to prepare the incentive
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void prepareIncentive(JSONObject incentiveParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("incentive", incentiveParams);
      callDapi("VirtualGoods.prepareIncentive", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Prepare Incentive request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Record the specified events to DAPI.
   * @param eventParams         The parameters for the events to record
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void recordEvents(JSONArray eventParams, RemoteRequestListener listener) {
    JSONObject params;
    try {
      params = new JSONObject();
      params.put("events", eventParams);
      callDapi("VirtualGoods.recordEvents", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Record Events request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Notifies DAPI to revert the specified transaction.
   * @param revertParams        The parameters for which transactions to revert
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void revertTransactions(JSONObject revertParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("revertTransaction", revertParams);
      callDapi("VirtualGoods.revertTransaction", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Revert Transaction request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Asks the DAPI server to screen a recently received purchase.
   * @param screenParams        The IAP screen purchase parameters
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void screenIAPPurchase(JSONObject screenParams, RemoteRequestListener listener) {
    try {
      JSONObject params = new JSONObject();
      params.put("purchase", screenParams);
      callDapi("InAppPurchase.screen", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Screen Purchase request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Updates all player-specific counters to the DAPI server.
   * @param paramsSet           The parameters for the player-specific counters
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void storeCounters(JSONObject paramsSet, RemoteRequestListener listener) {
    JSONObject params;
    try {
      EconomyLog.i(LOG_TAG, "counter :: Sending counters to DAPI server");
      params = new JSONObject();
      params.put("playerCounters", paramsSet);
      callDapi("VirtualGoods.setPlayerCounters", params, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Store Counters request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }

  /**
   * Updates a set of custom-attribute values on the DAPI server.
   * @param params              The parameters for the custom attributes
   * @param listener            The listener which will receive the asynchronous response.
   */
  @Override
  public void storeCustomAttributes(JSONObject params, RemoteRequestListener listener) {
    try {
      JSONObject customAttributesParam = new JSONObject();
      customAttributesParam.put("customAttributes", params);
      callDapi("VirtualGoods.setCustomAttributes", customAttributesParam, listener);
    } catch (JSONException jsonException) {
      EconomyLog.e(LOG_TAG,"Could not create Store Custom Attributes request.",jsonException);
      listener.onError(500, jsonException.getLocalizedMessage(), null);
    }
  }
  

  /**
   * Wipes all cached data for this remote service instance.
   */
  @Override
  public void wipeAll() { 
    super.wipeAll();
    // The cached credentials are cleared together, so the next request falls back to the
    // configured network user id and token.
    mCachedSessionToken = null;
    mZid = null;
  }
}

/*
 * Receives the result of one DAPI call, turns it into a success or error for the caller's
 * RemoteRequestListener, and closes the profile that callDapi opened under the same key. Each
 * result is handled while holding the service's static lock, so two responses are never processed
 * at the same time. A successful response's data may carry a cached session token and zid. These
 * are stored on the service so that later requests send them instead of the full credentials.
 */
package com.meldelix.sdk.economy.remoteservice;

import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.TaskResult;
import com.meldelix.sdk.economy.util.EconomyLog;

import org.json.JSONException;
import org.json.JSONObject;

class DapiRemoteServiceRequestListener implements ResponseListener<JSONObject> {

  private static final long serialVersionUID = -898697335109843437L;
  /**
   * Shared service whose profiler, stop flag and cached token and zid fields this listener reads
   * and writes.
   */
  final DapiRemoteService service;
  private String mMethod;
  private RemoteRequestListener mListener;
  /**
   * Key under which callDapi started the profile; checkpoints and the final stop here use it.
   */
  private String mProfilerKey;
  
  public DapiRemoteServiceRequestListener(DapiRemoteService service, String method, RemoteRequestListener listener, String profilerKey) {
    this.service = service;
    mMethod = method;
    mListener = listener;
    mProfilerKey = profilerKey;
  }

  @Override
  public void onComplete(TaskResult<JSONObject> result) {
    // The lock is static, so it serializes results from every listener; the finally block releases
    // it on each early return too.
    DapiRemoteService.dapiLock.lock();
    try {
      // A stopped service drops the result without calling the listener or stopping the profile.
      if (service.isRemoteServiceStopped()) {
        return;
      }

      JSONObject response = result.getResult();
      // Any transport-level error is reported as 500, whatever its cause, and the result, possibly
      // null, goes to the listener.
      if (result.getError() != null) {
        final int errorStatus = 500;
        service.mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + errorStatus);
        service.mProfiler.stopProfileAndPrint(mProfilerKey, false);

        if (mListener != null) {
          mListener.onError(errorStatus, "Request failed with error code (" + errorStatus + ")", response);
        }
        return;
      }

      if (response == null) {
        final int errorStatus = 500;
        service.mProfiler.checkpoint(mProfilerKey, "DAPI call finished with error: " + "Internal Server Error - Unknown error");
        service.mProfiler.stopProfileAndPrint(mProfilerKey, false);
        EconomyLog.e(DapiRemoteService.LOG_TAG,"DAPI Error Occurred: " + mMethod + ": " + errorStatus + " --- Internal Server Error - Unknown error --- null response");
        if (mListener != null) {
          mListener.onError(errorStatus, "Internal Server Error - Unknown error", null);
        }
        return;
      }
      
      JSONObject jsonData = null;
      // Defaults to 500, the status the JSONException handler below reports.
      int errorStatus = 500;
      try {
        // A body without an error key counts as a success; get throws JSONException when data is
        // missing, which reaches the handler below.
        if (!response.has("error")) {
          Object obj = response.get("data");
          // "data" is expected as a JSON string. Any other type leaves jsonData null, and the
          // listener gets an empty object for Track calls and an error otherwise.
          if (obj instanceof String) jsonData = new JSONObject((String)obj);
          if (!(jsonData instanceof JSONObject)) {
            // Track calls carry no response data
            if (mMethod.startsWith("Track")) {
              service.mProfiler.stopProfileAndPrint(mProfilerKey, false);
              if (mListener != null) {
                mListener.onSuccess(new JSONObject());
              }
            } else {
              service.mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + errorStatus);
              service.mProfiler.stopProfileAndPrint(mProfilerKey, false);
              if (mListener != null) {
                mListener.onError(errorStatus, "Unable to parse response from DAPI request", response);
              }
            }
            return;
          }
  
          // The stored token and zid make addUserToRequest send them in place of the user id and
          // session token. Plain keys are checked after the gwf ones, so they win if both appear.
          if (jsonData != null && jsonData.has("gwfCachedSessionToken")) {
            service.mCachedSessionToken = jsonData.getString("gwfCachedSessionToken");
          }
  
          if (jsonData != null && jsonData.has("gwfZid")) {
            service.mZid = jsonData.getString("gwfZid");
          }
  
          if (jsonData != null && jsonData.has("cachedSessionToken")) {
            service.mCachedSessionToken = jsonData.getString("cachedSessionToken");
          }
  
          if (jsonData != null && jsonData.has("zid")) {
            service.mZid = jsonData.getString("zid");
          }
          service.mProfiler.checkpoint(mProfilerKey, "Finished DAPI call");
          // true marks the profile as successful; every failure path here passes false.
          service.mProfiler.stopProfileAndPrint(mProfilerKey, true);
          if (mListener != null) {
            mListener.onSuccess(jsonData);
          }
          
        } else {
          // try to convert the errorCode, if its non-numeric, use 500.
          String errorText = response.getJSONObject("error").getString("message");
          // getString throws if message or type is absent. Example: type "404" gives status 404,
          // while a type such as "AuthError" fails to parse and falls back to 500.
          String errorCode = response.getJSONObject("error").getString("type");
          try {
            errorStatus = Integer.parseInt(errorCode);
          } catch (NumberFormatException nfe) {
            EconomyLog.w(DapiRemoteService.LOG_TAG, "Unable to convert errorCode. value=" + errorCode);
            errorStatus = 500;
          }
          EconomyLog.i(DapiRemoteService.LOG_TAG,errorText);
          service.mProfiler.checkpoint(mProfilerKey, "DAPI call failed with error: " + errorStatus);
          service.mProfiler.stopProfileAndPrint(mProfilerKey, false);
          
          if (mListener != null) {
            mListener.onError(errorStatus, "Request failed with error code (" + errorStatus + ")", response);
          }
        }
      } catch (JSONException jsonex) {
        // Covers a malformed data string as well as missing data, error, message or type keys.
        EconomyLog.w(DapiRemoteService.LOG_TAG, "Unable to parse response from DAPI request");
        if (mListener != null) {
          mListener.onError(errorStatus, "Unable to parse response from DAPI request", response);
        }
      }
    } finally {
      DapiRemoteService.dapiLock.unlock();
    }
  }
}

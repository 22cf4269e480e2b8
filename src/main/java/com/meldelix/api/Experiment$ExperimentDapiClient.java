/*
 * Sends experiment calls over DAPI in one of two modes. When mIsLegacy is false, call defers to
 * the inherited DAPIClient path. When it is true, call builds each DAPIRequest itself from the
 * stored legacy app id and social network id, adds either the app secret or the user id and
 * session token (chosen by mIsLegacyAppAuth), and queues it. The constructors set the first mode,
 * and the setters let a reused instance switch mode and credentials later.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.SocialUtil;

/*************************************************************************************************
 *
 * This client makes DAPI calls for the experiment api. In legacy mode it builds the requests
 * itself from the app id, social network id and either an app secret or a user session token.
 *
 *************************************************************************************************/
class Experiment$ExperimentDapiClient extends DAPIClient {
  final Experiment mExperiment;

  /**
   * Both flags are read on every call, so changing them affects only requests made afterwards.
   */
  private boolean mIsLegacy;
  private boolean mIsLegacyAppAuth;

  private String mLegacyAppId        = null;
  private SocialUtil.SNID mLegacySnId = null;
  private String mLegacyZid          = null;
  private String mLegacyAppSecret    = null;
  private String mLegacyUserId       = null;
  private String mLegacySessionToken = null;

  /////////////////// Constructors ///////////////////
  public Experiment$ExperimentDapiClient(Experiment experiment, Context context, SocialUtil.SNID snid) {
    super(context, snid);
    mExperiment = experiment;
    mIsLegacy = false;
  }

  /////////////////// Constructor for backwards compatibility ///////////////////
  public Experiment$ExperimentDapiClient(Experiment experiment, Context context, String appId, SocialUtil.SNID snId, String zid, String appSecret) {
    super(context, snId);
    mExperiment = experiment;
    mIsLegacy = true;
    mIsLegacyAppAuth = true;
    mLegacyAppId = appId;
    mLegacySnId = snId;
    mLegacyZid = zid;
    mLegacyAppSecret = appSecret;
  }

  /////////////////// Constructor for backwards compatibility ///////////////////
  public Experiment$ExperimentDapiClient(Experiment experiment, Context context, String appId, SocialUtil.SNID snId, String zid, String userId, String userSessionToken) {
    super(context, snId);
    mExperiment = experiment;
    mIsLegacy = true;
    mIsLegacyAppAuth = false;
    mLegacyAppId = appId;
    mLegacySnId = snId;
    mLegacyZid = zid;
    mLegacyUserId = userId;
    mLegacySessionToken = userSessionToken;
  }

  /////////////////// Overridden DAPI methods ///////////////////
  @Override
  public void call(String endpoint, String jsonParams, ResponseListener<DAPIResponse> listener) {
    if (mIsLegacy) {
      DAPIRequest req;
      // App auth sends the app secret; otherwise the session token and user id are sent, so the
      // fields used only by the other branch may stay null.
      if (mIsLegacyAppAuth) {
        req = new DAPIRequest(getUrl(), endpoint, jsonParams, mLegacyAppId, mLegacySnId, mLegacyAppSecret, listener);
      } else {
        req = new DAPIRequest(getUrl(), endpoint, jsonParams, mLegacyAppId, mLegacySnId, mLegacySessionToken, mLegacyUserId, listener);
      }
      addRequestToQueue(req);
    } else {
      super.call(endpoint, jsonParams, listener);
    }
  }

  /**
   * A legacy zid, when set, wins. With none, the zid comes from the current user session, and null
   * is returned if neither exists.
   */
  public String getZid() {
    if (mLegacyZid == null) {
      final UserSession session = getUserSession();
      if (session != null)
        return session.mZid;
    }
    return mLegacyZid;
  }

  public void setIsLegacy(boolean isLegacy) {
    mIsLegacy = isLegacy;
  }

  public void setIsLegacyAppAuth(boolean isLegacy) {
    mIsLegacyAppAuth = isLegacy;
  }

  /**
   * All six fields are replaced together, so any argument passed as null clears the earlier value;
   * an app-auth caller passing a null user id and token leaves only the secret set.
   */
  public void setLegacyElements(String appId, SocialUtil.SNID snId, String zid, String appSecret, String userId, String userSessionToken) {
    mLegacyAppId = appId;
    mLegacySnId = snId;
    mLegacyZid = zid;
    mLegacyAppSecret = appSecret;
    mLegacyUserId = userId;
    mLegacySessionToken = userSessionToken;
  }
}

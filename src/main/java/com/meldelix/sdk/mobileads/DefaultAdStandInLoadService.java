package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the configured stand-in payload into an interstitial MRAID web view.
 */
public class DefaultAdStandInLoadService implements AdStandInLoadService {

  static final String LOG_TAG = DefaultAdStandInLoadService.class.getSimpleName();
  private Context mContext;

  private MRAIDWebView mMRAIDWebView;
  private MRAIDContent mMRAIDContent;

  private AdConfiguration mConfiguration;


  public DefaultAdStandInLoadService(AdConfiguration configuration) {
    mConfiguration = configuration;
  }

  @Override
  public void destroy() {
    // There is a web view only after loadAd built one (stand-in loading enabled).
    if (mMRAIDWebView != null) {
      mMRAIDWebView.destroy();
      mMRAIDWebView = null;
    }
    mConfiguration = null;
  }

  @Override
  public void pause() {

  }

  @Override
  public void resume() {

  }

  @Override
  public void setAdsDelegate(AdsDelegate delegate) {
  }

  /**
   * Starts the service with memory logging enabled and loads the stand-in ad.
   * @param clientConfigOptions Options for the start call
   * @param context             Context for the start call
   * @param delegate            Delegate for call backs
   */
  @Override
  public void start(Context context, AdsDelegate delegate, ClientConfigOptions clientConfigOptions) {
    mContext = context;
    // Start forces logging and memory logging on, whatever the client options say, so the m()
    // calls below and in the load callbacks are recorded.
    AdLog.setEnabled(true);
    AdLog.setMemoryLogEnabled(true);

    AdLog.m(LOG_TAG, "Before loading in MRAID Stand-In Ad", context);
    loadAd(context);
  }

  /**
   * Builds ad content from the configured stand-in payload and loads it into a new web view.
   */
  @Override
  public void loadAd(Context context) {
    AdLog.d(LOG_TAG, "Starting loadAd of Stand-In Ad");

    // Both values are passed through unchecked; a null payload is simply stored as a JSON null or
    // omitted by put.
    String payload = mConfiguration.getStandInPayload();
    String payloadType = mConfiguration.getStandInPayloadType();

    JSONObject result = new JSONObject();
    AdContent adContent = null;


    // JSONException here aborts the load before any web view exists, so no load callback fires for
    // this attempt.
    try {
      result.put("payload", payload);
      result.put("payloadType", payloadType);
      adContent = new AdContent(result);
    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "Unable to create development mode ad content, " + e.getLocalizedMessage());
      return;
    }

    mMRAIDContent = MRAIDContent.createFromAdContent(adContent, context);

    // The service is passed twice, as owner and as the target of load callbacks. Each call
    // replaces the previous web view without destroying it.
    mMRAIDWebView = new MRAIDWebView(context,
        new DefaultAdStandInLoadService$StandInMRAIDDelegate(this, context, this));
    mMRAIDWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
    mMRAIDWebView.loadMRAIDContent(mMRAIDContent);
  }


  /**
   * Called when the ad fails to properly load.
   */
  public void onFailedToLoad() {
    // Uses the context saved in start, so a callback after a direct loadAd call without start logs
    // with a null context.
    AdLog.m(LOG_TAG, "Failed to load MRAIDWebView.", mContext);
  }

  /**
   * Called when the ad has loaded.
   */
  public void onLoaded() {
    AdLog.m(LOG_TAG, "Loaded MRAIDWebView successfully", mContext);
  }

}

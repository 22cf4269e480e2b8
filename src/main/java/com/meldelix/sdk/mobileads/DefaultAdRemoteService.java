/*
 * Sends ad-engine requests (ad selection, event reports, user attributes, incentivized-activity
 * completion) over an anonymous session and turns each result into a listener callback. Each
 * public request builds an ApiCall, passes it through callAdEngine, which adds shared context
 * parameters, and then through callDapi, which gets a session token from the auth worker, runs the
 * call and retries once with a forced session refresh on auth errors. start must run before any
 * request: it sets the context, main-thread handler, user agent and auth worker. destroy tears all
 * of these down, after which requests fail with "AuthWorker unavailable".
 */
package com.meldelix.sdk.mobileads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.GetAttributesCall;
import com.meldelix.sdk.mobileads.adengine.GetAttributesResult;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.adengine.SetAttributesCall;
import com.meldelix.sdk.mobileads.adengine.SetAttributesResult;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedSelectAdsCause;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class DefaultAdRemoteService implements AdRemoteService
{
    static final String LOG_TAG = DefaultAdRemoteService.class.getSimpleName();

    private AnonymousAuthorizationProvider mAuthProvider;
    /**
     * Passed into every call object this class builds.
     */
    private int mClientId;

    protected Context mContext;
    protected final AdConfiguration mConfiguration;
    /**
     * Context parameters merged into every ad-engine call; they live until removed or until
     * destroy clears them.
     */
    private final AdTargetingParameters mGlobalTargetingParameters;

    private Handler mMainHandler;
    private String mUserAgent;

    private String mAdEngineUrlOverride;
    protected AdReportService mReportService;

    private HandlerThread mAuthWorkerThread;
    /**
     * Holds the cached anonymous session; it is null before start and after destroy, and
     * initializeUserSession then fails at once.
     */
    DapiAnonAuthHandler mAuthWorkerThreadHandler;

    DefaultAdRemoteService(AnonymousAuthorizationProvider provider, AdConfiguration configuration, int clientId, String adEngineUrlOverride) {
        mConfiguration = configuration;
        mGlobalTargetingParameters = new AdTargetingParameters();
        mAdEngineUrlOverride = adEngineUrlOverride;
        mAuthProvider = provider;
        mClientId = clientId;
    }

    @Override
    public void destroy() {
        // The auth handler is shut down before its thread's looper quits, and both references are
        // nulled so later requests see the worker as unavailable.
        if (mAuthWorkerThreadHandler != null) {
            mAuthWorkerThreadHandler.shutdown();
            mAuthWorkerThreadHandler = null;
        }

        if (mAuthWorkerThread != null) {
            mAuthWorkerThread.quit();
            mAuthWorkerThread = null;
        }

        if (mMainHandler != null) {
            // Dropping pending posts means queued listener runnables from getAttributes or
            // setAttributes never run after destroy.
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }

        removeAllGlobalContextParameters();
    }

    @Override
    public void addGlobalContextParameter(final String key, final AdTargetingValue value) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        if (value == null) {
            throw new NullPointerException("value == null");
        }

        mGlobalTargetingParameters.add(key, value);
    }

    /**
     * Global parameters are written first and the per-request params after them into one JSON
     * object, which is then copied into the call. The URL override and debug flag are read at call
     * time, so a later setAdEngineUrlOverride affects only calls made after it.
     */
    private <Result extends AdEngineResult> void callAdEngine(AdEngineMethodCall<Result> call,
                                                              AdTargetingParameters params,
                                                              TimestampedCompletionBlock<Result> completionBlock) {
        JSONObject contextParametersJson = new JSONObject();
        mGlobalTargetingParameters.addToJSON(contextParametersJson);
        if (params != null) {
            params.addToJSON(contextParametersJson);
        }
        call.copyContextParameters(contextParametersJson);

        call.setAdEngineURLOverride(mAdEngineUrlOverride);
        call.setDebugMode(AdLog.isEnabled());

        callDapi(call, false, completionBlock);
    }

    /**
     * Each attempt writes authMs and callMs onto the shared completion block, so a retried request
     * reports the second attempt's timings. At most two attempts are made: the first with
     * forceAnonAuthRefresh false, and a retry with true that makes initializeUserSession call
     * refreshNow instead of using the cached session.
     */
    final <Result extends AdEngineResult> void callDapi(final ApiCall<Result> call,
                                                        final boolean forceAnonAuthRefresh,
                                                        final TimestampedCompletionBlock<Result> outerCompletionBlock) {

        final long started = System.currentTimeMillis();
        initializeUserSession(new DapiAnonAuthHandler.AnonAuthCallback(forceAnonAuthRefresh) {
            @Override
            public void onSuccess(AnonymousSession userSession) {
                outerCompletionBlock.authMs = System.currentTimeMillis() - started;

                final long innerStarted = System.currentTimeMillis();
                call.setToken(userSession.getApiToken());
                call.execute(new CompletionBlock<Result>() {
                    @Override
                    public void onComplete(Result results) {
                        outerCompletionBlock.callMs = System.currentTimeMillis() - innerStarted;

                        // An expired-session or core-auth error on a first attempt re-enters
                        // callDapi with a forced refresh. If the retry also fails this way, the
                        // result reaches the caller unchanged.
                        if (results.hasAuthSessionExpiredError() || results.hasCoreAuthExceptionError()) {
                            if (!forceAnonAuthRefresh) {
                                // Retry once with a refreshed anonymous session
                                callDapi(call, true, outerCompletionBlock);
                            } else {
                                outerCompletionBlock.callMs = System.currentTimeMillis() - innerStarted;
                                outerCompletionBlock.onComplete(results);
                            }
                        } else {
                            outerCompletionBlock.onComplete(results);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                outerCompletionBlock.authMs = System.currentTimeMillis() - started;

                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Failed to initialize DAPI: " + errorMessage);
                }
                // A session failure is turned into a normal failed Result built from the error
                // message, so callers handle auth failures and call failures on one path.
                SimpleHttpResponse httpResponse = new SimpleHttpResponse(errorMessage);
                Result result = call.createResult(httpResponse);
                outerCompletionBlock.onComplete(result);
            }
        });
    }

    @Override
    public void completeActivity(final Context activityContext,
                                 final IncentivizedCredit incentivizedCredit,
                                 final CompleteActivityListener listener) {
        CompleteActivityCall call = new CompleteActivityCall(activityContext, incentivizedCredit, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<CompleteActivityResult>() {
            @Override
            public void onComplete(CompleteActivityResult results) {
                // A successful response without a reward still counts as a failure. Other failures
                // are formatted as "ERROR: <type> - <message>".
                if (results.isSuccess()) {
                    IncentivizedReward reward = results.getReward();
                    if (reward != null) {
                        listener.onCompleteActivitySuccess(reward);
                    } else {
                        listener.onCompleteActivityFailure("ERROR: Reward is null");
                    }
                } else {
                    listener.onCompleteActivityFailure("ERROR: " + results.getErrorType() + " - " + results.getErrorMessage());
                }
            }
        });
    }

    /**
     * Tries WebSettings.getDefaultUserAgent on API 17 and above. On older APIs, or when that gives
     * null or empty, it builds and destroys a throwaway WebView to read its user agent. If that
     * throws, it falls back to the http.agent system property.
     */
    private String getDefaultUserAgent(final Context context) {
        String userAgent = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = getDefaultUserAgentNewApi();
        }

        if (userAgent == null || TextUtils.isEmpty(userAgent)) {
            try {
                WebView webView = new WebView(context);
                userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            } catch (Exception exception) {
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Could not get default user agent from WebView", exception);
                }
                userAgent = System.getProperty("http.agent");
            }
        }
        return userAgent;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private String getDefaultUserAgentNewApi() {
        String userAgent;
        try {
            userAgent = WebSettings.getDefaultUserAgent(mContext);
        } catch (Exception exception) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Could not get default user agent from WebSettings", exception);
            }
            // Null makes the caller fall through to the WebView attempt.
            userAgent = null;
        }
        return userAgent;
    }

    @Override
    public void getAttributes(final Set<String> attributeKeys, final GetAttributesListener listener) {
        // A null or empty key set never reaches the engine. The listener instead gets an empty
        // map, posted to the main thread, and only if it is non-null.
        if (attributeKeys != null && attributeKeys.size() != 0) {
            GetAttributesCall call = new GetAttributesCall(mContext, attributeKeys, mClientId);
            callAdEngine(call, null, new TimestampedCompletionBlock<GetAttributesResult>() {
                @Override
                public void onComplete(GetAttributesResult results) {
                    if (results.isSuccess()) {
                        listener.onGetAttributes(results.getAttributes());
                    } else {
                        // The original key set is handed back on failure so the listener knows
                        // which lookup failed.
                        listener.onFailedToGetAttributes(attributeKeys, results.getErrorMessage());
                    }
                }
            });
        } else if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onGetAttributes(new HashMap<String, Object>());
                }
            });
        }
    }

    private void initializeUserSession(DapiAnonAuthHandler.AnonAuthCallback callback) {
        if (mAuthWorkerThreadHandler == null) {
            // Reported through the callback rather than thrown, so callDapi turns it into a failed
            // result like any other session error.
            callback.onError("AuthWorker unavailable");
            return;
        }

        // A cached session is used directly unless the callback forces a refresh; otherwise a
        // refresh is requested, and the callback then runs whenever the worker finishes.
        AnonymousSession userSession = mAuthWorkerThreadHandler.getUserSession();

        if (userSession != null && !callback.isForcedRefresh()) {
            callback.onSuccess(userSession);
        } else {
            mAuthWorkerThreadHandler.refreshNow(callback);
        }
    }

    @Override
    public void pause() {
        // no-op
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mGlobalTargetingParameters.removeAll();
    }

    @Override
    public void removeGlobalContextParameter(final String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        mGlobalTargetingParameters.remove(key);
    }

    @Override
    public void reportEvents(final List<AdEvent> events, final ReportEventsListener listener) {
        // Events are sent as given, with no empty check. The same list is passed back to the
        // listener on success or failure, with the result's shouldRetry flag on failure.
        ReportCall call = new ReportCall(mContext, events, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<ReportResult>() {
            @Override
            public void onComplete(ReportResult results) {
                if (results.isSuccess()) {
                    listener.onReportedEvents(events);
                } else {
                    listener.onFailedToReportEvents(events, results.shouldRetry(), results.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void resume() {
        // no-op
    }

    /**
     * Needs mMainHandler, which exists only between start and destroy.
     */
    protected void runOnMainThread(final Runnable task) {
        mMainHandler.post(task);
    }

    /**
     * Picks one cause in a fixed order: Offline if no data network, else Http for any status other
     * than 200, then AuthException, then AuthExpired, then NoData, else InvalidData. For example,
     * a 200 response with both an expired session and no data is reported as AuthExpired. Nothing
     * is reported when no report service is set.
     */
    final void reportSelectAdsFailure(final List<String> slotNames,
                                      final String requestId,
                                      final long totalMs,
                                      final long callMs,
                                      final long authMs,
                                      final long prepareSelectAdsMs,
                                      AdEngineResult callResult) {
        if (mReportService != null) {
            FailedSelectAdsCause cause;

            // The connectivity check comes first, so an offline device is reported as Offline
            // whatever the HTTP result holds.
            if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) {
                cause = FailedSelectAdsCause.Offline;
            } else {
                SimpleHttpResponse httpResponse = callResult.getHttpResponse();
                if (httpResponse.getStatusCode() != 200) {
                    cause = FailedSelectAdsCause.Http;
                } else if (callResult.hasCoreAuthExceptionError()) {
                    cause = FailedSelectAdsCause.AuthException;
                } else if (callResult.hasAuthSessionExpiredError()) {
                    cause = FailedSelectAdsCause.AuthExpired;
                } else if (!callResult.hasData()) {
                    cause = FailedSelectAdsCause.NoData;
                } else {
                    cause = FailedSelectAdsCause.InvalidData;
                }
            }

            mReportService.reportSelectAdsFailed(slotNames, requestId, totalMs, callMs, authMs, prepareSelectAdsMs, cause, callResult.getErrorMessage());
        }
    }

    final void reportSelectAdsSuccess(final List<String> slotNames,
                                      final String requestId,
                                      final long totalMs,
                                      final long callMs,
                                      final long authMs,
                                      final long prepareSelectAdsMs) {
        if (mReportService != null) {
            mReportService.reportSelectAdsCompleted(slotNames, requestId, totalMs, callMs, authMs, prepareSelectAdsMs);
        }
    }

    @Override
    public void selectAds(final List<String> slotNames,
                          final String requestId,
                          final AdTargetingParameters targetingParamOverrides,
                          int maxWaterfallLineItems,
                          final SelectAdsListener listener) {
        // Start of totalMs, which spans preparation, session setup and the call itself.
        final long externalRequestStarted = System.currentTimeMillis();

        AdLog.d(LOG_TAG, "selectAds called for requestId: " + requestId
                + " targetingParamOverrides: " + targetingParamOverrides
                + " and slotNames: " + (slotNames != null ? Arrays.toString(slotNames.toArray()) : null));

        // A null or empty slot list is only logged: no call is made and the listener is not
        // notified.
        if (slotNames != null && slotNames.size() != 0) {
            // Build the call to the ad engine
            long prepareStarted = System.currentTimeMillis();
            SelectAdsCall call = new SelectAdsCall(mContext, slotNames, requestId, mClientId);
            // These context parameters are set directly on the call. The global and per-request
            // targeting parameters are merged in later by callAdEngine.
            call.setContextParameter("device.userAgent", mUserAgent);
            call.setContextParameter("client.maxWaterfallLineItems", maxWaterfallLineItems);

            // Pass along the config version
            call.setContextParameter("madConfiguration.version", mConfiguration.getConfigVersion());

            // Pass along XPO game_ids that the user has installed
            List<Long> installedGameIds = mConfiguration.getXPromoInstalledGames();
            if (!installedGameIds.isEmpty()) {
                // The gamelist parameter is added only when at least one installed game id exists;
                // otherwise it is left out.
                call.setContextParameter("user.gamelist", new JSONArray(installedGameIds));
            }
            // Covers only building the call, not session or network time.
            final long prepareSelectAdsMs = System.currentTimeMillis() - prepareStarted;

            callAdEngine(call, targetingParamOverrides, new TimestampedCompletionBlock<SelectAdsResult>() {
                @Override
                public void onComplete(SelectAdsResult results) {
                    long totalMs = System.currentTimeMillis() - externalRequestStarted;
                    Map<String, AdSlotResult> ads = results.getAds();

                    if (listener != null) {
                        // The listener gets the slot results whether or not the call succeeded.
                        // Reporting comes afterwards, so a report-service problem cannot delay
                        // delivery.
                        listener.onSelectAdsComplete(requestId, new ArrayList<>(ads.values()));
                    }
                    if (results.isSuccess()) {
                        AdLog.d(LOG_TAG, "selectAds succeeded for requestId: " + requestId
                                + " targetingParamOverrides: " + targetingParamOverrides
                                + " and slotNames: " + Arrays.toString(slotNames.toArray()));

                        // callMs and authMs are the fields callDapi wrote onto this same
                        // completion block before calling onComplete.
                        reportSelectAdsSuccess(slotNames, requestId, totalMs, callMs, authMs, prepareSelectAdsMs);
                    } else {
                        AdLog.d(LOG_TAG, "selectAds failed for requestId: " + requestId
                                + " targetingParamOverrides: " + targetingParamOverrides
                                + " slotNames: " + Arrays.toString(slotNames.toArray()) +
                                " and error message: " + results.getErrorMessage());

                        reportSelectAdsFailure(slotNames, requestId, totalMs, callMs, authMs, prepareSelectAdsMs, results);
                    }
                }
            });
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            }
        }
    }

    @Override
    public void setAdEngineUrlOverride(String adEngineUrlOverride) {
        mAdEngineUrlOverride = adEngineUrlOverride;
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // no-op
    }

    @Override
    public void setAttributes(final Map<String, Object> attributes, final SetAttributesListener listener) {
        // Null or empty attributes never reach the engine. A non-null listener gets a failure with
        // shouldRetry false, posted to the main thread.
        if (attributes != null && attributes.size() != 0) {
            SetAttributesCall call = new SetAttributesCall(mContext, attributes, mClientId);
            callAdEngine(call, null, new TimestampedCompletionBlock<SetAttributesResult>() {
                @Override
                public void onComplete(SetAttributesResult results) {
                    if (results.isSuccess()) {
                        // On success the listener gets back the map it passed in, not data from
                        // the response.
                        listener.onSetAttributes(attributes);
                    } else {
                        listener.onFailedToSetAttributes(attributes, results.shouldRetry(), results.getErrorMessage());
                    }
                }
            });
        } else if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFailedToSetAttributes(attributes, false, "attributes were null or empty");
                }
            });
        }
    }

    @Override
    public void setReportService(AdReportService reportService) {
        // May be null, in which case select-ads outcomes are not reported.
        mReportService = reportService;
    }

    @Override
    public void start(Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfig) {
        // Order matters here: mContext must be set before getDefaultUserAgent, which reads it
        // through getDefaultUserAgentNewApi, and before the main-thread handler is built from its
        // looper.
        mContext = context;
        mMainHandler = new Handler(mContext.getMainLooper());
        mUserAgent = getDefaultUserAgent(mContext);

        mAuthWorkerThread = new HandlerThread("DapiAuthWorkerThread");
        // The thread must be started before getLooper is called, since the handler below runs on
        // that looper.
        mAuthWorkerThread.start();

        mAuthWorkerThreadHandler = new DapiAnonAuthHandler(context, mAuthProvider, mAuthWorkerThread.getLooper(),
                new AnonAuthObserver() {
                    @Override
                    public void onAnonAuthStatusChange(boolean ready) {
                    }
                }
        );

        // Kick-Start the initialization process
        mAuthWorkerThreadHandler.refreshNow();
    }
}

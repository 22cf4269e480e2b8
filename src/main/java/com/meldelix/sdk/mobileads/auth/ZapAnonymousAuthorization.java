/*
 * Obtains an anonymous session in one or two server calls and shares a single in-flight attempt
 * among all callers. The process-wide instance is bound to one app id. The process-wide storage
 * holds a device id and, once registered, an anonymous user id. With no stored user id,
 * registerDevice is called with the device id as password, the returned id is saved, and
 * issueToken follows; otherwise issueToken is called at once. Every callback queued during the
 * attempt gets the same AnonymousSessionResult, then the queue empties and the next call starts a
 * fresh attempt.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Library-internal implementation of {@link AnonymousAuthorizationProvider}, using ZAP's Session API.
 * <p>
 * This implementation executes the "registerDevice" call when no anonymous user is stored yet,
 * then the "issueToken" call to obtain a session.
 */
public class ZapAnonymousAuthorization implements AnonymousAuthorizationProvider {
    static private final String LOG_TAG = ZapAnonymousAuthorization.class.getSimpleName();

    private static ZapAnonymousAuthorization sSharedInstance = null;
    private static ZapAnonymousAuthorizationStorage sStorage = null;

    /**
     * Callbacks waiting on the current attempt; guarded by this, filled in
     * authenticateAnonymousUser and drained only in onResult.
     */
    private final List<CompletionBlock<AnonymousSessionResult>> mCompletionBlocks = new ArrayList<CompletionBlock<AnonymousSessionResult>>();
    private final String mAppId;

    private boolean mRequestInProgress = false;

    /**
     * Accesses the shared instance of ZapAnonymousAuthorization
     * @param appId ID of the application being provisioned
     * @return  The shared, singleton instance of ZapAnonymousAuthorization. null if another appId was specified previously
     */
    public static ZapAnonymousAuthorization getSharedInstance(final String appId) {
        synchronized (ZapAnonymousAuthorization.class) {
            if(sSharedInstance == null) {
                sSharedInstance = new ZapAnonymousAuthorization(appId);
            }

            // The first appId passed fixes the shared instance for the process; a different appId
            // later gets null, not the existing instance.
            if(!appId.equals(sSharedInstance.mAppId)) {
                Log.e(LOG_TAG, "Cannot change ZapAnonymousAuthorization appId from " + sSharedInstance.mAppId + " to " + appId + ". Returning null instead.");
                return null;
            }

            return sSharedInstance;
        }
    }

    static ZapAnonymousAuthorizationStorage getStorage(final Context context) {
        synchronized (ZapAnonymousAuthorization.class) {
            // Built from the first Context passed in; contexts passed on later calls are not used.
            if(sStorage == null) {
                sStorage = new ZapAnonymousAuthorizationStorage(context);
            }
            return sStorage;
        }
    }

    private ZapAnonymousAuthorization(final String appId) {
        mAppId = appId;
    }

    @Override
    public void authenticateAnonymousUser(final Context context, final CompletionBlock<AnonymousSessionResult> callback) {
        synchronized (this) {
            authenticateAnonymousUser(ServiceThreadPoolExecutor.getSharedThreadPool(), context, callback);
        }
    }

    public void authenticateAnonymousUser(final Executor executor, final Context context, final CompletionBlock<AnonymousSessionResult> callback) {
        synchronized (this) {
            // Queued before the in-progress check, so a caller arriving mid-attempt still receives
            // that attempt's result instead of starting another.
            mCompletionBlocks.add(callback);

            if(!mRequestInProgress) {
                mRequestInProgress = true;

                final ZapAnonymousAuthorizationStorage storage = getStorage(context);

                final String deviceId = storage.getDeviceId();
                final String anonymousUserId = storage.getAnonymousUserId();
                if(anonymousUserId != null) {
                    callIssueToken(executor, anonymousUserId, deviceId);
                } else {
                    callRegisterDevice(executor, deviceId, storage);
                }
            }
        }
    }

    void callIssueToken(final Executor executor, final String anonymousUserId, final String deviceId) {
        // The device id serves as the password for issueToken, the same value registerDevice
        // received.
        IssueTokenCall call = new IssueTokenCall(mAppId, anonymousUserId, deviceId);
        call.execute(executor, new CompletionBlock<IssueTokenResult>() {
            @Override
            public void onComplete(IssueTokenResult result) {
                AnonymousSessionResult sessionResult = new AnonymousSessionResult(result.getSession(), result.getErrorMessage());
                onResult(sessionResult);
            }
        });
    }

    void callRegisterDevice(final Executor executor, final String deviceId, final ZapAnonymousAuthorizationStorage storage) {
        RegisterDeviceCall call = new RegisterDeviceCall(deviceId);
        call.execute(executor, new CompletionBlock<RegisterDeviceResult>() {
            @Override
            public void onComplete(RegisterDeviceResult result) {
                final String anonymousUserId = result.getUserId();
                // Only a parsed user id is persisted and exchanged for a token; without one the
                // attempt ends with a null session and the registerDevice error message.
                if(anonymousUserId != null) {
                    storage.setAnonymousUserId(anonymousUserId);
                    callIssueToken(executor, anonymousUserId, deviceId);
                } else {
                    onResult(new AnonymousSessionResult(null, result.getErrorMessage()));
                }
            }
        });
    }

    void onResult(final AnonymousSessionResult result) {
        synchronized (this) {
            // Hands the same result to each waiting callback through
            // MainThreadExecutor.postResult. It then clears the queue and the flag under one lock,
            // so a new caller cannot join a finished attempt.
            for(int i = 0; i < mCompletionBlocks.size(); i++) {
                MainThreadExecutor.postResult(result, mCompletionBlocks.get(i));
            }
            mCompletionBlocks.clear();
            mRequestInProgress = false;
        }
    }
}

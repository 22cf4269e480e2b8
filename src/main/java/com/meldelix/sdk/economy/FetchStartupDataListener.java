/*
 * Decides how startup proceeds once the startup data request finishes, using four flags fixed at
 * construction: whether a local cache exists, whether offline account creation is allowed, whether
 * offline data was already loaded early, and whether a fetch was forced. On error it either falls
 * back to offline or cached data and still reports success to the startup listener, or it reports
 * the failure. On success it starts the storefront only when there was no cache or the fetch was
 * forced. Both callbacks then notify the shared manager's primary listener, if one is set.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

public class FetchStartupDataListener implements GenericRequestListener {
	
	private static final String LOG_TAG = FetchStartupDataListener.class.getSimpleName();
	
	private boolean cacheAvailable;
	private boolean allowOfflineAccountCreation;
	private boolean loadOfflineEarly;
	private boolean forceFetch;
	private StartupListener listener;
	
	public FetchStartupDataListener(boolean cacheAvailable, boolean allowOfflineAccountCreation, boolean loadOfflineEarly, boolean forceFetch, StartupListener listener){
		this.cacheAvailable = cacheAvailable;
		this.allowOfflineAccountCreation = allowOfflineAccountCreation;
		this.loadOfflineEarly = loadOfflineEarly;
        this.forceFetch = forceFetch;
		this.listener = listener;
	}
	
	@Override
	public void onError(EconomyErrorCode errorCode, String errorMessage) {
        EconomyLog.i(LOG_TAG, "Startup failed.  Cache Available? " + cacheAvailable);

        // The error cases work out as follows. With no cache and offline creation allowed, startup
        // goes offline. With a cache and a forced fetch, startup continues on the cache. Anything
        // else reports the error to the startup listener, for example a cache without a forced
        // fetch, or no cache with offline creation disallowed.
        if (!cacheAvailable && allowOfflineAccountCreation) {
            // When offline data was already loaded early, nothing further happens in this branch
            // and the startup listener is not called from this method.
            if (!this.loadOfflineEarly) {
                EconomyLog.i(LOG_TAG, "Initiated offline catalog due to server error. Message: " + errorMessage);
                // Do offline startup.
                EconomyManager.getSharedManager().doOfflineStartup();
                EconomyManager.getSharedManager().setFetchingStartupData(false);
                // The offline and cached fallbacks pass true to accountSynced, while the online
                // success path passes false.
                EconomyManager.getSharedManager().accountSynced(true);

                //Start the store front
                EconomyLog.i(LOG_TAG, "Start the store front");
                EconomyManager.getSharedManager().getStoreFront().startup();

                //Track
                EconomyTrackHelper.logStartupSuccess();

                this.listener.onSuccess();
            }
        } else if (cacheAvailable && this.forceFetch) {
            /**
             * A local cache exists but the forced fetch from the server failed,
             * so startup continues with what is stored locally.
             */
            EconomyLog.w(LOG_TAG, "Initial Startup completed though force fetch of catalog did not succeed");
            EconomyManager.getSharedManager().accountSynced(true);

            //Start the store front
            EconomyLog.i(LOG_TAG, "Start the store front");
            EconomyManager.getSharedManager().getStoreFront().startup();
            EconomyTrackHelper.logStartupSuccess();
            this.listener.onSuccess();
        }else {
            EconomyLog.e(LOG_TAG, "Initial Startup failed - Could not fetch data from server " + errorMessage);
            EconomyTrackHelper.logStartupFailure(errorCode.toString());
            this.listener.onError(errorCode, errorMessage);
        }

        // Runs after every error branch, including the ones that reported success to the startup
        // listener.
        if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
            EconomyManager.getSharedManager().getPrimaryListener().onSyncFailed(errorCode,
                    errorMessage);
        }
    }
	
	
	@Override
	public void onSuccess() {
        EconomyLog.i(LOG_TAG, "Startup succeeded.  Cache Available? " + cacheAvailable);
        EconomyManager.getSharedManager().setLastSeenCatalogVersion("");

        // only if no cache is available or a fetch is forced, start the online storefront
        if (!cacheAvailable || forceFetch) {
            // With a cache present and no forced fetch, the storefront is not started and the
            // startup listener is not called here. Local transactions are still synced and the
            // primary listener still gets onSync(true).
            EconomyLog.i(LOG_TAG, "Startup succeeded");
            EconomyManager.getSharedManager().setFetchingStartupData(false);
            EconomyManager.getSharedManager().accountSynced(false);

            //Start the store front
            EconomyLog.i(LOG_TAG, "Start the store front");
            EconomyManager.getSharedManager().getStoreFront().startup();
            EconomyTrackHelper.logStartupSuccess();
            
            this.listener.onSuccess();
        }

        //Need to sync the local transactions
        EconomyManager.getSharedManager().syncLocalTransactions();

        // If we are able to load the catalog/storefront successfully we were
        // able to also contact the server.
        if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
            EconomyManager.getSharedManager().getPrimaryListener().onSync(true);
        }
    }
			
}

/*
 * Looks up the device's advertising ID and limited-ad-tracking flag through reflection on Google
 * Play Services types, so the SDK compiles and runs without that library. The nested interface
 * loads the two Play Services classes once. The constructor binds three reflected methods against
 * those classes. loadAdvertisingInfo calls the static getAdvertisingIdInfo with a Context, then
 * reads the ID and the flag from the returned object into fields that the two getters return.
 * Until a load succeeds off the main thread with a non-null Context, the getters return null and
 * false.
 */
package com.meldelix.sdk.mobileads.googleplayservices;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;

/**
 * Proxies calls to the Google Play Services API to collect information
 * about the current device.
 */
public class GooglePlayServicesProxy {

	private static final String TAG = "GooglePlayServicesProxy";
	
	private static GooglePlayServicesProxy INSTANCE;
	/**
	 * Lazily creates the single instance under the class lock, so concurrent first callers all
	 * receive the same object.
	 */
	public static GooglePlayServicesProxy getInstance() {
		synchronized(GooglePlayServicesProxy.class) {
			if(INSTANCE == null) {
				INSTANCE = new GooglePlayServicesProxy();
			}
			
			return INSTANCE;
		}
	}
	
	
	//Reflection Methods
	//===========================================================
	private ReflectionMethod mGetAdvertisingIdInfoMethod;
	private ReflectionMethod mIsLimitedAdTrackingEnabledMethod;
	private ReflectionMethod mGetIdMethod;
	
	//Member Variables
	//===========================================================
	private boolean mLoaded = false;
	private String mAdId = null;
	private boolean mLimitedAdTracking = false;
	
	//Constructor
	//===========================================================
	private GooglePlayServicesProxy() {
		try {
			// Only IllegalArgumentException from binding is caught; any method left unbound stays
			// null and fails later inside the guarded invoke block.
			mGetAdvertisingIdInfoMethod = new ReflectionMethod(GooglePlayServicesClass.AdvertisingIdClient, "getAdvertisingIdInfo", Context.class);
			mGetIdMethod = new ReflectionMethod(GooglePlayServicesClass.Info, "getId");
			mIsLimitedAdTrackingEnabledMethod = new ReflectionMethod(GooglePlayServicesClass.Info, "isLimitAdTrackingEnabled");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "There was a problem instantiating the GooglePlayServicesProxy", e);
		}
	}
	
	//Public Methods
	//===========================================================
	public String getAdId() {
		return mAdId;
	}
	
	public boolean getLimitedAdTracking() {
		return mLimitedAdTracking;
	}
	
	public void loadAdvertisingInfo(Context context) throws ClassNotFoundException {
		synchronized(this) {
			// The whole check-and-load runs under the instance lock, so two threads cannot both
			// perform the lookup.
			if(!mLoaded) {
				
				//Check for types that might be missing
				if(GooglePlayServicesClass.AdvertisingIdClient == null) {
					// Thrown before the other checks and without setting mLoaded, so every call
					// rethrows while the SDK is absent.
					throw new ClassNotFoundException("AdvertisingIdClient not found.  The GooglePlayServices SDK is missing!");
				}
				
				// The null-context and main-thread branches return without setting mLoaded, so a
				// later call from a worker thread with a valid Context can still load.
				if(context == null ) {
					Log.e(TAG, "Load Adveriting Info failed, context is null");
					
				} else if (Looper.myLooper() == Looper.getMainLooper()) {
					//help devs avoid accidentally using this method in the main thread
					Log.e(TAG, "Load Advertising Info failed: attempting to fetch in main thread");
					
				} else {
					try {
						// A null target invokes getAdvertisingIdInfo as a static method on
						// AdvertisingIdClient.
						Object advertingInfo = mGetAdvertisingIdInfoMethod.invokeObject(null, context);
						if(advertingInfo != null) {
							mAdId = mGetIdMethod.invokeString(advertingInfo, null);
							Log.d(TAG, "Ad ID:" + mAdId);
							mLimitedAdTracking = mIsLimitedAdTrackingEnabledMethod.invokeBoolean(advertingInfo, false);
							Log.d(TAG, "Limited Ad Tracking:" + mLimitedAdTracking);
						} else {
							Log.d(TAG, "Failed to fetch advertising info, advertingInfo object is null");
						}
					} catch (Exception ex) {
						//Swallow the reflection exceptions
						Log.e(TAG, "Advertising info is unavailable", ex);
					}

					//Mark as loaded so the lookup is not repeated, even after a failure
					mLoaded = true;
				}
			}
		}
	}

	//Google Play Services types, null when the SDK is missing
	//===========================================================
	interface GooglePlayServicesClass {
		final Class<?> AdvertisingIdClient  = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		final Class<?> Info = ReflectionClass.load("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
	}
}

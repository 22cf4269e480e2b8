/*
 * Builds the request parameters for AdEngine API calls. The parameters are a "context" object
 * describing client, device, network, display, locale, telephony, advertising id and stored client
 * storage, plus a "misc" object with the client id, and json output format. getParameters calls
 * getContext and getMisc, and getContext collects values first and copies in the overrides from
 * setContextParameter and copyContextParameters last. After a call, postExecute passes the
 * result's clientStorage updates to the shared AdEngineClientStorage, which the next getContext
 * reads back, carrying server-set state from one call to the next. The plugin name is static, so
 * setPluginName affects every call constructed after it.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result> {

	/**
	 * Constructor
	 * @param context
	 * @param method
	 * @param clientId
	 */
	public AdEngineMethodCall(Context context, String method, int clientId) {
		// PLUGIN is read here, so changing it later does not affect calls already built.
		super(PLUGIN, method);
		
		// Only the application context is kept, so the passed context itself stays unreferenced.
		mApplicationContext = context.getApplicationContext();
		mClientId = clientId;
		
		mContextOverrides = new JSONObjectBuilder();
	}
	
	static String DEFAULT_PLUGIN = "adEngine";
	
	private static String PLUGIN = DEFAULT_PLUGIN;
	/**
	 * Null is ignored. The field is static and unsynchronized.
	 */
	public static void setPluginName(String pluginName) {
		if (pluginName != null)
			PLUGIN = pluginName;
	}
	
	private String mAdEngineURLOverride = null;
	private boolean mDebugMode = false;
	
	static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();
	static final String SCREEN_LAYOUT_ERROR_MESSAGE = "Exception getting screenLayout size";
	
	protected final Context mApplicationContext;
	private final int mClientId;	
	private final JSONObjectBuilder mContextOverrides;

	@Override
	protected void postExecute(AdEngineResult result) {
		// The updates are null when the result data was not a JSONObject or had no clientStorage
		// object, and update ignores null.
		AdEngineClientStorage.getSharedStorage(mApplicationContext).update(result.getClientStorageUpdates());
	}
	
	/**
	 * Interface for possible AdEngine values
	 *
	 */
	interface AdEngineValue {
		public interface ConnectionType {
			String NoConnection = "DISCONNECTED";
			String Mobile = "MOBILE";
			String Wifi = "WIFI";
		}
		
		public interface Os {
			String Android = "Android";
		}

		interface ClientType {
			String MobileNative = "MobileNative";
		}
		
		public interface OutputFormat {
			String JSON = "json";
		}
	}
	/**
	 * Interface for possible AdEngine context parameters
	 *
	 */
	public interface AdEngineContextParameter {
		/**
		 * These dotted names are put as flat keys on the context object, not as nested objects.
		 */
		String AppNetworkUserId = "alternateUserId.appNetworkUserId";
		String FacebookId = "alternateUserId.facebookId";
		String GwfId = "alternateUserId.gwfId";
		String ZLiveId = "alternateUserId.zLiveId";

		String FacebookToken = "alternateUserToken.facebookToken";
		String GwfToken = "alternateUserToken.gwfToken";
		String ZLiveToken = "alternateUserToken.zliveToken";
		
		String AppVersion = "appClient.appVersion";
	}
	
	/**
	 * Interface for possible internal AdEngine context parameters
	 *
	 */
	interface AdEngineInternalContextParameter {
		String ClientVersion = "client.version";
		String UtcOffset = "client.utcOffset";
		String ClientType = "client.type";
		String ClientStorage = "clientStorage";
		String MraidVersion = "client.mraidVersion";
		
		String Os = "device.os";
		String OsVersion = "device.osVersion";
		String Manufacturer = "device.manufacturer";
		String Model = "device.model";
		String AndroidId = "device.androidId";
		String DeviceAdvertisingIdentifier = "device.idfa";
		String LimitedAdTracking = "device.limitedAdTracking";

		String Locale = "device.locale";

		String Connection = "device.connection";
		String ConnectionSubTypeId = "device.connectionSubTypeId";
		
		String ScreenResolution = "device.screenResolution";
		String ScreenDensity = "device.screenDensity";
		String LayoutSize = "device.layoutSize";
		
		String Carrier = "device.carrier";
		String PhoneType = "device.phoneType";
		String TotalDeviceRAMBytes = "device.ramBytes";
		
		String CountryCode = "geo.countryCode";
	}

    /**
	 * Interface for possible AdEngine parameters
	 *
	 */
	interface AdEngineParameter {
		String ClientId = "clientId";
		String Context = "context";
		String Misc = "misc";
		String OutputFormat = "outputFormat";
		String AdEngineURLOverride = "adEngineUrlOverride";
		String DebugMode = "debugMode";
	}	
		
	/**
	 * Interface for possible AdEngine plugin names
	 *
	 */
	public interface AdEnginePlugin {
		String STAGING = "adEngine-staging";
		String PRODUCTION = "adEngine";
	}
	
	/**
	 * Add the connection type to the JSONObject
	 * @param json
	 * @throws JSONException
	 */
	protected void addConnectionInfo(JSONObject json) throws JSONException {
		ConnectivityManager cm = (ConnectivityManager) this.mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network is reported as DISCONNECTED. Mobile connections also send the numeric
		// subtype as a string.
		if (ni == null) {
			json.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.NoConnection);		
		} else {
			int type = ni.getType();
			if (type == ConnectivityManager.TYPE_MOBILE) {
				json.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Mobile);
				int subType = ni.getSubtype();
				json.put(AdEngineInternalContextParameter.ConnectionSubTypeId, String.valueOf(subType));
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				json.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Wifi);
			} else {
				// Locale.US keeps the uppercasing independent of the device locale.
				json.put(AdEngineInternalContextParameter.Connection, ni.getTypeName().toUpperCase(Locale.US));
			}
		}
	}
	
	/**
	 * Adds device information to the json object
	 * @param json
	 * @throws JSONException
	 */
	protected void addDeviceInfo(JSONObject json) throws JSONException {
		json.put(AdEngineInternalContextParameter.Os, AdEngineValue.Os.Android);
		json.put(AdEngineInternalContextParameter.OsVersion, android.os.Build.VERSION.RELEASE);
		json.put(AdEngineInternalContextParameter.Manufacturer, android.os.Build.MANUFACTURER);
		json.put(AdEngineInternalContextParameter.Model, android.os.Build.MODEL); 
		
		json.put(AdEngineInternalContextParameter.TotalDeviceRAMBytes, MemoryUtils.getTotalMemory(mApplicationContext));
	}

	/**
	 * Adds the display metrics
	 * @param json
	 * @throws JSONException
	 */
	protected void addDisplayMetrics(JSONObject json) throws JSONException  {
		Display display = ((WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		json.put(AdEngineInternalContextParameter.ScreenResolution, screenWidth + "x" + screenHeight);
		json.put(AdEngineInternalContextParameter.ScreenDensity, Integer.toString(displayMetrics.densityDpi));
		
		// Sends -1 if reading the configuration fails. Otherwise the mask leaves one of the
		// SCREENLAYOUT_SIZE constants, from 0 for undefined to 4 for xlarge.
		int layoutSize = -1;
		try {
		layoutSize = mApplicationContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		} catch (Exception ex) {
			Log.e(LOG_TAG, SCREEN_LAYOUT_ERROR_MESSAGE, ex);
		}	
		json.put(AdEngineInternalContextParameter.LayoutSize, Integer.toString(layoutSize));
	}
	
	/**
	 * Adds the locale information
	 * @param json
	 * @throws JSONException
	 */
	protected void addLocaleInfo(JSONObject json) throws JSONException  {
		json.put(AdEngineInternalContextParameter.Locale, Locale.getDefault().toString());
		json.put(AdEngineInternalContextParameter.CountryCode, Locale.getDefault().getCountry());
		
		// < UTC offset in minutes >
		long utcOffsetInMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000L;
		json.put(AdEngineInternalContextParameter.UtcOffset, utcOffsetInMinutes);
	}
	
	/**
	 * Add telephony info
	 * @param json
	 * @throws JSONException
	 */
	protected void addTelephonyInfo(JSONObject json) throws JSONException {
		TelephonyManager tm = (TelephonyManager) this.mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager, carrier and phone type are left out.
		if(tm!=null) {
			json.put(AdEngineInternalContextParameter.Carrier, tm.getNetworkOperatorName());
			json.put(AdEngineInternalContextParameter.PhoneType, tm.getPhoneType());
		}
	}
	
	
	/**
	 * Copies the specified JSONObject overriding the default context
	 * @param contextParameters
	 */
	public void copyContextParameters(JSONObject contextParameters) {
		mContextOverrides.copyFrom(contextParameters);
	}
	
	/**
	 * Gets the AdEngine url override
	 */
	public String getAdEngineURLOverride() {
		return mAdEngineURLOverride;
	}
	
	/**
	 * Gets the client ID
	 */
	public int getClientId() {
		return mClientId;
	}

	/*
	 * Returns the context string
	 */
	protected JSONObject getContext() throws JSONException {
		JSONObject json = new JSONObject();
		
		// Version strings are fixed here rather than read from the build.
		json.put(AdEngineInternalContextParameter.ClientVersion, "4.9.0");
		json.put(AdEngineInternalContextParameter.ClientType, AdEngineValue.ClientType.MobileNative);
		// An empty storage returns null, and putting null removes the key, so clientStorage is
		// then omitted.
		json.put(AdEngineInternalContextParameter.ClientStorage, AdEngineClientStorage.getSharedStorage(mApplicationContext).getValuesAsJSON());
		json.put(AdEngineInternalContextParameter.MraidVersion, "1.0");
		
		//get google advertising id if available
		GooglePlayServicesProxy googlePlayServicesProxy = GooglePlayServicesProxy.getInstance();
		
		try {
			// A ClassNotFoundException becomes an unchecked IllegalStateException that escapes
			// getContext and getParameters.
			googlePlayServicesProxy.loadAdvertisingInfo(mApplicationContext);
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException("GooglePlayServices SDK is missing!", e);
		}
		
		String adId = googlePlayServicesProxy.getAdId();
		boolean limitedAdTracking;
		boolean hasAdId = adId != null;
		// The advertising id with its limited-tracking flag and the ANDROID_ID are exclusive: the
		// latter is sent only when no advertising id is available.
		if (hasAdId) {
			json.put(AdEngineInternalContextParameter.DeviceAdvertisingIdentifier, adId);	
			limitedAdTracking = googlePlayServicesProxy.getLimitedAdTracking();
			json.put(AdEngineInternalContextParameter.LimitedAdTracking, limitedAdTracking);
		}
		else {		
			String androidId = Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			json.put(AdEngineInternalContextParameter.AndroidId, androidId);
		}
		
		this.addConnectionInfo(json);
		this.addDeviceInfo(json);
		this.addDisplayMetrics(json);
		this.addLocaleInfo(json);
		this.addTelephonyInfo(json);	
		
		// Overrides are copied in after all collected values.
		mContextOverrides.copyTo(json);

		return json;
	}
	

	/**
	 * Gets the misc data
	 */
	protected JSONObject getMisc() throws JSONException {
		JSONObject misc = new JSONObject();		
		misc.put(AdEngineParameter.ClientId, mClientId);
		
		return misc;
	}
	
	/**
	 * Returns this ApiCall's parameters: the context, misc data and output format,
	 * plus the URL override and debug mode when set.
	 */
	@Override
	public JSONObject getParameters() throws JSONException {
		
		JSONObject context = getContext();
		
		JSONObject misc = getMisc();
		
		JSONObject renderParams = new JSONObject();
		renderParams.put(AdEngineParameter.Context, context);		
		renderParams.put(AdEngineParameter.Misc, misc);
		renderParams.put(AdEngineParameter.OutputFormat, AdEngineValue.OutputFormat.JSON);
		// A null or empty override is not sent, and debug mode is sent only when true.
		if (!TextUtils.isEmpty(mAdEngineURLOverride)) {
			renderParams.put(AdEngineParameter.AdEngineURLOverride, mAdEngineURLOverride);
		}
		if (mDebugMode) {
			renderParams.put(AdEngineParameter.DebugMode, mDebugMode);
		}
		
		return renderParams;
	}

	/**
	 * @return the debugMode
	 */
	public boolean isDebugMode() {
		return mDebugMode;
	}
	
	/**
	 * Sets the AdEngine URL override
	 * @param url
	 */
	public void setAdEngineURLOverride(String url) {
		mAdEngineURLOverride = url;
	}
	
	/**
	 * sets the contextual value
	 * @param parameter
	 * @param value
	 */
	public void setContextParameter(String parameter, int value) {
		mContextOverrides.put(parameter, value);
	}
	
	/**
	 * sets the contextual value
	 * @param parameter
	 * @param value
	 */
	public void setContextParameter(String parameter, String value) {
		mContextOverrides.put(parameter, value);
	}
	
	/**
	 * sets the contextual value
	 * @param parameter
	 * @param values
	 */
	public void setContextParameter(String parameter, List<String> values) {
		// The list is wrapped in a JSONArray before storing.
		mContextOverrides.put(parameter, new JSONArray(values));
	}
	
	/**
	 * sets the contextual value
	 * @param parameter
	 * @param value
	 */
	public void setContextParameter(String parameter, JSONArray value) {
		mContextOverrides.put(parameter, value);
	}
	
	/**
	 * sets the contextual value
	 * @param parameter
	 * @param value
	 */
	public void setContextParameter(String parameter, JSONObject value) {
		mContextOverrides.put(parameter, value);
	}

	/**
	 * @param debugMode the debugMode to set
	 */
	public void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}
}

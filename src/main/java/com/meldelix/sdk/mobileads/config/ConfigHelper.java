package com.meldelix.sdk.mobileads.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to download and store configuration to enable the standalone
 * ZAP MAD to use XPromo.
 */
public class ConfigHelper {
    public static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
    public static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    public static final long refreshInterval = 86400000L; // 24 * 60 * 60 * 1000

    public static final String CONFIG_SHARED_PREFS = "ConfigHelperPrefs";
    static final String LOG_TAG = ConfigHelper.class.getSimpleName();

    public static final String XPROMO_CONFIG_LAST_UPDATE = "xPromoMappingsLastUpdate";
    public static final String XPROMO_GAMES_TO_CHECK_KEY = "xPromoMeldelixAppIds";

    /**
     * Check if the config needs to be updated, and if it does, refresh it.
     *
     * @param context The current Context
     * @param token   An authenticated api token
     * @param gameId  The game's ID
     */
    public static void checkConfigWithToken(final Context context, ApiToken token, int gameId) {
        // Standalone is checked first, so a non-standalone build never reads the stored timestamp
        // or makes a network call.
        if (isZAPCoreStandalone(context) && shouldRefreshConfig(context)) {
            fetchConfigWithToken(context, token, gameId);
        }
    }

    /**
     * Fetch and store the config using the provided token
     *
     * @param context The current Context
     * @param token   An authenticated api token
     * @param gameId  The game's ID
     */
    private static void fetchConfigWithToken(final Context context, ApiToken token, int gameId) {
        List<String> adSlotNames = new ArrayList<String>();
        adSlotNames.add(XPROMO_CONFIG_AD_SLOT);

        SelectAdsCall selectAdsCall = new SelectAdsCall(context, adSlotNames, gameId);
        selectAdsCall.setToken(token);
        selectAdsCall.execute(new CompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult result) {
                // Only this slot name is looked up. If the slot is missing, or has no ad, content
                // or payload, nothing is stored and the old config and timestamp are kept.
                AdSlotResult res = result.getAds().get(XPROMO_CONFIG_AD_SLOT);
                if (res != null && res.ad != null &&
                        res.ad.getFirstAdContent() != null && res.ad.getFirstAdContent().getPayload() != null) {
                    final LineItem lineItem = res.ad;
                    try {
                        final JSONObject config = new JSONObject(lineItem.getFirstAdContent().getPayload());
                        // A payload without the mappings key leaves the stored data alone, so the
                        // next check refetches while the timestamp is still stale.
                        if (config.has(XPROMO_CONFIG_GAMES_KEY)) {
                            // optJSONObject gives null when the value is not an object, and the
                            // toString below would then throw.
                            JSONObject gamesToCheck = config.optJSONObject(XPROMO_CONFIG_GAMES_KEY);

                            SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

                            long now = System.currentTimeMillis();
                            // The lock is on this anonymous callback instance, so it only
                            // serialises writes made through this one callback.
                            synchronized (this) {
                                // Use synchronize to prevent writes from overlapping
                                SharedPreferences.Editor editor = prefs.edit();
                                // Clearing first drops every key in this preferences file, so only
                                // the new mappings and timestamp remain.
                                editor.clear();
                                editor.putString(XPROMO_GAMES_TO_CHECK_KEY, gamesToCheck.toString());
                                editor.putLong(XPROMO_CONFIG_LAST_UPDATE, now);
                                // commit writes synchronously and stores the timestamp together
                                // with the mappings, so the 24-hour window starts only after a
                                // successful save.
                                editor.commit();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Unable to create JSON from config payload", e);
                    }
                }
            }
        });
    }

    /**
     * Return a subset of candidate meldelix application ids that are installed on the user's device
     *
     * @param context        The current context
     * @param appsToFilterOn A list of application ids to filter
     * @return Installed filtered list
     */
    public static List<String> getInstalledApplications(Context context, Set<String> appsToFilterOn) {
        // Any failure below is logged and gives an empty or partial list, never an exception.
        List<String> installedApplicationList = new ArrayList<String>();

        try {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);

            for (ApplicationInfo applicationInfo : applications) {
                // System apps are skipped even when their package name is in the filter set.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    continue;
                } else if (appsToFilterOn.contains(applicationInfo.packageName)) {
                    installedApplicationList.add(applicationInfo.packageName);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to retrieve installed applications.");
            Log.e(e.getClass().getName(), e.getMessage());
        }

        return installedApplicationList;
    }

    /**
     * Get the list of installed game ids from the given idMappings JSON object. The format of idMapping JSON
     * object is as follows: ( zid : android package name ). i.e. { "12345": "com.meldelix.sideswipe" }
     *
     * @param context    The current context
     * @param idMappings JSON game id mappings
     * @return Installed game ids
     */
    public static List<Long> getInstalledXPromoGames(Context context, JSONObject idMappings) {
        List<Long> installedGameIds;

        // A null mapping object gives an empty list.
        if (idMappings == null) {
            installedGameIds = new ArrayList<Long>();
        } else {
            Map<String, Long> packageNameToIdMappings = new HashMap<String, Long>();

            try {
                // Parse mappings and invert them.
                Iterator<String> keys = idMappings.keys();
                // A bad entry stops the loop, but the pairs parsed before it are kept and still
                // used.
                while (keys.hasNext()) {
                    String key = keys.next();
                    String appId = idMappings.getString(key);
                    // Keys must be decimal game ids, for example "12345" becomes 12345L. A
                    // non-numeric key throws NumberFormatException, which the catch below handles.
                    Long gameId = Long.valueOf(key);
                    // Inverted to package name -> game id. If two ids share one package, the later
                    // key wins, so that package yields only one id.
                    packageNameToIdMappings.put(appId, gameId);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to create mappings. ", e);
            }

            // Skips the package scan when nothing usable was parsed.
            if (packageNameToIdMappings.isEmpty()) {
                installedGameIds = new ArrayList<Long>();
            } else {
                List<String> installedAppIds = getInstalledApplications(context, packageNameToIdMappings.keySet());
                installedGameIds = new ArrayList<Long>();

                if (!installedAppIds.isEmpty()) {

                    for (String appId : installedAppIds) {
                        // Every installed name came from this map's key set, so the lookup always
                        // finds an id.
                        installedGameIds.add(packageNameToIdMappings.get(appId));
                    }
                }
            }
        }

        return installedGameIds;
    }

    /**
     * Return the list of installed games that can be XPromoed to
     *
     * @param context The current Application Context
     * @return installedGames List of installed Meldelix games
     */
    public static List<Long> getXPromoInstalledGames(Context context) {
        List<Long> installedGameIds = new ArrayList<Long>();
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

        try {
            // With nothing stored yet, "{}" parses to an empty object and the result is an empty
            // list.
            String rawXPromoGamesToCheck = prefs.getString(XPROMO_GAMES_TO_CHECK_KEY, "{}");
            JSONObject xPromoMeldelixAppIds = new JSONObject(rawXPromoGamesToCheck);

            installedGameIds.addAll(getInstalledXPromoGames(context, xPromoMeldelixAppIds));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", e);
        }

        return installedGameIds;
    }

    /**
     * Check if ZAP Core is running in standalone mode
     *
     * @param context The current Context
     * @return True if ZAP Core is running in standalone mode
     */
    public static boolean isZAPCoreStandalone(Context context) {
        boolean standalone = false;

        try {
            // Passing false only checks that the class exists and does not initialise it. Finding
            // the class means it is not standalone.
            Class.forName("com.meldelix.sdk.mobileads.DefaultAdConfiguration", false, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            standalone = true;
        }

        return standalone;
    }

    /**
     * Check if we need to refresh the config.
     *
     * @param context The current Context
     * @return True if we need to refresh the config
     */
    private static boolean shouldRefreshConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, which forces a refresh.
        long lastUpdate = prefs.getLong(XPROMO_CONFIG_LAST_UPDATE, 0L);

        // Example: last update at 1000 ms means a refresh is due once the current time reaches
        // 86401000 ms.
        return lastUpdate == 0L || System.currentTimeMillis() - lastUpdate >= refreshInterval;
    }
}

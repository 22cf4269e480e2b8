package biz.eatsleepplay.toonrunner;

import android.os.Bundle;
import android.supports.v4.app.x;

import com.meldelix.core.util.Log;
import com.meldelix.looney.LooneyJNI;
import com.meldelix.looney.R;
import com.meldelix.sdk.loc.localization.Localization;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The game's activity: the program's start. It sets up each part of the SDK in the order the
 * parts need, then shows the game's screen.
 */
public class Game extends x implements AdsDelegate {
    private static final String TAG = "Game";

    /** True once the native engine is loaded; every LooneyJNI call is guarded by it. */
    static boolean sNativeLoaded;
    static Localization sLocalization;
    static String sLocale;

    static {
        try {
            System.loadLibrary("looney");
            sNativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Native engine not available: " + e.getMessage());
            sNativeLoaded = false;
        }
    }

    /**
     * Translates the localization keys of the game's widgets.
     */
    public static class LooneyLocalization {
        /**
         * Translates "pkg.key", or a bare key of the main package; before localization is up the
         * key is answered as missing.
         */
        public static String Translate(String key) {
            if (sLocalization == null) {
                return Localization.formatMissingString(key);
            }
            int dot = key.indexOf('.');
            return dot > 0 ? sLocalization.translate(key.substring(0, dot), key.substring(dot + 1))
                    : sLocalization.translate(Localization.PKG_MAIN, key);
        }
    }

    /** True when the locale's strings ship, patched or in the assets. */
    private boolean shipsLocale(String fileName) {
        try {
            return PatchingUtils.getPatchFile(fileName) != null
                    || Arrays.asList(getAssets().list("data/localeXML")).contains(fileName);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLocale = Locale.getDefault().toString();
        if (!shipsLocale(sLocale + ".xml")) {
            sLocale = "en_US";
        }
        sLocalization = new Localization(null);
        sLocalization.initLocaleXML(sLocale, getAssets());
        setContentView(R.layout.game);
        if (sNativeLoaded) {
            LooneyJNI.setAppLoadStartTime();
            LooneyJNI.setLocale(sLocale);
        }
        startAds();
    }

    // --- ads ---------------------------------------------------------------------------------

    static final String ADS_APP_ID = "looney";
    static final int ADS_CLIENT_ID = 1;
    /** The ad server; when unset, the start brings up the ad server stand-in on this machine. */
    static String sAdServerUrl;
    static ClientConfigOptions sAdsOptions = new ClientConfigOptions();
    static MeldelixAdsManager sAdsManager;

    private void startAds() {
        String url = sAdServerUrl;
        try {
            if (url == null) {
                url = standin.AdServer.shared().url();
            }
        } catch (IOException e) {
            Log.w(TAG, "Ad server stand-in not started: " + e.getMessage());
            return;
        }
        sAdsManager = MeldelixAdsManager.start(this, ADS_APP_ID, ADS_CLIENT_ID,
                AdEngineMethodCall.AdEnginePlugin.PRODUCTION, url, sAdsOptions, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sAdsManager != null) {
            sAdsManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sAdsManager != null) {
            sAdsManager.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (sAdsManager != null) {
            sAdsManager.destroy();
            sAdsManager = null;
        }
        super.onDestroy();
    }

    /** An earned ad credit: completed with the ad server, then marked processed. */
    @Override
    public void processCredit(final IncentivizedCredit credit) {
        final MeldelixAdsManager manager = sAdsManager;
        if (manager == null) {
            return;
        }
        manager.getAdFactory().completeActivity(this, credit, new CompleteActivityListener() {
            @Override
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                Log.i(TAG, "Ad reward " + reward.getType() + " " + reward.getValue());
                manager.getAdFactory().getIncentivizedCreditQueue().onCreditProcessed(credit);
            }

            @Override
            public void onCompleteActivityFailure(String errorCode) {
                // The credit stays queued and is handed over again.
                Log.w(TAG, "Ad credit not completed: " + errorCode);
            }
        });
    }

    @Override
    public void sessionStartFailure(String errorCode, String request) {
        Log.w(TAG, "Ads session failed: " + errorCode);
    }

    @Override
    public void sessionStartSuccessful(String impressionId, String request) {
        Log.i(TAG, "Ads session started");
    }
}

package biz.eatsleepplay.toonrunner;

import android.os.Bundle;
import android.supports.v4.app.x;

import com.meldelix.core.net.request.RequestManager;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.looney.LooneyJNI;
import com.meldelix.looney.R;
import com.meldelix.sdk.loc.localization.Localization;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The game's activity: the program's start. It sets up each part of the SDK in the order the
 * parts need, then shows the game's screen.
 */
public class Game extends x {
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
        // Core runtime: the stored sessions and the engine's HTTP transport.
        UserSessionManager.getInstance(getApplicationContext());
        RequestManager.initialize(getApplicationContext());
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
    }
}

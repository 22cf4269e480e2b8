package biz.eatsleepplay.toonrunner;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.looney.AssetPathTable;
import com.meldelix.sdk.loc.localization.Localization;
import com.meldelix.sdk.patch.PatcherError;
import com.meldelix.sdk.patch.PatcherListener;

import java.io.File;

/**
 * Finds the patched copies of the game's assets, and hears the Patcher: when a patch brings the
 * strings of the game's locale, the game reads them again.
 */
public class PatchingUtils implements PatcherListener {
    private static final String TAG = "PatchingUtils";

    /** The folder patched assets are written to, under their asset paths; null while nothing is patched. */
    static File sPatchRoot;

    /**
     * Holds the application context, so this listener, handed to the Patcher, does not keep the
     * activity alive.
     */
    private final Context mContext;

    /** Set when the current patch has downloaded the locale's strings. */
    private volatile boolean mLocaleArrived;

    public PatchingUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the patched copy of the named asset, or null when there is none.
     */
    public static File getPatchFile(String fileName) {
        String[] paths = AssetPathTable.pathsByFileName.get(fileName);
        // One file name can have several asset paths; the first that exists under the root wins,
        // in table order.
        if (sPatchRoot == null || paths == null) {
            return null;
        }
        for (String path : paths) {
            File file = new File(sPatchRoot, path);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public void onPatchingProgressUpdate(String localPath, int current, int total, boolean newFile) {
        Log.v(TAG, "Patched " + current + "/" + total + ": " + localPath);
        // The leading "/" keeps a file like "xx_en_US.xml" from matching "en_US". Only newly
        // written files count.
        if (newFile && localPath.endsWith("/" + Game.sLocale + ".xml")) {
            mLocaleArrived = true;
        }
    }

    /** The patched files are in place now: a new copy of the locale's strings is read. */
    @Override
    public void onPatchingComplete(int patchSize) {
        Log.i(TAG, "Patching complete: " + patchSize + " files");
        // The flag is cleared so that a later patch without the locale does not reload it. The new
        // instance is filled before it is published.
        if (mLocaleArrived && getPatchFile(Game.sLocale + ".xml") != null) {
            mLocaleArrived = false;
            Localization localization = new Localization(null);
            localization.initLocaleXML(Game.sLocale, mContext.getAssets());
            Game.sLocalization = localization;
        }
    }

    @Override
    public void onPatchingError(PatcherError patchingError) {
        Log.e(TAG, "Patching error " + patchingError.getErrorType() + ": " + patchingError.getMessage());
    }

    @Override
    public void onPatchingCopyFailed(String path) {
        Log.e(TAG, "Copy failed: " + path);
    }

    @Override
    public void onPatcherFileReady(String localPath) {
        Log.v(TAG, "File ready: " + localPath);
    }

    @Override
    public void onPatcherCancelled() {
        Log.i(TAG, "Patching cancelled");
    }

    @Override
    public void onDeferredPatchApplied() {
        Log.i(TAG, "Deferred patch applied");
    }

    @Override
    public void onPurgeFailed(String localPath) {
        Log.w(TAG, "Purge failed: " + localPath);
    }
}

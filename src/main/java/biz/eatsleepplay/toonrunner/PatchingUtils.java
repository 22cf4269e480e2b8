package biz.eatsleepplay.toonrunner;

import com.meldelix.looney.AssetPathTable;

import java.io.File;

/**
 * Finds the patched copies of the game's assets.
 */
public class PatchingUtils {
    /** The folder patched assets are written to, under their asset paths; null while nothing is patched. */
    static File sPatchRoot;

    /**
     * Returns the patched copy of the named asset, or null when there is none.
     */
    public static File getPatchFile(String fileName) {
        String[] paths = AssetPathTable.pathsByFileName.get(fileName);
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
}

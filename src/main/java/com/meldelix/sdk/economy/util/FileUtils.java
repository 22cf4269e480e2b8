package com.meldelix.sdk.economy.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class used for basic file interactions (read, save, delete)
 */
public class FileUtils {
  private static final String LOG_TAG = FileUtils.class.getSimpleName();


    /**
     * Tests whether a given file already exists
     * @param filename The name of the file to check
     * @return boolean True if the file exists, false otherwise
     */
    public static boolean fileExists(String filename, Context ctx) {
        // Returns false when the context is null, without touching the filesystem.
        boolean exists = false;

        if (ctx != null) {
            // Paths are resolved against the app-private files directory. The filename is expected
            // to be a bare name, not an absolute path.
            File file = new File(ctx.getFilesDir(), filename);
            exists = file.exists();
        }

        return exists;
    }


    /**
     * Utility method for reading back the contents of a file
     * @param filename The name of the file to check
     * @return String of the contents of the file
     */
    public static String readFromFile(String filename, Context ctx) {
        String ret = null;
        if (ctx != null) {
            FileInputStream inputStream = null;

            try {
                inputStream = ctx.openFileInput(filename);

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                byte[] readBytes = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(readBytes)) != -1) {
                    // Chunks are collected as raw bytes and decoded together with the platform
                    // default charset once reading completes.
                    byteStream.write(readBytes, 0, bytesRead);
                }

                ret = new String(byteStream.toByteArray());
            } catch (IOException e) {
                EconomyLog.w(LOG_TAG, "Could not read from file: " + filename);
            } finally {
                // Close errors are swallowed so they never replace the result or the logged read
                // failure.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // Intentionally ignored
                }
            }
        }
        return ret;
    }

    /**
     * Returns true only if the file existed and File.delete succeeded. A null context or a missing
     * file returns false.
     */
    public static boolean removeFile(String filename, Context ctx) {
        boolean removedFile = false;
        if (ctx != null) {
            File file = new File(ctx.getFilesDir(), filename);
            if (fileExists(filename, ctx)) {
                removedFile = file.delete();
            }
        }
        return removedFile;
    }


    /**
     * Utility method for writing back the contents of a file
     * @param filename The name of the file to write to. This will be created if it does not exist.
     * @param content The string contents of the file to write.
     */
    public static void writeToFile(String filename, String content, Context ctx) {
        if (ctx != null) {
            FileOutputStream outputStream = null;
            try {
                outputStream = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                // The text is encoded with the platform default charset, matching how readFromFile
                // decodes it.
                outputStream.write(content.getBytes());
            } catch (IOException e) {
                EconomyLog.w(LOG_TAG, "Could not write to file: " + filename);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    // Intentionally ignored
                }
            }
        }
    }
}

package com.meldelix.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common file utilities.
 */
public class FileUtils {
    /** log tag */
    private static final String LOG_TAG = "FileUtils";

    /**
     * Creates directories specified by the directory string parameter contained by the path parameter.
     * @param path Path where the specified directory path should be created.
     * @param directories String specifying the directory path to be created.
     * @return True if the directory path exists after calling this method, false otherwise.
     */
    public static boolean createDirectories(File path, String directories) {
        boolean directoryPathExists = false;

        File dirs = new File(path, directories);
        try {
            // An existing directory counts as success; mkdirs alone returns false when the path
            // already exists.
            if (dirs.exists() && dirs.isDirectory()) {
                directoryPathExists = true;
            } else {
                // mkdirs also returns false if a file, rather than a directory, already sits at
                // this path.
                directoryPathExists = dirs.mkdirs();
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Security exception in FileUtils: via createDirectories()");
        }
        return directoryPathExists;
    }

    /**
     * Opens and reads a file into a byte array.
     * @param path Path of the file to load into a byte array.
     * @return Byte array containing the file, or null if error loading the file.
     */
    public static byte[] readFromFile(File path) {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        byte[] byteArray = null;
        // Missing, null or zero-length files return null, not an empty array, so callers cannot
        // tell empty from failed.
        if (path != null && path.exists() && path.length() > 0) {
            try {
                // create the byte array to hold the data
                byteArray = new byte[(int) path.length()];

                // create an input stream to read the file into the byte array
                inputStream = new FileInputStream(path);
                // A single read call may return fewer bytes than requested, leaving the tail of
                // the array zero-filled, and its return count is not checked.
                bufferedInputStream = new BufferedInputStream(inputStream);

                // read the data into the byte array
                bufferedInputStream.read(byteArray);
            } catch (SecurityException se) {
                Log.e(LOG_TAG, "Security exception in FileUtils: via readFromFile()");
                byteArray = null;
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "file not found: " + path.getAbsolutePath() + ", " + e.getMessage());
                byteArray = null;
            } catch (IOException e) {
                Log.e(LOG_TAG, "error reading file: " + path.getAbsolutePath() + ", " + e.getMessage());
                byteArray = null;
            } finally {
                // clean up
                if (bufferedInputStream != null) {
                    try {
                        // Closing the buffered stream also closes the wrapped FileInputStream.
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "error closing input stream: " + e.getMessage());
                    }
                }
            }
        }
        return byteArray;
    }

    /**
     * Opens and reads a file into a String.
     * @param path Path of the file to load into a string.
     * @return String containing the file, or null if error loading the file.
     */
    public static String readTextFile(File path) {
        String result = null;
        byte[] buffer = readFromFile(path);
        if (buffer != null) {
            // Decoded with the platform default charset, which is UTF-8 on Android.
            result = new String(buffer);
        }
        return result;
    }

    /**
     * Saves text data to a file.
     * @param path Path where the specified file should be saved.
     * @param fileName Name of the file to be saved.
     * @param data CharSequence containing the data to be saved.
     * @param append True to append to existing file, false to save new file (if existing file, will overwrite).
     * @return True if file successfully saved, false otherwise.
     * @throws IOException if writing or closing the file fails
     */
    public static boolean saveTextFile(File path, String fileName, CharSequence data, boolean append)
        throws IOException {
        boolean successfullySavedFile = false;
        if (data != null) {
            // A null data argument returns false without creating or truncating the file; the text
            // is encoded with the platform default charset.
            successfullySavedFile = saveToFile(path, fileName, data.toString().getBytes(), append);
        }
        return successfullySavedFile;
    }

    /**
     * Saves data from an input stream to file.
     * @param path Path where the specified file should be saved.
     * @param fileName Name of the file to be saved.
     * @param inputStream InputStream providing the data to be saved.
     * @param append True to append to existing file, false to save new file (if existing file, will overwrite).
     * @return True if file successfully saved, false otherwise.
     * @throws IOException if writing or closing the file fails
     */
    public static boolean saveToFile(File path, String fileName, InputStream inputStream, boolean append)
        throws IOException {
        boolean successfullySavedFile = false;
        BufferedOutputStream bufferedOutputStream = null;

        File fileToSave = new File(path, fileName);
        try {
            // wrap the file with a buffered output stream
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileToSave, append));

            // set the data
            if (bufferedOutputStream != null && inputStream != null) {
                byte[] buffer = new byte[1024]; // read 1024 bytes at a time
                int bytesRead = 0;
                // Only bytesRead bytes are written each time, because the last read usually fills
                // the buffer only in part.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, bytesRead);
                }
                successfullySavedFile = true;
            }
        } catch (FileNotFoundException e) {
            // A missing directory or an unwritable path is logged and reported as false; other I/O
            // errors are rethrown.
            Log.e(LOG_TAG, "file not found: " + fileToSave.getAbsolutePath() + ", " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "error writing file: " + fileToSave.getAbsolutePath() + ", " + e.getMessage());
            throw e;
        } finally {
            // clean up
            if (bufferedOutputStream != null) {
                try {
                    // Close flushes the buffered bytes, so a failure here is rethrown even after
                    // the copy loop has finished.
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
                    throw e;
                }
            }
        }

        return successfullySavedFile;
    }

    /**
     * Saves data to file.
     * @param path Path where the specified file should be saved.
     * @param fileName Name of the file to be saved.
     * @param data Byte array containing the data to be saved.
     * @param append True to append to existing file, false to save new file (if existing file, will overwrite).
     * @return True if file successfully saved, false otherwise.
     * @throws IOException if writing or closing the file fails
     */
    public static boolean saveToFile(File path, String fileName, byte[] data, boolean append)
        throws IOException {
        boolean successfullySavedFile = false;
        BufferedOutputStream bufferedOutputStream = null;

        File fileToSave = new File(path, fileName);

        try {
            // wrap the file with a buffered output stream
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileToSave, append));

            // save if both streams and data exist
            if (bufferedOutputStream != null && data != null && data.length > 0) {
                bufferedOutputStream.write(data);
                successfullySavedFile = true;
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "file not found: " + fileToSave.getAbsolutePath() + ", " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "error writing file: " + fileToSave.getAbsolutePath() + ", " + e.getMessage());
            throw e;
        } finally {
            // clean up
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
                    throw e;
                }
            }
        }
        return successfullySavedFile;
    }
}

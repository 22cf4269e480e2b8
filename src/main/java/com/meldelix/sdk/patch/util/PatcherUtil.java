package com.meldelix.sdk.patch.util;

import android.os.StatFs;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.Patcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PatcherUtil {
    
    private static final String TAG = PatcherUtil.class.getSimpleName();
    
    private static final String FOLDER_DELIMITER = File.separator;
    private static final String MD5_DIGEST = "md5";
    
    /**
     * Streams the file through MD5 and returns 32 lowercase hex characters, or null when MD5 is
     * unavailable or the file cannot be opened.
     */
    public static String calculateMd5HexDigest(File file) {
        
        MessageDigest digest = null;
        InputStream inputStream = null;
        
        // Obtain MD5 digest instance
        try {
          digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
          Log.e(TAG, "Exception while getting digest", e);
          return null;
        }
        
        // Open the file stream
        try {
          inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
          Log.e(TAG, "Exception while getting FileInputStream", e);
          return null;
        }
        
        // Perform MD5 calculation on file data
        byte[] bytes = new byte[8192];
        
        try {
         
          int byteCount;
          // The loop stops on a read of zero or less, so end of stream (-1) ends it; the 8192-byte
          // buffer bounds memory whatever the file size.
          while ((byteCount = inputStream.read(bytes)) > 0) {
            digest.update(bytes, 0, byteCount);
          }
          
        } catch (IOException e) {
          // A read failure is thrown as unchecked, unlike a missing file or missing algorithm,
          // which return null.
          throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
          
            try {
              // Closing happens whether or not the read failed; a close failure is only logged and
              // the digest is still returned.
              inputStream.close();
            } catch (IOException e) {
              Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
        
        // The signum 1 keeps the digest positive, and the zero padding to 32 characters restores
        // leading zeros that BigInteger drops, e.g. a digest starting with byte 0x0a gives "0a..."
        // rather than "a...".
        return String.format("%32s", new BigInteger(1, digest.digest()).toString(16)).replace(' ', '0');
    }

    /**
     * Returns lowercase hex of the MD5 of the whole array; a null array throws from data.length.
     */
    public static String calculateMd5HexDigest(byte[] data) {

        String hexString = "";

        try {
            MessageDigest md5 = MessageDigest.getInstance(MD5_DIGEST);

            md5.update (data, 0, data.length);
            byte[] md5sum = md5.digest();

            //  convert the byte to hex format
            StringBuffer hexStringBuff = new StringBuffer();
            for (byte element : md5sum) {
                // Integer.toHexString sign-extends negative bytes, so 0xF3 comes out as "fffffff3"
                // and only the last two characters are kept; a byte below 0x10 yields a single
                // digit, which is padded with a leading zero so the result is 32 characters.
                String hexValue = Integer.toHexString(element);
                if (hexValue.length() > 2) {
                    hexValue = hexValue.substring(hexValue.length() - 2, hexValue.length());
                }
                if (hexValue.length() == 1) {
                    hexValue = "0" + hexValue;
                }
                hexStringBuff.append(hexValue);
            }

            hexString = hexStringBuff.toString();

        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        return hexString;
    }
    
    /**
     * Null passes through; otherwise exactly one separator is present at the start, e.g. "a/b"
     * becomes "/a/b".
     */
    public static String ensureFolderDelimiterPrefix(String folder) {
        
        if (folder == null) {
            return null;
        }
        else if (folder.startsWith(FOLDER_DELIMITER)) {
            return folder;
        }
        else {
            return FOLDER_DELIMITER + folder;
        }
    }
    
    /**
     * Null passes through; otherwise the result ends with the separator, e.g. "a/b" becomes
     * "a/b/".
     */
    public static String ensureFolderDelimiterSuffix(String folder) {
        
        if (folder == null) {
            return null;
        }
        else if (folder.endsWith(FOLDER_DELIMITER)) {
            return folder;
        }
        else {
            return folder + FOLDER_DELIMITER;
        }
    }
    
    /**
     * Recursively enumerate all directories from a directory root
     *
     * @param directory
     *      path to the directory
     *
     * @return
     *      List of directories
     */
    public static List<String> enumerateDirectories(String directory) {

        List<String> directories = new ArrayList<String> ();

        // Check for null parameters
        if (directory != null) {

            File file = new File(directory);
            if (file.isDirectory()) {

                String[] files = file.list();
                // file.list() may return null for an unreadable directory, which would make this
                // loop throw.
                for (String fileName : files) {
                    // Paths are built by joining with the separator, so a directory ending in one
                    // yields a doubled separator in results.
                    String filePath = directory + FOLDER_DELIMITER + fileName;
                    file = new File(filePath);
                    if (file.isDirectory()) {

                        //  add directory to list
                        directories.add(filePath);

                        // iterate over directory and add subdirectories to list
                        List<String> innerDirectories = enumerateDirectories(filePath);
                        directories.addAll (innerDirectories);
                    }
                }
            }
        }

        return directories;
    }

    /**
     * Iterate over directory and return a list of the file paths in it
     *
     * @param directory
     *      path to directory
     *
     * @return
     *      Collection of files
     */
    public static List<String> enumerateFiles(String directory) {

        List<String> paths = new ArrayList<String> ();

        // return if parameter is null
        if (directory == null) {
            return paths;
        }

        File file = new File(directory);
        // return if is not directory
        if (! file.isDirectory()) {
            return paths;
        }

        String[] fileList = file.list();
        // Only direct children are listed; subdirectories are skipped and not descended into.
        for (String fileName : fileList) {

            String fullPath = directory + File.separatorChar + fileName;
            file = new File (fullPath);
            if (!file.isDirectory()) {
                paths.add(fullPath);
            }
        }

        return paths;
    }
    
    /**
     * Get available space in a file system
     *
     * @param path
     *      path of the file system
     *
     * @return long
     *      available space in mb
     */
    public static long getAvailableSpaceInMB(String path) {

        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        // Integer division rounds down, e.g. 4096-byte blocks times 300 free blocks is 1,228,800
        // bytes, reported as 1.
        return (blockSize * availableBlocks) / (1024*1024);
    }
    
    /**
     * Get cache type
     *
     * @return FileAccess.FileType
     *      External cache or Internal cache
     */
    public static FileAccess.FileType getCacheType() {

        if (Patcher.INSTANCE.isUseExternalStore()) {
            return FileAccess.FileType.EXTERNAL_CACHE;
        }
        else {
            return FileAccess.FileType.INTERNAL_CACHE;
        }
    }
    
    /**
     * Retrieves the file name referenced by a given string representing a file path
     *
     * @param fileName
     *      path separated file name
     *
     * @return String
     *      simple file name
     */
    public static String getFile(String fileName) {
        
        if (fileName == null) {
            return null;
        }

        int index = fileName.lastIndexOf(FOLDER_DELIMITER);
        if (index != -1) {

            // lastIndexOf never returns the length, so a trailing separator reaches the substring
            // below and also yields "".
            if (index == fileName.length()) {
                return "";
            }
            else {
                return fileName.substring(index + 1, fileName.length());
            }
        }

        return fileName;
    }
    
    public static FileAccess.FileType getFileType() {

        if (Patcher.INSTANCE.isUseExternalStore()) {
            return FileAccess.FileType.EXTERNAL;
        }
        else {
            return FileAccess.FileType.INTERNAL;
        }
    }
    
    /**
     * Returns a path string relative to  given parent path
     * @param path
     *      A path string that begins with root path
     * @param root
     *      The root path that must be a prefix of path
     * @return
     *      Path relative to root
     */
    public static String getPathRelativeTo(String path, String root) {

        if (path == null) {
            return null;
        }

        if (root == null) {
            return null;
        }

        if (path.startsWith(root)) {
            // replaceFirst treats root as a regular expression, so root characters such as "." or
            // "+" are matched as patterns.
            String result = path.replaceFirst(root, "");
            // One leading separator is dropped so "/a/b" relative to "/a" gives "b".
            if (result != null && result.startsWith(FOLDER_DELIMITER)) {
                result = result.substring(1);
            }

            return result;
        }

        // A path outside root is returned unchanged, not made relative.
        return path;
    }
    
    /**
     * Retrieves the directory referenced by a given string representing a path or file name
     *
     * @param fileName
     *      path separated file name
     *
     * @return String
     *      directory path
     */
    public static String getRoot(String fileName) {

        if (fileName == null) {
            return null;
        }

        int index = fileName.lastIndexOf(FOLDER_DELIMITER);
        // The returned directory keeps its trailing separator, e.g. "a/b/c.txt" gives "a/b/"; a
        // bare name gives "".
        if (index == -1) {
            return "";
        }
        else {
            return fileName.substring(0, index + 1);
        }
    }
    
    /**
     * Test for server URL
     *
     * @param url
     *      url to test
     *
     * @return boolean
     *      true if the URL contains "http://" or "https://"
     */
    public static boolean isServerURL(String url) {

        // Matches the scheme anywhere in the string, case-insensitively; a null url throws.
        return (url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://"));
    }

}

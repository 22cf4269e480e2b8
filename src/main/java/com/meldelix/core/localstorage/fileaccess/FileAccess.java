package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes files by paths relative to one of the app's storage folders (files, external
 * files, cache, external cache). Folders on the way to a written file are created.
 */
public class FileAccess {
    private static final String LOG_TAG = "FileAccess";

    /** The storage folder a path is relative to. */
    public enum FileType {
        INTERNAL,
        EXTERNAL,
        INTERNAL_CACHE,
        EXTERNAL_CACHE
    }

    private Context mContext;

    public void init(Context context) {
        // The application context is kept so no Activity is held.
        mContext = context.getApplicationContext();
    }

    /**
     * @return the file at the path under the type's folder, or null before init or when the
     *         folder is unavailable (no external storage)
     */
    public File getFileObject(String path, FileType type) {
        // Before init every read gives null and every write or delete gives false.
        if (mContext == null) {
            return null;
        }
        File root;
        // A null type throws NullPointerException here.
        switch (type) {
            case EXTERNAL:
                // Null when external storage is unavailable, which makes the whole call give null.
                root = mContext.getExternalFilesDir(null);
                break;
            case INTERNAL_CACHE:
                root = mContext.getCacheDir();
                break;
            case EXTERNAL_CACHE:
                root = mContext.getExternalCacheDir();
                break;
            default:
                root = mContext.getFilesDir();
        }
        // Built from one string, which File normalizes ("a//b/" is "a/b"): the Patcher compares
        // paths built from these as strings.
        return root == null ? null : new File(root.getPath() + File.separator + path);
    }

    /** Returns the file, its parent folders created; null when there is no such folder. */
    private File prepareFile(String path, FileType type) {
        File file = getFileObject(path, type);
        if (file != null) {
            // The result of mkdirs is ignored; a failure shows when the write then fails.
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /** @return the file's text, or null when it is missing, empty or unreadable */
    public String readFileText(String path, FileType type) {
        return FileUtils.readTextFile(getFileObject(path, type));
    }

    public boolean saveToFile(String path, String data, FileType type) throws IOException {
        File file = prepareFile(path, type);
        return file != null && FileUtils.saveTextFile(file.getParentFile(), file.getName(), data, false);
    }

    public boolean saveToFile(String path, InputStream data, FileType type) throws IOException {
        File file = prepareFile(path, type);
        return file != null && FileUtils.saveToFile(file.getParentFile(), file.getName(), data, false);
    }

    /**
     * Deletes the file, or the folder (with its content when recursive).
     *
     * @return true when nothing is left at the path
     */
    public boolean delete(String path, FileType type, boolean recursive) {
        File file = getFileObject(path, type);
        return file != null && delete(file, recursive);
    }

    private boolean delete(File file, boolean recursive) {
        // listFiles gives null for a plain file, which is then just deleted.
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                // Results are ignored here; the final check tells whether anything is left.
                delete(child, true);
            }
        }
        // Also true when nothing existed at the path. A non-recursive delete of a folder with
        // content gives false.
        return file.delete() || !file.exists();
    }

    /**
     * Moves a file within the type's folder; an existing target is replaced only when overwrite is
     * set.
     *
     * @return true when the file is at the target afterwards
     */
    public boolean moveFile(String fromPath, String toPath, boolean overwrite, FileType type) {
        File from = getFileObject(fromPath, type);
        // The target's parent folders are created even when the move is then refused.
        File to = prepareFile(toPath, type);
        if (from == null || to == null || !from.exists() || (to.exists() && !overwrite)) {
            return false;
        }
        // The target is deleted first because File.renameTo onto an existing file depends on the
        // platform.
        if (to.exists() && !to.delete()) {
            Log.e(LOG_TAG, "Unable to replace " + to.getPath());
            return false;
        }
        // Both paths lie under the same root; renameTo can fail across file systems.
        return from.renameTo(to);
    }

    /** @return the object written at the path, or null when there is none or it is unreadable */
    public Object readObject(String path, FileType type) {
        File file = getFileObject(path, type);
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object object = in.readObject();
            // Only a SerializableObject is told; any other object is returned as read.
            if (object instanceof SerializableObject) {
                ((SerializableObject) object).postInflation();
            }
            return object;
        } catch (IOException | ClassNotFoundException e) {
            Log.e(LOG_TAG, "Unable to read object " + path + ": " + e.getMessage());
            return null;
        }
    }

    public boolean writeObject(String path, SerializableObject object, FileType type) {
        File file = prepareFile(path, type);
        if (file == null) {
            return false;
        }
        // Runs before the file is opened, so it runs even when the write then fails.
        object.preSerialize();
        // An existing file is truncated first, so a failed write can leave a partial file.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to write object " + path + ": " + e.getMessage());
            return false;
        }
    }
}

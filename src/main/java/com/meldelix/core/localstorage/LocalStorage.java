package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.fileaccess.FileAccess;

/**
 * The SDK's local storage: one file access manager shared by its parts.
 */
public enum LocalStorage {
    INSTANCE;

    /**
     * One FileAccess for the process; its init must run before any path resolves.
     */
    private final FileAccess mFileAccess = new FileAccess();

    public FileAccess getFileAccessManager() {
        return mFileAccess;
    }
}

package com.meldelix.sdk.patch.task;

import android.content.Context;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.PatcherError;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Patcher Base Task
 *
 * Contains members used by child tasks as well as some base helper functions
 */
public abstract class BaseTask implements Runnable {
    private static final String LOG_TAG = "BaseTask";
    
    /**
     * This is the shared buffer size for subclasses, in bytes.
     */
    protected static final int PATCH_BUFFER_SIZE = 1024;

    private final PatcherDelegate mDelegate;
    private final byte[] mEntityData;
    private final InputStream mEntityStream;
    private final PatcherFile mPatcherFile;
    private final FileAccess mFileAccessManager;

    /**
     * This flag only ever goes from false to true. A cancelled task cannot be resumed, so a new
     * task must be created instead.
     */
    private boolean mIsCancelled = false;

    /**
     * Callback interface for communication between the Patcher and running tasks
     */
    public interface PatcherDelegate {

        /**
         * Returns the application context
         * @return Application context
         */
        Context getApplicationContext();

        /**
         * Handle file update
         * @param patcherFile - PatcherFile object instance to handle
         */
        void onFileUpdated(PatcherFile patcherFile);

        /**
         * Handle Toc processing complete
         */
        void onTocComplete();
        
        /**
         * Handles Toc entry found
         * @param entries - Number of entries in the Toc file
         */
        void onEntriesFound(int entries);

        /**
         * Handles file validation for patcher file tasks
         * @param patcherFile - PatcherFile object to validate
         */
        void onFileValidated(PatcherFile patcherFile);

        /**
         * Downloads PatcherFile content for the supplied object
         * @param patcherFile - PatcherFile object instance to fetch
         */
        void fetch(PatcherFile patcherFile);

        /**
         * Downloads PatcherFile object instance by range
         * @param patcherFile - PatcherFile object to download ranges of
         * @param patcherRanges - Ranges to download PatcherFile content
         * @param randomAccessFile - RandomAccessFile instance to download the provided ranges into
         */
        void fetchRange(PatcherFile patcherFile, List<PatcherRange> patcherRanges, RandomAccessFile randomAccessFile);

        /**
         * Initiates patching the Table of Contents file
         * @param patcherFile - PatcherFile object to patch
         */
        void patchToc(PatcherFile patcherFile);

        /**
         * Handles processing the supplied PatcherFile
         * @param patcherFile - PatcherFile to process
         */
        void processFingerprint(PatcherFile patcherFile);

        /**
         * Called when an error has occurred with the selected PatcherFile object instance
         * @param patcherFile - PatcherFile associated with the error
         * @param type - Type of error that occurred
         */
        void onFileFailed(PatcherFile patcherFile, PatcherError.TYPE type);

        /**
         * Saves nested TOC content
         * @param patcherFile - PatcherFile object to save
         * @param content - Content to save into the supplied PatcherFile
         */
        void saveNestedToc(PatcherFile patcherFile, String content);
    }

    /**
     * Patcher Base Task Constructor
     * @param data - byte array containing base task data
     * @param patcherFile - PatcherFile this tasking is operating on
     * @param fileAccessManager - FileAccess instance responsible for file IO
     * @param delegate - reference to the PatcherDelegate instance which is running this task
     */
    public BaseTask(byte[] data, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate){
        mEntityData = data;
        // The stream constructor is not shown here, so tasks built through this constructor always
        // have a null stream and read their input from getEntityData() instead.
        mEntityStream = null;
        mPatcherFile = patcherFile;
        mFileAccessManager = fileAccessManager;
        mDelegate = delegate;
    }

    /**
     * Cancels ongoing task
     */
    public void cancel(){
        // This only sets a flag. Running work stops at the next point where it checks
        // isCancelled(). The field is not volatile, so a cancel from another thread is not
        // guaranteed to be seen promptly.
        mIsCancelled = true;
    }

    /**
     * Returns a reference to the PatcherDelegate instance
     * @return PatcherDelegate object instance
     */
    protected PatcherDelegate getDelegate(){
        // A null delegate is logged but still returned. Callers must check for null themselves, as
        // both run() methods do before doing any work.
        if(mDelegate == null){
            Log.e(LOG_TAG, "Patcher base task delegate is null");
        }

        return mDelegate;
    }

    /**
     * Returns a byte array containing operational data the Patcher Base Task is to be run on
     * @return byte array containing Base Task operational data
     */
    protected byte[] getEntityData(){
        return mEntityData;
    }

    /**
     * Returns a input stream of data
     * @return input stream of operational data
     */
    protected InputStream getEntityStream(){
        return mEntityStream;
    }

    /**
     * Returns the FileAccess instance being used by the Patcher
     * @return FileAccess object instance
     */
    protected FileAccess getFileAccessManager(){
        return mFileAccessManager;
    }

    /**
     * Returns PatcherFile object instance the Base task is operating on
     * @return PatcherFile object instance
     */
    protected PatcherFile getPatcherFile(){
        return mPatcherFile;
    }

    /**
     * Returns true if current task is cancelled, false if still running
     * @return True if cancelled, false if running
     */
    protected boolean isCancelled(){
        return mIsCancelled;
    }
}

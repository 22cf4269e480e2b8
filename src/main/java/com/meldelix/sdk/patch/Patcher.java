package com.meldelix.sdk.patch;

import android.content.Context;
import android.os.PowerManager;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.DeferredParams;
import com.meldelix.sdk.patch.model.PatcherConfiguration;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.task.BaseTask;
import com.meldelix.sdk.patch.task.TocTask;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Singleton that downloads a TOC and the files it lists into scratch paths, then moves them into
 * place, either at once or later through applyPatch. Most state is guarded by the enum instance's
 * monitor. Network callbacks and pool tasks call back in from other threads.
 */
public enum Patcher implements BaseTask.PatcherDelegate, PatcherRequestDelegate
{
   INSTANCE;

   private static final String LOG_TAG = "Patcher";

   // Cache location of a paused TOC
   private static final String PAUSED_TOC_LOCATION = "/patch/paused-toc";

   // Cached location of deferred patcher parameters for application of the patch
   private static final String DEFERRED_PARAM_LOCATION = "/patch/deferred-items";

   private static final int PATCH_BUFFER_SIZE = 1024;

   private static final int NUM_FILE_RETRIES = 3;

   private static final int POOL_SIZE = 5;

   private Context mContext;

   private Executor mThreadPool;

   private String mAbsoluteRoot;

   // Patcher specific parameters - these will encompass all nested TOC files
   private int mTotalEntries = 0;

   private int mProcessedEntries = 0;

   private int mFailedFileCount = 0;

   private int mConcurrentThreads = POOL_SIZE;

   // Files processed so far, keyed by absolute local path
   private final Map<String, PatcherFile> mCompleteFileList = new HashMap<String, PatcherFile>();

   // List of file references that have been patched successfully and are ready to be transferred
   private final List<PatcherFile> mReadyFiles = new ArrayList<PatcherFile>();

   // Queue for enqueing available tasks to the thread pool
   private final List<PatcherTask> mQueue = new ArrayList<PatcherTask>();

   // In-flight requests, kept so they can be cancelled
   private final List<BaseRequest<?>> mRequestQueue = new ArrayList<BaseRequest<?>>();

   private final List<PatcherTask> mDeferredTaskQueue = new ArrayList<PatcherTask>();

   private boolean mIsPaused = false;

   private PatcherFile mRootToc;

   private int mNestedTocCount = 0;

   boolean mIsCancelled = false;

   // Default to all or nothing
   private boolean mAllOrNothing = true;

   private boolean mInProgress = false;

   boolean mIsFetchingHashedFiles = true;

   // Enable fingerprinting integration - Default to disabled
   boolean mEnableFingerprinting = false;

   private boolean mShouldDeferCleanUp = false;

   private boolean mCanDeferPatch = true;

   private boolean mIsPatchApplying = false;

   // Whether to use external storage
   private boolean mUseExternalStore = false;

   // Queue requests instead of processing them immediately
   boolean mQueuesRequests = false;

   // Parameters for this patcher instance
   private PatcherConfiguration mPatcherConfiguration = new PatcherConfiguration();

   private PowerManager.WakeLock mWakeLock = null;

   String mDeviceType = null;

   FileAccess mFileAccess;

   private PatcherListener mListener;

   private PatcherHttpClient mClient;

   // Can only initialize once
   public void init(final Context context, final PatcherListener listener)
   {
      synchronized (this)
      {
         if (mContext == null)
         {
            if (context != null)
            {
               // The application context is kept so that the singleton does not hold an Activity.
               mContext = context.getApplicationContext();

               // Initialize the thread pool
               mThreadPool = Executors.newFixedThreadPool(mConcurrentThreads);

               mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
               mFileAccess.init(mContext);

               mClient = new PatcherHttpClient(mContext);
               mListener = listener;
            }
            else
            {
               Log.e(LOG_TAG, "Valid context is necessary for patching");
            }
         }
         else if (mListener == null)
         {
            if (listener != null)
            {
               mListener = listener;
            }
            else
            {
               Log.e(LOG_TAG, "Valid delegate is necessary for patching");
            }
         }
      }
   }

   // Add a file to completed list
   private void addToCompleteList(final PatcherFile file)
   {
      synchronized (this)
      {
         PatcherFile target = file;

         // Only count actual file entries
         if (file.isFingerprint())
         {
            target = file.getAssociatedPatcherFile();
         }

         // Fingerprint entries are stored under their associated real file, so the key matches the
         // path that cleanDirectory checks.
         mCompleteFileList.put(this.getAbsoluteRoot() + target.getLocalPath(), target);
      }
   }

   private void addToDeferredTaskQueue(final PatcherTask task)
   {
      synchronized (this)
      {
         mDeferredTaskQueue.add(task);
      }
   }

   private void addToReadyList(final PatcherFile file)
   {
      synchronized (this)
      {
         mReadyFiles.add(file);
      }
   }

   void addToRequestQueue(final BaseRequest<?> req)
   {
      synchronized (this)
      {
         synchronized (mRequestQueue)
         {
            mRequestQueue.add(req);
         }
      }
   }

   // Add a patch task to the queue so that it can be cancelled cleanly
   private void addToTaskQueue(final PatcherTask task)
   {
      synchronized (this)
      {
         synchronized (mQueue)
         {
            mQueue.add(task);
         }
      }
   }

   private void addTotalEntries(final int amount)
   {
      synchronized (this)
      {
         mTotalEntries += amount;
      }
   }

   /**
    * Lock order is the instance first, then the queue. The add and remove helpers take the same
    * order, which avoids deadlock. The listener is dropped after notification, so a later run
    * needs init() or a new listener.
    */
   private void cancel(boolean a_fireEvent)
   {
      synchronized (this)
      {
         mIsCancelled = true;

         synchronized (mRequestQueue)
         {
            Log.v(LOG_TAG, "Cancel with request queue: " + mRequestQueue.size());

            for (final BaseRequest<?> request : mRequestQueue)
            {
               if (request != null)
               {
                  request.cancel();
               }
            }

            mRequestQueue.clear();
         }

         synchronized (mQueue)
         {
            Log.v(LOG_TAG, "Cancel with task queue: " + mQueue.size());
            for (int i = 0; i < mQueue.size(); i++)
            {
               final PatcherTask task = mQueue.get(i);

               if (task != null)
               {
                  task.cancel();
               }
            }

            mQueue.clear();
         }

         // Reset parameters
         reset();

         // Notify listener
         if (mListener != null && a_fireEvent)
         {
            mListener.onPatcherCancelled();
         }
         
         mListener = null;
      }
   }

   // Triggers TOC completion once all entries and nested TOCs are processed
   private void checkComplete()
   {
      if (mReadyFiles != null)
      {
         Log.v(LOG_TAG, "Check Complete with Processed: " + this.getProcessedEntries() + "/" + this.getTotalEntries() + " readyListLength: " + mReadyFiles.size());
      }

      // If all files have been processed and all of the nested toc files
      if (mNestedTocCount == 0 && this.getProcessedEntries() >= this.getTotalEntries())
      {
         this.onTocComplete();
      }
   }

   /**
    * Deletes every file under dir whose path is not a key in completeFiles, and removes each
    * matched key from the map. Afterwards the map holds only the entries that had no file on disk.
    * It returns true when dir or the map is null, or when the top-level listing fails. Results
    * from subdirectories are ignored.
    */
   private boolean cleanDirectory(final File dir, final Map<String, PatcherFile> completeFiles)
   {
      boolean errored = true;

      if (dir != null && completeFiles != null)
      {
         errored = false;

         final File[] files = dir.listFiles();

         if (files != null)
         {
            for (final File file : files)
            {
               if (file.isDirectory() == true)
               {
                  cleanDirectory(file, completeFiles);
               }
               else
               {
                  final String path = file.getPath();
                  // Keys are absolute root + local path (see addToCompleteList). File paths must
                  // build to the same string, or a kept file is deleted.
                  final PatcherFile value = completeFiles.get(file.getPath());

                  if (value == null)
                  {
                     file.delete();
                  }
                  else
                  {
                     completeFiles.remove(path);
                  }
               }
            }
         }
         else
         {
            errored = true;
         }
      }

      return errored;
   }

   /**
    * Cleans the root directory of any files that were not processed and updates any that failed.
    * 
    * @param root
    *           The root directory to clean of files not processed during the "patching" operation
    * @param completeFiles
    *           The map of all files attempted to be copied
    */
   private void cleanUp(final String root, final Map<String, PatcherFile> completeFiles)
   {
      if (root != null && mFileAccess != null)
      {
         final File folder = mFileAccess.getFileObject(root, PatcherUtil.getFileType());

         if (folder != null && folder.exists() == true && folder.isDirectory() == true)
         {
            // Only do the clean up if not cancelled
            if (mIsCancelled == false)
            {
               this.cleanDirectory(folder, completeFiles);

               // Notify copy failed for any remaining entries in the set
               for (final PatcherFile file : completeFiles.values())
               {
                  this.notifyCopyFailed(file);
               }
            }
            else
            {
               // On cancel, only scratch files are removed, and the completed files already in
               // place are kept.
               forceRemoveScratchFiles(folder);
            }

            // Remove the deferred parameters in the case it's previously there
            mFileAccess.delete(Patcher.DEFERRED_PARAM_LOCATION, PatcherUtil.getCacheType(), true);
         }
      }
   }

   /**
    * Copies a list of files into place on the client database from the contents of a temporary location where they have been successfully patched.
    * 
    * @param readyFiles
    *           The list of files to move.
    */
   private void copyFiles(final List<PatcherFile> readyFiles)
   {
      if (readyFiles != null && mFileAccess != null)
      {
         Log.d(LOG_TAG, "Copy Files: " + readyFiles.size() + " files.");

         for (final PatcherFile currentFile : readyFiles)
         {
            PatcherFile file = currentFile;

            // If this is a fingerprint file, grab the associated file
            if (currentFile.isFingerprint() == true)
            {
               file = currentFile.getAssociatedPatcherFile();
            }

            Log.d(LOG_TAG, "Copy: " + file.getLocalScratchPath() + " -> " + file.getLocalPath());

            // The scratch file is deleted only if the destination exists afterwards. Otherwise the
            // copy is reported as failed and the scratch file remains.
            mFileAccess.moveFile(file.getLocalScratchPath(), file.getLocalPath(), true, PatcherUtil.getFileType());
            final File localFile = mFileAccess.getFileObject(file.getLocalPath(), PatcherUtil.getFileType());

            // The MD5 check runs only in debug mode and only logs. A mismatch does not fail the
            // copy.
            if (Log.isDebugMode())
            {
               final String md5 = PatcherUtil.calculateMd5HexDigest(localFile);
               final long fileSize = localFile.length();

               Log.d(LOG_TAG, "Copied " + file.getFileName() + " with md5: " + md5 + " and fileSize: " + fileSize);

               if (md5.equals(file.getMd5()) == false)
               {
                  Log.e(LOG_TAG, "MD5 MISMATCH; Desired: " + file.getMd5());
               }
            }

            if (localFile != null && localFile.exists() == true)
            {
               Log.v(LOG_TAG, "Remove Scratch File: " + file.getLocalScratchPath());
               mFileAccess.delete(file.getLocalScratchPath(), PatcherUtil.getFileType(), false);
            }
            else
            {
               this.notifyCopyFailed(file);
            }
         }
      }
   }

   private void decrementNestedTocCount()
   {
      synchronized (this)
      {
         mNestedTocCount--;
      }
   }

   /**
    * While paused, tasks are parked and replayed by resume(). Otherwise a task is tracked before
    * it is submitted, so that cancel() can reach it. A task is not submitted after a cancel or
    * before init.
    */
   void execute(final PatcherTask task)
   {
      if (mIsPaused == true)
      {
         // Add to deferred task queue
         addToDeferredTaskQueue(task);
      }
      else
      {
         addToTaskQueue(task);

         if (mIsCancelled == false && mThreadPool != null)
         {
            mThreadPool.execute(task);
         }
      }
   }

   /**
    * Force removes all files with a ZFP extension (patcher scratch files) from the given directory.
    * 
    * @param folder
    *           The root directory to remove all scratch files matching the criterion from.
    */
   private void forceRemoveScratchFiles(final File folder)
   {
      try
      {
         if (folder != null && folder.isDirectory() == true)
         {
            final File[] files = folder.listFiles();

            // listFiles() can return null on an I/O error. That would throw a NullPointerException
            // here, which the catch below does not handle.
            for (final File currentFile : files)
            {
               if (currentFile.isFile() == true)
               {
                  // This matches "._zfp" anywhere in the lowercased absolute path, so a directory
                  // name containing it also qualifies.
                  if (currentFile.getAbsolutePath().toLowerCase().contains("._zfp") == true)
                  {
                     currentFile.delete();
                  }
               }
               else
               {
                  this.forceRemoveScratchFiles(currentFile);
               }
            }
         }
      }
      catch (final SecurityException se)
      {
         Log.e(LOG_TAG, "Failed to recursively remove scratch files: " + se.getMessage());
      }
   }

   /**
    * Computed once and cached. It falls back to "/" when no root object is available, which
    * changes the complete-list keys.
    */
   private String getAbsoluteRoot()
   {
      synchronized (this)
      {
         if (mAbsoluteRoot == null)
         {
            final File root = mFileAccess.getFileObject("/", PatcherUtil.getFileType());
            mAbsoluteRoot = root != null ? root.getAbsolutePath() : null;
         }

         return mAbsoluteRoot != null ? mAbsoluteRoot : "/";
      }
   }

   // Return complete files
   private Map<String, PatcherFile> getCompleteFiles()
   {
      synchronized (this)
      {
         return mCompleteFileList;
      }
   }

   // Return processed entries
   private int getProcessedEntries()
   {
      synchronized (this)
      {
         return mProcessedEntries;
      }
   }

   // Return total entries
   private int getTotalEntries()
   {
      synchronized (this)
      {
         return mTotalEntries;
      }
   }

   /**
    * Translates a wildcard glob to a regular expression.
    * 
    * @param wildcard
    *           The wildcard glob to translate.
    * @return The resulting regular expression.
    */
   private String globToRegex(final String wildcard)
   {
      // This translates only ?, * and '.'. Other regex metacharacters pass through unchanged. For
      // example, "*.png" becomes ".*\.png". String.matches requires the whole name to match.
      final StringBuilder regex = new StringBuilder();

      final char[] chars = wildcard.toCharArray();

      for (final char c : chars)
      {
         // Determine if character needs special handling
         switch (c)
         {
            case '?':
               regex.append('.');
               break;
            case '*':
               regex.append('.');
               regex.append('*');
               break;
            case '.':
               // Escape
               regex.append('\\');
               regex.append('.');
               break;
            default:
               regex.append(c);
         }
      }

      return regex.toString();
   }

   private void incrementNestedTocCount()
   {
      synchronized (this)
      {
         mNestedTocCount++;
      }
   }

   private void incrementProcessedEntries()
   {
      synchronized (this)
      {
         mProcessedEntries++;
      }
   }

   // Make sure that a context exists before starting patcher API
   private boolean isInitialized()
   {
      boolean initialized = true;

      if (mContext == null)
      {
         Log.e(LOG_TAG, "Valid context is required for patching");
         initialized = false;
      }

      return initialized;
   }

   private void notifyCopyFailed(final PatcherFile file)
   {
      if (file != null)
      {
         PatcherFile target = file;

         if (file.isFingerprint() == true)
         {
            target = file.getAssociatedPatcherFile();
         }

         final String relativeFilePath = target.getLocalPath();

         if (mListener != null && mIsCancelled == false)
         {
            mListener.onPatchingCopyFailed(relativeFilePath);
         }
      }
   }

   // Generic progress updater between tick marks
   private void notifyFileUpdate(final PatcherFile a_file, final boolean a_notifyListeners, final boolean a_downloaded)
   {
      if (a_file != null && mIsCancelled == false)
      {
         PatcherFile file = a_file;

         if (file.isFingerprint() == true)
         {
            file = file.getAssociatedPatcherFile();
         }

         incrementProcessedEntries();

         // Bubble up the progress to any listeners
         if (mListener != null && a_notifyListeners == true)
         {
            mListener.onPatchingProgressUpdate(file.getLocalPath(), getProcessedEntries(), getTotalEntries(), a_downloaded);

            Log.v(LOG_TAG, "Patching Progress: " + getProcessedEntries() + "/" + getTotalEntries());
         }
         else
         {
            if (mListener == null)
            {
               Log.e(LOG_TAG, "Unable to show progress for file: " + file.getFileName());
            }
         }

         // Check completion on updates
         this.checkComplete();
      }
      else
      {
         // Null file or cancelled patch
         Log.e(LOG_TAG, "Unable to notify file update for file!");
      }
   }

   /**
    * In all-or-nothing mode, the first error cancels the whole run without an onPatcherCancelled
    * event. The listener sees only the error.
    */
   void notifyPatcherError(final PatcherError error)
   {
      // Bubble up any errors to the delegate
      if (mListener != null && mIsCancelled == false)
      {
         mListener.onPatchingError(error);
      }

      if (mAllOrNothing == true)
      {
         this.cancel(false);
      }
   }

   private void removeFromDeferredTaskQueue(final PatcherTask task)
   {
      synchronized (this)
      {
         mDeferredTaskQueue.remove(task);
      }
   }

   private void removeFromRequestQueue(final BaseRequest<?> req)
   {
      synchronized (this)
      {
         synchronized (mRequestQueue)
         {
            mRequestQueue.remove(req);
         }
      }
   }

   void removeFromTaskQueue(final PatcherTask task)
   {
      synchronized (this)
      {
         synchronized (mQueue)
         {
            mQueue.remove(task);
         }
      }
   }

   // Reset the Class to cold-boot state
   void reset()
   {
      synchronized (this)
      {
         if (mWakeLock != null)
         {
            mWakeLock.release();
            mWakeLock = null;
         }

         mInProgress = false;
         mRootToc = null;
         mCanDeferPatch = true;
         mReadyFiles.clear();
         mRequestQueue.clear();
         mQueue.clear();
         mDeferredTaskQueue.clear();
      }
   }

   /**
    * Sets internal applying flag
    */
   private void setPatchApplying(final boolean a_isPatchApplying)
   {
      synchronized (this)
      {
         mIsPatchApplying = a_isPatchApplying;
      }
   }

   /**
    * Applies a cached patch to the proper location in client storage.
    */
   public void applyPatch()
   {
      synchronized (this)
      {
         if (this.isInitialized() == true)
         {
            // These are the parameters written by onTocComplete in deferred mode. Returns without
            // doing anything when none are stored.
            final DeferredParams params = (DeferredParams) mFileAccess.readObject(Patcher.DEFERRED_PARAM_LOCATION, PatcherUtil.getCacheType());

            if (params != null)
            {
               this.setPatchApplying(true);

               // Ensure all files are copied successfully into place
               this.copyFiles(params.getReadyFiles());

               // Perform the clean up operation
               this.cleanUp(params.getFolder(), params.getCompleteFiles());

               if (mListener != null)
               {
                  mListener.onDeferredPatchApplied();
               }
               this.setPatchApplying(false);
            }
         }
      }
   }

   /**
    * Cancels any patch operation in process
    */
   public void cancel()
   {
      synchronized (this)
      {
         this.cancel(true);
      }
   }

   /**
    * Clears the delegate
    */
   public void clearListener()
   {
      synchronized (this)
      {
         mListener = null;
      }
   }

   @Override
   public void fetch(final PatcherFile file)
   {
      if (this.isInitialized() == true && mIsCancelled == false)
      {
         final String url = file.getServerPath();

         Log.i(LOG_TAG, "Fetching file: " + url);

         final ResponseListener<HttpURLConnection> listener = new ResponseListener<HttpURLConnection>()
         {
            private static final long serialVersionUID = 1L;

            @Override
            public void onError(final int status, final String message, final HttpURLConnection data)
            {
               // Status 900 means the request was cancelled (see PatcherFetchRequest). Retrying it
               // would restart work that cancel() just stopped.
               if (mIsCancelled == false && status != BaseRequest.SC_REQUEST_CANCELLED)
               {
                  onFileFailed(file, PatcherError.TYPE.PROCESSING_ERROR);
               }
            }

            @Override
            public void onSuccess(final int status, final HttpURLConnection data)
            {
               if (mIsCancelled == false)
               {
                  Log.v(LOG_TAG, "File Downloaded: " + url);

                  try
                  {
                     // Save the response to filesystem at the correct client location
                     final boolean result = mFileAccess.saveToFile(file.getLocalScratchPath(), data.getInputStream(), PatcherUtil.getFileType());

                     if (result == false)
                     {
                        Log.e(LOG_TAG, "Patch File Save FAILED: " + file.getLocalPath());
                        onFileFailed(file, PatcherError.TYPE.PROCESSING_ERROR);
                     }
                     else
                     {
                        Log.v(LOG_TAG, "Patch File Saved: " + file.getLocalPath());
                        onFileUpdated(file);
                     }
                  }
                  catch (final Exception e)
                  {
                     // Out-of-space is detected by the errno name in the exception text. This
                     // routes it to OUT_OF_SPACE, which skips the retries.
                     if (e.toString().contains("ENOSPC") == true)
                     {
                        onFileFailed(file, PatcherError.TYPE.OUT_OF_SPACE);
                     }
                     else
                     {
                        onFileFailed(file, PatcherError.TYPE.PROCESSING_ERROR);
                     }
                  }
                  finally
                  {
                     // The stream is closed here on every path. The extra catches keep a failed
                     // close from escaping the network callback.
                     if (data != null)
                     {
                        try
                        {
                           data.getInputStream().close();
                        }
                        catch (final IOException e)
                        {
                           Log.e(LOG_TAG, e.getMessage());
                        }
                        catch (NullPointerException e)
                        {
                           Log.e(LOG_TAG, e.getMessage());
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                           Log.e(LOG_TAG, e.getMessage());
                        }
                     }
                  }
               }
            }
         };

         mClient.getData(url, listener);
      }
   }

   @Override
   public void fetchRange(final PatcherFile file, final List<PatcherRange> ranges, final RandomAccessFile accessFile)
   {
      // Not used in this patcher
   }

   @Override
   public Context getApplicationContext()
   {
      // Implements PatcherDelegate::getApplicationContext for tasks
      return mContext;
   }

   /**
    * Returns the number of concurrent threads the patcher will attempt to use to "handle" the I/O operations, and will set the thread pool size to match.
    * 
    * @return The numeric value of threads
    */
   public int getConcurrentThreads()
   {
      return (mConcurrentThreads);
   }

   // Return ready files
   public List<PatcherFile> getReadyFiles()
   {
      synchronized (this)
      {
         return mReadyFiles;
      }
   }

   /**
    * Returns the status of fingerprinting
    * 
    * @return The fingerprint flag
    */
   public boolean isEnableFingerprinting()
   {
      return (mEnableFingerprinting);
   }

   public boolean isPatchApplying()
   {
      return (mIsPatchApplying);
   }

   /**
    * Determines if the patcher is currently in a paused state. If so, it will have to be manually resumed.
    * 
    * @return A boolean indicating the current paused state of the patcher
    */
   public boolean isPaused()
   {
      synchronized (this)
      {
         return mIsPaused;
      }
   }

   /**
    * Low-Level query for whether the patcher will queue up requests or process them as they are received
    * 
    * @return A boolean flag indicating if the patcher will queue up requests or process them as they are received
    */
   public boolean isQueuesRequests()
   {
      return (mQueuesRequests);
   }

   public boolean isUseExternalStore()
   {
      return (mUseExternalStore);
   }

   // Implements PatcherDelegate::onEntriesFound for tasks
   @Override
   public void onEntriesFound(final int numFiles)
   {
      this.addTotalEntries(numFiles);
   }

   @Override
   public void onFileFailed(final PatcherFile file, final PatcherError.TYPE errorType)
   {
      if (file != null)
      {
         Log.e(LOG_TAG, "File Failed: " + file.getFileName() + " With Error: " + errorType.name());

         // A file is given up on after NUM_FILE_RETRIES attempts, or at once when storage is full,
         // since retrying cannot free space. A given-up file still counts as processed, so the run
         // can reach completion.
         if (errorType == PatcherError.TYPE.OUT_OF_SPACE || file.getAttemptCount() >= NUM_FILE_RETRIES)
         {
            PatcherFile target = file;

            if (file.isFingerprint() == true)
            {
               target = file.getAssociatedPatcherFile();
            }

            ++mFailedFileCount;

            // File failed to process, add it to the complete list to be cleaned up
            this.addToCompleteList(target);

            this.incrementProcessedEntries();

            // In all-or-nothing mode, a single given-up file means the partial result must not be
            // persisted for a deferred apply.
            if (mCanDeferPatch == true && mAllOrNothing == true)
            {
               mCanDeferPatch = false;
            }
            String failedFileName = "Unknown file";
            if (target != null)
            {
               failedFileName = target.getLocalPath();
            }
            this.notifyPatcherError(new PatcherError(errorType, failedFileName, errorType.ordinal()));

            // Perform a validation check
            this.checkComplete();
         }
         else
         {
            // Retry by the same route the file first took: TOCs are re-fetched through patchToc,
            // fingerprints through processFingerprint, and plain files through fetch.
            file.incrementAttemptCount();

            if (file.isToc() == true)
            {
               // patchToc counts this TOC again, so drop the count taken by the failed attempt
               this.decrementNestedTocCount();
               this.patchToc(file);
            }
            else
            {
               if (file.isFingerprint() == true)
               {
                  this.processFingerprint(file);
               }
               else
               {
                  this.fetch(file);
               }
            }

            Log.v(LOG_TAG, "Retrying download (" + file.getAttemptCount() + "): " + file.getFileName());
         }
      }
   }

   @Override
   public void onFileUpdated(final PatcherFile file)
   {
      if (file != null)
      {
         Log.v(LOG_TAG, "File Updated: " + file.getFileName());

         // Compare the config UUID of the file from construction to make sure this is the same patch operation as
         // is occurring now
         if (file.getPatcherConfiguration().getUUID().equals(mPatcherConfiguration.getUUID()) == true)
         {
            Log.v(LOG_TAG, "Adding to lists and notifying file update!");
            this.addToReadyList(file);

            this.addToCompleteList(file);
            this.notifyFileUpdate(file, true, true);
         }
         else
         {
            // the patch has changed since this file was created
            Log.e(LOG_TAG, "Patch Mismatch: " + file.getPatcherConfiguration().getTOCURL() + " and " + mPatcherConfiguration.getTOCURL());
            Log.e(LOG_TAG, "File Config UUID: " + file.getPatcherConfiguration().getUUID() + " mPatcherConfiguration: " + mPatcherConfiguration.getUUID());
         }
      }
   }

   @Override
   public void onFileValidated(final PatcherFile file)
   {
      if (file != null)
      {
         Log.v(LOG_TAG, "File Validated: " + file.getFileName());

         this.addToCompleteList(file);
         this.notifyFileUpdate(file, true, false);
      }
   }

   /**
    * Callback implementation for PatcherRequestDelegate interface
    */
   @Override
   public void onPostExecute(final BaseRequest<?> req)
   {
      // Remove the request from the queue
      this.removeFromRequestQueue(req);
   }

   @Override
   public void onTocComplete()
   {
      synchronized (this)
      {
         if (mRootToc != null && this.isInitialized())
         {
            // successful counts the files handed to copyFiles. Copy failures are reported
            // separately and are not subtracted.
            int successful = 0;

            // Make sure not cancelled prior to transferring files
            if (mIsCancelled == false)
            {
               // With deferred cleanup, files stay in scratch until applyPatch.
               if (mShouldDeferCleanUp == false)
               {
                  successful = this.getReadyFiles().size();

                  this.copyFiles(this.getReadyFiles());
               }
            }
            else
            {
               mReadyFiles.clear();
            }

            // Deferred params are written only if no file was given up on in all-or-nothing mode.
            // They must be written before reset(), which clears the ready list these params reference.
            if (mShouldDeferCleanUp == true && mCanDeferPatch == true)
            {
               // Build the set of deferred definitions
               final DeferredParams params = new DeferredParams(mRootToc.getLocalFolder(), this.getCompleteFiles(), this.getReadyFiles());

               // Persist for clean up later on
               if (mFileAccess.writeObject(Patcher.DEFERRED_PARAM_LOCATION, params, PatcherUtil.getCacheType()) == false)
               {
                  Log.e(LOG_TAG, "Unable to persist clean up parameters for deferred patch operation");
               }
            }

            // reset() releases the wake lock and frees mInProgress, so a new patch() can start.
            this.reset();

            // Remove any paused TOC files if they exist
            mFileAccess.delete(Patcher.PAUSED_TOC_LOCATION, PatcherUtil.getCacheType(), true);

            if (mListener != null)
            {
               mListener.onPatchingComplete(successful);
            }
         }
      }
   }

   public boolean patch()
   {
      boolean started = false;

      synchronized (this)
      {
         // mInProgress keeps a second patch from starting until reset(). The cancel flag is
         // cleared only when a new run begins.
         if (this.isInitialized() == true && mInProgress != true)
         {
            mIsCancelled = false;

            final String theUrl = mPatcherConfiguration.getTOCURL();

            // Validate the TOC and destination
            if (theUrl != null && mPatcherConfiguration.getBaseClientFileSystemPath() != null && mPatcherConfiguration.getBaseServerAssetsURL() != null && mPatcherConfiguration.getDeviceType() != null)
            {
               Log.v(LOG_TAG, "Acquiring Wakelock");
               final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
               // The partial wake lock keeps the CPU running during downloads. It is released in
               // reset().
               mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Patcher");
               mWakeLock.acquire();

               Log.v(LOG_TAG, "Kick off patching");
               mInProgress = true;
               mDeviceType = mPatcherConfiguration.getDeviceType();

               // Build the root toc model to begin processing
               String fileName = PatcherUtil.getFile(theUrl);
               final PatcherFile file = new PatcherFile(mPatcherConfiguration, fileName, false);
               this.patchToc(file);

               started = true;
            }
            else
            {
               Log.e(LOG_TAG, "Could not begin patching, url and/or destingation folder is null");
            }
         }
         else
         {
            Log.e(LOG_TAG, "patcher uninitialized or patch in-progress or patch is paused");
         }
      }

      return started;
   }

   /**
    * Begins the patching operation using the TOC URL supplied. The destination folder and root URL are not required for subsequent patches if specified once.
    * 
    * @param tocUrl
    *           The url of the TOC file.
    */
   public boolean patch(final String tocUrl)
   {
      boolean started;

      synchronized (this)
      {
         mPatcherConfiguration.setTOCURL(tocUrl);

         started = this.patch();
      }

      return started;
   }

   /**
    * Begins the patching operation using the values provided. Note that the root URL is required if all assets cannot be assumed to be one path up from the TOC file.
    * 
    * @param tocUrl
    *           The source TOC URL.
    * @param destinationFolder
    *           The destination storage container as a fully qualified path with respect to external storage.
    */
   public boolean patch(final String tocUrl, final String destinationFolder)
   {
      boolean started;

      synchronized (this)
      {
         // The asset base URL is derived from the TOC URL using PatcherUtil.getRoot.
         final String theUrl = PatcherUtil.getRoot(tocUrl);

         // Set up the configuration parameters for this operation
         mPatcherConfiguration.setTOCURL(tocUrl);
         mPatcherConfiguration.setBaseClientFileSystemPath(destinationFolder);
         mPatcherConfiguration.setBaseServerAssetsURL(theUrl);

         started = this.patch();
      }

      return started;
   }

   @Override
   public void patchToc(final PatcherFile file)
   {
      synchronized (this)
      {
         if (this.isInitialized() == true && mInProgress == true)
         {
            if (file.isToc())
            {
               // The first TOC seen in a run becomes the root and resets all run counters. Later
               // TOCs only add to the nested count, which saveNestedToc decrements again.
               if (mRootToc == null)
               {
                  mRootToc = file;

                  // First one has incremented the total to one, so make sure its set to one no matter what
                  mTotalEntries = 1;

                  // Reset the processed entry count
                  mProcessedEntries = 0;

                  // Set the "nested toc count" starting point
                  mNestedTocCount = 1;

                  // Reset the failed file count
                  mFailedFileCount = 0;

                  // Ensure complete list is clear
                  mCompleteFileList.clear();

                  // Ensure ready list is clear
                  mReadyFiles.clear();
               }
               else
               {
                  // This must be balanced by a saveNestedToc call for the same TOC, or
                  // checkComplete never sees 0 and the run never completes.
                  this.incrementNestedTocCount();
               }

               // Build a new request to fetch TOC file
               final String url = file.getServerPath();

               Log.v(LOG_TAG, "Retrieving TOC: " + url);

               // A non-server URL is read as a local file path and processed the same way, with a
               // 404-style error if it is missing.
               if (PatcherUtil.isServerURL(url) == true)
               {
                  final ResponseListener<String> listener = new ResponseListener<String>()
                  {
                     private static final long serialVersionUID = 1L;

                     @Override
                     public void onError(final int status, final String message, final String data)
                     {
                        if (mIsCancelled == false)
                        {
                           // Status 900 comes from a cancelled request. It is not reported, so a
                           // cancel does not surface as a TOC download failure.
                           if (status != BaseRequest.SC_REQUEST_CANCELLED)
                           {
                              Log.d(LOG_TAG, "toc error");
                              notifyPatcherError(new PatcherError(PatcherError.TYPE.ERROR_TOC_DOWNLOAD_FAILED, "HTTP error " + status, status));

                              reset();
                           }
                        }
                     }

                     @Override
                     public void onSuccess(int status, String data)
                     {
                        if (mIsCancelled == true)
                        {
                           Log.d(LOG_TAG, "Cancelled");
                           reset();
                        }
                        else
                        {
                           if (status != 200)
                           {
                              Log.d(LOG_TAG, "not OK");

                              notifyPatcherError(new PatcherError(PatcherError.TYPE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of " + status, status));

                              reset();
                           }
                           else if (data == null)
                           {
                              Log.d(LOG_TAG, "content null");

                              notifyPatcherError(new PatcherError(PatcherError.TYPE.ERROR_TOC_DOWNLOAD_FAILED, "TOC content is null", status));

                              reset();
                           }
                           else
                           {
                              try
                              {
                                 Log.v(LOG_TAG, "TOC Download Successful. Executing.");

                                 if (data != null)
                                 {
                                    // Create a new task to begin processing the TOC data
                                    final TocTask task = new TocTask(data, file, mFileAccess, Patcher.this, mIsFetchingHashedFiles, mEnableFingerprinting, mDeviceType);
                                    execute(new PatcherTask(Patcher.this, task));
                                 }
                              }
                              catch (final IllegalStateException e)
                              {
                                 Log.e(LOG_TAG, "Illegal state on response stream: " + e.getMessage());
                              }
                           }
                        }
                     }
                  };

                  this.mClient.getString(url, listener);
               }
               else
               {
                  Log.v(LOG_TAG, "TOC is local");

                  File theFile = new File(url);

                  if (theFile.exists() == false || theFile.isDirectory() == true)
                  {
                     Log.d(LOG_TAG, "toc error");

                     notifyPatcherError(new PatcherError(PatcherError.TYPE.ERROR_TOC_DOWNLOAD_FAILED, "Local copy of TOC does not exist.", HttpURLConnection.HTTP_NOT_FOUND));

                     reset();
                  }
                  else
                  {
                     // Process the TOC using the local file
                     Log.v(LOG_TAG, "Local TOC Exists, begin processing");

                     // The local TOC bytes are decoded with the platform default charset.
                     this.execute(new PatcherTask(this, new TocTask(new String(FileUtils.readFromFile(theFile)), file, mFileAccess, this, mIsFetchingHashedFiles, mEnableFingerprinting, mDeviceType)));
                  }
               }
            }
            else
            {
               Log.d(LOG_TAG, "Not toc");

               notifyPatcherError(new PatcherError(PatcherError.TYPE.ERROR_NOT_A_TOC_FILE, "Not a TOC file", PatcherError.TYPE.ERROR_NOT_A_TOC_FILE.ordinal()));

               this.reset();
            }
         }
      }
   }

   /**
    * Stops processing of tasks until resumed
    */
   public void pause()
   {
      synchronized (this)
      {
         mIsPaused = true;
      }
   }

   @Override
   public void processFingerprint(final PatcherFile file)
   {

   }

   public void purgePatchedFiles(final String relativePath, final List<String> globs)
   {
      if (this.isInitialized() == true && relativePath != null && globs != null)
      {
         final File folder = mFileAccess.getFileObject(relativePath, PatcherUtil.getFileType());

         if (folder != null && folder.isDirectory() == true)
         {
            final File[] files = folder.listFiles();

            if (files != null)
            {
               for (final File currentFile : files)
               {
                  if (currentFile != null)
                  {
                     if (currentFile.isDirectory() == true)
                     {
                        String currentPath = relativePath;
                        // Adds a separator only when needed. For example, "." and "sub" give
                        // "./sub".
                        if (relativePath.endsWith("/") == false)
                        {
                           currentPath = currentPath + "/";
                        }

                        final String newPath = currentPath + currentFile.getName();
                        this.purgePatchedFiles(newPath, globs);
                     }
                     else
                     {
                        for (final String currentGlob : globs)
                        {
                           // A file matching several globs is deleted once. Later delete attempts
                           // fail and log a warning.
                           if (currentFile.getName().matches(this.globToRegex(currentGlob)) == true)
                           {
                              if (currentFile.delete() == false)
                              {
                                 Log.w(LOG_TAG, "Was unable to delete file on patcher purge request: " + currentFile.getAbsolutePath());
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         else
         {
            Log.e(LOG_TAG, "Target folder of purge is null or not a folder");
         }
      }
      else
      {
         Log.e(LOG_TAG, "Patcher uninitialized OR purge request is missing target folder/globs");
      }
   }

   /**
    * Removes any files matching any of the host glob expressions contained from anywhere under the client folder passed in on the patcher configuration.
    * 
    * @param globs
    *           The collection of globs to remove from the client folder.
    */
   public void purgePatchedFiles(final List<String> globs)
   {
      // "." addresses the storage root of the file access manager.
      this.purgePatchedFiles(".", globs);
   }

   /**
    * Runs only between patches. It deletes files under the destination whose absolute path is not
    * a key of the last run's complete list, and reports each failed delete to the listener.
    */
   public void purgeUnreferencedPatcherFiles()
   {
      synchronized (this)
      {
         if (mInProgress == false && mCompleteFileList != null && mFileAccess != null)
         {
            final Set<String> fileSet = mCompleteFileList.keySet();
            String destinationPath = mPatcherConfiguration.getBaseClientFileSystemPath();

            if (destinationPath != null)
            {
               File destinationFolder = mFileAccess.getFileObject(destinationPath, PatcherUtil.getFileType());
               if (destinationFolder.exists() == true && destinationFolder.isDirectory() == true)
               {
                  ArrayList<String> folderList = new ArrayList<String>();
                  folderList.add(destinationFolder.getAbsolutePath());
                  folderList.addAll(PatcherUtil.enumerateDirectories(destinationFolder.getAbsolutePath()));
                  for (String folder : folderList)
                  {
                     List<String> fileList = PatcherUtil.enumerateFiles(folder);
                     for (String file : fileList)
                     {
                        if (fileSet.contains(file) == false)
                        {
                           String foreignFilePath = destinationPath + PatcherUtil.getPathRelativeTo(file, destinationFolder.getAbsolutePath());
                           if (mFileAccess.delete(foreignFilePath, PatcherUtil.getFileType(), true) == false && mListener != null)
                           {
                              mListener.onPurgeFailed(foreignFilePath);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Re-enables processing of tasks and requests
    */
   public void resume()
   {
      synchronized (this)
      {
         mIsPaused = false;

         // Ensure that any tasks that attempted to process while paused are Executed
         for (final PatcherTask task : mDeferredTaskQueue)
         {
            this.execute(task);
         }

         // Empty the deferred queue
         mDeferredTaskQueue.clear();
      }
   }

   /**
    * Attempts to restart/resume the patching process if the last patch ended in a failed state.
    * 
    * @return A flag indicating whether the patcher has been restarted.
    */
   public boolean retryPatching()
   {
      boolean patched = false;

      synchronized (this)
      {
         if (this.shouldRetryPatching() == true)
         {
            patched = this.patch();
         }
      }

      return (patched);
   }

   @Override
   public void saveNestedToc(final PatcherFile file, final String data)
   {
      synchronized (this)
      {
         if (this.isInitialized() == true && file != null && data != null)
         {
            try
            {
               final boolean result = mFileAccess.saveToFile(file.getLocalScratchPath(), data, PatcherUtil.getFileType());

               if (result == false)
               {
                  Log.e(LOG_TAG, "Error saving file via delegate");
               }

            }
            catch (IOException e)
            {
               Log.e(LOG_TAG, e.toString());
            }

            // Regardless of failure or sucess, account for saving the file
            this.decrementNestedTocCount();

            // Checking if the nested TOC count is 0 and the processed entries are >= count will capture anything in a final state and cleanly exit
            this.checkComplete();
         }
      }
   }

   /**
    * Sets the default mode of operation for the patcher in the case of an error.
    * 
    * @param allOrNothing
    *           The default state, as passed into the patcher, of whether to replace files as they are processed or to defer the file transfer and clean up to the app (based on the patch being 100% successful or
    *           not).
    */
   public void setAllOrNothing(final boolean allOrNothing)
   {
      synchronized (this)
      {
         mAllOrNothing = allOrNothing;
      }
   }

   /**
    * Sets the number of concurrent threads the patcher will attempt to use to "handle" the I/O operations, and will set the thread pool size to match. Defaults to five (5) threads
    * 
    * @param threads
    *           The numeric value of threads to spawn
    */
   public void setConcurrentThreads(final int threads)
   {
      mConcurrentThreads = threads;
   }

   /**
    * Sets the clean up behavior of the patcher when dealing with files that have returned fatal errors
    * 
    * @param cleanUp
    *           The flag to indicate to the patcher to store a copy of all mappings and defer the application of the patch to a later date
    */
   public void setDeferredCleanUp(final boolean cleanUp)
   {
      mShouldDeferCleanUp = cleanUp;
   }

   /**
    * Sets the fingerprinting flag for the Patcher
    * 
    * @param enabled
    *           The flag to indicate if the patcher should secondarily download fingerprint files to determine if the remote asset has been changed
    */
   public void setEnableFingerprinting(final boolean enabled)
   {
      synchronized (this)
      {
         mEnableFingerprinting = enabled;
      }
   }

   /**
    * Sets the flag to inform the patcher if it should or should not validate the hash of each new file (must be included in the toc)
    * 
    * @param fetch
    *           A boolean indicating whether or not to validate the hash of new files
    */
   public void setFetchHashedFiles(final boolean fetch)
   {
      synchronized (this)
      {
         mIsFetchingHashedFiles = fetch;
      }
   }

   /**
    * Sets whether to fetch file immediately when the request is made
    * 
    * @param flag
    *           Set true to make the patcher queue up requests
    */
   public void setQueuesRequests(final boolean flag)
   {
      mQueuesRequests = flag;
   }

   /**
    * Sets whether to use external store on devices that support it
    * 
    * @param flag
    */
   public void setUseExternalStore(final boolean flag)
   {
      mUseExternalStore = flag;
   }

   public void setup(final String theUrl, final String destinationFolder)
   {
      synchronized (this)
      {
         // Instantiate a new configuration model object
         mPatcherConfiguration = new PatcherConfiguration();

         final String baseAssetsUrl = PatcherUtil.getRoot(theUrl);

         mPatcherConfiguration.setTOCURL(theUrl);
         mPatcherConfiguration.setBaseClientFileSystemPath(destinationFolder);
         mPatcherConfiguration.setBaseServerAssetsURL(baseAssetsUrl);
         // A fresh UUID marks a new run. Callbacks from files built under the old configuration
         // are then ignored by onFileUpdated.
         mPatcherConfiguration.setUUID(UUID.randomUUID());
      }
   }

   /**
    * Pre-Authors the patcher with the settings that should be applied on subsequent patches
    * 
    * @param theUrl
    *           The URL of the root TOC, or "index" file
    * @param destinationFolder
    *           The location within local storage to place all assets relative to
    * @param theRoot
    *           The root location from where to build all assets
    */
   public void setup(final String theUrl, final String destinationFolder, final String theRoot, final String deviceType)
   {
      synchronized (this)
      {
         // Instantiate a new configuration model object
         mPatcherConfiguration = new PatcherConfiguration();

         mPatcherConfiguration.setTOCURL(theUrl);
         mPatcherConfiguration.setBaseClientFileSystemPath(destinationFolder);
         mPatcherConfiguration.setBaseServerAssetsURL(theRoot);
         mPatcherConfiguration.setUUID(UUID.randomUUID());
         mPatcherConfiguration.setDeviceType(deviceType);
      }
   }

   /**
    * Determines if the patcher is in a state where the last patch has failed and a call to patch will cause the patcher to "pickup where it left off"
    * 
    * @return A flag indicating whether or not the patcher is in a failed or stalled state
    */
   public boolean shouldRetryPatching()
   {
      boolean retry = false;

      synchronized (this)
      {
         // A retry is offered only after a finished or stopped run that gave up on at least one
         // file. It reuses the current configuration and UUID.
         if (mInProgress == false && mFailedFileCount != 0)
         {
            retry = true;
         }
      }

      return (retry);
   }

   public static class PatcherFetchRequest extends BaseRequest<HttpURLConnection>
   {
      protected WeakReference<PatcherRequestDelegate> mDelegate;

      public PatcherFetchRequest(final String url, final ResponseListener<HttpURLConnection> listener, final PatcherRequestDelegate delegate)
      {
         super(url, Type.GET, null, listener);

         mDelegate = null;
         
         // Build a weak reference to the delegate
         mDelegate = new WeakReference<PatcherRequestDelegate>(delegate);

      }

      @Override
      public void onPostExecute()
      {
         if (this.hasListener() == true)
         {
            if (this.hasErrors() == true)
            {
               this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), null);
            }
            else if (this.getResponse() != null)
            {
               if (this.isCancelled() == false)
               {
                  this.getListener().onSuccess(this.getResponseCode(), this.getConnection());
               }
               else
               {
                  // 900 is the code this request reports when it was cancelled. The listeners in
                  // fetch and patchToc ignore 900, so a cancelled download is neither retried nor
                  // reported as an error.
                  this.getListener().onError(SC_REQUEST_CANCELLED, "canceled", null);
               }
            }
            else
            {
               // SC_INTERNAL_CLIENT_ERROR covers a request that had no error and no response. Unlike
               // SC_REQUEST_CANCELLED, it goes through the listeners' normal error path.
               this.getListener().onError(SC_INTERNAL_CLIENT_ERROR, this.getErrorMessage(), null);
            }
         }

         // The delegate is held weakly, so a pending request does not keep it reachable. Removal
         // from the request queue is skipped if it is gone.
         if (mDelegate != null && mDelegate.get() != null)
         {
            mDelegate.get().onPostExecute(this);
         }

         // Close the connection
         this.closeConnection();
      }
   }

   class PatcherHttpClient extends BaseClient
   {
      public PatcherHttpClient(final Context context)
      {
         super(context);
      }

      /**
       * Initiates a non-blocking, asynchronous request for the actual data.
       * 
       * @param url
       *           The URL to be fetched.
       * @param listener
       *           The listener to fire off upon execution.
       */
      public void getData(final String url, final ResponseListener<HttpURLConnection> listener)
      {
         final PatcherFetchRequest req = new PatcherFetchRequest(url, listener, Patcher.this);

         // Set to be processed immediately, unless the patcher client is specified to be placed into queue form
         req.setIsImmediate(Patcher.this.mQueuesRequests == false);

         // Add to the patcher queue before the TM executes for later cancellation
         Patcher.this.addToRequestQueue(req);

         this.addRequestToQueue(req);
      }

      /**
       * Initiates a non-blocking, asynchronous request for a string response.
       * 
       * @param url
       *           The URL to be fetched.
       * @param listener
       *           The listener to fire off upon execution.
       */
      public void getString(final String url, final ResponseListener<String> listener)
      {
         final PatcherHttpRequest req = new PatcherHttpRequest(url, listener, Patcher.this);

         // Set to be processed immediately, unless the patcher client is specified to be placed into queue form
         req.setIsImmediate(Patcher.this.mQueuesRequests == false);

         // Add to the patcher queue before the TM executes for later cancellation
         Patcher.this.addToRequestQueue(req);

         this.addRequestToQueue(req);
      }

      @Override
      public List<BaseRequest<?>> preQueueDispatch(final List<BaseRequest<?>> batch)
      {
         return (batch);
      }
   }

   public static class PatcherHttpRequest extends BaseRequest<String>
   {
      protected WeakReference<PatcherRequestDelegate> mDelegate;

      public PatcherHttpRequest(final String url, final ResponseListener<String> listener, final PatcherRequestDelegate delegate)
      {
         super(url, Type.GET, null, listener);

         mDelegate = null;
         
         // Build a weak reference to the delegate
         mDelegate = new WeakReference<PatcherRequestDelegate>(delegate);

      }

      @Override
      public void onPostExecute()
      {
         if (this.hasListener() == true)
         {
            if (this.hasErrors() == true)
            {
               this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), null);
            }
            else
            {
               // The body is read before the cancel check, so the connection is drained even when
               // the result is reported as cancelled.
               final String response = this.readStringResponse();

               if (this.isCancelled() == false)
               {
                  this.getListener().onSuccess(this.getResponseCode(), response);
               }
               else
               {
                  this.getListener().onError(SC_REQUEST_CANCELLED, "canceled", null);
               }
            }
         }

         if (mDelegate != null && mDelegate.get() != null)
         {
            mDelegate.get().onPostExecute(this);
         }

         // Close the connection
         this.closeConnection();
      }
   }

}

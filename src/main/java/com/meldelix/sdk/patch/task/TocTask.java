/*
 * Parses tab-separated table-of-contents text and decides, for each entry, whether to recurse into
 * a nested TOC, accept an already complete scratch file, download the file, or just validate it.
 * run drives three steps in a fixed order, checking cancellation between them:
 * loadOldEntriesHashTable builds a map of the previously saved local TOC merged with the bundled
 * asset TOC, processRemoteTocContent fills mToc's entry list from mData, and processEntries
 * compares each remote entry against that map and calls the delegate. Both shared collections are
 * filled before processEntries reads them. When every entry has been dispatched, the task reports
 * its own TOC file as updated and hands the raw text to saveNestedToc.
 */
package com.meldelix.sdk.patch.task;

import android.text.TextUtils;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.TOCEntry;
import com.meldelix.sdk.patch.model.TableOfContents;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The TocTask is responsible for processing the Table of Contents of either
 * the top level, or of one of the nested toc's
 */
public class TocTask extends BaseTask {
    private static final String LOG_TAG = TocTask.class.getSimpleName();

    /**
     * Its entry list is appended to directly by processRemoteTocContent and then iterated by
     * processEntries.
     */
    private final TableOfContents mToc;
    /**
     * Keyed by PatcherFile file name; filled from the saved local TOC first, then selectively
     * overwritten by bundled asset entries.
     */
    private final HashMap<String, TOCEntry> mOldEntriesHashMap;
    /**
     * Passed into every PatcherFile built from a TOC line.
     */
    private boolean mIsFetchingHashedFiles = false;
    private boolean mIsFingerprintEnabled = false;
    /**
     * Raw remote TOC text; parsed into entries and, after processing completes, given to
     * saveNestedToc unchanged.
     */
    private String mData = null;
    /**
     * Any entry whose path contains "/UI/" is kept only if its path also contains this value.
     */
    private String mDeviceType = null;

    /**
     * Delegates to the full constructor with isUsingFingerprint set to true.
     */
    public TocTask(String passedData, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate, boolean isFetchingHashedFiles, String deviceType) {
        this(passedData, patcherFile, fileAccessManager, delegate, isFetchingHashedFiles, true, deviceType);
    }
    
    public TocTask(String passedData, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate, boolean isFetchingHashedFiles, boolean isUsingFingerprint, String deviceType) {
        // The TOC text is held as a String in mData, so the byte-array entity data passed to the
        // base class is null.
        super(null, patcherFile, fileAccessManager, delegate);
        mIsFetchingHashedFiles = isFetchingHashedFiles;
        mIsFingerprintEnabled = isUsingFingerprint;
        mData = passedData;
        // Must follow the super call, because getPatcherFile returns the file stored by the base
        // constructor.
        mToc = new TableOfContents(getPatcherFile());
        mOldEntriesHashMap = new HashMap<String, TOCEntry>();
        mDeviceType = deviceType;
    }

    /**
     * Expects "md5<TAB>filename<TAB>size" with an optional fourth priority field. Returns null
     * when the entry is filtered out, for example "abc\tres/UI/phone/a.png\t120" with device type
     * "tablet". A line with fewer than three fields, such as a blank line, still returns an entry,
     * but that entry has no md5 and no PatcherFile. Every caller discards entries without a
     * PatcherFile.
     */
    private TOCEntry createTableOfContentsLine(String line) {
        final TOCEntry entry = new TOCEntry();

        String[] components = line.split("\\t");

        if ((components != null) && (components.length >= 3)) {
            final String md5 = components[0];
            entry.setMd5(md5);

            final String filename = components[1];

            if ((getPatcherFile() != null) && (filename != null)) {
                // We need to filter the UI toc files according to DeviceType
                if (filename.contains("/UI/") && !filename.contains(mDeviceType)) {
                    return null;
                }
                // Entries must resolve inside the patch directory
                if (hasParentReference(filename)) {
                    Log.e(LOG_TAG, "Rejecting TOC entry with parent directory reference: " + filename);
                    return null;
                }
                entry.setPatcherFile(new PatcherFile(getPatcherFile().getPatcherConfiguration(), filename, mIsFetchingHashedFiles, md5));
            }

            // File size
            entry.setFileSize(components[2]);

            // Priority (optional)
            if (components.length > 3) {
                entry.setPriority(components[3]);
            }
        }

        return entry;
    }

    /**
     * Splits on both forward and back slashes and trims each segment. "a/../b" yields "a", "..",
     * "b" and is rejected, while "a..b" is a single segment and passes.
     */
    private static boolean hasParentReference(String filename) {
        for (String segment : filename.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to "changed" and returns false only when the match is proven. With no local TOC
     * entry, the file on disk must match the remote md5 (case-insensitively) and its size. With a
     * local entry, the TOC fields must match, and so must the disk size, unless the entry is an
     * asset or a fingerprint. A remote entry missing its file, name or md5 always counts as
     * changed.
     */
    private boolean hasLocalEntryChanged(final TOCEntry localEntry, final TOCEntry remoteEntry) {
        boolean changed = true; // Default changed to true
        
        if ((remoteEntry != null) && (remoteEntry.getPatcherFile() != null) &&
            (remoteEntry.getPatcherFile().getFileName() != null) &&
            (remoteEntry.getMd5() != null)) {
            
            Log.v(LOG_TAG, "Remote: " + remoteEntry.getMd5() + " size: " + remoteEntry.getFileSize());
            
            File localFile = getFileAccessManager().getFileObject(remoteEntry.getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            if(localEntry == null) {
                
                // does the file even exist?
                if(localFile != null && localFile.isFile()) {
                    
                    final String remoteMd5Hex = remoteEntry.getMd5();
                    
                    // if we've not seen the entry, we have to verify by md5 and file size
                    final String localMd5Hex = PatcherUtil.calculateMd5HexDigest(localFile);
                    
                    //  we have to check file info
                    final long localFileSize = localFile.length();
                    
                    Log.v(LOG_TAG, "Verifying Local File: " + localMd5Hex + " size: " + localFileSize);
                    
                    if (localMd5Hex != null && localMd5Hex.equalsIgnoreCase(remoteMd5Hex) && localFileSize == remoteEntry.getFileSize()) {
                        changed = false;
                    }
                }
            } else {          
                // Unlike the on-disk check above, this md5 comparison is case-sensitive, because
                // it compares two TOC strings.
                final boolean entryChanged = !remoteEntry.getMd5().equals(localEntry.getMd5()) || 
                                             !remoteEntry.getPatcherFile().getFileName().equals(localEntry.getPatcherFile().getFileName()) ||
                                             remoteEntry.getFileSize() != localEntry.getFileSize();
    
                Log.v(LOG_TAG, "Local: " + localEntry.getMd5() + " size: " + localEntry.getFileSize() + " entryChanged: " + (entryChanged ? "true" : "false"));
                
                boolean localFileChanged = true;
    
                // If not an asset, check local file
                if (!localEntry.isAsset()) {
                    // If the remote TOC's entry is for a fingerprint, do not check the file size difference
                    if (remoteEntry.getPatcherFile().isFingerprint()) {
                        localFileChanged = false;
                    } else {
                        // A missing local file, or one whose length differs from the remote size,
                        // counts as changed.
                        localFileChanged = (localFile != null && localFile.exists() && localFile.length() == remoteEntry.getFileSize()) ? false : true;
                        // This log line reports the local size only when localFile is not null.
                        Log.v(LOG_TAG, "LocalFileSize: " + (localFile != null ? String.valueOf(localFile.length()) : "null") + " RemoteFileSize: " + remoteEntry.getFileSize() + " LocalFileChanged: " + (localFileChanged ? "true" : "false"));
                    }
                } else {
                    Log.v(LOG_TAG, "Entry is a bundled asset.");
                    localFileChanged = false;
                }
    
                changed = entryChanged || localFileChanged;
            }
        }

        return changed;
    }

    private boolean isFileExist(String filePath) {
        if (filePath != null && getFileAccessManager() != null) {
            File localFile = getFileAccessManager().getFileObject(filePath, PatcherUtil.getFileType());
            if (localFile != null && localFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the scratch path already holds the complete remote content, matching md5
     * case-insensitively and size exactly. In that case processEntries reports the file as updated
     * instead of downloading it again.
     */
    private boolean isScratchFileValid(TOCEntry remoteEntry) {
        boolean valid = false; // Default valid to false
        
        if ((remoteEntry != null) && (remoteEntry.getPatcherFile() != null) &&
            (remoteEntry.getPatcherFile().getFileName() != null) &&
            (remoteEntry.getMd5() != null)) {
            
            Log.v(LOG_TAG, "Verifying Scratch File With Remote: " + remoteEntry.getMd5() + " size: " + remoteEntry.getFileSize());
            
            File scratchLocaleFile = getFileAccessManager().getFileObject(remoteEntry.getPatcherFile().getLocalScratchPath(), PatcherUtil.getFileType());
            
            if(scratchLocaleFile != null && scratchLocaleFile.isFile()) {
                
                final String remoteMd5Hex = remoteEntry.getMd5();
                
                // verify by md5 and file size
                final String localMd5Hex = PatcherUtil.calculateMd5HexDigest(scratchLocaleFile);
                
                //  we have to check file info
                final long localFileSize = scratchLocaleFile.length();
                
                Log.v(LOG_TAG, "Verifying Scratch File: " + localMd5Hex + " size: " + localFileSize);
                
                if (localMd5Hex != null && localMd5Hex.equalsIgnoreCase(remoteMd5Hex) && localFileSize == remoteEntry.getFileSize()) {
                    valid = true;
                }
            } else {
                Log.v(LOG_TAG, "Scratch File Does Not Exist: " + remoteEntry.getPatcherFile().getLocalScratchPath());
            }
        }
        
        return valid;
    }

    /**
     * The old TOC is read from this TOC file's own local path, so it reflects the last saved copy.
     * Its entries are marked as non-assets. Entries from patcher_assets.toc then replace an old
     * entry only when none exists or the old one has the same size and md5. For example, an old
     * entry of size 10 with md5 A becomes an asset entry if the asset line is also 10/A, but it
     * stays as it is if the asset line says 10/B.
     */
    private void loadOldEntriesHashTable() {

        if (getFileAccessManager() != null && getPatcherFile() != null) {
            Log.v(LOG_TAG, "Begin LoadOldEntriesHashTable");
            
            final String oldTOCContent = getFileAccessManager().readFileText(getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            
            if (!TextUtils.isEmpty(oldTOCContent)) {
                String[] lines = oldTOCContent.split("\\n");
                for (int i = 0; i < lines.length; i++) {
                    final TOCEntry entry = createTableOfContentsLine(lines[i]);
                    if (entry != null && entry.getPatcherFile() != null) {
                        entry.setAsset(false);
                        mOldEntriesHashMap.put(entry.getPatcherFile().getFileName(), entry);
                    }
                }
            }
            
            // Insert asset file's TOC
            Log.v(LOG_TAG, "Begin Reading Assets TOC");
            BufferedReader reader = null;
            String assetTOCContents = null;
            // If opening or reading the asset TOC fails, the error is logged and assetTOCContents
            // stays null, so only the old local entries are used.
            try {
                reader =  new BufferedReader(
                        new InputStreamReader(getDelegate().getApplicationContext().getAssets().open("patcher_assets.toc"), "UTF-8"));                    
                // read until end of file
                StringBuilder sb = new StringBuilder();
                String mLine = reader.readLine();
                while (mLine != null) {
                       sb.append(mLine); // process line
                       // Restores the newline that readLine strips, so the later split on "\n"
                       // still separates lines.
                       sb.append('\n');
                       mLine = reader.readLine();
                }
                assetTOCContents = sb.toString();
            } catch (IOException e) {
                   Log.e(TocTask.class.getSimpleName(), e.toString());
            } finally {
               if (reader != null ){
                  try {
                     reader.close();
                  } catch (IOException e) {
                     Log.e(TocTask.class.getSimpleName(), e.toString());
                  }
               }
            }
            
            Log.v(LOG_TAG, "Begin replacing entries");
            // Replace old entries with asset entries
            if (!TextUtils.isEmpty(assetTOCContents)) {
                final String[] assetLines = assetTOCContents.split("\\n");
                for (int i = 0; i < assetLines.length; i++) {
                    final TOCEntry entry = createTableOfContentsLine(assetLines[i]);
                    if (entry != null && entry.getPatcherFile() != null) {
                        entry.setAsset(true);
                        
                        final TOCEntry assetEntry =  mOldEntriesHashMap.get(entry.getPatcherFile().getFileName());
                        
                        if(assetEntry == null || (assetEntry.getFileSize() == entry.getFileSize() && assetEntry.getMd5().equals(entry.getMd5()))) {                        
                            Log.v(LOG_TAG, "Replacing oldEntry with assetEntry: " + entry.getPatcherFile().getFileName());
                            mOldEntriesHashMap.put(entry.getPatcherFile().getFileName(), entry);
                        }
                    }
                }
            }
            Log.v(LOG_TAG, "End LoadOldEntriesHashTable");
        }
    }

    /**
     * Reports the entry count before any per-entry callback. Each entry with a PatcherFile then
     * ends in exactly one delegate call: patchToc, onFileUpdated, fetch or onFileValidated. A
     * cancellation returns early and skips the final onFileUpdated and saveNestedToc calls.
     */
    private void processEntries() {

        List<TOCEntry> entries = mToc.getEntries();

        int processed = 0;
        final int total = entries.size();

        getDelegate().onEntriesFound(total);
        
        Log.v(LOG_TAG, "pre-process entries: " + total);

        // Iterate through entries
        Iterator<TOCEntry> entryIterator = entries.iterator();
        
        while (entryIterator.hasNext()) {
            // Cancellation is checked before each entry, so entries already dispatched keep
            // running in the delegate.
            if (!isCancelled()) {
                final TOCEntry remoteEntry = entryIterator.next();

                if (remoteEntry != null && remoteEntry.getPatcherFile() != null) {
                    Log.v(LOG_TAG, "Processing Entry: " + remoteEntry.getPatcherFile().getFileName() + " (" + processed +")");
                    final PatcherFile patcherFile = remoteEntry.getPatcherFile();
                    final TOCEntry localEntry = mOldEntriesHashMap.get(remoteEntry.getPatcherFile().getFileName());

                    if (hasLocalEntryChanged(localEntry, remoteEntry)) {

                        Log.v(LOG_TAG, "Entry has changed");
                        // Handle nested TOC
                        if (patcherFile.isToc()) {
                            // A changed nested TOC is not fetched here; patchToc is expected to
                            // run its own TocTask on it.
                            processTOC(patcherFile);
                        } else if (isScratchFileValid(remoteEntry)) {
                        	Log.v(LOG_TAG, "Scratch File Matches. Skipping Download");
                        	getDelegate().onFileUpdated(patcherFile);
                        } else  {
                            Log.v(LOG_TAG, "Nonexistant entry, start fetch: " + patcherFile.getFileName());
                            getDelegate().fetch(patcherFile);
                        }
                    } else {
                        Log.v(LOG_TAG, "Entry has NOT changed");
                        // If entry is an unchanged asset, remove patch file in case of update on install
                        if (localEntry != null && localEntry.isAsset()) {
                            Log.v(LOG_TAG, "Entry is an unchanged bundled asset. Remove patch file in case of updated install files.");
                            // Deletion happens before onFileValidated, so the delegate sees the
                            // validation only after the local patch copy is gone.
                            removePatchFile(remoteEntry);
                        }
                        // File is valid, skip download
                        getDelegate().onFileValidated(patcherFile);
                    }

                    ++processed;
                } else {
                    Log.e(LOG_TAG, "Remote Entry Unavailable");
                }
            } else {
                Log.v(LOG_TAG, "Cancelled");
                return;
            }
        }
        Log.v(LOG_TAG, "Processed Entries: " + processed);

        // Marks the TOC file itself as done and saves its text, so the next run's
        // loadOldEntriesHashTable compares against these entries.
        getDelegate().onFileUpdated(getPatcherFile());
        getDelegate().saveNestedToc(getPatcherFile(), mData);
    }

    private void processFingerprint(PatcherFile patcherFile) {
        if (!isCancelled()) { 
            final PatcherFile associatedPatcherFile = patcherFile.getAssociatedPatcherFile();
            
            if (!isFileExist(associatedPatcherFile.getLocalPath())) {
                getDelegate().fetch(associatedPatcherFile);
            } else {
                getDelegate().processFingerprint(patcherFile);
            }
        }
    }

    /**
     * When mData is null, the list stays empty and processEntries reports zero entries before
     * completing.
     */
    private void processRemoteTocContent() {
        // Parse the remote TOC data into entries
        if (mData != null) {
            final List<TOCEntry> currentList = mToc.getEntries();
            
            String[] lines = mData.split("\\n");
            for (int i = 0; i < lines.length; i++) {
                final TOCEntry entry = createTableOfContentsLine(lines[i]);
                // As in the old-entry loading, only entries with a PatcherFile are added, so each
                // one counted in processEntries is completed.
                if (entry != null && entry.getPatcherFile() != null) {
                    currentList.add(entry);
                }
            }
        }
    }
    
    private void processTOC(PatcherFile tocPatcherFile) {
        if (!isCancelled()) {
            getDelegate().patchToc(tocPatcherFile);
        }
    }

    /**
     * Deletes only a regular file at the entry's local path; a failed delete is logged and
     * processing continues.
     */
    private void removePatchFile(final TOCEntry remoteEntry) {
        Log.v(LOG_TAG, "START Remove Patch File");
        
        if ((remoteEntry != null) && (remoteEntry.getPatcherFile() != null)) {
            Log.v(LOG_TAG, "Checking Remove Patch File: " + remoteEntry.getPatcherFile().getFileName());
            
            File patchFile = getFileAccessManager().getFileObject(remoteEntry.getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            
            if (patchFile != null && patchFile.isFile()) {
                if (patchFile.delete()) {
                   Log.v(LOG_TAG, "Deleted Patch File: " + remoteEntry.getPatcherFile().getFileName());
                } else {
                    Log.e(LOG_TAG, "Failed To Delete Patch File: " + remoteEntry.getPatcherFile().getFileName());
                }
             }
        }
    }
    
    @Override
    public void run() {
        Log.v(LOG_TAG, "Running TOC Task.");

        // A null delegate skips the whole task, because every later step calls into it.
        if (!isCancelled() && getDelegate() != null) {
            loadOldEntriesHashTable();
            
            if (!isCancelled()) {
                processRemoteTocContent();
                
                if (!isCancelled()) {
                    processEntries();
                }
            }
        }
    }
}

package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.PatcherError;
import com.meldelix.sdk.patch.digest.Adler32Helper;
import com.meldelix.sdk.patch.model.AdlerChecksum;
import com.meldelix.sdk.patch.model.MD5Checksum;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.model.ZFPFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *  Fingerprint Task
 *
 * Executes processing of a fingerprint object then validates against stored information.
 */
public class FpTask extends BaseTask {
    private static final String LOG_TAG = "FpTask";
    
    // Constant defines
    private static final String MD5_DIGEST = "md5";
    private static final String READ_WRITE_TO_FS = "rwd";
    
    // Class members
    private File mLocalFile;
    private RandomAccessFile mScratchFile;
    
    private int mBlockSize;
    private int mDestSize;
    
    private HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> mChecksums;

    /**
     * Fingerprint Task constructor
     * @param data - byte array of task data
     * @param patcherFile - PatcherFile object instance associated with the task
     * @param fileAccess - File Access instance used by the Patcher for file IO
     * @param patcherDelegate - Reference to the PatcherDelegate instance
     */
    public FpTask(byte[] data, PatcherFile patcherFile, FileAccess fileAccess, PatcherDelegate patcherDelegate) {
        super(data, patcherFile, fileAccess, patcherDelegate);
    }

    /**
     * Returns a MD5 CheckSum from the supplied Adler32 helper
     * @param adler32Helper - Adler32 helper instance to get checksum from
     * @return Checksum as a byte array
     * @throws NoSuchAlgorithmException
     */
    private byte[] getMD5DigestFromAdlerHelper(Adler32Helper adler32Helper) throws NoSuchAlgorithmException {
        // The helper keeps its block in a circular buffer. The block begins at index, so the bytes
        // from index to the end are hashed first, then the wrapped part from 0 to index. For
        // example, with block 4 and index 1 the order is buf[1..3], then buf[0].
        MessageDigest digest = MessageDigest.getInstance(MD5_DIGEST);
        
        int index = adler32Helper.getIndex();
        
        digest.update(adler32Helper.getBuffer(), index, adler32Helper.getLength());
        if (index > 0) {
            digest.update(adler32Helper.getBuffer(), 0, index);
        }
        
        return digest.digest();
    }
    
    /**
     * Determine whether the local file is valid for the patching.
     * @return True if the local file exists and is at least one block long
     */
    private boolean isValidForPatching() {
        boolean isValid = false;
        
        if (mLocalFile != null && mLocalFile.exists()) {
            // The rolling checksum needs at least one full block to start. A shorter local file
            // makes this return false, and run() falls back to a full fetch.
            if (mLocalFile.length() < mBlockSize) {
                Log.d(LOG_TAG, "local file < blocksize");
            } else {
                isValid = true;
            }
        } else {
            Log.d(LOG_TAG, "local file doesnt exist");
        }
        
        return isValid;
    }

    /**
     * Looks up the checksum and writes a matching block to the scratch file
     * @param adlerCheckSum - rolling checksum value
     * @param offset - offset in the local file for debugging purposes
     * @param adler32Helper - helper holding the current block
     * @return True if a matching block was found
     */
    private boolean lookupAdler(int adlerCheckSum, long offset, Adler32Helper adler32Helper) throws IOException, NoSuchAlgorithmException {
        boolean foundChecksum = false;        
        AdlerChecksum adlerChecksum = new AdlerChecksum(adlerCheckSum);
        
        HashMap<MD5Checksum, Integer> md5Map = mChecksums.get(adlerChecksum);
        if (md5Map != null) {
            MD5Checksum md5CheckSum = new MD5Checksum(getMD5DigestFromAdlerHelper(adler32Helper), 0);
            Integer blockNumber = md5Map.get(md5CheckSum);
            
            if (blockNumber != null) {
                // Found a block match. Write it to the correct location
                mScratchFile.seek(blockNumber * mBlockSize);
                
                // This logic needs to be repeated here and in AdlerHelper
                int index = adler32Helper.getIndex(); 
                // The write order here must match the digest order in getMD5DigestFromAdlerHelper.
                // Otherwise the bytes written would differ from the bytes that were verified.
                mScratchFile.write(adler32Helper.getBuffer(), index, adler32Helper.getLength());
                if (index > 0) {
                    mScratchFile.write(adler32Helper.getBuffer(), 0, index);
                }
                
                // Remove this from available pool for future seeks
                md5Map.remove(md5CheckSum);
                if (md5Map.size() == 0) {
                    mChecksums.remove(adlerChecksum);
                }
                
                foundChecksum = true;
            }
        }
        
        return foundChecksum;
    }

    /**
     * Internal fingerprint failure notification handler
     */
    private void notifyError() {
        // Cancelling first makes run() skip both the fingerprint pass and the full fetch once this
        // failure has been reported.
        cancel();
        getDelegate().onFileFailed(getPatcherFile(), PatcherError.TYPE.PROCESSING_ERROR);
    }

    /**
     * Copies blocks of the local file that match the fingerprint into the scratch file
     * @throws Exception
     */
    private void patchFile() throws Exception {
        // Open local file for reading 
        BufferedInputStream fileReader = new BufferedInputStream(new FileInputStream(mLocalFile));
        
        // Rolling checksum over the local file
        // The first full block of the local file fills the window
        Adler32Helper adler32Helper = new Adler32Helper(mBlockSize) {
            @Override
            public boolean initBuffer(byte[] buffer) {
                try {
                    int read = 0;
                    int count;
                    while (read < buffer.length && (count = fileReader.read(buffer, read, buffer.length - read)) > 0) {
                        read += count;
                    }
                    return read == buffer.length;
                } catch (IOException e) {
                    return false;
                }
            }
        };
        
        // Check the first full block
        lookupAdler(adler32Helper.getValue(), 0, adler32Helper);
        
        // Check against all existing segments
        int offset = 0;
        int currentByte;
        // Each byte read slides the window forward by one. Every offset is therefore tried as a
        // block start, not only multiples of the block size.
        while ((currentByte = fileReader.read()) != -1 && !isCancelled()) {
            // Bump the byte
            int adlerCheckSum = adler32Helper.bump(currentByte);
            
            // The offset is passed to lookupAdler but is not otherwise used by it.
            offset += 1;
            
            // Lastly check the bytes
            lookupAdler(adlerCheckSum, offset, adler32Helper);
        }
        
        // The reader is only closed on a normal exit. An exception thrown during the loop leaves
        // it open.
        fileReader.close();
    }
    
    /**
     * Prepare scratch file for Fingerprint task
     */
    private void prepareScratch() throws IOException {
        File scratchFile = getFileAccessManager().getFileObject(getPatcherFile().getLocalScratchPath(), PatcherUtil.getFileType());
        mScratchFile = new RandomAccessFile(scratchFile, READ_WRITE_TO_FS);
        
        // Resizing makes block seeks and range writes line up with the final file size. A scratch
        // file that already has the right length keeps its previously written content.
        if (!scratchFile.exists() || scratchFile.length() != mDestSize) {            
            mScratchFile.setLength(mDestSize);
        }
    }
    
    /**
     * Requests the ranges of blocks not found in the local file
     */
    private void requestSegments() {
        //Request holes
        ArrayList<PatcherRange> requestSegments = new ArrayList<PatcherRange>();
        
        for (HashMap<MD5Checksum, Integer> md5Map : mChecksums.values()) {
            for (Integer blockNumber : md5Map.values()) {
                PatcherRange range = new PatcherRange(
                        blockNumber * mBlockSize,
                        Math.min(mDestSize, ((blockNumber + 1) * mBlockSize) - 1));
                
                requestSegments.add(range);
            }
        }
        
        // This is called even when the list is empty, meaning every block was found locally.
        getDelegate().fetchRange(getPatcherFile(), requestSegments, mScratchFile);
    }

    @Override
    public void run() {
        if (getDelegate() != null) {
            mLocalFile = getFileAccessManager().getFileObject(getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            
            ZFPFile ZFPFile = null;
            
            try {
                // If parsing fails, ZFPFile stays null and notifyError() has already cancelled the
                // task, so the full fetch below is skipped.
                ZFPFile = new ZFPFile(getEntityData());
                mBlockSize = ZFPFile.getBlockSize();
                mDestSize = ZFPFile.getFileLength();
                mChecksums = ZFPFile.getChecksums();
            } catch (final Exception exception) {
                // This will short circuit and apply to this entry, but not prevent other entries
                // from continuing.
                notifyError();
            }
            
            // Bail out if serious error found
            if (ZFPFile != null && isValidForPatching()) {
                try {
                    if(!isCancelled()) {
                        prepareScratch();
                        
                        if (!isCancelled()) {
                            patchFile();
                            
                            if (!isCancelled()) {
                                requestSegments();
                            }
                        }
                    }
                    // This return is reached even if the task was cancelled partway through. That
                    // prevents a full fetch from starting after a cancel.
                    return;
                } catch (Exception e) {
                    // Any I/O or digest failure during patching drops through to the full download
                    // below.
                    Log.d(LOG_TAG, "Failed to use fingerprint. While process full download.");
                }
            }
            if (!isCancelled()) {
                getDelegate().fetch(getPatcherFile());
            }
        }
    }
}

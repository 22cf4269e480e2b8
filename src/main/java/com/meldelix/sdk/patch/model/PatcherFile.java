package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

/**
 * One file to fetch or patch, resolved against its session configuration into local, scratch and
 * server paths.
 */
public class PatcherFile extends SerializableObject {
	private static final long serialVersionUID = -2923297270653889920L;
	
    private static final String TOC_EXT = ".toc";
    private static final String ZFP_EXT = ".zfp";
    /**
     * Appended to the local path for the in-progress download, keeping it apart from the finished
     * file.
     */
    public static final String SCRATCH_EXT = "._zfp";
    
    private PatcherConfiguration mPatcherConfiguration;
	private boolean mIsFetchingHashedFiles;
	private String mFilename;
	private String mMd5;
	private int mAttemptCount;
    private PatcherFile mAssociatedPatcherFile;

	public PatcherFile(PatcherConfiguration patcherConfiguration, String filename, boolean isFetchingHashedFiles) {
		this(patcherConfiguration, filename, isFetchingHashedFiles, null);
	}

	public PatcherFile(PatcherConfiguration patcherConfiguration, String filename, boolean isFetchingHashedFiles, String md5) {
		mPatcherConfiguration = patcherConfiguration;
		mFilename = filename;
		mIsFetchingHashedFiles = isFetchingHashedFiles;
		mMd5 = md5;
		mAttemptCount = 0;
	}
	
	private boolean isFileType(String filename, String extension) {
        // Matching lowercases the file name only, so the extension constants must be lowercase.
        return (filename != null && extension != null) ? (filename.toLowerCase().endsWith(extension)) : false;
	}
	
	public PatcherFile getAssociatedPatcherFile() {
		return mAssociatedPatcherFile;
	}
	
	public int getAttemptCount() {
		return mAttemptCount;
	}
		
	/**
	 * Includes the dot, e.g. "a/b.png" gives ".png"; no dot gives an empty string. A dot in a
	 * folder name with none in the file counts too.
	 */
	public String getFileExtension() {
	    String extension = "";
	    int lastDotIndex = mFilename.lastIndexOf(".");
	    
	    if(lastDotIndex >= 0){
	      extension = mFilename.substring(lastDotIndex);
	    }
	    
	    return extension;
	}
	
	/**
	 * Retrieves the name of the content patch file represented by this PatcherFile.
	 * 
	 * @return the file name
	 */
	public String getFileName() {
		return mFilename;
	}
	
	/**
	 * Gets the parent folder of this PatcherFile, based on the client file system path
	 */
	public String getLocalFolder(){
		final String root = PatcherUtil.getRoot(mFilename);
		return mPatcherConfiguration.getBaseClientFileSystemPath() + root;
	}
	
	/**
	 * Gets the local path to which the content patch file should be downloaded.
	 */
	public String getLocalPath(){
      return mPatcherConfiguration.getBaseClientFileSystemPath() + mFilename;
	}
	
	/**
	 * Gets the scratch local path to which the content patch file should be downloaded.
	 */
	public String getLocalScratchPath(){
		return getLocalPath() + SCRATCH_EXT;
	}
	
	public String getMd5() {
		return mMd5;
	}

	public PatcherConfiguration getPatcherConfiguration() {
		return mPatcherConfiguration;
	}

	/**
	 * Gets the URL from which to load this PatcherFile.
	 */
	public String getServerPath(){
		final String serverUrl;
		// The root TOC comes from the configured TOC URL; nested TOCs are named like other files.
		if(this.isToc() && mFilename.equals(PatcherUtil.getFile(mPatcherConfiguration.getTOCURL()))){
			serverUrl = mPatcherConfiguration.getTOCURL();
		} else {
			// Hashed mode names the server file by its MD5 plus the original extension; with no
			// MD5 set, the name begins with "null".
			if (mIsFetchingHashedFiles) {
				final String url = mMd5 + getFileExtension();
				serverUrl = mPatcherConfiguration.getBaseServerAssetsURL() + url;
			} else {
				serverUrl = mPatcherConfiguration.getBaseServerAssetsURL() + mFilename;
			}
		}
		
		return serverUrl;
	}

	public void incrementAttemptCount() {
		mAttemptCount += 1;
	}

	/**
	 * Determines whether or not this file represents a file patch (.zfp file).
	 * 
	 * @return True if this file is a zfp file, false otherwise
	 */
	public boolean isFingerprint() {
		return isFileType(mFilename, ZFP_EXT);
	}

	/**
	 * Determines whether or not this file represents a table of contents (.toc file).
	 * 
	 * @return True if this file is a toc file, false otherwise
	 */
	public boolean isToc() {
		return isFileType(mFilename, TOC_EXT);
	}

	@Override
	public void postInflation() {
		//No implementation required.
	}

	@Override
	public void preSerialize() {
		//No implementation required.
	}

	public void setAssociatedPatcherFile(PatcherFile associatedPatcherFile) {
		mAssociatedPatcherFile = associatedPatcherFile;
	}
}

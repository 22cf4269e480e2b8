/*
 * Mutable record for one table-of-contents entry: an asset flag, a byte size, an MD5 string, a
 * PatcherFile and a priority. Size and priority can also be set from text.
 */
package com.meldelix.sdk.patch.model;

public class TOCEntry {
	private boolean mIsAsset;
	private long mFileSize;
	private String mMd5;
	private PatcherFile mPatcherFile;
	private int mPriority;

	/*
	 * How many bytes is the file on disk
	 */
	public long getFileSize() {
		return mFileSize;
	}

	public String getMd5() {
		return mMd5;
	}

	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}

	public int getPriority() {
		return mPriority;
	}

	public boolean isAsset() {
		return mIsAsset;
	}
	public void setAsset(boolean isAsset) {
		mIsAsset = isAsset;
	}
	
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
	
	public void setFileSize(String fileSizeString) {
		// Null input is ignored. Text such as "12x" prints a NumberFormatException trace and keeps
		// the previous size, which is 0 if never set.
		if (fileSizeString != null) {
			try {
				long fileSize = Long.parseLong(fileSizeString);
				setFileSize(fileSize);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	public void setMd5(String md5) {
		mMd5 = md5;
	}
	
	public void setPatcherFile(PatcherFile patcherFile) {
		mPatcherFile = patcherFile;
	}
	
	public void setPriority(int priority) {
		mPriority = priority;
	}

	public void setPriority(String priorityString) {
		// Follows the same rule as the text size setter. TableOfContents sorts entries by this
		// value, lowest first.
		if (priorityString != null) {
			try {
				int priority = Integer.parseInt(priorityString);
				setPriority(priority);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}
}

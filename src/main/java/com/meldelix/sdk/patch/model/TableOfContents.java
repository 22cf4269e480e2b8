package com.meldelix.sdk.patch.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * TableOfContents represents a list of file entries that are available from
 * a specific remote source.
 *
 */
public class TableOfContents {
	
	/**
	 * the value needed to determine whether or not a patch file is a zfp
	 */
	private static final String ZFP_EXT = ".zfp";
	
	/**
	 * Entries list is exposed and replaced by reference; sorting mutates the shared list.
	 */
	private List<TOCEntry> mEntries;
	private PatcherFile mPatcherFile;
	
	/**
	 * Constructs a new TableOfContents.
	 * 
	 * @param patcherFile the remote location of the toc
	 */
	public TableOfContents(PatcherFile patcherFile) {
		mPatcherFile = patcherFile;
		mEntries = new ArrayList<TOCEntry>();
	}	
	
	/**
	 * Retrieves the list of TOCEntry objects that represent this toc.
	 * 
	 * @return the list of TOCEntry objects
	 */
	public List<TOCEntry> getEntries() {
		return mEntries;
	}		
	
	/**
	 * Retrieves the name of the file patch (.zfp file) without the .zfp extension.
	 * 
	 * @param localPatchFile The PatcherFile object that describes the .zfp file 
	 * @return The path to the unpatched file
	 */
	public String getLocalPathWithoutZFP(PatcherFile localPatchFile){
		// Assumes the local path ends in the four-character ".zfp" suffix; shorter paths throw and
		// other names get truncated wrongly.
		String resourcePath = localPatchFile.getLocalPath();
		return resourcePath.substring(0, resourcePath.length() - ZFP_EXT.length());
	}

	/**
	 * Retrieves the PatcherFile that this object is describing.
	 * 
	 * @return the PatcherFile for the TOC describing this object
	 */
	public PatcherFile getPatcherFile() {
		return mPatcherFile;
	}
	
	/**
	 * Sets the list of entries that this TableOfContents will manage.
	 * 
	 * @param entries the list of entries
	 */
	public void setEntries(List<TOCEntry> entries) {
		mEntries = entries;
	}
	
	/**
	 * Sorts the managed list of entries by priority.
	 */
	public void sortByPriority() {
		// Ascending priority, so lower numbers come first; the sort is stable, so equal priorities
		// keep TOC order.
		Collections.sort(mEntries, new Comparator<TOCEntry>() {
			@Override
			public int compare(TOCEntry lhs, TOCEntry rhs) {
				return Integer.compare(lhs.getPriority(), rhs.getPriority());
			}
		});
	}
}

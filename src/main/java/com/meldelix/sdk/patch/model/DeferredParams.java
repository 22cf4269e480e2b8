/*
 * Serializable holder for a folder string, a string-keyed map of PatcherFile objects and an
 * ordered list of them. The fields are final and set once by the constructor. The getters return
 * the stored collections themselves, so changes made through them alter the held state.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;

import java.util.List;
import java.util.Map;

public class DeferredParams extends SerializableObject {
	private static final long serialVersionUID = 115769465013737996L;
	private final String mFolder;
	private final Map<String, PatcherFile> mCompleteFiles;
	private final List<PatcherFile> mReadyFiles;

	public DeferredParams(String folder, Map<String, PatcherFile> completeFiles, List<PatcherFile> readyFiles) {
		mFolder = folder;
		mCompleteFiles = completeFiles;
		mReadyFiles = readyFiles;
	}

	public Map<String, PatcherFile> getCompleteFiles() {
		return mCompleteFiles;
	}
	
	public String getFolder() {
		return mFolder;
	}
	
	public List<PatcherFile> getReadyFiles() {
		return mReadyFiles;
	}

	/**
	 * Nothing is prepared before serializing or rebuilt after inflation; the fields are stored as
	 * they are.
	 */
	@Override
	public void postInflation() {
		//No implementation required.
	}

	@Override
	public void preSerialize() {
		//No implementation required.
	}
}

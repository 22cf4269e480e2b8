package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.util.UUID;

/**
 * Serializable settings for one patching session: server asset root, local storage root, TOC
 * location, device type and session UUID.
 */
public class PatcherConfiguration extends SerializableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The UUID for the session. 
	 */
	private UUID mUUID;
	
	/**
	 * The base URL for the Content Patcher to use for calculating asset patch file URL's
	 */
	private String mBaseServerAssetsURL;
	
	/**
	 * The base file system path for the Content Patcher to use for storing asset patch files
	 */
	private String mBaseClientFileSystemPath;
	
	/**
	 * The URL of the Table of Contents (TOC) for the client to patch against
	 */
	private String mTOCURL;

	private String mDeviceType;
	
	public String getBaseClientFileSystemPath() {
		return mBaseClientFileSystemPath;
	}
	
	public String getBaseServerAssetsURL() {
		return mBaseServerAssetsURL;
	}

	public String getDeviceType() {
		return mDeviceType;
	}
	
	public String getTOCURL() {
		return mTOCURL;
	}
	
	public UUID getUUID() {
		return mUUID;
	}

	public void setBaseClientFileSystemPath(String basePath) {
		// Local base path is normalized to start and end with a folder delimiter, so file names
		// can be appended directly.
		mBaseClientFileSystemPath = PatcherUtil.ensureFolderDelimiterSuffix(PatcherUtil.ensureFolderDelimiterPrefix(basePath));
	}

	public void setBaseServerAssetsURL(String baseUrl) {
		// Only a trailing delimiter is ensured, so relative asset names concatenate into valid
		// URLs.
		mBaseServerAssetsURL = PatcherUtil.ensureFolderDelimiterSuffix(baseUrl);
	}

	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}

	public void setTOCURL(String tocUrl) {
		mTOCURL = tocUrl;
	}

	public void setUUID(UUID uuid) {
		mUUID = uuid;
	}

	@Override
	public void postInflation() {
		//No implementation required.
	}

	@Override
	public void preSerialize() {
		//No implementation required.
	}
}

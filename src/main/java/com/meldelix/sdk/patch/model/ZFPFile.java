package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

import java.util.HashMap;

/**
 * ZFPFile represents a patch file that is used during the
 * file reconstruction process.  It contains the information needed
 * to rebuild a file from an old version into a new version.
 *
 */
public class ZFPFile {
	
	/**
	 * the size of the ZFP header
	 */
	private static final int HEADER_SIZE = 10;
	
	/**
	 * the size in bytes of the length of a block
	 */
	private static final int BLOCKSIZE_SIZE = 2;
	
	/**
	 * the size in bytes of the length of the reconstructed file
	 */
	private static final int FILELENGTH_SIZE = 8;
	
	/**
	 * the size in bytes of the length of a checksum
	 */
	private static final int CHECKSUM_SIZE = 20;
	
	/**
	 * Layout: 2-byte block size, 8-byte file length, then 20-byte records of 4-byte Adler32 and
	 * 16-byte MD5.
	 */
	private byte[] mData;
	private int mBlockSize;
	private int mFileSize;
	
	/**
	 * Constructs a new ZFPFile.
	 * 
	 * @param data the data that represents the ZFP file
	 */
	public ZFPFile(byte[] data) throws Exception {
		setData(data);
	}
	
	public int getBlockSize() {
		return mBlockSize;
	}
	
	/**
	 * Retrieves the number of checksums in this patchfile.
	 * 
	 * @return the number of checksums
	 */
	public int getChecksumCount() {
		// Example: 70 bytes give (70-10)/20 = 3 checksums.
		return mData == null ? 0 : (mData.length - HEADER_SIZE) / CHECKSUM_SIZE;
	}
	
	/**
	 * Retrieves the checksums contained in this patchfile grouped 
	 * by Adler32 checksum and sub-grouped by MD5 checksum into 0-based offsets.
	 * 
	 * @return a map of Adler32 checksums to maps of MD5 checksums to offsets as 0-based integers
	 */
	public HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> getChecksums() {
		HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> table = new HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>>();
		
		if (mData != null) {
			int index = 0;
			
			// Record index is the block number within the reconstructed file; an identical Adler
			// and MD5 pair keeps only the last index.
			for (int offset = HEADER_SIZE; offset < mData.length; offset += CHECKSUM_SIZE) {
				AdlerChecksum adler = new AdlerChecksum(mData, offset);
				MD5Checksum md5 = new MD5Checksum(mData, offset + AdlerChecksum.ADLER_SIZE);
				HashMap<MD5Checksum, Integer> adlerEntry = table.get(adler);
				
				if (adlerEntry == null) {
					adlerEntry = new HashMap<MD5Checksum, Integer>();
					table.put(adler, adlerEntry);
				}
				
				adlerEntry.put(md5, new Integer(index));
				index++;
			}
		}
		
		return table;
	}

	/**
	 * Retrieves the length of the reconstructed file.
	 * 
	 * @return the length of the reconstructed file
	 */
	public int getFileLength() {
		return mFileSize;
	}
	
	/**
	 * Sets the bytes representing this ZFPFile and extracts all 
	 * needed information.
	 * 
	 * @param data the data to parse for ZFP information
	 */
	public void setData(byte[] data) throws Exception {
		mData = data;
		
		// Data must be a header plus whole records; the length check is what keeps record reads in
		// bounds.
		if ((mData == null) || (((mData.length - HEADER_SIZE) % CHECKSUM_SIZE) != 0)) {
			throw new Exception("Invalid file size");
		}
		
		mBlockSize = (int)ByteUtil.getLongFromBytes(data, 0, BLOCKSIZE_SIZE);
		// The 8-byte length is narrowed to int, so files over 2 GB would not be represented
		// correctly.
		mFileSize = (int)ByteUtil.getLongFromBytes(data, BLOCKSIZE_SIZE, FILELENGTH_SIZE);
	}

}

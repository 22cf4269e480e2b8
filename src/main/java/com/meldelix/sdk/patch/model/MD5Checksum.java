package com.meldelix.sdk.patch.model;

import java.util.Arrays;

/**
 * MD5Checksum represents the 16-byte MD5 digest of a data block.
 *
 */
public class MD5Checksum {
	
	/**
	 * MD5 digests occupy 16 bytes in serialized checksum records.
	 */
	public static final int MD5_SIZE = 16;
	
	private final byte[] mMd5;
	
	/**
	 * Constructs a new MD5Checksum from the 16 bytes at offset.
	 * 
	 * @param bytes the byte string holding the digest
	 * @param offset the offset of the digest in the byte string
	 */
	public MD5Checksum(byte[] bytes, int offset) {
		// Keeps its own 16-byte copy, so later writes to bytes do not change this checksum.
		mMd5 = Arrays.copyOfRange(bytes, offset, offset + MD5_SIZE);
	}
	
	/**
	 * Equal by digest content. hashCode hashes the same bytes, so the two agree in hash maps.
	 */
	public boolean equals(Object target) {
		return (target instanceof MD5Checksum) && Arrays.equals(mMd5, ((MD5Checksum)target).mMd5);
	}
	
	public int hashCode() {
		return Arrays.hashCode(mMd5);
	}
}

package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

/**
 * AdlerChecksum represents the 32-bit Adler32 checksum of a
 * data block.
 *
 */
public class AdlerChecksum {
	
	/**
	 * Adler32 values occupy 4 bytes in serialized checksum records.
	 */
	public static final int ADLER_SIZE = 4;
	
	private int mAdler;
	private int mHash;
	
	/**
	 * Constructs a new AdlerChecksum.
	 * 
	 * @param adler the value of the Adler32 checksum
	 */
	public AdlerChecksum(int adler) {
		setValue(adler);
	}
	
	/**
	 * Constructs a new AdlerChecksum.
	 * 
	 * @param bytes the byte string from which to derive an Adler32 checksum
	 * @param offset the offset in the byte string to extract the checksum
	 */
	public AdlerChecksum(byte[] bytes, int offset) {
		setValue(bytes, offset);
	}
	
	/**
	 * Generates and saves a hash for this object
	 */
	private void generateHash() {
		// The hash is cached and must be regenerated whenever mAdler changes, or equals and
		// hashCode disagree in hash maps.
		mHash = new Integer(mAdler).hashCode();
	}
	
	/**
	 * Determines whether or not another object is an equal value to this
	 * AdlerChecksum.
	 * 
	 * @param target the object to compare
	 */
	public boolean equals(Object target) {
		return (target instanceof AdlerChecksum) && (mAdler == ((AdlerChecksum)target).getValue());
	}
	
	/**
	 * Gets the value of the Adler32 checksum represented by this object.
	 * 
	 * @return the Adler32 value
	 */
	public int getValue() {
		return mAdler;
	}
	
	/**
	 * Generates a hash code for this AdlerChecksum.
	 */
	public int hashCode() {
		return mHash;
	}
	
	/**
	 * Sets the value of the Adler32 checksum represented by this object.
	 * 
	 * @param adler the Adler32 value
	 */
	public void setValue(int adler) {
		mAdler = adler;
		generateHash();
	}
	
	/**
	 * Sets the value of the Adler32 checksum represented by this object.
	 * 
	 * @param bytes the byte string from which to derive an Adler32 checksum
	 * @param offset the offset in the byte string to extract the checksum
	 */
	public void setValue(byte[] bytes, int offset) {
		// Too short or null input leaves the previous value and hash unchanged instead of failing.
		if ((bytes != null) && (bytes.length >= offset + 4)) {
			long temp = ByteUtil.getLongFromBytes(bytes, offset, ADLER_SIZE);
			// Narrowing keeps the low 32 bits of the 4-byte value read at offset.
			mAdler = (int)temp;
			generateHash();
		}
	}
}

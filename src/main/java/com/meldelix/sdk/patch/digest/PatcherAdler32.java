/*
 * Holds an Adler32 sum that grows by adding bytes and shrinks by removing the oldest, letting a
 * fixed window roll across data.
 */
package com.meldelix.sdk.patch.digest;

/**
 * Rolling Adler32 summation.
 */
public class PatcherAdler32 {

	private static final int MAX = 65521;

	private long sumLow  = 1;
	private long sumHigh = 0;
	private long mSize = 0;

	private void add(int value) {
		sumLow = ( sumLow + value ) % MAX;
		sumHigh = ( sumHigh + sumLow ) % MAX;
		mSize++;
	}
	
	public int bump(byte bump) {
		int value = (int)bump & 0xFF;
		// Removing the first of n bytes takes value off the low sum and n*value+1 off the high
		// sum, with 1 being the initial low sum. For example, n=3 and value=2 removes 7.
		long size = mSize * value + 1;
		sumLow -= value;
		sumHigh -= (size % MAX);
		mSize--;
		// Each amount subtracted is below MAX, so a single addition of MAX restores the range
		// 0..MAX-1.
		if (sumLow < 0) {
			sumLow = sumLow + MAX;
		}
		if (sumHigh < 0) {
			sumHigh = sumHigh + MAX;
		}
		return getValue();
	}

	public int getValue() {
		return (int) ( ( sumHigh << 16 ) + sumLow );
	}

	public int update(int newValue) {
		add(newValue);
		return getValue();
	}

	public int update(byte[] buffer) {
		return buffer != null ? update(buffer, 0, buffer.length) : getValue();
	}

	public int update(byte[] buffer, int offset, int length) {

		if ( buffer != null ) {

			for ( int i = offset, n = offset + length; i < n; i++ ) {
				add(0xFF & buffer[i]);
			}

		}

		return getValue();

	}
}

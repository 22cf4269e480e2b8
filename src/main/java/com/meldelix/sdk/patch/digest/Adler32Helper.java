/*
 * Keeps a fixed-size circular window of bytes together with its rolling Adler32 sum. A subclass
 * fills the window once via initBuffer during construction, and the sum is seeded from it. Each
 * bump then drops the oldest byte and appends a new one.
 */
package com.meldelix.sdk.patch.digest;

import com.meldelix.core.util.Log;

public abstract class Adler32Helper {
	private final PatcherAdler32 mAdler;
	private final byte[] mBuffer;
	private int mIndex;
	
	public Adler32Helper(int size) throws Exception {
		mAdler = new PatcherAdler32();
		mBuffer = new byte[size];
		mIndex = 0;
		
		if (!initBuffer(mBuffer)) {
			Log.d("ADLER", "Failed to init");
			throw new Exception("Failed to init buffer");
		}
		
		mAdler.update(mBuffer);
	}
	
	public abstract boolean initBuffer(byte[] buffer);
	
	public int bump(int newChar) {
		// mIndex marks the oldest byte, so it is subtracted before the new one is added and
		// overwrites it. newChar should be 0..255, because it is added unmasked but later removed
		// masked.
		mAdler.bump(mBuffer[mIndex]);
		int adler = mAdler.update(newChar);
		mBuffer[mIndex] = (byte)newChar;
		mIndex++;
		if (mIndex >= mBuffer.length) {
			mIndex = 0;
		}
		
		return adler;
	}
	
	public byte[] getBuffer() {
		return mBuffer;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public int getLength() {
		return mBuffer.length - mIndex;
	}
	
	public int getValue() {
		return mAdler.getValue();
	}
}

/*
 * Small static helpers for paths, URLs and raw text resources. readRawTextFile(Context, int) opens
 * a raw resource, reads it through the BufferedReader overload, and always closes the reader with
 * close, which logs close failures instead of throwing.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ZMobileAdUtils {
	private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();
	
	/**
	 * Returns the part after the last separator: "a/b/c.txt" gives "c.txt", a path without
	 * separator comes back whole, and "a/b/" ending in a separator is returned unchanged.
	 */
	public static String basename(String path) {
		if (path == null) {
			return null;
		}
		
		int pos = path.lastIndexOf(File.separator);
		if (pos == -1) {
			return path;
		}
		
		if (pos == path.length() - 1) {
			return path;
		}
		
		return path.substring(pos + 1);
	}

	protected static void close(Closeable reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				if (AdLog.isEnabled()) {
					AdLog.e(LOG_TAG, "reader I/O exception occurred when closing: " + e);
				}
			}
		}
	}

	/**
	 * Joins every line with a trailing '\n', so "a\r\nb" reads as "a\nb\n"; returns null if
	 * reading fails.
	 */
	protected static String readRawTextFile(BufferedReader reader) {
		String result = null;
		try {
			StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line);
				output.append('\n');
			}
			result = output.toString();
		} catch (IOException e) {
			if (AdLog.isEnabled()) {
				AdLog.e(LOG_TAG, "could not read raw text file:" + e);
			}
		}
		return result;
	}

	public static String readRawTextFile(Context context, int resourceId) {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getResources().openRawResource(resourceId)));
		try {
			return readRawTextFile(reader);
		} finally {
			close(reader);
		}
	}

	public static String getBaseUrl(String url) {
		return url.substring(0, url.lastIndexOf("/") + 1);
	}
}

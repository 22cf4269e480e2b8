/*
 * Mutable value object carrying a patching failure's category, message text and integer code, the
 * argument type of the listener's error callback.
 */
package com.meldelix.sdk.patch;

public class PatcherError {
	public enum TYPE {
		ERROR_TOC_DOWNLOAD_FAILED,
		ERROR_NOT_A_TOC_FILE,
		OUT_OF_SPACE,
		PROCESSING_ERROR
	}

	private TYPE _errorType;
	private String _message;
	/**
	 * Numeric detail kept apart from the category; no range is checked, so any int, including zero
	 * or negative values, is stored as given.
	 */
	private int _errorCode;
	
	public PatcherError(TYPE errorType, String message, int errorCode) {
		_errorType = errorType;
		_message = message;
		_errorCode = errorCode;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public TYPE getErrorType() {
		return _errorType;
	}

	public String getMessage() {
		return _message;
	}

	public void setErrorCode(int errorCode) {
		_errorCode = errorCode;
	}

	public void setErrorType(TYPE errorType) {
		_errorType = errorType;
	}

	public void setMessage(String message) {
		_message = message;
	}
}

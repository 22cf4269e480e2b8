package com.meldelix.sdk.economy.core;

import java.io.Serializable;

import org.apache.http.Header;

/**
 * Receives the outcome of a plain HTTP request: the status, headers and body on success, or the
 * status and message on error.
 */
public interface HttpResponseListener<T> extends Serializable {
	/**
	 * The response body comes with the error too, so its details can be read.
	 */
	void onError(int code, String message, T response);

	void onSuccess(int code, Header[] headers, T response);
}

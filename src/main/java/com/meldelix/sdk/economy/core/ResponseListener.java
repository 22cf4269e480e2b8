package com.meldelix.sdk.economy.core;

import java.io.Serializable;

/**
 * Receives the result of an API call once it has completed.
 */
public interface ResponseListener<T> extends Serializable {
	/**
	 * The one callback for both outcomes; the TaskResult tells them apart.
	 */
	void onComplete(TaskResult<T> result);
}

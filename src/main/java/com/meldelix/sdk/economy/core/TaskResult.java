package com.meldelix.sdk.economy.core;

/**
 * The Task Result are handled as a class that, during the 
 * lifecycle of one call, is responsible for holding returned values.
 */
public class TaskResult<T> {
	private MeldelixError mError;
	private T mResult;

	/**
	 * @param result is the result of a semantic API call.
	 * @param error the error of the call, or null.
	 */
	public TaskResult(T result, MeldelixError error) {
		this.mResult = result;
		this.mError = error;
	}

	public MeldelixError getError() {
		return mError;
	}

	public T getResult() {
		return mResult;
	}

	public void setError(MeldelixError error) {
		this.mError = error;
	}

	public void setResult(T result) {
		this.mResult = result;
	}
	
	@Override
	public String toString() {
		// The result may be null, as it is for most error results.
		return "TaskResult: error=" + mError + "\", result=\"" + String.valueOf(mResult) + "\"";
	}
	
}

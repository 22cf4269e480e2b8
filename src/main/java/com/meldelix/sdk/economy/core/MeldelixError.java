package com.meldelix.sdk.economy.core;

/**
 * The class wrapper for failed method calls in the Meldelix Economy SDK.
 * 
 */
public class MeldelixError {
	/**
	 * 
	 * The various failure use-cases in the SDK's domain.
	 *			
	 */
	public enum Domain {UNKNOWN, PLUGIN, HTTP, API, INTERNAL};
	
	/** the error domain */
	private Domain mDomain;
	/** the error code */
	private int mCode;
	/** human readable message */
	private String mMessage;	

	/**
	 * Constructor for a Meldelix Error.
	 * @param domain is the domain type.
	 * @param code is the failure code.
	 * @param message is a human readable format of the error
	 */
	public MeldelixError(Domain domain, int code, String message) {
		// No argument is checked; a null domain or message shows as "null" in toString.
		mDomain = domain;
		mCode = code;
		mMessage = message;
	}

	/**
	 * Returns the error code.
	 * 
	 * @return the error code
	 */
	public int getCode() {
		return mCode;
	}
	/**
	 * Returns the domain to which the error code applies.
	 * 
	 * @return a Domain constant based upon the context of the error
	 */
	public Domain getDomain() {
		return mDomain;
	}
	/**
	 * Returns a textual representation of a given error.
	 * 
	 * @return the error message
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * Set the internally tracked code for the error.  
	 * @see getCode();
	 * @param code to persist
	 */
	public void setCode(int code) {
		mCode = code;
	}

	/**
	 * Set the domain of the error.
	 *  
	 * @param domain to persist
	 */
	public void setDomain(Domain domain) {
		mDomain = domain;
	}

	/**
	 * Set the internal error message.
	 * @param message to persist
	 */
	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * Helper to print out the domain, code and message
	 *  
	 * @return a colon-separated list of domain:code:message
	 */
	public String toString() {
		// E.g. an HTTP 404 gives "HTTP:404:" followed by the status line.
		return mDomain + ":" + mCode + ":" + mMessage;
	}
}

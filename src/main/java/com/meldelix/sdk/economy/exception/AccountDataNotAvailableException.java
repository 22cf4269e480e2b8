package com.meldelix.sdk.economy.exception;

/**
 * Thrown when account data is asked for before a startup or merge has synced the account.
 */
public class AccountDataNotAvailableException extends RuntimeException {
    /**
     * Unchecked, so callers aren't forced to catch it.
     */
    private static final long serialVersionUID = 1L;

    public AccountDataNotAvailableException() {
        super("Account data is not available until startup has finished");
    }
}

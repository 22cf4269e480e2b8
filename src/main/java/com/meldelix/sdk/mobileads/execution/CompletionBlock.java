package com.meldelix.sdk.mobileads.execution;

/**
 * Simple generic callback interface for returning results asynchronously.
 * @param <Result> object type
 */
public interface CompletionBlock<Result> {
    /**
     * Called on the main thread when delivered through MainThreadExecutor.
     */
    void onComplete(Result result);
}

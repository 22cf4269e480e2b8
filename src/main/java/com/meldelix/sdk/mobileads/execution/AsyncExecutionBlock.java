/*
 * Runs the subclass's execute() on whichever thread calls run(), then posts the result to the
 * completion block on the main thread through MainThreadExecutor.
 */
package com.meldelix.sdk.mobileads.execution;

public abstract class AsyncExecutionBlock<Result> implements Runnable {
    private final CompletionBlock<Result> mCompletionBlock;

    public AsyncExecutionBlock(CompletionBlock<Result> completionBlock) {
        mCompletionBlock = completionBlock;
    }

    protected abstract Result execute();

    @Override
    public void run() {
        MainThreadExecutor.postResult(execute(), mCompletionBlock);
    }
}

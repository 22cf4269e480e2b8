package com.meldelix.sdk.mobileads.execution;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor {
    /**
     * Bound to the main looper, so every posted block runs on the UI thread regardless of which
     * thread posts it.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Delivers a result to the given block on the main thread.
     * @param result value passed to the block
     * @param block callback to run; nothing is posted if null
     */
    public static <Type> void postResult(final Type result, final CompletionBlock<Type> block) {
        // With a null block nothing is posted, so the result is discarded silently.
        if (block != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    block.onComplete(result);
                }
            });
        }
    }
}

package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * A completion block that also carries how long the call took: authMs waiting for a session,
 * callMs for the request itself.
 */
abstract class TimestampedCompletionBlock<Result> implements CompletionBlock<Result> {
    /**
     * Both stay 0 unless set before the block completes.
     */
    long authMs;
    long callMs;
}

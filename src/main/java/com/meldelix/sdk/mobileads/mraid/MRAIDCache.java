package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Key-value storage an MRAID page reaches through the internal bridge (cacheGet/Set/Remove).
 */
public interface MRAIDCache {

    /**
     * Hands the value of the key (null if absent) to the block.
     */
    void cacheGet(Context context, String key, CompletionBlock<String> getBlock);

    void cacheSet(Context context, String key, String value);

    void cacheRemove(Context context, String key);

    /**
     * Removes every key, so later cacheGet calls hand null to their block.
     */
    void clear(Context context);
}

/*
 * LruCache subclass whose entryRemoved hook has an empty body, so removals and evictions trigger
 * nothing.
 */
package com.meldelix.sdk.loc.localization;

import android.util.LruCache;

class LoggingLruCache<K, V> extends LruCache<K, V> {
    public LoggingLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }
}

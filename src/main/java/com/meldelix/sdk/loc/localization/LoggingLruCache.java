package com.meldelix.sdk.loc.localization;

import android.supports.v4.d.g;

/**
 * An LRU cache whose removal callback does nothing.
 */
class LoggingLruCache<K, V> extends g<K, V> {
    public LoggingLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }
}

/*
 * Stores MRAID cache entries as string key/value pairs in one SharedPreferences file, named by the
 * default constant or by the name given to the constructor. Every operation goes through
 * getDefaultCache, which opens the preferences with the first Context it receives and reuses that
 * instance afterwards. Writes go through an editor and are committed synchronously.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.mraid.MRAIDCache;

/**
 * Simple mraid cache backed by a SharedPreferences
 * 
 */
public class MRAIDDefaultCache implements MRAIDCache {
    private static final String DefaultCacheName = "com.meldelix.MRAIDCache";

    private SharedPreferences mCache;
    private final String mCacheName;

    public MRAIDDefaultCache() {
        this(DefaultCacheName);
    }

    /**
     * Create a MRAIDDefaultCache with a non-standard cache name. Developers can use this
     * name to manually get access to cache using standard android methods
     * 
     * @param cacheName
     */
    public MRAIDDefaultCache(String cacheName) {
        mCacheName = cacheName;
    }

    @Override
    public void cacheGet(Context context, String key, CompletionBlock<String> getBlock) {
        // The completion block runs on the caller's thread before this method returns. It receives
        // null when the key is absent.
        getBlock.onComplete(getDefaultCache(context).getString(key, null));
    }

    @Override
    public void cacheRemove(Context context, String key) {
        SharedPreferences.Editor editor = getDefaultCache(context).edit();
        editor.remove(key);
        // commit writes synchronously and returns a success flag, which is discarded here. The
        // same holds for set and clear.
        editor.commit();
    }

    @Override
    public void cacheSet(Context context, String key, String value) {
        SharedPreferences.Editor editor = getDefaultCache(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void clear(Context context) {
        SharedPreferences.Editor editor = getDefaultCache(context).edit();
        editor.clear();
        editor.commit();
    }

    protected SharedPreferences getDefaultCache(Context context) {
        if (mCache == null) {
            // Mode 0 is Context.MODE_PRIVATE. Once mCache is set, any Context passed later is
            // ignored.
            mCache = context.getSharedPreferences(mCacheName, 0);
        }

        return mCache;
    }
}

package android.supports.v4.d;

/**
 * Stand-in for the support library's LRU cache, under the hidden name the code gives it;
 * hands on to android.util.LruCache.
 */
public class g<K, V> extends android.util.LruCache<K, V> {
    public g(int maxSize) {
        super(maxSize);
    }
}

package com.meldelix.sdk.mobileads;

import android.util.SparseArray;

/**
 * Hands a full-screen container the delegate that started it: the delegate registers here and
 * passes its id in the container's intent (DELEGATE_ID).
 */
class InterstitialAdContainerDelegateProvider {

    /**
     * The system creates the container from an intent, which carries only an int. This static map
     * turns that id back into the delegate object.
     */
    private static final SparseArray<InterstitialAdContainerDelegate> sDelegates = new SparseArray<InterstitialAdContainerDelegate>();
    /**
     * Ids start at 1 and only grow, so an id is not reused unless the int wraps.
     */
    private static int sNextId = 1;

    /** The id a delegate is registered under. */
    static final class InterstitialAdContainerDelegateId {
        private final int mId;

        private InterstitialAdContainerDelegateId(int id) {
            mId = id;
        }

        int getId() {
            return mId;
        }
    }

    static synchronized InterstitialAdContainerDelegateId onDelegateCreated(InterstitialAdContainerDelegate delegate) {
        int id = sNextId++;
        sDelegates.put(id, delegate);
        return new InterstitialAdContainerDelegateId(id);
    }

    /**
     * Must be called when the delegate is done; otherwise the map keeps the delegate, and all it
     * references, alive.
     */
    static synchronized void onDelegateDestroyed(InterstitialAdContainerDelegateId id) {
        sDelegates.remove(id.getId());
    }

    /**
     * @return the delegate registered under this id, or null
     */
    static synchronized InterstitialAdContainerDelegate getDelegate(int id) {
        // Returns null when the id was never registered or was already removed, as for a container
        // recreated after its delegate went away.
        return sDelegates.get(id);
    }
}

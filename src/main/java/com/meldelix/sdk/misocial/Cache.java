package com.meldelix.sdk.misocial;

import android.content.Context;
import android.util.SparseArray;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-network neighbor, friend and request data in SparseArrays keyed by SNID ordinal. Only
 * neighbor lists are written to and read from disk; friend and request data live in memory only.
 */
public class Cache {
    private final static String TAG = "MiSocialCache";

    private final Context mContext;
    private static Cache sCache;

    private final FileAccess mFileAccess;

    private final SparseArray<ArrayList<String>> mNeighborLists = new SparseArray<ArrayList<String>>();
    private final SparseArray<ArrayList<Friend>> mFriendsLists = new SparseArray<ArrayList<Friend>>();
    private final SparseArray<HashMap<String, Long>> mRequestLists = new SparseArray<HashMap<String, Long>>();
    private final SparseArray<Long> mFriendsUpdates = new SparseArray<Long>();

    private final static String TARGET_BASE = "MiSocialCacheFolder/";
    private final static String TARGET_NEIGHBORS = TARGET_BASE + "neighbors.txt";

    private Cache(final Context context) {
        mContext = context;
        mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
        mFileAccess.init(mContext);
    }

    /**
     * Gets the shared instance of the Cache. Use the shared instance only.
     * @param context the context used for file access.
     * @return the singleton instance of Cache
     */
    public static Cache getSharedInstance(final Context context) {
        // The null check is unsynchronized, so two threads calling this at the same time could
        // each build an instance. The context passed on the first call is the one kept for later
        // calls.
        if (sCache == null) {
            sCache = new Cache(context);
        }
        return sCache;
    }

    /**
     * Adds neighbors to the current neighbor list.
     * @param snid SNID of the social network in which the neighbors should be added.
     * @param neighbors The snuids of the neighbors to add to the list
     */
    public void addNeighbors(final SNID snid, final ArrayList<String> neighbors) {
        ArrayList<String> nbrList =  mNeighborLists.get(snid.ordinal());
        if (nbrList == null) {
            // Copies the incoming list, so later changes to the caller's list don't reach the
            // cache. Duplicates are never filtered, here or in the addAll below.
            nbrList = new ArrayList<String>(neighbors);
            mNeighborLists.put(snid.ordinal(), nbrList);
        } else {
            nbrList.addAll(neighbors);
        }
    }

    /**
     * Returns the live stored list, or null when the network has no entry.
     */
    public ArrayList<String> getNeighborsOnNetwork(SNID snid) {
        return mNeighborLists.get(snid.ordinal());
    }

    /**
     * Keys in the file are SNID ordinals written as decimal strings. Reordering the SNID enum
     * would map saved lists onto the wrong network.
     */
    public void initNeighbors() {
        try {
            String data = mFileAccess.readFileText(TARGET_NEIGHBORS, FileAccess.FileType.EXTERNAL_CACHE);
            if (data != null) {
                JSONObject sets = new JSONObject(data);
                Iterator<String> itor = sets.keys();
                while (itor.hasNext()) {
                    String key = itor.next();
                    JSONArray nbrArray = sets.getJSONArray(key);
                    ArrayList<String> nbrList = new ArrayList<String>();
                    // Reads the array from its end, so each stored list is reversed relative to
                    // the file. Each load and save cycle therefore flips the order.
                    for (int i = nbrArray.length() - 1; i >= 0; i--) {
                        nbrList.add(nbrArray.getString(i));
                    }
                    // Replaces any in-memory list for the same network, but keeps entries for
                    // networks missing from the file. A key that isn't a number throws
                    // NumberFormatException, which this catch doesn't handle.
                    mNeighborLists.put(Integer.parseInt(key), nbrList);
                }
            }
            Log.e(TAG,"MNeighbors created: " + String.valueOf(mNeighborLists.get(SNID.Facebook.ordinal())));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Check if a user is a neighbor of the current user
     * @param snid SNID of the social network to check.
     * @param friend SNUID of the user to check for.
     * @return true if the user is in the neighbor list of the network
     */
    public boolean isNeighbor(final SNID snid, final String friend) {
        final ArrayList<String> nbrList = mNeighborLists.get(snid.ordinal());
        if (nbrList != null) {
            return nbrList.contains(friend);
        }
        return false;
    }

    /**
     * Get the time in milliseconds since epoch of the request of the requested friend.
     * See method <code>recentRequestedFriendsForNetwork</code> for a list of friends.
     * @param snid SNID of the social network to check.
     * @param friend SNUID of friend to check for.
     * @return time expressed as long in milliseconds. Equal to System.currentTimeMillis(). Will be -1 if not found
     */
    public long lastRequestTimeForFriend(final SNID snid, final String friend) {
        final HashMap<String, Long> requestList = mRequestLists.get(snid.ordinal());
        if (requestList == null) {
            return -1;
        } else {
            // An empty map gives the same -1 as a missing map or an unknown friend.
            if (requestList.size() < 1) {
                return -1;
            }
        }
        final Long requestTime = requestList.get(friend);
        return requestTime != null ? requestTime : -1;
    }

    /**
     * Returns null, not an empty list, when nothing was requested on this network. Each Friend
     * carries only the SNUID, in hash-map order.
     */
    public ArrayList<Friend> recentRequestedFriendsForNetwork(final SNID snid) {
        ArrayList<Friend> friendList = null;
        final HashMap<String, Long> requestList = mRequestLists.get(snid.ordinal());
        if (requestList != null && requestList.size() >= 1) {
            friendList = new ArrayList<Friend>(requestList.size());
            final Set<String> keys = requestList.keySet();
            for (String key : keys) {
                friendList.add(new Friend(null, key));
            }
        }
        return friendList;
    }

    /**
     * Keeps only requests made at or after the given timestamp, in milliseconds since epoch. Like
     * the overload above, it returns null when the network has no requests.
     */
    public ArrayList<Friend> recentRequestedFriendsForNetwork(final SNID snid, final long timestamp) {
        ArrayList<Friend> friendList = null;
        final HashMap<String, Long> requestList = mRequestLists.get(snid.ordinal());
        if (requestList != null && requestList.size() >= 1) {
            friendList = new ArrayList<Friend>(requestList.size());
            final Set<String> keys = requestList.keySet();
            for (String key : keys) {
                if (requestList.get(key) >= timestamp) {
                    friendList.add(new Friend(null, key));
                }
            }
        }
        return friendList;
    }

    /**
     * Removes neighbors from the current neighbor list.
     * @param snid SNID of the social network in which the neighbors should be removed.
     * @param neighbors list of SNUIDs to remove from list
     */
    public void removeNeighbors(final SNID snid, final ArrayList<String> neighbors) {
        final ArrayList<String> nbrList = mNeighborLists.get(snid.ordinal());
        if (nbrList != null) {
            // Removes every occurrence of each given SNUID, including duplicates added through
            // addNeighbors.
            nbrList.removeAll(neighbors);
        }
    }

    /**
     * Sets the neighbor data for the application.
     * @param snid SNID of the social network in which the store will be updated
     * @param neighbors List of SNUIDs that will replace the current neighbor list.
     */
    public void setNeighbors(final SNID snid, final ArrayList<String> neighbors) {
        // A null or empty list clears the network's entry, so later lookups get null rather than
        // an empty list.
        if (neighbors == null || neighbors.size() == 0) {
            mNeighborLists.remove(snid.ordinal());
        } else {
            // Stores the caller's list itself without copying it, so later changes by the caller
            // show up in the cache.
            mNeighborLists.put(snid.ordinal(), neighbors);
        }
    }

    /**
     * Replace the current list of friends with the list provided on the network provided.
     * @param snid SNID of the social network in which the friend list should be set in.
     * @param friends friends array to replace the current friend list
     */
    public void storeFriendData(final SNID snid, final ArrayList<Friend> friends) {
        // Passing null clears both the list and its update time, keeping the two arrays in step.
        if (friends == null) {
            mFriendsLists.remove(snid.ordinal());
            mFriendsUpdates.remove(snid.ordinal());
        } else {
            mFriendsLists.put(snid.ordinal(), friends);
            mFriendsUpdates.put(snid.ordinal(), System.currentTimeMillis());
        }
    }

    /*
     * When a friend is requested, it will store the current timestamp.
     * Data is stored in a hash map keyed by SNUID.
     */
    public void storeRequestedFriends(final SNID snid, final ArrayList<Friend> friends) {
        if (friends == null || friends.size() == 0) {
            return;
        }
        // Asking for an already recorded friend again overwrites the earlier time. Entries are
        // never removed.
        HashMap<String, Long> requestStore = mRequestLists.get(snid.ordinal());
        if (requestStore == null) {
            requestStore = new HashMap<String, Long>(friends.size());
            mRequestLists.put(snid.ordinal(), requestStore);
        }
        final long currentTime = System.currentTimeMillis();
        for (Friend f : friends) {
            requestStore.put(f.mSNUID, currentTime);
        }
    }

    public void writeStore() {
        if (mNeighborLists != null) {
            Log.e(TAG,"Writing mNeighborLists to file: " + String.valueOf(mNeighborLists.get(SNID.Facebook.ordinal())));
            JSONObject dataStore = new JSONObject();
            for (int i = mNeighborLists.size() - 1; i >= 0; i--) {
                try {
                    // Each list is written under its ordinal key. The reversed read in
                    // initNeighbors means the order flips on every load and save cycle.
                    dataStore.put(Integer.toString(mNeighborLists.keyAt(i)), new JSONArray(mNeighborLists.valueAt(i)));
                    Log.e(TAG," Created the jsonArray: " + new JSONArray(mNeighborLists.valueAt(i)).toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            try {
                // The whole file is rewritten, so a network whose list was removed disappears from
                // disk too.
                mFileAccess.saveToFile(TARGET_NEIGHBORS, dataStore.toString(), FileAccess.FileType.EXTERNAL_CACHE);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}

package com.meldelix.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The profiles a profile.get call answers, by zid.
 */
public class Profiles$GetProfileResponse {

    /**
     * Handed in by the response handler so the result holds a link back to the Profiles instance.
     */
    final Profiles mProfiles;

    /**
     * One profile per zid: a second add for the same zid replaces the first. Iteration order is
     * not defined.
     */
    private final Map<String, Profiles$Profile> mProfileMapping = new HashMap<String, Profiles$Profile>();

    public Profiles$GetProfileResponse(Profiles profiles) {
        mProfiles = profiles;
    }

    public void add(String zid, Profiles$Profile profile) {
        mProfileMapping.put(zid, profile);
    }

    /**
     * @return the profile of zid, or null when the answer held none
     */
    public Profiles$Profile get(String zid) {
        return mProfileMapping.get(zid);
    }

    public Set<String> getZids() {
        // The key set is backed by the map: later adds appear in it, and removing a zid from it
        // drops that profile.
        return mProfileMapping.keySet();
    }

    @Override
    public String toString() {
        return mProfileMapping.toString();
    }
}

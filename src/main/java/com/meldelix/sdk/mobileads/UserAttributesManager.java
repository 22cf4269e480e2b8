package com.meldelix.sdk.mobileads;

import java.util.Map;

/**
 * The user's attributes (such as the incentivized opt-in), kept locally and synced with the server.
 */
public interface UserAttributesManager extends AdService {

    /**
     * UserAttributesSyncHandler calls this on each periodic sync.
     */
    public void fetch();

    /**
     * @return the attribute's value, or null if it is not set
     */
    public Boolean getBoolean(String name);

    /**
     * Sets the attribute locally and on the server.
     */
    public void set(String name, boolean enabled);

    /**
     * Stores values locally without sending them; fetched server values arrive here.
     */
    public void setLocal(Map<String, String> map);

    public void setLocal(String name, boolean enabled);
}

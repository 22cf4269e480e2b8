/*
 * Holds one user's privacy setting for each field as string pairs read from a JSON object. It also
 * keeps a static table that maps display labels to the stored values "user", "friends" and
 * "everyone". isFieldPrivate decides whether a field is hidden from a viewer, and getValue turns
 * the settings back into JSON text.
 */
package com.meldelix.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrivacy {
    public static final String USER = "user";
    public static final String FRIENDS = "friends";
    public static final String EVERYONE = "everyone";

    /**
     * Shared by all instances and filled by each constructor call with the same three entries, so
     * the static lookups find nothing until a UserPrivacy has been created.
     */
    private static HashMap<String, String> sPrivacyValues = new HashMap<String, String>();
    private final HashMap<String, String> mPrivacySettings = new HashMap<String, String>();

    public UserPrivacy(JSONObject privacyValues) {
        sPrivacyValues.put("Only Me", USER);
        sPrivacyValues.put("Friends", FRIENDS);
        sPrivacyValues.put("Everyone", EVERYONE);

        if(privacyValues != null) {
            for(Iterator iterator = privacyValues.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                String value = null;
                try {
                    // If get throws JSONException, the key is still stored, with a null value.
                    value = (String) privacyValues.get(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mPrivacySettings.put(key, value);
            }
        }
    }

    /**
     * Reverse lookup from a stored value to its display label, for example "friends" to "Friends";
     * no match returns an empty string.
     */
    public static String getKey(String value) {
        for(String key : sPrivacyValues.keySet()) {
            if(sPrivacyValues.get(key).equals(value)) {
                return key;
            }
        }
        return "";
    }

    public static String getValue(String key) {
        return sPrivacyValues.get(key);
    }

    public String getPrivacy(String key) {
        return mPrivacySettings.get(key);
    }

    public Set<String> getPrivacyKeys() {
        return mPrivacySettings.keySet();
    }

    public String getValue() {
        JSONObject privacyValues = new JSONObject(mPrivacySettings);
        return privacyValues.toString();
    }

    /**
     * "user" is private to everyone, and "friends" is private only when isFriend is false.
     * "everyone", any other value, or a missing key gives false.
     */
    public boolean isFieldPrivate(String key, boolean isFriend) {
        String value = getPrivacy(key);
        return value != null && (value.equals(USER) || (value.equals(FRIENDS) && !isFriend));
    }

    public void setPrivacy(String key, String value) {
        mPrivacySettings.put(key, value);
    }
}

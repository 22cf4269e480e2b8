/*
 * Maps each profile attribute to the JSON key used when profiles are read, written and printed,
 * and looks attributes up by that key.
 */
package com.meldelix.api;

public enum Profiles$Profile$ProfileField {
    // Profile fields shown as: EnumInstance(JSONKey)
    // ----------------------------------------------------
    Zid("zid"), FirstName("firstName"), LastName("lastName"), Privacy("privacy"), LastUpdate("lastUpdate"), Image("image"), ImageId("imageId"), Location(
            "location"), LocationName("locationName"), Gender("gender"), Birthday("birthday"), ImageLock("imageLock"), TextLock("textLock"), UserName(
            "username"), Phone("phone");

    private String mKey;

    Profiles$Profile$ProfileField(String key) {
        mKey = key;
    }

    /**
     * Linear, case-sensitive scan over all constants: "username" returns UserName, while
     * "userName" or a null key returns null.
     */
    public static Profiles$Profile$ProfileField getProfileField(String key) {
        for (Profiles$Profile$ProfileField pf : Profiles$Profile$ProfileField.values()) {
            if (pf.getKey().equals(key)) {
                return pf;
            }
        }
        return null;
    }

    public String getKey() {
        return mKey;
    }
}

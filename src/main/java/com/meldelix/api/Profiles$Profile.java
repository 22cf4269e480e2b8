/*
 * Holds one user's profile as nullable strings plus a UserPrivacy, keyed by a zid fixed at
 * construction. It converts between that form and the JSON objects exchanged with the profile
 * calls. fromJSONObject reads each field under its Profiles$Profile$ProfileField key, and
 * toJSONObject writes fields back, either skipping nulls or replacing them with empty strings. The
 * location name is never read from JSON; setLocationName(Context) derives it by reverse-geocoding
 * the "latitude,longitude" location string.
 */
package com.meldelix.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Profiles$Profile {

    /**
     * Fixed at construction and has no setter; fromJSONObject fills it with the key the profile
     * was found under.
     */
    private final String mZid;
    private String mFirstName;
    private String mLastName;
    /**
     * Written to JSON through its getValue() and printed by toString through its own toString.
     */
    private UserPrivacy mPrivacy;
    private String mLastUpdate;
    private String mImage;
    private String mImageId;
    /**
     * setLocationName expects "latitude,longitude", e.g. "37.77,-122.42"; other shapes make that
     * method throw.
     */
    private String mLocation;
    /**
     * Not part of the JSON form; filled only by the constructor argument or by
     * setLocationName(Context).
     */
    private String mLocationName;
    private String mGender;
    private String mBirthday;
    private String mImageLock;
    private String mTextLock;
    private String mUserName;
    private String mPhone;

    /**
     * Stores every argument as given with no validation; any of them may be null.
     */
    public Profiles$Profile(String zid, String firstName, String lastName, UserPrivacy privacy, String lastUpdate, String image, String imageId,
            String location, String locationName, String gender, String birthday, String imageLock, String textLock, String userName, String phone) {
        mZid = zid;
        mFirstName = firstName;
        mLastName = lastName;
        mPrivacy = privacy;
        mLastUpdate = lastUpdate;
        mImage = image;
        mImageId = imageId;
        mLocation = location;
        mGender = gender;
        mBirthday = birthday;
        mImageLock = imageLock;
        mTextLock = textLock;
        mUserName = userName;
        mPhone = phone;

        // When locationName is null the field keeps its default null, so this matches a plain
        // assignment.
        if (locationName != null) {
            mLocationName = locationName;
        }
    }

    /**
     * Converts from a JSONObject to Profile
     * 
     * @param zid The Z ID to parse
     * @param object The JSONObject containing the profile information
     * @return A profile representation of the JSONObject
     */
    public static Profiles$Profile fromJSONObject(String zid, JSONObject object) {
        // opt returns null when privacy is absent; when present, the value must be a JSON object
        // or the cast throws ClassCastException, which is not a JSONException.
        UserPrivacy privacy = new UserPrivacy((JSONObject) object.opt(Profiles$Profile$ProfileField.Privacy.getKey()));

        // Missing string fields become null through the null fallback of optString, and
        // locationName is always passed as null because the JSON form does not carry it.
        return new Profiles$Profile(zid, object.optString(Profiles$Profile$ProfileField.FirstName.getKey(), null), object.optString(
                Profiles$Profile$ProfileField.LastName.getKey(), null), privacy, object.optString(Profiles$Profile$ProfileField.LastUpdate.getKey(), null),
                object.optString(Profiles$Profile$ProfileField.Image.getKey(), null), object.optString(Profiles$Profile$ProfileField.ImageId.getKey(), null),
                object.optString(Profiles$Profile$ProfileField.Location.getKey(), null), null, object.optString(Profiles$Profile$ProfileField.Gender
                        .getKey(), null), object.optString(Profiles$Profile$ProfileField.Birthday.getKey(), null), object.optString(
                        Profiles$Profile$ProfileField.ImageLock.getKey(), null), object.optString(Profiles$Profile$ProfileField.TextLock.getKey(), null),
                object.optString(Profiles$Profile$ProfileField.UserName.getKey(), null), object.optString(Profiles$Profile$ProfileField.Phone
                        .getKey(), null));
    }

    /**
     * Converts from a Profile to JSON Object.
     * 
     * @param profile The Profile to parse
     * @param includeEmpty True to write an empty string for each field that is null
     * @return The json object that represents this Profile
     * @throws JSONException if an entry cannot be put into the JSON object
     */
    public static JSONObject toJSONObject(Profiles$Profile profile, boolean includeEmpty) throws JSONException {
        // Writes at most twelve keys: first name, last name, privacy, last update, image, image
        // id, location, gender, birthday, image lock, text lock and user name. Zid, location name
        // and phone are not written. A null profile throws NullPointerException at the first
        // getter.
        JSONObject jsonObj = new JSONObject();

        // Example: a profile with only firstName "Ana" set gives {"firstName":"Ana"} when
        // includeEmpty is false. When it is true, the result has all twelve keys, with "" for the
        // other eleven.
        if (includeEmpty) {
            jsonObj.put(Profiles$Profile$ProfileField.FirstName.getKey(), profile.getFirstName() != null ? profile.getFirstName() : "");
            jsonObj.put(Profiles$Profile$ProfileField.LastName.getKey(), profile.getLastName() != null ? profile.getLastName() : "");
            // Privacy goes out as its getValue() result, or "" when no privacy object is set.
            jsonObj.put(Profiles$Profile$ProfileField.Privacy.getKey(), profile.getPrivacy() != null ? profile.getPrivacy().getValue() : "");
            jsonObj.put(Profiles$Profile$ProfileField.LastUpdate.getKey(), profile.getLastUpdate() != null ? profile.getLastUpdate() : "");
            jsonObj.put(Profiles$Profile$ProfileField.Image.getKey(), profile.getImage() != null ? profile.getImage() : "");
            jsonObj.put(Profiles$Profile$ProfileField.ImageId.getKey(), profile.getImageId() != null ? profile.getImageId() : "");
            jsonObj.put(Profiles$Profile$ProfileField.Location.getKey(), profile.getLocation() != null ? profile.getLocation() : "");
            jsonObj.put(Profiles$Profile$ProfileField.Gender.getKey(), profile.getGender() != null ? profile.getGender() : "");
            jsonObj.put(Profiles$Profile$ProfileField.Birthday.getKey(), profile.getBirthday() != null ? profile.getBirthday() : "");
            jsonObj.put(Profiles$Profile$ProfileField.ImageLock.getKey(), profile.getImageLock() != null ? profile.getImageLock() : "");
            jsonObj.put(Profiles$Profile$ProfileField.TextLock.getKey(), profile.getTextLock() != null ? profile.getTextLock() : "");
            jsonObj.put(Profiles$Profile$ProfileField.UserName.getKey(), profile.getUserName() != null ? profile.getUserName() : "");
        } else {
            // Each null field is left out entirely, so the object holds only fields that carry a
            // value.
            if (profile.getFirstName() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.FirstName.getKey(), profile.getFirstName());
            }
            if (profile.getLastName() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.LastName.getKey(), profile.getLastName());
            }
            if (profile.getPrivacy() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.Privacy.getKey(), profile.getPrivacy().getValue());
            }
            if (profile.getLastUpdate() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.LastUpdate.getKey(), profile.getLastUpdate());
            }
            if (profile.getImage() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.Image.getKey(), profile.getImage());
            }
            if (profile.getImageId() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.ImageId.getKey(), profile.getImageId());
            }
            if (profile.getLocation() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.Location.getKey(), profile.getLocation());
            }
            if (profile.getGender() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.Gender.getKey(), profile.getGender());
            }
            if (profile.getBirthday() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.Birthday.getKey(), profile.getBirthday());
            }
            if (profile.getImageLock() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.ImageLock.getKey(), profile.getImageLock());
            }
            if (profile.getTextLock() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.TextLock.getKey(), profile.getTextLock());
            }
            if (profile.getUserName() != null) {
                jsonObj.put(Profiles$Profile$ProfileField.UserName.getKey(), profile.getUserName());
            }
        }
        return jsonObj;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getGender() {
        return mGender;
    }

    public String getImage() {
        return mImage;
    }

    public String getImageId() {
        return mImageId;
    }

    public String getImageLock() {
        return mImageLock;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getLastUpdate() {
        return mLastUpdate;
    }

    public String getLocation() {
        return mLocation;
    }

    /**
     * Null until setLocationName(Context) succeeds or the constructor received a value.
     */
    public String getLocationName() {
        return mLocationName;
    }

    public String getPhone() {
        return mPhone;
    }

    public UserPrivacy getPrivacy() {
        return mPrivacy;
    }

    public String getTextLock() {
        return mTextLock;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getZid() {
        return mZid;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public void setImageId(String imageId) {
        this.mImageId = imageId;
    }

    public void setImageLock(String imageLock) {
        this.mImageLock = imageLock;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public void setLastUpdate(String lastUpdate) {
        this.mLastUpdate = lastUpdate;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    /**
     * Stores a readable place name for the stored location. It does nothing when mLocation is
     * null, and it leaves the previous name when no address is found or the lookup fails.
     */
    public void setLocationName(Context context) {
        if (mLocation != null) {
            // Needs at least two comma-separated parts, and any extra parts are ignored. A string
            // without a comma throws ArrayIndexOutOfBoundsException and a non-numeric part throws
            // NumberFormatException; neither is caught here. For "37.77,-122.42", latitude is
            // 37.77 and longitude is -122.42.
            String[] latLong = getLocation().split(",");
            double latitude = Double.parseDouble(latLong[0]);
            double longitude = Double.parseDouble(latLong[1]);
            // Geocoder.getFromLocation blocks until the lookup finishes, so this method should run
            // off the UI thread.
            Geocoder gcd = new Geocoder(context);
            try {
                // Asks for at most one result; only the first address is used.
                List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                if (!addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    // For a United States address, the second address line is used with the postal
                    // code removed. For example, "Springfield, IL 62701" with postal code "62701"
                    // becomes "Springfield, IL " with the trailing space kept. If that line is
                    // null, the name stays unchanged. Any other country stores just the country
                    // name.
                    if (address.getCountryName().equals("United States")) {
                        String postalCode = address.getPostalCode();
                        String addressLine = address.getAddressLine(1);
                        if (addressLine != null) {
                            mLocationName = postalCode != null ? addressLine.replace(postalCode, "") : addressLine;
                        }
                    } else
                        mLocationName = address.getCountryName();
                }
            } catch (IOException e) {
                // An IOException, such as an unreachable geocoding service, is printed, and the
                // name is left as it was.
                e.printStackTrace();
            }
        }
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public void setPrivacy(UserPrivacy privacy) {
        this.mPrivacy = privacy;
    }

    public void setTextLock(String textLock) {
        this.mTextLock = textLock;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    @Override
    public String toString() {
        // Prints key=value pairs in a fixed order, with null fields shown as "null", e.g.
        // "{zid=123,firstName=Ana,lastName=null,...}". Phone comes before username and the
        // location name is omitted.
        StringBuffer buf = new StringBuffer();
        buf.append('{');
        buf.append(Profiles$Profile$ProfileField.Zid.getKey()).append('=').append(mZid).append(',');
        buf.append(Profiles$Profile$ProfileField.FirstName.getKey()).append('=').append(mFirstName).append(',');
        buf.append(Profiles$Profile$ProfileField.LastName.getKey()).append('=').append(mLastName).append(',');
        buf.append(Profiles$Profile$ProfileField.Privacy.getKey()).append('=').append(mPrivacy).append(',');
        buf.append(Profiles$Profile$ProfileField.LastUpdate.getKey()).append('=').append(mLastUpdate).append(',');
        buf.append(Profiles$Profile$ProfileField.Image.getKey()).append('=').append(mImage).append(',');
        buf.append(Profiles$Profile$ProfileField.ImageId.getKey()).append('=').append(mImageId).append(',');
        buf.append(Profiles$Profile$ProfileField.Location.getKey()).append('=').append(mLocation).append(',');
        buf.append(Profiles$Profile$ProfileField.Gender.getKey()).append('=').append(mGender).append(',');
        buf.append(Profiles$Profile$ProfileField.Birthday.getKey()).append('=').append(mBirthday).append(',');
        buf.append(Profiles$Profile$ProfileField.ImageLock.getKey()).append('=').append(mImageLock).append(',');
        buf.append(Profiles$Profile$ProfileField.TextLock.getKey()).append('=').append(mTextLock).append(',');
        buf.append(Profiles$Profile$ProfileField.Phone.getKey()).append('=').append(mPhone).append(',');
        buf.append(Profiles$Profile$ProfileField.UserName.getKey()).append('=').append(mUserName);

        buf.append('}');

        return buf.toString();
    }
}

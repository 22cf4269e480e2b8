package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for individual friend data.
 */
public class Friend {
    /** Log tag */
    private static final String TAG = "Friend";
    
    /* keys for the JSON format */
	private static final String KEY_ZID = "zid";
	/**
	 * These keys define the JSON form written by toString and read back by the Friend(JSONObject)
	 * constructor, so the two must stay in step.
	 */
	private static final String KEY_SNUID = "snUid";
	private static final String KEY_NAME = "name";
	private static final String KEY_PARAMS = "params";
	
    /** The Zid is a system user ID, unique to each user that plays a game within the network. */
    public String mZid = null;

    /** SNUID - Social Network Unique ID of the user. */
	public String mSNUID = null;

	/** user name */
	public String mUserName = null;
	
	/** first name */
	public String mFirstName = null;
	
	/** last_name */
	public String mLastName = null;
	
	/** name */
	public String mName = null;
	
	/** pictureUrl */
	public String mPictureUrl = null;

	/** Selection state */
	public boolean mIsSelected = false;
	
	/** Complete dataset */
    public JSONObject mParams = null;
    
    //timestamp
    public static final String KEY_TIMESTAMP = "timestamp";

    //picture url
    public static final String KEY_PICUTRE_URL = "pictureUrl";

    /**
     * Constructs Friend object
     * @param zid The zid for the user
     */
    public Friend(String zid) {
        mZid = zid;
    }

    /**
     * Constructs Friend object
     * @param zid The zid for the user
     * @param snUid The snUid for the user
     */
    public Friend( String zid, String snUid )
    {
    	mZid = zid;
    	mSNUID = snUid;
    }
    
    /**
     * Constructs Friend object
     * @param zid The zid for the user
     * @param snUid The snUid for the user
     * @param userName The user name
     * @param firstName The first name
     * @param lastName The last name 
     * @param pictureUrl The url for the users profile picture
     * @param params Any addional params
     */
    public Friend(String zid, String snUid, String userName, String firstName, String lastName, String pictureUrl, JSONObject params) {
        mZid = zid;
        mSNUID = snUid;
        mUserName = userName;
        mFirstName = firstName;
        mLastName = lastName;
        mPictureUrl = pictureUrl;
        // Null parts are rendered as the text "null", so a missing last name gives "First null".
        mName = firstName + " " + lastName;
        mParams = params;
    }

    public Friend(String zid, String snUid, String name, JSONObject params) 
    {
        mZid = zid;
        try {
	        if ( snUid == null ) {
	        	// With no snUid given, the id comes from params "uid"; a null params throws a
	        	// NullPointerException, which the JSONException handler below does not catch.
	        	mSNUID = params.getString("uid");
	        } else {
	        	mSNUID = snUid;
	        }
	        // Picture lookup tries a flat "pic_square" first, then the nested picture.data.url
	        // shape.
	        if (params.has( "pic_square" )) {
	        	mPictureUrl = params.getString( "pic_square" );
	        } 
	        else {
	        	mPictureUrl = params.getJSONObject("picture").getJSONObject("data").getString("url");
	        }
        } catch ( JSONException e ) {
            // On a JSONException, fields that were not yet set stay null, while the name and
            // params below are still assigned.
            e.printStackTrace();
        }
        mName = name;
        mParams = params;
    }

    public Friend(JSONObject data) {
        // optString returns an empty string, not null, for missing keys, which is why toString
        // checks with isEmpty.
        mZid = data.optString(KEY_ZID);
        mSNUID = data.optString(KEY_SNUID);
        mName = data.optString(KEY_NAME);
        mParams = data.optJSONObject(KEY_PARAMS);
    }

    /**
     * @return mFirstName
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * @return mLastName
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * @return mName
     */
    public String getName() {
        return mName;
    }

    /**
     * @return mPictureUrl
     */
    public String getPictureUrl() {
        return mPictureUrl;
    }

    /**
     * @return mUserName
     */
    public String getUserName() {
        return mUserName;
    }
    
    /**
     * Determines if a parameter exists
     * @param name The name of the param to look for
     * @return True if the param exists
     */
    public boolean hasParameter( String name )
    {
    	boolean hasParam = false;
    	try 
    	{
			if ( mParams != null)
			{
				// getString throws JSONException for a missing key; that is logged and treated as
				// absent. Empty values also count as absent.
				String value = mParams.getString( name );
				if ( !TextUtils.isEmpty( value ) )
				{
					hasParam = true;
				}
			}
		} 
    	catch (JSONException e) 
		{
			Log.e( TAG, e.getMessage() );
		}
    	
    	return hasParam;
    }
    
    /**
     * Determines if the user has a timestamp
     * @return True if the user has a timestamp
     */
    public boolean hasTimeStamp()
    {
    	return hasParameter( KEY_TIMESTAMP );
    }
    
    /**
     * Determines if the user has a picture
     * @return True if the use raccount contains a picture
     */
    public boolean hasPicture()
	{
    	// Checks params, not mPictureUrl, so a picture set through the constructors or
    	// setPictureUrl is not detected here.
    	return hasParameter( KEY_PICUTRE_URL );
	}

    /**
     * @param firstName the first name
     */
    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    /**
     * @param lastName the last name
     */
    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    /**
     * @param name the name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @param pictureUrl the picture url
     */
    public void setPictureUrl(String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    /**
     * @param userName the user name
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * @return JSON string
     */
    public String toString() {
        String result = null;
        try {
            JSONObject obj = new JSONObject();
            // Empty fields are left out, so the round trip through Friend(JSONObject) turns them
            // back into empty strings.
            if (!TextUtils.isEmpty(mZid)) {
                obj.put(KEY_ZID, mZid);
            }
            if (!TextUtils.isEmpty(mSNUID)) {
                obj.put(KEY_SNUID, mSNUID);
            }
            if (!TextUtils.isEmpty(mName)) {
                obj.put(KEY_NAME, mName);
            }
            if (mParams != null) {
                obj.put(KEY_PARAMS, mParams);
            }

            result = obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Null only if the JSON building threw an exception.
        return result;
    }
}

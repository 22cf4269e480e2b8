package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

public class ClientIdUtil {
	
	/** The name of the SharedPreferences file used to cache the client id */ 
	public static final String BACKUP_PERFERENCES_FILE_NAME = "clientid_preferences";
	
	/**
	 * Phone default, returned when nothing has been stored and the screen size is neither large
	 * nor xlarge.
	 */
	private final static String CLIENT_ID = "3";
	private final static String TABLET_CLIENT_ID = "13";
	private static final String CLIENT_ID_KEY = "uuid";
	private static final String TAG = ClientIdUtil.class.getSimpleName();
	
	/**
	 * Cached client id for the lifetime of the process
	 */
	private static String mClientId = null;
	
	/**
	 * Provides easy access to the client id
	 * @param context The context used to restore the client id from shared prefs if this is the first time getClientId is called 
	 * @return The client id
	 */
	public static String getClientId( Context context )
	{
		//check if we have already looked up the clientId
		if ( mClientId == null )
		{
			//check if we have stored clientId in shared prefs
			mClientId = restore( context );
			
			//if we don't have a clientId stored in shared prefs, 
			//start with the default clientId
			if ( mClientId == null )
			{
				//first check to see if we have a tablet or phone
				if ( isTablet( context ) )
				{
					// A tablet default is only chosen on the first lookup in a process; the result
					// is cached and never re-evaluated, even after a configuration change.
					mClientId = TABLET_CLIENT_ID;
				}
				else
				{
					mClientId = CLIENT_ID;
				}
			}
			
		} // end if check mClientId is null 
		
		// A value saved earlier through setClientId always wins over the device-based default.
		Log.d( TAG, "getClientId " + mClientId);
		return mClientId;
	}
	
	/**
	 * Checks the Resource's ScreenLayout to determine if the
	 * device is a tablet.
	 * @param context The context for getting the resources
	 * @return True if the device is a tablet
	 */
	public static boolean isTablet(Context context) {
	    // screenLayout packs several fields; masking with SCREENLAYOUT_SIZE_MASK isolates the size
	    // bits so other flags do not break the comparison.
	    boolean xLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    // Both large and xlarge screens count as tablets; small and normal do not.
	    return (xLarge || large);
	} 
	
	private static String restore( Context context )
	{
		String clientId;
		
		//Restore preferences
		SharedPreferences settings = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, 0);

		// Null means nothing was ever stored, which makes getClientId fall back to the device
		// default.
		clientId = settings.getString(CLIENT_ID_KEY, null);

		Log.d(TAG, "Retrieving key: " + CLIENT_ID_KEY + " with value: " + clientId);
		
		return clientId;
	}
	
	/** 
	 * Backs up the clientId so needs only to be looked up once
	 * @param context A reference to the current activity's context
	 * @param id The client id to store
	 */
	public static void setClientId( Context context, String id )
	{
		//backup the client id in shared preferences
		SharedPreferences settings = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();

	    //stash the uuid
	    editor.putString(CLIENT_ID_KEY, id);

	    // The write is handed to SharedPreferencesCompat.apply rather than committed inline, so a
	    // restore that runs right after this may not see it on disk; the in-memory cache below
	    // covers the current process.
	    SharedPreferencesCompat.apply(editor);
	    
	    Log.d(TAG, "Backing up locally in shared preferences: " + CLIENT_ID_KEY + " value: " + id);
	    
	    //remember this client id
	    mClientId = id;
	    
	}
}

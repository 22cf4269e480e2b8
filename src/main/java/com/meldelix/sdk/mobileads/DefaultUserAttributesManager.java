package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;
import java.util.Set;

class DefaultUserAttributesManager implements UserAttributesManager {

    private static final String LOG_TAG = DefaultUserAttributesManager.class.getSimpleName();
    
    private static final String USER_ATTR_VALUE_TRUE  = "true";
    private static final String USER_ATTR_VALUE_FALSE = "false";
    /**
     * This server value means delete the local key, not store the string.
     */
    private static final String USER_ATTR_VALUE_UNSET = "zade_unset";
    
    private final HandlerThread mHandlerThread;
    private final AdConfiguration mConfig;
    private final AdRemoteService mRemoteService;
    private UserAttributesSyncHandler mSyncHandler;
    private SharedPreferences mPrefs = null;
    
    public DefaultUserAttributesManager( AdRemoteService remoteService,
            HandlerThread handlerThread, AdConfiguration config )
    {
        mRemoteService = remoteService;
        mHandlerThread = handlerThread;
        mConfig = config;
    }

    /**
     * Clean up used resources.
     */
    @Override
    public void destroy() {
        mPrefs = null;
        // mSyncHandler is only made in start().
        if (mSyncHandler != null) {
            mSyncHandler.shutdown();
        }
    }

    /**
     * Fetch all available attributes.
     */
    @Override
    public void fetch() {
        // A fetch type of 0 means all attributes, as the doc above states.
        fetch( 0 );
    }

    /**
     * Fetch available attributes.
     *
     * @param fetchType specifies which attributes to fetch.
     */
    void fetch( int fetchType )
    {
        if ( mPrefs != null )
        {
            // The names of all locally stored attributes are passed
            // along with the fetch.
            Set<String> keys = mPrefs.getAll().keySet();

            mSyncHandler.fetch( keys, fetchType );
        }
        else if ( AdLog.isEnabled() )
        {
            AdLog.e( LOG_TAG, "shared prefs not initialized (forgot to call start?)" );
        }
    }

    /**
     * Return the specified attribute by name.
     */
    @Override
    public Boolean getBoolean( String name ) {
        // Null means never set. A stored string value under this name also yields null.
        Object value = (mPrefs != null) ? mPrefs.getAll().get( name ) : null;
        return (value instanceof Boolean) ? (Boolean) value : null;
    }

    @Override
    public void pause()
    {
      // This must follow start(). mSyncHandler is null before then.
      mSyncHandler.pause();
    }
    
    @Override
    public void resume()
    {
      mSyncHandler.resume();
    }
    
    /**
     * Set the specified attribute by name (post to server).
     *
     * @param name specifies the name of the attribute to set.
     * @param enabled the value to set.
     */
    @Override
    public void set( String name, boolean enabled ) {
        
        // Optimistically update the local value.
        setLocal( name, enabled );
        
        String enabled_value = enabled ? USER_ATTR_VALUE_TRUE :
            USER_ATTR_VALUE_FALSE;
        
        mSyncHandler.set( name, enabled_value );
    }

    /** {@inheritDoc} */
    @Override
    public void setAdsDelegate( AdsDelegate ads_delegate ) {
        // no callback support
    }

    // This is used to persist values received from the server. It allows us to
    // set the value in shared prefs and use commit() instead of apply() to
    // have a blocking call.
    //
    // @param map of name-value pairs of the attributes retrieved from server.
    @Override
    public void setLocal( Map<String,String> map )
    {
        if ( mPrefs != null )
        {
            SharedPreferences.Editor editor = mPrefs.edit();

            for ( Map.Entry<String, String> e : map.entrySet() )
            {
                String value = e.getValue();

                // A null map value would throw here. Comparison is case-sensitive, so "True" is
                // stored as a string.
                if ( value.equals( USER_ATTR_VALUE_TRUE ) ) {
                    editor.putBoolean( e.getKey(), true );
                } else if ( value.equals( USER_ATTR_VALUE_FALSE ) ) {
                    editor.putBoolean( e.getKey(), false );
                } else if ( value.equals( USER_ATTR_VALUE_UNSET ) ) {
                    editor.remove( e.getKey() );
                } else { // any other value is stored as a string
                    editor.putString( e.getKey(), value );
                }
            }

            // commit() blocks until written, so later reads see the server values.
            editor.commit();
        }
    }
    
    // This is used to optimistically set the subscription
    // value locally before it's sent to the server for an update.
    //
    // @param name specifies the name of the subscription.
    // @param enabled whether or not this value should be persisted.
    @Override
    public void setLocal( String name, boolean enabled )
    {
        if ( mPrefs != null )
        {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Unlike the map overload, this never removes a key. It always stores a boolean.
            editor.putBoolean( name, enabled );
            editor.commit();
        }
    }
    
    @Override
    public void start( Context applicationContext, AdsDelegate ads_delegate,
            ClientConfigOptions client_config_options )
    {
        // The handler must exist before fetch below, which calls into it.
        mSyncHandler = new UserAttributesSyncHandler( this,
                mRemoteService, mHandlerThread.getLooper() );
        
        mSyncHandler.setPeriodicSyncInterval(
                mConfig.getUserAttributesSyncInterval() );
        // The prefs file is named after the class, so every instance shares the same file.
        mPrefs = applicationContext.getSharedPreferences(
                getClass().getSimpleName(),
                Context.MODE_PRIVATE);
        // This initial fetch uses type 3, and it only runs because mPrefs was just set.
        fetch( 3 );
    }
}

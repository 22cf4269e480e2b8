package com.meldelix.sdk.push.c2dm;

import com.meldelix.core.util.Log;

/**
 * Selects the push transport once per process, when the class is first loaded.
 */
public class C2DMConstants
{
    // Extra holding the application pending intent
    public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    
    // The extra for passing in the sender used to send the message (required for registration)
    public static final String EXTRA_SENDER = "sender";
    
    private static final String TAG = C2DMConstants.class.getSimpleName();
    
    private static Transport ACTIVE_TRANSPORT = Transport.GCM;
    
    static
    {
        // Play it safe, default to GCM
        ACTIVE_TRANSPORT = Transport.GCM;
        
        // Test if the Amazon messaging class is available to detect whether
        // ADM should be used instead of GCM.
        try
        {
            // ADM is chosen whenever this class can be loaded; otherwise the transport stays GCM.
            Class.forName("com.amazon.device.messaging.ADM");
            ACTIVE_TRANSPORT = Transport.ADM;
            Log.i(TAG, "ADM is supported");
        }
        catch (ClassNotFoundException e)
        {
            // Default to GCM
            ACTIVE_TRANSPORT = Transport.GCM;
        }
    }
    
    public static Transport getActiveTransport()
    {
        // Either Google Cloud Messaging or Amazon Device Messaging depending on the platform
        return ACTIVE_TRANSPORT;
    }

    /**
     * Each transport holds its name and the intent actions used for register, unregister,
     * registration response and message receipt.
     */
    public enum Transport
    {
        GCM("gcm", "com.google.android.c2dm.intent.REGISTER", "com.google.android.c2dm.intent.UNREGISTER", "com.google.android.c2dm.intent.REGISTRATION", "com.google.android.c2dm.intent.RECEIVE"),
        ADM("adm", "com.amazon.device.messaging.intent.REGISTER", "com.amazon.device.messaging.intent.UNREGISTER", "com.amazon.device.messaging.intent.REGISTRATION", "com.amazon.device.messaging.intent.RECEIVE");

        private final String mName;
        
        private final String mRequestRegistrationIntent;
        private final String mRequestUnregistrationIntent;
        private final String mRegistrationResponseIntent;
        private final String mMessageReceivedIntent;

        private Transport(String name, String requestRegistrationIntent, String requestUnregistrationIntent, String registrationResponseIntent, String messageReceivedIntent)
        {
            mName = name;
            
            mRequestRegistrationIntent = requestRegistrationIntent;
            mRequestUnregistrationIntent = requestUnregistrationIntent;
            mRegistrationResponseIntent = registrationResponseIntent;
            mMessageReceivedIntent = messageReceivedIntent;
        }
        
        public String getMessageReceivedIntent()
        {
            return mMessageReceivedIntent;
        }

        public String getName()
        {
            return mName;
        }

        public String getRegistrationResponseIntent()
        {
            return mRegistrationResponseIntent;
        }
        
        public String getRequestRegistrationIntent()
        {
            return mRequestRegistrationIntent;
        }

        public String getRequestUnregistrationIntent()
        {
            return mRequestUnregistrationIntent;
        }
    }
}

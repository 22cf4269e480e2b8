package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serializer for third party targeting
 * This class is used to get a ThirdPartyTargeting object from JSON object.
 * It will iterate through a @Map to find the right serializer for a targeting
 * SDKs who want to use this needs to provide their serializer's full class 
 * name, which needs to implement ThirdPartyTargetingItemSerializer and an
 * unique key.
 * 
 */

public class ThirdPartyTargetingSerializer {

    final static String ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX = "Failed to get json value for key ";
    final static String ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX = "Failed to get targeting item for key ";
    
    final static String LOG_TAG = ThirdPartyTargetingSerializer.class.getSimpleName();
    
    /**
     * Default map
     * Here is the place that SDKs needs to put in their keys and full class names
     * in order to let this serializer to work
     */
    private static final Map<String, String> defaultMap = new HashMap<String, String>() {
        {
            put("mopub", "com.meldelix.sdk.mobileads.mopubintegration.MoPubTargetingItemSerializer");
            // keys and full class name for other third party SDKs should be put here
        }
    };

    private Map<String, String> mMap;

    /**
     * Creates a new instance with the default map
     */
    public ThirdPartyTargetingSerializer() {
        this(ThirdPartyTargetingSerializer.defaultMap);
    }

    /**
     * Creates a new instance with a specified map
     * 
     * @param map
     *            the map that used to identify the targeting item serializer
     */
    ThirdPartyTargetingSerializer(Map<String, String> map) {
        mMap = map;
    }

    /**
     * Instantiates targeting for the SDKs targeting item serializer
     * 
     * @param key
     *            the key used to identify the serializers
     * @param json
     *            the JSONObject that contains the third party targeting information
     * @return the ThirdPartyTargetingItem associated with the key
     */
    private ThirdPartyTargetingItem getItem(String key, JSONObject json) {
        ThirdPartyTargetingItem targeting = null;

        
        // A key with no registered class name yields null, and fromJSON logs it as a failed item
        // instead of throwing.
        String itemSerializerClassName  = mMap.get(key);
        
        if (itemSerializerClassName == null) {
            // no serializer available
        } else {
            // The serializer class is loaded by name at run time, so an integration jar that is
            // absent only turns off its key. A new instance is built on every call, so serializers
            // need a public no-argument constructor.
            Class<?> itemSerializerClass = ReflectionClass.load(itemSerializerClassName);
            ReflectionConstructor initMethod = new ReflectionConstructor(itemSerializerClass);
            Object targetingItemSerializerObj = initMethod.invoke();
            
            // The instanceof check also rejects null, and it guards against a mapped class that
            // does not implement ThirdPartyTargetingItemSerializer. Such a class gives null rather
            // than a ClassCastException.
            if (targetingItemSerializerObj != null 
                    && targetingItemSerializerObj instanceof ThirdPartyTargetingItemSerializer) {
                targeting = ((ThirdPartyTargetingItemSerializer)targetingItemSerializerObj).fromJSON(json);
            }
        }
        
        return targeting;
    }

    /**
     * Creates a new ThirdPartyTargeting from a given JSONObject
     * 
     * @param json
     *            the JSONObject that contains the ThirdPartyTargeting information
     * @return a ThirdPartyTargeting object holding every available
     *         ThirdPartyTargetingItem, or null if json is null.
     */
    public ThirdPartyTargeting fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }

        ThirdPartyTargeting targeting = new ThirdPartyTargeting();

        // Every key is tried on its own, so one bad entry is logged and skipped without dropping
        // the others. An empty JSON object gives an empty, non-null ThirdPartyTargeting.
        Iterator<?> it = json.keys();
        while (it.hasNext()) {
            String key = (String) (it.next());
            // optJSONObject returns null for a missing key or for a value that is not an object,
            // such as a string or an array. Either case is logged and skipped.
            JSONObject jsonValue = json.optJSONObject(key);
            if (jsonValue == null) {
                AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX + key);
            } else {
                ThirdPartyTargetingItem newTarget = getItem(key, jsonValue);
                if (newTarget == null) {
                    AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX + key);
                } else {
                    targeting.add(key, newTarget);
                }
            }
        }

        return targeting;
    }
}

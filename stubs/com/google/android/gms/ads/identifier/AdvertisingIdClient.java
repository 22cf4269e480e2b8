package com.google.android.gms.ads.identifier;

import android.content.Context;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (a device service, not rebuilt). The ads
 * SDK reaches it by reflection only. This machine has no advertising id: the id is null and ad
 * tracking is limited, so the SDK sends the ANDROID_ID instead.
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        // Fixed null id and limited tracking, unlike Play services.
        return new Info(null, true);
    }

    /** The advertising id and the user's limit-ad-tracking choice. */
    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}

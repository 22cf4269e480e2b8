/*
 * Builds a JSON string telling the ad which device features it may use. Each constructor probes
 * the capabilities through the static supports methods once and caches the result, so getJson
 * always returns the same string. The caller can set the flag for the request dialog and suppress
 * SMS. MRAIDWebView sends this string to the ad as a change event after the page finishes loading.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

@SuppressWarnings("deprecation")
public class MRAIDSupportedFeatures
{
    interface MRAIDSupportedFeaturesJsonKey
    {
        String SupportedFeatures = "supportedFeatures";       
        String Sms = "sms";
        String Tel = "tel";
        String Calendar = "calendar";
        String StorePicture = "storePicture";
        String InlineVideo = "inlineVideo";
        String Facebook = "FacebookSDK";
    }

    /**
     * The constructor calls this once, with each argument becoming one boolean under the nested
     * object. For example, sms true and all others false yields sms true and the other five keys
     * false.
     */
    final static String getJson(boolean sms, boolean tel, boolean calendar, boolean storePicture, boolean inlineVideo, boolean facebookSDk)
    {
        // {
        //     "supportedFeatures" : {
        //         "sms" : true,
        //         "tel": true,
        //         "calendar" :  true,
        //         "storePicture" :  true,
        //         "inlineVideo" :  true,
        //         "FacebookSDK" : true
        //     }
        // }
        JSONObjectBuilder features = new JSONObjectBuilder();
        features.put(MRAIDSupportedFeaturesJsonKey.Sms, sms);
        features.put(MRAIDSupportedFeaturesJsonKey.Tel, tel);
        features.put(MRAIDSupportedFeaturesJsonKey.Calendar, calendar);
        features.put(MRAIDSupportedFeaturesJsonKey.StorePicture, storePicture);
        features.put(MRAIDSupportedFeaturesJsonKey.InlineVideo, inlineVideo);
        features.put(MRAIDSupportedFeaturesJsonKey.Facebook, facebookSDk);
        
        JSONObjectBuilder json = new JSONObjectBuilder();
        // The six flags are wrapped under a single outer key so that the ad receives one change
        // event holding all of them.
        json.put(MRAIDSupportedFeaturesJsonKey.SupportedFeatures, features.getJSONObject());
        
        return json.toString();  
    }
    
    public static boolean supportsCalendarEvent(Context context)
    {
        // TODO Check Calendar App.
        return false;
    }

    public static boolean supportsInlineVideo()
    {
        // Inline video is only reported from API level 14 (Android 4.0) on.
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean supportsSms(Context context)
    {
        // Treats SMS as available exactly when the device reports telephony hardware, so a device
        // without telephony reports false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean supportsStorePicture(Context context)
    {
        return false;
    }

    public static boolean supportsTel(Context context)
    {
        // TODO Support ACTION_DIAL or ACTION_CALL.
        return false;
    }

    /**
     * Fixed at construction, so capability changes after that are not reflected.
     */
    private final String mJson;

    /**
     * Uses the defaults: the request-dialog flag is off and SMS is probed normally.
     */
    public MRAIDSupportedFeatures(Context context)
    {
        this(context, false, false);
    }

    public MRAIDSupportedFeatures(Context context, boolean supportsFacebook)
    {
        this(context, supportsFacebook, false);
    }

    public MRAIDSupportedFeatures(Context context, boolean supportsFacebook, boolean disableSms)
    {
        // When disableSms is true the package manager is not queried at all.
        boolean enableSms = disableSms ? false : supportsSms(context);
        boolean enableTel = supportsTel(context);
        boolean enableCalendar = supportsCalendarEvent(context);
        boolean enableStorePicture = supportsStorePicture(context);
        boolean enableInlineVideo = supportsInlineVideo();

        this.mJson = getJson(enableSms, enableTel, enableCalendar, enableStorePicture, enableInlineVideo, supportsFacebook);
    }

    public String getJson()
    {
        return this.mJson;
    }
}

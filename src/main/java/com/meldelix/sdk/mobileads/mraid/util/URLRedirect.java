/*
 * Opens a URL string by handing it to Android as an ACTION_VIEW intent, after lower-casing the
 * scheme before the first colon. open reports whether the intent was started, and never throws.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class URLRedirect {
    private static final String LOG_TAG = URLRedirect.class.getSimpleName();
    private String mURL;

    public URLRedirect(String url) {
        mURL = url;
    }

    public boolean open(Context context) {
        boolean success = false;

        try {
            if (!TextUtils.isEmpty(mURL)) {

                int colonIndex = mURL.indexOf(":");

                // Lower-case the protocol part of the URL before handing it to Android.
                if (colonIndex > 0) {
                    mURL = mURL.substring(0, colonIndex).toLowerCase(Locale.US) + mURL.substring(colonIndex);
                }

                // Pass the url to Android, which will handle the response.
                Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
                // Starting an activity from a Context that is not an Activity requires this flag.
                redirectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                redirectIntent.setData(Uri.parse(mURL));
                context.startActivity(redirectIntent);
                success = true;
            }
        }
        catch (Exception e) {
            // Any failure, including no activity able to handle the URI, is logged and leaves
            // success false.
            Log.e(LOG_TAG, "Error opening URL: " + mURL, e);
        }

        return success;
    }
}

package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;

/**
 * Static helpers that open apps and URLs from ad content.
 */
public class IntentHelper
{
    private static final String LOG_TAG = IntentHelper.class.getSimpleName();

    /**
     * Attempts to launch an application using the package name
     * 
     * @param packageName
     *            The package name of the bundle to launch
     */
    public static void launchApplication(final Context context, final String packageName)
    {
        // Launch failures are swallowed and only logged. This includes a package with no launch
        // intent, where startActivity receives null.
        try
        {
            if (!TextUtils.isEmpty(packageName))
            {
                final PackageManager packageManager = context.getPackageManager();
                final Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                context.startActivity(launchIntent);
            }
        }
        catch (final Exception e)
        {
            if (AdLog.isEnabled())
            {
                AdLog.e(LOG_TAG, "could not launch app with package name: " + packageName);
            }
        }
    }

    /**
     * Attempts to launch a URL in a web browser
     * 
     * @param url
     *            The url to open
     * @return True if the URL was successfully launched
     */
    public static boolean launchBrowser(final Context context, final String url)
    {
        // Delegates entirely to URLRedirect and returns its result.
        return (new URLRedirect(url)).open(context);
    }
}

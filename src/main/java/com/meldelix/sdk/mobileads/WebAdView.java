package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/**
 * A WebView configured for displaying ads.
 */
@SuppressLint("SetJavaScriptEnabled")
class WebAdView extends WebView
{
	/**
	 * The context used to construct.
	 * @param context The activity context.
	 */
	WebAdView(Context context)
	{
		super(context);
		// An opaque black background is painted until the ad content draws over it.
		setBackgroundColor(0xFF000000);
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);

		//Disable file and content access.
		if (Build.VERSION.SDK_INT >= 16)
			getSettings().setAllowFileAccess(false);
		// Content access can only be turned off from API 11 and file access from API 16; on older
		// releases the WebView keeps its defaults.
		if (Build.VERSION.SDK_INT >= 11)
			getSettings().setAllowContentAccess(false);
		if (Build.VERSION.SDK_INT >= 16)
		{
			getSettings().setAllowFileAccessFromFileURLs(false);
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		//Allow all WebViews to be debugged from Chrome on the desktop in debuggable builds.
		if (Build.VERSION.SDK_INT >= 19
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			WebView.setWebContentsDebuggingEnabled(true);

		//Enable Dom Storage and set the file path (The file is in a webview sub directory).
		webSettings.setDomStorageEnabled(true);
		// DOM storage data goes under the app's private files directory, in a "webview"
		// subdirectory.
		File databaseLocation = new File(context.getFilesDir(), "webview");
		webSettings.setDatabasePath(databaseLocation.getAbsolutePath());

		// The autoplay setting only exists from API 17, so the call sits in a separate method
		// marked for that level.
		if (Build.VERSION.SDK_INT >= 17)
			enableMediaAutoplay(webSettings);
	}

	@TargetApi(17)
	private void enableMediaAutoplay(WebSettings webSettings)
	{
		// Lets ad media start playing without a tap from the user.
		webSettings.setMediaPlaybackRequiresUserGesture(false);
	}

	/**
	 * Loads HTML content.
	 * @param baseURL The base url to load for the content.
	 * @param htmlData The HTML content.
	 */
	void loadHTMLData(String baseURL, String htmlData)
	{
		loadDataWithBaseURL(baseURL, htmlData, "text/html", "UTF-8", null);
	}

	/**
	 * Allows enabling/disabling scrolling of the webview.
	 * @param allowScrolling When true WebView will be able to scroll.
	 */
	@SuppressWarnings("deprecation")
	void setScrollingEnabled(boolean allowScrolling)
	{
		getSettings().setSupportZoom(allowScrolling);
		setHorizontalScrollBarEnabled(allowScrolling);
		setVerticalScrollBarEnabled(allowScrolling);
		if (allowScrolling)
		{
			// Removing the listener lets move events reach the WebView again.
			setOnTouchListener(null);
		}
		else
		{
			setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					// Consuming only ACTION_MOVE stops scrolling and dragging, while down and up
					// events still reach the page, so taps and clicks keep working.
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});
		}
	}
}

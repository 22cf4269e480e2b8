/*
 * Fires one or more tracking URLs as HTTP GET requests off the caller's thread. The constructors
 * store a private copy of the URLs and a log tag; requestUrls queues a single task on the shared
 * thread pool that requests each URL in list order. Each request uses a new client with timeouts
 * from the SDK build settings, and the response is ignored. Any failure is logged and passed to
 * ExceptionTracker, and the loop moves on to the next URL.
 */
package com.meldelix.sdk.mobileads.util;

import android.os.Build;

import com.meldelix.sdk.mobileads.BuildSettingsManager;
import com.meldelix.sdk.mobileads.MadSdk;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * TrackingUrlList
 * ------------------
 * Use this class to fire tracking URLs
 * 
 */
public class TrackingUrlList {
	final List<String> mUrls;
	final String mLogTag;
	
	public TrackingUrlList(String url, String logTag) {
		super();
		mUrls = new ArrayList<String>(1);
		mUrls.add(url);
		mLogTag = logTag;
	}

	public TrackingUrlList(List<String> urls, String logTag) {
		super();
		// Copying means later changes to the caller's list do not affect which URLs are fired.
		mUrls = new ArrayList<String>(urls);
		mLogTag = logTag;
	}

	private static void disableConnectionReuseIfNecessary() {
	    // Disable HTTP keep-alive on pre-Froyo devices.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        // This system property is process-wide, so it also affects other HTTP connections made
	        // through the platform's URL stack.
	        System.setProperty("http.keepAlive", "false");
	    }
	}

	public void requestUrls() {
		disableConnectionReuseIfNecessary();
		Executor executor = ServiceThreadPoolExecutor.getSharedThreadPool();
		executor.execute(new Runnable(){

			@Override
			public void run() {
				for(String url : mUrls) {
					if (AdLog.isEnabled()) {
						AdLog.v(mLogTag, "Requesting tracking URL  " + url);
					}

					// Settings are read again for each URL, so timeout changes apply from the next
					// request.
					BuildSettingsManager manager = MadSdk.getBuildSettingsManager();
					try {
						HttpGet request = new HttpGet(url);
						DefaultHttpClient client = new DefaultHttpClient();
						// Settings are in seconds and the client expects milliseconds; SO_TIMEOUT
						// bounds waits for data, CONNECTION_TIMEOUT bounds connection setup.
						client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, manager.getTrackingUrlConnectTimeoutSeconds() * 1000);
						client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, manager.getTrackingUrlPingTimeoutSeconds() * 1000);
						client.execute(request);
					} catch (ClientProtocolException e) {
						ExceptionTracker.trackException(e);
						if (AdLog.isEnabled()) {
							AdLog.e(mLogTag, "IO Exception Requesting tracking URL " + url );
						}
					} catch (IOException e) {
						ExceptionTracker.trackException(e);
						if (AdLog.isEnabled()) {
							AdLog.e(mLogTag, "IO Exception Requesting tracking URL " + url );
						}
					} catch(Exception e1) {
						ExceptionTracker.trackException(e1);
						if (AdLog.isEnabled()) {
							AdLog.e(mLogTag, "Exception Requesting tracking URL " + url );
						}
					}
				}
			}
			
		});
	}
	

}

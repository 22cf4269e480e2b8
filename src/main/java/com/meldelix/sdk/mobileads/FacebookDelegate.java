package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;

import java.util.Map;

/**
 * SDK consumers should implement this interface for handling Facebook specific calls that are executed
 * via the SDK.
 */
public interface FacebookDelegate
{
	/**
	 * Show the request dialog and pass back the result to the specified callback.
	 * @param parameters Parameters for the request dialog.
	 * @param callback Callback for notifying the result of this dialog request
	 */
	public void showRequestDialog(Context context, Map<String,String> parameters, MRAIDDelegate.FacebookRequestDialogCallback callback);
}

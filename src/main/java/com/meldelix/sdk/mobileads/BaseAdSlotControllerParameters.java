/*
 * Plain holder of the public, mutable inputs for a slot controller; every field starts null and is
 * assigned directly by the caller, with no checks here.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.HashMap;

/**
 * A container for the input parameters of a BaseAdSlotController subclass.
 */
public abstract class BaseAdSlotControllerParameters {
	public AdConfiguration mConfiguration = null;
	public String mSlotName = null;
	public LineItem.AdSlotType mSlotType = null;
	public HashMap<String, AdService> mAdServiceMap = null;
	public String mAppId = null;
	public AdReportService mReportService = null;
	public AdRemoteService mRemoteService = null;
}

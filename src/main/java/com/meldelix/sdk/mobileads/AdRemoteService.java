package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is an interface to a remote AdEngine.
 */
public interface AdRemoteService extends AdService {

	/**
     * Add a (name, value) pair to the global context in the ad request.
     *
     * @param name parameter name
     * @param value parameter value
     */
    public void addGlobalContextParameter(String name, AdTargetingValue value);

	/**
     * Allows simple get and set of attributes of conditional
     * targeting context for use in determining which ad to show.
     *
     *@param attributes keys to get values for
     *@param listener to get attribute values
     */
	public void getAttributes(Set<String> attributes, GetAttributesListener listener);

	/**
	 * Credits an incentivized activity on the remote service; the result is delivered to the given
	 * listener, not returned.
	 */
	public void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener completeActivityListener);
	
    /**
     * Remove all name/value pairs from the global context in the ad request.
     */
    public void removeAllGlobalContextParameters();

    /**
     * Removes a name/value pair from the global context in the ad request.
     *
     * @param name parameter name
     */
    public void removeGlobalContextParameter(String name);

    /**
     * Send tracking events to the service.
     *
     * @param events list of events to report
     * @param listener to get success or failure
     */
    public void reportEvents(List<AdEvent> events, ReportEventsListener listener);

    /**
     * Gets list of records of ad to view
     *
     * @param slotNames names of slot for getting ad
     * @param requestId identifier for the request
     * @param targetingParams the targeting parameters of the slot
     * @param maxWaterfallLineItems the most line items to ask for in each slot's waterfall
     * @param listener will receive the response from the server
     */
    public void selectAds(List<String> slotNames, String requestId, AdTargetingParameters targetingParams, int maxWaterfallLineItems, SelectAdsListener listener);

    /**
     * Routes calls to a different adengine.
     *
     * @param override url of the adengine to route requests to
     */
    public void setAdEngineUrlOverride(String override);

    /**
     * Allows simple get and set of attributes of conditional
     * targeting context for use in determining which ad to show.
     *
     *@param attributes name/value pairs to set
     *@param listener to get completion notification
     */
    public void setAttributes(Map<String, Object> attributes, SetAttributesListener listener);

    /**
     * Proxy the reporting of events between service layers.
     *
     * @param service otherService to use for proxying.
     */
	public void setReportService(AdReportService service);
}

/*
 * Lets the app fetch a list of cross-promotion ticker ads and act on them, with load state,
 * loading, reporting and URL opening inherited from BaseXPromoController. fetch resets the
 * controller and loads. The loaded-ad override wraps each LineItem in an InternalXPromoTickerModel
 * for the delegate. launch and reportImpression cast the models they receive back to that class,
 * so only models produced here may be passed in.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoTickerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supports fetching ticker style Ads and presenting them.
 */
class XPromoTickerController extends BaseXPromoController implements XPromoTicker
{
	/**
	 * Context key that caps the number of line items. It is set only when fetch gets a positive
	 * count: fetch(5) sends max=5, while fetch(0) adds nothing.
	 */
	private static final String MAX_LINE_ITEMS = "max";

	private XPromoTickerDelegate mDelegate;
	private XPromoControllerParameters mParameters;

	public XPromoTickerController(Activity activityContext, XPromoControllerParameters parameters)
	{
		super(activityContext, parameters);

		mParameters = parameters;
	}


	@Override
	public void fetch(int numAppsAdvertised)
	{
		// only attempt the load if not already loading
		if (getLoadState() != LoadState.LOADING_AD)
		{
			reset();	

			// Override the maximum number of line items
			if (numAppsAdvertised > 0)
				mParameters.mRemoteService.addGlobalContextParameter(MAX_LINE_ITEMS, new AdTargetingValue(numAppsAdvertised));

			loadAd();
		}
	}


	@Override
	public boolean isAppInstalled(XPromoTickerModel model)
	{
		// Puts the launch URL in a one-element set; a non-empty answer from ConfigHelper means the
		// app is installed.
		return !ConfigHelper.getInstalledApplications(getActivityContext(), Collections.singleton(model.getLaunchURL())).isEmpty();
	}
	

	@Override
	public boolean isLoaded()
	{
		return getLoadState() == LoadState.AD_READY;
	}


	@Override
	public void launch(XPromoTickerModel model)
	{
		if (model != null)
		{
			String launchUrl = model.getLaunchURL();

			if (!TextUtils.isEmpty(launchUrl))
			{
				// Reports the click with the underlying LineItem, then launches the app; nothing
				// happens for a null model or an empty launch URL.
				getReportService().reportClick(((InternalXPromoTickerModel) model).getInternalAdModel(), launchUrl);

				launchApplication(launchUrl);
			}
		}
	}


	@Override
	void notifyDelegateFailedToLoadAd()
	{
		if (mDelegate != null)
			mDelegate.onFailedToLoadAd(getAdSlotName());
	}


	@Override
	void notifyDelegateLoadedAd()
	{
		AdSlotResult result = getAdResult();
		if (mDelegate != null && result != null)
		{
			// Builds a fresh list on each call, with one model per entry of result.ads in order.
			// This is skipped when there is no delegate or no result.
			List<XPromoTickerModel> models = new ArrayList<XPromoTickerModel>();

			// Create models for the ads
			for (LineItem currentAd : result.ads)
				models.add(new InternalXPromoTickerModel(currentAd));

			mDelegate.onLoadedAd(models);
		}
	}


	@Override
	public void open(XPromoTickerModel model)
	{
		if (isAppInstalled(model))
			launch(model);
		else
			redirect(model);
	}
	
	
	@Override
	public void redirect(XPromoTickerModel model)
	{
		// Opens the redirect URL with no click report.
		openURL(model.getRedirectURL());
	}


	@Override
	public void reportImpression(XPromoTickerModel model)
	{
		if (model != null)
			getReportService().reportImpression(((InternalXPromoTickerModel) model).getInternalAdModel());
	}


	@Override
	public void setDelegate(XPromoTickerDelegate delegate)
	{
		mDelegate = delegate;
	}


	/**
	 * A way to get access to internal ad model
	 * for the ticker controller.
	 */
	class InternalXPromoTickerModel extends XPromoTickerModel
	{
		public InternalXPromoTickerModel(LineItem lineItemModel)
		{
			setAdModel(lineItemModel);
		}
		
		/**
		 * Exposes the inherited ad model so launch and reportImpression can report against the
		 * LineItem.
		 */
		public LineItem getInternalAdModel()
		{
			return getAdModel();
		}
	}
}

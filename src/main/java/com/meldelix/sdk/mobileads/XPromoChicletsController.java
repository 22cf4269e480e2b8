/*
 * Lets the app fetch a list of cross-promotion chiclet ads and act on them, with load state,
 * loading, reporting and URL opening inherited from BaseXPromoController. fetch resets the
 * controller and starts a load. The loaded-ad override wraps each returned LineItem in an
 * InternalXPromoChicletModel for the delegate. launch and reportImpression take those models back
 * and cast them, so only models produced here may be passed in.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoChicletModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supports fetching chiclet style Ads and presenting them.
 */
class XPromoChicletsController extends BaseXPromoController implements XPromoChiclets
{
	/**
	 * Context key that caps how many line items come back. fetch sets it only for a positive
	 * count: fetch(3) adds max=3, while fetch(0) adds nothing.
	 */
	private static final String MAX_LINE_ITEMS = "max";

	private XPromoChicletsDelegate mDelegate;
	/**
	 * Kept so that each fetch can reach the remote service and set the cap.
	 */
	private XPromoControllerParameters mParameters;

	public XPromoChicletsController(Activity activityContext, XPromoControllerParameters parameters)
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
	public boolean isAppInstalled(XPromoChicletModel model)
	{
		// Puts the launch URL in a one-element set; the app counts as installed when ConfigHelper
		// returns any match.
		return !ConfigHelper.getInstalledApplications(getActivityContext(), Collections.singleton(model.getLaunchURL())).isEmpty();
	}
	

	@Override
	public boolean isLoaded()
	{
		return getLoadState() == LoadState.AD_READY;
	}


	@Override
	public void launch(XPromoChicletModel model)
	{
		if (model != null)
		{
			String launchUrl = model.getLaunchURL();

			if (!TextUtils.isEmpty(launchUrl))
			{
				// Reports the click against the wrapped LineItem, then launches the app; a null or
				// empty launch URL does neither.
				getReportService().reportClick(((InternalXPromoChicletModel) model).getInternalAdModel(), launchUrl);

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
			// Builds a new list on each call, with one model per entry of result.ads in the same
			// order. Nothing is sent when there is no delegate or no result.
			List<XPromoChicletModel> models = new ArrayList<XPromoChicletModel>();

			// Create models for the ads
			for (LineItem currentAd : result.ads)
				models.add(new InternalXPromoChicletModel(currentAd));

			mDelegate.onLoadedAd(models);
		}
	}


	@Override
	public void open(XPromoChicletModel model)
	{
		if (isAppInstalled(model))
			launch(model);
		else
			redirect(model);
	}
	
	
	@Override
	public void redirect(XPromoChicletModel model)
	{
		// Opens the redirect URL without reporting a click, unlike launch.
		openURL(model.getRedirectURL());
	}


	@Override
	public void reportImpression(XPromoChicletModel model)
	{
		if (model != null)
			getReportService().reportImpression(((InternalXPromoChicletModel) model).getInternalAdModel());
	}


	@Override
	public void setDelegate(XPromoChicletsDelegate delegate)
	{
		mDelegate = delegate;
	}


	/**
	 * A way to get access to internal ad model 
	 * for the chiclet controller.
	 */
	class InternalXPromoChicletModel extends XPromoChicletModel
	{
		public InternalXPromoChicletModel(LineItem lineItemModel)
		{
			setAdModel(lineItemModel);
		}
		
		/**
		 * Exposes the inherited ad model so the controller can report against the underlying
		 * LineItem.
		 */
		public LineItem getInternalAdModel()
		{
			return getAdModel();
		}
	}
}

/*
 * Lets the app fetch a single cross-promotion news tab ad and act on it through
 * BaseXPromoController. Unlike the chiclet and ticker controllers, no model is passed back in.
 * Every action reads the current AdSlotResult again and uses its single ad, so while no result is
 * held each action does nothing and isAppInstalled returns false.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoNewsTabModel;

import java.util.Collections;

/**
 * Supports fetching newstab style Ads and presenting them.
 */class XPromoNewsTabController extends BaseXPromoController implements XPromoNewsTab
{
	private XPromoNewsTabDelegate mDelegate;


	public XPromoNewsTabController(Activity activityContext, XPromoControllerParameters parameters)
	{
		super(activityContext, parameters);
	}


	@Override
	public void fetch()
	{
		// only attempt the load if not already loading
		if (getLoadState() != LoadState.LOADING_AD)
		{
			// reset runs before loadAd. A fetch made while the state is LOADING_AD is ignored
			// rather than restarting the load.
			reset();

			loadAd();
		}
	}


	@Override
	public boolean isAppInstalled()
	{
		boolean appInstalled = false;

		AdSlotResult result = getAdResult();
		if (result != null)
		{
			// The app counts as installed when ConfigHelper finds any match for the ad's launch
			// URL.
			appInstalled = !ConfigHelper.getInstalledApplications(getActivityContext(), Collections.singleton(result.ad.getLaunchURL())).isEmpty();
		}
		return appInstalled;
	}


	@Override
	public boolean isLoaded()
	{
		return getLoadState() == LoadState.AD_READY;
	}


	@Override
	public void launch()
	{
		AdSlotResult result = getAdResult();
		if (result != null)
		{
			String launchUrl = result.ad.getLaunchURL();

			if (!TextUtils.isEmpty(launchUrl))
			{
				// The click is reported before the launch, and only when the launch URL is
				// non-empty.
				getReportService().reportClick(result.ad, launchUrl);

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
		// The delegate receives a model that wraps result.ad, but later calls here use result.ad
		// directly, not that model.
		if (mDelegate != null && result != null)
			mDelegate.onLoadedAd(new InternalXPromoNewsTabModel(result.ad));
	}


	@Override
	public void open()
	{
		if (getAdResult() != null)
		{
			// Installed apps are launched and others go to the redirect URL; with no result,
			// nothing happens.
			if (isAppInstalled())
				launch();
			else
				redirect();
		}
	}
	
	
	@Override
	public void redirect()
	{
		AdSlotResult result = getAdResult();
		if (result != null)
			openURL(result.ad.getRedirectURL());
	}


	@Override
	public void reportImpression()
	{
		AdSlotResult result = getAdResult();

		if (result != null)
			getReportService().reportImpression(result.ad);
	}


	@Override
	public void setDelegate(XPromoNewsTabDelegate newsTabDelegate)
	{
		mDelegate = newsTabDelegate;
	}


	/**
	 * A way to get access to internal ad model 
	 * for the newstab controller.
	 */
	class InternalXPromoNewsTabModel extends XPromoNewsTabModel
	{
		public InternalXPromoNewsTabModel(LineItem lineItemModel)
		{
			setAdModel(lineItemModel);
		}
	}
}

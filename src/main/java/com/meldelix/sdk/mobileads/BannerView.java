/*
 * Wraps a BannerAd in a layout. The public BannerAd calls are forwarded to the wrapped ad, while
 * the view itself hosts the ad's content view and tracks window visibility. It reports to the
 * container delegate through a BannerViewProxy. initialize must run before any forwarding or
 * visibility callback, because mBannerAd and mAdContainerDelegate are set only there. initialize
 * also registers a receiver for screen-off and user-present broadcasts, which destroy unregisters.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * BannerView is a RelativeLayout implementing BannerAd that hosts the ad content.
 */
public class BannerView extends RelativeLayout implements BannerAd {

    static final String LOG_TAG = BannerView.class.getSimpleName();

    BannerAdContainerDelegate mAdContainerDelegate;
    /**
     * Created once with the view, so the delegate always receives the same proxy object and
     * getAdContainer returns it too.
     */
    AdContainer mProxy = new BannerViewProxy(this);

    ScreenReceiver mScreenReceiver;

    private BannerAd mBannerAd;
    private View mContentView;
    private boolean mWebInteractionDisabled;

    BannerView(Context context) {
        super(context);
    }

    @Override
    public void addTargetingParameter(String key, AdTargetingValue value) {
        mBannerAd.addTargetingParameter(key, value);
    }

    @Override
    public void destroy() {
        // Clearing the field after unregistering means a repeated destroy skips unregistering,
        // though it still forwards destroy to the ad.
        if (mScreenReceiver != null) {
            getContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        mBannerAd.destroy();
    }

    @Override
    public void disableWebViewInteraction() {
        // Once set, both this listener and onInterceptTouchEvent return true, so touches are
        // consumed before child views see them. No method here clears the flag.
        mWebInteractionDisabled = true;
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mWebInteractionDisabled;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mWebInteractionDisabled;
    }

    @Override
    public void doExplicitClick() {
        mBannerAd.doExplicitClick();
    }

    @Override
    public void onViewShown() {
        // forward to the wrapped banner ad
        mBannerAd.onViewShown();
        // The delegate learns of visibility only after the wrapped ad has been told.
        mAdContainerDelegate.onAdContainerVisible(mProxy);
    }

    @Override
    public void onViewHidden() {
        // forward to the wrapped banner ad
        mBannerAd.onViewHidden();
        mAdContainerDelegate.onAdContainerHidden(mProxy);
    }

    @Override
    public void precache() {
        mBannerAd.precache();
    }

    @Override
    public void removeAllTargetingParameters() {
        mBannerAd.removeAllTargetingParameters();
    }

    @Override
    public void removeTargetingParameter(String key) {
        mBannerAd.removeTargetingParameter(key);
    }

    @Override
    public void setDelegate(BannerAdDelegate delegate) {
        mBannerAd.setDelegate(delegate);
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate facebookDelegate) {
        mBannerAd.setFacebookDelegate(facebookDelegate);
    }
    
    AdContainer getAdContainer() {
        return mProxy;
    }

    void initialize(BannerAd bannerAd, BannerAdContainerDelegate adContainerDelegate) {
        mAdContainerDelegate = adContainerDelegate;
        mBannerAd = bannerAd;

        registerScreenReceiver();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // This path is not symmetric. Becoming visible only notifies the delegate, while any other
        // visibility goes through onViewHidden, which also tells the wrapped ad it is hidden.
        if (visibility == View.VISIBLE) {
            // 0 is VISIBLE, 8 is GONE, etc
            mAdContainerDelegate.onAdContainerVisible(mProxy);
        } else {
            onViewHidden();
        }
    }

    void showAd(View view) {
        // Only one content view is hosted at a time; the previous one is removed before the new
        // one is added.
        if (mContentView != null) {
            removeView(mContentView);
            mContentView = null;
        }

        // Fills the banner in both directions and is centred horizontally.
        LayoutParams params = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        params.addRule(CENTER_HORIZONTAL);

        mContentView = view;
        addView(mContentView, params);

        mContentView.setVisibility(View.VISIBLE);
        // Raised above any other children so the ad content draws on top.
        mContentView.bringToFront();
    }

    private void registerScreenReceiver() {
        mScreenReceiver = new ScreenReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        getContext().registerReceiver(mScreenReceiver, filter);
    }
}

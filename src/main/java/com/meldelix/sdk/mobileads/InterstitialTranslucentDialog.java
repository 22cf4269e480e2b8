/*
 * Shows an interstitial ad in a full-screen translucent dialog and acts as its AdContainer, in the
 * same way as the activity container. The constructor builds a layout with a hidden close button
 * and a black loading spinner, then looks up the delegate by the given id and hands it this
 * container, or closes if none is found. The delegate drives showAd, the overlays and the close
 * button, and focus changes report visibility. closeAd clears the content and dismisses the
 * dialog. Unlike the activity, it reads no orientation request.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.util.ArrayList;

public class InterstitialTranslucentDialog extends Dialog implements AdContainer{

	InterstitialAdContainerDelegate mAdContainerDelegate;
	private ImageButton mCloseButton;
	private RelativeLayout mContainerLayout;
	private View mProgressBackgroundView;
	private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
	private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;
	private boolean mReceivedWindowFocusChangedFalse = false;
	private boolean mPaused;
	private boolean mClosed;

	public InterstitialTranslucentDialog(Context context, int adContainerDelegateId) {
		// With the translucent fullscreen theme, whatever is behind the dialog shows through
		// transparent content, which showAd relies on for transparent MRAID views.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mContainerLayout = new InterstitialContainerLayout(context);
		setContentView(mContainerLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		setupCloseButton();
		showWaitingView(mMatchParentCenteredLayoutParams);

		// If the provider has no delegate for this id, the dialog is closed straight away.
		mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(adContainerDelegateId);

		if (mAdContainerDelegate != null) {
			mAdContainerDelegate.onAdContainerCreated(this);
		} else {
			closeAd();
		}
	}

	/**
	 * The pressed state uses btn_close_on, and focused and all other states use btn_close_off. The
	 * wildcard goes last because the first matching state wins.
	 */
	private Drawable closeButton() {
		Context context = getContext();
		Drawable normalDrawable = context.getResources().getDrawable(AdResource.drawable.btn_close_on.id(context));
		Drawable pressedDrawable = context.getResources().getDrawable(AdResource.drawable.btn_close_off.id(context));

		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed}, normalDrawable);
		bg.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
		bg.addState(StateSet.WILD_CARD, pressedDrawable);
		return bg;
	}

	/**
	 * Opaque black waiting view with a centred spinner, kept until showAd removes it.
	 */
	private RelativeLayout progressLayout() {
		RelativeLayout progressLayout = new RelativeLayout(getContext());
		progressLayout.setBackgroundColor(0xFF000000);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressLayout.setLayoutParams(layoutParams);
		ProgressBar spinner = new ProgressBar(getContext());
		spinner.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		spinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressLayout.addView(spinner, spinnerLayoutParams);
		return progressLayout;
	}

	/**
	 * Not a Dialog lifecycle callback; in this class it runs only when closeAd calls it. It
	 * removes every child and notifies the delegate only when mClosed is set.
	 */
	public void onDestroy() {
		if (mContainerLayout != null) {
			mContainerLayout.removeAllViews();
		}
		if (mClosed && mAdContainerDelegate != null) {
			mAdContainerDelegate.onAdContainerDestroyed(this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// mPaused is not assigned anywhere in this class, so it stays false, and any focus regain
		// after a loss reports visible once.
		if (!hasFocus) {
			mReceivedWindowFocusChangedFalse = true;
		} else if (!mPaused && mReceivedWindowFocusChangedFalse) {
			if (mAdContainerDelegate != null) {
				mAdContainerDelegate.onAdContainerVisible(this);
			}
			mReceivedWindowFocusChangedFalse = false;
		}
	}

	/**
	 * Keeps only the close button. Children are gathered first so removal does not shift the
	 * indices still being read.
	 */
	private void resetContainerContent() {
		if (mContainerLayout == null || mContainerLayout.getChildCount() == 0) {
			return;
		}
		int childCount = mContainerLayout.getChildCount();
		ArrayList<View> viewsToBeRemoved = new ArrayList<View>();
		for (int i=0; i < childCount; i++) {
			View child = mContainerLayout.getChildAt(i);
			if (child != mCloseButton) {
				viewsToBeRemoved.add(child);
			}
		}
		for (View view : viewsToBeRemoved) {
			mContainerLayout.removeView(view);
		}
	}

	// ********** AdContainer implementation **********
	@SuppressLint("NewApi")
	private void setupCloseButton() {
		mCloseButton = new ImageButton(getContext());
		// setBackground needs API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mCloseButton.setBackground(closeButton());
		} else {
			mCloseButton.setBackgroundDrawable(closeButton());
		}
		mCloseButton.setVisibility(View.GONE);

		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click defers to the delegate, which decides whether to call closeAd.
				mAdContainerDelegate.onUserRequestedClose(InterstitialTranslucentDialog.this);
			}
		});

		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mContainerLayout.addView(mCloseButton, closeButtonLayoutParams);
	}

	private void showWaitingView(RelativeLayout.LayoutParams layoutParams) {
		mProgressBackgroundView = progressLayout();
		mProgressBackgroundView.setVisibility(View.VISIBLE);
		mContainerLayout.addView(mProgressBackgroundView, layoutParams);
	}

	@Override
	public void closeAd() {
		// Clears the content and marks the container closed before dismissing.
		onDestroy();
		mClosed = true;
		dismiss();
	}

	@Override
	public void showAd(View view) {
		if (mProgressBackgroundView != null) {
			ViewGroup parentView = (ViewGroup) mProgressBackgroundView.getParent();
			if (parentView != null) {
				parentView.removeView(mProgressBackgroundView);
			}
			mProgressBackgroundView = null;
		}
		// Drops everything but the close button, then adds the ad full size beneath it.
		resetContainerContent();
		mContainerLayout.addView(view, mMatchParentCenteredLayoutParams);
		mContainerLayout.bringChildToFront(mCloseButton);

		// A transparent MRAID view gets a transparent container background, so the translucent
		// dialog shows the screen behind the ad.
		if (view instanceof MRAIDWebView && ((MRAIDWebView) view).isTransparent()) {
			mContainerLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void showCloseButton() {
		// Lifts the button above any overlay added after showAd.
		mCloseButton.setVisibility(View.VISIBLE);
		mCloseButton.bringToFront();
	}

	@Override
	public void hideCloseButton() {
		// INVISIBLE keeps the button's layout space, unlike the initial GONE.
		mCloseButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Replaces the Dialog default of cancelling on Back. The delegate decides, and with no
		// delegate Back does nothing.
		if (mAdContainerDelegate != null) {
			mAdContainerDelegate.onUserRequestedClose(this);
		}
	}

	@Override
	public void showAdOverlay(View view) {
		mContainerLayout.addView(view);
		view.bringToFront();
	}

	@Override
	public void hideOverlay(View view) {
		// Ignores null and any view that is not a direct child of this container.
		if (view == null || view.getParent() != mContainerLayout) {
			return;
		}
		mContainerLayout.removeView(view);
	}

	@Override
	public void showAdOverlayCentred(View view) {
		// Centres the overlay at its own size and raises it above the ad and the close button.
		mContainerLayout.addView(view, mWrapContentCenteredLayoutParams);
		view.bringToFront();
	}
}

/*
 * Shows an interstitial ad full screen inside an activity and acts as its AdContainer. onCreate
 * builds a layout that holds a hidden close button and a black loading spinner, applies any
 * orientation request from the intent, then looks up the delegate by the id in the intent and
 * hands it this container, or closes if none is found. The delegate then drives showAd, the
 * overlay methods and the close button toggles. Lifecycle and window focus events go back to it as
 * visible, hidden and destroyed callbacks.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialActivity extends Activity implements AdContainer {

    static final String INTENT_EXTRA_DELEGATE_ID            = "DELEGATE_ID";
    public static final String INTENT_EXTRA_ORIENTATION_KEY = "orientationProperties";

    public static final String MRAID_ALLOW_ORIENTATION_CHANGES_KEY = "allowOrientationChange";
    public static final String MRAID_FORCE_ORIENTATION_KEY         = "forceOrientation";

    private ImageButton mCloseButton;
    private RelativeLayout mContainerLayout;
    private View mProgressBackgroundView;
    private boolean mPaused;
    private boolean mClosed;
    private boolean mReceivedWindowFocusChangedFalse = false;
    InterstitialAdContainerDelegate mAdContainerDelegate;
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;

    /**
     * Builds the close button background as a state list: the pressed state uses btn_close_on, and
     * focused and every other state use btn_close_off. The wildcard state must be added last,
     * because a StateListDrawable picks the first state set that matches.
     */
    private Drawable closeButton() {
        Drawable normalDrawable = getResources().getDrawable(AdResource.drawable.btn_close_on.id(this));
        Drawable pressedDrawable = getResources().getDrawable(AdResource.drawable.btn_close_off.id(this));

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, normalDrawable);
        bg.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
        bg.addState(StateSet.WILD_CARD, pressedDrawable);
        return bg;
    }

    /**
     * Creates the waiting view, an opaque black layout with a spinner centred in it, which stays
     * until showAd removes it.
     */
    private RelativeLayout progressLayout() {
        RelativeLayout progressLayout = new RelativeLayout(this);
        progressLayout.setBackgroundColor(0xFF000000);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.setLayoutParams(layoutParams);
        ProgressBar spinner = new ProgressBar(this);
        spinner.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.addView(spinner, spinnerLayoutParams);
        return progressLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the media stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mContainerLayout = new InterstitialContainerLayout(this);
        RelativeLayout.LayoutParams contentViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mContainerLayout, contentViewLayoutParams);

        // Shared layout params: the wrap-content centred set is used by showAdOverlayCentred, and
        // the match-parent set by the waiting view and by the ad in showAd.
        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The close button is added first and starts GONE, so the spinner added after it draws on
        // top until showAd brings the button forward.
        setupCloseButton();
        showWaitingView(mMatchParentCenteredLayoutParams);

        Bundle extras = getIntent().getExtras();
        // A missing delegate id reads as 0 from getInt; if the provider returns null, the check at
        // the end of onCreate closes the activity.
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(extras.getInt(INTENT_EXTRA_DELEGATE_ID));
        if (extras.containsKey(INTENT_EXTRA_ORIENTATION_KEY)) {
            try {
                // The extra is a JSON string. If forceOrientation is absent, or either value
                // cannot be read as its type, a JSONException skips the rest of this block and no
                // orientation is requested.
                JSONObject orientationObject = new JSONObject(extras.getString(INTENT_EXTRA_ORIENTATION_KEY));
                if (orientationObject.has(MRAID_ALLOW_ORIENTATION_CHANGES_KEY)) {
                    Boolean allow = orientationObject.getBoolean(MRAID_ALLOW_ORIENTATION_CHANGES_KEY);
                    String force = orientationObject.getString(MRAID_FORCE_ORIENTATION_KEY);
                    if (!TextUtils.isEmpty(force)) {
                        // Normalises the value so anything other than portrait or landscape
                        // becomes none, which requests no fixed orientation here. For example,
                        // forceOrientation "sensor" becomes none, so only the NOSENSOR rule below
                        // can still apply.
                        switch (force) {
                            case "portrait":
                                force = "portrait";
                                break;
                            case "landscape":
                                force = "landscape";
                                break;
                            default:
                                force = "none";
                                break;
                        }
                        switch (force) {
                            case "portrait":
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case "landscape":
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                        }
                    }
                    // allowOrientationChange=false without a forced portrait or landscape
                    // orientation requests NOSENSOR.
                    if (allow == false && !"portrait".equals(force) && !"landscape".equals(force)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The delegate learns of the container only after the layout and orientation are set up.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            closeAd();
        }
    }

    @Override
    public void onDestroy() {
        // onAdContainerDestroyed is sent only when closeAd started the finish; a destroy from any
        // other cause skips it.
        if (mContainerLayout != null) {
            mContainerLayout.removeAllViews();
        }
        if (mClosed && mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerDestroyed(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        mPaused = false;
        // Visibility is reported here only if focus was not lost. Otherwise onWindowFocusChanged
        // reports it once focus returns, so a window covering the ad delays the visible callback.
        if (!mReceivedWindowFocusChangedFalse && mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden is reported on every pause, and the flag lets a later focus gain tell whether the
        // activity is still paused.
        mPaused = true;
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerHidden(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus loss only records a flag. When focus returns while not paused, visible is reported
        // once and the flag is cleared, so one loss followed by one regain gives one callback.
        if (!hasFocus) {
            mReceivedWindowFocusChangedFalse = true;
        } else if (!mPaused && mReceivedWindowFocusChangedFalse) {
            if (mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerVisible(this);
            }
            mReceivedWindowFocusChangedFalse = false;
        }
    }

    private void resetContainerContent() {
        // Removes every child except the close button. Children are collected first and removed
        // afterwards, because removing inside the index loop would shift later children down and
        // skip them. For example, children [close button, spinner, old ad] leave [close button].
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
        mCloseButton = new ImageButton(this);
        // setBackground exists only from API 16; older versions use setBackgroundDrawable with the
        // same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCloseButton.setBackground(closeButton());
        } else {
            mCloseButton.setBackgroundDrawable(closeButton());
        }
        mCloseButton.setVisibility(View.GONE);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click does not close the ad itself; the delegate decides whether and when to
                // call closeAd.
                mAdContainerDelegate.onUserRequestedClose(InterstitialActivity.this);
            }
        });
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the button to the top right corner of the container.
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
        // The isFinishing guard keeps a second call from finishing again. mClosed marks the finish
        // as coming from closeAd, so onDestroy notifies the delegate.
        if (!isFinishing()) {
            mClosed = true;
            finish();
        }
    }

    @Override
    public void showAd(View view) {
        // Removes the spinner from whatever parent holds it and drops the reference, so a later
        // showAd skips this step.
        if (mProgressBackgroundView != null) {
            ViewGroup parentView = (ViewGroup) mProgressBackgroundView.getParent();
            if (parentView != null) {
                parentView.removeView(mProgressBackgroundView);
            }
            mProgressBackgroundView = null;
        }
        resetContainerContent();
        mContainerLayout.addView(view, mMatchParentCenteredLayoutParams);
        // The ad is added last and would sit on top, so the close button is brought forward to
        // stay above it.
        mContainerLayout.bringChildToFront(mCloseButton);
    }

    @Override
    public void showCloseButton() {
        // The button starts GONE; bringToFront also lifts it above any overlay added since showAd.
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        // INVISIBLE keeps the button's space in the layout, unlike the initial GONE.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity by itself. The delegate
        // decides, and with no delegate Back does nothing.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void showAdOverlay(View view) {
        // Added with the layout's default params and raised above every other child.
        mContainerLayout.addView(view);
        view.bringToFront();
    }

    @Override
    public void hideOverlay(View view) {
        // Only a direct child of this container is removed; null or a view held elsewhere is
        // ignored.
        if (view == null || view.getParent() != mContainerLayout) {
            return;
        }
        mContainerLayout.removeView(view);
    }

    @Override
    public void showAdOverlayCentred(View view) {
        mContainerLayout.addView(view, mWrapContentCenteredLayoutParams);
        view.bringToFront();
    }
}

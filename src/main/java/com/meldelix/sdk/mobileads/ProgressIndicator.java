/*
 * Draws the progress of a timed ad inside a given layout, as either a countdown label with a
 * rotating circle or a horizontal power bar. initialize must run first: it stores the parent, type
 * and duration in milliseconds and inflates the matching view. update, pause and stop then act
 * only on that type, and do nothing while no type is set.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdContent;

public class ProgressIndicator {

  private Context mContext;
  private ProgressBar mPowerBar;
  private Animation mTimerAnimation;
  private RelativeLayout mParent;
  private TextView mTimerLabel;
  private int mDuration;
  private AdContent.ProgressType mProgressType;
  private View mAnimatedView;

  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  private void setBackgroundUniversal (View view, Drawable background) {

    // setBackground exists from API 16; older devices need the deprecated setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= 16) {
      view.setBackground(background);
    } else {
      view.setBackgroundDrawable(background);
    }

  }
  private void setTimerLabel(int duration) {
    // Pads to two digits, so 7 becomes "07"; larger values print in full.
    mTimerLabel.setText(String.format("%02d", duration));
  }

  private void setupPowerBar() {
    // With attachToRoot true, inflate returns mParent itself, so the lookup searches the whole
    // parent.
    RelativeLayout powerBarWrapper =  (RelativeLayout)LayoutInflater.from(mContext).inflate(AdResource.layout.power_bar.id(mContext), mParent, true);
    mPowerBar = (ProgressBar)powerBarWrapper.findViewById(AdResource.id.powerBar.id(mContext));
  }

  private void setupTimer() {
    RelativeLayout timerWrapper =  (RelativeLayout)LayoutInflater.from(mContext).inflate(AdResource.layout.timer.id(mContext), mParent, true);
    mTimerLabel = (TextView)timerWrapper.findViewById(AdResource.id.timerLabel.id(mContext));
    int durationInSeconds = mDuration / 1000;
    // Durations under one second give 0, so the label keeps its layout text until the first
    // update.
    if (durationInSeconds > 0) {
      setTimerLabel(durationInSeconds);
    }

    Drawable background = mContext.getResources().getDrawable(AdResource.drawable.timer_circle.id(mContext));
    mAnimatedView = timerWrapper.findViewById(AdResource.id.timerAnimationView.id(mContext));
    setBackgroundUniversal(mAnimatedView, background);

    mTimerAnimation = AnimationUtils.loadAnimation(mContext, AdResource.anim.timer_rotate.id(mContext));
    // The rotation starts at once and runs until pause or stop resets it.
    mAnimatedView.startAnimation(mTimerAnimation);
  }

  public void initialize(RelativeLayout parent, AdContent.ProgressType type, int duration) {
    mParent = parent;
    mProgressType = type;
    mDuration = duration;
    mContext = mParent.getContext();

    // A type that is neither TIMER nor POWER_BAR inflates nothing, and later updates leave the
    // screen unchanged.
    if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
      setupTimer();
    } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
      setupPowerBar();
    }
  }

  public void pause() {
    if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
      mTimerAnimation.reset();
    }
  }

  public void stop() {
    if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
      mTimerAnimation.reset();
    }
  }

  public void update(float elapsed) {
    if (mProgressType == null) {
      return;
    }

    if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
      // Elapsed milliseconds are truncated before subtracting, then whole seconds are taken;
      // duration 5000 and elapsed 1200.7 give 3800, then 3, shown as "03".
      int countDown = mDuration - (int)elapsed;
      countDown = countDown / 1000;
      setTimerLabel(countDown);
    } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
      // Elapsed as a percent of duration; 2500 of 5000 gives 50.
      float progress = (elapsed / mDuration) * 100.0f;
      mPowerBar.setProgress((int)progress);
    }

  }
}

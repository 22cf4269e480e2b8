/*
 * Callbacks a rewarded ad sends to the app, each naming the slot; the dismissal callback also says
 * whether the reward was granted.
 */
package com.meldelix.sdk.mobileads;

public interface RewardedAdDelegate {
  public void onClickedAd(String adSlotName);
  public void onDismissedAd(String adSlotName, boolean rewarded);
  public void onDisplayedAd(String adSlotName);
  public void onExpiredAd(String adSlotName);
  public void onFailedMemoryThreshold(String message, String adSlotName);
  public void onFailedToDisplayAd(String adSlotName);
  public void onFailedToLoadAd(String adSlotName);
  public void onLoadedAd(String adSlotName);
}

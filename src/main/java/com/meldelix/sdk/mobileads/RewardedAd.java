/*
 * The contract of a rewarded ad: load it, report whether it was offered, check availability, read
 * the reward and its image, and show it.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public interface RewardedAd {
  public void destroy();
  public void didNotOfferAd();
  public void didOfferAd();
  public boolean isAvailable();
  public String offerImageUrl();
  public void precache();
  public IncentivizedReward reward();
  public void setDelegate(RewardedAdDelegate delegate);
  public void show();
}

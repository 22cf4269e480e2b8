package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/**
 * Queue of earned incentivized credits, handed to the AdsDelegate until it has processed them.
 */
public interface IncentivizedCreditQueue extends AdService {

    public void addCredit(IncentivizedCredit credit);

    public List<IncentivizedCredit> getCredits();

    /**
     * Call once the credit is handled. Until then, getCredits keeps returning it.
     */
    public void onCreditProcessed(IncentivizedCredit credit);
}

package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent$DisplayState;

/**
 * The display states in order of progress for one show.
 */
public enum BaseInterstitialController$Interstitial$DisplayState {
    IDLE, WAITING_FOR_AD, OPENING_CONTAINER, DISPLAYED_AD;

    /**
     * Maps to the event model's state; anything not listed counts as Displayed.
     */
    public AdEvent$DisplayState getEventState() {
        return this == IDLE ? AdEvent$DisplayState.Idle :
            this == WAITING_FOR_AD ? AdEvent$DisplayState.Waiting :
            this == OPENING_CONTAINER ? AdEvent$DisplayState.Opening :
            AdEvent$DisplayState.Displayed;
    }
}

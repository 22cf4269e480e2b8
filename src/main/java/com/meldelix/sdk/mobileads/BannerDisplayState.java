/*
 * Phases of a banner slot's display cycle; getEventState reports READY_TO_ROTATE as Waiting,
 * DISPLAYED_AD as Displayed, and the others as Idle.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

public enum BannerDisplayState
{
	READY_TO_ROTATE, ROTATION_FAILED, DISPLAYED_AD, HIDDEN;
	
	public AdEvent.DisplayState getEventState()
	{
		return (this == READY_TO_ROTATE) ? AdEvent.DisplayState.Waiting : (this == DISPLAYED_AD) ? AdEvent.DisplayState.Displayed		
						: AdEvent.DisplayState.Idle; 
	}
}

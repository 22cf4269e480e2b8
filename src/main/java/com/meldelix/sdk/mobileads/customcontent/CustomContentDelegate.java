package com.meldelix.sdk.mobileads.customcontent;

import java.util.ArrayList;

/**
 * The game's callbacks for a custom content slot.
 */
public interface CustomContentDelegate {

    /**
     * @param contentList the slot's content, one entry a line item
     */
    void onLoadedCustomContent(ArrayList<CustomContent> contentList, String adSlotName);

    /**
     * cause describes why the slot's content failed to load.
     */
    void onFailedLoadCustomContent(String adSlotName, String cause);

    /**
     * A content's custom URL was opened.
     */
    void onHandledClick(String adSlotName, long lineItemId, String customURI);

    /**
     * Same identifiers as onHandledClick; error says why the custom URL could not be opened.
     */
    void onFailedHandleClick(String adSlotName, long lineItemId, String customURI, String error);
}

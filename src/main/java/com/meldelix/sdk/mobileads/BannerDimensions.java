package com.meldelix.sdk.mobileads;

/**
 * Position and size, in pixels, of an inline ad before it was resized.
 */
class BannerDimensions {
    /**
     * The fields are final, so the saved position and size never change after construction.
     */
    final int x;
    final int y;
    final int w;
    final int h;

    BannerDimensions(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}

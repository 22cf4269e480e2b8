package com.meldelix.sdk.mobileads.video;

/**
 * Hears a ZAPVideoView's playback: loaded, failed, completed, quartiles and the stop report.
 */
public interface ZAPVideoViewDelegate {

    /**
     * Each callback gets the view that raised it, so one delegate can listen to several views.
     */
    void onRedirectRequested(ZAPVideoView videoView);

    void onVideoDidComplete(ZAPVideoView videoView);

    void onVideoDidLoad(ZAPVideoView videoView);

    void onVideoFailedToLoad(ZAPVideoView videoView);

    /**
     * @param quartile 0 at the start, then 1 to 4 as each quarter is played
     */
    void videoReportQuartile(int quartile);

    /**
     * @param elapsedSeconds seconds played when stopped
     * @param remainingSeconds seconds left to play
     */
    void videoReportStop(long elapsedSeconds, long remainingSeconds);
}

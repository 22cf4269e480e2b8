/*
 * Hosts one video for a URI in a full-size, centred surface view and reports load, load failure,
 * completion, quartile progress and early stop to a delegate. The inner VideoPlayerView owns the
 * MediaPlayer. It creates and prepares the player, early where the API level allows and otherwise
 * once a surface exists, and rebuilds it when the surface is destroyed. It calls back into
 * onVideoLoad, onVideoLoadFailed and onVideoCompleted. After loading, a main-looper Handler polls
 * the position every 100 ms and turns it into quartile indices 0 to 4. The counter mQuartile is
 * shared by onVideoProgress, onVideoCompleted and stop and only moves forward, so each index is
 * reported at most once.
 */
package com.meldelix.sdk.mobileads.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class ZAPVideoView extends RelativeLayout {
    private static final String LOG_TAG = ZAPVideoView.class.getSimpleName();

    public final ZAPVideoViewDelegate mDelegate;

    protected final VideoPlayerView mVideoView;

    private Handler mHandler;

    /**
     * Next quartile index to report, starting at 0, where 4 means the end. stop() reads a value
     * above 4 as "completion already flushed everything" and then skips the stop report.
     */
    private int mQuartile;

    public ZAPVideoView(final Context context, final ZAPVideoViewDelegate delegate, final Uri videoUri) {
        super(context);

        mDelegate = delegate;
        // Bound to the main looper, so the progress runnables run on the UI thread alongside the
        // view.
        mHandler = new Handler(context.getMainLooper());

        mVideoView = new VideoPlayerView(context, videoUri);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

        params.addRule(CENTER_IN_PARENT);
        addView(mVideoView, params);
    }

    /**
     * Reached only once, from the completion listener, because that listener checks and then sets
     * mHasCompleted.
     */
    protected void onVideoCompleted() {
        if (mDelegate != null) {
            mDelegate.onVideoDidComplete(this);
        }
        // Flushes every quartile not yet reported, up to index 4, so a completed video always ends
        // with 0 through 4 reported once each.
        while (mQuartile <= 4) {
            Log.d(LOG_TAG, "Report quartile " + mQuartile);
            if (mDelegate != null) {
                mDelegate.videoReportQuartile(mQuartile);
            }
            mQuartile += 1;
        }
    }

    /**
     * Called once per view from onPrepared, since mHasLoaded is cleared before the call; a player
     * rebuilt after surface loss does not call it again.
     */
    protected void onVideoLoad() {
        if (mDelegate != null) {
            mDelegate.onVideoDidLoad(this);
        }
        // The runnable hands itself to onVideoProgress so the same instance can be re-posted each
        // cycle.
        Runnable onVideoProgress = new Runnable() {
            @Override
            public void run() {
                int currentPosition = mVideoView.getCurrentPosition();
                onVideoProgress(this, currentPosition);
            }
        };
        mHandler.postDelayed(onVideoProgress, 100);
    }

    protected void onVideoLoadFailed() {
        if (mDelegate != null) {
            mDelegate.onVideoFailedToLoad(this);
        }
    }

    protected void onVideoProgress(Runnable onVideoProgress, int currentPosition) {
        // report quartiles
        if (mVideoView.getDuration() > 0) {
            // Integer division into quarters of the duration. For example, with a duration of
            // 20000 ms each quarter is 5000 ms, and a position of 12000 ms gives 2, so quartiles
            // 0, 1 and 2 are reported if none had been yet.
            int currentQuartile = currentPosition / (mVideoView.getDuration() / 4);
            while (mQuartile <= currentQuartile) {
                Log.d(LOG_TAG, "Report quartile " + mQuartile);
                if (mDelegate != null) {
                    mDelegate.videoReportQuartile(mQuartile);
                }
                mQuartile += 1;
            }
        }
        // if our video hasn't finished yet, continue on our merry way
        if (!mVideoView.mHasCompleted) {
            mHandler.removeCallbacksAndMessages(this);
            // Polling repeats every 100 ms until the player marks completion. After that, no new
            // runnable is posted and onVideoCompleted has already flushed the remaining quartiles.
            mHandler.postDelayed(onVideoProgress, 100);
        }
    }

    public void pause() {
        mVideoView.pause();
    }

    public void start() {
        mVideoView.start();
    }

    /**
     * stopPlayback saves the position and releases the player; the null token then removes every
     * pending runnable so polling ends.
     */
    public void stop() {
        mVideoView.stopPlayback();
        mHandler.removeCallbacksAndMessages(null);

        // A stop before completion reports elapsed and remaining whole seconds. For example, a
        // position of 7500 ms in a 30000 ms video gives 7 elapsed and 23 remaining. The player is
        // already released here, so getCurrentPosition falls back to the mPausedPosition saved by
        // stopPlayback.
        if (mQuartile <= 4) {
            int elapsedSeconds = (int) (mVideoView.getCurrentPosition() / 1000);
            int durationSeconds = (int) (mVideoView.getDuration() / 1000);
            Log.d(LOG_TAG, "Report stop " + elapsedSeconds + "/" + durationSeconds);
            if (mDelegate != null) {
                mDelegate.videoReportStop(elapsedSeconds, (durationSeconds - elapsedSeconds));
            }
        }
        // Unless the view is paused, the saved position is cleared, so a later start does not seek
        // back to where playback stopped.
        if (!mVideoView.isPaused()) {
            mVideoView.mPausedPosition = 0;
        }
    }

    /**
     * A SurfaceView that drives one MediaPlayer at a time and exposes it through
     * MediaPlayerControl. The player is null between release and the next initializeMediaPlayer.
     */
    public class VideoPlayerView extends SurfaceView implements MediaController.MediaPlayerControl {

        final String VIEW_LOG_TAG = VideoPlayerView.class.getSimpleName();

        MediaPlayer mMediaPlayer;
        /**
         * Pending start request: set by shouldStart and pause, and cleared when playback actually
         * starts, when a seek completes, or on release.
         */
        boolean mShouldStart = false;
        boolean mSurfaceCreated = false;
        private boolean mIsPaused = false;
        boolean mHasCompleted = false;
        /**
         * Stays true until the first successful prepare, so onVideoLoad fires only once even
         * across player rebuilds.
         */
        boolean mHasLoaded = true;

        private final Uri mUrl;

        boolean mWasPrepared;
        /**
         * Position in ms to resume from. start() seeks here when it is above 0, and seekTo clears
         * it.
         */
        int mPausedPosition;
        int mCurrentBufferPercentage;
        /**
         * Duration in ms taken at prepare time. It outlives release, so getDuration and
         * getCurrentPosition still work after completion.
         */
        int mDuration;
        int mVideoWidth = 0;
        int mVideoHeight = 0;
        /**
         * Surface size from surfaceChanged, compared with the video size in start().
         */
        int mSurfaceWidth = 0;
        int mSurfaceHeight = 0;

        public VideoPlayerView(Context context, Uri url) {
            super(context);

            mUrl = url;

            mIsPaused = false;
            mWasPrepared = false;
            mPausedPosition = 0;
            mDuration = 0;

            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();

            // Older API levels need push buffers for video on a SurfaceView; newer ones ignore
            // this deprecated call.
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            getHolder().addCallback(new SurfaceHolder.Callback() {
                @SuppressWarnings("deprecation")
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                    Log.v(VIEW_LOG_TAG, "Surface Changed");
                    // Size changes are ignored without a player or after completion, so a finished
                    // video is not restarted.
                    if (mMediaPlayer != null && !mHasCompleted) {
                        mSurfaceWidth = w;
                        mSurfaceHeight = h;
                        shouldStart();
                    }
                }

                @SuppressWarnings("deprecation")
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.v(VIEW_LOG_TAG, "Surface Created");
                    Surface s = holder.getSurface();
                    if (s != null) {
                        // Below Ice Cream Sandwich the surface is accepted even when isValid
                        // reports false; otherwise an invalid surface is skipped.
                        boolean air = false;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            air = true;
                        }
                        boolean invalid = false;
                        if (!s.isValid()) {
                            invalid = true;
                        }
                        if (!invalid || air) {
                            mSurfaceCreated = true;
                            // With a holder, this either attaches the surface to an existing
                            // player or creates and prepares a new one.
                            initializeMediaPlayer(getContext(), holder);
                            shouldStart();
                        }
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.v(VIEW_LOG_TAG, "Surface Destroyed");
                    // after we return from this we can't use the surface any more
                    mSurfaceCreated = false;
                    // A stopped or failed player is not set up again.
                    if (mMediaPlayer != null) {
                        // Clean up, then re-initialize (the null parameter is intentional - we need to preemptively set up the MediaPlayer)
                        release();
                        // The rebuilt player is prepared without a display where early preparation
                        // is allowed. Otherwise initializeMediaPlayer returns at once and the next
                        // surfaceCreated builds it.
                        initializeMediaPlayer(getContext(), null);
                    }
                }
            });
            // First preparation happens before any surface exists, if the API level allows it.
            initializeMediaPlayer(context, null);
        }

        /**
         * Whether a MediaPlayer may be prepared before a surface exists; not on API levels 8 and 11-13.
         * 
         * @return Whether or not a MediaPlayer can be prepared before a surface
         */
        private boolean canPrepareEarly() {
            return Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR1
                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO;
        }

        /**
         * Setup our media player
         */
        @SuppressWarnings("deprecation")
        final void initializeMediaPlayer(Context context, final SurfaceHolder surfaceHolder) {
            // If this device can't handle early preparation and a valid surface hasn't been provided, we return early
            if (!canPrepareEarly() && surfaceHolder == null) {
                return;
            }

            // if we've already got a media player, we don't need to create a new one
            if (mMediaPlayer != null) {
                // Only the display changes for an existing player; it is not prepared again.
                if (surfaceHolder != null) {
                    mMediaPlayer.setScreenOnWhilePlaying(true);
                    mMediaPlayer.setDisplay(surfaceHolder);
                }
                return;
            }

            Log.d(VIEW_LOG_TAG, "Initializing Media Player");

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Set the video URI to our specified location
            try {
                // Only IOException is caught here; on that path the player is released and load
                // failure is reported.
                mMediaPlayer.setDataSource(context, mUrl);
            } catch (IOException e) {
                Log.e(VIEW_LOG_TAG, "Unable to set video URI: " + e.getMessage());

                // Release our broken media player and bail out
                release();
                ZAPVideoView.this.onVideoLoadFailed();
                return;
            }

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Guards against a second completion callback, since onVideoCompleted flushes
                    // quartiles and notifies the delegate.
                    if (!mHasCompleted) {
                        Log.d(VIEW_LOG_TAG, "onCompletion()");
                        ZAPVideoView.this.onVideoCompleted();
                        mHasCompleted = true;
                    }
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(VIEW_LOG_TAG, "Encountered an error with the video (what:" + what + ", extra:" + extra + ")");
                    // Any player error, even one after loading, is reported as a load failure.
                    // Release then leaves mMediaPlayer null, so surface destruction does not
                    // rebuild it.
                    ZAPVideoView.this.onVideoLoadFailed();
                    release();
                    return true; // we absorb all errors and don't call onCompletion
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.v(VIEW_LOG_TAG, "Media Player Prepared");

                    mWasPrepared = true;
                    mVideoWidth = mMediaPlayer.getVideoWidth();
                    mVideoHeight = mMediaPlayer.getVideoHeight();
                    mDuration = mMediaPlayer.getDuration();

                    if (mVideoWidth > 0 && mVideoHeight > 0) {
                        // Sizing the surface to the video makes surfaceChanged report matching
                        // dimensions, which start() needs before it plays.
                        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                    }

                    // A start is requested before the seek-to-end below; when completed, that
                    // seek's onSeekComplete starts the player at the end.
                    shouldStart();

                    if (mHasCompleted) {
                        Log.d(VIEW_LOG_TAG, "seeking to " + mDuration + " because we were complete");
                        // we check if we've completed, and if we did, we seek to the end
                        seekTo(mDuration);
                    }

                    if (mHasLoaded) {
                        mHasLoaded = false;
                        ZAPVideoView.this.onVideoLoad();
                    }
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    mVideoWidth = mp.getVideoWidth();
                    mVideoHeight = mp.getVideoHeight();
                    if (mVideoWidth > 0 && mVideoHeight > 0) {
                        if (mVideoWidth != mSurfaceWidth || mVideoHeight != mSurfaceHeight) {
                            // The surface is resized only when it differs from the new video size,
                            // which avoids redundant surfaceChanged cycles.
                            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                        }
                    }

                }
            });

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (isInitialized()) {
                        mCurrentBufferPercentage = percent;
                    }
                }
            });

            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Every completed seek resumes playback, including the seek start() makes to a
                    // paused position, and clears the pending request.
                    mMediaPlayer.start();
                    mShouldStart = false;
                }
            });

            if (surfaceHolder != null) {
                mMediaPlayer.setDisplay(surfaceHolder);
                mMediaPlayer.setScreenOnWhilePlaying(true);
            }

            try {
                // Preparation is asynchronous and finishes in onPrepared. An IllegalStateException
                // here only releases the player and sends no delegate callback.
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                release();
            }
        }

        /**
         * Determine if our media player is initialized and has been prepared
         */
        final boolean isInitialized() {
            return (mMediaPlayer != null && mWasPrepared);
        }

        /**
         * Clean up our media player
         */
        final void release() {
            // Make sure we've stored our last position if we're playing
            if (isPlaying()) {
                // The position is saved before the player goes away, so a rebuilt player can
                // resume from it.
                mPausedPosition = mMediaPlayer.getCurrentPosition();
            }

            // Reset the media player if we're initialized
            if (isInitialized()) {
                // Reset runs only on a prepared player; an unprepared one goes straight to
                // release.
                mMediaPlayer.reset();
            }

            // Release the media player and set some flags
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                mShouldStart = false;
                mWasPrepared = false;
            }
        }

        /**
         * Picks a dimension from the desired video size and the parent's constraint. For a desired
         * 640: AT_MOST 480 gives 480, EXACTLY 1080 gives 1080, and UNSPECIFIED keeps 640.
         */
        private int resolveAdjustedSize(int desiredSize, int measureSpec) {
            int result = desiredSize;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);
            switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                // Parent says we can be as big as we want. Just don't be larger
                // than max size imposed on ourselves.
                break;
            case MeasureSpec.AT_MOST:
                // Parent says we can be as big as we want, up to specSize.
                // Don't be larger than specSize, and don't be larger than
                // the max size imposed on ourselves.
                result = Math.min(desiredSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                // No choice. Do what we are told.
                result = specSize;
                break;
            }
            return result;
        }

        /**
         * Start our media player if we are able
         */
        final void shouldStart() {
            if (mMediaPlayer != null) {
                mShouldStart = true;
                // A user pause survives surface and prepare events: the request is recorded but
                // only acted on once start() is called again.
                if (!mIsPaused) {
                    start();
                }
            }
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            // Returns 0 while no player exists.
            return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
        }


        @Override
        public int getBufferPercentage() {
            // The cached percentage is updated only after preparation, and 0 is returned while no
            // player exists.
            return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
        }

        @Override
        public int getCurrentPosition() {
            // if we've already completed, we might not be initialized any more, but we should still pretend we're at the end
            return mHasCompleted ? mDuration : isInitialized() ? mMediaPlayer.getCurrentPosition() : mPausedPosition;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }

        public boolean isPaused() {
            return mIsPaused;
        }

        @Override
        public boolean isPlaying() {
            return isInitialized() ? mMediaPlayer.isPlaying() : false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Before the video size is known both values are 0, which keeps the view at zero size
            // unless the parent forces EXACTLY.
            int width = resolveAdjustedSize(mVideoWidth, widthMeasureSpec);
            int height = resolveAdjustedSize(mVideoHeight, heightMeasureSpec);

            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Letterboxes to the video aspect ratio by comparing cross products. For example,
                // a 1280x720 video in an exact 1000x1000 gives 1280*1000 > 720*1000, so height
                // becomes 720*1000/1280 = 562.
                if (mVideoWidth * height > mVideoHeight * width) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height < mVideoHeight * width) {
                    width = (mVideoWidth * height) / mVideoHeight;
                }
            }

            setMeasuredDimension(width, height);
        }

        @Override
        public void pause() {
            if (isPlaying()) {
                mPausedPosition = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.pause();
                // The position is saved and a start is left pending, so the next start() seeks
                // back here and resumes.
                mShouldStart = true;
                mIsPaused = true;
            }
        }

        @Override
        public void seekTo(int msec) {
            if (isInitialized()) {
                mMediaPlayer.seekTo(msec);
                // The saved position is cleared once used, so start() does not seek to it a second
                // time.
                mPausedPosition = 0;
            }
        }

        @Override
        public void start() {
            // The paused flag clears even when the player cannot start yet, so a later shouldStart
            // from surfaceChanged or onPrepared starts it.
            mIsPaused = false;
            // Starts only when a start is pending, the player is prepared and not playing, the
            // surface exists, the view is shown, and the size checks against the surface pass.
            if (mShouldStart && mMediaPlayer != null && !mMediaPlayer.isPlaying() && mSurfaceCreated && isShown() && mWasPrepared &&
                    (mVideoWidth == 0 || mVideoHeight == 0 ||
                    mVideoWidth == mSurfaceWidth) && mVideoHeight == mSurfaceHeight) {
                if (mPausedPosition > 0) {
                    Log.d(VIEW_LOG_TAG, "seeking to " + mPausedPosition + " because we were paused");
                    // Seeking here also triggers onSeekComplete, which starts the player again and
                    // clears mShouldStart.
                    seekTo(mPausedPosition);
                }

                mMediaPlayer.start();
                mShouldStart = false;
            }
        }

        public void stopPlayback() {
            if (isInitialized()) {
                // Kept so that stop() can report how far the video got.
                mPausedPosition = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.stop();
            }
            // Release runs even without preparation, so a player still preparing is dropped too
            // and mMediaPlayer ends null.
            release();
        }
    }
}

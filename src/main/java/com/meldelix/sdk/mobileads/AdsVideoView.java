/*
 * Adds two things to the ZAP video view: a progress indicator and an optional click-through
 * button. The indicator is set up with the video's duration at load, fed positions while playing,
 * and paused or stopped along with playback. When click-through is enabled, each tap on the video
 * toggles between play and pause and shows a redirect button for a while. Pressing that button
 * passes this view to the delegate's onRedirectRequested.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.model.AdContent.ProgressType;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

@SuppressLint("ViewConstructor")
public class AdsVideoView extends ZAPVideoView {

    static final String LOG_TAG = AdsVideoView.class.getSimpleName();

    private final ProgressType mProgressType;
    private final boolean mClickThroughEnabled;
    private final String mClickThroughMessage;
    /**
     * Milliseconds the redirect button stays visible after a tap.
     */
    private final long CLICK_THROUGH_LENGTH = 3000; // 3 seconds

    private final ProgressIndicator mProgressIndicator;

    RelativeLayout mButtonLayout;
    private Button mRedirectButton;

    public AdsVideoView(Context context,
                        ZAPVideoViewDelegate videoViewDelegate,
                        Uri contentUri,
                        ProgressType progressType,
                        boolean clickThroughEnabled,
                        String clickThroughMessage) {
                            
        super(context, videoViewDelegate, contentUri);

        mProgressType = progressType;
        mClickThroughEnabled = clickThroughEnabled;
        mClickThroughMessage = clickThroughMessage;

        mProgressIndicator = new ProgressIndicator();
    }

    @Override
    protected void onVideoCompleted() {
        super.onVideoCompleted();

        mProgressIndicator.stop();
    }

    @Override
    protected void onVideoLoad() {

        // Runs before the superclass load handling, so the indicator already knows the duration
        // when progress callbacks begin.
        mProgressIndicator.initialize(this, mProgressType, mVideoView.getDuration());

        // The button layout is built only in this case, so mButtonLayout stays null when
        // click-through is off.
        if (mClickThroughEnabled) {
            initializeButtonLayout();

            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mButtonLayout.setClickable(true);
                    mButtonLayout.setVisibility(View.VISIBLE);

                    // Earlier pending hide runnables are not removed. Taps at 0 s and 2 s
                    // therefore hide the button at 3 s, not 5 s.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mButtonLayout.setClickable(false);
                            mButtonLayout.setVisibility(View.INVISIBLE);
                        }
                    }, CLICK_THROUGH_LENGTH);

                    if (!mVideoView.isPaused()) {
                        mVideoView.pause();
                    } else {
                        mVideoView.start();
                    }
                }
            };
            mVideoView.setOnClickListener(onClickListener);
        }

        super.onVideoLoad();
    }

    @Override
    protected void onVideoProgress(Runnable videoProgressRunnable, int currentPosition) {

        // Skipping updates while paused keeps the indicator from advancing on progress ticks
        // during a pause.
        if (!mVideoView.isPaused()) {
            mProgressIndicator.update(currentPosition);
        }
        super.onVideoProgress(videoProgressRunnable, currentPosition);
    }

    @Override
    public void pause() {
        super.pause();

        mProgressIndicator.pause();
    }

    @Override
    public void stop() {
        super.stop();

        mProgressIndicator.stop();
    }

    private void initializeButtonLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attachToRoot false, so that addView below is what places it in this view.
        mButtonLayout = (RelativeLayout) inflater.inflate(AdResource.layout.redirect.id(getContext()), this, false);
        mRedirectButton = (Button) mButtonLayout.findViewById(AdResource.id.redirectButton.id(getContext()));
        mRedirectButton.setText(mClickThroughMessage);
        mRedirectButton.setTextColor(0xFF264681);

        // Starts hidden and not clickable; only a tap on the video reveals it.
        mButtonLayout.setVisibility(View.INVISIBLE);
        mButtonLayout.setClickable(false);
        addView(mButtonLayout);

        mRedirectButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mDelegate.onRedirectRequested(AdsVideoView.this);
            }
        });
    }
}

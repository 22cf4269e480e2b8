/*
 * Chrome client for MRAIDWebView that passes fullscreen custom views, typically HTML5 video, to
 * the delegate and can log JavaScript console messages. It tracks one custom view and its callback
 * at a time, and dismisses any second show request while a view is held. The web view forwards
 * pause and resume so an embedded VideoView can be paused, its position saved and then restored.
 * Hiding runs either through onHideCustomView, which asks the delegate to remove the view and then
 * cleans up, or through onCustomViewHidden, which only cleans up.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

@SuppressWarnings("deprecation")
class MRAIDWebChromeClient extends WebChromeClient
{
    static private final String LOG_TAG = MRAIDWebChromeClient.class.getSimpleName();

    private final MRAIDWebView mWebView;
    /**
     * Non-null only while the delegate has accepted a custom view; cleared in onCustomViewHidden.
     */
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    private boolean mIsJavascriptLoggingEnabled = false;
    /**
     * Playback position in milliseconds saved on pause; 0 means there is nothing to restore.
     */
    private int mPausedPosition;

    MRAIDWebChromeClient(MRAIDWebView webView)
    {
        mWebView = webView;
    }

    /**
     * Only the focused child of a FrameLayout is checked. Any other layout, an unfocused video or
     * a null view yields null, so the video-specific steps are skipped.
     */
    private VideoView getVideoViewFromCustomView(View view)
    {
        if (view instanceof FrameLayout)
        {
            View possibleVideoView = ((FrameLayout) view).getFocusedChild();

            if (possibleVideoView instanceof VideoView)
            {
                return (VideoView) possibleVideoView;
            }
        }

        return null;
    }

    private boolean logConsoleMessage(String message, int lineNumber, String sourceID)
    {
        if (mIsJavascriptLoggingEnabled)
        {
            Log.i(LOG_TAG, message + "(" + lineNumber + ":" + sourceID + ")");
            return true;
        }

        return false;
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        View progressView = super.getVideoLoadingProgressView();

        // Substitutes an invisible, GONE view so the WebView still receives a view while a video
        // is loading.
        if (progressView == null) 
        {
            // No progress view for default behavior, return an empty view
        	progressView = new View(this.mWebView.getContext());
        	progressView.setBackgroundColor(Color.TRANSPARENT);
        	progressView.setVisibility(View.GONE);
        }

        return progressView;
    }

    boolean isJavascriptLoggingEnabled()
    {
        return mIsJavascriptLoggingEnabled;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID)
    {
        if (!logConsoleMessage(message, lineNumber, sourceID))
        {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        // A logged message is reported as handled; otherwise the superclass decides.
        return logConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId()) ? true : super.onConsoleMessage(consoleMessage);
    }

    /**
     * Stops playback before notifying the WebView's callback, then clears both fields so the next
     * show request is accepted. It shares the monitor with onHideCustomView; Java locks are
     * reentrant, so that method can call this one while it holds the lock.
     */
    void onCustomViewHidden()
    {
        synchronized(this)
        {
            if (mCustomView != null)
            {
                VideoView videoView = getVideoViewFromCustomView(mCustomView);

                if (videoView != null)
                {
                    videoView.stopPlayback();
                }

                if (mCustomViewCallback != null)
                {
                    mCustomViewCallback.onCustomViewHidden();
                }

                mCustomView = null;
                mCustomViewCallback = null;
            }
        }
    }

    @Override
    public void onHideCustomView()
    {
        synchronized(this)
        {
            if (mCustomView != null)
            {
                // The delegate removes the view from the UI first, and then the local state and
                // the callback are cleaned up.
                mWebView.getDelegate().hideView(mWebView, mCustomView);
                onCustomViewHidden();
            }
        }
    }

    void onPause()
    {
        // A null mCustomView is fine here because the lookup returns null and nothing happens.
        VideoView videoView = getVideoViewFromCustomView(mCustomView);

        if (videoView != null)
        {
            // save the position so we can restore it in onResume.
            mPausedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    void onResume()
    {
        VideoView videoView = getVideoViewFromCustomView(mCustomView);

        if (videoView != null)
        {
            // Playback restarts first. If a position was saved, the video seeks there and starts
            // again. For example, a pause at 42000 ms resumes at 42000, and the value is reset to
            // 0 so a later resume without a pause does not seek back.
            videoView.start();

            if (mPausedPosition > 0)
            {
                videoView.seekTo(mPausedPosition);
                mPausedPosition = 0;
                videoView.start();
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        // The requested orientation is ignored and the view is handled like any other.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        // A null view is ignored and its callback is not invoked.
        if (view != null)
        {
            // A custom view is already shown, so the new one is dismissed right away.
            if (mCustomView != null)
            {
                if (callback != null)
                {
                    // Tells the WebView the new view is already hidden, so it leaves its
                    // fullscreen state.
                    callback.onCustomViewHidden();
                }

                return;
            }

            VideoView videoView = getVideoViewFromCustomView(view);

            if (videoView != null)
            {
                // Give the video view a non-negative id derived from its hash code.
                int id = videoView.hashCode();

                // Negates a negative hash, so -5071 becomes 5071.
                if (id < 0)
                {
                    id = -id;
                }

                videoView.setId(id);
                // Disable touch and the media controller on the video view.
                videoView.setClickable(false);
                // Removing the media controller leaves the ad's own page as the only playback UI.
                videoView.setMediaController(null);
            }

            // The view and callback are stored only once the delegate accepts the view, so a
            // rejected view never becomes mCustomView.
            if (mWebView.getDelegate().showView(mWebView, view))
            {
                mCustomView = view;
                mCustomViewCallback = callback;
            }
            else
            {
                Log.w(LOG_TAG, "showView not handled by delegate");

                if (callback != null)
                {
                    callback.onCustomViewHidden();
                }
            }
        }
    }

    /**
     * Sets whether console messages are logged here.
     */
    void setJavascriptLoggingEnabled(boolean isEnabled)
    {
        // Logging follows the argument.
        mIsJavascriptLoggingEnabled = isEnabled;
    }
}

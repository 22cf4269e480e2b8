/*
 * Lowers the music stream for ad playback and puts it back afterwards; setDesiredVolume must run
 * first, and restoreVolume only acts when that call actually lowered the volume.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

public class AdVolumeSettings
{
    private final AudioManager mAudioManager;
    private int mAdVolume;
    private boolean mVolumeChanged = false;
    private int mPreviousVolume;

    public AdVolumeSettings(final Context context)
    {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Determine if we should be muted depending on user settings
     * 
     * @return true if we should mute video playback
     */
    private boolean shouldMute()
    {
        // Silent and vibrate ringer modes both count as muted.
        return mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    public void restoreVolume()
    {
        if (mVolumeChanged)
        {
            final int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // If the user changed the volume during the ad, the current level no longer matches
            // mAdVolume and their choice is kept.
            if (currentVolume == mAdVolume)
            {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreviousVolume, 0);
            }
        }
        mVolumeChanged = false;
    }

    public void setDesiredVolume(final float desiredVolume)
    {
        float desiredValue = desiredVolume;
        if (shouldMute())
        {
            desiredValue = 0.0f;
        }
        else if (desiredValue < 0.0f)
        {
            desiredValue = 0.0f;
        }
        else if (desiredValue > 1.0f)
        {
            desiredValue = 1.0f;
        }

        mPreviousVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The desired value scales the current level, e.g. 0.5 × 15 rounds to 8; because the
        // factor is at most 1, the volume is never raised, and at 1.0 nothing changes.
        mAdVolume = Math.round(desiredValue * mPreviousVolume);
        if (mAdVolume < mPreviousVolume)
        {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAdVolume, 0);
            mVolumeChanged = true;
        }
    }
}

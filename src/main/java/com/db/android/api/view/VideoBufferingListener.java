/*
 * Stores each MediaPlayer buffering update in the owning DBVideoView's bufferPercent field, so the
 * view always holds the latest percentage.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;

final class VideoBufferingListener implements MediaPlayer.OnBufferingUpdateListener
{
    private DBVideoView videoView;

    VideoBufferingListener(DBVideoView videoView)
    {
        this.videoView = videoView;
    }

    @Override
    public final void onBufferingUpdate(final MediaPlayer mp, final int percent)
    {
        videoView.bufferPercent = percent;
    }

}

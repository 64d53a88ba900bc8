/*
 * Handles MediaPlayer playback errors for a DBVideoView: it logs both error codes, moves the view
 * into STATE_ERROR, hides any controller and passes the error to the view's own listener if one is
 * set.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoErrorListener implements MediaPlayer.OnErrorListener
{
    private DBVideoView videoView;

    VideoErrorListener(DBVideoView videoView)
    {
        this.videoView = videoView;
    }

    @Override
    public final boolean onError(final MediaPlayer mp, final int framework_err,
            final int impl_err)
    {
        Log.d(videoView.TAG, "Error: " + framework_err + "," + impl_err);
        videoView.currentState = DBVideoView.STATE_ERROR;
        // Setting targetState as well matters, because surfaceChanged only restarts playback when
        // targetState is STATE_PLAYING.
        videoView.targetState = DBVideoView.STATE_ERROR;

        if (null != videoView.mediaController)
        {
            videoView.mediaController.hide();
        }

        if (null != videoView.mOnErrorListener
                && videoView.mOnErrorListener.onError(videoView.mediaPlayer,
                        framework_err, impl_err))
        {
        }

        // True is returned whatever the view's listener answers, so the player treats every error
        // as handled.
        return true;
    }

}

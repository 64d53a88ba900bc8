/*
 * Ties a DBVideoView's player to the life of its drawing surface. A new surface stores the holder
 * and opens the video. A size change resumes playback when it is wanted. Losing the surface hides
 * the controller, saves the position and releases the player.
 */
package com.db.android.api.view;

import android.view.SurfaceHolder;

final class VideoSurfaceCallback implements SurfaceHolder.Callback
{
    private DBVideoView videoView;

    VideoSurfaceCallback(DBVideoView videoView)
    {
        this.videoView = videoView;
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder,
            final int format, final int w, final int h)
    {
        videoView.expectedWidth = w;
        videoView.expectedHeight = h;
        final boolean isValidState = (videoView.targetState == DBVideoView.STATE_PLAYING);
        // Playback resumes only on an exact size match: for example, a 640x360 surface for a
        // 640x360 video; any other size starts nothing.
        final boolean hasValidSize = (videoView.videoWidth == w && videoView.videoHeight == h);
        if (null != videoView.mediaPlayer && isValidState && hasValidSize)
        {
            // A nonzero pendingSeek is applied before start so playback begins from the saved
            // point.
            if (videoView.pendingSeek != 0)
            {
                videoView.seekTo(videoView.pendingSeek);
            }
            videoView.start();
            if (null != videoView.mediaController)
            {
                videoView.mediaController.show();
            }
        }
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder)
    {
        videoView.surfaceHolder = holder;
        videoView.openVideo();
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder)
    {
        videoView.surfaceHolder = null;
        if (null != videoView.mediaController)
        {
            videoView.mediaController.hide();
        }
        // The position is read before the release below, so the current point is kept in
        // seekOffset across surface loss.
        videoView.seekOffset = videoView.getCurrentPosition();
        videoView.releasePlayer(true);
    }

}

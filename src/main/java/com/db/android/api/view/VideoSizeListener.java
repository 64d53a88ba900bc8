/*
 * Keeps a DBVideoView's recorded video size and surface buffer size in step with the player
 * whenever the video size changes.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;

final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
	private DBVideoView videoView;

	VideoSizeListener(DBVideoView videoView) {
		this.videoView = videoView;
	}

	/**
	 * Reads the size from the player rather than the arguments, and skips setFixedSize while
	 * either dimension is 0.
	 */
	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoView.videoWidth = mp.getVideoWidth();
		videoView.videoHeight = mp.getVideoHeight();
		if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
			videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
		}
	}
}

/*
 * Completes the PREPARING step for a DBVideoView. It marks the view PREPARED, enables pause and
 * seeking, notifies the caller's listener, applies any parked seek, and starts playback when
 * targetState asks for it.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	private DBVideoView videoView;

	PreparedListener(DBVideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		// 已准备
		videoView.currentState = DBVideoView.STATE_PREPARED;
		videoView.seekForwardable = videoView.pausable = videoView.seekBackable = true;
		if (videoView.mOnPreparedListener != null) {
			videoView.mOnPreparedListener.onPrepared(videoView.mediaPlayer);
		}
		if (videoView.mediaController != null) {
			videoView.mediaController.setEnabled(true);
		}
		videoView.videoWidth = mp.getVideoWidth();
		videoView.videoHeight = mp.getVideoHeight();
		// Kept in a local because seekTo now runs directly and clears pendingSeek, while the value
		// is still needed below.
		int seekToPosition = videoView.pendingSeek;
		if (seekToPosition != 0) {
			videoView.seekTo(seekToPosition);
		}
		if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {

			videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
			// If the expected size differs from the video size, it returns here without starting.
			if (videoView.expectedWidth != videoView.videoWidth || videoView.expectedHeight != videoView.videoHeight) {
				return;
			}

			// 目标状态为播放
			if (videoView.targetState == DBVideoView.STATE_PLAYING) {
				videoView.start();
				if (videoView.mediaController != null) {
					videoView.mediaController.show();
				}
			} else if (!videoView.isPlaying() && (seekToPosition != 0 || videoView.getCurrentPosition() > 0)) {
				if (videoView.mediaController != null) {
					videoView.mediaController.show(0);
				}
			}

		} else if (videoView.targetState == DBVideoView.STATE_PLAYING) {
			videoView.start();
		}
	}
}

/*
 * Handles the end of playback for a DBVideoView by writing its package-private state fields,
 * hiding its controller and forwarding to the caller's completion listener.
 */
package com.db.android.api.view;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	private DBVideoView videoView;

	CompletionListener(DBVideoView videoView){
		this.videoView = videoView;
	}
	
	 
	
	/**
	 * currentState passes through COMPLETED and ends as RELEASED while targetState stays
	 * COMPLETED; the caller's listener receives the view's mediaPlayer field rather than mp.
	 */
	@Override
	public final void onCompletion(MediaPlayer mp) {
		// 播放完成，随后置为已释放状态
		videoView.currentState = DBVideoView.STATE_COMPLETED;
		videoView.targetState = DBVideoView.STATE_COMPLETED;
		videoView.currentState = DBVideoView.STATE_RELEASED;
		if (videoView.mediaController != null) {
			videoView.mediaController.hide();
		}
		if (videoView.completionListener != null) {
			videoView.completionListener.onCompletion(videoView.mediaPlayer);
		}
	}
}

/*
 * Plays one video URI on a SurfaceView and exposes it through MediaPlayerControl. setVideoPath
 * parses the path, and openVideo builds a new MediaPlayer only once surfaceHolder is set, wiring
 * in the helper listener objects, which update this view's package-private fields directly.
 * currentState is what the player is doing and targetState is what the caller last asked for, so a
 * start() or pause() issued before preparation is honored by PreparedListener. A seek requested
 * before the player is ready is parked in pendingSeek and applied on prepare.
 */
package com.db.android.api.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.RelativeLayout;

import com.db.android.api.bitmap.core.DownloadProgress;

import java.io.IOException;

public class DBVideoView extends SurfaceView implements MediaPlayerControl {
	String TAG = "VideoView";
	/** 期待高度 */
	int expectedHeight;
	/** 期待宽度 */
	int expectedWidth;
	/** 缓冲完成的百分比 */
	int bufferPercent;
 
	/**
	 * Null whenever no player exists; isInPlaybackState checks it before any call on it.
	 */
	MediaPlayer mediaPlayer = null;
	MediaController mediaController;
	SurfaceHolder surfaceHolder = null;
	/** 当前状态 */
	int currentState = 0;
	/** 播放是否可进行暂停操作 */
	boolean pausable;
	/** 目标状态 */
	int targetState = 0;
	int videoWidth;
	/** 播放是否可进行后退操作 */
	boolean seekBackable;
	/** 播放是否可进行快进操作 */
	boolean seekForwardable;
	OnCompletionListener completionListener;
	OnErrorListener mOnErrorListener;
	OnPreparedListener mOnPreparedListener;
	private Uri videoUri;
	int videoHeight;
	/** 挂起标志 */
	private boolean suspended = false;
	/** 锁定标志 */
	private boolean locked = false;
	/** 等待播放的位置 */
	int pendingSeek;
	private boolean fullScreen;
	private int lastPosition;
	/**
	 * Cached length in ms; -1 means not yet read, and getDuration refreshes it.
	 */
	private int duration;
	protected int seekOffset = 0;
	/**
	 * Each view has one instance of each helper listener, and each one holds this view; openVideo
	 * installs them on every new player.
	 */
	private OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);
	private OnPreparedListener internalPreparedListener = new PreparedListener(this);
	private OnCompletionListener internalCompletionListener = new CompletionListener(this);
	private OnErrorListener internalErrorListener = new VideoErrorListener(this);
	private OnBufferingUpdateListener bufferingListener = new VideoBufferingListener(this);
	private SurfaceHolder.Callback surfaceCallback = new VideoSurfaceCallback(this);
	private Context mContext;
	private DownloadProgress loader;
	/**
	 * currentState and targetState take these values. isInPlaybackState treats ERROR, IDLE and
	 * PREPARING as not playable, and every other value, RELEASED included, as playable when a
	 * player exists.
	 */
	static final int STATE_ERROR = -1;
	static final int STATE_IDLE = 0;
	static final int STATE_PREPARING = 1;
	static final int STATE_PREPARED = 2;
	static final int STATE_PLAYING = 3;
	static final int STATE_PAUSED = 4;
	static final int STATE_COMPLETED = 5;
	static final int STATE_RELEASED = 6;
	static final int STATE_STOPPED = 7;
	private boolean layoutLocked;
	private int lastState;

	public DBVideoView(Context context) {
		super(context);
		mContext = context;
		initVideoView();
	}

	public DBVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
		initVideoView();
	}

	public DBVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initVideoView();
	}

	/**
	 * Resets and then releases the player, returning to IDLE. Passing false keeps targetState, so
	 * a start() requested before a reopen still takes effect after preparation. Does nothing when
	 * no player exists.
	 */
	public final void releasePlayer(boolean includeLastState) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			if (includeLastState) {
				targetState = STATE_IDLE;
			}
		}
	}

	public final void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	private static int resolveAdjustedSize(int desiredSize, int measureSpec) {
		int result = desiredSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			/*
			 * Parent says we can be as big as we want. Just don't be larger than
			 * max size imposed on ourselves.
			 */
			result = desiredSize;
			break;

		case MeasureSpec.AT_MOST:
			/*
			 * Parent says we can be as big as we want, up to specSize. Don't be
			 * larger than specSize, and don't be larger than the max size
			 * imposed on ourselves.
			 */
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
	 * Returns early without a URI. Without a surface it only requests push buffers and makes the
	 * view visible; the player is created by a later call that finds surfaceHolder set.
	 */
	final void openVideo() {
		if (videoUri == null) {
			// not ready for playback yet
			return;
		}
		if (surfaceHolder == null) {
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			setVisibility(View.VISIBLE);
		} else {
			// we shouldn't clear the target state, because somebody might have
			// called start() previously
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			mContext.sendBroadcast(i);
			// false preserves targetState, as explained on releasePlayer.
			releasePlayer(false);

			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(internalPreparedListener);
				mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
				// -1 forces getDuration to ask the new player.
				duration = -1;
				mediaPlayer.setOnCompletionListener(internalCompletionListener);
				mediaPlayer.setOnErrorListener(internalErrorListener);
				mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
				bufferPercent = 0;
				mediaPlayer.setDataSource(mContext, videoUri);
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setScreenOnWhilePlaying(true);
				// Preparation runs asynchronously, and PreparedListener completes the move out of
				// PREPARING.
				mediaPlayer.prepareAsync();
				// we don't set the target state here either, but preserve the
				// target state that was there before.
				currentState = STATE_PREPARING;
				attachMediaController();
			} catch (IOException ex) {
				Log.w(TAG, "Unable to open content: " + videoUri, ex);
				currentState = STATE_ERROR;
				targetState = STATE_ERROR;
				internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return;
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "Unable to open content: " + videoUri, ex);
				currentState = STATE_ERROR;
				targetState = STATE_ERROR;
				internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return;
			}
		}
	}

	private void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	private void setLocked(boolean locked) {
		this.locked = locked;
	}

	private boolean isSuspended() {
		return suspended;
	}

	private boolean isLocked() {
		return locked;
	}

	private int getPendingPosition() {
		return seekOffset;
	}

	private void setMediaController(MediaController controller) {
		if (mediaController != null) {
			mediaController.hide();
		}
		mediaController = controller;
		attachMediaController();
	}

	/**
	 * 挂载视频控制器
	 */
	private void attachMediaController() {
		// Needs both a player and a controller. The controller anchors on the parent when that is
		// a View, otherwise on this view, and is enabled only while playback calls are allowed.
		if (mediaPlayer != null && mediaController != null) {
			mediaController.setMediaPlayer(this);
			View anchorView = getParent() instanceof View ? (View) getParent() : this;
			mediaController.setAnchorView(anchorView);
			mediaController.setEnabled(isInPlaybackState());
		}
	}

	/**
	 * Assumes mediaController is non-null; every caller checks it first.
	 */
	private void toggleMediaControllerVisibility() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}

	private void toggleLayoutMode() {
		fullScreen = !fullScreen;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
		setLayoutParams(lp);
	}

	private boolean toggleLayoutModeState() {
		fullScreen = !fullScreen;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
		setLayoutParams(lp);
		return fullScreen;
	}

	private boolean isPaused() {
		return currentState == STATE_PAUSED;
	}

	private void fastForward() {
		seekTo(getCurrentPosition() + 15000);
	}

	private boolean isInPlaybackState() {
		return (mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING);
	}

	private DownloadProgress getLoader() {
		return loader;
	}

	private void setLoader(DownloadProgress loader) {
		this.loader = loader;
	}

	private void reserved(int pixelWeight) {
	}

	private void rewind() {
		// 回退15秒
		seekTo(getCurrentPosition() - 15000);
	}

	/**
	 * Run from the constructors. It registers the surface callback that receives surface events,
	 * makes the view focusable so key events reach onKeyDown, and starts both states at IDLE.
	 */
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(surfaceCallback);
		// Important for receiving the events
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
	}

	/**
	 * Stores the URI and clears any parked seek, then opens the player and requests a new layout
	 * and redraw.
	 */
	private void setVideoURI(Uri uri) {
		Log.w(TAG, "URI : " + uri);
		videoUri = uri;
		pendingSeek = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	@Override
	public boolean canPause() {
		return pausable;
	}

	@Override
	public boolean canSeekBackward() {
		return seekBackable;
	}

	@Override
	public boolean canSeekForward() {
		return seekForwardable;
	}

	/**
	 * Returns a fixed 0 rather than the player's session.
	 */
	@Override
	public int getAudioSessionId() {
		return 0;
	}

	/**
	 * Reports the last value stored in bufferPercent, which is reset to 0 on each open; returns 0
	 * without a player.
	 */
	@Override
	public int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercent;
		}
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Caches the first positive duration the player reports. Outside a playable state it resets
	 * the cache and returns -1, so callers must handle -1.
	 */
	@Override
	public int getDuration() {
		if (isInPlaybackState()) {
			if (duration > 0) {
				return duration;
			}
			duration = mediaPlayer.getDuration();
			return duration;
		}
		duration = -1;
		return duration;
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	/**
	 * Back, volume, menu and call keys go straight to the superclass. With a playable player and a
	 * controller, play/pause or the headset hook toggles playback and consumes the key. Stop while
	 * playing pauses and shows the controller, and any other key toggles the controller; both of
	 * these still fall through to super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_MENU
				&& keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL;
		if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mediaPlayer.isPlaying()) {
					pause();
					mediaController.show();
				} else {
					start();
					mediaController.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
				pause();
				mediaController.show();
			} else {
				toggleMediaControllerVisibility();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When both specs are EXACTLY, the view takes exactly the given size; otherwise SurfaceView's
	 * own measuring applies, and the video's dimensions play no part here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (specWidthMode == MeasureSpec.EXACTLY && specHeightMode == MeasureSpec.EXACTLY) {
			setMeasuredDimension(specWidth, specHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Returning false leaves the event unconsumed, so later events of the same gesture are not
	 * delivered here; the toggle runs on the first event of each gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaControllerVisibility();
		}
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaControllerVisibility();
		}

		return false;
	}

	/**
	 * targetState becomes PAUSED even when nothing is playing, which keeps PreparedListener from
	 * starting playback.
	 */
	@Override
	public void pause() {
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = STATE_PAUSED;
		}
		targetState = STATE_PAUSED;
	}

	/**
	 * Targets below 1000 ms are raised to 1000, so seekTo(0) lands at 1000, and a rewind from 5000
	 * ms asks for -10000 and gets 1000. As a result a parked pendingSeek is never 0, and
	 * PreparedListener reads 0 as no pending seek.
	 */
	@Override
	public void seekTo(int milliSeconds) {

		if (milliSeconds < 1000) {
			milliSeconds = 1000;
		}
		if (isInPlaybackState()) {
			// 让MediaPlayer直接Seek
			mediaPlayer.seekTo(milliSeconds);
			/*
			 * 重置PendingSeek
			 */
			pendingSeek = 0;
			seekOffset = 0;
		} else {
			// Parked until the player reaches PREPARED.
			pendingSeek = milliSeconds;
			seekOffset = 0;
		}

	}

	public final void setOnCompletionListener(OnCompletionListener l) {
		completionListener = l;
	}

	public final void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public final void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	/**
	 * Suspension or locking blocks the actual start but not the recorded targetState PLAYING,
	 * which PreparedListener acts on after preparation.
	 */
	@Override
	public void start() {
		if (!isSuspended() && !isLocked() && isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

	/**
	 * Unlike releasePlayer, it stops before releasing, always clears targetState, and hides the
	 * view as INVISIBLE, which keeps its layout space.
	 */
	public final void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			targetState = STATE_IDLE;
			setVisibility(View.INVISIBLE);
		}
	}

}

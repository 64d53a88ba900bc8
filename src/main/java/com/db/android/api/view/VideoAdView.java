/*
 * Shows a video ad: a DBVideoView with the inherited timer and corner-label TextViews. Unlike the
 * picture and GIF views it has no model branch; a null or full-screen config gives the full-screen
 * layout and any other config the windowed one, both at construction and on every invalidate.
 */
package com.db.android.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.db.android.api.ui.factory.ViewConfig;

public class VideoAdView extends BaseAdView {
	public DBVideoView videoView;

	public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VideoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoAdView(Context context,int model) {
		super(context,model);
		init(context);
	}
	
	public VideoAdView(Context context){
		super(context);
		init(context);
	}
	
	public VideoAdView(Context context, ViewConfig config){
		super(context,config);
		init(context);
	}

	
	private void init(Context context){
		videoView = new DBVideoView(context);
		addView(videoView);
		// The video draws on its own surface rather than in the view hierarchy, so its stacking is
		// set by these calls and not by child order.
		videoView.setZOrderOnTop(true);
		videoView.setZOrderMediaOverlay(true);
		timerView = new TextView(context);
		addView(timerView);
		cornerView = new TextView(context);
		addView(cornerView);
		// layoutFullScreen needs the timer and the label already created, hence the order above;
		// layoutWindowed also needs a non-null config, which the condition guarantees.
		if (config == null || config.isFullScreen) {
			layoutFullScreen(videoView);
		} else {

			layoutWindowed(videoView);
		}

		timerView.setBackgroundColor(0x33000000);
		timerView.setTextColor(0x99FFFFFF);
		timerView.setGravity(Gravity.CENTER);

		cornerView.setBackgroundColor(0x66B5BCC2);
		cornerView.setTextColor(0xFFFCFDFD);
		cornerView.setGravity(Gravity.CENTER);
		cornerView.setText("广告");
		setFocusable(true);
		requestFocus();
	}
	
	
	
	@Override
	public final void setCornerHidden(boolean show){
		if (show)
			cornerView.setVisibility(View.GONE);
		else
			cornerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Repositions all three children from the current config before each redraw request.
	 */
	@Override
	public void invalidate() {
		if (config == null || config.isFullScreen) {
			layoutFullScreen(videoView);
		} else {
			layoutWindowed(videoView);
		}
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
	}

	/**
	 * Drops the child references, videoView included, without removing or stopping the views.
	 */
	@Override
	public final void clear() {
		videoView = null;
		timerView = null;
		cornerView = null;
	}
}

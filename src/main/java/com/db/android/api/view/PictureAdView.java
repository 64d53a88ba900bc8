/*
 * Shows a picture ad: an ImageView stretched with FIT_XY, with the inherited timer and
 * corner-label TextViews added after it so they draw on top. Children are created before any
 * layout call, because the inherited layout methods set parameters on the timer and the label.
 * Model 2 fills the parent and places only the label; otherwise a null or full-screen config gives
 * the full-screen layout and any other config the windowed one. invalidate reapplies that
 * config-based choice on every redraw request.
 */
package com.db.android.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.android.api.ui.factory.Axis;
import com.db.android.api.ui.factory.UIFactory;
import com.db.android.api.ui.factory.ViewConfig;

public class PictureAdView extends BaseAdView {
	public ImageView pictureView;

	public PictureAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PictureAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PictureAdView(Context context,int model) {
		super(context,model);
		init(context);
	}
	
	public PictureAdView(Context context){
		super(context);
		init(context);
	}
	
	public PictureAdView(Context context, ViewConfig config){
		super(context,config);
		init(context);
	}
	
	
	private void init(Context context){
		pictureView = new ImageView(context);
		pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
		pictureView.setBackgroundColor(0xFF000000);
		
		addView(pictureView);
		timerView = new TextView(context);
		addView(timerView);
		cornerView = new TextView(context);
		addView(cornerView);

		// mModel is already set because init runs after the superclass constructor. Model 2 makes
		// the picture transparent, replacing the black background set above, aligns the label's
		// right edge with the picture through viewId, and leaves the timer with default
		// parameters.
		if (this.mModel == 2) {
			pictureView.setLayoutParams(UIFactory.createRelativeLayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false));
			pictureView.setId(viewId);
			pictureView.setBackgroundColor(0x00000000);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Axis.scaleX(54), Axis.scaleY(23));
			rlp.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
			cornerView.setLayoutParams(rlp);
			cornerView.setTextSize(Axis.scale(16) / getResources().getDisplayMetrics().scaledDensity);
			
		}else{
			// layoutWindowed needs a non-null config, which this condition guarantees.
			if (config == null || config.isFullScreen) {
				layoutFullScreen(pictureView);
			} else {
				layoutWindowed(pictureView);
			}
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
	
	/**
	 * Same behavior as the inherited method, made final here: true hides the label with GONE and
	 * false shows it.
	 */
	@Override
	public final void setCornerHidden(boolean show){
		if (show)
			cornerView.setVisibility(View.GONE);
		else
			cornerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reapplies the config-based layout before each redraw request, which replaces the model 2
	 * placement.
	 */
	@Override
	public void invalidate() {
		if (config == null || config.isFullScreen) {
			layoutFullScreen(pictureView);
		} else {
			layoutWindowed(pictureView);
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
	 * Drops the child references, pictureView included, without removing the views.
	 */
	@Override
	public final void clear() {
		pictureView = null;
		timerView = null;
		cornerView = null;
	}
}

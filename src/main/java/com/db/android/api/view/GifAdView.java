/*
 * Shows a GIF ad: a GifImageView with the inherited timer and corner-label TextViews stacked above
 * it in add order. init adds all three children before any layout call, because the inherited
 * layout methods set parameters on the timer and the label. Model 2 uses its own fixed label
 * placement; otherwise the ViewConfig chooses the full-screen or windowed layout. invalidate
 * repeats the config-based choice on every redraw request, whatever the model.
 */
package com.db.android.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.android.api.gif.GifImageView;
import com.db.android.api.ui.factory.Axis;
import com.db.android.api.ui.factory.UIFactory;
import com.db.android.api.ui.factory.ViewConfig;

public class GifAdView extends BaseAdView {
	public GifImageView gifView;
	
	
	

	public GifAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GifAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GifAdView(Context context,int model) {
		super(context,model);
		init(context);
	}
	
	public GifAdView(Context context){
		super(context);
		init(context);
	}
	public GifAdView(Context context, ViewConfig config) {
		super(context, config);
		init(context);
	}

	/**
	 * Drops the child references, gifView included, without removing the views.
	 */
	@Override
	public final void clear() {
		gifView = null;
		timerView = null;
		cornerView = null;
	}
	
	private void init(Context context){
		gifView = new GifImageView(context);
		gifView.setScaleType(ImageView.ScaleType.FIT_XY);
		gifView.setBackgroundColor(0xFF000000);
		
		addView(gifView);
		timerView = new TextView(context);
		addView(timerView);
		cornerView = new TextView(context);
		addView(cornerView);
		// mModel is already set here because init runs after the superclass constructor. In this
		// branch the timer gets no layout parameters, and the label stays at the top while its
		// right edge aligns with the GIF's.
		if (this.mModel == 2) {
			gifView.setLayoutParams(UIFactory.createRelativeLayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false));
			// The ALIGN_RIGHT rule on the label needs this id.
			gifView.setId(viewId);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Axis.scaleX(54), Axis.scaleY(23));
			rlp.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
			cornerView.setLayoutParams(rlp);
			cornerView.setTextSize(Axis.scale(16) / getResources().getDisplayMetrics().scaledDensity);
			
		}else{
			if (config == null || config.isFullScreen) {
				layoutFullScreen(gifView);
			} else {
				layoutWindowed(gifView);
			}
		}

		

		// Colors are ARGB, so the timer gets a translucent black background with partly
		// transparent white text.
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
	 * Reapplies the config-based layout before each redraw request, which replaces the model 2
	 * placement with the full-screen or windowed one.
	 */
	@Override
	public void invalidate(){
		if (config == null || config.isFullScreen) {
			layoutFullScreen(gifView);
		} else {
			layoutWindowed(gifView);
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
}

/*
 * Provides the shared RelativeLayout for ad views: subclasses create a media child plus a timer
 * TextView and a corner-label TextView, then call layoutFullScreen or layoutWindowed to position
 * all three. layoutFullScreen uses fixed arguments passed to UIFactory. layoutWindowed sizes the
 * two overlays from the ViewConfig dimensions, so it needs the ViewConfig constructor to have
 * supplied a config. During display, setText, hideTimer and setCornerHidden drive the overlays.
 */
package com.db.android.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.android.api.inter.AdLayout;
import com.db.android.api.ui.factory.Axis;
import com.db.android.api.ui.factory.UIFactory;
import com.db.android.api.ui.factory.ViewConfig;

public class BaseAdView extends RelativeLayout implements AdLayout {
	private static int defaultModel = 2;
	private static String adLabel = "广告";
	private int pendingWidth;
	private int pendingHeight;
	/**
	 * Set only by the ViewConfig constructor; the subclasses treat null as a request for the
	 * full-screen layout.
	 */
	ViewConfig config;
	public TextView timerView ;
	public TextView cornerView ;
	boolean labelHidden ;
	/**
	 * Set only by the (Context, int) constructor, so every other constructor leaves it 0;
	 * GifAdView and PictureAdView compare it with 2 to pick their layout.
	 */
	int mModel;
	/**
	 * Id given to the media child so the RelativeLayout.ALIGN_RIGHT rules on the overlays can
	 * refer to it.
	 */
	int viewId = 1038;
	/**
	 * Fractions of config.width and config.height used only by layoutWindowed; see the worked
	 * example there.
	 */
	private float timerWidthRatio  = 0.0416666679f;
	private float timerHeightRatio  = 0.0740740746f;
	private float cornerHeightRatio  = 0.0203703707f;
	private float cornerWidthRatio  =  0.028124999f; 
	private BaseAdView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		 
	}

	public BaseAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		 
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 
	}
	
	public BaseAdView(Context context,int model) {
		super(context);
		this.mModel = model;
	}
	
	public BaseAdView(Context context){
		super(context);
	}
	
	public BaseAdView(Context context, ViewConfig config){
		super(context);
		this.config = config;
	}
	
	public final void hideTimer() {
		if (timerView != null) {
			timerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires timerView and cornerView to be non-null, as they are after a subclass init and
	 * before clear().
	 */
	@Override
	public final void layoutFullScreen(View view) {
		// 计算本视图的Layout参数
		LayoutParams lp = UIFactory.createRelativeLayoutParams(0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		view.setLayoutParams(lp);
	
		// 计算定时器视图的Layout参数
		lp = UIFactory.createRelativeLayoutParams(1740, 60, 80, 80, false);
		timerView.setLayoutParams(lp);
		// 把像素尺寸转换为逻辑尺寸
		float scalePixels = Axis.scale(44) / getResources().getDisplayMetrics().scaledDensity;
		// 计算定时器视图的字体大小
		timerView.setTextSize(scalePixels);

		// 计算角标的Layout参数
		lp = UIFactory.createRelativeLayoutParams(1866, 1058, 54, 22, false);
		cornerView.setLayoutParams(lp);
		
		// Same sp conversion for the corner label.
		scalePixels = Axis.scale(16) / getResources().getDisplayMetrics().scaledDensity;
		cornerView.setTextSize(scalePixels);
	}

	
 
	
	/**
	 * Drops the references only; the views stay attached as children. Afterwards hideTimer and
	 * setText do nothing, while both layout methods and setCornerHidden dereference these fields.
	 */
	public void clear() {
		timerView = null;
		cornerView = null;
	}

	/**
	 * With config.width 1920 and config.height 1080, the timer is 80x80 with top margin
	 * (int)240.0…/4 = 60 and right margin (int)400.0…/4 = 100; the top margin comes from the width
	 * ratio and the right margin from the height ratio. The label is (int)53.99… = 53 wide and 22
	 * high, with top margin 1080 − 22 = 1058. config must be non-null.
	 */
	@Override
	public final void layoutWindowed(View view) {
		// 计算本视图的Layout参数
		LayoutParams lp = UIFactory.createRelativeLayoutParams(0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		view.setLayoutParams(lp);
		// The ALIGN_RIGHT rules below need this id on the media child.
		view.setId(viewId);
		
		// 计算定时器视图的Layout参数
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) (config.width * timerWidthRatio), (int) (config.height * timerHeightRatio));
		rlp.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
		rlp.setMargins(0, (int) (config.width * timerWidthRatio * 3) / 4, (int) (config.height * timerHeightRatio * 5) / 4, 0);
		timerView.setLayoutParams(rlp);
		timerView.setTextSize(config.timerFontSize);

		// 计算角标的Layout参数
		rlp = new RelativeLayout.LayoutParams((int) (config.width * cornerWidthRatio), (int) (config.height * cornerHeightRatio));
		rlp.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
		rlp.setMargins(0, config.height - (int) (config.height * cornerHeightRatio), 0, 0);
		cornerView.setLayoutParams(rlp);
		cornerView.setTextSize(config.adCornerFontSize);
	}
	
	/**
	 * Delegates unchanged; the subclasses override it to reapply their layout before redrawing.
	 */
	@Override
	public void invalidate(){
		super.invalidate();
	}
 
	/**
	 * true hides the label with GONE, so it takes no space; false shows it again. cornerView must
	 * be non-null.
	 */
	public void setCornerHidden(boolean show) {
		if (show)
			cornerView.setVisibility(View.GONE);
		else
			cornerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the whole number of seconds as plain text; ignored once timerView is null.
	 */
	public final void setText(int seconds) {
		if (timerView != null) {
			timerView.setText("" + seconds);
		}
	}
	
	
}

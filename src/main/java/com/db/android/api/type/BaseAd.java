/*
 * Holds the state shared by ad controllers (context, parent view group, view config, display mode,
 * current ad view, listener, showing flag and open time) and builds the concrete ad view for a
 * media type. Loading, display and message handling are left to subclasses: the lifecycle hooks
 * here are empty, and `open()` only forwards to `open(true)`. Messages posted to `mHandler` come
 * back to the ad's `handleCmd` on the thread whose looper the handler was created on. The handler
 * holds the ad only through a weak reference.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.db.android.api.factory.AdViewFactory;
import com.db.android.api.inter.AdController;
import com.db.android.api.listener.AdListener;
import com.db.android.api.retry.RetryManager;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.view.BaseAdView;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import java.lang.ref.WeakReference;

public class BaseAd implements AdViewFactory, AdController {
	/**
	 * Subclasses compare the time elapsed since `openTime` against this value in milliseconds to
	 * decide whether a close counts as a full display.
	 */
	public static final int FORBIDDEN_TIME = 1200;//展示超过该时长（毫秒）后关闭，才算作一次完整展示
	protected Handler mHandler;
	protected Activity mContext;
	protected ViewConfig config;//自定义广告View相关属性（如自定义宽高等）
	protected ViewGroup mViewParent;
	protected int mModel;//广告显示模式
	protected long openTime;//展示时当前系统自1970年至今的时间，用于设定时间间隔
	protected BaseAdView mAdView;
	protected int mAdType;//展示的广告类型：图片、视频或Gif
	protected String mAdmediaurl;//广告媒体地址
	protected boolean isAutoRemove = false;//关闭广告时是否清除广告View
	protected AdListener mListener;//广告事件接口
	protected String adId;//广告id，用于数据库的查询
	protected boolean isShowing;//是否正在展示
	/**
	 * Message codes for `mHandler` are zero or negative; `PauseAd.handleCmd` acts only on codes at
	 * or below zero while an ad is showing.
	 */
	public static final int NO_AD_MESSAGE = -1;//无广告，或异常展示
	public static final int AD_END = 0;//广告结束
	public static final int AD_EXIT = -2;

	/**
	 * Sets up only the handler: `RetryManager` is not initialized and `mContext` and `mViewParent`
	 * stay null.
	 */
	public BaseAd() {
		mHandler = new MyHandler(this);
	}

	public BaseAd(Activity context) {
		RetryManager.init(context);
		mHandler = new MyHandler(this);
		this.mContext = context;
	}

	public BaseAd(Activity context, ViewGroup viewParent) {
		RetryManager.init(context);
		mHandler = new MyHandler(this);
		this.mViewParent = viewParent;
		this.mContext = context;
	}

	@Override
	public BaseAdView generateAd(int type){
		BaseAdView view = null;
		if (mModel == 2) {
			switch (type) {
				case 1:
					view = new PictureAdView(mContext, mModel);
					break;
				case 2:
					view = new VideoAdView(mContext, mModel);
					break;
				case 3:
					view = new GifAdView(mContext, mModel);
					break;
				default:
					break;
			}
		} else {
			if (config != null) {
				switch (type) {
					case 1:
						view = new PictureAdView(mContext, config);
						break;
					case 2:
						view = new VideoAdView(mContext, config);
						break;
					case 3:
						view = new GifAdView(mContext, config);
						break;
					default:
						break;
				}
			} else {
				switch (type) {
					case 1:
						view = new PictureAdView(mContext);
						break;
					case 2:
						view = new VideoAdView(mContext);
						break;
					case 3:
						view = new GifAdView(mContext);
						break;
					default:
						break;
				}
			}
		}
		return view;
	}

	@Override
	public void initView(int type) {
		// Replaces `mAdView` without detaching the previous view from its parent.
		this.mAdType = type;
		mAdView = generateAd(type);
	}
	@Override
	public void getFromLoc() {
	}

	@Override
	public void getDataFromNet() {
	}

	@Override
	public void loadData() {
	}

	@Override
	public void onClear() {
	}

	@Override
	public void handleCmd(Message msg) {
	}

	@Override
	public void postDataToNet() {
	}

	@Override
	public boolean onKeyMenuDown(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyBackDown(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyOkDown(View v, int keyCode, KeyEvent event) {
		return false;
	}

	public void setmListener(AdListener aListener) {
		this.mListener = aListener;
	}
	@Override
	public void open() {
		// Defaults `aAuto` to true.
		open(true);
	}
	@Override
	public void open(boolean aAuto) {
	}
	public void setmModel(int mModel) {
		this.mModel = mModel;
	}

	public void setConfig(ViewConfig config) {
		this.config = config;
	}

	// 通过弱引用把消息转交给广告处理，避免持有广告对象
	static class MyHandler extends Handler {

		/**
		 * The weak reference lets the ad be garbage collected while messages are still queued.
		 * Messages that arrive after that are dropped.
		 */
		WeakReference<AdController> mWeakReference;

		public MyHandler(AdController controller) {
			mWeakReference = new WeakReference<AdController>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			AdController controller = mWeakReference.get();
			if (controller != null) {
				controller.handleCmd(msg);
			}
		}

	}

}

/*
 * Shows a pause ad from the local `AdDatabase` and refreshes that cache from the network.
 * `open(aAuto)` checks `AdSystem.isInit` and then runs `getFromLoc`, which takes the stored ad for
 * position 4. It builds and attaches the view through `initView`, and for picture and GIF ads
 * calls `loadData`, which displays the ad, sets `isShowing` and `openTime`, and tells the
 * listener. `getDataFromNet` then fetches the current ad list and saves and prefetches its media
 * for later opens. `close()` posts a message that `handleCmd` turns into hiding, show counting and
 * reporting; `postDataToNet` then uploads the counters and resets or deletes the record based on
 * the server reply.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.db.android.api.AdSystem;
import com.db.android.api.AdConfig;
import com.db.android.api.AdNetwork;
import com.db.android.api.bitmap.core.Logger;
import com.db.android.api.bitmap.core.ParamsEncoder;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.callback.ImageLoadCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.ImageLoader;
import com.db.android.api.AdDatabase;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.url.ApiUrls;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.CipherUtils;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PauseAd extends BaseAd {

	/**
	 * Parsed from the ad's media-URL JSON array. The first entry is the image that is displayed
	 * and the one passed to the close callback.
	 */
	private List<String> urls;//暂停广告的图片具体URL列表

	private PauseAd(Activity aContext) {
		super(aContext);
	}

	private PauseAd(Activity aContext, RelativeLayout aViewParent) {
		super(aContext, aViewParent);
	}

	public PauseAd(Activity aContext, RelativeLayout aViewParent, ViewConfig aConfig) {
		super(aContext, aViewParent);
		this.setConfig(aConfig);
	}
	//关闭暂停广告；展示时间不足时按无广告处理
	public void close() {
		// For example, opened at 1000 ms and closed at 2000 ms gives 1000, which is not above
		// 1200, so `NO_AD_MESSAGE` clears the view without counting a show. Closing at 2300 ms
		// while showing posts `AD_END`. The `isShowing` check covers an ad that never displayed,
		// whose `openTime` may still be 0.
		if (System.currentTimeMillis() - openTime > FORBIDDEN_TIME && isShowing) {
			mHandler.sendEmptyMessage(AD_END);
		} else {
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
		}
	}
	@Override
	public void getDataFromNet() {
		Map<String, String> paraMap = new HashMap<String, String>();
		AdNetwork.getInstance(mContext).addCommonParams(paraMap);
		// Asks only for position 4 ads, the same position that `getFromLoc` reads.
		paraMap.put("adposition", "4");
		AdNetwork.getInstance(mContext).request(ApiUrls.materialsUrl, ParamsEncoder.encode(paraMap), new DownloadCallback(){

			@Override
			public void onFail(int failCode, String msg) {
				// Only failure code 2 with the message "appkey not exist" wipes the whole local
				// database. Every other failure is only logged.
				if (failCode == 2 && !TextUtils.isEmpty(msg)) {
					if ("appkey not exist".equals(msg)) {
						AdDatabase.getInstance(mContext).clearAll();
					}
				}
				if(AdConfig.isDebug){
					Toast.makeText(mContext, "onfail: code:" + failCode + ",msg:" + msg, Toast.LENGTH_LONG).show();
				}
				Logger.debug("onfail: code:" + failCode + ",msg:" + msg);
			}

			@Override
			public void onSuccess(String url, String rawJson) {

				Logger.debug("rawJson:" + rawJson);
				if(AdConfig.isDebug){
					Toast.makeText(mContext, "rawJson:" + rawJson, Toast.LENGTH_LONG).show();
				}
				try {
					JSONObject jsonObject = new JSONObject(rawJson);
					JSONArray jsonArray = jsonObject.optJSONArray("ads");
					String cipherkey = jsonObject.optString("adkey");
					// Each ad is merged into its existing record so that stored counters survive,
					// parsed with the response's `adkey` for position 4, and saved. Its media is
					// then prefetched: pictures through `ImageLoader`, and other types downloaded
					// to the cache path derived from their media URLs.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = (JSONObject) jsonArray.get(i);
						String adid = json.optString("adid");
						InfoEntity entity = AdDatabase.getInstance(mContext).getAd(adid);
						if (entity == null) {
							entity = new InfoEntity();
						}
						entity.setAdId(adid);
						Logger.debug("adid:"+ adid);
						entity.parser(json,cipherkey,4);
						AdDatabase.getInstance(mContext).saveAd(entity);
						if(entity.getAdType() == 1){
							ImageLoader.getInstance(mContext).preload(mContext, entity.getAdId());
						}else{
							AdNetwork.getInstance(mContext).downloadMedia(mContext, BitmapCommonUtils.getMediaCachePath(entity.getAdMediaUrls()), entity);
						}
					}
				} catch (JSONException e) {
					// A `JSONException` stops the loop; ads saved before it stay in the database.
					e.printStackTrace();
				}



			}});
	}

	@Override
	public void getFromLoc() {
		InfoEntity entity = AdDatabase.getInstance(mContext).getAdByPosition(4);
		if (entity != null ) {
			// Set before loading; `loadData` sets it again when the ad actually displays.
			openTime = System.currentTimeMillis();
			initView(entity.getAdType()); 
			// The corner is hidden when `iscloseadtag` equals 1.
			mAdView.setCornerHidden(1 == entity.getIscloseadtag());
			adId = entity.getAdId();
			urls = InfoEntity.parJSONArray(entity.getAdMediaUrls());
			if (entity.getAdType() == 1) {
				// A picture ad with no URLs goes no further: its view stays attached and the
				// listener gets no callback.
				if (!BitmapCommonUtils.isListEmpty(urls)) {
					// 加载资源图片
					loadData();
				}
			}else if(entity.getAdType() == 2){
				// 视频类型不展示
				mHandler.sendEmptyMessage(NO_AD_MESSAGE);
				if(mListener != null){
					mListener.onAdOpened(false);	
				}
			}else if(entity.getAdType() == 3){
				String md5 = "";
				// A GIF must already be cached and its MD5 must equal the first stored MD5. A
				// missing or empty file, no stored MD5s, or a mismatch deletes the record, posts
				// `NO_AD_MESSAGE` to clear the view and reports `onAdOpened(false)`.
				File file = new File(BitmapCommonUtils.getMediaCachePath(entity.getAdMediaUrls())); 
				if(file.length() > 0){
					md5 = BitmapCommonUtils.fileMd5(file);
					if(BitmapCommonUtils.isListEmpty(InfoEntity.parJSONArray(entity.getMd5s())) || !InfoEntity.parJSONArray(entity.getMd5s()).get(0).equals(md5)){
						AdDatabase.getInstance(mContext).deleteAd(entity);
						mHandler.sendEmptyMessage(NO_AD_MESSAGE);
						if(mListener != null){
							mListener.onAdOpened(false);	
						}
					}else{
						((GifAdView)mAdView).gifView.setBytes(BitmapCommonUtils.readFileBytes(file));
						loadData();
					}
				}else{
					AdDatabase.getInstance(mContext).deleteAd(entity);
					mHandler.sendEmptyMessage(NO_AD_MESSAGE);
					if(mListener != null){
						mListener.onAdOpened(false);	
					}
				}
			}
		} else {
			// 本地没有可展示的广告
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
			if (mListener != null) {
				mListener.onAdOpened(false);	
			}
		}
	}

	@Override
	public void handleCmd(Message msg) {
		// Does nothing once `onClear` has nulled the view.
		if(mAdView != null){
			int cmd = msg.what;
			// Looked up before branching. It may be null if the record was deleted meanwhile.
			InfoEntity entity = AdDatabase.getInstance(mContext).getAd(adId);
			// While showing, only `AD_END` acts. While not showing, only `NO_AD_MESSAGE` acts. For
			// example, `AD_END` when not showing, or `AD_EXIT`, does nothing.
			if (!isShowing || cmd <= 0) {
				if (isShowing && cmd == AD_END) {
					// 隐藏,按需移除view
					mAdView.clearFocus();
					mAdView.setFocusable(false);
					isShowing = false;
					// Without auto-remove the view stays in its parent, only unfocused.
					if (isAutoRemove) {
						onClear();
					}
					if (entity != null) {
						// The show count is incremented and saved before `postDataToNet`, because
						// that method reads the entity back from the database.
						AdNetwork.getInstance(mContext).reportUrls(entity.getOnposeUrls());
						//展示次数加1
						entity.setShowTimes(entity.getShowTimes() + 1);
						AdDatabase.getInstance(mContext).saveAd(entity);
						//回传数据
						postDataToNet();
					}
					if (mListener != null) {
						mListener.onAdCloseed();

						// The detailed callback is made only when an image URL and the entity both
						// exist.
						if(!BitmapCommonUtils.isListEmpty(urls) && entity != null){
							mListener.onAdCloseed(urls.get(0),entity.getSeconds());
						}
					}
				} else if (cmd == NO_AD_MESSAGE) {
					mAdView.clearFocus();
					mAdView.setFocusable(false);
					// Always clears, whatever `isAutoRemove` is.
					onClear();
				}
			}
		}
	}

	@Override
	public void initView(int type) {
		// Falls back to the activity's content view when no parent was given.
		super.initView(type); 
		if (mViewParent == null) {
			mViewParent = (ViewGroup)mContext.findViewById(android.R.id.content);
		}
		RelativeLayout.LayoutParams params = null;
		if (config != null) {
			// Uses the config's width and height, or fills the parent otherwise; in both cases the
			// view is centered.
			params = new RelativeLayout.LayoutParams(config.width, config.height);
		}else{
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mAdView.setLayoutParams(params);
		mViewParent.addView(mAdView);
		// Keeps child views from taking key focus, so key events stay with the ad view.
		mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		if (type == 1)
		{
			((PictureAdView)mAdView).pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			((PictureAdView)mAdView).pictureView.setBackgroundColor(0);
		}
		mAdView.hideTimer();
	}

	@Override
	public void loadData() {
		// Relies on `getFromLoc` having set `adId` for this same ad.
		final InfoEntity entity = AdDatabase.getInstance(mContext).getAd(adId);
		if(entity.getAdType() == 1){
			ImageLoader.getInstance(mContext).display(((PictureAdView)mAdView).pictureView, urls.get(0), new ImageLoadCallback(){

				@Override
				public void onFail(int failCode, String msg) {
					// 加载失败,移除view
					if (!isShowing) {
						// 加载失败时主动删除数据库记录
						AdDatabase.getInstance(mContext).deleteAd(entity.getAdId());
						mHandler.sendEmptyMessage(NO_AD_MESSAGE);
						if (mListener != null) {
							mListener.onAdOpened(false);
						}
					}
				}

				@Override
				public void onImageSuccess(String imageUrl,
						ImageView mImageView, Bitmap loadedBitmap) {
					// The guard ignores repeat callbacks. The first success marks the record
					// saved, starts showing and restarts the `FORBIDDEN_TIME` window.
					if (!isShowing) {
						entity.setIsSave(1);
						AdDatabase.getInstance(mContext).saveAd(entity);
						isShowing = true;
						openTime = System.currentTimeMillis();
						//显示数据
						if (mListener != null) {
							mListener.onAdOpened(true);
						}
					}
				}});
		} else if (entity.getAdType() == 2) {
			// nothing
		} else if (entity.getAdType() == 3) {
			((GifAdView)mAdView).gifView.play();
			// The GIF bytes were already set in `getFromLoc`, so playback starts at once.
			if (!isShowing) {
				isShowing = true;
				openTime = System.currentTimeMillis();
				//显示数据
				if (mListener != null) {
					mListener.onAdOpened(true);
				}
			}
		}
	}

	@Override
	public void onClear() {
		//清除消息
		mHandler.removeCallbacksAndMessages(null);
		if(mAdView != null){
			mViewParent.removeView(mAdView);
			mAdView.clear();
			// With the view null, `handleCmd` ignores everything until `initView` runs again.
			mAdView = null;
		}
	}

	@Override
	public void postDataToNet() {
		final InfoEntity entity = AdDatabase.getInstance(mContext).getAd(adId);
		Map<String, String> paraMap = new HashMap<String, String>();
		AdNetwork.getInstance(mContext).addCommonParams(paraMap);
		paraMap.put("adid", entity.getAdId());
		paraMap.put("showtimes", entity.getShowTimes() + "");
		paraMap.put("clicktimes", entity.getClicktimes() + "");
		paraMap.put("adposition", entity.getAdPosition() + "");
		try{
			// `dbadvalidate` is added only when `AdSystem.isLoadLib` is set. If encryption throws,
			// the request is still sent without it.
			if(AdSystem.isLoadLib){
				String validate = CipherUtils.encrypt(entity.getCipherkey(), AdSystem.getParams());
				paraMap.put("dbadvalidate", validate);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		AdNetwork.getInstance(mContext).request(ApiUrls.transmitResultUrl, ParamsEncoder.encode(paraMap),new DownloadCallback(){

			@Override
			public void onFail(int failCode, String msg) {
				// Code 2 with "appkey not exist" clears the database, and other code-2 failures
				// change nothing. Any other code saves the entity again, so its counters are
				// uploaded next time.
				if (failCode == 2 ){
					if(!TextUtils.isEmpty(msg)){
						if("appkey not exist".equals(msg)){
							AdDatabase.getInstance(mContext).clearAll();
						}
					}
				}else{
					AdDatabase.getInstance(mContext).saveAd(entity);
				}
				Logger.debug("postDatatoNet failcode:" + failCode + ",msg:" + msg);
				if(AdConfig.isDebug){
					Toast.makeText(mContext, "adId:"+ entity.getAdId() + "postDatatoNet failcode:" + failCode + ",msg:" + msg, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onSuccess(String url, String rawJson) {
				Logger.debug("postDatatoNet success" + rawJson);
				if(AdConfig.isDebug){
					Toast.makeText(mContext, "adId:"+ entity.getAdId() + "postDatatoNet success" + rawJson, Toast.LENGTH_LONG).show();
				}
				try {
					JSONObject jsonObject = new JSONObject(rawJson);
					String msg = jsonObject.optString("msg");
					// 服务器确认有效后本地计数清零
					if(!TextUtils.isEmpty(msg) && msg.equals("available")){
						entity.setShowTimes(0);
						entity.setClicktimes(0);
						AdDatabase.getInstance(mContext).saveAd(entity);
					}else{//否则删除本地记录
						AdDatabase.getInstance(mContext).deleteAd(entity);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}});
	}
	@Override
	public void open() {
		open(true);
	}
	@Override
	public void open(boolean aAuto) {
		// Any `Throwable` is reported as `onAdOpened(false)`. If `getFromLoc` throws, the network
		// refresh is skipped.
		if(AdSystem.isInit) {
			try {
				// Read by `handleCmd` on `AD_END` to decide whether to remove the view.
				this.isAutoRemove = aAuto;
				getFromLoc();
				//从服务器获取资源
				getDataFromNet();
			} catch(Throwable e) {
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			}
		}else {
			if (mListener != null)
				mListener.onAdOpened(false);
		}
	}
	@Override
	public boolean onKeyMenuDown(View v, int keyCode, KeyEvent event) {
		// The menu key is not consumed.
		return false;
	}
}

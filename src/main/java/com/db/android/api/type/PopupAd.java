/*
 * Shows a pop-up ad for ad position 5, anchored to the bottom-right of the activity, and keeps its
 * cached ad records in sync with the server. open() first tries to show a cached record
 * (getFromLoc), then fetches fresh materials (getDataFromNet). Those materials are saved and
 * preloaded for a later open, not shown now. Display goes through loadData, which starts a
 * per-second countdown on mHandler. handleCmd runs that countdown and, at AD_END, records the
 * impression and calls postDataToNet. adId, urls, showTime and isShowing are set by getFromLoc and
 * loadData and read by handleCmd and postDataToNet.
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

import com.db.android.api.AdConfig;
import com.db.android.api.AdDatabase;
import com.db.android.api.AdNetwork;
import com.db.android.api.AdSystem;
import com.db.android.api.ImageLoader;
import com.db.android.api.bitmap.core.Logger;
import com.db.android.api.bitmap.core.ParamsEncoder;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.callback.ImageLoadCallback;
import com.db.android.api.entity.InfoEntity;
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

public class PopupAd extends BaseAd {

	/**
	 * Seconds the ad stays up; getFromLoc overwrites it with the record's seconds, and it becomes
	 * the first countdown message code.
	 */
	public int showTime = 6;
	/**
	 * Media URLs parsed from the record's JSON array; the first entry is what a picture ad
	 * displays and what onAdCloseed reports.
	 */
	private List<String> urls;

	private PopupAd(Activity context) {
		super(context);
		setmModel(2);
	}

	public PopupAd(Activity context, RelativeLayout viewGroup) {
		super(context, viewGroup);
		setmModel(2);
	}

	@Override
	public void getDataFromNet() {
		Map<String, String> map = new HashMap<String, String>();
		AdNetwork.getInstance(mContext).addCommonParams(map);
		// Position 5 matches getAdByPosition(5) in getFromLoc and the position passed to
		// entity.parser below.
		map.put("adposition", "5");
		AdNetwork.getInstance(mContext).request(ApiUrls.materialsUrl,
				ParamsEncoder.encode(map), new DownloadCallback() {

					@Override
					public void onFail(int code, String msg) {
						// Code 2 with "appkey not exist" wipes every cached ad, so nothing stale
						// is shown for an unknown key.
						if (code == 2 && !TextUtils.isEmpty(msg)
								&& "appkey not exist".equals(msg)) {
							AdDatabase.getInstance(mContext).clearAll();
						}
						Logger.debug("onfail: code:" + code + ",msg:" + msg);
						if (AdConfig.isDebug) {
							Toast.makeText(mContext, "onfail: code:" + code + ",msg:" + msg,
									Toast.LENGTH_LONG).show();
						}

					}

					@Override
					public void onSuccess(String url, String rawJson) {
						Logger.debug("rawJson:" + rawJson);
						if (AdConfig.isDebug) {
							Toast.makeText(mContext, "rawJson:" + rawJson,
									Toast.LENGTH_LONG).show();
						}
						try {
							JSONObject object = new JSONObject(rawJson);
							JSONArray array = object.optJSONArray("ads");
							String adkey = object.optString("adkey");
							for (int i = 0; i < array.length(); i++) {
								JSONObject ad = (JSONObject) array.get(i);
								// save database
								String adid = ad.optString("adid");
								// An existing record for the adid is updated in place rather than
								// replaced with a fresh entity.
								InfoEntity entity = AdDatabase.getInstance(
										mContext).getAd(adid);
								if (entity == null) {
									entity = new InfoEntity();
								}
								entity.setAdId(adid);
								Logger.debug("adid:" + adid);
								entity.parser(ad, adkey, 5);
								AdDatabase.getInstance(mContext).saveAd(entity);

								// pictures are preloaded, other media is downloaded to the cache
								if (entity.getAdType() == 1) {
									ImageLoader.getInstance(mContext).preload(
											mContext, entity.getAdId());
								} else {
									AdNetwork.getInstance(mContext)
											.downloadMedia(
													mContext,
													BitmapCommonUtils.getMediaCachePath(entity.getAdMediaUrls()),
													entity);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	@Override
	public void getFromLoc() {
		// Only an already cached record can be shown on this open; a null result is reported as a
		// failed open.
		InfoEntity info = AdDatabase.getInstance(mContext).getAdByPosition(5);
		if (info != null) {
			openTime = System.currentTimeMillis();
			initView(info.getAdType());
			// The corner is hidden when iscloseadtag is 1.
			mAdView.setCornerHidden(info.getIscloseadtag() == 1);
			adId = info.getAdId();
			mAdmediaurl = info.getAdMediaUrls();
			showTime = info.getSeconds();
			urls = InfoEntity.parJSONArray(info.getAdMediaUrls());
			if (info.getAdType() == 1
					&& !BitmapCommonUtils.isListEmpty(urls)) {
				// load in memory.
				loadData();
			} else if (info.getAdType() == 2) {// open video
				// not support video now.
				mHandler.sendEmptyMessage(NO_AD_MESSAGE);
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			} else if (info.getAdType() == 3) {// open gif
				// A GIF is shown only if its cached file is non-empty and its MD5 equals the first
				// entry of the record's MD5 list.
				File file = new File(BitmapCommonUtils.getMediaCachePath(info
						.getAdMediaUrls()));
				if (file.length() > 0) {
					String md5 = BitmapCommonUtils.fileMd5(file);
					if (!BitmapCommonUtils.isListEmpty(InfoEntity
							.parJSONArray(info.getMd5s()))) {
						if (InfoEntity.parJSONArray(info.getMd5s()).get(0)
								.equals(md5)) {
							((GifAdView) mAdView).gifView
									.setBytes(BitmapCommonUtils
											.readFileBytes(file));
							loadData();
							// Returning here skips the delete below, which only runs for a
							// missing, empty or mismatched file.
							return;
						}
					}
				}
				AdDatabase.getInstance(mContext).deleteAd(info);
				mHandler.sendEmptyMessage(NO_AD_MESSAGE);
				if (mListener != null) {
					mListener.onAdOpened(false);
				}
			}
		} else {
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
		}
	}

	@Override
	public void handleCmd(Message msg) {
		// msg.what carries either the seconds left or a control code (AD_END or NO_AD_MESSAGE).
		int time = msg.what;
		Logger.debug("Titled time:" + time);

		if (mAdView != null) {
			InfoEntity entity = AdDatabase.getInstance(mContext).getAd(
					adId);
			if (isShowing && time > 0) {
				Logger.debug("time:" + time);
				// Each tick re-posts what minus one after a second. For example, showTime 6 yields
				// messages 6, 5, 4, 3, 2, 1 and 0, one second apart.
				mHandler.sendEmptyMessageDelayed(time - 1, 1000);
			} else if (isShowing && time == AD_END) {
				isShowing = false;
				mAdView.clearFocus();
				mAdView.setFocusable(false);
				if (isAutoRemove) {
					onClear();
				}
				if (entity != null) {
					// The impression URLs are reported and the incremented show count is saved
					// first, because postDataToNet re-reads the record from the database.
					AdNetwork.getInstance(mContext).reportUrls(
							entity.getOnposeUrls());
					entity.setShowTimes(entity.getShowTimes() + 1);
					AdDatabase.getInstance(mContext).saveAd(entity);
					postDataToNet();// close
				}

				if (mListener != null) {
					mListener.onAdCloseed();
					if (!BitmapCommonUtils.isListEmpty(urls) && entity != null) {
						mListener.onAdCloseed(urls.get(0), entity.getSeconds());
					}
				}

			} else if (time == NO_AD_MESSAGE) {
				// A no-ad message tears the view down whether or not auto-remove was requested.
				mAdView.clearFocus();
				mAdView.setFocusable(false);
				onClear();
			}
		}
	}

	@Override
	public void initView(int adType) {
		super.initView(adType);

		// The private constructor passes no parent, so the view falls back to the activity's
		// content root.
		if (mViewParent == null) {
			mViewParent = (ViewGroup) mContext
					.findViewById(android.R.id.content);
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mAdView.setLayoutParams(layoutParams);
		mViewParent.addView(mAdView);

		// Child views cannot take focus, and the key listener returns false, so key events are not
		// consumed by the ad.
		mAdView.setDescendantFocusability(RelativeLayout.FOCUS_BLOCK_DESCENDANTS);
		mAdView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		mAdView.hideTimer();
	}

	@Override
	public void loadData() {
		final InfoEntity entity = AdDatabase.getInstance(mContext)
				.getAd(adId);
		// adId must already be set by getFromLoc, because the record is looked up by it.
		if (entity.getAdType() == 1) {

			ImageLoader.getInstance(mContext).display(
					((PictureAdView) mAdView).pictureView, urls.get(0),
					new ImageLoadCallback() {

						@Override
						public void onImageSuccess(String imageUrl,
								ImageView imageView, Bitmap bitmap) {
							// The isShowing guard ensures the countdown and onAdOpened(true) start
							// only once, even if the image callback fires again.
							if (!isShowing) {
								isShowing = true;
								openTime = System.currentTimeMillis();
								mHandler.sendEmptyMessage(showTime);
								if (mListener != null) {
									mListener.onAdOpened(true);
								}
							}
						}

						@Override
						public void onFail(int code, String msg) {
							// If the image fails before anything is shown, the record is deleted
							// so later opens do not retry it.
							if (!isShowing) {
								AdDatabase.getInstance(mContext).deleteAd(
										entity.getAdId());
								mHandler.sendEmptyMessage(NO_AD_MESSAGE);
								if (mListener != null) {
									mListener.onAdOpened(false);
								}
							}
						}
					});
		} else if (entity.getAdType() == 2) {
			// video ads are not played

		} else if (entity.getAdType() == 3) {
			// load in memory.
			((GifAdView) mAdView).gifView.play();
			// The GIF bytes were set in getFromLoc before loadData is called, so play() only
			// starts the animation.
			if (!isShowing) {
				isShowing = true;
				openTime = System.currentTimeMillis();
				mHandler.sendEmptyMessage(showTime);
				if (mListener != null) {
					mListener.onAdOpened(true);
				}
			}

		}
	}

	@Override
	public void onClear() {
		// Dropping every pending message stops the countdown. Setting mAdView to null below makes
		// handleCmd ignore any message that still arrives.
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) {
			mViewParent.removeView(mAdView);
			mAdView.clear();
			mAdView = null;
		}
		ImageLoader.getInstance(mContext).clearCache();
	}

	@Override
	public void open() {
		// The plain open removes the view automatically when the countdown ends.
		open(true);
	}

	@Override
	public void open(boolean isAutoRemove) {
		// Before the SDK is initialised, the open is reported as failed and no network request is
		// made.
		if (!AdSystem.isInit) {
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
			return;
		}
		try {
			this.isAutoRemove = isAutoRemove;
			// The cached ad is shown first, then the network refresh saves materials for a later
			// open. Any Throwable in either step is reported as a failed open.
			getFromLoc();
			getDataFromNet();
		} catch (Throwable e) {
			if (mListener != null) {
				mListener.onAdOpened(false);
			}
		}

	}

	@Override
	public void postDataToNet() {
		final InfoEntity entity = AdDatabase.getInstance(mContext)
				.getAd(adId);
		Map<String, String> map = new HashMap<String, String>();
		AdNetwork.getInstance(mContext).addCommonParams(map);
		map.put("adid", entity.getAdId());
		map.put("showtimes", entity.getShowTimes() + "");
		map.put("clicktimes", entity.getClicktimes() + "");
		map.put("adposition", entity.getAdPosition() + "");
		try {
			// The dbadvalidate parameter is added only when the native library is loaded. An
			// encryption exception just leaves it out and the report is still sent.
			if (AdSystem.isLoadLib) {
				map.put("dbadvalidate",
						CipherUtils.encrypt(entity.getCipherkey(),
								AdSystem.getParams()));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		AdNetwork.getInstance(mContext).request(
				ApiUrls.transmitResultUrl,
				ParamsEncoder.encode(map),
				new DownloadCallback() {

					@Override
					public void onFail(int code, String msg) {
						// Failures other than code 2 re-save the record, so its show and click
						// counts stay for the next report.
						if (code == 2) {
							if (!TextUtils.isEmpty(msg)
									&& "appkey not exist".equals(msg)) {
								AdDatabase.getInstance(mContext).clearAll();
							}
						} else {
							AdDatabase.getInstance(mContext).saveAd(entity);
						}
						if (AdConfig.isDebug) {
							Toast.makeText(mContext, "adId:"+entity.getAdId()+"postDatatoNet failcode:" + code + ",msg:" + msg,
									Toast.LENGTH_LONG).show();
						}
						Logger.debug("postDatatoNet failcode:" + code + ",msg:"
								+ msg);
					}

					@Override
					public void onSuccess(String url, String rawJson) {
						Logger.debug("postDatatoNet success" + rawJson);
						if (AdConfig.isDebug) {
							Toast.makeText(mContext, "adId:"+entity.getAdId()+"postDatatoNet success" + rawJson,
									Toast.LENGTH_LONG).show();
						}
						try {
							JSONObject temp = new JSONObject(rawJson);
							String msg = temp.optString("msg");
							// "available" resets both counters and keeps the ad. Any other message
							// deletes it, and an unparsable reply leaves the record unchanged.
							if (!TextUtils.isEmpty(msg)
									&& msg.equals("available")) {
								entity.setShowTimes(0);
    							entity.setClicktimes(0);
								AdDatabase.getInstance(mContext).saveAd(entity);
							} else {
								AdDatabase.getInstance(mContext).deleteAd(entity);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}
}

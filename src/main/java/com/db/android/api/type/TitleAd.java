/*
 * Shows an ad for position 3 as an overlay on the activity's content view, choosing a cached ad
 * from the local database by type: picture (1), video (2) or GIF (3). open() runs getFromLoc
 * first, which shows the stored ad at once, and then getDataFromNet, which refreshes the database
 * and prefetches media for later opens. A handler drives the display: handleCmd receives messages
 * whose what is the remaining seconds, shows that number and re-posts a smaller value one second
 * later, while AD_END and NO_AD_MESSAGE tear the view down. The callbacks share isShowing,
 * openTime, adId, urls and showTime. After a normal close, postDataToNet reports the show and
 * click counts, and the server reply decides whether the stored ad is kept with reset counters or
 * deleted.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.db.android.api.utils.SystemInfo;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TitleAd extends BaseAd {


	/**
	 * Media URLs of the current ad, parsed from its stored JSON array. Only the first entry is
	 * used: as the image URL, the video path, and the value passed to onAdCloseed.
	 */
	private List<String> urls;
	/**
	 * Length of the countdown in seconds; getFromLoc replaces it with the stored ad's value. It is
	 * also the first message what value, and as showTime*1000 ms it is the point after which a key
	 * or touch closes a video ad.
	 */
	public int showTime = 6;// 默认显示6秒
	/**
	 * Elapsed video playback in whole seconds, rounded to the nearest second, recomputed on each
	 * tick.
	 */
	private int mVideoLength;

	private TitleAd(Activity activity) {
		super(activity);
	}

	/**
	 * The config sets the view's width and height in initView and resize; with a null config the
	 * view fills its parent.
	 */
	public TitleAd(Activity mContext, RelativeLayout body, ViewConfig config) {
		super(mContext, body);
		setConfig(config);
	}

	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		// 如果自动关闭，则停止播放并释放资源
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Playback is stopped and the player released only in auto-remove mode; AD_END then
			// also calls onClear in handleCmd.
			if (isAutoRemove) {
				((VideoAdView)mAdView).videoView.stopPlayback();
				mp.release();
			}
			Logger.debug("clear:onCompletionListener");// 回调方法，当视频播放完成时才回调
			AdNetwork.getInstance(mContext).recordLog(mContext, "AdId:"+adId+" OnCompletion", 0);
			// handleCmd acts on AD_END only while isShowing is true, so the close path runs only
			// if the video was still marked as showing.
			mHandler.sendEmptyMessage(AD_END);// 发送消息让计时停止
			Logger.debug("onCompletion:");
		}
	};

	/**
	 * For video ads, isShowing and onAdOpened(true) are set here, once the player is ready, rather
	 * than when the path is assigned.
	 */
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
		    Logger.debug("onPrepared: length:" + mp.getDuration());
			AdNetwork.getInstance(mContext).recordLog(mContext, "AdId:"+adId+" onPrepared", 0);
			isShowing = true;
		    // Resetting openTime here makes the FORBIDDEN_TIME guard and the showTime close
		    // threshold count from the moment playback can begin.
		    openTime = System.currentTimeMillis();
		    if (mListener != null) {
		        mListener.onAdOpened(true);
		    }
			mp.start();
		}
	};
 
	// 出错处理
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

		// Returning true marks the error as handled, so VideoView neither shows its own error
		// dialog nor calls the completion listener; the close goes through NO_AD_MESSAGE instead.
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			((VideoAdView)mAdView).videoView.pause();
			((VideoAdView)mAdView).videoView.stopPlayback();
			isShowing = false;
			Logger.debug("clear:mOnErrorListener");
			Logger.debug("onError: what:" + what + ",extra:" + extra);
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
			AdNetwork.getInstance(mContext).recordLog(mContext, "AdId:"+adId + "onError: what:" + what + " extra:" + extra, 1);
			// The stored ad that failed to play is deleted by id; the guard skips the delete when
			// no id was set.
			if (!TextUtils.isEmpty(adId))
				AdDatabase.getInstance(mContext).deleteAd(adId);
			if (mListener != null)
				mListener.onAdOpened(false);// 关闭广告
			return true;
		}
	};

	@Override
	public void getDataFromNet() {
		// Requests ad materials for position 3. On success each ad is merged into any existing
		// record with that id before saving, so a record is updated rather than recreated. Picture
		// ads are preloaded through ImageLoader; every other type has its media downloaded to the
		// media cache path.
		Map<String,String> params = new HashMap<String, String>();
		AdNetwork.getInstance(mContext).addCommonParams(params);
		params.put("adposition", "3");
		AdNetwork.getInstance(mContext).request(ApiUrls.materialsUrl,
				ParamsEncoder.encode(params), new DownloadCallback() {

					@Override
					public void onSuccess(String url, String rawJson) {
						Logger.debug("rawJson:" + rawJson);
						if (AdConfig.isDebug) {
							Toast.makeText(mContext, "rawJson:" + rawJson, Toast.LENGTH_LONG).show();
						}
						try {
							JSONObject obj = new JSONObject(rawJson);
							JSONArray ads = obj.optJSONArray("ads");
							String adkey = obj.optString("adkey");
							for (int i=0;i<ads.length();i++) {
								JSONObject ad = (JSONObject) ads.get(i);
								String adid = ad.optString("adid");
								InfoEntity info = AdDatabase.getInstance(mContext).getAd(adid);
								if (info == null) info = new InfoEntity();
								info.setAdId(adid);
								Logger.debug("adid:"+adid);
								info.parser(ad,adkey,3);
								AdDatabase.getInstance(mContext).saveAd(info);

								if (info.getAdType() == 1) {// 网络图片
									ImageLoader.getInstance(mContext)
											.preload(mContext, info.getAdId());
								} else {
									AdNetwork.getInstance(mContext).downloadMedia(mContext,BitmapCommonUtils.getMediaCachePath(info.getAdMediaUrls()),info);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFail(int errorNo, String strMsg) {
						// Error code 2 with the message "appkey not exist" wipes the whole ad
						// database. Other failures are only logged, plus a toast in debug mode.
						if ((errorNo==2)&&(!TextUtils.isEmpty(strMsg))) {
							if ("appkey not exist".equals(strMsg)) {
								AdDatabase.getInstance(mContext).clearAll();
							}
						}
						Logger.debug("onfail: code:" + errorNo + ",msg:" + strMsg);
						if (AdConfig.isDebug) {
							Toast.makeText(mContext, "onfail: code:" + errorNo + ",msg:" + strMsg, Toast.LENGTH_LONG).show();
						}
					}
				});

	}

	@Override
	public void getFromLoc() {
		// Picks the stored ad for position 3 and builds the view for its type. A picture ad, or a
		// GIF whose cache passes its check, goes through loadData; a video is played from
		// urls.get(0). Every other case, including no stored ad or an empty URL list, sends
		// NO_AD_MESSAGE and onAdOpened(false).
		InfoEntity info = AdDatabase.getInstance(mContext)
				.getAdByPosition(3);
		if (info!=null) {
			openTime = System.currentTimeMillis();
			initView(info.getAdType());// 初始化view
			mAdView.setCornerHidden(info.getIscloseadtag()==1);
			adId = info.getAdId();
			showTime = info.getSeconds();
			urls = InfoEntity.parJSONArray(info.getAdMediaUrls());

			if (info.getAdType() == 1
					&& !BitmapCommonUtils.isListEmpty(urls)) {//图片广告
				loadData();
			} else if (info.getAdType() == 2
					&& !BitmapCommonUtils.isListEmpty(urls)) {//视频广告
				// With network type 0 the video is not attempted, and the ad closes at once.
				if (SystemInfo.getNetworkType(mContext).equals(0)) {// 无网
					mHandler.sendEmptyMessage(NO_AD_MESSAGE);
					if (mListener != null)
						mListener.onAdOpened(false);// 关闭广告
				} else {
					isShowing = true;
					// The countdown starts before the player is prepared. Until playback advances,
					// the video branch of handleCmd shows showTime minus an elapsed time of 0.
					mHandler.sendEmptyMessage(showTime);
					((VideoAdView)mAdView).videoView.setVideoPath(urls.get(0));
					((VideoAdView)mAdView).videoView.setOnErrorListener(mOnErrorListener);
					((VideoAdView)mAdView).videoView.setOnPreparedListener(mOnPreparedListener);
					((VideoAdView)mAdView).videoView
							.setOnCompletionListener(onCompletionListener);
					((VideoAdView)mAdView).videoView.start();
				}
			} else if (info.getAdType() == 3) {//Gif广告
                // The cached GIF must exist with a non-zero length; File.length() returns 0 for a
                // missing file. Its MD5 must also equal the first entry of the stored md5 list, or
                // the record is deleted and the ad closes.
                File file = new File(BitmapCommonUtils.getMediaCachePath(info.getAdMediaUrls()));

                if (file.length()>0) {
                    String md5 = BitmapCommonUtils.fileMd5(file);
                    if (!BitmapCommonUtils.isListEmpty(InfoEntity.parJSONArray(info.getMd5s())) && InfoEntity.parJSONArray(info.getMd5s()).get(0).equals(md5)) {
                        ((GifAdView) mAdView).gifView.setBytes(BitmapCommonUtils.readFileBytes(file));
                        loadData();
                    } else {
                        //清除缓存
                        AdDatabase.getInstance(mContext).deleteAd(info);
                        mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                        if (mListener != null)
                            mListener.onAdOpened(false);
                    }
                } else {
                    //清除缓存
                    AdDatabase.getInstance(mContext).deleteAd(info);
                    mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                    if (mListener != null)
                        mListener.onAdOpened(false);
                }
            }else {
                mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                if (mListener != null)
                    mListener.onAdOpened(false);
            }
		} else {
			mHandler.sendEmptyMessage(NO_AD_MESSAGE);
			if (mListener != null)
				mListener.onAdOpened(false);
		}
	}

	@Override
	public void handleCmd(Message msg) {
        if (mAdView!=null) {
            // msg.what carries either the remaining seconds or a control code. Nothing happens
            // once onClear has set mAdView to null, so ticks that arrive after teardown are
            // ignored.
            int what = msg.what;
            Logger.debug("Titled time:" + what);

            InfoEntity info = AdDatabase.getInstance(mContext).getAd(adId);
            if (isShowing && what > 0) {
                // 视频分支
                if (info != null && info.getAdType() == 2) {
                    // Example: at a position of 2600 ms, 2600/1000 = 2, and because 600 > 500 it
                    // rounds up to 3. With showTime 6 the view shows 3, and the next tick is
                    // posted as 2.
                    mVideoLength = ((VideoAdView)mAdView).videoView.getCurrentPosition() / 1000;
                    Logger.debug("mVideoLength:" + mVideoLength);
                    if (((VideoAdView)mAdView).videoView.getCurrentPosition() % 1000 > 500) {
                        mVideoLength++;
                    }
                    // 设定赋值
                    mAdView.setText(showTime - mVideoLength);
                    mHandler.sendEmptyMessageDelayed(showTime - mVideoLength - 1,
                            1000);
                } else {
                    // Picture and GIF ads count down from what itself. For example, 6 is shown and
                    // 5 is posted one second later, and so on until what is no longer positive.
                    mAdView.setText(what);// 更改标题
                    mHandler.sendEmptyMessageDelayed(--what, 1000);
                }
            } else if (isShowing && what == AD_END) {// 关闭广告
                // isShowing is cleared first, so any further AD_END does not repeat the reporting
                // below.
                isShowing = false;
                mAdView.clearFocus();
                mAdView.setFocusable(false);
                if (isAutoRemove) {
                    this.onClear();
                }
                if (info != null) {
                    AdNetwork.getInstance(mContext).reportUrls(
                            info.getOnposeUrls());// 上报
                    // The show count is saved before postDataToNet, because that method reads the
                    // record back from the database by adId.
                    info.setShowTimes(info.getShowTimes() + 1);
                    AdDatabase.getInstance(mContext).saveAd(info);
                    postDataToNet();
                }
                if (mListener != null) {
                    mListener.onAdCloseed();
                    if (!BitmapCommonUtils.isListEmpty(urls) && info != null)
                        mListener.onAdCloseed(urls.get(0), info.getSeconds());
                }
                // Removes any tick still queued, so the countdown cannot post to a view that has
                // been cleared.
                mHandler.removeCallbacksAndMessages(null);
            }
            else if (what == NO_AD_MESSAGE) {// 广告关闭
                mAdView.clearFocus();
                mAdView.setFocusable(false);
                this.onClear();
                mHandler.removeCallbacksAndMessages(null);
            }
        }
	}

	@Override
	public void initView(int type) {
		// The parent's initView creates mAdView for the given type. Here it is attached to the
		// activity's content view and centered, either at the config size or filling the parent.
		super.initView(type);
        if (this.mViewParent == null) {
            this.mViewParent = (ViewGroup) mContext
                    .findViewById(android.R.id.content);
        }
        LayoutParams lp = null;
        if (config != null)
            lp = new LayoutParams(config.width, config.height);
        else
            lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mAdView.setLayoutParams(lp);
        mViewParent.addView(mAdView);

        mAdView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // During the first FORBIDDEN_TIME ms after opening, every key is consumed. Once
                // showTime has passed, a video ad (mAdType 2) closes on any key: isShowing is
                // forced true so that handleCmd's AD_END branch runs. In all other cases the key
                // passes on.
                if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME) {
                    return true;// 保证页面加载完成后，才允许按返回键退出
                }
                if (( System.currentTimeMillis() - openTime > showTime*1000) && mAdType == 2) {
                    isShowing = true;
                    mHandler.sendEmptyMessage(AD_END);
                    return true;
                }
                return false;
            }
        });

        // The listener is empty, but setting it makes the view clickable.
        mAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mAdView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches follow the same timing rules as keys: they are swallowed during
                // FORBIDDEN_TIME, and once showTime has passed they close a video ad.
                if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME) {
                    return true;// 保证页面加载完成后，才允许按返回键退出
                }
                if (( System.currentTimeMillis() - openTime > showTime*1000) && mAdType == 2) {
                    isShowing = true;
                    mHandler.sendEmptyMessage(AD_END);
                    return true;
                }
                return false;
            }
        });
    }

	@Override
	public void loadData() {
		// Precondition: adId names an existing record and urls has been filled by getFromLoc. A
		// picture is loaded asynchronously; a GIF already has its bytes set, so it plays at once.
		final InfoEntity info = AdDatabase.getInstance(mContext).getAd(adId);
		if (info.getAdType() == 1) {
			ImageLoader.getInstance(mContext).display(((PictureAdView)mAdView).pictureView, urls.get(0),
					new ImageLoadCallback() {

						@Override
						public void onImageSuccess(String imageUrl,
								ImageView imageView, Bitmap b) {
							// The countdown and onAdOpened(true) start only on the first success,
							// because isShowing guards against a second callback starting another
							// chain of ticks.
							if (!isShowing) {
								isShowing = true;
								openTime = System.currentTimeMillis();
								mHandler.sendEmptyMessage(showTime);
								if (mListener != null)
									mListener.onAdOpened(true);
							}

						}

						@Override
						public void onFail(int errCode, String errMsg) {
							// A failure after the ad is already showing is ignored. Before that,
							// the ad is deleted and the overlay is closed.
							if (!isShowing) {
								AdDatabase.getInstance(mContext)
										.deleteAd(info.getAdId());// 删除广告
								mHandler.sendEmptyMessage(NO_AD_MESSAGE);
								if (mListener != null)
									mListener.onAdOpened(false);// 关闭广告
							}
						}
					});
		} else if (info.getAdType() == 3) {//加载 gif
			((GifAdView)mAdView).gifView.play();
			if (!isShowing) {
				isShowing = true;
				openTime = System.currentTimeMillis();
				mHandler.sendEmptyMessage(showTime);
				if (mListener != null)
					mListener.onAdOpened(true);
			}
		}
	}

	@Override
	public void onClear() {
		// Pending ticks are removed before the view is detached. Setting mAdView to null makes
		// later handleCmd calls and resize calls do nothing.
		mHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mViewParent.removeView(mAdView);
            mAdView.clear();
            mAdView = null;
        }
        // 释放图片资源
        ImageLoader.getInstance(mContext).clearCache();
	}

	@Override
	public void open() {
		// Auto-remove is the default, so the view and the video player are freed when the ad ends.
		open(true);// 默认页面显示完自动清除页面资源
	}

	@Override
	public void open(boolean isAutoRemove) {
		if (AdSystem.isInit) {
			try {
				// The flag must be set before getFromLoc, because the completion listener and the
				// AD_END handling read it. Any Throwable from loading or requesting is reported as
				// onAdOpened(false).
				this.isAutoRemove = isAutoRemove;
				getFromLoc();// 从本地加载广告
				getDataFromNet(); // 获取网络数据
			} catch (Throwable e) {
				if (mListener != null)
					mListener.onAdOpened(false);
			}
		} else {
			if (mListener != null)
				mListener.onAdOpened(false);
		}
	}

	@Override
	public void postDataToNet() {
		// Precondition: adId names an existing record, and handleCmd calls this only after saving
		// the incremented show count. The dbadvalidate field is added only when AdSystem.isLoadLib
		// is true, and an encryption error just leaves it out.
		final InfoEntity info = AdDatabase.getInstance(mContext)
				.getAd(adId);

		Map<String,String> params = new HashMap<String, String>();
		AdNetwork.getInstance(mContext).addCommonParams(params);
		params.put("adid", info.getAdId());
		params.put("showtimes", "" + info.getShowTimes());
		params.put("clicktimes", "" + info.getClicktimes());
		params.put("adposition", "" + info.getAdPosition());
		try {
			if (AdSystem.isLoadLib) {
				params.put("dbadvalidate",
						CipherUtils.encrypt(info.getCipherkey(), AdSystem.getParams()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdNetwork.getInstance(mContext).request(ApiUrls.transmitResultUrl,
				ParamsEncoder.encode(params), new DownloadCallback() {

					@Override
					public void onSuccess(String url, String rawJson) {
						Logger.debug("postDatatoNet success" + rawJson);
						if (AdConfig.isDebug) {
							Toast.makeText(mContext, "adId:"+info.getAdId()+"postDatatoNet success" + rawJson, Toast.LENGTH_LONG).show();
						}
						try {
							JSONObject obj = new JSONObject(rawJson);
							String msg = obj.optString("msg");
							// Any msg other than "available", including an empty one, deletes the
							// ad from the database. "available" keeps the ad and resets both
							// counters to 0, so the next report starts counting again.
							if (TextUtils.isEmpty(msg)
									|| !msg.equals("available")) {
								// 移除本地
								AdDatabase.getInstance(mContext).deleteAd(info);
							} else {
								// 置为0，重新计算
								info.setShowTimes(0);
								info.setClicktimes(0);
								AdDatabase.getInstance(mContext).saveAd(info);
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}

					}

					@Override
					public void onFail(int errorNo, String strMsg) {
                        // "appkey not exist" under code 2 clears the database. Every code other
                        // than 2 re-saves the record read at the start, so its counts remain for a
                        // later report.
                        if (errorNo==2) {
                            if (!TextUtils.isEmpty(strMsg)) {
                                if ("appkey not exist".equals(strMsg)) {
                                    AdDatabase.getInstance(mContext).clearAll();
                                }
                            }
                        }else{
                            AdDatabase.getInstance(mContext).saveAd(info);
                        }
                        Logger.debug("postDatatoNet failcode:"+errorNo+",msg:"+strMsg);
                        if (AdConfig.isDebug) {
                            Toast.makeText(mContext, "adId:"+info.getAdId()+"postDatatoNet failcode:"+errorNo+",msg:"+strMsg, Toast.LENGTH_LONG).show();
                        }
					}

				});

	}

	// 全屏切换
	public void resize() {
		// Toggles config.isFullScreen and re-applies the layout: the config size when not full
		// screen, otherwise fill parent. With a null config the view always fills its parent.
		if(mAdView == null || mViewParent == null)
			return;

		if (config != null)
			config.isFullScreen = !config.isFullScreen;
        if (this.mViewParent == null) {
            this.mViewParent = (ViewGroup) mContext
                    .findViewById(android.R.id.content);
        }
        LayoutParams lp = null;
        if (config != null && !config.isFullScreen)
            lp = new LayoutParams(config.width, config.height);
        else
            lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mAdView.setLayoutParams(lp);
        mAdView.invalidate();
        mViewParent.invalidate();
	}


}

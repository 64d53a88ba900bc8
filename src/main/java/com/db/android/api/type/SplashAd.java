/*
 * Shows a full-screen splash ad chosen from the local ad store, runs its countdown, and refreshes
 * the store from the server. open first renders the stored position-1 ad through getFromLoc, then
 * calls getDataFromNet, whose asynchronous results only replace stored records and media.
 * Pictures, videos and GIFs all drive one Handler whose message what values serve as countdown
 * seconds, the picture-rotation delay, AD_END and NO_AD_MESSAGE, all routed through handleCmd.
 * When the ad ends, handleCmd raises its show count and postDataToNet reports the counts; the
 * server reply decides whether the record is reset or deleted.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import com.db.android.api.AdConfig;
import com.db.android.api.AdNetwork;
import com.db.android.api.AdSystem;
import com.db.android.api.url.ApiUrls;
import com.db.android.api.AdDatabase;
import com.db.android.api.ImageLoader;
import com.db.android.api.bitmap.core.ParamsEncoder;
import com.db.android.api.bitmap.core.Logger;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.callback.ImageLoadCallback;
import com.db.android.api.entity.InfoEntity;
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

public class SplashAd extends BaseAd {
    /**
     * Total display time in seconds; getFromLoc replaces it with the stored ad's seconds, and it
     * is the value of the first countdown message.
     */
    public int showTime = 5;
    /**
     * picNum is the number of picture URLs and perShowTime the milliseconds each picture stays up;
     * with 5 seconds and 2 pictures, 5 * 1000 / 2 gives 2500, and with 3 pictures integer division
     * gives 1666.
     */
    public int picNum, perShowTime;
    /**
     * Index of the next picture to display; loadData uses it and then advances it, and handleCmd
     * stops rotating once it equals picNum.
     */
    public int picIndex = 0;
    /**
     * Seconds of video played, rounded to the nearest second, so the on-screen countdown stays in
     * step with playback.
     */
    private int mVideoLength;

    public SplashAd(Activity context) {
        super(context);
    }

    public SplashAd(Activity context, ViewGroup adViewLayout) {
        super(context, adViewLayout);
    }

    /**
     * Requests ads for position 1 and stores each one, reusing the stored record for the same adid
     * when one exists so the parser writes onto it. Picture ads (type 1) are preloaded into the
     * image cache; every other type has its media downloaded to the cache path derived from its
     * media URLs, the same path getFromLoc reads GIFs from.
     */
    @Override
    public void getDataFromNet() {
        Map<String, String> params = new HashMap<String, String>();
        AdNetwork.getInstance(mContext).addCommonParams(params);
        params.put("adposition", "1");
        AdNetwork.getInstance(mContext).request(ApiUrls.materialsUrl, ParamsEncoder.encode(params), new DownloadCallback() {
            @Override
            public void onSuccess(String url, String data) {
                Logger.debug("rawJson:" + data);
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "rawJson:" + data, Toast.LENGTH_LONG).show();
                }
                try {
                    JSONObject object = new JSONObject(data);
                    JSONArray array = object.optJSONArray("ads");
                    String adkey = object.optString("adkey");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject infoObject = (JSONObject) array.get(i);
                        String adId = infoObject.optString("adid");
                        InfoEntity info = AdDatabase.getInstance(mContext).getAd(adId);
                        if (info == null) {
                            info = new InfoEntity();
                        }
                        info.setAdId(adId);
                        Logger.debug("adid:" + adId);
                        info.parser(infoObject, adkey, 1);
                        AdDatabase.getInstance(mContext).saveAd(info);
                        if (info.getAdType() == 1) {
                            ImageLoader.getInstance(mContext).preload(mContext, info.getAdId());
                        } else {
                            AdNetwork.getInstance(mContext).downloadMedia(mContext, BitmapCommonUtils.getMediaCachePath(info.getAdMediaUrls()), info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // Error code 2 with this exact message wipes every stored ad.
                if (code == 2) {
                    if (!TextUtils.isEmpty(msg) && "appkey not exist".equals(msg)) {
                        AdDatabase.getInstance(mContext).clearAll();
                    }
                }
                Logger.debug("onfail: code:" + code + ",msg:" + msg);
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "onfail: code:" + code + ",msg:" + msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Media URLs of the ad being shown, parsed in getFromLoc; loadData takes pictures from it in
     * order and its first entry is passed to onAdCloseed.
     */
    private List<String> urls;

    /**
     * Picks the stored position-1 ad and starts showing it by type: 1 pictures, 2 video from its
     * URL, 3 a cached GIF. Each path that cannot show anything posts NO_AD_MESSAGE and reports
     * onAdOpened(false).
     */
    @Override
    public void getFromLoc() {
        InfoEntity info = AdDatabase.getInstance(mContext).getAdByPosition(1);
        if (info != null) {
            Logger.debug("times:" + info.getTimes());
            // openTime is set before initView attaches the key and touch listeners, so their
            // timing checks measure from here.
            openTime = System.currentTimeMillis();
            initView(info.getAdType());
            mAdView.setCornerHidden(info.getIscloseadtag() == 1);
            adId = info.getAdId();
            urls = InfoEntity.parJSONArray(info.getAdMediaUrls());
            showTime = info.getSeconds();
            if (info.getAdType() == 1 && !BitmapCommonUtils.isListEmpty(urls)) {
                picNum = urls.size();
                // picNum is at least 1 here because the list was checked as non-empty, so the
                // division never has a zero divisor.
                perShowTime = showTime * 1000 / picNum;
                loadData();
            } else if (info.getAdType() == 2 && !BitmapCommonUtils.isListEmpty(urls)) {
                // Video plays straight from urls.get(0); when the network type is 0 the ad is
                // skipped for this open but its record is kept.
                if (SystemInfo.getNetworkType(mContext).equals(0)) {
                    mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                    if (mListener != null) {
                        mListener.onAdOpened(false);
                    }
                } else {
                    isShowing = true;
                    // Starts the countdown at showTime seconds right away; handleCmd then
                    // recomputes the remaining time from the playback position each second.
                    mHandler.sendEmptyMessage(showTime);
                    ((VideoAdView) mAdView).videoView.setVideoPath(urls.get(0));
                    ((VideoAdView) mAdView).videoView.setOnErrorListener(mOnErrorListener);
                    ((VideoAdView) mAdView).videoView.setOnPreparedListener(mOnPreparedListener);
                    ((VideoAdView) mAdView).videoView.setOnCompletionListener(onCompletionListener);
                    ((VideoAdView) mAdView).videoView.start();
                }
            } else if (info.getAdType() == 3) {
                // GIFs play only from the downloaded cache file; the file must be non-empty and
                // its MD5 must equal the first stored md5, otherwise the record is deleted and no
                // ad is shown.
                File file = new File(BitmapCommonUtils.getMediaCachePath(info.getAdMediaUrls()));
                if (file.length() > 0) {
                    String md5 = BitmapCommonUtils.fileMd5(file);
                    if (!BitmapCommonUtils.isListEmpty(InfoEntity.parJSONArray(info.getMd5s())) && InfoEntity.parJSONArray(info.getMd5s()).get(0).equals(md5)) {
                        ((GifAdView) mAdView).gifView.setBytes(BitmapCommonUtils.readFileBytes(file));
                        loadData();
                    } else {
                        AdDatabase.getInstance(mContext).deleteAd(info);
                        mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                        if (mListener != null) {
                            mListener.onAdOpened(false);
                        }
                    }
                } else {
                    AdDatabase.getInstance(mContext).deleteAd(info);
                    mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                    if (mListener != null) {
                        mListener.onAdOpened(false);
                    }
                }
            } else {
                // Reached for an unknown type, or a picture or video ad with no URLs.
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

    /**
     * Dispatches each Handler message by its what value, checked in order: picture rotation tick,
     * countdown second, AD_END, then NO_AD_MESSAGE. Messages arriving after onClear are ignored
     * because mAdView is then null.
     */
    @Override
    public void handleCmd(Message msg) {
        if (mAdView != null) {
            int value = msg.what;
            Logger.debug("splash handleCmd:" + value);
            InfoEntity info = AdDatabase.getInstance(mContext).getAd(adId);
            // While pictures remain, show the next one and repost the same what so the following
            // switch comes perShowTime ms later; with 2 pictures over 5 seconds the second appears
            // at 2500 ms and the tick at 5000 ms finds picIndex equal to picNum.
            if (info != null && info.getAdType() == 1 && value == perShowTime && picIndex != picNum) {
                mAdView.setFocusable(true);
                mAdView.requestFocus();
                loadData();
                mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
            } else if (info != null && info.getAdType() == 1 && value == perShowTime && picIndex == picNum) {
                // last picture already shown: nothing to do for this tick
            } else if (isShowing && value > 0) {
                // Countdown tick, handled only while the ad is showing.
                mAdView.setFocusable(true);
                mAdView.requestFocus();
                if (info != null && info.getAdType() == 2) {
                    // Rounds playback to the nearest second: at 3600 ms this gives 3, the 600 ms
                    // remainder pushes it to 4, and with showTime 5 the view shows 1 and the next
                    // tick is posted with 0.
                    mVideoLength = ((VideoAdView) mAdView).videoView.getCurrentPosition() / 1000;
                    Logger.debug("mVideoLength:" + mVideoLength);
                    if (((VideoAdView) mAdView).videoView.getCurrentPosition() % 1000 > 500) {
                        mVideoLength++;
                    }
                    mAdView.setText(showTime - mVideoLength);
                    mHandler.sendEmptyMessageDelayed(showTime - mVideoLength - 1, 1000);
                } else {
                    // Other ads count down by one each second from the value carried in the
                    // message.
                    mAdView.setText(value);
                    mHandler.sendEmptyMessageDelayed(value - 1, 1000);
                }
            } else if (isShowing && value == AD_END) {
                // isShowing is cleared first so a repeated AD_END does not run this branch again
                // and count the show twice.
                isShowing = false;
                mAdView.clearFocus();
                mAdView.setFocusable(false);
                if (isAutoRemove) {
                    onClear();
                }
                if (info != null) {
                    AdNetwork.getInstance(mContext).reportUrls(info.getOnposeUrls());
                    // The show count is saved before postDataToNet because that method reloads the
                    // record by adId and reports the stored counts.
                    info.setShowTimes(info.getShowTimes() + 1);
                    AdDatabase.getInstance(mContext).saveAd(info);
                    postDataToNet();
                }
                if (mListener != null) {
                    mListener.onAdCloseed();
                    if (!BitmapCommonUtils.isListEmpty(urls) && info != null) {
                        mListener.onAdCloseed(urls.get(0), info.getSeconds());
                    }
                }
                // Drops pending countdown and rotation messages so nothing ticks after the ad
                // ended.
                mHandler.removeCallbacksAndMessages(null);
            } else if (value == NO_AD_MESSAGE) {
                // NO_AD_MESSAGE tears down the view even when isAutoRemove is false.
                mAdView.clearFocus();
                mAdView.setFocusable(false);
                onClear();
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Builds the view for the type through the base class, stretches it over the parent and wires
     * input; with no parent set, the activity's content view is used.
     */
    @Override
    public void initView(int adType) {
        super.initView(adType);
        if (mViewParent == null) {
            mViewParent = (ViewGroup) mContext.findViewById(android.R.id.content);
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mAdView.setLayoutParams(layoutParams);
        mViewParent.addView(mAdView);
        // Blocking descendant focus keeps focus, and with it key events, on the ad container
        // itself.
        mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mAdView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // swallow input during the first 1.2 seconds after opening
                if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME) {
                    return true;
                }
                // Once a video ad has run longer than showTime seconds, any key ends it; isShowing
                // is forced true because handleCmd only acts on AD_END while showing.
                if (System.currentTimeMillis() - openTime > showTime * 1000 && mAdType == 2) {
                    isShowing = true;
                    mHandler.sendEmptyMessage(AD_END);
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        return onKeyOkDown(v, keyCode, event);
                    default:
                        return false;
                }
            }
        });
        // The empty click listener only makes the view clickable; clicks are handled in the touch
        // listener below.
        mAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mAdView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // swallow input during the first 1.2 seconds after opening
                if (System.currentTimeMillis() - openTime < FORBIDDEN_TIME) {
                    return true;
                }
                if (System.currentTimeMillis() - openTime > showTime * 1000 && mAdType == 2) {
                    isShowing = true;
                    mHandler.sendEmptyMessage(AD_END);
                    return true;
                }
                // Only the finger-up of a touch counts as a click; other actions are still
                // consumed when a listener and adId exist.
                if (mListener != null && !TextUtils.isEmpty(adId) && MotionEvent.ACTION_UP == event.getAction()) {
                    InfoEntity info = AdDatabase.getInstance(mContext).getAd(adId);
                    if (info != null) {
                        // The click acts only when the package named in clickparams is installed:
                        // it launches it, reports click URLs, saves the raised click count and
                        // ends the ad. Otherwise the touch is consumed with no effect.
                        if (BitmapCommonUtils.isPackageInstalled(mContext, info.getClickparams())) {
                            if (mListener != null) {
                                mListener.onAdClick();
                            }
                            BitmapCommonUtils.launchFromConfig(mContext, info.getClickparams());
                            AdNetwork.getInstance(mContext).reportUrls(info.getClickUrls());
                            info.setClicktimes(info.getClicktimes() + 1);
                            AdDatabase.getInstance(mContext).saveAd(info);
                            mViewParent.removeView(mAdView);
                            mHandler.sendEmptyMessage(AD_END);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows the current picture or starts GIF playback; it must run after getFromLoc has set adId
     * and urls, since it reloads the record by adId.
     */
    @Override
    public void loadData() {
        final InfoEntity info = AdDatabase.getInstance(mContext).getAd(adId);
        if (info.getAdType() == 1) {
            // picIndex++ uses the current index then advances it, so the first call shows the
            // first URL.
            ImageLoader.getInstance(mContext).display(((PictureAdView) mAdView).pictureView, urls.get(picIndex++), new ImageLoadCallback() {

                @Override
                public void onImageSuccess(final String imageUri, ImageView view, Bitmap loadedImage) {
                    // Only the first successful picture opens the ad: it starts the seconds
                    // countdown and schedules the first rotation tick; later pictures just take
                    // focus.
                    if (!isShowing) {
                        isShowing = true;
                        openTime = System.currentTimeMillis();
                        mHandler.sendEmptyMessage(showTime);
                        mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
                        if (mListener != null) {
                            mListener.onAdOpened(true);
                        }
                    }
                    if (mAdView != null) {
                        mAdView.setFocusable(true);
                        mAdView.requestFocus();
                    }
                }

                @Override
                public void onFail(int innercode, String msg) {
                    // A failure after the ad is already showing is ignored, so one missing later
                    // picture leaves the current picture up until the countdown ends.
                    if (!isShowing) {
                        AdDatabase.getInstance(mContext).deleteAd(info.getAdId());
                        mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                        if (mListener != null) {
                            mListener.onAdOpened(false);
                        }
                    }
                }
            });
        } else if (info.getAdType() == 3) {
            ((GifAdView) mAdView).gifView.play();
            // GIFs have no rotation, only the seconds countdown.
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

    /**
     * On the natural end of the video, ends the ad; with isAutoRemove the playback is stopped and
     * the player released first.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (isAutoRemove) {
                ((VideoAdView) mAdView).videoView.stopPlayback();
                mp.release();
            }
            AdNetwork.getInstance(mContext).recordLog(mContext, "AdId:" + adId + " OnCompletion", 0);
            Logger.debug("clear:onCompletionListener");
            mHandler.sendEmptyMessage(AD_END);
            Logger.debug("onCompletion:");
        }
    };

    /**
     * Marks the video as showing only once it is ready, and restarts openTime so the input checks
     * count from preparation rather than from getFromLoc.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.debug("onPrepared: length:" + mp.getDuration());
            AdNetwork.getInstance(mContext).recordLog(mContext, "AdId:" + adId + " onPrepared", 0);
            isShowing = true;
            openTime = System.currentTimeMillis();
            if (mListener != null) {
                mListener.onAdOpened(true);
            }
            mp.start();
        }
    };

    /**
     * A playback failure deletes the stored ad and reports onAdOpened(false). Returning true tells
     * the player the error was handled, so the completion listener, and with it AD_END, is not
     * triggered.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            ((VideoAdView) mAdView).videoView.pause();
            ((VideoAdView) mAdView).videoView.stopPlayback();
            isShowing = false;
            Logger.debug("clear:mOnErrorListener");
            Logger.debug("onError: what:" + what + ",extra:" + extra);
            mHandler.sendEmptyMessage(NO_AD_MESSAGE);
            AdNetwork.getInstance(mContext).recordLog(mContext, "AdId:" + adId + "onError: what:" + what + " extra:" + extra, 1);
            if (!TextUtils.isEmpty(adId)) {
                AdDatabase.getInstance(mContext).deleteAd(adId);
            }
            if (mListener != null) {
                mListener.onAdOpened(false);
            }
            return true;
        }
    };

    /**
     * Stops pending messages before removing the view, then nulls mAdView so handleCmd ignores
     * anything still delivered; the image cache is cleared on every call.
     */
    @Override
    public void onClear() {
        mHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mViewParent.removeView(mAdView);
            mAdView.clear();
            mAdView = null;
        }
        ImageLoader.getInstance(mContext).clearCache();
    }

    @Override
    public boolean onKeyMenuDown(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Handles OK or Enter by the same rules as a touch: only the key-up acts, and only if the
     * click package is installed. It returns true in every case, so these keys are consumed while
     * the ad has focus.
     */
    @Override
    public boolean onKeyOkDown(View v, int keyCode, KeyEvent event) {
        if (mListener != null && !TextUtils.isEmpty(adId)) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                InfoEntity info = AdDatabase.getInstance(mContext).getAd(adId);
                if (info != null) {
                    if (BitmapCommonUtils.isPackageInstalled(mContext, info.getClickparams())) {
                        if (mListener != null) {
                            mListener.onAdClick();
                        }
                        BitmapCommonUtils.launchFromConfig(mContext, info.getClickparams());
                        AdNetwork.getInstance(mContext).reportUrls(info.getClickUrls());
                        info.setClicktimes(info.getClicktimes() + 1);
                        AdDatabase.getInstance(mContext).saveAd(info);
                        mViewParent.removeView(mAdView);
                        mHandler.sendEmptyMessage(AD_END);
                    }
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void open() {
        open(true);
    }

    /**
     * Remembers isAutoRemove, shows the stored ad, then fetches fresh ads. If AdSystem is not
     * initialised yet, network init runs first and the same steps follow in its success callback;
     * any throwable or init failure reports onAdOpened(false).
     */
    @Override
    public void open(final boolean isAutoRemove) {
        if (AdSystem.isInit) {
            try {
                this.isAutoRemove = isAutoRemove;
                getFromLoc();
                getDataFromNet();
            } catch (Throwable e) {
                if (mListener != null) {
                    mListener.onAdOpened(false);
                }
            }
        } else {
            AdNetwork.getInstance(mContext).initNetwork(mContext, new DownloadCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    try {
                        AdSystem.init(mContext);
                        SplashAd.this.isAutoRemove = isAutoRemove;
                        getFromLoc();
                        getDataFromNet();
                    } catch (Throwable e) {
                        if (mListener != null) {
                            mListener.onAdOpened(false);
                        }
                    }
                }

                @Override
                public void onFail(int code, String error) {
                    if (mListener != null) {
                        mListener.onAdOpened(false);
                    }
                }
            });
        }

    }

    /**
     * Reports the show and click counts of the current ad, adding an encrypted validation value
     * when AdSystem.isLoadLib is set.
     */
    @Override
    public void postDataToNet() {
        final InfoEntity entity = AdDatabase.getInstance(mContext).getAd(adId);
        Map<String, String> params = new HashMap<String, String>();
        AdNetwork.getInstance(mContext).addCommonParams(params);
        params.put("adid", entity.getAdId());
        params.put("showtimes", "" + entity.getShowTimes());
        params.put("clicktimes", "" + entity.getClicktimes());
        params.put("adposition", "" + entity.getAdPosition());
        try {
            if (AdSystem.isLoadLib) {
                params.put("dbadvalidate", CipherUtils.encrypt(entity.getCipherkey(), AdSystem.getParams()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdNetwork.getInstance(mContext).request(ApiUrls.transmitResultUrl, ParamsEncoder.encode(params), new DownloadCallback() {
            @Override
            public void onSuccess(String url, String jsonStr) {
                Logger.debug("postDatatoNet success" + jsonStr);
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet success" + jsonStr, Toast.LENGTH_LONG).show();
                }
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    String msg = object.optString("msg");
                    // An "available" reply resets both counters so the next report starts from
                    // zero; any other reply deletes the ad.
                    if (!TextUtils.isEmpty(msg) && msg.equals("available")) {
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

            @Override
            public void onFail(int code, String msg) {
                if (code == 2) {
                    if (!TextUtils.isEmpty(msg) && "appkey not exist".equals(msg)) {
                        AdDatabase.getInstance(mContext).clearAll();
                    }
                } else {
                    // On other failures the record is saved again with its counts, so they carry
                    // into the next report.
                    AdDatabase.getInstance(mContext).saveAd(entity);
                }
                Logger.debug("postDatatoNet failcode:" + code + ",msg:" + msg);
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet failcode:" + code + ",msg:" + msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

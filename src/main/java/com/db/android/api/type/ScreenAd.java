/*
 * Runs a full-screen picture ad for ad position 2. open() first shows ads already in the local
 * database and then fetches fresh material from the network into the database for later opens.
 * Showing, countdown and closing all run through handler messages that handleCmd interprets, so
 * mHandler, mData, entry, picIndex, showTime and isShowing are shared state between the callbacks.
 * After each picture finishes, its show count is reported to the server, whose reply decides
 * whether the stored ad is kept or deleted.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.db.android.api.AdConfig;
import com.db.android.api.AdNetwork;
import com.db.android.api.AdSystem;
import com.db.android.api.AdDatabase;
import com.db.android.api.ImageLoader;
import com.db.android.api.bitmap.core.Logger;
import com.db.android.api.bitmap.core.ParamsEncoder;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.callback.ImageLoadCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.url.ApiUrls;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.CipherUtils;
import com.db.android.api.view.PictureAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the cached ads in order, one picture at a time, and can cycle to the next entry when one
 * finishes.
 */
public class ScreenAd extends BaseAd {



    /**
     * Ads loaded from the database. The list is refilled in getFromLoc only when it is empty, so
     * later opens reuse the same list.
     */
    List<InfoEntity> mData;
    /**
     * The entry currently on screen. handleCmd, loadData and postDatatoNet all read it.
     */
    InfoEntity entry;

    public ScreenAd(Activity context) {
        super(context);
    }

    public ScreenAd(Activity context, ViewGroup containView) {
        super(context, containView);
    }

    @Override
    public void getDataFromNet() {
        Map<String, String> params = new HashMap<>();
        AdNetwork.getInstance(mContext).addCommonParams(params);
        params.put("adposition", "2");
        // Requests material for position 2. The response only refreshes the database and the media
        // caches; it is not shown during this open.
        AdNetwork.getInstance(mContext).request(ApiUrls.materialsUrl, ParamsEncoder.encode(params), new DownloadCallback() {
            @Override
            public void onSuccess(String url, String rawJson) {
                Logger.debug("rawJson:" + rawJson);
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "rawJson:" + rawJson, Toast.LENGTH_LONG).show();
                }
                try {
                    JSONObject root = new JSONObject(rawJson);
                    JSONArray ads = root.optJSONArray("ads");
                    String adKey=root.optString("adkey");
                 for (int i=0;i<ads.length();i++){
                        JSONObject ad=(JSONObject)ads.get(i);
                        String adID=ad.optString("adid");
                        // Reuses the stored entity for the same adid, so fields the parser does
                        // not set, such as counters, survive a refresh.
                        InfoEntity entity=AdDatabase.getInstance(mContext).getAd(adID);
                        if(entity == null ){
                            entity=new InfoEntity();
                        }
                        entity.setAdId(adID);
                        Logger.debug("adid:" + adID);
                       entity.parser(ad,adKey, 2);
                        AdDatabase.getInstance(mContext).saveAd(entity);
                        // Type 1 ads preload their image; any other type goes through media
                        // download into the path derived from its media URLs.
                        if(entity.getAdType() == 1){
                            ImageLoader.getInstance(mContext).preload(mContext,entity.getAdId());
                        }else{
                          AdNetwork.getInstance(mContext).downloadMedia(mContext, BitmapCommonUtils.getMediaCachePath(entity.getAdMediaUrls()),entity);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int errorNo, String msg) {
                // A missing app key wipes every stored ad, so nothing stale is shown under an
                // unknown key.
                if(errorNo==2&&!TextUtils.isEmpty(msg)&&"appkey not exist".equals(msg)){
                    AdDatabase.getInstance(mContext).clearAll();
                }
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "onfail: code:" + errorNo + ",msg:" + msg, Toast.LENGTH_LONG).show();
                }
                Logger.debug("onfail: code:" + errorNo + ",msg:" + msg);
            }
        });
    }

    @Override
    public void getFromLoc() {
        // Reset before picking the first entry, so picIndex always points at the next entry to
        // show. Here it becomes 1 once the entry at index 0 is taken.
        picIndex = 0;
        // Removes any previous ad view and pending messages before building a new one.
        onClear();
        if(BitmapCommonUtils.isListEmpty(mData)){
            mData = AdDatabase.getInstance(mContext).queryAds(2);
        }
        if(mData!=null&&mData.size()>0){
            openTime=System.currentTimeMillis();
            entry=mData.get(picIndex++);
            initView(entry.getAdType());
            // An iscloseadtag of 1 hides the view's corner element.
            mAdView.setCornerHidden(entry.getIscloseadtag()==1);
            showTime=entry.getSeconds();
            urls= InfoEntity.parJSONArray(entry.getAdMediaUrls());
            // Only type 1 entries with at least one media URL can be shown. Anything else closes
            // at once and reports onAdOpened(false).
            if(entry.getAdType() == 1&&!BitmapCommonUtils.isListEmpty(urls)){
                loadData();
            }else{
                mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                if (mListener != null) {
                    mListener.onAdOpened(false);
                }
            }
        }else{
            mHandler.sendEmptyMessage(NO_AD_MESSAGE);
            if (mListener != null) {
                mListener.onAdOpened(false);
            }
        }
    }

    @Override
    public void onClear() {
        // Clears every pending countdown message so a removed view gets no further ticks.
        mHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mViewParent.removeView(mAdView);
            mAdView.clear();
            mAdView = null;
        }
        ImageLoader.getInstance(mContext).clearCache();
    }

    private List<String> urls;
    /**
     * Number of seconds for the current picture, taken from the entry. It is the first countdown
     * value sent to the handler.
     */
    public int showTime = 6;
    public int picIndex = 0;

    @Override
    public void initView(int adType) {
        super.initView(adType);
        if(mViewParent == null) {
            // Falls back to the activity's content root when no container was passed, so the ad
            // covers the whole screen.
            mViewParent = (ViewGroup) mContext.findViewById(android.R.id.content);
        }
        ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mAdView.setLayoutParams(lp);
        mViewParent.addView(mAdView);
        // Blocks focus from child views so key events reach the listener set on the ad view
        // itself.
        mAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mAdView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Input only exits after FORBIDDEN_TIME has passed since openTime. Earlier input
                // is still consumed by returning true, so the underlying screen never receives it.
                if(System.currentTimeMillis()-openTime>=FORBIDDEN_TIME){
                    mHandler.sendEmptyMessage(AD_EXIT);
                }
                return true;
            }
        });
        mAdView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(System.currentTimeMillis()-openTime>=FORBIDDEN_TIME){
                    mHandler.sendEmptyMessage(AD_EXIT);
                }
                return true;
            }
        });
        mAdView.hideTimer();
    }

    @Override
    public void loadData() {
        // Recomputed because entry changes when handleCmd advances to the next ad.
        urls= InfoEntity.parJSONArray(entry.getAdMediaUrls());
        ImageLoader.getInstance(mContext).clearCache();
        if (entry.getAdType() == 1&&!BitmapCommonUtils.isListEmpty(urls)) {
            ImageLoader.getInstance(mContext).display(((PictureAdView) mAdView).pictureView, urls.get(0), new ImageLoadCallback() {
                @Override
                public void onFail(int errorNo, String msg) {
                    // A failed image removes the ad from the database. Before anything is shown it
                    // reports no ad; during a running sequence it exits instead.
                    if (!isShowing) {
                        AdDatabase.getInstance(mContext).deleteAd(entry.getAdId());
                        mHandler.sendEmptyMessage(NO_AD_MESSAGE);
                        if (mListener != null) {
                            mListener.onAdOpened(false);
                        }
                    } else {
                        AdDatabase.getInstance(mContext).deleteAd(entry.getAdId());
                        mHandler.sendEmptyMessage(AD_EXIT);
                    }
                }
                @Override
                public void onImageSuccess(String url, ImageView imageView, Bitmap bitmap) {
                    // Only the first successful image marks the ad as opened and restarts
                    // openTime. Later pictures in the sequence just restart the countdown.
                    if (!isShowing) {
                        isShowing = true;
                        openTime=System.currentTimeMillis();
                        if (mListener != null) {
                            mListener.onAdOpened(true);
                        }
                    }
                    // Starts the countdown with the seconds value as the message code. For
                    // example, 6 leads to ticks 5, 4, 3, 2, 1 and then 0, about six seconds later.
                    mHandler.sendEmptyMessage(showTime);
                }
            });
        } else {
            AdDatabase.getInstance(mContext).deleteAd(entry.getAdId());
            mHandler.sendEmptyMessage(AD_EXIT);
        }
    }

    @Override
    public boolean onKeyMenuDown(View v, int keyCode, KeyEvent event) {
        // Returns false, so the menu key is left to other handlers.
        return false;
    }

    @Override
    public void open(boolean autoRemove) {
        // Before AdSystem is initialised, nothing is loaded and the listener immediately gets
        // onAdOpened(false).
        if(AdSystem.isInit) {
            try{
                isAutoRemove = autoRemove;
                // The local show comes first, and the network refresh then updates the database
                // for later opens. Any Throwable from either step becomes onAdOpened(false).
                getFromLoc();
                getDataFromNet();
            }catch (Throwable t){
                if(mListener!=null){
                    mListener.onAdOpened(false);
                }
            }
        }else{
            if(mListener!=null){
                mListener.onAdOpened(false);
            }
        }
    }

    @Override
    public void open() {
        // Defaults to removing the view automatically when the ad finishes.
        open(true);
    }

    // Positive values count down the remaining seconds, 0 ends the current picture,
    // -1 closes the ad and -2 exits it on user input.
    @Override
    public void handleCmd(Message msg) {
        // Messages still queued after the view was cleared are ignored.
        if (mAdView == null) {
            return;
        }
        int what = msg.what;
        Logger.debug("handleCmd:" + what);
        if (isShowing && what > 0) {
            // Each tick decrements the code and reposts it after 1000 ms, so the value doubles as
            // the remaining seconds.
            mHandler.sendEmptyMessageDelayed(--what, 1000);
        } else if (isShowing && what == AD_END) {
            if(entry!=null) {
                // Reports the entry's URLs and increments its stored show count before sending the
                // counters to the server.
                AdNetwork.getInstance(mContext).reportUrls(entry.getOnposeUrls());
                entry.setShowTimes(entry.getShowTimes() + 1);
                AdDatabase.getInstance(mContext).saveAd(entry);
                postDatatoNet(entry);
            }
            // When picIndex has reached the list size, every entry has been shown. With three
            // entries, picIndex goes 1, 2, 3, and the end is reached after the third picture.
            if(picIndex >= mData.size()){
               if(isAutoRemove) {
                    onClear();
                }
                isShowing = false;
                if(mListener != null&&!BitmapCommonUtils.isListEmpty(urls)&&entry!=null){
                    mListener.onAdScreenEnd(urls.get(0),entry.getSeconds());
                }
            }else{
                if(mListener != null){
                    mListener.onAdCloseed();
                    if(!BitmapCommonUtils.isListEmpty(urls)&&entry!=null) {
                        mListener.onAdCloseed(urls.get(0),entry.getSeconds());
                    }
                }
                // In this branch picIndex is already below the size, so the modulo keeps the index
                // in range without changing it.
                picIndex = picIndex % mData.size();
                entry=mData.get(picIndex++);
                showTime=entry.getSeconds();
                loadData();
            }
        }  else  if (what == NO_AD_MESSAGE) {
            isShowing = false;
            mAdView.clearFocus();
            mAdView.setFocusable(false);
            onClear();
            mHandler.removeCallbacksAndMessages(null);
        } else if (isShowing && what == AD_EXIT) {
            if(mListener != null){
                mListener.onAdKeyDownExit();
            }
            isShowing = false;
            mAdView.clearFocus();
            mAdView.setFocusable(false);
            // Without auto-remove the view stays attached, and only the showing state and pending
            // messages are cleared.
            if(isAutoRemove) {
                onClear();
            }
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void postDatatoNet(final InfoEntity entity){
        Map<String, String> params = new HashMap<>();
        AdNetwork.getInstance(mContext).addCommonParams(params);
        params.put("adid", entity.getAdId());
        params.put("showtimes", "" + entity.getShowTimes());
        params.put("clicktimes", "" + entity.getClicktimes());
        params.put("adposition", "" + entity.getAdPosition());
        try {
            if (AdSystem.isLoadLib) {
                // The validation value is only added when the library is loaded. If encryption
                // throws, the request is still sent without it.
                params.put("dbadvalidate", CipherUtils.encrypt(entity.getCipherkey(), AdSystem.getParams()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdNetwork.getInstance(mContext).request(ApiUrls.transmitResultUrl, ParamsEncoder.encode(params), new DownloadCallback() {

            @Override
            public void onSuccess(String url, String rawJson) {
                Logger.debug("postDatatoNet success" + rawJson);
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet success" + rawJson, Toast.LENGTH_LONG).show();
                }
                // "available" resets the counters, anything else removes the ad
                try {
                    JSONObject json_msg=new JSONObject(rawJson);
                    String msg=json_msg.optString("msg");
                    // Resetting to zero after an accepted report means the next report only
                    // carries counts gathered since then.
                    if( !TextUtils.isEmpty(msg)&&msg.equals("available")){
                        entity.setShowTimes(0);
                        entity.setClicktimes(0);
                        AdDatabase.getInstance(mContext).saveAd(entity);
                    }else{
                        AdDatabase.getInstance(mContext).deleteAd(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int errorNo, String msg) {
                   // Error code 2 with the missing-app-key message wipes all ads, and other code 2
                   // errors change nothing. Any other failure saves the entity again, so the
                   // incremented show count is kept for a later report.
                   if(errorNo==2){
                      if(!TextUtils.isEmpty(msg)&&"appkey not exist".equals(msg)){
                         AdDatabase.getInstance(mContext).clearAll();
                       }
                   }else{
                     AdDatabase.getInstance(mContext).saveAd(entity);
                   }
                Logger.debug("postDatatoNet failcode:" + errorNo + ",msg:" + msg);
                if (AdConfig.isDebug) {
                    Toast.makeText(mContext, "adId:" + entity.getAdId() + "postDatatoNet failcode:" + errorNo + ",msg:" + msg, Toast.LENGTH_LONG).show();
                }
            }

        });

    }



}

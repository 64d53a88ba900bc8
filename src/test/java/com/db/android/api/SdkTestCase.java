package com.db.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsserver.AdsServer;
import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.db.android.api.bitmap.core.CacheKeyUtils;
import com.db.android.api.callback.DownloadCallback;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.listener.AdListener;
import com.db.android.api.retry.RetryScheduler;
import com.db.android.api.retry.RetryStore;
import com.db.android.api.type.BaseAd;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.view.VideoAdView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app as Robolectric starts it (MyApplication from the manifest) against the ad server stand-in.
 * Robolectric creates a new Application for each test while the SDK keeps singletons for the
 * process, so they are dropped after each test once its requests have settled, and the stand-in
 * forgets what it has seen.
 */
@RunWith(StandInRunner.class)
public abstract class SdkTestCase {

    /**
     * Shared by all tests; dropSingletons clears it so each test sees only its own requests.
     */
    protected static final AdsServer SERVER = StandInRunner.SERVER;

    /** Runs the main looper until the condition holds; the SDK's threads answer in between. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so results
        // posted to it by the SDK's threads run.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    protected static void idle() {
        // Runs only what is due now; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock (the ads' timers and System.currentTimeMillis()). */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A game's Activity, once MyApplication has initialised the SDK. */
    protected static Activity initialisedActivity() throws Exception {
        // isInit is reset after each test, so this waits for the init of this test's Application.
        waitFor(() -> AdSystem.isInit);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The layout that a game hands to the title, pause and popup ads. */
    protected static RelativeLayout layoutOf(Activity activity) {
        RelativeLayout layout = new RelativeLayout(activity);
        // Set as the content view so that ads added to the layout sit in the Activity's view tree.
        activity.setContentView(layout);
        return layout;
    }

    /**
     * The first open() of an ad type: nothing is stored yet, so onAdOpened(false); what the
     * stand-in serves for the position is stored, pictures in the disk cache, other media downloaded.
     */
    protected static void openFirst(Activity activity, BaseAd ad, int position, int ads) throws Exception {
        Recorder listener = new Recorder();
        ad.setmListener(listener);
        ad.open();
        assertTrue(listener.events.contains("opened false"));
        waitFor(() -> {
            List<InfoEntity> stored = AdDatabase.getInstance(activity).queryAds(position);
            for (InfoEntity info : stored) {
                for (String url : InfoEntity.parJSONArray(info.getAdMediaUrls())) {
                    // Pictures (type 1) are checked in the disk cache under the key ImageLoader
                    // uses. Other media are checked at the path derived from the whole url array.
                    File file = info.getAdType() == 1
                            ? BitmapCommonUtils.getDiskCacheFile(activity, CacheKeyUtils.toKey(url))
                            : new File(BitmapCommonUtils.getMediaCachePath(info.getAdMediaUrls()));
                    // File.length() is 0 for a missing file too, so this waits until every file
                    // exists and is non-empty.
                    if (file.length() == 0) {
                        return false;
                    }
                }
            }
            // Requires exactly ads stored, not at least that many.
            return stored.size() == ads;
        });
    }

    /** An ad of the position, stored alone, whose picture the stand-in does not have nor serves. */
    protected static void storedWithMissingImage(Activity activity, int position) {
        AdDatabase database = AdDatabase.getInstance(activity);
        // Cleared first so this ad is the only one the position can show.
        database.clearAll();
        InfoEntity gone = new InfoEntity();
        gone.setAdId("gone");
        gone.setAdPosition(position);
        gone.setAdType(1);
        gone.setSeconds(3);
        // A JSON array string holding one url.
        gone.setAdMediaUrls("[\"" + SERVER.baseUrl() + "media/missing.png\"]");
        database.saveAd(gone);
    }

    /** Waits until the ad whose picture failed to load is deleted; its view has left the parent. */
    protected static void deletedAndRemoved(ViewGroup parent) throws Exception {
        waitFor(() -> AdDatabase.getInstance(parent.getContext()).getAd("gone") == null);
        // Idles once more so that work posted after the deletion runs before the child count is
        // checked.
        idle();
        assertEquals(0, parent.getChildCount());
    }

    /** Deletes the given stored ads, so that another one of their position comes first. */
    protected static void deleteAds(Activity activity, String... adIds) {
        for (String adId : adIds) {
            AdDatabase.getInstance(activity).deleteAd(adId);
        }
    }

    /** What the player is handed for the stored video ad: its url. */
    private static DataSource videoSource(Activity activity, String adId) {
        // Only the first url, the one AdNetwork.downloadMedia fetches.
        String url = InfoEntity.parJSONArray(AdDatabase.getInstance(activity).getAd(adId).getAdMediaUrls()).get(0);
        return DataSource.toDataSource(activity, Uri.parse(url));
    }

    /** The stored video ad's file plays for five seconds. */
    protected static void playable(Activity activity, String adId) {
        // A duration of 5000 ms and no preparation delay, registered under the same data source
        // the player receives.
        ShadowMediaPlayer.addMediaInfo(videoSource(activity, adId), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** How many countdowns the ad's handler runs: its pending messages that count the seconds (1 to from). */
    protected static int countdowns(Handler handler, int from) {
        int chains = 0;
        // Counts distinct what values, so two pending messages with the same value count once.
        // With from 3 and messages 3 and 2 pending, the result is 2.
        for (int what = 1; what <= from; what++) {
            if (handler.hasMessages(what)) {
                chains++;
            }
        }
        return chains;
    }

    /** The stored video ad's file can't be played: the player's setDataSource fails. */
    protected static void unplayable(Activity activity, String adId) {
        // Registered for this data source only, so only this ad's video fails.
        ShadowMediaPlayer.addException(videoSource(activity, adId), new IOException("unplayable"));
    }

    /** The video ad's surface comes up, as once the view is laid out: DBVideoView opens the video then. */
    protected static void surfaceCreated(VideoAdView view) {
        // Every registered callback is called directly with the fake holder, as a laid-out view's
        // surface would trigger them.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view.videoView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Waits for the shown ad's impression and its transmitResult with one show at the stand-in; gives the impression. */
    protected static Map<String, String> reportedShow(String adId) throws Exception {
        // Both the result report and the impression must arrive before either is checked.
        waitFor(() -> !SERVER.seen("dbGold/transmitResult.do").isEmpty() && !SERVER.seen("track/view").isEmpty());
        // Only the last request of each kind is checked, so earlier shows in the same test do not
        // count.
        Map<String, String> result = last(SERVER.seen("dbGold/transmitResult.do"));
        assertEquals(adId, result.get("adid"));
        assertEquals("1", result.get("showtimes"));
        Map<String, String> impression = last(SERVER.seen("track/view"));
        assertEquals(adId, impression.get("ad"));
        return impression;
    }

    /** Once open() has stored its materials again (the dropped ad is back), the app's key is one the server does not know. */
    protected static void keyUnknownOnceStored(Activity activity, String dropped) throws Exception {
        // Waits until the materials are stored again, so the key change cannot reach that request.
        waitFor(() -> AdDatabase.getInstance(activity).getAd(dropped) != null);
        AdSystem.getInstance(activity).init("UNKNOWN_KEY", "UNKNOWN_SECRET");
    }

    /** The shown ad's transmitResult is answered "appkey not exist": the store is cleared, the shown ad too. */
    protected static void clearedByItsReport(Activity activity, String shown, String other) throws Exception {
        waitFor(() -> AdDatabase.getInstance(activity).getAd(shown) == null);
        // The report carried the unknown key, which the server answers "appkey not exist".
        assertEquals("UNKNOWN_KEY", last(SERVER.seen("dbGold/transmitResult.do")).get("appkey"));
        // The other ad is gone too, so the whole store is cleared, not just the shown ad.
        assertNull(AdDatabase.getInstance(activity).getAd(other));
    }

    /** A request's or download's callback that adds each answer to the list: the content, the file, or the code and error. */
    protected static DownloadCallback answersInto(List<String> answers) {
        return new DownloadCallback() {
            @Override
            public void onSuccess(String url, String content) {
                answers.add(content);
            }

            @Override
            public void onFail(int code, String error) {
                // Failures read as code and error, for example "10001 msg:response code not 200".
                answers.add(code + " " + error);
            }

            @Override
            public void onDownloadSuccess(String url, File file) {
                answers.add(file.getPath());
            }
        };
    }

    protected static Map<String, String> last(List<Map<String, String>> requests) {
        // Returns null when nothing was seen, so callers can compare with null instead of failing
        // on an empty list.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    /** What the listener heard, in order. */
    public static class Recorder extends AdListener {
        /**
         * Each event is a short string such as "opened false" or "end", followed by the platform
         * and code.
         */
        public final List<String> events = new ArrayList<>();

        @Override
        public void onAdOpened(boolean isSuccess) {
            events.add("opened " + isSuccess);
        }

        @Override
        public void onAdCloseed() {
            events.add("closed");
        }

        @Override
        public void onAdCloseed(String platform, int code) {
            events.add("closed " + platform + " " + code);
        }

        @Override
        public void onAdScreenEnd(String platform, int code) {
            events.add("end " + platform + " " + code);
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onAdKeyDownExit() {
            events.add("exit");
        }
    }

    @After
    public void dropSingletons() throws Exception {
        // About 300 ms of idling lets the callbacks of requests still in flight land before the
        // singletons are dropped.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
        // The retry HandlerThread is quit; otherwise each test would leave one running.
        HandlerThread retryThread = (HandlerThread) set(RetryScheduler.class, "handlerThread", null);
        if (retryThread != null) {
            retryThread.quit();
        }
        set(RetryScheduler.class, "nextSyncTime", 0L);
        set(RetryStore.class, "instance", null);
        set(AdSystem.class, "instance", null);
        set(AdNetwork.class, "instance", null);
        // The detached database is closed so the next test opens its own.
        AdDatabase database = (AdDatabase) set(AdDatabase.class, "instance", null);
        if (database != null) {
            database.close();
        }
        set(ImageLoader.class, "instance", null);
        // Reset so that initialisedActivity waits for the next test's init.
        AdSystem.isInit = false;
        AdSystem.isLoadLib = false;
        // SERVER may be null. Clearing it makes it forget the requests it has seen.
        if (SERVER != null) {
            SERVER.clear();
        }
    }

    /**
     * Works on static fields only, since it calls field.get(null). It returns the old value so
     * callers can quit or close it. Names must match the production classes' private fields.
     */
    private static Object set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}

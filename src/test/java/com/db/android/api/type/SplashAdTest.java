/*
 * Checks the position-1 splash ad in its picture, GIF and video forms, and what happens when its
 * media fail. stored() fills the store through a first SplashAd and drops the given ads, so s1, s2
 * or s3 comes first. It then returns a fresh SplashAd with the recording listener, which the test
 * opens. From the tests, s1 is the picture ad, s2 the GIF and s3 the video. The click test also
 * installs the package that s1's click parameters name, so the launch can be checked from the
 * started intent.
 */
package com.db.android.api.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimatedImageDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.db.android.api.AdDatabase;
import com.db.android.api.AdSystem;
import com.db.android.api.SdkTestCase;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.view.GifAdView;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** The splash ad (position 1). */
public class SplashAdTest extends SdkTestCase {

    private Activity activity;
    private final Recorder listener = new Recorder();

    /** The position-1 ads stored by a first open(), then the given ads dropped so another one comes first. */
    private SplashAd stored(String... dropped) throws Exception {
        activity = initialisedActivity();
        openFirst(activity, new SplashAd(activity), 1, 3);
        deleteAds(activity, dropped);
        SplashAd splash = new SplashAd(activity);
        splash.setmListener(listener);
        return splash;
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void pictureAdShowsItsImagesInTurnCountsDownThenReports() throws Exception {
        SplashAd splash = stored();
        splash.open();
        waitFor(() -> listener.events.contains("opened true"));
        PictureAdView view = (PictureAdView) content().getChildAt(0);
        assertNotNull(view.pictureView.getDrawable());
        assertEquals("4", view.timerView.getText().toString());
        assertEquals(1, splash.picIndex);

        // Each picture gets 2 s of the 4 s countdown: at 2000 ms the second picture is up and the
        // timer reads 2, and at 4000 ms the ad closes.
        advance(2000);
        waitFor(() -> splash.picIndex == 2);
        assertEquals("2", view.timerView.getText().toString());

        advance(2000);
        waitFor(() -> listener.events.contains("closed"));
        assertEquals(0, content().getChildCount());
        List<String> images = InfoEntity.parJSONArray(AdDatabase.getInstance(activity).getAd("s1").getAdMediaUrls());
        // The close event names the first stored image and 4, the value the countdown started
        // from.
        assertTrue(listener.events.contains("closed " + images.get(0) + " 4"));
        Map<String, String> impression = reportedShow("s1");
        // The impression carries the app's package as dm, and no parameter is left as the literal
        // __ANDROIDID__.
        assertEquals("com.zalneren.lolxxl", impression.get("dm"));
        assertFalse(impression.containsValue("__ANDROIDID__"));
    }

    @Test
    public void reportAnsweredAppkeyNotExistClearsTheStore() throws Exception {
        SplashAd splash = stored("s3");
        splash.open();
        waitFor(() -> listener.events.contains("opened true"));
        keyUnknownOnceStored(activity, "s3");
        // 4000 ms runs s1's whole countdown, so its show is reported and the answer to that report
        // can empty the store.
        advance(4000);
        clearedByItsReport(activity, "s1", "s3");
    }

    /**
     * Registers com.example.game with Robolectric's package manager so the click can resolve and
     * launch it.
     */
    private void installGame() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game"; // the app that s1's clickparams names
        shadowOf(activity.getPackageManager()).installPackage(game);
    }

    @Test
    public void okOnAnInstalledPackageLaunchesItAndReportsTheClick() throws Exception {
        SplashAd splash = stored();
        installGame();
        splash.open();
        waitFor(() -> listener.events.contains("opened true"));
        PictureAdView view = (PictureAdView) content().getChildAt(0);
        // An OK press sent as DPAD_CENTER key-up within the first seconds is ignored, so no click
        // is recorded yet.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse("swallowed in the first 1.2 s", listener.events.contains("click"));

        Thread.sleep(1300); // the SDK times its 1.2 s on the wall clock
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(listener.events.contains("click"));
        // The launch targets the package's MainActivity, then s1's click count and its track/click
        // report follow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.game", started.getComponent().getPackageName());
        assertEquals("com.example.game.MainActivity", started.getComponent().getClassName());
        assertEquals(1, AdDatabase.getInstance(activity).getAd("s1").getClicktimes());
        waitFor(() -> !SERVER.seen("track/click").isEmpty());
        assertEquals("s1", last(SERVER.seen("track/click")).get("ad"));
    }

    @Test
    public void clickParamsEntryWithoutAValueIsPassedEmpty() throws Exception {
        activity = initialisedActivity();
        installGame();
        // Called directly with comma-separated name:value parts; params holds semicolon-separated
        // extras, so level:3 becomes extra level="3" and hint, which has no colon, becomes extra
        // hint="".
        assertTrue(BitmapCommonUtils.launchFromConfig(activity,
                "packageName:com.example.game,class:com.example.game.MainActivity,params:level:3;hint"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("3", started.getStringExtra("level"));
        assertEquals("", started.getStringExtra("hint"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifAdWhoseFileMatchesItsMd5IsPlayed() throws Exception {
        // Dropping s1 makes the GIF ad s2 come first; native graphics mode lets it decode into an
        // AnimatedImageDrawable, and "opened true" is expected as soon as open() returns.
        SplashAd splash = stored("s1");
        splash.open();
        assertTrue(listener.events.contains("opened true"));
        GifAdView view = (GifAdView) content().getChildAt(0);
        assertTrue(((AnimatedImageDrawable) view.gifView.getDrawable()).isRunning());
    }

    @Test
    public void gifAdWhoseFileDoesNotMatchItsMd5IsDeleted() throws Exception {
        SplashAd splash = stored("s1");
        InfoEntity gif = AdDatabase.getInstance(activity).getAd("s2");
        // Overwrites s2's cached media file so its bytes no longer match the ad's md5.
        try (FileOutputStream out = new FileOutputStream(new File(BitmapCommonUtils.getMediaCachePath(gif.getAdMediaUrls())))) {
            out.write("not the gif".getBytes());
        }
        splash.open();
        // The mismatch is caught inside open(): "opened false" comes first and s2 is gone from the
        // store, while the view is removed only after idle().
        assertEquals("opened false", listener.events.get(0));
        assertNull(AdDatabase.getInstance(activity).getAd("s2"));
        idle();
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void videoAdPlaysItsUrlAndOpensWhenPrepared() throws Exception {
        // With s1 and s2 dropped, the video ad s3 is the one shown.
        SplashAd splash = stored("s1", "s2");
        playable(activity, "s3");
        splash.open();
        VideoAdView view = (VideoAdView) content().getChildAt(0);
        // The listener hears "opened true" only after the surface is created and idle() has run.
        surfaceCreated(view);
        idle();
        assertTrue(listener.events.contains("opened true"));
        assertTrue(view.videoView.isPlaying());
        // Exactly one countdown is expected on the ad's handler once the video plays.
        assertEquals(1, countdowns(splash.mHandler, 5));
    }

    @Test
    public void videoAdThatFailsToPlayIsDeletedAndTellsTheListener() throws Exception {
        SplashAd splash = stored("s1", "s2");
        unplayable(activity, "s3");
        splash.open();
        surfaceCreated((VideoAdView) content().getChildAt(0));
        // The failure is handled during surfaceCreated: s3 is deleted and "opened false" is the
        // only event, before idle() removes the view.
        assertNull(AdDatabase.getInstance(activity).getAd("s3"));
        assertEquals(List.of("opened false"), listener.events);
        idle();
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void openInitialisesTheSdkFirstWhenItIsNot() throws Exception {
        activity = initialisedActivity();
        // With isInit cleared, open() first starts the SDK's initialisation; it reports "opened
        // false", and position 1's store is refilled with its 3 ads afterwards.
        AdSystem.isInit = false;
        SplashAd splash = new SplashAd(activity);
        splash.setmListener(listener);
        splash.open();
        waitFor(() -> AdSystem.isInit && AdDatabase.getInstance(activity).queryAds(1).size() == 3);
        assertEquals("opened false", listener.events.get(0));
    }

    @Test
    public void pictureThatFailsToLoadClosesTheAdEvenWithoutAListener() throws Exception {
        activity = initialisedActivity();
        storedWithMissingImage(activity, 1);
        // No listener here, unlike the GIF and video failure tests.
        new SplashAd(activity).open();
        deletedAndRemoved(content());
    }
}

/*
 * Checks the position-3 title ad, shown inside the game's RelativeLayout at the ViewConfig size of
 * 400 by 225. stored() fills the store through a first TitleAd, drops the given ads and returns a
 * fresh TitleAd with the recording listener. opened() drops t2 and t3 so the picture ad t1 is
 * shown, and waits for "opened true". The picture tests check placement, the countdown, the close
 * and the report, and resize() is checked to switch between full screen and the configured size.
 * The video tests use t3.
 */
package com.db.android.api.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.db.android.api.AdDatabase;
import com.db.android.api.SdkTestCase;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.view.PictureAdView;
import com.db.android.api.view.VideoAdView;

import org.junit.Test;

import java.util.List;

/** The title ad (position 3) in the game's layout at the given size. */
public class TitleAdTest extends SdkTestCase {

    private Activity activity;
    private RelativeLayout layout;
    private final Recorder listener = new Recorder();

    /** The position-3 ads stored by a first open(), then the given ads dropped so another one comes first. */
    private TitleAd stored(String... dropped) throws Exception {
        activity = initialisedActivity();
        layout = layoutOf(activity);
        // 400 and 225 are the width and height the view gets, as the first test asserts; the other
        // two values are not checked in this file.
        ViewConfig config = new ViewConfig(400, 225, 12, 8);
        openFirst(activity, new TitleAd(activity, layout, config), 3, 3);
        deleteAds(activity, dropped);
        TitleAd title = new TitleAd(activity, layout, config);
        title.setmListener(listener);
        return title;
    }

    private TitleAd opened() throws Exception {
        TitleAd title = stored("t2", "t3");
        title.open();
        waitFor(() -> listener.events.contains("opened true"));
        return title;
    }

    @Test
    public void pictureAdShowsCentredAtItsSizeCountsDownAndReports() throws Exception {
        opened();
        PictureAdView view = (PictureAdView) layout.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(400, params.width);
        assertEquals(225, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals("5", view.timerView.getText().toString());
        // The title ad hides the corner view that the popup anchors to its picture.
        assertEquals(View.GONE, view.cornerView.getVisibility());

        // The timer starts at 5, and advance(5000) runs it out, after which the ad closes by
        // itself and is reported.
        advance(5000);
        assertTrue(listener.events.contains("closed"));
        assertEquals(0, layout.getChildCount());
        reportedShow("t1");
    }

    @Test
    public void reportAnsweredAppkeyNotExistClearsTheStore() throws Exception {
        TitleAd title = stored("t3");
        title.open();
        waitFor(() -> listener.events.contains("opened true"));
        keyUnknownOnceStored(activity, "t3");
        advance(5000);
        clearedByItsReport(activity, "t1", "t3");
    }

    @Test
    public void resizeTogglesFullScreen() throws Exception {
        TitleAd title = opened();
        PictureAdView view = (PictureAdView) layout.getChildAt(0);

        // The first resize() goes full screen: both sizes become MATCH_PARENT, and the timer loses
        // its ALIGN_RIGHT rule, for which getRule gives 0.
        title.resize();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        RelativeLayout.LayoutParams timer = (RelativeLayout.LayoutParams) view.timerView.getLayoutParams();
        assertEquals(0, timer.getRule(RelativeLayout.ALIGN_RIGHT));

        // The second resize() restores 400 by 225 and re-anchors the timer to the picture's right
        // edge, so resize() toggles rather than sets.
        title.resize();
        assertEquals(400, view.getLayoutParams().width);
        assertEquals(225, view.getLayoutParams().height);
        timer = (RelativeLayout.LayoutParams) view.timerView.getLayoutParams();
        assertEquals(view.pictureView.getId(), timer.getRule(RelativeLayout.ALIGN_RIGHT));
    }

    @Test
    public void videoAdOpensWhenPreparedWithOneCountdown() throws Exception {
        // Dropping t1 and t2 leaves the video ad t3.
        TitleAd title = stored("t1", "t2");
        playable(activity, "t3");
        title.open();
        VideoAdView view = (VideoAdView) layout.getChildAt(0);
        surfaceCreated(view);
        idle();
        assertTrue(listener.events.contains("opened true"));
        assertTrue(view.videoView.isPlaying());
        // One countdown only, as for the splash video.
        assertEquals(1, countdowns(title.mHandler, 5));
    }

    @Test
    public void videoAdThatFailsToPlayIsDeletedAndTellsTheListener() throws Exception {
        TitleAd title = stored("t1", "t2");
        unplayable(activity, "t3");
        title.open();
        // The failure happens inside surfaceCreated: t3 is deleted and the listener has only
        // "opened false" before idle() clears the layout.
        surfaceCreated((VideoAdView) layout.getChildAt(0));
        assertNull(AdDatabase.getInstance(activity).getAd("t3"));
        assertEquals(List.of("opened false"), listener.events);
        idle();
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void pictureThatFailsToLoadClosesTheAdEvenWithoutAListener() throws Exception {
        activity = initialisedActivity();
        layout = layoutOf(activity);
        storedWithMissingImage(activity, 3);
        // No listener is set, so the cleanup must not depend on one.
        new TitleAd(activity, layout, new ViewConfig(400, 225, 12, 8)).open();
        deletedAndRemoved(layout);
    }
}

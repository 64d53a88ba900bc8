/*
 * Checks the position-2 screen ad, which adds a PictureAdView to the activity's content view and
 * goes through the stored ads of the position one after another. opened() fills the store through
 * a first ScreenAd and opens a second one that has the recording listener. stored() does only the
 * first part, for the test that plants a broken ad. The tests read the content view's children,
 * the listener's events, the requests the server has seen and the stored counters.
 */
package com.db.android.api.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.db.android.api.AdDatabase;
import com.db.android.api.SdkTestCase;
import com.db.android.api.view.PictureAdView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The screen ad (position 2) shows the position's pictures one after another. */
public class ScreenAdTest extends SdkTestCase {

    private Activity activity;
    private final Recorder listener = new Recorder();

    /** The position-2 ads stored by a first open(), then the given ads dropped, and the rest shown. */
    private void opened(String... dropped) throws Exception {
        stored();
        deleteAds(activity, dropped);
        ScreenAd screen = new ScreenAd(activity);
        screen.setmListener(listener);
        screen.open();
        waitFor(() -> listener.events.contains("opened true"));
    }

    private void stored() throws Exception {
        activity = initialisedActivity();
        openFirst(activity, new ScreenAd(activity), 2, 2);
    }

    /**
     * The screen ad's views are looked up under the activity's content view, not in a game layout.
     */
    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void showsEachAdForItsSecondsReportsEachAndEnds() throws Exception {
        opened();
        PictureAdView view = (PictureAdView) content().getChildAt(0);
        assertEquals(View.GONE, view.timerView.getVisibility());

        // 3000 ms ends c1's turn: the listener hears "closed" but no "end" yet, because c2 is
        // still to come.
        advance(3000);
        waitFor(() -> listener.events.contains("closed"));
        assertFalse(listener.events.stream().anyMatch(e -> e.startsWith("end")));
        // c1's result is reported once before c2 appears.
        waitFor(() -> SERVER.seen("dbGold/transmitResult.do").size() == 1);
        waitFor(() -> { // the next picture loads off the main thread, then shows for its 2 s
            // Time is advanced inside the condition, 1 s per check, so the clock keeps moving
            // while the next picture loads.
            advance(1000);
            return listener.events.stream().anyMatch(e -> e.startsWith("end") && e.endsWith(" 2"));
        });
        assertEquals(0, content().getChildCount());

        // By the end both ads have been reported to transmitResult.do and to track/view.
        waitFor(() -> SERVER.seen("dbGold/transmitResult.do").size() == 2 && SERVER.seen("track/view").size() == 2);
        List<String> shown = new ArrayList<>();
        for (Map<String, String> result : SERVER.seen("dbGold/transmitResult.do")) {
            shown.add(result.get("adid") + " " + result.get("showtimes"));
        }
        // The order is c1 then c2, each with showtimes 1, and each stored times is 1 as well.
        assertEquals(List.of("c1 1", "c2 1"), shown);
        assertEquals(1, AdDatabase.getInstance(activity).getAd("c1").getTimes());
        assertEquals(1, AdDatabase.getInstance(activity).getAd("c2").getTimes());
    }

    @Test
    public void reportAnsweredAppkeyNotExistClearsTheStore() throws Exception {
        opened("c2");
        keyUnknownOnceStored(activity, "c2");
        advance(3000);
        clearedByItsReport(activity, "c1", "c2");
    }

    @Test
    public void keyAfterTheFirstSecondsExits() throws Exception {
        opened();
        View view = content().getChildAt(0);
        // on a TV the focusable ad view holds the focus; Robolectric builds detached views in touch mode
        view.requestFocus();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse("swallowed in the first 1.2 s", listener.events.contains("exit"));
        assertEquals(1, content().getChildCount());

        Thread.sleep(1300); // the SDK times its 1.2 s on the wall clock
        // The same key after the wait makes the ad exit and removes its view from the content.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(listener.events.contains("exit"));
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void adWhoseImageFailsToLoadIsDeletedAndClosedWithOrWithoutAListener() throws Exception {
        stored();
        // The store already holds the served ads; the extra ad "gone" has an image that cannot
        // load, and open() fails on it.
        storedWithMissingImage(activity, 2);
        ScreenAd screen = new ScreenAd(activity);
        screen.setmListener(listener);
        screen.open();
        // With a listener, the failure arrives as "opened false", the ad "gone" is deleted and the
        // content is left empty.
        waitFor(() -> listener.events.contains("opened false"));
        AdDatabase database = AdDatabase.getInstance(activity);
        assertNull(database.getAd("gone"));
        assertEquals(0, content().getChildCount());

        waitFor(() -> database.queryAds(2).size() == 2); // this open()'s refresh has stored the served ads
        // The broken ad is planted again for the second half, where no listener is set.
        storedWithMissingImage(activity, 2);
        new ScreenAd(activity).open();
        deletedAndRemoved(content());
    }
}

/*
 * Checks the position-4 pause ad. Each test builds an initialised activity and a RelativeLayout,
 * then fills the store through a first PauseAd. It then opens a fresh PauseAd that has the
 * recording listener, and asserts on the view added to the layout, the listener's events, the
 * stored ad's counters and what was reported. The activity and layout fields are set by opened()
 * or by the test itself, so a test must do that before reading them. Whether a close counts
 * depends on wall-clock time since the ad showed, so those tests sleep instead of advancing the
 * scheduler.
 */
package com.db.android.api.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.db.android.api.AdDatabase;
import com.db.android.api.SdkTestCase;
import com.db.android.api.ui.factory.ViewConfig;
import com.db.android.api.view.PictureAdView;

import org.junit.Test;

/** The pause ad (position 4), shown until the game closes it. */
public class PauseAdTest extends SdkTestCase {

    private Activity activity;
    private RelativeLayout layout;
    /**
     * Collects the SDK's callbacks as strings such as "opened true" and "closed", which the tests
     * match.
     */
    private final Recorder listener = new Recorder();

    /** The position-4 ads stored by a first open(), then the given ads dropped, and the first one shown. */
    private PauseAd opened(String... dropped) throws Exception {
        activity = initialisedActivity();
        layout = layoutOf(activity);
        ViewConfig config = new ViewConfig(400, 225, 12, 8);
        // The listener goes only on this second PauseAd, so its events come from showing ads
        // already stored, not from the open that stored them.
        openFirst(activity, new PauseAd(activity, layout, config), 4, 3);
        // Dropping ads changes which stored ad comes first; with none dropped, p1 is shown.
        deleteAds(activity, dropped);
        PauseAd pause = new PauseAd(activity, layout, config);
        pause.setmListener(listener);
        pause.open();
        // The view and the counters are read only after the listener has heard "opened true".
        waitFor(() -> listener.events.contains("opened true"));
        return pause;
    }

    @Test
    public void pictureAdShowsCentredWithoutTimerAndCountsOnClose() throws Exception {
        PauseAd pause = opened();
        PictureAdView view = (PictureAdView) layout.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(400, params.width);
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_IN_PARENT));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, view.pictureView.getScaleType());
        assertEquals(View.GONE, view.timerView.getVisibility());
        assertEquals(1, AdDatabase.getInstance(activity).getAd("p1").getIsSave());

        Thread.sleep(1300); // the SDK times its 1.2 s on the wall clock
        // Closed after the wait, the ad leaves the layout, the listener hears "closed" and p1's
        // show is reported; the same close made at once counts nothing.
        pause.close();
        idle();
        assertTrue(listener.events.contains("closed"));
        assertEquals(0, layout.getChildCount());
        reportedShow("p1");
    }

    @Test
    public void closeWithinTheFirstSecondsCountsNothing() throws Exception {
        PauseAd pause = opened();
        pause.close();
        idle();
        assertEquals(0, layout.getChildCount());
        assertFalse(listener.events.contains("closed"));
        // getTimes goes up for a counted show, so a close this early must leave it at 0.
        assertEquals(0, AdDatabase.getInstance(activity).getAd("p1").getTimes());
    }

    @Test
    public void reportAnsweredAppkeyNotExistClearsTheStore() throws Exception {
        PauseAd pause = opened("p3");
        keyUnknownOnceStored(activity, "p3");
        Thread.sleep(1300); // the SDK times its 1.2 s on the wall clock
        // The close comes after the wall-clock wait so that p1's show is reported, and it is the
        // answer to that report that must empty the store.
        pause.close();
        clearedByItsReport(activity, "p1", "p3");
    }

    @Test
    public void pictureThatFailsToLoadClosesTheAdEvenWithoutAListener() throws Exception {
        activity = initialisedActivity();
        layout = layoutOf(activity);
        storedWithMissingImage(activity, 4);
        // No setmListener call: the failed picture must still get the ad deleted and its view
        // removed with no listener to tell.
        new PauseAd(activity, layout, new ViewConfig(400, 225, 12, 8)).open();
        deletedAndRemoved(layout);
    }
}

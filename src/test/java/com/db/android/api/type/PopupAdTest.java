/*
 * Checks the position-5 popup ad. A first PopupAd fills the store, and a second one with the
 * recording listener shows u1 in the layout's bottom-right corner. The tests then move the
 * scheduler on with advance(), so the ad closes by itself, leaves the layout and is reported
 * without any real sleep.
 */
package com.db.android.api.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.db.android.api.AdDatabase;
import com.db.android.api.SdkTestCase;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.view.PictureAdView;

import org.junit.Test;

/** The popup ad (position 5) in the layout's bottom right corner for its seconds. */
public class PopupAdTest extends SdkTestCase {

    private Activity activity;
    private RelativeLayout layout;
    private final Recorder listener = new Recorder();

    /** The position-5 ads stored by a first open(), then the given ads dropped, and the first one shown. */
    private void opened(String... dropped) throws Exception {
        activity = initialisedActivity();
        layout = layoutOf(activity);
        // Dropping u2 leaves u1 as the ad shown first.
        openFirst(activity, new PopupAd(activity, layout), 5, 2);
        deleteAds(activity, dropped);
        PopupAd popup = new PopupAd(activity, layout);
        popup.setmListener(listener);
        popup.open();
        waitFor(() -> listener.events.contains("opened true"));
    }

    @Test
    public void pictureAdShowsInTheCornerForItsSecondsThenCloses() throws Exception {
        opened();
        PictureAdView view = (PictureAdView) layout.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        RelativeLayout.LayoutParams corner = (RelativeLayout.LayoutParams) view.cornerView.getLayoutParams();
        // The corner view is anchored to the picture's right edge, not to the layout's.
        assertEquals(view.pictureView.getId(), corner.getRule(RelativeLayout.ALIGN_RIGHT));

        // 4000 ms runs out the ad's time, and the close event carries the first image url followed
        // by 4.
        advance(4000);
        // The expected url is read back from u1's stored media list, so the test does not
        // hard-code the served url.
        String image = InfoEntity.parJSONArray(AdDatabase.getInstance(activity).getAd("u1").getAdMediaUrls()).get(0);
        assertTrue(listener.events.contains("closed " + image + " 4"));
        assertEquals(0, layout.getChildCount());
        reportedShow("u1");
    }

    @Test
    public void reportAnsweredAppkeyNotExistClearsTheStore() throws Exception {
        opened("u2");
        keyUnknownOnceStored(activity, "u2");
        advance(4000);
        clearedByItsReport(activity, "u1", "u2");
    }

    @Test
    public void pictureThatFailsToLoadClosesTheAdEvenWithoutAListener() throws Exception {
        activity = initialisedActivity();
        layout = layoutOf(activity);
        storedWithMissingImage(activity, 5);
        // Built without a listener: the failing picture must be cleaned up with no one to notify.
        new PopupAd(activity, layout).open();
        deletedAndRemoved(layout);
    }
}

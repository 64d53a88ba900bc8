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

    @Test
    public void pictureAdShowsInTheCornerForItsSecondsThenCloses() throws Exception {
        Activity activity = initialisedActivity();
        RelativeLayout layout = layoutOf(activity);
        openFirst(activity, new PopupAd(activity, layout), 5, 2);
        Recorder listener = new Recorder();
        PopupAd popup = new PopupAd(activity, layout);
        popup.setmListener(listener);
        popup.open();
        waitFor(() -> listener.events.contains("opened true"));

        PictureAdView view = (PictureAdView) layout.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        RelativeLayout.LayoutParams corner = (RelativeLayout.LayoutParams) view.cornerView.getLayoutParams();
        assertEquals(view.pictureView.getId(), corner.getRule(RelativeLayout.ALIGN_RIGHT));

        advance(4000);
        String image = InfoEntity.parJSONArray(AdDatabase.getInstance(activity).getAd("u1").getAdMediaUrls()).get(0);
        assertTrue(listener.events.contains("closed " + image + " 4"));
        assertEquals(0, layout.getChildCount());
        reportedShow("u1");
    }

    @Test
    public void pictureThatFailsToLoadClosesTheAdEvenWithoutAListener() throws Exception {
        Activity activity = initialisedActivity();
        RelativeLayout layout = layoutOf(activity);
        storedWithMissingImage(activity, 5);
        new PopupAd(activity, layout).open();
        deletedAndRemoved(layout);
    }
}

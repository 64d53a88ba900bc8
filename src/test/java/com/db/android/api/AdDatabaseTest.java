/*
 * Robolectric tests of AdDatabase: which stored ads queryAds returns for a position and in what
 * order, how saving an id that is already stored changes its row, and that an unknown app key
 * makes the next open() empty the store. SdkTestCase drops the singletons after each test, so
 * every test starts with a fresh database.
 */
package com.db.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.db.android.api.entity.InfoEntity;
import com.db.android.api.type.SplashAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Which stored ad a position shows (and "appkey not exist" clears them). */
public class AdDatabaseTest extends SdkTestCase {

    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The date offset by whole days from now, as yyyy-MM-dd: day(0) is today and day(-1) is
     * yesterday.
     */
    private static String day(long offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * DAY));
    }

    /**
     * Every ad starts at position 4; the first test shows that an empty date means no bound and
     * that a totalfreq of 0 puts no limit on times.
     */
    private static InfoEntity ad(String adId, String opendate, String closedate, int times, int totalfreq) {
        InfoEntity info = new InfoEntity();
        info.setAdId(adId);
        info.setAdPosition(4);
        info.setOpendate(opendate);
        info.setClosedate(closedate);
        info.setTimes(times);
        info.setTotalfreq(totalfreq);
        return info;
    }

    private static List<String> eligible(AdDatabase database) {
        List<String> ids = new ArrayList<>();
        for (InfoEntity info : database.queryAds(4)) {
            ids.add(info.getAdId());
        }
        return ids;
    }

    @Test
    public void onlyAdsWithinTheirDatesAndUnderTheirTotalAreShown() {
        AdDatabase database = AdDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.saveAd(ad("not yet open", day(1), "", 0, 0));
        database.saveAd(ad("closed", "", day(-1), 0, 0));
        database.saveAd(ad("used up", "", "", 3, 3));
        database.saveAd(ad("today only", day(0), day(0), 0, 0));
        database.saveAd(ad("unbounded", "", "", 5, 0));
        database.saveAd(ad("under its total", day(-1), day(1), 2, 3));
        InfoEntity otherPosition = ad("other position", "", "", 0, 0);
        otherPosition.setAdPosition(5);
        database.saveAd(otherPosition);

        // Traced: an opendate of tomorrow, a closedate of yesterday and 3 of 3 shows are out; a
        // window of today only, a total of 0 and 2 of 3 are in, in the order saved, and the first
        // of them is what getAdByPosition gives.
        assertEquals(List.of("today only", "unbounded", "under its total"), eligible(database));
        assertEquals("today only", database.getAdByPosition(4).getAdId());
        assertNull(database.getAdByPosition(3));
    }

    @Test
    public void savingAnAdIdAgainUpdatesItsRow() {
        AdDatabase database = AdDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.saveAd(ad("a", "", "", 0, 2));
        database.saveAd(ad("b", "", "", 0, 0));
        InfoEntity again = database.getAd("a");
        again.setShowTimes(1);
        // Saving with showTimes 1 counts one show: at 1 of 2 the ad stays eligible, and the second
        // save reaches 2 of 2 and drops it, while the id keeps a single row.
        database.saveAd(again);
        assertEquals(List.of("a", "b"), eligible(database));
        again.setShowTimes(1);
        database.saveAd(again);
        assertEquals(List.of("b"), eligible(database));
        database.deleteAd("b");
        assertTrue(eligible(database).isEmpty());
    }

    @Test
    public void unknownAppKeyClearsTheStore() throws Exception {
        Activity activity = initialisedActivity();
        openFirst(activity, new SplashAd(activity), 1, 3);
        AdSystem.getInstance(activity).init("UNKNOWN_KEY", "UNKNOWN_SECRET");
        new SplashAd(activity).open();
        waitFor(() -> AdDatabase.getInstance(activity).queryAds(1).isEmpty());
        // open() queried getMaterials with the new key, and its answer left position 1 empty.
        assertEquals("UNKNOWN_KEY", last(SERVER.seen("dbGold/getMaterials.do")).get("appkey"));

        Recorder listener = new Recorder();
        SplashAd next = new SplashAd(activity);
        next.setmListener(listener);
        next.open();
        // With nothing stored, the next open reports onAdOpened(false).
        assertEquals("opened false", listener.events.get(0));
    }
}

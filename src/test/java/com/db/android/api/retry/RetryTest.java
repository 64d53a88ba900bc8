package com.db.android.api.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.db.android.api.AdNetwork;
import com.db.android.api.SdkTestCase;
import com.db.android.api.entity.DescriptorEntity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Tracking reports reach the server; failed ones are kept and sent again. */
public class RetryTest extends SdkTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void trackingBackUp() {
        SERVER.setTrackingAvailable(true);
    }

    @Test
    public void failedReportIsKeptThenSentAgainAndRemoved() throws Exception {
        SERVER.setTrackingAvailable(false);
        // The placeholders are expected to be replaced before sending: dm by the app's package
        // name and aid by an empty value.
        String url = SERVER.baseUrl() + "track/view?ad=r1&mac=__MAC__&aid=__ANDROIDID__&imei=__IMEI__&dm=%dm%";
        AdNetwork.getInstance(app).reportUrls("[\"" + url + "\"]");
        waitFor(() -> RetryStore.getInstance(app).loadAll().size() == 1);
        assertEquals(1, RetryStore.getInstance(app).loadAll().get(0).getTimes());
        Map<String, String> first = last(SERVER.seen("track/view"));
        assertEquals("r1", first.get("ad"));
        assertEquals("com.zalneren.lolxxl", first.get("dm"));
        assertEquals("", first.get("aid"));

        SERVER.setTrackingAvailable(true);
        RetryManager.init(app);
        waitFor(() -> RetryStore.getInstance(app).loadAll().isEmpty());
        // Two requests: the failed first send and the resend.
        assertEquals(2, SERVER.seen("track/view").size());
    }

    @Test
    public void entryIsDroppedAfterTenFailedTries() {
        RetryStore store = RetryStore.getInstance(app);
        DescriptorEntity entry = new DescriptorEntity(SERVER.baseUrl() + "track/view?ad=r2");
        for (int i = 0; i < 10; i++) {
            store.store(entry, false);
        }
        // Ten failed stores count 10, and the eleventh removes the entry.
        assertEquals(10, store.loadAll().get(0).getTimes());
        store.store(entry, false);
        assertTrue(store.loadAll().isEmpty());
    }

    @Test
    public void entryOlderThanSevenHoursIsDropped() {
        RetryStore store = RetryStore.getInstance(app);
        DescriptorEntity entry = new DescriptorEntity(SERVER.baseUrl() + "track/view?ad=r3");
        entry.setTimestamp(System.currentTimeMillis() - 8 * 3600 * 1000L);
        store.store(entry, false);
        // Eight hours old, yet kept on its first store; the second store drops it.
        assertEquals(1, store.loadAll().size());
        store.store(entry, false);
        assertTrue(store.loadAll().isEmpty());
    }

    @Test
    public void oldestEntryMakesRoomAtOneHundredTwenty() {
        RetryStore store = RetryStore.getInstance(app);
        // Starts an hour back, so none has expired; timestamps rise by 1 ms each, making n0 the
        // oldest of 121.
        long start = System.currentTimeMillis() - 3600 * 1000L;
        for (int i = 0; i <= 120; i++) {
            DescriptorEntity entry = new DescriptorEntity(SERVER.baseUrl() + "track/view?ad=n" + i);
            entry.setTimestamp(start + i);
            store.store(entry, false);
        }
        List<DescriptorEntity> kept = store.loadAll();
        assertEquals(120, kept.size());
        for (DescriptorEntity entry : kept) {
            assertTrue(!entry.getURLTrackingCode().endsWith("ad=n0"));
        }
    }
}

package com.db.android.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsserver.AdsServer;
import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import com.db.android.api.retry.RetryScheduler;
import com.db.android.api.retry.RetryStore;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app as Robolectric starts it (MyApplication from the manifest) against the ad server stand-in.
 * Robolectric creates a new Application for each test while the SDK keeps singletons for the
 * process, so they are dropped after each test once its requests have settled.
 */
@RunWith(StandInRunner.class)
public abstract class SdkTestCase {

    protected static final AdsServer SERVER = StandInRunner.SERVER;

    /** Runs the main looper until the condition holds; the SDK's threads answer in between. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock (the ads' timers and System.currentTimeMillis()). */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A game's Activity, once MyApplication has initialised the SDK. */
    protected static Activity initialisedActivity() throws Exception {
        waitFor(() -> AdSystem.isInit);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static Map<String, String> last(List<Map<String, String>> requests) {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    @After
    public void dropSingletons() throws Exception {
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
        HandlerThread retryThread = (HandlerThread) set(RetryScheduler.class, "handlerThread", null);
        if (retryThread != null) {
            retryThread.quit();
        }
        set(RetryScheduler.class, "nextSyncTime", 0L);
        set(RetryStore.class, "instance", null);
        set(AdSystem.class, "instance", null);
        set(AdNetwork.class, "instance", null);
        set(AdDatabase.class, "instance", null);
        set(ImageLoader.class, "instance", null);
        AdSystem.isInit = false;
        AdSystem.isLoadLib = false;
    }

    private static Object set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}

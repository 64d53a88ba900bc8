package com.zalneren.lolxxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.db.android.api.AdConfig;
import com.db.android.api.AdSystem;
import com.db.android.api.SdkTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** Job 1: the app starts the ad SDK, which registers the device with the ad server. */
public class AppStartTest extends SdkTestCase {

    @Test
    public void startRegistersDeviceAndInitialisesSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        waitFor(() -> AdSystem.isInit);
        if (SERVER == null) {
            return; // run by hand against a stand-in started by hand: it logs the registration
        }
        Map<String, String> registration = last(SERVER.seen("dbGold/deviceRegister.do"));
        assertEquals("YOUR_APP_KEY", registration.get("appkey"));
        assertEquals("com.zalneren.lolxxl", registration.get("packagename"));
        assertEquals(32, registration.get("deviceid").length());
        assertTrue(AdConfig.imageCachePath.startsWith(app.getCacheDir().getPath()));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void startRegistersUnderALocaleWithDecimalComma() throws Exception {
        waitFor(() -> AdSystem.isInit);
        assertEquals("YOUR_APP_KEY", last(SERVER.seen("dbGold/deviceRegister.do")).get("appkey"));
    }

    @Test
    public void unknownAppKeyDoesNotInitialise() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> AdSystem.isInit);
        AdSystem.isInit = false;
        int before = SERVER.seen("dbGold/deviceRegister.do").size();
        AdSystem.getInstance(app).init("UNKNOWN_KEY", "UNKNOWN_SECRET");
        waitFor(() -> SERVER.seen("dbGold/deviceRegister.do").size() > before);
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("UNKNOWN_KEY", last(SERVER.seen("dbGold/deviceRegister.do")).get("appkey"));
        assertFalse(AdSystem.isInit);
    }
}

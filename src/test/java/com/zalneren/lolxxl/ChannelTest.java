package com.zalneren.lolxxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.db.android.api.SdkTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The MM sub-channel is the mm_prefix string and the channel of mmiap.xml. */
public class ChannelTest extends SdkTestCase {

    @Test
    public void subChannelIsPrefixAndChannel() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("30030000000000", ccUtils.getMMSubChannel(app));
        // An asset file that does not exist must give null rather than an exception.
        assertNull(ccUtils.getAssetsResContent(app, "missing.xml"));
    }
}

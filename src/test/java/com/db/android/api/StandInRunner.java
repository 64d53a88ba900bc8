package com.db.android.api;

import adsserver.AdsServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Robolectric with the ad server stand-in: started once per JVM on a free port, and ads.baseUrl
 * pointed at it, before Robolectric creates the first MyApplication (unless -Dads.baseUrl names
 * one started by hand). The stand-in and this runner
 * stay outside the sandbox, so tests read the same stand-in that the SDK talks to.
 */
public class StandInRunner extends RobolectricTestRunner {

    public static final AdsServer SERVER;

    static {
        if (System.getProperty("ads.baseUrl") != null) {
            SERVER = null; // a stand-in started by hand, see README
        } else {
            try {
                // Port 0 lets the system pick a free port, so separate JVMs never clash over one.
                SERVER = AdsServer.start(0, new File("stubs/ads-server"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("ads.baseUrl", SERVER.baseUrl());
        }
    }

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Loading these outside the sandbox keeps one SERVER per JVM; a sandboxed copy would run
        // the static block again with its own static.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("adsserver")
                .doNotAcquireClass(StandInRunner.class)
                .build();
    }
}

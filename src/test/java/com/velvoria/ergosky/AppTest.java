package com.velvoria.ergosky;

import com.velvoria.ergosky.stubs.WebHost;

import org.junit.After;
import org.junit.Before;

/**
 * Each test starts on a new device (AppHarness.setUpDevice) with the stand-in web host, and closes
 * the activities it started and the host at its end.
 */
public abstract class AppTest {

    protected WebHost host;

    @Before
    public void startDeviceAndWebHost() throws Exception {
        AppHarness.setUpDevice();
        host = AppHarness.startWebHost();
    }

    @After
    public void closeAppAndWebHost() {
        AppHarness.closeActivities();
        host.stop();
    }
}

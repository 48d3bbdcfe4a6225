package com.welrirel.smartcontrol;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

/**
 * Starts the app under Robolectric, as the system would, against the stand-in device on 127.0.0.1:
 * the manifest's launcher activity first, then every screen, service and job the app starts, each
 * screen printed as it is reached. Not a test (no *Test name): `mvn -q test-compile exec:exec`.
 * -Drun.seconds=N sets how long the app runs (default 60).
 */
public class RunApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            DeviceStandIn device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:55", 20200717);
            device.start();
            AppDriver driver = new AppDriver();
            driver.print = true;
            try {
                driver.launch();
                long seconds = Long.getLong("run.seconds", 60);
                long end = SystemClock.uptimeMillis() + seconds * 1000;
                // the user accepts the privacy policy when it is asked, as a person would
                if (driver.runUntil(() -> driver.current instanceof PrivacyPolicyActivity || driver.current instanceof MainActivity, seconds * 1000)
                        && driver.current instanceof PrivacyPolicyActivity) {
                    driver.current.findViewById(R.id.tv_pp).performClick();
                }
                // the app runs on (the main screen loads the device's menu and presets) until the time is up
                driver.run(end - SystemClock.uptimeMillis());
                if (driver.current != null) System.out.println("-- now\n" + AppDriver.describe(driver.current));
            } finally {
                driver.shutdown();
                device.stop();
            }
        }
    }
}

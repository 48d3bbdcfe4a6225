/*
 * Checks under Robolectric that AppDriver's launch opens LaunchActivity with its pb view visible
 * and a text containing "Version" on screen.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        // JUnit calls @After methods even when the test fails, so the driver is shut down after
        // every test.
        driver.shutdown();
    }

    @Test
    public void launcherOpensTheLaunchScreen() {
        Activity launch = driver.launch();
        assertTrue(launch instanceof LaunchActivity);
        assertEquals(View.VISIBLE, launch.findViewById(R.id.pb).getVisibility());
        assertTrue(AppDriver.texts(launch).contains("Version"));
    }
}

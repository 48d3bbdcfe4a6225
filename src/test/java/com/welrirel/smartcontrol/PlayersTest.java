/*
 * Runs the internet-radio player and the USB / CD / UPnP player against a DeviceStandIn answering
 * HTTP on 127.0.0.1. Each test first calls connect, which sets the privacy flag, starts the device
 * with a software version and brings the app to MainActivity; it then opens a player through
 * MainActivity's private openIrActivity or launchActivity, reached by reflection, or through the
 * folder lists. The test acts with the helpers below and waits with AppDriver.runUntil, which
 * polls until a condition holds or the timeout runs out, so every check of device state or screen
 * text allows for replies that come later. tearDown shuts the app down and stops the device after
 * every test.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

/**
 * The internet-radio player (IRActivity, IRService, the senders) and the USB / CD / UPnP player
 * (USBCDUPnPActivity and its job or service), against the stand-in device. The main screen's presets
 * and the folder lists open the players with the intents MainActivity.openIrActivity and
 * ListActivity.openPlayer build; MainActivity's own launch step sends them here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * The id by which driver.job finds the USB player's scheduled job; driver.job gives null when
     * no such job is scheduled.
     */
    private static final int USB_JOB = 3388300;
    private final AppDriver driver = new AppDriver();
    /**
     * Set only by connect, so tearDown checks for null when a test ends before connecting.
     */
    private DeviceStandIn device;

    @After
    public void tearDown() {
        driver.shutdown();
        if (device != null) device.stop();
    }

    private MainActivity connect(int version) throws Exception {
        // Stores check=true in the privacy_policy.html preferences before toMain starts the app;
        // commit, unlike apply, has written it when it returns.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        // The version changes the device's behaviour: the tests use 20191224 and 20200717, and
        // with the later one the device goes on through a folder by itself.
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", version);
        device.start();
        return driver.toMain();
    }

    /** The main screen's preset n (MainActivity.playPreset ends in openIrActivity(n, name, url)). */
    private IRActivity preset(MainActivity main, String n, String name) throws Exception {
        Method open = MainActivity.class.getDeclaredMethod("openIrActivity", String.class, String.class, String.class);
        open.setAccessible(true);
        // Called with an empty url; the test then waits up to 5 s for the IRActivity it starts,
        // getting null if none appears.
        open.invoke(main, n, name, "");
        return driver.runUntil(IRActivity.class, 5000);
    }

    /** A list's entry: the extras ListActivity.openPlayer puts in its intent, sent the way MainActivity starts screens. */
    private <T extends Activity> T entry(Class<T> player, String id, String name, String file, String from) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putString("name", name);
        extras.putString("file", file);
        extras.putString("from", from);
        // fid is the id up to its first underscore: "1002_0" gives "1002", "8_0_0_1" gives "8".
        extras.putString("fid", id.split("_")[0]);
        Method launch = MainActivity.class.getDeclaredMethod("launchActivity", String.class, Class.class, Bundle.class);
        launch.setAccessible(true);
        // launchActivity is a MainActivity method, so driver.current must be a MainActivity here;
        // each entry call is made while the main screen is in front.
        launch.invoke(driver.current, "N", player, extras);
        return driver.runUntil(player, 5000);
    }

    private boolean shows(String text) {
        return AppDriver.texts(driver.current).contains(text);
    }

    /** A finger put on the view and lifted (the players' mute keys act on touch). */
    private void touch(View view) {
        // Both events share the down time t, the up coming 50 ms later, at point (1, 1) inside the
        // view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The volume bar dragged to level and let go. */
    private void drag(SeekBar bar, int level) {
        // Calls the listener around setProgress as a finger would; setProgress alone reports the
        // change with fromUser false and no start or stop of tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(level);
        listener.onStopTrackingTouch(bar);
    }

    /** The user's action, the device's change, then a moment for the screen to take the reply in. */
    private void act(Runnable action, java.util.function.BooleanSupplier deviceDid) {
        action.run();
        // Fails the test when the device has not changed within 5 s.
        assertTrue(driver.runUntil(deviceDid, 5000));
        driver.run(1500);
    }

    /** Taps the row that shows text in the list in front, once it shows. */
    private void tapRow(String text) {
        // runUntil gives only true or false, so the row is looked up a second time to click it.
        assertTrue(driver.runUntil(() -> row(driver.current.getWindow().getDecorView(), text) != null, 10000));
        Object[] at = row(driver.current.getWindow().getDecorView(), text);
        // Clicks by adapter position, so it works for rows the list has not laid out.
        shadowOf((ListView) at[0]).performItemClick((Integer) at[1]);
    }

    /**
     * Depth-first search that skips any view that is not VISIBLE together with its children. A
     * ListView's rows are built from its adapter with no recycled view, so rows off screen are
     * found too, and the ListView's own children are not searched. Returns {list, position} of the
     * first match, or null.
     */
    private static Object[] row(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (has(list.getAdapter().getView(i, null, list), text)) return new Object[] {list, i};
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Object[] at = row(((ViewGroup) v).getChildAt(i), text);
                if (at != null) return at;
            }
        }
        return null;
    }

    private static boolean has(View v, String text) {
        // A TextView matches only on its whole text, and contentEquals compares styled text as
        // well as plain strings; a ViewGroup's children are searched, and any other view never
        // matches.
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private String deviceSays(String path) throws Exception {
        // With no port in the URL this reads the device on port 80, outside the app, to see what
        // it has stored.
        try (InputStream in = new URL("http://127.0.0.1" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ internet radio

    @Test
    public void aPresetPlaysOnTheDeviceAndTheScreenShowsWhatPlays() throws Exception {
        // The device reports the play state as sid: these tests expect "6" while playing, "9"
        // after pause and "7" after stop.
        IRActivity ir = preset(connect(20200717), "1", "Radio One");
        assertNotNull(ir);
        assertTrue(driver.runUntil(() -> shows("Pop and news"), 10000));
        assertEquals("Radio One", device.playingName());
        assertEquals("6", device.sid());
        // Both requests must have reached the device; their order is not checked.
        assertTrue(device.requests().containsAll(java.util.List.of("/play_url", "/play_stn")));
        assertNotNull("IRService polls /playinfo", driver.service(IRService.class));
        assertTrue(shows("Playing") && shows("Radio One"));
        assertTrue(driver.runUntil(() -> ir.findViewById(R.id.iv_logo).getVisibility() == View.VISIBLE, 5000));
        // More than three /playinfo requests show that IRService goes on asking while the screen
        // is open.
        assertTrue(driver.runUntil(() -> device.requests().stream().filter("/playinfo"::equals).count() > 3, 5000));

        // A null event is passed, so the back handling can only act on the key code.
        ir.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertNotNull("back to the presets' screen", driver.runUntil(MainActivity.class, 10000));
        // Back leaves the station playing, while the service ends with the screen.
        assertEquals("the station plays on", "6", device.sid());
        assertNull("IRService stops with the screen", driver.service(IRService.class));
    }

    @Test
    public void theStationIsControlledFromItsScreen() throws Exception {
        IRActivity ir = preset(connect(20200717), "2", "Smooth Jazz");
        assertTrue(driver.runUntil(() -> shows("Smooth jazz around the clock"), 10000));
        assertEquals("Smooth Jazz", device.playingName());

        act(() -> ir.findViewById(R.id.iv_pause).performClick(), () -> "9".equals(device.sid()));
        assertEquals(View.VISIBLE, ir.findViewById(R.id.iv_play).getVisibility());
        act(() -> ir.findViewById(R.id.iv_play).performClick(), () -> "6".equals(device.sid()));
        // The IR screen's mute keys act on touch, so touch is used here; the USB player's keys
        // take performClick.
        act(() -> touch(ir.findViewById(R.id.ib_volume)), device::mute);
        assertEquals(View.VISIBLE, ir.findViewById(R.id.ib_mute).getVisibility());
        act(() -> touch(ir.findViewById(R.id.ib_mute)), () -> !device.mute());
        act(() -> drag(ir.findViewById(R.id.sb), 9), () -> device.volume() == 9);

        // Stop sets sid "7" and returns to MainActivity, unlike back, which left "6".
        ir.findViewById(R.id.iv_stop).performClick();
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        assertEquals("7", device.sid());
    }

    @Test
    public void theStationIsAddedToTheFavouritesAndTheAnswerShown() throws Exception {
        connect(20200717);
        IRActivity ir = entry(IRActivity.class, "1002_0", "World News", "http://stream.invalid/world-news", "News");
        assertTrue(driver.runUntil(() -> shows("News every hour"), 10000));
        ir.findViewById(R.id.iv_add).performClick();
        Dialog slots = ShadowDialog.getLatestDialog();
        // Slot tv_p3 is checked below as entry 75_2 of the device's list 75.
        slots.findViewById(R.id.tv_p3).performClick();
        assertTrue(driver.runUntil(() -> "Added to the presets".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(R.drawable.ic_preset_added, shadowOf(((ImageView) ir.findViewById(R.id.iv_add)).getDrawable()).getCreatedFromResId());
        assertTrue(deviceSays("/list?id=75&start=1&count=5").contains("<id>75_2</id><name>World News</name>"));
    }

    @Test
    public void theDeviceAnswersToAFavouriteAreShown() throws Exception {
        connect(20200717);
        IRActivity ir = entry(IRActivity.class, "1001_0", "Smooth Jazz", "http://stream.invalid/smooth-jazz", "Jazz");
        assertTrue(driver.runUntil(() -> shows("Smooth jazz around the clock"), 10000));
        ir.findViewById(R.id.iv_add).performClick();
        // Smooth Jazz is already among the device's presets, so choosing a slot gives the
        // "Already" toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_p4).performClick();
        assertTrue("already a preset", driver.runUntil(() -> "Already in the presets".equals(ShadowToast.getTextOfLatestToast()), 10000));

        ir.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        // An entry with no file: the device gets /play_url but keeps playing Smooth Jazz, and
        // adding the entry is refused.
        ir = entry(IRActivity.class, "1002_7", "Gone Radio", "", "News");
        assertTrue("the device can't play an entry it doesn't have", driver.runUntil(() -> device.requests().contains("/play_url"), 5000));
        // Waits 3 s so that a late change of the playing name would show.
        driver.run(3000);
        assertEquals("Smooth Jazz", device.playingName());
        ir.findViewById(R.id.iv_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_p5).performClick();
        assertTrue("refused", driver.runUntil(() -> "This station is not available".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(deviceSays("/list?id=75&start=1&count=5").contains("Gone Radio"));
    }

    @Test
    public void anUnavailableStationSaysSoAndALostSessionReturnsToTheLaunchScreen() throws Exception {
        connect(20200717);
        // Taken off before the entry opens, so the first attempt to play already fails.
        device.takeOffAir("Talk Radio");
        IRActivity ir = entry(IRActivity.class, "1002_1", "Talk Radio", "http://stream.invalid/talk-radio", "News");
        assertTrue(driver.runUntil(() -> "This station is not available".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(shows("This station is not available"));

        // Once the device drops the session, going home leads to LaunchActivity instead of
        // MainActivity.
        device.forgetSession();
        ir.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        assertNotNull(driver.runUntil(LaunchActivity.class, 10000));
    }

    // ------------------------------------------------------------------ USB / CD / UPnP

    @Test
    public void aFolderTrackPlaysAndTheScreenShowsIt() throws Exception {
        connect(20200717);
        USBCDUPnPActivity usb = entry(USBCDUPnPActivity.class, "122_1", "Intro", "http://media.invalid/track/demo-intro.mp3", "USB");
        assertNotNull(usb);
        assertTrue(driver.runUntil(() -> shows("Anna Keys"), 10000));
        // With the default manufacturer the player runs as a job; the HUAWEI test expects a
        // service and no job.
        assertNotNull("the player runs as a scheduled job", driver.job(USB_JOB));
        assertEquals("Intro", device.playingName());
        assertTrue(shows("Intro") && shows("00:01:35") && shows("Playing"));
        // The track image must become a bitmap not created from img_track, i.e. art that was
        // loaded for the track.
        assertTrue(driver.runUntil(() -> ((ImageView) usb.findViewById(R.id.iv_track)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(((ImageView) usb.findViewById(R.id.iv_track)).getDrawable()).getCreatedFromResId() != R.drawable.img_track, 5000));
        NotificationManager notifications = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playing posts at least one notification.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void theTrackIsControlledFromItsScreen() throws Exception {
        connect(20200717);
        USBCDUPnPActivity usb = entry(USBCDUPnPActivity.class, "122_1", "Intro", "http://media.invalid/track/demo-intro.mp3", "USB");
        assertTrue(driver.runUntil(() -> shows("Anna Keys"), 10000));
        act(() -> usb.findViewById(R.id.iv_pause).performClick(), () -> "9".equals(device.sid()));
        assertEquals(View.VISIBLE, usb.findViewById(R.id.iv_play).getVisibility());
        act(() -> usb.findViewById(R.id.iv_play).performClick(), () -> "6".equals(device.sid()));
        act(() -> usb.findViewById(R.id.ib_volume).performClick(), device::mute);
        assertEquals(View.VISIBLE, usb.findViewById(R.id.ib_mute).getVisibility());
        act(() -> usb.findViewById(R.id.ib_mute).performClick(), () -> !device.mute());
        act(() -> drag(usb.findViewById(R.id.sb), 11), () -> device.volume() == 11);

        // Going home leaves the job running; the main screen's player bar then reopens the player
        // with from "BPM".
        usb.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        MainActivity main = driver.runUntil(MainActivity.class, 10000);
        assertNotNull(main);
        assertNotNull("the track plays on", driver.job(USB_JOB));
        // the main screen's player bar opens the player again
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.ll_player).getVisibility() == View.VISIBLE, 10000));
        main.findViewById(R.id.ib_back_play).performClick();
        USBCDUPnPActivity again = driver.runUntil(USBCDUPnPActivity.class, 10000);
        assertNotNull(again);
        assertEquals("BPM", again.getIntent().getStringExtra("from"));
        assertTrue(driver.runUntil(() -> shows("Anna Keys"), 10000));
        again.findViewById(R.id.iv_stop).performClick();
        MainActivity home = driver.runUntil(MainActivity.class, 10000);
        assertNotNull(home);
        assertNull("stop ends the job", driver.job(USB_JOB));
        assertEquals("7", device.sid());
        // After stop the IR view shows again and the player bar is gone.
        assertTrue(driver.runUntil(() -> home.findViewById(R.id.tv_IR).getVisibility() == View.VISIBLE, 10000));
        assertEquals("nothing plays: no player bar", View.GONE, home.findViewById(R.id.ll_player).getVisibility());
    }

    @Test
    public void onAHuaweiPhoneAServicePlaysTheTrack() throws Exception {
        // The manufacturer is set before connect starts the app, so the player picks a service
        // instead of a job.
        org.robolectric.shadows.ShadowBuild.setManufacturer("HUAWEI");
        connect(20200717);
        USBCDUPnPActivity usb = entry(USBCDUPnPActivity.class, "8_0_0_1", "Evening", "http://media.invalid/upnp/music-evening.mp3", "Music");
        assertTrue(driver.runUntil(() -> shows("Home Band"), 10000));
        assertNotNull(driver.service(USBCDUPnPService.class));
        assertNull(driver.job(USB_JOB));
        assertEquals("Evening", device.playingName());
        assertTrue(shows("00:02:50"));
        act(() -> usb.findViewById(R.id.ib_volume).performClick(), device::mute);
        usb.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        // Reopened as the player bar does, with from "BPM" and no file, only to press stop.
        entry(USBCDUPnPActivity.class, "8_0_0_1", "Evening", "", "BPM").findViewById(R.id.iv_stop).performClick();
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        assertNull("stop ends the service", driver.service(USBCDUPnPService.class));
    }

    /** The job works out the folder's previous and next tracks from the list the folder screen keeps. */
    @Test
    public void theFolderNeighboursAreShownAndPlayed() throws Exception {
        playTheFolder(20191224);
    }

    /** From 20200717 the device goes on through the folder by itself and the job follows it. */
    @Test
    public void onNewerSoftwareTheFolderNeighboursAreShownAndPlayed() throws Exception {
        playTheFolder(20200717);
    }

    private void playTheFolder(int version) throws Exception {
        // Opens list 122 from USB, then taps Album and Second Wind to start the middle one of the
        // folder's three tracks.
        connect(version).openList("122", "USB", false);
        tapRow("Album");
        tapRow("Second Wind");
        USBCDUPnPActivity usb = driver.runUntil(USBCDUPnPActivity.class, 10000);
        assertNotNull(usb);
        // The screen shows the next track, Third Time, and enables prev once it has the
        // neighbours.
        assertTrue(driver.runUntil(() -> shows("Third Time") && usb.findViewById(R.id.iv_prev).isEnabled(), 10000));
        assertEquals("Second Wind", device.playingName());

        act(() -> usb.findViewById(R.id.iv_next).performClick(), () -> "Third Time".equals(device.playingName()));
        // Next from Second Wind plays Third Time, whose next wraps round to First Light.
        assertTrue("the last track's next is the first", driver.runUntil(() -> shows("First Light"), 10000));
        act(() -> usb.findViewById(R.id.iv_prev).performClick(), () -> "Second Wind".equals(device.playingName()));
        assertTrue(driver.runUntil(() -> shows("Third Time"), 10000));

        // Moves the device's clock on 205 s, enough to end Second Wind; Third Time must then play,
        // with the screen and the notification title following within 15 s.
        device.elapse(205);
        assertTrue("at the track's end the next one plays; the screen and the notification follow", driver.runUntil(() -> "Third Time".equals(device.playingName())
                && "Third Time".contentEquals(((TextView) usb.findViewById(R.id.mt_playing)).getText()) && "Third Time".equals(driver.notificationTitle()), 15000));
        assertTrue("the new track's next", driver.runUntil(() -> "First Light".contentEquals(((TextView) usb.findViewById(R.id.mt_next)).getText()), 10000));
        // From Third Time, next wraps round to First Light.
        act(() -> usb.findViewById(R.id.iv_next).performClick(), () -> "First Light".equals(device.playingName()));
    }
}

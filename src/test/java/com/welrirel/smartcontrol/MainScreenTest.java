/*
 * Robolectric tests of the main screen against a DeviceStandIn, and for the contact form a
 * SupportStandIn whose url reaches the app through the system property smartcontrol.support.url.
 * Most tests start with connected: it stores an answered rating so no rating dialog interrupts,
 * drives the app to MainActivity and waits until the source menu shows. Screens opened from the
 * main screen are mostly not entered. started lets the app's time pass in 100 ms steps and takes
 * the next started Intent, whose component and extras are checked, and backToMain brings
 * MainActivity to the front again. tearDown shuts the driver down, stops any server that was
 * started and clears the property.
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
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.welrirel.smartcontrol.pm.AppState;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;
import standin.SupportStandIn;

/** The main screen: source menu, presets, search, player bar, drawer, options menu, update check, rating, lost device. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit builds a new instance of the class for each test, so every test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Replaced by a new device in two tests; tearDown stops whichever one the field holds last.
     */
    private DeviceStandIn device;
    /**
     * Only the drawer test sets this; elsewhere it stays null and tearDown skips it.
     */
    private SupportStandIn support;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", 20200717);
        device.start();
    }

    @After
    public void tearDown() throws Exception {
        driver.shutdown();
        if (device != null) device.stop();
        if (support != null) support.stop();
        // Cleared after each test so the support url does not carry over into the next one.
        System.clearProperty("smartcontrol.support.url");
    }

    @Test
    public void theSourceMenuComesFromTheDeviceAndEachSourceOpensItsScreen() {
        MainActivity main = connected();
        // The source menu is built from the device's /list answer.
        assertTrue(device.requests().contains("/list"));
        assertEquals("Internet Radio", text(main, R.id.tv_IR));
        assertEquals("CD Player", text(main, R.id.tv_CD));
        // Sources the device does not offer stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tv_LR).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_HD).getVisibility());
        // With no update offered and the rating already stored, no dialog at all may have been
        // shown.
        assertNull("no update is offered, so no dialog", ShadowDialog.getLatestDialog());

        // Each row reads: view to click, activity it must start, "child" extra, "path" extra,
        // where null means the extra is absent. tv_CD must start UartCDActivity with child "171"
        // and path "CD Player".
        Object[][] sources = {
                {R.id.tv_IR, ListActivity.class, "52", "Internet Radio"},
                {R.id.tv_MC, ListActivity.class, "2", "Media Centre"},
                {R.id.tv_DAB, ListActivity.class, "91", "DAB"},
                {R.id.tv_USB, ListActivity.class, "122", "USB"},
                {R.id.tv_UPnP, ListActivity.class, "8", "UPnP"},
                {R.id.tv_CD, UartCDActivity.class, "171", "CD Player"},
                {R.id.tv_VR, VinylRecordActivity.class, "181", "Vinyl"},
                {R.id.tv_AI, AuxInActivity.class, null, "AUX"},
                {R.id.tv_BT, BluetoothActivity.class, null, "Bluetooth"},
                {R.id.tv_FM, FMActivity.class, null, null},
                {R.id.tv_Spotify, SpotifyFlowActivity.class, null, null}};
        for (Object[] source : sources) {
            main.findViewById((Integer) source[0]).performClick();
            // Each click must start a screen within 3 s of app time.
            Intent opened = started(3000);
            assertNotNull("" + source[3], opened);
            assertEquals(((Class<?>) source[1]).getName(), opened.getComponent().getClassName());
            // An Intent with no extras is read as an empty Bundle, so its getString gives null and
            // matches the null entries.
            Bundle extras = opened.getExtras() == null ? new Bundle() : opened.getExtras();
            assertEquals(source[2], extras.getString("child"));
            assertEquals(source[3], extras.getString("path"));
            // The main screen may be a new instance after returning, so the one returned is used
            // for the next click.
            main = backToMain();
        }
    }

    @Test
    public void aPresetPlaysThroughPlayUrlAndAnEmptyOneDoesNothing() {
        MainActivity main = connected();
        // The presets come from the device's /hotkeylist answer.
        assertTrue(device.requests().contains("/hotkeylist"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_presets).getVisibility());
        assertTrue(main.findViewById(R.id.iv_p1).isEnabled());
        assertTrue(main.findViewById(R.id.iv_p2).isEnabled());
        assertFalse("the stand-in's preset 3 is empty", main.findViewById(R.id.iv_p3).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_p5).getVisibility());

        // A click on the disabled preset must start no screen within 1.5 s.
        main.findViewById(R.id.iv_p3).performClick();
        assertNull(started(1500));
        // An empty preset sends no /play_url request to the device either.
        assertFalse(device.requests().contains("/play_url"));

        main.findViewById(R.id.iv_p1).performClick();
        Intent player = started(5000);
        // The first preset opens the radio player with its id, name, source "HotKey" and stream
        // url as extras.
        assertEquals(IRActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("1", player.getStringExtra("id"));
        assertEquals("Radio One", player.getStringExtra("name"));
        assertEquals("HotKey", player.getStringExtra("from"));
        assertEquals("http://stream.invalid/radio-one", player.getStringExtra("file"));
    }

    @Test
    public void aSearchOpensTheResultListAndAnEmptyOneIsRefused() {
        MainActivity main = connected();
        EditText search = main.findViewById(R.id.et_search);
        // An empty search is refused with a toast and starts nothing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter a station name", ShadowToast.getTextOfLatestToast());
        // The send icon stays hidden while the field is empty.
        assertEquals(View.GONE, main.findViewById(R.id.iv_send).getVisibility());

        search.setText("smooth jazz");
        // Typing makes the send icon appear.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_send).getVisibility());
        main.findViewById(R.id.iv_send).performClick();
        Intent results = started(5000);
        // The search goes to the device as /searchstn.
        assertTrue(device.requests().contains("/searchstn"));
        assertEquals(ListActivity.class.getName(), results.getComponent().getClassName());
        // The result list opens with child "100" and the query as its path.
        assertEquals("100", results.getStringExtra("child"));
        assertEquals("smooth jazz", results.getStringExtra("path"));
    }

    @Test
    public void thePlayerBarShowsWhatPlaysAndControlsIt() {
        MainActivity main = connected();
        // The player bar is hidden until something plays.
        assertEquals(View.GONE, main.findViewById(R.id.ll_player).getVisibility());
        main.findViewById(R.id.iv_p1).performClick();
        Activity player = driver.runUntil(IRActivity.class, 10000);
        // The preset must reach the device as /play_stn before the player is left.
        assertTrue(driver.runUntil(() -> device.requests().contains("/play_stn"), 10000));
        driver.run(2000);
        // Only the key-down event is sent to the player, which makes it return to the main screen.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main = driver.runUntil(MainActivity.class, 10000);
        // A final copy for the lambda, since main is assigned again below.
        MainActivity bar = main;
        assertTrue(driver.runUntil(() -> bar.findViewById(R.id.ll_player).getVisibility() == View.VISIBLE, 5000));
        // The bar shows the preset's name.
        assertEquals("Radio One", text(main, R.id.tv_play_background));

        SeekBar volume = main.findViewById(R.id.sb);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        // Start, a new progress and stop are fed to the listener in that order, as a finger drag
        // gives them.
        drag.onStartTrackingTouch(volume);
        volume.setProgress(10);
        drag.onStopTrackingTouch(volume);
        assertTrue(driver.runUntil(() -> device.volume() == 10, 5000));
        driver.run(1500);

        // The volume and mute buttons are driven by touch events from tap, not by performClick.
        tap(main.findViewById(R.id.ib_volume));
        assertTrue(driver.runUntil(() -> device.mute(), 5000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ib_mute).getVisibility());
        driver.run(1500);
        tap(main.findViewById(R.id.ib_mute));
        assertTrue(driver.runUntil(() -> !device.mute(), 5000));
        // Unmuting leaves the volume where the drag set it.
        assertEquals(10, device.volume());
        driver.run(1500);

        // the record button records what plays, and while it records, stops the recording
        tap(main.findViewById(R.id.fab_rec));
        // The device's record state goes to 1 after the first tap and back to 0 after the second.
        assertTrue(driver.runUntil(() -> device.recordState() == 1, 5000));
        driver.run(2500);
        tap(main.findViewById(R.id.fab_rec));
        assertTrue(driver.runUntil(() -> device.recordState() == 0, 5000));
        driver.run(1500);

        main.findViewById(R.id.ib_back_play).performClick();
        // ib_back_play reopens the radio player with source "BPM" and the stream it plays.
        Intent back = started(3000);
        assertEquals(IRActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("BPM", back.getStringExtra("from"));
        assertEquals("Radio One", back.getStringExtra("name"));
        assertEquals("http://stream.invalid/radio-one", back.getStringExtra("file"));

        MainActivity again = backToMain();
        assertEquals("a preset (id 1) is not a pausable source: it only stops", View.VISIBLE, again.findViewById(R.id.ib_stop).getVisibility());
        again.findViewById(R.id.ib_stop).performClick();
        // The device's sid must read "7" and the bar must then hide.
        assertTrue(driver.runUntil(() -> "7".equals(device.sid()), 5000));
        assertTrue(driver.runUntil(() -> again.findViewById(R.id.ll_player).getVisibility() == View.GONE, 3000));
    }

    @Test
    public void theDrawerOpensSettingsAboutContactAndPolicyAndExits() throws Exception {
        support = new SupportStandIn(0);
        // Set before the app is started, so the contact form's submission goes to the support
        // server.
        System.setProperty("smartcontrol.support.url", support.url());
        MainActivity main = connected();
        NavigationView drawer = main.findViewById(R.id.nv);

        drawer.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        // Each drawer item must start its screen within 1 s.
        assertEquals(ConfigurationActivity.class.getName(), started(1000).getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_pp, 0);
        assertEquals(PrivacyPolicyActivity.class.getName(), started(1000).getComponent().getClassName());

        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog's title joins "Smart Control" and AppState.versionName.
        assertEquals("Smart Control " + AppState.versionName, text(about, R.id.tv_alert_title));
        assertEquals(View.VISIBLE, about.findViewById(R.id.ll_star).getVisibility());
        about.findViewById(R.id.iv_close).performClick();
        assertFalse(about.isShowing());

        drawer.getMenu().performIdentifierAction(R.id.nav_contact, 0);
        Dialog form = ShadowDialog.getLatestDialog();
        // The form hides the version field.
        assertEquals(View.GONE, form.findViewById(R.id.edit_version).getVisibility());
        ((EditText) form.findViewById(R.id.edit_user)).setText("Ann");
        ((EditText) form.findViewById(R.id.edit_email)).setText("ann@example.org");
        ((EditText) form.findViewById(R.id.edit_desc)).setText("The presets are great");
        // Submit closes the form at once, before the server has answered.
        form.findViewById(R.id.tv_submit).performClick();
        assertFalse(form.isShowing());
        // The server must receive one form within 10 s.
        assertTrue(driver.runUntil(() -> !support.forms().isEmpty(), 10000));
        Map<String, String> sent = support.forms().get(0);
        assertEquals("Ann", sent.get("user"));
        assertEquals("The presets are great", sent.get("cont_info"));
        // The type is fixed by the app as "AS", not typed by the user.
        assertEquals("AS", sent.get("cont_type"));
        assertEquals("the app's version, as the launch screen shows it", "1.0", sent.get("version"));
        // The thank-you toast comes after the server has answered.
        assertTrue(driver.runUntil(() -> "Thank you, your message was received".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // The first back press only warns with a toast; the activity is not finished.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Exit closes every screen, sends /exit to the device and kills the process, as
        // ShadowProcess records.
        drawer.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(driver.runUntil(() -> driver.current == null, 10000));
        assertTrue(device.requests().contains("/exit"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theContactFormAsksForEachFieldInTurn() {
        MainActivity main = connected();
        ((NavigationView) main.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.nav_contact, 0);
        Dialog form = ShadowDialog.getLatestDialog();
        View submit = form.findViewById(R.id.tv_submit);
        // Each submit names only the first field that is still missing, in the order name, e-mail,
        // description.
        submit.performClick();
        assertEquals("Please fill in: Name", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_user)).setText("Ann");
        submit.performClick();
        assertEquals("Please fill in: E-mail", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_email)).setText("ann at home");
        submit.performClick();
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_email)).setText("ann@example.org");
        submit.performClick();
        assertEquals("Please fill in: Description", ShadowToast.getTextOfLatestToast());
        // A refused submit leaves the form open.
        assertTrue(form.isShowing());
        form.findViewById(R.id.iv_close).performClick();
        assertFalse(form.isShowing());
    }

    @Test
    public void theOptionsMenuShowsTheDeviceFeaturesAndOpensTheirScreens() {
        MainActivity main = connected();
        // The device's features are shown as visible menu items.
        int[] shown = {R.id.action_rc, R.id.action_start, R.id.action_record, R.id.action_mic, R.id.action_lf};
        for (int id : shown) assertTrue(shadowOf(main).getOptionsMenu().findItem(id).isVisible());
        // The home and eject items stay hidden for this device.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_home).isVisible());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_eject).isVisible());

        // Each row reads: menu item, activity it must start, "option" extra, "path" extra, where
        // null means the extra is absent. The intercom and message items open the same
        // BroadcastActivity and differ only by option.
        Object[][] items = {
                {R.id.action_rc, RemoteControlActivity.class, null, null},
                {R.id.action_start, StartUpActivity.class, null, null},
                {R.id.action_mic, BroadcastActivity.class, "broadcast", null},
                {R.id.action_record, BroadcastActivity.class, "message", null},
                {R.id.action_lf, LocalListActivity.class, null, "Phone music"}};
        for (Object[] item : items) {
            shadowOf(main).clickMenuItem((Integer) item[0]);
            Intent opened = started(3000);
            assertEquals(((Class<?>) item[1]).getName(), opened.getComponent().getClassName());
            assertEquals(item[2], opened.getStringExtra("option"));
            assertEquals(item[3], opened.getStringExtra("path"));
            // The main screen may be a new instance after returning, so the one returned is used
            // for the next click.
            main = backToMain();
        }
    }

    @Test
    public void anOlderDeviceShowsOnlyTheItemsItsSoftwareHas() throws Exception {
        // The first device is stopped so the new one can start in its place.
        device.stop();
        // Only the name, the hardware id and the last argument differ from the usual device.
        device = new DeviceStandIn("127.0.0.1", "Old Radio", "00:11:22:33:44:09", 20150101);
        device.start();
        MainActivity main = connected();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_rc).isVisible());
        // The remote control item still shows, while the start-up item is hidden for this device.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_start).isVisible());
    }

    @Test
    public void anOfferedUpdateIsAskedInstalledAndEndsTheApp() {
        device.offerUpdate(true);
        rated();
        driver.toMain();
        // The update offer must show within 10 s of reaching the main screen.
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Software update", text(offer, R.id.tv_alert_title));
        assertEquals("New software is available for the device. Update it now?", text(offer, R.id.tv_alert_msg));
        // While the offer is open, the source menu is not yet requested.
        assertFalse(device.requests().contains("/list"));

        offer.findViewById(R.id.tv_ok).performClick();
        // Waits for a dialog other than the offer, since the next result replaces it.
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() != offer, 20000));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Software updated", text(done, R.id.tv_alert_title));
        // Accepting sends /updatenewsw at least three times, and the menu is still not requested.
        assertTrue(device.requests().stream().filter("/updatenewsw"::equals).count() >= 3);
        assertFalse(device.requests().contains("/list"));

        done.findViewById(R.id.tv_ok).performClick();
        // Closing the result dialog ends the app, which tells the device with /exit.
        assertTrue(driver.runUntil(() -> device.requests().contains("/exit"), 5000));
    }

    @Test
    public void aDeclinedUpdateLeavesTheMenuToLoad() {
        device.offerUpdate(true);
        rated();
        MainActivity main = driver.toMain();
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // tv_op declines the offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_op).performClick();
        // After a decline the menu loads and no update request is sent.
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.tv_IR).getVisibility() == View.VISIBLE, 10000));
        assertFalse(device.requests().contains("/updatenewsw"));
    }

    @Test
    public void theRatingIsAskedUntilAnsweredThenNeverAgain() {
        // Unlike the other tests the rating is left unanswered, so the main screen may ask.
        driver.rated = false;
        MainActivity main = driver.toMain();
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.tv_IR).getVisibility() == View.VISIBLE, 15000));
        // Up to 60 returns to the main screen, stopping as soon as the rating dialog shows.
        for (int visits = 0; visits < 60 && !ratingAsked(); visits++) {
            backToMain();
        }
        assertTrue("asked one time in five", ratingAsked());
        Dialog rating = ShadowDialog.getLatestDialog();
        // tv_op reads "No, thanks" and counts as an answer.
        assertEquals("No, thanks", text(rating, R.id.tv_op));
        rating.findViewById(R.id.tv_op).performClick();
        // Any answer stores "ranked" as true in the "rank" preferences.
        assertTrue(driver.app.getSharedPreferences("rank", 0).getBoolean("ranked", false));
        // Ten more returns must never ask again.
        for (int visits = 0; visits < 10; visits++) {
            backToMain();
            assertFalse(ratingAsked());
        }
    }

    @Test
    public void losingTheDeviceReturnsToTheLaunchScreen() throws Exception {
        rated();
        driver.toMain();
        device.stop();
        // With the device gone, the menu request fails and the app returns to the launch screen
        // within 15 s.
        assertNotNull("the menu request fails", driver.runUntil(LaunchActivity.class, 15000));

        // A device with the same name and id, so the app can find it again from the launch screen.
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", 20200717);
        device.start();
        MainActivity main = driver.runUntil(MainActivity.class, 30000);
        assertNotNull("it finds the device again", main);
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.tv_IR).getVisibility() == View.VISIBLE, 15000));
        // The device now answers INVALID_CMD, so the next request fails.
        device.forgetSession();
        ((EditText) main.findViewById(R.id.et_search)).setText("jazz");
        main.findViewById(R.id.iv_send).performClick();
        // A search answered this way also leads back to the launch screen.
        assertNotNull("a search answered INVALID_CMD", driver.runUntil(LaunchActivity.class, 10000));
    }

    // ---------------------------------------------------------------- helpers


    /** The rating the user already gave: otherwise the main screen asks for it one time in five. */
    private void rated() {
        // commit writes at once, so the answer is in place before the main screen reads it.
        driver.app.getSharedPreferences("rank", 0).edit().putBoolean("ranked", true).commit();
    }

    /** The connect steps, then the main screen once its menu has loaded. */
    private MainActivity connected() {
        // The rating is stored first so no rating dialog covers the menu.
        rated();
        MainActivity main = driver.toMain();
        assertNotNull(main);
        // Up to 15 s for the source menu to load.
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.tv_IR).getVisibility() == View.VISIBLE, 15000));
        return main;
    }

    /** Lets the app's time pass until it starts a screen; returns that request without opening the screen. */
    private Intent started(long ms) {
        // Counts app time, not real time: a 3000 ms call makes 30 steps of 100 ms.
        for (long t = 0; t < ms; t += 100) {
            // getNextStartedActivity takes the Intent off the queue, so each call returns the next
            // one and the screen itself is never created.
            Intent intent = shadowOf(driver.app).getNextStartedActivity();
            if (intent != null) return intent;
            try {
                // A short real sleep lets threads outside the main looper make progress before the
                // next step.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Then the main looper runs 100 ms of app time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // One last look after the final step; null when nothing was started.
        return shadowOf(driver.app).getNextStartedActivity();
    }

    /** Returns to the main screen as the other screens do (they start MainActivity when left). */
    private MainActivity backToMain() {
        driver.follow();
        // Started from the application rather than an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        driver.app.startActivity(new Intent(driver.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MainActivity main = driver.runUntil(MainActivity.class, 5000);
        assertNotNull(main);
        // The load view must be gone, so the menu is ready before the next step.
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.ll_load).getVisibility() == View.GONE, 5000));
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Whether the rating dialog is up in front. */
    private static boolean ratingAsked() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Other dialogs lack the star row, which the null check allows for; the about dialog also
        // shows it while open.
        return d != null && d.isShowing() && d.findViewById(R.id.ll_star) != null
                && d.findViewById(R.id.ll_star).getVisibility() == View.VISIBLE;
    }

    /** A finger on the view and off it again. */
    private static void tap(View v) {
        // A down at time 0 and an up 10 ms later at the same point, with no modifier keys.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}

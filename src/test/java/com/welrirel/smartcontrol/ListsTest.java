/*
 * Drives the device's Internet Radio and Media Centre lists end to end, once against a
 * DeviceStandIn reporting 20200717 and once against one reporting 20170101. Before each test,
 * reflection puts the non-final static fields of AppState, ListActivity, ListFragment and
 * MediaListFragment back to the values first seen, so no test inherits another's lists. open
 * starts the device, reaches the main screen through AppDriver and taps a source. The helpers then
 * click, long-press, press back and drag on the list, and runUntil polls for the result.
 * Assertions read the rows, action bar, toasts and dialogs, and check them against the requests,
 * menu, volume and playback the device records.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.welrirel.smartcontrol.pm.AppState;

import standin.DeviceStandIn;

/**
 * The device's lists below the main menu, each job run against a device of 20200717 (ListFragment)
 * and of 20170101 (MediaListFragment).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListsTest {

    /**
     * Each Object[] is one run of every test, with its single element passed to the constructor,
     * so the whole class runs twice; {0} puts the version into the run's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "version {0}")
    public static List<Object[]> versions() {
        return List.of(new Object[] {20200717}, new Object[] {20170101});
    }

    /**
     * Passed to DeviceStandIn in open, and compared there with 20200717 to choose which fragment
     * class the list must use.
     */
    private final int version;
    private final AppDriver driver = new AppDriver();
    /**
     * Stays null until the first open of a test, which is why tearDown checks it before stopping.
     */
    private DeviceStandIn device;

    public ListsTest(int version) {
        this.version = version;
    }

    /** The app's static state as a fresh process has it: each test starts the app anew. */
    private static final Map<Field, Object> FRESH = new HashMap<>();

    @Before
    public void freshProcess() throws Exception {
        // FRESH is static, so the values recorded the first time a field is met in this JVM are
        // the ones every later test restores.
        for (Class<?> c : new Class<?>[] {AppState.class, ListActivity.class, ListFragment.class, MediaListFragment.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Static final fields are skipped because reflection cannot set them.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (!FRESH.containsKey(f)) FRESH.put(f, f.get(null));
                Object v = FRESH.get(f);
                // A captured list or JSON container is the same object earlier tests may have
                // filled, so a new empty one is set instead of the captured reference; any other
                // value, including null, is restored as it was.
                f.set(null, v instanceof ArrayList ? new ArrayList<>() : v instanceof JSONArray ? new JSONArray()
                        : v instanceof JSONObject ? new JSONObject() : v);
            }
        }
        AllApplication.getInstance().resetActivities();
    }

    @After
    public void tearDown() {
        driver.shutdown();
        // A test that failed before its first open has no device to stop.
        if (device != null) device.stop();
    }

    /** Connects and taps a source of the main menu: Internet Radio (52) or Media Centre (2). */
    private ListActivity open(String id) throws Exception {
        // Only the first call in a test starts the device and reaches the main screen; later calls
        // reuse that connection and tap on driver.current, which must then be the main screen, as
        // after the backs in anItemPlaysThroughPlayUrlAndOpensItsPlayer.
        if (device == null) {
            device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", version);
            device.start();
            // The flag is stored in the "privacy_policy.html" preferences before toMain; commit
            // writes synchronously, so it is already saved when toMain runs.
            driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
            assertNotNull(driver.toMain());
        }
        // Any id other than "52" taps the Media Centre entry; for example, open("2") picks tv_MC.
        View entry = driver.current.findViewById(id.equals("52") ? R.id.tv_IR : R.id.tv_MC);
        assertTrue(driver.runUntil(() -> entry.getVisibility() == View.VISIBLE, 15000));
        entry.performClick();
        ListActivity list = driver.runUntil(ListActivity.class, 10000);
        assertNotNull(list);
        // With 20200717 the list must be a ListFragment, and with 20170101 (below 20200717) a
        // MediaListFragment.
        assertEquals(version >= 20200717 ? ListFragment.class : MediaListFragment.class, driver.listFragment().getClass());
        return list;
    }

    private View view(int id) {
        return driver.listFragment().getView().findViewById(id);
    }

    /**
     * Used as the assertion message, so a failed wait shows the device's requests, the current
     * activity and the rows on screen.
     */
    private String trail() {
        return device.requests() + " " + driver.current + " " + driver.rows();
    }

    private boolean shows(String row) {
        return driver.runUntil(() -> driver.rows().contains(row), 30000);
    }

    private void click(String row) {
        // The row must already be on screen: indexOf gives -1 for a missing row, and that position
        // is clicked as is.
        shadowOf(driver.listView()).performItemClick(driver.rows().indexOf(row));
    }

    private void longPress(String row) {
        ListView lv = driver.listView();
        int i = driver.rows().indexOf(row);
        // Calls the long-click listener directly, with a row view built by the adapter and i given
        // as both position and id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
    }

    private void back() {
        // Sends only the key-down event, straight to the current activity's onKeyDown.
        driver.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private boolean toast(String text) {
        // Only the latest toast is compared, so a toast shown earlier with the same text also
        // passes; presetsAreAddedPlayedAndRemoved resets the shadow before each add for that
        // reason.
        return driver.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, x is fixed at 10 and the meta state is 0; only the
        // action and y vary.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    /** A station of Local Radio played and the list reopened from its player, as the player's up arrow does. */
    private Bundle played;

    /**
     * Goes Internet Radio → Local Radio → station. It keeps the player's intent extras in played,
     * waits for /play_stn, then presses the up arrow and waits until the list shows the station
     * again.
     */
    private ListActivity playAndComeBack(String station) throws Exception {
        open("52");
        assertTrue(trail(), shows("Local Radio"));
        click("Local Radio");
        assertTrue(trail(), shows(station));
        click(station);
        assertNotNull(driver.runUntil(IRActivity.class, 15000));
        played = driver.current.getIntent().getExtras();
        assertTrue(driver.runUntil(() -> device.requests().contains("/play_stn"), 15000));    // the player plays it
        driver.run(1000);
        // android.R.id.home is the menu item the action bar's up arrow sends.
        shadowOf(driver.current).clickMenuItem(android.R.id.home);
        assertNotNull(driver.runUntil(ListActivity.class, 15000));
        assertTrue(trail(), shows(station));
        return (ListActivity) driver.current;
    }

    @Test
    public void menusOpenTheirFoldersAndBackGoesUpToTheMainScreen() throws Exception {
        ListActivity list = open("52");
        assertTrue(trail(), shows("Jazz"));
        // Asserts the exact order of all eight rows, matching the "Total : 8" subtitle below.
        assertEquals(List.of("My Favorite", "Local Radio", "History", "Search", "Add Station", "Jazz", "News", "All Stations"), driver.rows());
        assertEquals("Internet Radio", list.getSupportActionBar().getTitle());
        assertEquals("Total : 8", list.getSupportActionBar().getSubtitle());

        click("Jazz");
        assertTrue(trail(), shows("Bebop"));
        click("Bebop");
        assertTrue(trail(), shows("Bebop Street"));
        assertEquals(List.of("Bebop Street", "Hard Bop Radio"), driver.rows());
        assertEquals("Bebop", list.getSupportActionBar().getTitle());
        assertEquals("1003", device.currentMenu());

        back();
        assertTrue(trail(), shows("Smooth Jazz"));
        assertEquals(List.of("Smooth Jazz", "Jazz FM", "Bebop"), driver.rows());
        back();
        assertTrue(trail(), shows("All Stations"));
        back();
        assertNotNull(driver.runUntil(MainActivity.class, 15000));
        assertEquals("1", device.currentMenu());
        // One /back for each of the three presses: leaving Bebop, leaving Jazz, and leaving the
        // source for the main screen.
        assertEquals(3, device.requests().stream().filter("/back"::equals).count());
    }

    @Test
    public void anEmptyFolderShowsItsNoticeAndALostDeviceLeadsToTheLaunchScreen() throws Exception {
        open("52");
        assertTrue(trail(), shows("History"));
        click("History");
        // getView() is checked first so view(...) is never called while the fragment has no view
        // yet.
        assertTrue(driver.runUntil(() -> driver.listFragment().getView() != null && view(R.id.tv_empty).getVisibility() == View.VISIBLE, 30000));
        assertEquals("Empty", ((TextView) view(R.id.tv_empty)).getText().toString());
        assertEquals(View.GONE, driver.listView().getVisibility());

        back();
        assertTrue(trail(), shows("Local Radio"));
        // Stopping the device before the click means /gochild gets no reply.
        device.stop();
        click("Local Radio");
        assertNotNull("no reply to /gochild, even when asked again, ends on the launch screen",
                driver.runUntil(LaunchActivity.class, 60000));
    }

    @Test
    public void aLongListIsReadPageByPage() throws Exception {
        ListActivity list = open("52");
        assertTrue(trail(), shows("All Stations"));
        click("All Stations");
        assertTrue(trail(), shows("Station 001"));
        assertEquals("Total : 300", list.getSupportActionBar().getSubtitle());
        // Only ListFragment pages the list as the user scrolls; MediaListFragment reads all 300
        // rows itself.
        if (version >= 20200717) {
            // ListFragment shows a page of 250; pulling up at the end of the list loads the next one
            assertEquals(250, driver.rows().size());
            ListView lv = driver.listView();
            // Selecting row 249, the last of the first page, puts the list at its end, which the
            // upward drag below needs.
            lv.setSelection(249);
            driver.run(500);
            RefreshLayout refresh = (RefreshLayout) view(R.id.RL);
            // A drag from y 400 up to y 100 is a pull up; it should load rows 251 to 300, making
            // 250 + 50 = 300.
            touch(refresh, MotionEvent.ACTION_DOWN, 400);
            touch(refresh, MotionEvent.ACTION_MOVE, 100);
            touch(refresh, MotionEvent.ACTION_UP, 100);
            assertTrue(trail(), driver.runUntil(() -> driver.rows().size() == 300, 30000));
            assertEquals("Station 300", driver.rows().get(299));
            assertEquals("Station 250", driver.rows().get(249));
            // the rows of both pages keep their action buttons, each opening its own row's actions
            for (int i : new int[] {0, 299}) {
                View more = lv.getAdapter().getView(i, null, lv).findViewById(R.id.iv_more);
                assertEquals("row " + i, View.VISIBLE, more.getVisibility());
                more.performClick();
                // The dialog opened by a row's button must carry that row's text as its title.
                assertEquals(driver.rows().get(i), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_act_title)).getText().toString());
            }

            // a pull from the top shows the refresh indicator and asks the device nothing (its listener only
            // ends the indicator, at the end of the indicator's animation, which is not drawn here)
            lv.setSelection(0);
            driver.run(500);
            touch(refresh, MotionEvent.ACTION_DOWN, 50);
            // Drags down from y 50 to y 900 in 100-pixel steps while the list is at its top.
            for (int y = 100; y <= 900; y += 100) touch(refresh, MotionEvent.ACTION_MOVE, y);
            touch(refresh, MotionEvent.ACTION_UP, 900);
            assertTrue(refresh.isRefreshing());
            driver.run(1000);
            assertEquals(300, driver.rows().size());
        } else {
            // MediaListFragment reads every page before it shows the list
            assertTrue(driver.runUntil(() -> driver.rows().size() == 300, 30000));
            assertEquals("Station 300", driver.rows().get(299));
        }
        // The same count holds for both versions, since MediaListFragment also fetches the 300
        // rows as two pages.
        assertEquals("the main menu, the source, two pages", 4, device.requests().stream().filter("/list"::equals).count());
    }

    @Test
    public void anItemPlaysThroughPlayUrlAndOpensItsPlayer() throws Exception {
        playAndComeBack("Classic Hits");
        // the player was opened with the stream /play_url named
        assertEquals("87_1", played.getString("id"));
        assertEquals("Classic Hits", played.getString("name"));
        assertEquals("http://stream.invalid/classic-hits", played.getString("file"));
        assertEquals("87", played.getString("fid"));
        assertEquals("Local Radio", played.getString("from"));
        assertTrue(device.requests().contains("/play_url"));
        assertEquals("Classic Hits", device.playingName());
        // back on the list, the player bar shows what plays
        assertEquals(View.VISIBLE, view(R.id.ll_player).getVisibility());
        assertEquals("Classic Hits", ((TextView) view(R.id.tv_play_background)).getText().toString());

        back();
        assertTrue(trail(), shows("All Stations"));
        back();
        assertNotNull(driver.runUntil(MainActivity.class, 15000));
        open("2");
        assertTrue(trail(), shows("USB"));
        click("USB");
        assertTrue(trail(), shows("Intro"));
        click("Intro");
        assertNotNull(driver.runUntil(USBCDUPnPActivity.class, 15000));
        Bundle extras = driver.current.getIntent().getExtras();
        assertEquals("122_1", extras.getString("id"));
        assertEquals("Intro", extras.getString("name"));
        assertEquals("http://media.invalid/track/demo-intro.mp3", extras.getString("file"));
        assertEquals("122", extras.getString("fid"));
        assertEquals("USB", extras.getString("from"));
    }

    @Test
    public void presetsAreAddedPlayedAndRemoved() throws Exception {
        ListActivity list = open("52");
        assertTrue(trail(), shows("Local Radio"));
        click("Local Radio");
        assertTrue(trail(), shows("Coast Radio"));
        // Pairs of station and expected toast: Radio One already holds a preset, and Coast Radio,
        // tried last, cannot be added.
        String[][] adds = {{"Classic Hits", "Added to the presets"}, {"Radio One", "Already in the presets"},
                {"City Radio", "Added to the presets"}, {"Rock & Roll FM", "Added to the presets"}, {"Coast Radio", "Could not add it"}};
        for (String[] add : adds) {
            ShadowToast.reset();
            longPress(add[0]);
            Dialog actions = ShadowDialog.getLatestDialog();
            // The second action of the dialog is labelled "Added to the presets" for every
            // station, whatever the outcome turns out to be.
            assertEquals("Added to the presets", ((TextView) actions.findViewById(R.id.tv_act2)).getText().toString());
            actions.findViewById(R.id.tv_act2).performClick();
            assertTrue(add[0] + ": " + add[1], toast(add[1]));
        }

        back();
        assertTrue(trail(), shows("My Favorite"));
        click("My Favorite");
        assertTrue(trail(), shows("(2) Smooth Jazz"));
        longPress("(2) Smooth Jazz");
        Dialog actions = ShadowDialog.getLatestDialog();
        assertEquals("Remove from presets", ((TextView) actions.findViewById(R.id.tv_act2)).getText().toString());
        actions.findViewById(R.id.tv_act2).performClick();
        // Also waiting for a non-empty list keeps the check from passing while the rows are
        // momentarily cleared during the reload.
        assertTrue(trail(), driver.runUntil(() -> !driver.rows().contains("(2) Smooth Jazz") && !driver.rows().isEmpty(), 30000));
        // Five slots remain after the removal: slot 2 reads "(2) Empty", and the three successful
        // adds fill slots 3 to 5 in the order they were added.
        assertEquals(List.of("(1) Radio One", "(2) Empty", "(3) Classic Hits", "(4) City Radio", "(5) Rock & Roll FM"), driver.rows());
        assertTrue(device.requests().contains("/hotkeylist"));

        // the preset row of the Internet Radio list, refreshed from /hotkeylist: slot 2 is empty now
        back();
        assertTrue(trail(), shows("My Favorite"));
        assertEquals(View.VISIBLE, view(R.id.ll_presets).getVisibility());
        // The preset buttons follow the slots: slot 2 is empty, so iv_p2 is disabled while iv_p3
        // stays enabled.
        assertFalse(view(R.id.iv_p2).isEnabled());
        assertTrue(view(R.id.iv_p3).isEnabled());
        view(R.id.iv_p1).performClick();
        assertNotNull(driver.runUntil(IRActivity.class, 15000));
        Bundle extras = driver.current.getIntent().getExtras();
        assertEquals("HotKey", extras.getString("from"));
        assertEquals("1", extras.getString("id"));
        assertEquals("http://stream.invalid/radio-one", extras.getString("file"));
        assertTrue(driver.runUntil(() -> "Radio One".equals(device.playingName()), 10000));
    }

    @Test
    public void aStationIsAddedByNameAndAddressAndFoundByName() throws Exception {
        open("52");
        assertTrue(trail(), shows("Add Station"));
        click("Add Station");
        Dialog form = ShadowDialog.getLatestDialog();
        EditText name = form.findViewById(R.id.edit_radio);
        EditText url = form.findViewById(R.id.edit_url);
        // The form checks in order: name first, then URL, then the URL's scheme; each failure
        // shows its toast and sends nothing to the device.
        form.findViewById(R.id.tv_ok).performClick();
        assertEquals("Please fill in: station name", ShadowToast.getTextOfLatestToast());
        name.setText("My Station");
        form.findViewById(R.id.tv_ok).performClick();
        assertEquals("Please fill in: URL", ShadowToast.getTextOfLatestToast());
        url.setText("ftp://radio.invalid/live");
        form.findViewById(R.id.tv_ok).performClick();
        assertEquals("Incorrect URL\n(http://, https://, mms://, rtsp://)", ShadowToast.getTextOfLatestToast());
        assertFalse(device.requests().contains("/AddRadioStation"));
        url.setText("http://radio.invalid/live");
        form.findViewById(R.id.tv_ok).performClick();
        assertTrue(toast("Added to the presets"));
        assertTrue("My Favorite opens with the new station, numbered as a preset", shows("(3) My Station"));

        back();
        assertTrue(trail(), shows("Search"));
        click("Search");
        // Tapping Search with nothing typed only shows a prompt; the query is sent by iv_send once
        // text is entered.
        assertEquals("Please enter a station name", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.et_search)).setText("jazz");
        view(R.id.iv_send).performClick();
        assertTrue(trail(), shows("Smooth Jazz"));
        assertEquals(List.of("Smooth Jazz", "Jazz FM"), driver.rows());
        assertEquals("jazz", ((ListActivity) driver.current).getSupportActionBar().getTitle());
        assertEquals("100", device.currentMenu());
    }

    @Test
    public void theListControlsWhatPlays() throws Exception {
        ListActivity list = playAndComeBack("Radio One");
        assertTrue(driver.runUntil(() -> "Radio One".equals(device.playingName()), 10000));

        // volume and mute, as the bar's seek bar and buttons send them
        SeekBar bar = (SeekBar) view(R.id.sb);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven by hand around setProgress, as a user's drag would, so the value
        // is sent on onStopTrackingTouch.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(9);
        seek.onStopTrackingTouch(bar);
        assertTrue(driver.runUntil(() -> device.volume() == 9, 15000));
        driver.run(1500);    // the reply is read
        // The volume button is driven with a down/up touch pair rather than performClick; after
        // it, mute on the device shows ib_mute, and the same pair on ib_mute unmutes.
        touch(view(R.id.ib_volume), MotionEvent.ACTION_DOWN, 0);
        touch(view(R.id.ib_volume), MotionEvent.ACTION_UP, 0);
        assertTrue(driver.runUntil(() -> device.mute(), 15000));
        assertTrue(driver.runUntil(() -> view(R.id.ib_mute).getVisibility() == View.VISIBLE, 5000));
        driver.run(1500);
        touch(view(R.id.ib_mute), MotionEvent.ACTION_DOWN, 0);
        touch(view(R.id.ib_mute), MotionEvent.ACTION_UP, 0);
        assertTrue(driver.runUntil(() -> !device.mute(), 15000));

        // stop: the stations play/pause are not offered before 20191224 nor for a radio source
        assertEquals(View.VISIBLE, view(R.id.ib_stop).getVisibility());
        // Pause is hidden here because, as the comment above says, it is not offered for a radio
        // source.
        assertEquals(View.GONE, view(R.id.ib_pause).getVisibility());
        driver.run(1500);
        view(R.id.ib_stop).performClick();
        // The stop is confirmed once the device reports sid "7" and the player bar disappears.
        assertTrue(driver.runUntil(() -> "7".equals(device.sid()), 15000));
        assertTrue(driver.runUntil(() -> view(R.id.ll_player).getVisibility() == View.GONE, 15000));

        // record: the device supports it (CommREC), the button starts a recording
        View rec = list.findViewById(R.id.fab_rec);
        assertEquals(View.VISIBLE, rec.getVisibility());
        touch(rec, MotionEvent.ACTION_DOWN, 0);
        touch(rec, MotionEvent.ACTION_UP, 0);
        assertTrue(driver.runUntil(() -> device.requests().contains("/SetVinylRecord"), 15000));

        // the quit dialog: its yes tells the device the app leaves
        shadowOf(list).clickMenuItem(R.id.action_quit);
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals("Quit", ((TextView) quit.findViewById(R.id.tv_alert_title)).getText().toString());
        // The dialog's OK is its yes; /exit must reach the device afterwards.
        quit.findViewById(R.id.tv_ok).performClick();
        assertTrue(driver.runUntil(() -> device.requests().contains("/exit"), 15000));
    }

    @Test
    public void ejectEmptiesTheCdAndGoesHome() throws Exception {
        open("2");
        assertTrue(trail(), shows("CD"));
        click("CD");
        assertTrue(trail(), shows("Track 1"));
        // Eject is a menu item of the CD list; it must send /PlayOP and bring the device's menu
        // back to "1", the same menu as after leaving a list with back.
        shadowOf(driver.current).clickMenuItem(R.id.action_eject);
        assertNotNull(driver.runUntil(MainActivity.class, 30000));
        assertTrue(device.requests().contains("/PlayOP"));
        assertEquals("1", device.currentMenu());
    }
}

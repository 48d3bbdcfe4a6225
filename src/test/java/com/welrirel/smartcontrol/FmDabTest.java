/*
 * Runs the FM and DAB screens end to end under Robolectric. Each test starts a DeviceStandIn and a
 * SpotifyStandIn, lets AppDriver connect the app and reach the main screen, then taps views, menu
 * items and dialog buttons. After each action it waits, through until or AppDriver.runUntil, for
 * the screen or the device to reach the expected state. The Spotify lookup is pointed at the
 * SpotifyStandIn through a system property set before the app runs, and two preference flags are
 * stored before launch. The view, text and row helpers read from driver.current, so each one only
 * works after runUntil has brought the wanted activity to the front.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;
import standin.SpotifyStandIn;

/** FM and DAB radio from the main screen, against the stand-in device and the Spotify stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FmDabTest {

    /**
     * The device is created with this MAC, and the app saves the accepted PIN under it in the PIN
     * preferences, as the PIN test checks.
     */
    private static final String MAC = "00:11:22:33:44:01";
    /**
     * JUnit builds a new test instance for every test, so each test gets its own driver and no app
     * state carries between tests.
     */
    private final AppDriver driver = new AppDriver();
    private DeviceStandIn device;
    private SpotifyStandIn spotify;

    @Before
    public void setUp() throws Exception {
        // The SpotifyStandIn must exist first to supply url(), and the property must be set before
        // the app starts so the app's searches reach it.
        spotify = new SpotifyStandIn(0);
        System.setProperty("smartcontrol.spotify.url", spotify.url());
        // Stored before any screen opens, so launch finds the privacy_policy.html check flag
        // already set.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        driver.app.getSharedPreferences("rank", Context.MODE_PRIVATE).edit().putBoolean("ranked", true).commit();    // no rating prompt
        // Started in setUp so it answers from the very first connect step.
        device = new DeviceStandIn("127.0.0.1", "Living Room", MAC, 20200717);
        device.start();
    }

    @After
    public void tearDown() {
        // The app is shut down before the servers stop, so it stops talking to them before they go
        // away.
        driver.shutdown();
        device.stop();
        spotify.stop();
        // back to the run's own setting, which keeps the lookup on this machine
        System.setProperty("smartcontrol.spotify.url", "http://127.0.0.1:9");
    }

    // ------------------------------------------------------------------ FM

    @Test
    public void fmShowsTheStationTunesByStepAndSearchSwitchesToMonoAndOffersItOnline() throws Exception {
        // openFm leaves the screen tuned to 98.10 with Radio 98, the state every check below
        // starts from.
        FMActivity fm = openFm();
        assertEquals("Radio 98", text(R.id.mt_rds));
        assertEquals("Top of the hour", text(R.id.mt_info));
        assertEquals("The Quartet", text(R.id.mt_artist));
        assertEquals("Blue Evening", text(R.id.mt_song));
        assertTrue(shows(R.id.iv_signal, R.drawable.ic_signal_3));
        assertTrue("stereo", visible(R.id.ib_auto) && !visible(R.id.ib_mono));

        // A single step moves 98.10 to 98.15, which lies between stations: the signal drops to 0,
        // the RDS text is empty and the info row hides.
        view(R.id.iv_next).performClick();
        assertTrue(until(() -> text(R.id.tv_frequency).equals("98.15") && shows(R.id.iv_signal, R.drawable.ic_signal_0)));
        assertEquals("", text(R.id.mt_rds));
        assertFalse("nothing received between stations", visible(R.id.ll_info));

        // Forward and rewind seek to the next received station instead of stepping: 98.15 goes to
        // 104.60, and rewind from there skips back to 98.10.
        view(R.id.iv_forward).performClick();
        assertTrue(until(() -> text(R.id.tv_frequency).equals("104.60") && text(R.id.mt_rds).equals("Hits 104")));
        view(R.id.iv_rewind).performClick();
        assertTrue(until(() -> text(R.id.tv_frequency).equals("98.10") && text(R.id.mt_rds).equals("Radio 98")));

        // ib_auto shows while the station is stereo, and its dialog offers mono. The 4000 ms run
        // lets further device reports arrive, and the mono button must survive them.
        view(R.id.ib_auto).performClick();
        Dialog mode = ShadowDialog.getLatestDialog();
        assertEquals(driver.app.getString(R.string.mono), ((TextView) mode.findViewById(R.id.tv_ok)).getText().toString());
        mode.findViewById(R.id.tv_ok).performClick();
        driver.run(4000);
        assertTrue("the device plays mono, so it stays shown after its next reports", visible(R.id.ib_mono) && !visible(R.id.ib_auto));

        // The internet radio item is hidden for Radio 98. It shows once two rewinds reach City
        // Radio.
        Toolbar bar = (Toolbar) view(R.id.tb);
        assertFalse("Radio 98 is not on internet radio", bar.getMenu().findItem(R.id.action_sf_ir).isVisible());
        view(R.id.iv_rewind).performClick();
        assertTrue(until(() -> text(R.id.mt_rds).equals("Classic 95")));
        view(R.id.iv_rewind).performClick();
        assertTrue(until(() -> text(R.id.mt_rds).equals("City Radio") && bar.getMenu().findItem(R.id.action_sf_ir).isVisible()));
        // Choosing the item starts IRActivity with the station name, an id beginning 87_ and the
        // SF_FM origin, and it finishes the FM screen.
        fm.onOptionsItemSelected(new RoboMenuItem(R.id.action_sf_ir));
        Intent online = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(IRActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("City Radio", online.getStringExtra("name"));
        assertTrue(online.getStringExtra("id").startsWith("87_"));
        assertEquals("SF_FM", online.getStringExtra("from"));
        assertTrue(fm.isFinishing());
    }

    @Test
    public void fmAutoSearchShowsItsProgressUntilTheDeviceReportsTheScanDone() throws Exception {
        // Rescan asks for confirmation first. Its OK starts the search, and ll_load appears at
        // once with the scan text in tv_stu.
        FMActivity fm = openFm();
        fm.onOptionsItemSelected(new RoboMenuItem(R.id.action_rescan));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(visible(R.id.ll_load));
        assertEquals(driver.app.getString(R.string.scan), text(R.id.tv_stu));
        // The loading view must still show 1500 ms after the request reaches the device, because
        // it stays until the device reports the scan done.
        assertTrue(until(() -> device.requests().contains("/SetFMAutosearch")));
        driver.run(1500);
        assertTrue("still searching", visible(R.id.ll_load));

        // When loading ends, the five slots hold the found stations in frequency order, and the
        // first one, 88.10, is tuned.
        assertTrue(until(() -> !visible(R.id.ll_load) && text(R.id.tv_fm5).equals("104.60")));
        assertEquals(List.of("88.10", "91.40", "95.80", "98.10"),
                List.of(text(R.id.tv_fm1), text(R.id.tv_fm2), text(R.id.tv_fm3), text(R.id.tv_fm4)));
        assertTrue(until(() -> text(R.id.tv_frequency).equals("88.10") && text(R.id.mt_rds).equals("FM Alpha")));
    }

    @Test
    public void fmPresetsAreSavedRecalledListedAndDeleted() throws Exception {
        // At the start slot 1 holds 88.10 and slot 2 holds the tuned 98.10. The tuned slot, an
        // empty slot and the add button are all disabled.
        FMActivity fm = openFm();
        assertEquals("88.10", text(R.id.tv_fm1));
        assertFalse("the tuned preset is not offered again", view(R.id.tv_fm2).isEnabled());
        assertFalse("an empty slot", view(R.id.tv_fm3).isEnabled());
        assertFalse(view(R.id.iv_add).isEnabled());

        // Stepping to 98.15 enables add. Saving into slot 1 overwrites 88.10, and the slot then
        // turns disabled because it matches the tuned frequency.
        view(R.id.iv_next).performClick();
        assertTrue(until(() -> text(R.id.tv_frequency).equals("98.15") && view(R.id.iv_add).isEnabled()));
        view(R.id.iv_add).performClick();
        Dialog slots = ShadowDialog.getLatestDialog();
        slots.findViewById(R.id.tv_p1).performClick();
        assertTrue(until(() -> text(R.id.tv_fm1).equals("98.15") && !view(R.id.tv_fm1).isEnabled()));

        // Recalling slot 2 tunes back to 98.10.
        view(R.id.tv_fm2).performClick();
        assertTrue(until(() -> text(R.id.tv_frequency).equals("98.10") && text(R.id.mt_rds).equals("Radio 98")));

        // The preset list has five rows, one per slot, and each row map has the keys name, status
        // and freq. An empty slot has status emptyfile and no more button.
        fm.onOptionsItemSelected(new RoboMenuItem(R.id.action_fav));
        assertNotNull(driver.runUntil(FMListActivity.class, 5000));
        ListView list = (ListView) view(R.id.lv);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
        assertTrue(row(list, 0, "name").endsWith("98.15"));
        assertEquals("emptyfile", row(list, 2, "status"));
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.iv_more).getVisibility());

        // Deleting slot 1 through its more menu keeps five rows. The slot becomes empty with
        // frequency 000.00 rather than being removed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_act2).performClick();
        assertTrue("the deleted slot shows as empty", until(() -> list.getAdapter().getCount() == 5 && row(list, 0, "status").equals("emptyfile")));
        assertEquals("000.00", row(list, 0, "freq"));

        // Playing row 1 returns to the FM screen on 98.10. Its slot 1 now reads 000.00 and stays
        // disabled as an empty slot.
        shadowOf(list).performItemClick(1);
        assertNotNull(driver.runUntil(FMActivity.class, 5000));
        assertTrue(until(() -> text(R.id.tv_frequency).equals("98.10") && text(R.id.tv_fm1).equals("000.00")));
        assertFalse(view(R.id.tv_fm1).isEnabled());
    }

    @Test
    public void aPresetPlayedFromTheListMenuShowsItsFrequency() throws Exception {
        // Row names read as slot then frequency, for example (1) 88.10. The first menu action
        // plays that slot, and the FM screen must show 88.10 as soon as it is in front, before any
        // RDS arrives.
        FMActivity fm = openFm();
        fm.onOptionsItemSelected(new RoboMenuItem(R.id.action_fav));
        assertNotNull(driver.runUntil(FMListActivity.class, 5000));
        ListView list = (ListView) view(R.id.lv);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
        assertEquals("(1) 88.10", row(list, 0, "name"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_act1).performClick();
        assertNotNull(driver.runUntil(FMActivity.class, 5000));
        assertEquals("88.10", text(R.id.tv_frequency));
        assertTrue(until(() -> text(R.id.tv_frequency).equals("88.10") && text(R.id.mt_rds).equals("FM Alpha")));
    }

    @Test
    public void fmVolumeMuteRecordAndQuit() throws Exception {
        // The seek bar listener is driven by hand around setProgress, as a drag would be, so the
        // volume is sent on release. polledSince then waits until the screen has asked for its
        // status after /setvol.
        FMActivity fm = openFm();
        SeekBar volume = (SeekBar) view(R.id.sb);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(volume);
        volume.setProgress(9);
        drag.onStopTrackingTouch(volume);
        assertTrue(until(() -> device.volume() == 9 && polledSince("/setvol")));
        // ib_volume and ib_mute swap places as mute toggles. tap sends real touch events rather
        // than calling performClick.
        tap(view(R.id.ib_volume));
        assertTrue(until(() -> device.mute() && visible(R.id.ib_mute) && polledSince("/setvol")));
        tap(view(R.id.ib_mute));
        assertTrue(until(() -> !device.mute() && visible(R.id.ib_volume)));

        assertTrue("the device records (CommREC)", visible(R.id.fab_rec));
        driver.run(1500);
        tap(view(R.id.fab_rec));
        assertTrue(until(() -> device.recordState() == 1));

        // Quit asks for confirmation. After OK the device gets /exit and no activity is left in
        // front, so driver.current becomes null.
        fm.onOptionsItemSelected(new RoboMenuItem(R.id.action_quit));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(until(() -> device.requests().contains("/exit") && driver.current == null));
    }

    @Test
    public void spotifyOpensTheSongWhenItsCatalogueHasIt() throws Exception {
        // The lookup searches the playing title in lower case, so Blue Evening becomes blue
        // evening. The link then opens the matched track URI with ACTION_VIEW.
        openFm();
        assertTrue(until(() -> visible(R.id.tv_spotify)));
        assertEquals(List.of("blue evening"), spotify.searches());
        view(R.id.tv_spotify).performClick();
        Intent song = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, song.getAction());
        assertEquals("spotify:track:4bEvQt1", song.getDataString());
    }

    @Test
    public void spotifyStaysHiddenWithoutAMatchOrWhenTheServiceRefusesTheToken() throws Exception {
        // The song change to Radio Hit makes the search count reach 2. With no match, the link
        // stays hidden.
        openFm();
        assertTrue(until(() -> visible(R.id.tv_spotify)));
        view(R.id.iv_forward).performClick();
        assertTrue(until(() -> text(R.id.mt_song).equals("Radio Hit") && spotify.searches().size() == 2));
        driver.run(2000);
        assertFalse("Nobody Known's Radio Hit is not in the catalogue", visible(R.id.tv_spotify));

        // After expireTokens, the lookup for Blue Evening is refused and the link stays hidden.
        // The count reaches 3 on the next change to Radio Hit, and returning to Blue Evening shows
        // the link again, which needs a fresh token.
        spotify.expireTokens();
        view(R.id.iv_rewind).performClick();
        assertTrue(until(() -> text(R.id.mt_song).equals("Blue Evening")));
        driver.run(3000);
        assertFalse("the search is refused", visible(R.id.tv_spotify));
        view(R.id.iv_forward).performClick();
        assertTrue(until(() -> text(R.id.mt_song).equals("Radio Hit") && spotify.searches().size() == 3));
        view(R.id.iv_rewind).performClick();
        assertTrue("a new token was fetched after the refusal", until(() -> visible(R.id.tv_spotify)));
    }

    @Test
    public void afterSpotifyTheAppConnectsAgainAndAsksForThePinTheDeviceNowWants() throws Exception {
        // Opening Spotify makes the app leave the device with /exit.
        FMActivity fm = openFm();
        assertTrue(until(() -> visible(R.id.tv_spotify)));
        view(R.id.tv_spotify).performClick();
        shadowOf(driver.app).getNextStartedActivity();    // the Spotify app takes over
        assertTrue(until(() -> device.requests().contains("/exit")));
        // The PIN is set only after /exit, so the device asks for it on the reconnect that
        // returning from Spotify starts.
        device.setPin("1234");

        // the user comes back from Spotify
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(fm);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(fm);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(fm);
        // The stop, restart and start calls replay the user returning to the FM screen, which then
        // connects again and shows the PIN dialog.
        assertTrue(until(() -> pinDialog() != null));
        Dialog pin = pinDialog();
        // The first dialog hides tv_msg. A wrong PIN brings a new dialog, told apart from the old
        // one by identity, and that dialog shows tv_msg.
        assertEquals(View.GONE, pin.findViewById(R.id.tv_msg).getVisibility());
        ((EditText) pin.findViewById(R.id.edit_pin)).setText("9999");
        pin.findViewById(R.id.tv_ok).performClick();
        assertTrue("a wrong PIN asks again", until(() -> pinDialog() != null && pinDialog() != pin));
        Dialog again = pinDialog();
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_msg).getVisibility());
        ((EditText) again.findViewById(R.id.edit_pin)).setText("1234");
        // The right PIN leads to the main screen, and the PIN is saved under the device's MAC in
        // the PIN preferences.
        again.findViewById(R.id.tv_ok).performClick();
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        assertEquals("1234", driver.app.getSharedPreferences("PIN", Context.MODE_PRIVATE).getString(MAC, ""));
    }

    // ------------------------------------------------------------------ DAB

    @Test
    public void dabPlaysAStationWithItsTextSignalLogoArtAndBlurredBackground() throws Exception {
        // openDab waits until the station list shows six rows, and names reads each row's name key
        // in list order.
        ListView stations = openDab();
        assertEquals(List.of("Pop Mix", "Classic Gold", "News 24", "Jazz Lounge", "Rock Arena", "Talk Radio"), names(stations));
        shadowOf(stations).performItemClick(0);
        DABActivity dab = driver.runUntil(DABActivity.class, 5000);
        assertNotNull(dab);
        assertEquals("Pop Mix", text(R.id.mt_dab));
        // Playing row 0 starts Pop Mix. DABService must be running and the device must have
        // received /playinfo before the texts and images below are checked.
        assertTrue(until(() -> text(R.id.mt_text).equals("Hits all day") && visible(R.id.iv_logo)));
        assertEquals("Pop Mix", device.playingName());
        assertNotNull("DABService polls what plays", driver.service(DABService.class));
        assertTrue(device.requests().contains("/playinfo"));
        assertEquals("DAB+ Pop Mix", text(R.id.mt_info));
        assertEquals("The Amps", text(R.id.mt_artist));
        assertEquals("Loud Road", text(R.id.mt_song));
        assertTrue(shows(R.id.iv_signal, R.drawable.ic_signal_3));
        // Album art counts as loaded once iv_album no longer shows the img_album bitmap.
        assertTrue("album art", until(() -> !shows(R.id.iv_album, R.drawable.img_album)));
        assertTrue("blurred background", view(R.id.ll_blur).getBackground() instanceof BitmapDrawable);
        assertTrue("DAB's own Spotify lookup", until(() -> visible(R.id.tv_spotify)));
        assertEquals(List.of("loud road"), spotify.searches());
        // turned on its side, the screen takes its landscape layout itself
        Configuration sideways = new Configuration(dab.getResources().getConfiguration());
        // The copied configuration, changed only in orientation, goes straight to
        // onConfigurationChanged. The activity is not recreated, so it must put the same texts
        // into its new views itself.
        sideways.orientation = Configuration.ORIENTATION_LANDSCAPE;
        dab.onConfigurationChanged(sideways);
        assertTrue("the new views show the same texts", until(() -> text(R.id.mt_info).equals("DAB+ Pop Mix") && text(R.id.mt_song).equals("Loud Road")));
    }

    @Test
    public void dabScansWaitForTheDeviceAndAScanWithoutSignalSaysSo() throws Exception {
        // The device is already scanning when the list opens, so the list must show the scan text
        // in tv_stu and wait. The 90 s limit covers the scan's own duration.
        MainActivity main = toMain();
        device.startDabScan();
        openDabList(main);
        assertTrue("the list waits while the device scans", until(() -> text(dabList().getView(), R.id.tv_stu).equals(driver.app.getString(R.string.scan))));
        assertTrue("the device's scan takes its own (real) time", driver.runUntil(() -> rows() == 6, 90000));

        // With no signal, a rescan first confirms deleting the list. The list then reloads into a
        // new DabListFragment, and dabList may be null meanwhile, so the wait checks it before
        // reading tv_empty.
        device.setDabSignal(false);
        dabList().onOptionsItemSelected(new RoboMenuItem(R.id.action_rescan));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();    // delete the list first
        assertTrue(driver.runUntil(() -> dabList() != null && dabList().getView().findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE, 60000));
        assertEquals(driver.app.getString(R.string.no_signal), text(dabList().getView(), R.id.tv_empty));
    }

    @Test
    public void dabPresetsArePlayedOverwrittenAfterConfirmingListedAndDeleted() throws Exception {
        // The presets bar shows slot 1 filled and slot 2 empty. Tapping slot 1 plays Pop Mix
        // through /playDABhotkey.
        openDab();
        View root = dabList().getView();
        assertTrue(until(() -> root.findViewById(R.id.ll_presets).getVisibility() == View.VISIBLE && root.findViewById(R.id.iv_p1).isEnabled()));
        assertFalse("slot 2 is empty", root.findViewById(R.id.iv_p2).isEnabled());
        root.findViewById(R.id.iv_p1).performClick();
        assertNotNull(driver.runUntil(DABActivity.class, 5000));
        assertTrue(until(() -> "Pop Mix".equals(device.playingName()) && device.requests().contains("/playDABhotkey")));

        ((DABActivity) driver.current).onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Back from the DAB screen opens the preset list: five rows, whose show key reads (1) Pop
        // Mix. The home item then switches it to the six stations.
        assertNotNull(driver.runUntil(ListActivity.class, 5000));
        assertTrue(until(() -> rows() == 5));
        assertEquals("(1) Pop Mix", row(dabRows(), 0, "show"));
        ((ListActivity) driver.current).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(until(() -> rows() == 6));
        // Row 2 is News 24. The slot dialog names what each slot holds, and choosing the filled
        // slot 1 asks preset_add_msg before overwriting it.
        shadowOf(dabRows()).performItemClick(2);
        DABActivity dab = driver.runUntil(DABActivity.class, 5000);
        assertTrue(until(() -> "News 24".equals(device.playingName()) && view(R.id.iv_add).isEnabled()));
        view(R.id.iv_add).performClick();
        Dialog slots = ShadowDialog.getLatestDialog();
        assertEquals("Pop Mix", ((TextView) slots.findViewById(R.id.tv_p1)).getText().toString());
        slots.findViewById(R.id.tv_p1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(driver.app.getString(R.string.preset_add_msg), ((TextView) confirm.findViewById(R.id.tv_alert_msg)).getText().toString());
        confirm.findViewById(R.id.tv_ok).performClick();
        // Once saved, slot 1 shows the selected icon because News 24 plays from it, and add turns
        // disabled.
        assertTrue(until(() -> "News 24".equals(device.dabPreset(1)) && shows(R.id.iv_p1, R.drawable.ic_1_select)));
        assertFalse("now a preset, it cannot be added again", view(R.id.iv_add).isEnabled());

        // In the preset list, delete clears slot 1 on the device and the row stays with stu
        // emptyfile. DAB rows use the key stu where FM rows use status.
        dab.onOptionsItemSelected(new RoboMenuItem(R.id.action_fav));
        assertNotNull(driver.runUntil(ListActivity.class, 5000));
        assertTrue(until(() -> rows() == 5));
        assertEquals("(1) News 24", row(dabRows(), 0, "show"));
        dabRows().getAdapter().getView(0, null, dabRows()).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_act2).performClick();
        assertTrue(until(() -> device.dabPreset(1) == null));
        assertTrue(until(() -> rows() == 5 && row(dabRows(), 0, "stu").equals("emptyfile")));
    }

    @Test
    public void addingAStationThatIsAlreadyAPresetIsRefused() throws Exception {
        // A long press offers the add action. Pop Mix is already in slot 1, so the toast is
        // preset_exist. The wait for a non-null toast comes first because the toast may not exist
        // right after the click.
        ListView stations = openDab();
        longPress(stations, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_act2).performClick();
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(driver.app.getString(R.string.preset_exist), ShadowToast.getTextOfLatestToast());

        // Classic Gold is not a preset yet, so it lands in slot 2, the slot that was empty, and
        // the toast becomes preset_add.
        longPress(stations, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_act2).performClick();
        assertTrue(until(() -> "Classic Gold".equals(device.dabPreset(2))
                && driver.app.getString(R.string.preset_add).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void dabVolumeMuteAndTheSameStationOnInternetRadio() throws Exception {
        // Row 5 is Talk Radio. Volume is set by a simulated drag, as on the FM screen, and mute by
        // a touch tap.
        ListView stations = openDab();
        shadowOf(stations).performItemClick(5);
        DABActivity dab = driver.runUntil(DABActivity.class, 5000);
        assertTrue(until(() -> text(R.id.mt_text).equals("Phone-in until noon")));
        SeekBar volume = (SeekBar) view(R.id.sb);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(volume);
        volume.setProgress(3);
        drag.onStopTrackingTouch(volume);
        assertTrue(until(() -> device.volume() == 3));
        driver.run(2000);    // the screen takes the device's reply a second after sending
        tap(view(R.id.ib_volume));
        assertTrue(until(() -> device.mute() && visible(R.id.ib_mute)));
        driver.run(2000);

        // The null check lets the wait cover the moment before the toolbar menu holds the item.
        // Choosing it opens IRActivity with an id beginning 1002_ and the SF_DAB origin.
        Toolbar bar = (Toolbar) view(R.id.tb);
        assertTrue(until(() -> bar.getMenu().findItem(R.id.action_sf_ir) != null && bar.getMenu().findItem(R.id.action_sf_ir).isVisible()));
        dab.onOptionsItemSelected(new RoboMenuItem(R.id.action_sf_ir));
        Intent online = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(IRActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("Talk Radio", online.getStringExtra("name"));
        assertTrue(online.getStringExtra("id").startsWith("1002_"));
        assertEquals("SF_DAB", online.getStringExtra("from"));
    }

    // ------------------------------------------------------------------ helpers

    /** The connect steps, then the main screen once its source menu shows. */
    private MainActivity toMain() {
        // Waits for tv_FM because the FM and DAB tests click it, and it shows only once the source
        // menu is shown.
        MainActivity main = driver.toMain();
        assertNotNull(main);
        assertTrue(until(() -> main.findViewById(R.id.tv_FM).getVisibility() == View.VISIBLE));
        return main;
    }

    private FMActivity openFm() {
        // Every FM test starts from 98.10 with Radio 98, so this waits for both before returning.
        toMain().findViewById(R.id.tv_FM).performClick();
        FMActivity fm = driver.runUntil(FMActivity.class, 5000);
        assertNotNull(fm);
        assertTrue(until(() -> text(R.id.tv_frequency).equals("98.10") && text(R.id.mt_rds).equals("Radio 98")));
        return fm;
    }

    private ListView openDabList(MainActivity main) {
        // Also waits for the fragment's view, because rows are read from it. The returned ListView
        // may still have no adapter.
        main.findViewById(R.id.tv_DAB).performClick();
        assertNotNull(driver.runUntil(ListActivity.class, 5000));
        assertTrue(until(() -> dabList() != null && dabList().getView() != null));
        return dabRows();
    }

    private ListView openDab() throws Exception {
        openDabList(toMain());
        // Six rows is the device's full station list.
        assertTrue(until(() -> rows() == 6));
        return dabRows();
    }

    /** The DAB list in front: a list the app reloads is shown by a new DabListFragment inside the last. */
    private DabListFragment dabList() {
        // Returns null while no fragment activity is in front. Otherwise it starts at the content
        // fragment and follows each child held in fl down to the innermost one, so a reloaded list
        // nested in the old one is what gets returned.
        if (!(driver.current instanceof FragmentActivity)) return null;
        Fragment f = ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentById(R.id.content);
        while (f != null && f.getChildFragmentManager().findFragmentById(R.id.fl) != null) {
            f = f.getChildFragmentManager().findFragmentById(R.id.fl);
        }
        // The innermost fragment may be something other than a DabListFragment, which gives null.
        return f instanceof DabListFragment ? (DabListFragment) f : null;
    }

    private ListView dabRows() {
        DabListFragment list = dabList();
        // Null when no list fragment is in front or when its view is gone.
        return list == null || list.getView() == null ? null : list.getView().findViewById(R.id.lv);
    }

    /** The number of rows the DAB list in front shows, -1 before it has any. */
    private int rows() {
        ListView rows = dabRows();
        // Returning -1 lets waits such as rows() == 6 run before the list exists without throwing.
        return rows == null || rows.getAdapter() == null ? -1 : rows.getAdapter().getCount();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items, not the row views on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(row(list, i, "name"));
        return names;
    }

    private static String row(ListView list, int i, String key) {
        // Each adapter item is a map. String.valueOf turns a missing key into the text null, so a
        // wrong key fails an assertion instead of throwing.
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key));
    }

    private Dialog pinDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only if it still shows and holds edit_pin, so a
        // dismissed PIN dialog counts as none.
        return d != null && d.isShowing() && d.findViewById(R.id.edit_pin) != null ? d : null;
    }

    /** The FM screen asked for its status again after the last request to path: the command is done. */
    private boolean polledSince(String path) {
        List<String> requests = device.requests();
        // lastIndexOf gives -1 when a path is absent, so a poll with no /setvol at all counts as
        // true. For example, polls at 4 and 9 with /setvol at 7 give 9 > 7, which is true.
        return requests.lastIndexOf("/GetFMStatus") > requests.lastIndexOf(path);
    }

    private View view(int id) {
        // Reads from whatever driver.current holds, so it throws when no activity is in front.
        return driver.current.findViewById(id);
    }

    private String text(int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private boolean shows(int id, int drawable) {
        // Compares pixels: the shown drawable must be a BitmapDrawable whose bitmap equals the
        // decoded resource, so a drawable of any other type never matches.
        return ((ImageView) view(id)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(driver.app.getResources(), drawable));
    }

    private boolean until(BooleanSupplier condition) {
        // Each wait gives up after 20000 ms and returns false, and the asserts around it turn that
        // into a failure.
        return driver.runUntil(condition, 20000);
    }

    private static void longPress(ListView list, int i) {
        // Calls the long-click listener directly, with no row view and the position as id. This
        // needs the listener to be set but not the row to be laid out.
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    }

    private static void tap(View v) {
        // Sends a down and then an up at 0,0 through dispatchTouchEvent, which reaches touch
        // listeners that performClick would skip.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}

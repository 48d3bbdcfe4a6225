/*
 * Tests drive the app's AUX-in, Bluetooth, UART CD and vinyl-recording screens under Robolectric
 * against a DeviceStandIn, checking both what each screen shows and the state the device reports
 * back. Every test reaches its screen through open(), which starts the device if needed, turns off
 * the rating prompt and clicks an entry on the main screen. Input goes through small helpers that
 * send touch events, long presses, seek-bar drags and back-key presses. Waits poll a condition
 * while the main looper advances. The Bluetooth tests wait through runWithPhoneScreens, which sets
 * aside the intents without a component in phoneScreens so the driver does not follow them.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

/** The other sources: AUX in, Bluetooth, the UART CD player and vinyl recording, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

    /**
     * JUnit makes a new instance for each test method, so driver, phoneScreens and device start
     * out fresh in every test.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Intents with no component, kept in the order they were started; the Bluetooth tests check
     * the action of the first one and count them all.
     */
    private final List<Intent> phoneScreens = new ArrayList<>();
    /**
     * Stays null until open() or a test creates it; tearDown only stops it when it was created.
     */
    private DeviceStandIn device;

    @After
    public void tearDown() {
        // The driver is shut down before the device is stopped; the device may still be null if a
        // test failed before open() ran.
        driver.shutdown();
        if (device != null) device.stop();
    }

    /** Connects to a fresh stand-in device and opens a source from the main screen's menu. */
    private <T extends Activity> T open(int entry, Class<T> screen) throws Exception {
        // A test that must configure the device before it starts builds it first, for example with
        // setAuxInputs; open() then reuses that instance instead of making a new one.
        if (device == null) {
            device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", 20200717);
            device.start();
        }
        // commit() writes the flag synchronously, so it is already stored when the main screen
        // starts and reads it.
        driver.app.getSharedPreferences("rank", 0).edit().putBoolean("ranked", true).commit();    // no rating prompt
        MainActivity main = driver.toMain();
        assertNotNull(main);
        View source = main.findViewById(entry);
        // The entry has to be both visible and carry a click listener; clicking earlier would do
        // nothing. The wait allows 15 s because the main screen first has to reach the device.
        assertTrue(driver.runUntil(() -> source.getVisibility() == View.VISIBLE && source.hasOnClickListeners(), 15000));
        source.performClick();
        // Waits up to 5 s for a screen of the requested class to be the one the click opened.
        return driver.runUntil(screen, 5000);
    }

    /**
     * driver.runUntil for screens that open the phone's own Bluetooth settings: those are not the
     * app's, so they are taken off the queue (and kept) before the driver opens the app's screens.
     */
    private boolean runWithPhoneScreens(BooleanSupplier condition, long ms) throws InterruptedException {
        // Each pass advances the main looper by 100 ms, so ms is a budget of simulated time; for
        // example, 6000 gives 60 passes. The short real sleep gives other threads time to run
        // between passes.
        for (long t = 0; t < ms; t += 100) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            // The queue is peeked before anything is taken, so an intent for one of the app's own
            // screens (it has a component) stays queued for driver.follow(). Only implicit intents
            // such as the Bluetooth settings action are removed and kept.
            while ((next = shadowOf(driver.app).peekNextStartedActivity()) != null && next.getComponent() == null) {
                phoneScreens.add(shadowOf(driver.app).getNextStartedActivity());
            }
            driver.follow();
        }
        // One last check after the loop, so a condition that became true on the final step still
        // counts.
        return condition.getAsBoolean();
    }

    private static void tap(View v) {
        // The events go through dispatchTouchEvent, so a touch listener on the view sees them,
        // which performClick would bypass. Both events use time zero, so the press has no length.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A long press: down, held past the long-press time, then up. */
    private void hold(View v, long ms) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Time advances while the button is held down; the up event is stamped ms later, so the
        // view sees a press ms long.
        driver.run(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A drag of the volume bar to the given position. */
    private static void drag(SeekBar bar, int to) {
        // The start and stop callbacks around setProgress follow the order of a real drag, so a
        // listener that acts when tracking stops sees the final position.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onStopTrackingTouch(bar);
    }

    private static int image(View v) {
        // The resource id the drawable was loaded from, so tests compare icons by their R.drawable
        // ids rather than by bitmaps.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int seconds(String hms) {
        // Expects exactly "h:m:s"; for example, "00:02:30" gives 0 + 2*60 + 30 = 150. A string
        // with fewer fields throws ArrayIndexOutOfBoundsException.
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    private static void back(Activity a) {
        // Only a key-down event is sent, with no key-up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void auxInSwitchesShowsTheVolumeRecordsAndGoesBack() throws Exception {
        AuxInActivity aux = open(R.id.tv_AI, AuxInActivity.class);
        assertNotNull(aux);
        View shown = aux.findViewById(R.id.ll_aux);
        SeekBar volume = aux.findViewById(R.id.sb);
        // The screen counts as loaded once the AUX panel is visible and the volume bar matches the
        // device's volume.
        assertTrue(driver.runUntil(() -> shown.getVisibility() == View.VISIBLE && volume.getProgress() == device.volume(), 5000));
        assertEquals("47", device.currentMenu());
        assertEquals("AUX", device.playingName());
        assertEquals("AUX", text(aux, R.id.tv_aux));

        drag(volume, 9);
        assertTrue(driver.runUntil(() -> device.volume() == 9, 5000));
        // Lets 1.5 s of simulated time pass between successive controls, as the other tests do
        // before sending a new command.
        driver.run(1500);
        tap(aux.findViewById(R.id.ib_volume));
        assertTrue(driver.runUntil(() -> device.mute() && aux.findViewById(R.id.ib_mute).getVisibility() == View.VISIBLE, 5000));

        View record = aux.findViewById(R.id.fab_rec);
        assertEquals(View.VISIBLE, record.getVisibility());
        driver.run(1500);
        tap(record);
        assertTrue(driver.runUntil(() -> device.recordState() == 1, 5000));
        // While recording, the button must show the disabled-looking image and still be enabled,
        // so that a second tap can stop the recording.
        assertTrue("the record button blinks while recording", driver.runUntil(() -> image(record) == R.drawable.btn_rec_dis && record.isEnabled(), 6000));
        driver.run(1500);
        tap(record);
        assertTrue(driver.runUntil(() -> device.recordState() == 0, 10000));

        back(aux);
        assertNotNull(driver.runUntil(MainActivity.class, 5000));
        // Going back must return the device to the menu it reports while the main screen is open.
        assertEquals("1", device.currentMenu());
    }

    @Test
    public void auxInOffersTheInputsOfTheDevicesAuxMenu() throws Exception {
        // Built here so the three inputs are set before start(); open() then finds a device and
        // does not replace it.
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", 20200717);
        device.setAuxInputs("AUX 1", "AUX 2", "Optical");
        device.start();
        AuxInActivity aux = open(R.id.tv_AI, AuxInActivity.class);
        RadioGroup inputs = aux.findViewById(R.id.rg);
        // With several inputs the screen shows the input chooser, one radio button per input,
        // instead of the AUX panel.
        assertTrue(driver.runUntil(() -> aux.findViewById(R.id.ll_aux_menu).getVisibility() == View.VISIBLE && inputs.getChildCount() == 3, 5000));
        assertEquals(View.GONE, aux.findViewById(R.id.ll_aux).getVisibility());
        RadioButton first = (RadioButton) inputs.getChildAt(0);
        assertEquals("AUX 1", first.getText().toString());
        assertTrue("the input the device plays is marked", first.isChecked());

        // Picks the third input, "Optical", and confirms it with tv_ok; the device then plays that
        // input and the label shows its name.
        inputs.getChildAt(2).performClick();
        aux.findViewById(R.id.tv_ok).performClick();
        assertTrue(driver.runUntil(() -> aux.findViewById(R.id.ll_aux).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Optical", device.playingName());
        assertEquals("Optical", text(aux, R.id.tv_aux));

        // The settings icon reopens the chooser, and the input chosen earlier comes back checked.
        View setting = aux.findViewById(R.id.iv_setting);
        assertEquals(View.VISIBLE, setting.getVisibility());
        setting.performClick();
        assertTrue(driver.runUntil(() -> aux.findViewById(R.id.ll_aux_menu).getVisibility() == View.VISIBLE && inputs.getChildCount() == 3, 5000));
        assertTrue(((RadioButton) inputs.getChildAt(2)).isChecked());
    }

    @Test
    public void bluetoothShowsItsStatePairsAndControlsThePhone() throws Exception {
        BluetoothActivity bt = open(R.id.tv_BT, BluetoothActivity.class);
        assertNotNull(bt);
        View state = bt.findViewById(R.id.iv_bt_stu);
        View play = bt.findViewById(R.id.iv_play_pause);
        // entering starts pairing: the device is found in the phone's Bluetooth settings
        assertTrue(runWithPhoneScreens(() -> image(state) == R.drawable.img_bt_matching, 6000));
        assertFalse(play.isEnabled());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, phoneScreens.get(0).getAction());
        assertEquals("Please choose Living Room in the phone's Bluetooth list", ShadowToast.getTextOfLatestToast());
        // Pairing is allowed up to 40 s before the matched icon appears and play is enabled.
        assertTrue(runWithPhoneScreens(() -> image(state) == R.drawable.img_bt_matched && play.isEnabled(), 40000));

        play.performClick();
        assertTrue(runWithPhoneScreens(() -> image(state) == R.drawable.img_bt_playing, 6000));
        assertEquals(4, device.btStatus());
        bt.findViewById(R.id.iv_next).performClick();
        assertTrue(runWithPhoneScreens(() -> device.btTrack() == 2, 5000));
        // A condition that is never true just lets 1.5 s pass, while phone screens are still
        // collected.
        runWithPhoneScreens(() -> false, 1500);
        bt.findViewById(R.id.iv_prev).performClick();
        assertTrue(runWithPhoneScreens(() -> device.btTrack() == 1, 5000));

        runWithPhoneScreens(() -> false, 1500);
        drag(bt.findViewById(R.id.sb), 11);
        assertTrue(runWithPhoneScreens(() -> device.volume() == 11, 5000));
        runWithPhoneScreens(() -> false, 1500);
        tap(bt.findViewById(R.id.ib_volume));
        assertTrue(runWithPhoneScreens(() -> device.mute() && bt.findViewById(R.id.ib_mute).getVisibility() == View.VISIBLE, 5000));

        runWithPhoneScreens(() -> false, 1500);
        bt.findViewById(R.id.iv_pairing).performClick();
        assertTrue(runWithPhoneScreens(() -> device.btStatus() == 2 && image(state) == R.drawable.img_bt_matching, 6000));
        // Two phone screens in total: one from entering the screen and one from the pairing
        // button.
        assertEquals(2, phoneScreens.size());
    }

    @Test
    public void aRefusedPairingLeavesBluetoothAndTheAppConnectsAgain() throws Exception {
        BluetoothActivity bt = open(R.id.tv_BT, BluetoothActivity.class);
        View state = bt.findViewById(R.id.iv_bt_stu);
        assertTrue(runWithPhoneScreens(() -> image(state) == R.drawable.img_bt_matched, 40000));
        // The /init requests counted so far, so that a reconnect later shows as exactly one more.
        int inits = (int) device.requests().stream().filter("/init"::equals).count();

        // After the device restarts, the pairing request must close the Bluetooth screen and bring
        // back the main screen. Reaching the main screen must cost exactly one new /init.
        device.restart();
        bt.findViewById(R.id.iv_pairing).performClick();
        assertTrue(runWithPhoneScreens(() -> bt.isFinishing(), 8000));
        assertTrue(runWithPhoneScreens(() -> driver.current instanceof MainActivity, 40000));
        assertEquals(inits + 1, device.requests().stream().filter("/init"::equals).count());
    }

    @Test
    public void uartCdPlaysAndShowsTrackTimeAndState() throws Exception {
        UartCDActivity cd = open(R.id.tv_CD, UartCDActivity.class);
        assertNotNull(cd);
        assertTrue(driver.runUntil(() -> text(cd, R.id.mt_cd).equals("Track 1") && text(cd, R.id.tv_stu).equals("Playing"), 6000));
        assertEquals("171", device.currentMenu());
        assertEquals("00:02:30", text(cd, R.id.tv_duration));
        // The elapsed time cannot exceed the 150 s of the "00:02:30" duration shown just above.
        assertTrue(seconds(text(cd, R.id.tv_time_play)) <= 150);

        // The screen must have started UartCDService, whose foreground notification is titled "CD
        // Player".
        UartCDService service = (UartCDService) driver.service(UartCDService.class);
        assertNotNull("the screen starts the service that polls /playinfo", service);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertNotNull(playing);
        assertEquals("CD Player", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        cd.findViewById(R.id.iv_next).performClick();
        assertTrue(driver.runUntil(() -> text(cd, R.id.mt_cd).equals("Track 2") && text(cd, R.id.tv_duration).equals("00:02:40"), 5000));
        cd.findViewById(R.id.iv_prev).performClick();
        assertTrue(driver.runUntil(() -> text(cd, R.id.mt_cd).equals("Track 1"), 5000));
        assertEquals("Track 1", device.playingName());

        cd.findViewById(R.id.iv_pause).performClick();
        assertTrue(driver.runUntil(() -> text(cd, R.id.tv_stu).equals("Pause") && cd.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE, 5000));
        assertEquals("9", device.sid());
        cd.findViewById(R.id.iv_play).performClick();
        assertTrue(driver.runUntil(() -> text(cd, R.id.tv_stu).equals("Playing") && cd.findViewById(R.id.iv_pause).getVisibility() == View.VISIBLE, 5000));

        drag(cd.findViewById(R.id.sb), 7);
        assertTrue(driver.runUntil(() -> device.volume() == 7, 5000));
        driver.run(1500);
        tap(cd.findViewById(R.id.ib_volume));
        assertTrue(driver.runUntil(() -> device.mute() && cd.findViewById(R.id.ib_mute).getVisibility() == View.VISIBLE, 5000));

        driver.run(1500);
        // Eject is reached through the options menu, not through a view in the layout.
        shadowOf(cd).clickMenuItem(R.id.action_eject);
        assertTrue(driver.runUntil(() -> text(cd, R.id.tv_stu).equals("Stop Playing"), 5000));
        assertEquals("7", device.sid());
    }

    @Test
    public void uartCdPlayModesFoldersAndSeekingSendTheirCommands() throws Exception {
        UartCDActivity cd = open(R.id.tv_CD, UartCDActivity.class);
        View folders = cd.findViewById(R.id.ll_folder);
        assertTrue("a data disc shows its folder buttons", driver.runUntil(() -> folders.getVisibility() == View.VISIBLE, 6000));

        View mode = cd.findViewById(R.id.ib_play_mode);
        // Icons in the order they appear as the button is clicked from the starting mode.
        int[] icons = {R.drawable.ic_pm_all, R.drawable.ic_pm_one, R.drawable.ic_pm_shuffle, R.drawable.ic_pm_default};
        for (int i = 0; i < icons.length; i++) {
            // Click i+1 must set the device's mode to (i+1)%4: the clicks give 1, 2, 3 and then 0,
            // back to the starting mode shown by ic_pm_default.
            int expected = (i + 1) % 4;
            mode.performClick();
            assertEquals(icons[i], image(mode));
            assertTrue(driver.runUntil(() -> device.cdPlayMode() == expected, 5000));
            driver.run(1500);
        }

        // On this disc the next folder starts at track 4, and the previous folder returns to track
        // 1.
        cd.findViewById(R.id.iv_folder_next).performClick();
        assertTrue(driver.runUntil(() -> text(cd, R.id.mt_cd).equals("Track 4"), 5000));
        cd.findViewById(R.id.iv_folder_prev).performClick();
        assertTrue(driver.runUntil(() -> text(cd, R.id.mt_cd).equals("Track 1"), 5000));

        driver.run(1500);
        int before = seconds(text(cd, R.id.tv_time_play));
        // PlayOP requests counted before the hold, so the check can measure what the hold adds.
        long ops = device.requests().stream().filter("/UARTCD_PlayOP"::equals).count();
        hold(cd.findViewById(R.id.iv_forward), 2500);
        assertTrue("holding fast forward seeks", driver.runUntil(() -> seconds(text(cd, R.id.tv_time_play)) <= before - 10, 5000));
        // The hold must add exactly two /UARTCD_PlayOP requests to the count taken before the
        // press.
        assertTrue("releasing stops the seek", driver.runUntil(() -> device.requests().stream().filter("/UARTCD_PlayOP"::equals).count() == ops + 2, 5000));
        int forwarded = seconds(text(cd, R.id.tv_time_play));
        driver.run(1500);
        hold(cd.findViewById(R.id.iv_rewind), 2500);
        assertTrue(driver.runUntil(() -> seconds(text(cd, R.id.tv_time_play)) >= forwarded + 8, 5000));

        // After a restart, the next command must close the CD screen, and the main screen must
        // return within 40 s.
        device.restart();
        driver.run(1500);
        cd.findViewById(R.id.iv_next).performClick();
        assertTrue("a refused command leaves the CD player", driver.runUntil(() -> cd.isFinishing(), 8000));
        assertNotNull(driver.runUntil(MainActivity.class, 40000));
    }

    @Test
    public void backOnAUartCdDataDiscLeadsToItsFolderList() throws Exception {
        UartCDActivity cd = open(R.id.tv_CD, UartCDActivity.class);
        View folders = cd.findViewById(R.id.ll_folder);
        assertTrue("a data disc shows its folder buttons", driver.runUntil(() -> folders.getVisibility() == View.VISIBLE, 6000));
        back(cd);
        // On a data disc, back must open the folder list rather than the main screen.
        assertNotNull("the disc's folder list, not the main screen", driver.runUntil(ListActivity.class, 10000));
    }

    @Test
    public void vinylRecordingStartsStopsAndShowsItsState() throws Exception {
        VinylRecordActivity vinyl = open(R.id.tv_VR, VinylRecordActivity.class);
        assertNotNull(vinyl);
        View record = vinyl.findViewById(R.id.fab_rec);
        SeekBar volume = vinyl.findViewById(R.id.sb);
        // The screen counts as loaded once the loading view is gone and the volume bar matches the
        // device.
        assertTrue(driver.runUntil(() -> vinyl.findViewById(R.id.ll_load).getVisibility() == View.GONE && volume.getProgress() == device.volume(), 5000));
        assertEquals("181", device.currentMenu());
        assertEquals(R.drawable.btn_rec, image(record));

        tap(record);
        assertTrue(driver.runUntil(() -> device.recordState() == 1, 5000));
        assertTrue("the record button blinks while recording", driver.runUntil(() -> image(record) == R.drawable.btn_rec_dis, 5000));
        tap(record);
        assertTrue(driver.runUntil(() -> device.recordState() == 0, 5000));

        // With storage turned off, a start attempt must end in record state 2, and the button must
        // show the failure image.
        device.setRecordStorage(false);
        driver.run(3000);
        tap(record);
        assertTrue("after a stop the button starts again, and a failed start shows", driver.runUntil(() -> device.recordState() == 2
                && image(record) == R.drawable.btn_rec_fail, 6000));
        // With storage back on, the very next tap must start recording again, so a failed start
        // does not block a retry.
        device.setRecordStorage(true);
        tap(record);
        assertTrue(driver.runUntil(() -> device.recordState() == 1 && image(record) == R.drawable.btn_rec_dis, 6000));
        tap(record);
        assertTrue(driver.runUntil(() -> device.recordState() == 0, 5000));

        drag(volume, 12);
        assertTrue(driver.runUntil(() -> device.volume() == 12, 5000));
        driver.run(1500);
        tap(vinyl.findViewById(R.id.ib_volume));
        assertTrue(driver.runUntil(() -> device.mute() && vinyl.findViewById(R.id.ib_mute).getVisibility() == View.VISIBLE, 5000));

        driver.run(1500);
        back(vinyl);
        assertNotNull(driver.runUntil(MainActivity.class, 5000));
        assertEquals("1", device.currentMenu());
    }
}

/*
 * Drives the intercom, voice message, remote control and Spotify screens end to end under
 * Robolectric with PhoneDriver, against one or two DeviceStandIn instances that each test starts
 * itself. Recording reads from Voice, a ShadowAudioRecord source with a known sine wave. The WAV
 * the device receives is parsed and checked sample by sample against that wave. PIN and
 * device-choice flows go through the dialogs the app shows, and intents sent outside the app are
 * read back with driver.takeOutside. tearDown stops only the devices a test created and clears the
 * audio source.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

/** Intercom, the remote keys and the Spotify screen, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class IntercomRemoteTest {

    /**
     * JUnit builds a new instance per test, so each test launches a fresh app.
     */
    private final PhoneDriver driver = new PhoneDriver();
    private DeviceStandIn first;
    private DeviceStandIn second;

    @After
    public void tearDown() {
        driver.shutdown();
        // The fields are null in tests that never create them or that null them after stopping a
        // device, hence the checks.
        if (first != null) first.stop();
        if (second != null) second.stop();
        // Removes the Voice source that intercom installed, so a later test's recorder does not
        // read it.
        ShadowAudioRecord.clearSource();
    }

    private MainActivity toMain() {
        MainActivity main = driver.toMain();
        assertNotNull("the main screen", main);
        return main;
    }

    /** With two devices found, the user picks the named one from the device list. */
    private MainActivity toMainWith(String name) {
        // The device list is only passed through when two devices answer. The row whose name
        // matches is chosen, and any other name falls to row 1.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        driver.launch();
        DeviceActivity devices = driver.runUntil(DeviceActivity.class, 15000);
        android.widget.ListView list = devices.findViewById(R.id.lv);
        // Both devices must be listed before picking, or index 0 or 1 could point at the wrong
        // one.
        assertTrue(driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
        shadowOf(list).performItemClick(((Map<?, ?>) list.getAdapter().getItem(0)).get("name").equals(name) ? 0 : 1);
        return driver.runUntil(MainActivity.class, 15000);
    }

    /** The voice the phone's microphone hears: a 440 Hz tone, given no faster than it is spoken. */
    private static final class Voice implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts samples across all reads, so consecutive reads continue one unbroken wave from
         * sample 0.
         */
        private long n;

        /**
         * Gives a 440 Hz wave with amplitude 8000 at a 22050 Hz rate. For example, n = 0 gives 0,
         * and n = 12 gives 8000 × sin(1.505), about 7983, near the peak.
         */
        static short sample(long n) {
            return (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 22050.0));
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Rounds size down to an even number so every sample gets both of its bytes; for
            // example, 4097 becomes 4096.
            int len = size & ~1;
            for (int i = 0; i < len; i += 2, n++) {
                short v = sample(n);
                // Written little-endian: the low byte first, then the high byte.
                data[offset + i] = (byte) v;
                data[offset + i + 1] = (byte) (v >> 8);
            }
            try {
                // Sleeps as long as the bytes take to play, at two bytes per sample and 22050
                // samples per second. For example, 4096 bytes are 2048 samples, which gives 92 ms.
                // The minimum of 1 ms still applies to a tiny read.
                Thread.sleep(Math.max(1, len * 1000L / 44100));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the reading thread can still see it.
                Thread.currentThread().interrupt();
            }
            return len;
        }
    }

    /** Opens the intercom from the main screen's options menu; the user answers its permission request. */
    private BroadcastActivity intercom(MainActivity main, int item, boolean allow) {
        // The menu item chooses the mode, intercom or voice message. Opening the screen must first
        // send a permission request intent out of the app.
        shadowOf(main).clickMenuItem(item);
        BroadcastActivity screen = driver.runUntil(BroadcastActivity.class, 5000);
        assertNotNull(screen);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", driver.takeOutside().getAction());
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Both permissions are asked for together, in this order.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO), List.of(asked));
        if (allow) shadowOf(driver.app).grantPermissions(asked);
        // The result is delivered by hand, with 0 meaning granted and -1 meaning denied for each
        // permission, in the order asked.
        screen.onRequestPermissionsResult(291, asked, allow ? new int[] {0, 0} : new int[] {-1, -1});
        Voice voice = new Voice();
        // Every AudioRecord created from now on reads this same Voice, whose position carries
        // across recorders.
        ShadowAudioRecord.setSourceProvider(record -> voice);
        return screen;
    }

    /** Holds the intercom button for about the given seconds, then lets it go. */
    private void hold(BroadcastActivity screen, int seconds) {
        // The long click starts the press. The driver then advances seconds × 1000 − 400 ms (2600
        // ms for 3) before the up event ends it.
        View button = screen.findViewById(R.id.ib_intercom);
        button.performLongClick();
        driver.run(seconds * 1000L - 400);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String status(BroadcastActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_intercom)).getText().toString();
    }

    /** The PCM samples of a 22050 Hz mono 16-bit WAV file. */
    private static short[] samples(byte[] wav) {
        // Checks header fields at their standard WAV offsets: the RIFF tag, the sample rate at 24
        // (its three low bytes are enough for 22050), the channel count at 22 and the bits per
        // sample at 34.
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(22050, (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16);
        assertEquals(1, wav[22]);
        assertEquals(16, wav[34]);
        // Samples start after the 44-byte header. Each is read little-endian with the high byte
        // keeping its sign, so bytes 0x00 0x80 give -32768.
        short[] pcm = new short[(wav.length - 44) / 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((wav[44 + 2 * i] & 0xff) | wav[45 + 2 * i] << 8);
        return pcm;
    }

    @Test
    public void anIntercomMessageIsRecordedSentAndFollowedUntilItEnds() throws Exception {
        // The screen starts with the Intercom status. A three-second hold leaves it at Sending the
        // message…, with the button background back to btn_intercom.
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        BroadcastActivity screen = intercom(toMain(), R.id.action_mic, true);
        assertEquals("Intercom", status(screen));

        hold(screen, 3);
        assertEquals("Sending the message…", status(screen));
        assertEquals("the button shows idle again once let go", R.drawable.btn_intercom,
                shadowOf(screen.findViewById(R.id.ib_intercom).getBackground()).getCreatedFromResId());
        // The device then plays the clip as Intercom and the status shows Broadcast. The main
        // screen returns once the clip has played, with /playinfo polled.
        assertTrue(driver.runUntil(() -> status(screen).equals("Broadcast"), 10000));
        assertEquals("Intercom", first.playingName());
        assertNotNull("the main screen follows when the message has played", driver.runUntil(MainActivity.class, 20000));
        assertTrue(first.requests().contains("/playinfo"));

        // The clip ends with one second of silence, 22050 samples, and everything before that is
        // recorded voice. It is checked against Voice.sample at every 97th index from 0, so the
        // recording must begin with the first sample read.
        short[] heard = samples(first.clip());
        int spoken = heard.length - 22050;
        assertTrue("some of the three seconds were heard: " + spoken, spoken > 1000);
        for (int i = 0; i < spoken; i += 97) assertEquals(Voice.sample(i), heard[i]);
        for (int i = spoken; i < heard.length; i++) assertEquals("a second of silence ends it", 0, heard[i]);
    }


    /**
     * Started before the app launches, so the connect step finds the device.
     */
    private DeviceStandIn device(String ip, String name, String mac) throws Exception {
        DeviceStandIn d = new DeviceStandIn(ip, name, mac, 20200717);
        d.start();
        return d;
    }

    @Test
    public void aVoiceMessageIsSentForTheDeviceToKeep() throws Exception {
        // The record item gives a voice message. The device keeps one message, plays it as
        // Message, and the clip is longer than the one second of silence alone.
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        BroadcastActivity screen = intercom(toMain(), R.id.action_record, true);
        assertEquals("Voice message", status(screen));

        hold(screen, 3);
        assertEquals("Sending the message…", status(screen));
        assertNotNull(driver.runUntil(MainActivity.class, 20000));
        assertEquals(1, first.keptMessages());
        assertEquals("Message", first.playingName());
        assertTrue(samples(first.clip()).length > 22050);
    }

    @Test
    public void theIntercomReachesTheChosenRoomsAndSwitchesTheDevice() throws Exception {
        // With two devices, the intercom menu shows the multi-room and swap items. The room dialog
        // names the current device and lists All plus Kitchen.
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        second = device("127.0.0.2", "Kitchen", "00:11:22:33:44:02");
        BroadcastActivity screen = intercom(toMainWith("Living Room"), R.id.action_mic, true);
        android.view.Menu menu = ((Toolbar) screen.findViewById(R.id.tb)).getMenu();
        assertTrue(menu.findItem(R.id.action_multi).isVisible() && menu.findItem(R.id.action_swap).isVisible());

        shadowOf(screen).clickMenuItem(R.id.action_multi);
        AlertDialog rooms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Living Room", ((TextView) rooms.findViewById(R.id.tv_curr_device)).getText().toString());
        assertEquals(List.of("All", "Kitchen"), List.of(rooms.getListView().getAdapter().getItem(0), rooms.getListView().getAdapter().getItem(1)));
        // Checking Kitchen, the only other room, checks All as well. Idling the main looper lets
        // the dialog's main-thread work finish before the hold.
        shadowOf(rooms.getListView()).performItemClick(1);
        assertTrue("the only other room checks All too", rooms.getListView().isItemChecked(0));
        rooms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        hold(screen, 3);
        // The chosen room plays Broadcast while the current one plays Intercom, and both clips are
        // byte-identical.
        assertTrue(driver.runUntil(() -> "Broadcast".equals(second.playingName()), 10000));
        assertNotNull(driver.runUntil(MainActivity.class, 20000));
        assertEquals("Intercom", first.playingName());
        assertTrue("the other room got the same message", Arrays.equals(first.clip(), second.clip()));

        // Swap lists the devices by name with the current one checked. Choosing Kitchen must send
        // it both /init and /stop, while Living Room keeps its single /init.
        shadowOf(driver.current).clickMenuItem(R.id.action_mic);
        BroadcastActivity again = driver.runUntil(BroadcastActivity.class, 5000);
        shadowOf(again).clickMenuItem(R.id.action_swap);
        Dialog choice = ShadowDialog.getLatestDialog();
        RadioGroup group = choice.findViewById(R.id.rg);
        RadioButton kitchen = (RadioButton) group.getChildAt(0), livingRoom = (RadioButton) group.getChildAt(1);
        assertEquals("devices by name", List.of("Kitchen", "Living Room"), List.of(kitchen.getText().toString(), livingRoom.getText().toString()));
        assertTrue("the current device is checked", livingRoom.isChecked());
        kitchen.performClick();
        choice.findViewById(R.id.tv_ok).performClick();
        assertTrue(driver.runUntil(() -> second.requests().contains("/init"), 10000));
        assertTrue("the chosen room is stopped on leaving the device", second.requests().contains("/stop"));
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        assertEquals(1, first.requests().stream().filter("/init"::equals).count());
    }

    @Test
    public void withoutTheMicrophoneOrWithAShortPressNothingIsSentAndALostDeviceEndsTheIntercom() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        // With permissions denied, a tap shows an alert naming the microphone. Its positive button
        // opens the app's details settings.
        BroadcastActivity screen = intercom(toMain(), R.id.action_mic, false);
        screen.findViewById(R.id.ib_intercom).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("No permission : Microphone"));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = driver.takeOutside();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.welrirel.smartcontrol", settings.getDataString());

        // After granting, a one-second hold, being under two seconds, keeps the hint as the
        // status, and no /LocalPlay reaches the device within 2000 ms.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.ib_intercom).performClick();
        hold(screen, 1);
        assertEquals("a press under two seconds is no message", "Hold the button to record, release it to send", status(screen));
        driver.run(2000);
        assertTrue(!first.requests().contains("/LocalPlay"));

        // The field is nulled so tearDown skips the stopped device. The next hold cannot reach the
        // device, and the app returns to LaunchActivity.
        first.stop();
        first = null;
        hold(screen, 3);
        assertNotNull("without the device the app starts over", driver.runUntil(LaunchActivity.class, 20000));
    }

    /** Presses a key (long or short), waits until the device has it, and lets the screen take the next key. */
    private void press(int id, boolean longPress) {
        // Counts the keys the device has had, waits for at least one more, then runs 700 ms so the
        // screen will accept the following press.
        int before = first.keys().size();
        View key = driver.current.findViewById(id);
        if (longPress) key.performLongClick(); else key.performClick();
        assertTrue(driver.runUntil(() -> first.keys().size() > before, 5000));
        driver.run(700);
    }

    @Test
    public void remoteKeysSendTheirCodesAndTheDeviceActsOnThem() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        MainActivity main = toMain();
        shadowOf(main).clickMenuItem(R.id.action_rc);
        RemoteControlActivity remote = driver.runUntil(RemoteControlActivity.class, 5000);
        assertNotNull(remote);
        int volume = first.volume();

        // Each row holds a view id, the code for a short press and the code for a long press. The
        // codes are compared as they stand with the last two the device received.
        int[][] keys = {{R.id.btn_rc_vol_up, 9, 59}, {R.id.btn_rc_vol_down, 10, 60}, {R.id.btn_rc_mute, 8, 58},
                {R.id.btn_rc_up, 2, 52}, {R.id.btn_rc_down, 3, 53}, {R.id.btn_rc_prev, 4, 54}, {R.id.btn_rc_next, 5, 55},
                {R.id.btn_rc_ok, 6, 56}, {R.id.btn_rc_home, 1, 51}, {R.id.btn_rc_preset, 15, 65}, {R.id.btn_rc_sleep, 12, 62},
                {R.id.btn_rc_alarm, 11, 61}, {R.id.btn_rc_dimmer, 14, 64}, {R.id.btn_rc_backward, 32, 128},
                {R.id.btn_rc_play_pause, 29, 125}, {R.id.btn_rc_forward, 31, 127}, {R.id.text_mode, 28, 124},
                {R.id.text_key, 168, 169}, {R.id.tv_rc1, 115, 125}, {R.id.tv_rc2, 116, 126}, {R.id.tv_rc3, 117, 127},
                {R.id.tv_rc4, 118, 128}, {R.id.tv_rc5, 119, 129}};
        for (int[] key : keys) {
            press(key[0], false);
            press(key[0], true);
            List<Integer> got = first.keys();
            assertEquals(List.of(key[1], key[2]), got.subList(got.size() - 2, got.size()));
        }
        // Each volume key is pressed once short and once long, so two vol+ and two vol- leave the
        // volume where it started. Mute is toggled twice, so it ends off.
        assertEquals("vol+ twice, vol- twice", volume, first.volume());
        assertTrue("mute pressed twice leaves it off", !first.mute());

        // btn_rc_sb shows a Quit toast and ends the session: /exit reaches the device and the
        // remote finishes.
        press(R.id.btn_rc_sb, false);
        assertEquals("Quit", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.runUntil(() -> first.requests().contains("/exit") && remote.isFinishing(), 5000));
    }

    /** The PIN dialog a device with a PIN asks for on connecting, answered. */
    private MainActivity toMainWithPin(String pin) {
        // Waits up to 30 s for a showing dialog that holds edit_pin, enters the PIN into it, then
        // confirms.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        driver.launch();
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit_pin) != null, 30000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_pin)).setText(pin);
        dialog.findViewById(R.id.tv_ok).performClick();
        return driver.runUntil(MainActivity.class, 10000);
    }

    @Test
    public void theRemoteShowsTheDevicesKeysAndBackReconnectsAndKeepsAChangedPin() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        first.setPin("1234");
        shadowOf(toMainWithPin("1234")).clickMenuItem(R.id.action_rc);
        RemoteControlActivity remote = driver.runUntil(RemoteControlActivity.class, 5000);
        // This device gets the KEY key row on the remote but no EQ row.
        assertEquals("the device has the KEY key", View.VISIBLE, remote.findViewById(R.id.linear_key).getVisibility());
        assertEquals("but no EQ", View.GONE, remote.findViewById(R.id.ll_eq).getVisibility());

        // With the device stopped, back tries to reconnect: the notice_recon toast shows and the
        // remote stays in front.
        first.stop();
        remote.findViewById(R.id.iv_back).performClick();
        String reconnecting = remote.getString(R.string.notice_recon);
        assertTrue(driver.runUntil(() -> reconnecting.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(driver.current == remote);

        // the device comes back with a new PIN: the saved one is refused, the new one asked for and kept
        first = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", 20200717);
        // The device comes back with the same name and MAC but another PIN. The saved 1234 is
        // refused, the PIN dialog appears again, and 5678 replaces the saved PIN.
        first.setPin("5678");
        first.start();
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit_pin) != null, 15000));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_pin)).setText("5678");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertNotNull("back at the main screen once the device takes the PIN", driver.runUntil(MainActivity.class, 15000));
        assertEquals("5678", driver.app.getSharedPreferences("PIN", Context.MODE_PRIVATE).getString("00:11:22:33:44:01", ""));
    }

    /**
     * Opens the Spotify screen with the intent the main screen's Spotify entry makes. (That entry shows
     * once the main screen lists the device's sources; meanwhile the main screen stays open beneath.)
     */
    private SpotifyFlowActivity spotify(MainActivity main) {
        // Starts SpotifyFlowActivity directly from main, so the test does not wait for the Spotify
        // entry to appear.
        main.startActivity(new Intent(main, SpotifyFlowActivity.class));
        SpotifyFlowActivity screen = driver.runUntil(SpotifyFlowActivity.class, 5000);
        assertNotNull(screen);
        return screen;
    }

    @Test
    public void theSpotifyScreenOpensSpotifyAndBackReconnects() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        // Installing the package and its main activity lets the launch intent resolve. The screen
        // then offers OPEN SPOTIFY and titles the notification Spotify.
        PackageInfo spotifyApp = new PackageInfo();
        spotifyApp.packageName = "com.spotify.music";
        shadowOf(driver.app.getPackageManager()).installPackage(spotifyApp);
        shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
        SpotifyFlowActivity screen = spotify(toMain());
        TextView open = screen.findViewById(R.id.tv_open);
        assertEquals("OPEN SPOTIFY", open.getText().toString());
        assertEquals("the notification names what runs", "Spotify", driver.notificationTitle());

        open.performClick();
        Intent spotify = driver.takeOutside();
        assertEquals(Intent.ACTION_MAIN, spotify.getAction());
        assertEquals(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"), spotify.getComponent());

        // The /init count taken before back is the baseline, since returning must connect again
        // and add at least one more.
        int inits = (int) first.requests().stream().filter("/init"::equals).count();
        screen.findViewById(R.id.tv_spotify_back).performClick();
        assertNotNull(driver.runUntil(MainActivity.class, 60000));
        // a reply slower than the screen's polls sends it through the launch screen, which connects again too
        assertTrue(first.requests().stream().filter("/init"::equals).count() > inits);
    }

    @Test
    public void withoutSpotifyItsStorePageOpensAndALostDeviceSendsTheAppBackToItsStart() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        // With checkActivities on, starting an intent that no activity resolves throws, so each
        // VIEW page gets a viewer registered for its scheme.
        shadowOf(driver.app).checkActivities(true);
        for (String page : new String[] {"market://details?id=com.spotify.music", "https://www.spotify.com/connect/"}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(android.net.Uri.parse(page).getScheme());
            ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer." + android.net.Uri.parse(page).getScheme());
            shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
        // Without the Spotify package, the button reads GET SPOTIFY and opens the store page, and
        // tv_more opens the connect page.
        SpotifyFlowActivity screen = spotify(toMain());
        TextView open = screen.findViewById(R.id.tv_open);
        assertEquals("GET SPOTIFY", open.getText().toString());
        open.performClick();
        assertEquals("market://details?id=com.spotify.music", driver.takeOutside().getDataString());
        screen.findViewById(R.id.tv_more).performClick();
        assertEquals("https://www.spotify.com/connect/", driver.takeOutside().getDataString());

        // With the device gone, back sends the app to LaunchActivity with the notice_recon toast.
        first.stop();
        first = null;
        screen.findViewById(R.id.tv_spotify_back).performClick();
        assertNotNull(driver.runUntil(LaunchActivity.class, 15000));
        assertEquals(screen.getString(R.string.notice_recon), ShadowToast.getTextOfLatestToast());
    }
}

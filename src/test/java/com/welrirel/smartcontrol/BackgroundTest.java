package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.DeviceStandIn;

/** Playing in the background, the notifications and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Ids under which the app schedules its jobs; AppDriver keys the jobs it starts by JobInfo id,
     * so driver.job finds a job only if these match the ids the app passes to the scheduler.
     */
    private static final int BACKGROUND_JOB = 3388200;
    private static final int USB_JOB = 3388300;
    /**
     * JUnit makes a new test instance per test method, so each test gets its own driver, whose
     * constructor resets AppState and reports Wi-Fi as connected.
     */
    private final AppDriver driver = new AppDriver();
    private DeviceStandIn device, kitchen, study;

    @Before
    public void setUp() throws Exception {
        // The application's own list of open screens outlives a test, as it would a process, so it
        // is emptied before each one.
        AllApplication.getInstance().resetActivities();
        // Also writes the same "rank" flag that toMain writes when rated is true, because
        // connectTwo calls launch directly and must start from the same answered state.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        driver.app.getSharedPreferences("rank", 0).edit().putBoolean("ranked", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        driver.shutdown();
        if (device != null) device.stop();
        if (kitchen != null) kitchen.stop();
        if (study != null) study.stop();
        AppDriver.freshProcess();
    }

    @Test
    public void aSongPlaysOnInTheBackgroundAndTheGroupFollows() throws Exception {
        // Connects with the Living Room picked from a two-device list, then adds the Kitchen to
        // its group through the intercom's dialog.
        group(connectTwo(20200717), "Kitchen");
        IRActivity ir = play(R.id.tv_MC, "Music", "Sunrise");
        // On this firmware the song is handed to the device's background playlist; the test waits
        // for that request before checking the name.
        assertTrue(driver.runUntil(() -> device.requests().contains("/play_background"), 10000));
        assertEquals("Sunrise", device.playingName());
        assertNotNull("the job started on connecting follows the device", driver.job(BACKGROUND_JOB));
        // The job polls the device's play status; the song change below is only noticed through
        // these polls.
        assertTrue(driver.runUntil(() -> device.requests().contains("/background_play_status"), 5000));

        device.elapse(200);
        assertTrue("the device goes on to the next song, the group follows",
                driver.runUntil(() -> "Daylight".equals(kitchen.playingName()), 10000));
        assertEquals("Daylight", device.playingName());
        // The group member was told the new song by URL, not left to find it itself.
        assertTrue(kitchen.requests().contains("/Playpointedurl"));

        ir.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        MainActivity main = driver.runUntil(MainActivity.class, 10000);
        assertNotNull(main);
        deviceSays("127.0.0.1", "/setvol?vol=9&mute=0");
        SeekBar volume = main.findViewById(R.id.sb);
        assertTrue("the main screen shows the volume the job reads", driver.runUntil(() -> volume.getProgress() == 9, 10000));
    }

    /** A room of the group that is switched off doesn't keep the next room from following. */
    @Test
    public void aGroupMemberThatIsOffDoesNotKeepTheOthersFromFollowing() throws Exception {
        // Started before connectTwo, which then waits for three rows instead of two.
        study = new DeviceStandIn("127.0.0.3", "Study", "00:11:22:33:44:03", 20200717);
        study.start();
        group(connectTwo(20200717), "Kitchen", "Study");
        play(R.id.tv_MC, "Music", "Sunrise");
        assertTrue(driver.runUntil(() -> device.requests().contains("/play_background"), 10000));
        assertEquals("Sunrise", device.playingName());
        assertTrue(driver.runUntil(() -> device.requests().contains("/background_play_status"), 5000));

        // The Kitchen stops answering before the song ends; the Study, listed after it, must still
        // get the next song.
        kitchen.stop();
        device.elapse(200);
        assertTrue(driver.runUntil(() -> "Daylight".equals(device.playingName()), 10000));
        assertTrue("the Study follows, though the Kitchen no longer answers",
                driver.runUntil(() -> "Daylight".equals(study.playingName()), 10000));
    }

    /** Before 20200717 the device doesn't go on by itself: the job asks it for the next song of the list, up to its end. */
    @Test
    public void onOlderFirmwareTheAppPlaysTheNextSongsOfTheList() throws Exception {
        group(connectTwo(20200101), "Kitchen");
        IRActivity ir = play(R.id.tv_MC, "Music", "Sunrise");
        assertTrue(driver.runUntil(() -> device.requests().contains("/background_play_status"), 10000));

        device.elapse(200);
        // A count of 2 means the first song was sent a second time, after the original request.
        assertTrue("nothing was queued yet: the song plays again, on the group too",
                driver.runUntil(() -> count(device, "/play_background") == 2 && "Sunrise".equals(kitchen.playingName()), 15000));
        assertEquals("Sunrise", device.playingName());
        // Gives the job time to settle before the next change is made to the device.
        driver.run(3000);

        // The group member is gone from here on; the list must still advance on the device.
        kitchen.stop();
        device.elapse(200);
        assertTrue("the next song, though the group member no longer answers",
                driver.runUntil(() -> "Daylight".equals(device.playingName()), 15000));
        driver.run(3000);
        ir.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        MainActivity main = driver.runUntil(MainActivity.class, 10000);
        // Back on the main screen, the player bar must show while the list plays.
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.ll_player).getVisibility() == View.VISIBLE, 10000));
        driver.run(3000);
        device.elapse(210);
        assertTrue(driver.runUntil(() -> "Moonrise".equals(device.playingName()), 15000));
        driver.run(3000);
        device.elapse(190);
        assertTrue("the main screen's player bar stops with the list",
                driver.runUntil(() -> main.findViewById(R.id.ll_player).getVisibility() == View.GONE, 15000));
        driver.run(3000);
        // Sunrise twice, then Daylight and Moonrise: four requests, and none after the list's last
        // song.
        assertEquals("the list has ended", 4, count(device, "/play_background"));
        assertEquals("7", device.sid());

        // A preset on the main screen starts a station, opening the radio screen.
        main.findViewById(R.id.iv_p1).performClick();
        Activity station = driver.runUntil(IRActivity.class, 10000);
        assertTrue(driver.runUntil(() -> "Radio One".equals(device.playingName()) && "6".equals(device.sid()), 10000));
        station.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        driver.run(5000);
        // After five more seconds of the job running, the station started after the list's end is
        // still the one playing.
        assertEquals("a station played after the list's end plays on", "6", device.sid());
    }

    @Test
    public void eachPlayerPostsItsNotificationWhoseActionsWork() throws Exception {
        MainActivity main = connect(20200717);
        main.findViewById(R.id.tv_IR).performClick();
        assertNotNull(driver.runUntil(ListActivity.class, 10000));
        click("Local Radio");
        // The list screen alone already posts a notification titled with the list's name.
        assertTrue(driver.runUntil(() -> "Local Radio".equals(driver.notificationTitle()), 5000));
        Notification app = posted();
        // getSavedIntent exposes what each PendingIntent would start, so targets are checked
        // without sending them.
        assertEquals(LaunchActivity.class.getName(), target(app.contentIntent).getComponent().getClassName());
        assertEquals(2, app.actions.length);
        assertEquals("Smart Control", app.actions[0].title.toString());
        assertEquals(LaunchActivity.class.getName(), target(app.actions[0].actionIntent).getComponent().getClassName());
        assertEquals("Quit", app.actions[1].title.toString());
        Intent quit = target(app.actions[1].actionIntent);
        assertEquals(MainActivity.class.getName(), quit.getComponent().getClassName());
        assertEquals("exit", quit.getStringExtra("option"));

        click("Radio One");
        IRActivity ir = driver.runUntil(IRActivity.class, 10000);
        assertNotNull(ir);
        assertTrue(driver.runUntil(() -> driver.service(IRService.class) != null, 5000));
        // The radio player runs as a foreground service; its own notification is read from the
        // service shadow, not the manager.
        Notification radio = shadowOf(driver.service(IRService.class)).getLastForegroundNotification();
        assertEquals("Smart Control", title(radio));
        assertEquals(LaunchActivity.class.getName(), target(radio.contentIntent).getComponent().getClassName());

        ir.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        main = driver.runUntil(MainActivity.class, 10000);
        main.findViewById(R.id.tv_USB).performClick();
        assertNotNull(driver.runUntil(ListActivity.class, 10000));
        click("Intro");
        assertNotNull(driver.runUntil(USBCDUPnPActivity.class, 10000));
        // The USB player is followed by its job, not by a service.
        assertTrue(driver.runUntil(() -> driver.job(USB_JOB) != null, 5000));
        assertTrue(driver.runUntil(() -> "Intro".equals(driver.notificationTitle()), 10000));
        Notification track = posted();
        assertEquals(LaunchActivity.class.getName(), target(track.contentIntent).getComponent().getClassName());
        assertEquals("exit", target(track.actions[1].actionIntent).getStringExtra("option"));

        // peek leaves the started intent in place; the run that follows lets AppDriver.follow open
        // it, and the app is expected to stay on the USB screen.
        track.contentIntent.send();
        assertEquals("a tap opens the app", LaunchActivity.class.getName(), shadowOf(driver.app).peekNextStartedActivity().getComponent().getClassName());
        driver.run(500);
        assertTrue("already open, the app stays as it was", driver.current instanceof USBCDUPnPActivity);
        // An explicit broadcast to the receiver; idling the main looper delivers it before the
        // started activity is peeked.
        driver.app.sendBroadcast(new Intent(driver.app, ActionReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent received = shadowOf(driver.app).peekNextStartedActivity();
        assertEquals("the receiver opens the app too", LaunchActivity.class.getName(), received.getComponent().getClassName());
        // Starting an activity from a receiver's context needs a new task, so the flag must be
        // set.
        assertTrue((received.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        driver.run(500);
        assertTrue(driver.current instanceof USBCDUPnPActivity);

        // The quit action reaches MainActivity with option "exit"; ShadowProcess records the kill
        // instead of ending the JVM.
        posted().actions[1].actionIntent.send();
        assertTrue("the quit action ends the app", driver.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 10000));
        assertTrue(device.requests().contains("/exit"));
    }

    /** A source that pauses (USB) gets pause and play on the main screen's player bar, which follows the player's job. */
    @Test
    public void thePlayerBarPausesAndResumesWhatTheJobFollows() throws Exception {
        MainActivity main = connect(20200717);
        main.findViewById(R.id.tv_USB).performClick();
        assertNotNull(driver.runUntil(ListActivity.class, 10000));
        click("Intro");
        USBCDUPnPActivity usb = driver.runUntil(USBCDUPnPActivity.class, 10000);
        assertNotNull(usb);
        assertTrue(driver.runUntil(() -> "6".equals(device.sid()) && driver.job(USB_JOB) != null, 10000));
        driver.run(2000);
        usb.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        MainActivity bar = driver.runUntil(MainActivity.class, 10000);
        assertNotNull(bar);
        // A pausable source shows pause and no stop on the bar.
        assertTrue(driver.runUntil(() -> bar.findViewById(R.id.ib_pause).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Intro", ((TextView) bar.findViewById(R.id.tv_play_background)).getText().toString());
        assertEquals(View.GONE, bar.findViewById(R.id.ib_stop).getVisibility());

        // The tap must change the device's source value; the bar's play button then shows only
        // once the job has read the pause back.
        bar.findViewById(R.id.ib_pause).performClick();
        assertTrue(driver.runUntil(() -> "9".equals(device.sid()), 10000));
        driver.run(3000);
        assertEquals("the job reads the pause back", View.VISIBLE, bar.findViewById(R.id.ib_play).getVisibility());
        bar.findViewById(R.id.ib_play).performClick();
        assertTrue(driver.runUntil(() -> "6".equals(device.sid()), 10000));
        driver.run(3000);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.ib_pause).getVisibility());
    }

    /** Before 20170822 the device is told /stop before /exit. */
    @Test
    public void quittingFromAScreenTellsTheDeviceAndEndsEveryScreenServiceAndJob() throws Exception {
        connect(20170101);
        // The job kind is checked, not just that some job runs under this id.
        assertTrue(driver.runUntil(() -> driver.job(BACKGROUND_JOB) instanceof BackgroundJobService, 5000));
        IRActivity ir = play(R.id.tv_IR, "Local Radio", "Radio One");
        assertTrue(driver.runUntil(() -> "Radio One".equals(device.playingName()), 10000));
        assertTrue(driver.runUntil(() -> driver.service(IRService.class) != null, 5000));

        ir.onOptionsItemSelected(new RoboMenuItem(R.id.action_quit));
        // Quitting first asks for confirmation in a dialog; tapping its OK continues the quit.
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.tv_ok).performClick();
        assertTrue(driver.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 10000));
        driver.run(1000);
        List<String> asked = device.requests();
        // Only the last two requests are compared, so anything the app sent before quitting
        // doesn't matter.
        assertEquals(List.of("/stop", "/exit"), asked.subList(asked.size() - 2, asked.size()));
        assertTrue("every screen finished", driver.screens.isEmpty());
        JobScheduler jobs = (JobScheduler) driver.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(driver.job(BACKGROUND_JOB));
        assertNull(driver.service(BackgroundService.class));
        assertNull(driver.service(BackgroundPortService.class));
        // No notification remains under id 1, so every service's foreground notification is gone.
        assertNull(posted());
        assertNull(AppState.deviceIp);
    }

    /** A HUAWEI phone gets the background services, not jobs, and plays without the background playlist. */
    @Test
    public void onAHuaweiPhoneTheServiceFollowsAndTheShutdownBroadcastEndsTheApp() throws Exception {
        // The manufacturer set here makes the app choose services over jobs.
        ShadowBuild.setManufacturer("HUAWEI");
        connect(20200717);
        assertTrue(driver.runUntil(() -> driver.service(BackgroundPortService.class) != null, 5000));
        assertNotNull("a foreground service's notification has its icon",
                shadowOf(driver.service(BackgroundPortService.class)).getLastForegroundNotification().getSmallIcon());
        assertNull(driver.job(BACKGROUND_JOB));
        play(R.id.tv_MC, "Music", "Sunrise");
        assertTrue(driver.runUntil(() -> "Sunrise".equals(device.playingName()), 10000));
        // Without the background playlist the song is sent with /play_stn instead.
        assertTrue(device.requests().contains("/play_stn"));
        assertFalse(device.requests().contains("/play_background"));

        // The system's shutdown broadcast alone must end the app and tell the device /exit.
        driver.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(driver.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 10000));
        assertTrue(driver.runUntil(() -> device.requests().contains("/exit"), 5000));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity connect(int version) throws Exception {
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", version);
        device.start();
        MainActivity main = driver.toMain();
        assertNotNull(main);
        // The main screen can appear before its sources show; tests tap them only after this.
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.tv_IR).getVisibility() == View.VISIBLE, 15000));
        return main;
    }

    /** From the main screen: the source, then the list, then its entry. */
    private IRActivity play(int source, String list, String entry) {
        // Callers may be on any screen that leads back to main; this waits for it first.
        MainActivity main = driver.runUntil(MainActivity.class, 10000);
        assertNotNull(main);
        main.findViewById(source).performClick();
        assertNotNull(driver.runUntil(ListActivity.class, 10000));
        click(list);
        click(entry);
        IRActivity ir = driver.runUntil(IRActivity.class, 10000);
        assertNotNull(ir);
        return ir;
    }

    /** The notification the user sees (every service posts under id 1). */
    private Notification posted() {
        // Reads the manager's record, so it is null once nothing is posted under id 1.
        return shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null", not a null result.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static Intent target(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    private static long count(DeviceStandIn d, String path) {
        // Counts exact matches only, so a path with a query string attached is not counted.
        return d.requests().stream().filter(path::equals).count();
    }

    /** Two devices found; the user picks the Living Room. */
    private MainActivity connectTwo(int version) throws Exception {
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", version);
        device.start();
        kitchen = new DeviceStandIn("127.0.0.2", "Kitchen", "00:11:22:33:44:02", version);
        kitchen.start();
        driver.launch();
        DeviceActivity devices = driver.runUntil(DeviceActivity.class, 15000);
        assertNotNull(devices);
        ListView list = devices.findViewById(R.id.lv);
        assertTrue(driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == (study == null ? 2 : 3), 5000));
        // Picks row 0 if its name is Living Room, otherwise row 1.
        shadowOf(list).performItemClick(((Map<?, ?>) list.getAdapter().getItem(0)).get("name").equals("Living Room") ? 0 : 1);
        MainActivity main = driver.runUntil(MainActivity.class, 10000);
        assertNotNull(main);
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.tv_IR).getVisibility() == View.VISIBLE, 15000));
        return main;
    }

    /** The group the device plays with, chosen in the intercom's multi-room dialog. */
    private void group(MainActivity main, String... members) {
        // the intercom's permissions, granted when it was first used
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The microphone menu item opens the intercom, whose toolbar holds the multi-room item.
        shadowOf(main).clickMenuItem(R.id.action_mic);
        BroadcastActivity intercom = driver.runUntil(BroadcastActivity.class, 5000);
        assertNotNull(intercom);
        Toolbar bar = intercom.findViewById(R.id.tb);
        // The item appears only once the toolbar's menu is built and shown, so the test waits
        // rather than selecting it at once.
        assertTrue(driver.runUntil(() -> bar.getMenu().findItem(R.id.action_multi) != null
                && bar.getMenu().findItem(R.id.action_multi).isVisible(), 5000));
        intercom.onOptionsItemSelected(new RoboMenuItem(R.id.action_multi));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // Clicks each row whose text is one of the members; rows not named are left as they are.
        for (int i = 0; i < rows.getCount(); i++) {
            if (List.of(members).contains(rows.getItemAtPosition(i).toString())) shadowOf(rows).performItemClick(i);
        }
        // Confirms the choice, then gives the app half a second before back leaves the intercom
        // for the main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.run(500);
        intercom.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String deviceSays(String ip, String path) throws Exception {
        try (InputStream in = new URL("http://" + ip + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the list's row of that name once the list shows it. */
    private void click(String row) {
        // The failure message is the row's name, showing which entry never appeared within ten
        // seconds.
        assertTrue(row, driver.runUntil(() -> driver.rows().contains(row), 10000));
        // rows reads the adapter's positions in order, so a row's index there is its position in
        // the ListView.
        shadowOf(driver.listView()).performItemClick(driver.rows().indexOf(row));
    }
}

/*
 * Robolectric tests that play the phone's own songs on a device, driving the app through AppDriver
 * against DeviceStandIn servers. Each test builds the phone's songs with PhoneMusic and opens the
 * list from the main screen's menu. It then walks the list with rows, tap and back, and checks
 * both the screen texts and what each device recorded: requests, playing name, sid, volume and
 * fetched bytes. setUp clears the app's static screen list and starts one device. tearDown cancels
 * every scheduled job before the driver shuts down, then stops each device that was started. shown
 * finds the fragment in front by going down nested R.id.fl containers.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

/** The phone's own music played on the device: browsing, playing, controlling, several rooms. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    /**
     * JUnit builds a new instance of the class for each test, so every test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Started in setUp for every test; second and third are only set by the multi-room test and
     * stay null elsewhere, which tearDown checks.
     */
    private DeviceStandIn device;
    private DeviceStandIn second;
    private DeviceStandIn third;

    @Before
    public void setUp() throws Exception {
        // a fresh start: the app's list of open screens is static and outlives the last test
        AllApplication.getInstance().resetActivities();
        // Started before any test step, so the app's first requests already find it answering.
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", 20200717);
        device.start();
    }

    @After
    public void tearDown() {
        // the system ends the app's jobs (AppDriver.shutdown only destroys them): the song's server closes
        ((JobScheduler) driver.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        // Jobs are cancelled first, so follow and shutdown run on a driver with no scheduled work
        // left.
        driver.follow();
        driver.shutdown();
        device.stop();
        // Only the multi-room test sets these; in every other test they are null and are skipped.
        if (second != null) second.stop();
        if (third != null) third.stop();
    }

    /**
     * Runs until the screen is in front. A system screen the app opens on the way (the permission
     * dialog: an intent without a component) is one AppDriver cannot open; it is passed over.
     */
    private <T extends android.app.Activity> T reach(Class<T> cls) {
        // The first wait fails with NullPointerException when the app starts a screen without a
        // component.
        try {
            return driver.runUntil(cls, 10000);
        } catch (NullPointerException systemScreen) {
            // The retry carries on from where the first wait stopped, with a fresh 10 s budget, so
            // the whole wait can last up to 20 s; a second NullPointerException is not caught.
            return driver.runUntil(cls, 10000);
        }
    }

    /** From the main screen's menu to the phone's music, storage access granted when asked. */
    private LocalListActivity openPhoneMusic() {
        return openPhoneMusic(driver.toMain());
    }

    /**
     * Works with any main screen passed in, so the multi-room test can reuse the one it reached by
     * its own path.
     */
    private LocalListActivity openPhoneMusic(MainActivity main) {
        assertNotNull(main);
        shadowOf(main).clickMenuItem(R.id.action_lf);
        LocalListActivity list = reach(LocalListActivity.class);
        assertNotNull(list);
        // When the permission is still missing, the screen must have asked for storage write
        // access first; on a later call in the same test it is already granted and nothing is
        // checked.
        if (list.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
            // Granted on the application's shadow, so the list's later permission checks pass
            // without a system dialog.
            shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return list;
    }

    /** The list in front: the innermost fragment of the screen. */
    private Fragment shown() {
        // Returns null when the screen holds no fragment in R.id.content; the callers then fail on
        // getView.
        Fragment f = ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentById(R.id.content);
        // Goes one level down while the current fragment has a child in R.id.fl. A category
        // fragment whose child fragment holds the songs yields that child, not the outer one.
        for (Fragment child; f != null && (child = f.getChildFragmentManager().findFragmentById(R.id.fl)) != null; ) f = child;
        return f;
    }

    private ListView listView() {
        // Looked up inside the shown fragment's view, not the activity, so a hidden list of the
        // same id elsewhere on the screen is not picked up.
        return shown().getView().findViewById(R.id.lv);
    }

    /** The rows' first texts, as the list shows them. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView lv = listView();
        // A list with no adapter yet reads as no rows instead of failing.
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh with no view to reuse, so the text read is exactly what the
            // adapter gives for that position.
            View row = adapter.getView(i, null, lv);
            // Takes the first child of the row, which must be a TextView; any other layout makes
            // the cast fail.
            rows.add(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        }
        return rows;
    }

    private List<String> waitRows(int count) {
        // The message is built before the wait starts, so on failure it shows the rows as they
        // were at the start. Both conditions must hold together: the right count and the loading
        // view gone, so half-loaded rows are not accepted.
        assertTrue("rows " + rows(), driver.runUntil(() -> rows().size() == count && shown().getView().findViewById(R.id.ll_load).getVisibility() == View.GONE, 5000));
        return rows();
    }

    private void tap(String row) {
        // indexOf picks the first row with that text; a missing row gives -1 and fails with the
        // rows listed.
        int i = rows().indexOf(row);
        assertTrue(row + " in " + rows(), i >= 0);
        shadowOf(listView()).performItemClick(i);
        // 300 ms of app time lets the click's work and the next list load begin before the caller
        // waits for rows.
        driver.run(300);
    }

    private void back() {
        // Only the key-down event is sent, straight to the activity in front; the 300 ms run lets
        // the screen change take place.
        driver.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.run(300);
    }

    @Test
    public void theMusicIsBrowsedByAlbumArtistGenrePlaylistAndSongAndBackUpTheLevels() throws Exception {
        // an empty playlist, read before "Favourites" by name, leaves the others listed
        PhoneMusic.songs().playlist("Chill");
        openPhoneMusic();
        // The order is the order the list shows, and the check compares it exactly.
        List<String> categories = List.of("Albums", "Artists", "Genres", "Playlists", "All");
        assertEquals(categories, waitRows(5));
        // Each row reads: category to tap, its entries joined by "|", the entry to open, and that
        // entry's songs. For Albums the list must read "Volume One", "Weather"; opening Weather
        // must list its two songs.
        String[][] levels = {
                {"Albums", "Volume One|Weather", "Weather", "Rain Song.wav|Sun Song.wav"},
                {"Artists", "Anna Keys|The Amps", "The Amps", "Road Song.wav"},
                {"Genres", "Jazz|Rock", "Jazz", "Rain Song.wav|Sun Song.wav"},
                {"Playlists", "Favourites", "Favourites", "Road Song.wav|Sun Song.wav"}};
        // Each pass ends back at the category list, so the next category starts from the same
        // place.
        for (String[] level : levels) {
            tap(level[0]);
            assertEquals(List.of(level[1].split("\\|")), waitRows(level[1].split("\\|").length));
            tap(level[2]);
            assertEquals(List.of(level[3].split("\\|")), waitRows(level[3].split("\\|").length));
            // The first step back must restore the entries of the category and the second must
            // restore the categories, checked at each level.
            back();
            assertEquals(List.of(level[1].split("\\|")), waitRows(level[1].split("\\|").length));
            back();
            assertEquals(categories, waitRows(5));
        }
        tap("All");
        // "All" lists every song of the phone in one flat list.
        assertEquals(List.of("Rain Song.wav", "Road Song.wav", "Sun Song.wav"), waitRows(3));
        back();
        // From the top level, back leaves the list screen; up to 60 s are allowed for the main
        // screen to come back.
        assertNotNull("the last step back leads to the main screen", driver.runUntil(MainActivity.class, 60000));
    }

    private String text(int id) {
        // Reads from whatever activity is in front, so it fails with a cast or null error once the
        // player screen is left.
        return ((TextView) driver.current.findViewById(id)).getText().toString();
    }

    /** The song list of all songs, and a tap on one of them: its player screen. */
    private LocalActivity play(String song) {
        // Uses the main screen that the connect steps reach.
        return play(song, driver.toMain());
    }

    private LocalActivity play(String song, MainActivity main) {
        openPhoneMusic(main);
        // Both waits fix the counts: five categories, then three songs, which holds for the
        // default songs and for the three short songs of the play-mode test.
        waitRows(5);
        tap("All");
        waitRows(3);
        tap(song);
        // The player screen must open within 5 s of the tap.
        LocalActivity player = driver.runUntil(LocalActivity.class, 5000);
        assertNotNull(player);
        return player;
    }

    @Test
    public void aSongIsFetchedFromThePhoneAndPlayedOnTheDeviceWithItsTitleArtistArtAndTime() throws Exception {
        // a HUAWEI phone: the song is followed by LocalService, not by a job
        ShadowBuild.setManufacturer("HUAWEI");
        // Kept to compare the file's bytes with what the device received later.
        PhoneMusic music = PhoneMusic.songs();
        play("Rain Song.wav");
        // The device must reach sid "6" before the player screen is checked.
        assertTrue(driver.runUntil(() -> "6".equals(device.sid()), 60000));
        assertEquals("Rain Song.wav", device.playingName());
        assertTrue(device.requests().contains("/LocalPlay"));
        // Times are zero-padded hh:mm:ss strings, so string order matches time order: "00:00:10"
        // compares greater than "00:00:02".
        assertTrue(driver.runUntil(() -> text(R.id.tv_time_play).compareTo("00:00:02") >= 0, 60000));
        assertEquals("Rain Song.wav", text(R.id.mt_song));
        assertEquals("Anna Keys", text(R.id.mt_artist));
        assertEquals("Weather", text(R.id.mt_album));
        assertEquals("00:00:24", text(R.id.tv_duration));
        assertEquals("Playing", text(R.id.tv_stu));
        // The next song shown is the one after it in the "All" list.
        assertEquals("Road Song.wav", text(R.id.mt_next));
        ImageView art = driver.current.findViewById(R.id.iv_track);
        assertTrue("the album's cover shows", art.getDrawable() instanceof BitmapDrawable);
        click(R.id.iv_next);
        playing("Road Song.wav");
        // What the device received for the second song must equal the file on the phone byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File(music.folder, "Road Song.wav").toPath()), device.clip());
    }

    private void click(int id) {
        // Looks up the view in the activity in front, so the id must be on that screen.
        driver.current.findViewById(id).performClick();
    }

    /** A view of the list screen's own player bar (the list inside shows a hidden bar of the shared list layout, found first by id). */
    private View bar(int id) {
        ViewGroup screen = (ViewGroup) driver.current.findViewById(R.id.content).getParent();
        // The loop has no end check: without a direct child carrying R.id.ll_player, getChildAt
        // returns null past the last child and the call throws NullPointerException.
        for (int i = 0; ; i++) if (screen.getChildAt(i).getId() == R.id.ll_player) return screen.getChildAt(i).findViewById(id);
    }

    private String barTitle() {
        return ((TextView) bar(R.id.tv_play_background)).getText().toString();
    }

    private int picture(int id) {
        // Robolectric records the resource id a drawable was built from, so it can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) driver.current.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The device plays the song and the player screen shows it. */
    private void playing(String song) {
        // All four must hold at once within 60 s; the message uses the playing name from before
        // the wait.
        assertTrue(song + " plays, not " + device.playingName(), driver.runUntil(() -> song.equals(device.playingName())
                && "6".equals(device.sid()) && driver.current instanceof LocalActivity && song.equals(text(R.id.mt_song)), 60000));
    }

    @Test
    public void nextPreviousPlayModeVolumeMuteAndStopControlThePlayingSongAndStopLeadsBackToTheList() throws Exception {
        PhoneMusic.songs();
        // Starting, next and previous each start one song, so three /LocalPlay requests are
        // expected in all.
        play("Rain Song.wav");
        playing("Rain Song.wav");
        click(R.id.iv_next);
        playing("Road Song.wav");
        assertEquals("The Amps", text(R.id.mt_artist));
        // Road Song's album has no cover, so the player falls back to the placeholder image.
        assertEquals("an album without cover shows the placeholder", R.drawable.img_track, picture(R.id.iv_track));
        click(R.id.iv_prev);
        playing("Rain Song.wav");
        assertEquals(3, device.requests().stream().filter("/LocalPlay"::equals).count());

        // The mode button starts on the default icon and one click moves it to the all-songs icon.
        assertEquals(R.drawable.ic_pm_default, picture(R.id.ib_play_mode));
        click(R.id.ib_play_mode);
        assertEquals(R.drawable.ic_pm_all, picture(R.id.ib_play_mode));

        // The volume and mute buttons swap places: only one of them is visible at a time.
        click(R.id.ib_volume);
        assertTrue(driver.runUntil(() -> device.mute() && driver.current.findViewById(R.id.ib_mute).getVisibility() == View.VISIBLE, 5000));
        click(R.id.ib_mute);
        assertTrue(driver.runUntil(() -> !device.mute() && driver.current.findViewById(R.id.ib_volume).getVisibility() == View.VISIBLE, 5000));
        SeekBar bar = driver.current.findViewById(R.id.sb);
        // Start, a new progress and stop are fed to the listener in that order, as a finger drag
        // gives them.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(9);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The device must report volume 9 within 5 s.
        assertTrue(driver.runUntil(() -> device.volume() == 9, 5000));
        driver.run(1500);

        // Stop leaves the player and brings back the list screen.
        click(R.id.iv_stop);
        assertNotNull(driver.runUntil(LocalListActivity.class, 5000));
        // Three things must hold together: the device's sid reads "7", no job with id 3388005
        // remains and the list screen's own player bar is hidden.
        boolean stopped = driver.runUntil(() -> "7".equals(device.sid())
                && driver.job(3388005) == null && bar(R.id.ll_player).getVisibility() == View.GONE, 60000);
        assertTrue("the device stops, the job ends, the player bar goes", stopped);
        assertEquals(List.of("Rain Song.wav", "Road Song.wav", "Sun Song.wav"), waitRows(3));
    }

    @Test
    public void theNotificationsQuitEndsThePlayingAndTheApp() throws Exception {
        PhoneMusic.songs();
        play("Sun Song.wav");
        playing("Sun Song.wav");
        // The notification is looked up by id 1 and must carry the song's name as its title.
        Notification notification = shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Sun Song.wav", notification.extras.getString(Notification.EXTRA_TITLE));
        // The second action is sent as its PendingIntent, the way a tap on it would be.
        notification.actions[1].actionIntent.send();
        NotificationManager notifications = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All four must hold together within 60 s: the device got /exit, the job is gone, no
        // screen is left and no notification remains.
        assertTrue(driver.runUntil(() -> device.requests().contains("/exit") && driver.job(3388005) == null
                && driver.current == null && shadowOf(notifications).getAllNotifications().isEmpty(), 60000));
    }

    private long localPlays() {
        // Counts every /LocalPlay request the device has received since it started.
        return device.requests().stream().filter("/LocalPlay"::equals).count();
    }

    @Test
    public void atASongsEndThePlayModeChoosesWhatFollows() throws Exception {
        PhoneMusic music = PhoneMusic.empty();
        // Three songs of 5 s each on one album, so a song ends quickly and the play mode's next
        // choice can be seen.
        for (String song : new String[]{"A.wav", "B.wav", "C.wav"}) music.song(song, "Anna Keys", "Short", null, 5);
        play("C.wav");
        playing("C.wav");
        // in order, after the last song the playing ends
        assertTrue(driver.runUntil(() -> "Stop".equals(text(R.id.tv_stu)) && "7".equals(device.sid()), 60000));
        long plays = localPlays();
        // Three more seconds with no new /LocalPlay show that no song was started after the end.
        driver.run(3000);
        assertEquals(plays, localPlays());

        // Previous from the last song reaches B.wav.
        click(R.id.iv_prev);
        assertTrue(driver.runUntil(() -> "B.wav".equals(device.playingName()), 60000));
        click(R.id.ib_play_mode);
        // all songs: after the last the first follows
        assertTrue(driver.runUntil(() -> "A.wav".equals(device.playingName()) && "A.wav".equals(text(R.id.mt_song)), 60000));
        click(R.id.ib_play_mode);
        assertEquals(R.drawable.ic_pm_one, picture(R.id.ib_play_mode));
        // Taken after the click, so only plays of the repeated song count.
        long before = localPlays();
        // one song: it plays again
        assertTrue(driver.runUntil(() -> localPlays() > before, 60000));
        assertEquals("A.wav", device.playingName());
        assertEquals("the song's length stays", "00:00:05", text(R.id.tv_duration));
        click(R.id.ib_play_mode);
        // Four clicks cycle through default, all, one and shuffle.
        assertEquals(R.drawable.ic_pm_shuffle, picture(R.id.ib_play_mode));
        // shuffle: another song
        assertTrue(driver.runUntil(() -> !"A.wav".equals(device.playingName()) && "6".equals(device.sid()), 60000));
    }

    @Test
    public void aSongPlaysOnTheRoomsChosenForMultiRoomEachFetchingItFromThePhone() throws Exception {
        // Two more devices, so discovery finds three and two can be chosen for the multi-room
        // playing.
        second = new DeviceStandIn("127.0.0.2", "Kitchen", "00:11:22:33:44:02", 20200717);
        second.start();
        third = new DeviceStandIn("127.0.0.3", "Study", "00:11:22:33:44:03", 20200717);
        third.start();
        PhoneMusic.songs();
        driver.launch();
        // On a fresh app the privacy screen may come before the device list; both are accepted.
        assertTrue(driver.runUntil(() -> driver.current instanceof PrivacyPolicyActivity || driver.current instanceof DeviceActivity, 20000));
        // Clicking tv_pp moves on from the privacy screen.
        if (driver.current instanceof PrivacyPolicyActivity) driver.current.findViewById(R.id.tv_pp).performClick();
        DeviceActivity devices = driver.runUntil(DeviceActivity.class, 15000);
        ListView found = devices.findViewById(R.id.lv);
        // All three devices must be listed before one is picked.
        assertTrue(driver.runUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 3, 15000));
        for (int i = 0; i < 3; i++) {
            // The loop does not stop at the match; it clicks only the row whose "name" is "Living
            // Room", whatever its position.
            if (((Map<?, ?>) found.getAdapter().getItem(i)).get("name").equals("Living Room")) shadowOf(found).performItemClick(i);
        }
        MainActivity main = driver.runUntil(MainActivity.class, 15000);
        assertNotNull(main);

        // the rooms to join are chosen on the intercom screen
        shadowOf(main).clickMenuItem(R.id.action_mic);
        BroadcastActivity intercom = reach(BroadcastActivity.class);
        assertNotNull(intercom);
        // the user allows what the intercom asks for (the phone's storage among it)
        shadowOf(driver.app).grantPermissions(shadowOf(intercom).getLastRequestedPermission().requestedPermissions);
        shadowOf(intercom).clickMenuItem(R.id.action_multi);
        // The room dialog is the latest dialog shown by the menu click.
        AlertDialog rooms = (AlertDialog) ShadowDialog.getLatestDialog();
        // both rooms are chosen; the one served first is switched off and never fetches its stream
        shadowOf(rooms.getListView()).performItemClick(1);
        shadowOf(rooms.getListView()).performItemClick(2);
        // The positive button confirms the two checked rooms.
        rooms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After this swap, third is always the room at row 1 and second the room at row 2. When
        // row 1 reads "Kitchen", the Kitchen device moves to third.
        if (rooms.getListView().getAdapter().getItem(1).toString().equals("Kitchen")) {
            DeviceStandIn off = second;
            second = third;
            third = off;
        }
        // The room at row 1 is stopped before any song plays.
        third.stop();
        // Gives the app 300 ms to react to the dialog before leaving the intercom screen.
        driver.run(300);
        back();
        // The intercom screen is left with back, and playing starts from the main screen it
        // returns to.
        play("Road Song.wav", reach(MainActivity.class));
        playing("Road Song.wav");
        // the room that is off is waited for ten seconds first (real time: the app's own clock stands still meanwhile)
        Thread.sleep(11000);
        // The room still on must play the same song with sid "6".
        assertTrue(driver.runUntil(() -> "Road Song.wav".equals(second.playingName()) && "6".equals(second.sid()), 60000));
        assertTrue(second.requests().contains("/Playpointedurl"));
        // That room gets its song through /Playpointedurl and never through /LocalPlay.
        assertTrue(!second.requests().contains("/LocalPlay"));
        // the port a room fetched its stream from is let go
        int port = AppState.nextPort;
        // A connect attempt to that port must be refused, meaning no server still listens on it.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());

        click(R.id.iv_stop);
        // One stop on the player must reach both the first device and the chosen room.
        assertTrue("both rooms stop", driver.runUntil(() -> "7".equals(device.sid()) && "7".equals(second.sid()), 60000));
        // quitting stops the chosen room too
        long stops = second.requests().stream().filter("/stop"::equals).count();
        shadowOf(driver.current).clickMenuItem(R.id.action_quit);
        // tv_ok confirms the quit dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(driver.runUntil(() -> second.requests().stream().filter("/stop"::equals).count() > stops, 15000));
    }

    @Test
    public void withoutStorageAccessTheSettingsAreOfferedWithoutSongsTheListSaysEmptyAndALostDeviceLeadsToTheStart() throws Exception {
        // No songs on the phone, and storage access is not granted in this test.
        PhoneMusic.empty();
        MainActivity main = driver.toMain();
        shadowOf(main).clickMenuItem(R.id.action_lf);
        LocalListActivity list = reach(LocalListActivity.class);
        // The list asks for storage write access as soon as it opens.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        // The five categories show even without access.
        waitRows(5);
        // refused: a tap on a category offers the app's settings instead of the list
        tap("All");
        android.app.AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(list.getString(R.string.storage_unauthorized), shadowOf(refused).getMessage().toString());
        // The negative button closes the offer; the screen then shows a FolderListFragment.
        refused.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shown() instanceof FolderListFragment);

        // allowed in the settings: an empty phone says so
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With access granted, the same tap now opens the song list.
        tap("All");
        assertTrue(driver.runUntil(() -> shown() instanceof LocalListFragment
                && shown().getView().findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE, 10000));
        // tv_empty's text must read "Empty" and no row may be listed.
        assertEquals("Empty", ((TextView) shown().getView().findViewById(R.id.tv_empty)).getText().toString());
        assertEquals(0, rows().size());

        // the device gone: leaving the list fails to reach it and the app starts over
        device.stop();
        // Two steps back leave the list, and the request that follows fails against the stopped
        // device.
        back();
        back();
        // The launch screen must come back, through reach, which passes over a system screen on
        // the way.
        assertNotNull(reach(LaunchActivity.class));
    }

    @Test
    public void backInTheListAnotherSongReplacesThePlayingOneAndThePlayerBarReopensThePlayer() throws Exception {
        PhoneMusic.songs();
        play("Rain Song.wav");
        playing("Rain Song.wav");
        // Back from the player leaves the song playing and shows the list again.
        back();
        assertNotNull(driver.runUntil(LocalListActivity.class, 5000));
        assertEquals(List.of("Rain Song.wav", "Road Song.wav", "Sun Song.wav"), waitRows(3));
        // The bar found is the list screen's own bar, not the hidden one inside the list.
        assertEquals(View.VISIBLE, bar(R.id.ll_player).getVisibility());
        assertTrue(driver.runUntil(() -> "Rain Song.wav".equals(barTitle()), 5000));

        // A tap in the list while a song plays starts the new one and opens the player.
        tap("Sun Song.wav");
        playing("Sun Song.wav");
        // Two songs started, so exactly two /LocalPlay requests.
        assertEquals(2, localPlays());
        back();
        assertTrue(driver.runUntil(() -> driver.current instanceof LocalListActivity && "Sun Song.wav".equals(barTitle()), 10000));
        // ib_back_play in the bar opens the player screen again.
        bar(R.id.ib_back_play).performClick();
        playing("Sun Song.wav");
        // Reopening the player starts no new song, so the count stays at two.
        assertEquals("the player shows the song already playing", 2, localPlays());
        // The play time must still advance past one second on the reopened player.
        assertTrue(driver.runUntil(() -> text(R.id.tv_time_play).compareTo("00:00:01") >= 0, 60000));
    }
}

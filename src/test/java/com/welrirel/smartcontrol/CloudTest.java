package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AuthStandIn;
import standin.DeviceStandIn;

/** Cloud music: browsing the catalogue the device relays, playing from it, and the sign-ins, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * The driver owns the app and its clock; every wait goes through it, and driver.current is the
     * screen in front.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Captured when the test object is built so tearDown can restore the process-wide default
     * HTTPS socket factory that setUp replaces.
     */
    private final SSLSocketFactory trust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private DeviceStandIn device;
    private AuthStandIn auth;
    /**
     * Kept because the Huawei test overwrites the static Build.MANUFACTURER by reflection;
     * tearDown writes this value back so later tests see the real one.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @Before
    public void setUp() throws Exception {
        // The same preferences file and key that ConnectTest checks after consent, so a launch
        // goes past the policy screen.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        auth = new AuthStandIn(DeviceStandIn.AIRABLE_SECRET);
        DeviceStandIn.authHost = auth.start(0);
        // From here on the app's HTTPS connections use the auth side's socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(auth.socketFactory());
        device = new DeviceStandIn("127.0.0.1", "Living Room", "00:11:22:33:44:01", 20200717);
        device.start();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block resets the static state even if shutdown throws; otherwise a failing
        // test would leak the manufacturer, socket factory and auth host into the next one.
        try {
            driver.shutdown();
        } finally {
            // the app's process ends with the test: it keeps its open screens in a static list
            AllApplication.getInstance().resetActivities();
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
            device.stop();
            auth.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(trust);
            DeviceStandIn.authHost = "127.0.0.1:8443";
        }
    }

    // ---------------------------------------------------------------- browsing

    @Test
    public void browseFoldersPagesPicturesAndBack() {
        toCloud();
        // The catalogue start lists five entries in this order, and a service entry such as TIDAL
        // carries a visible logo.
        assertEquals(List.of("Jazz", "Rock", "Search", "TIDAL", "Napster"), titles());
        assertEquals("a service shows its logo", View.VISIBLE, row("TIDAL").findViewById(R.id.iv_pic).getVisibility());

        open("Rock");
        // A folder loads asynchronously, so its rows are waited for rather than read at once.
        waitFor(() -> titles().equals(List.of("Loud Road", "Open Fire", "Long Drive")));
        assertTrue(AppDriver.texts(driver.current).contains("Rock"));
        assertEquals("The Amps", text(row("Loud Road"), R.id.tv_artist));
        assertEquals("Volume One", text(row("Loud Road"), R.id.tv_album));
        // Both the picture request and a loaded bitmap are needed: picture returns null while the
        // row still shows its placeholder.
        waitFor(() -> device.requests().contains("/cloud/img.png") && picture(row("Loud Road")) != null);

        // Pulling up at the list's end appends the next page, so the three rows become five.
        pullUp();
        waitFor(() -> titles().equals(List.of("Loud Road", "Open Fire", "Long Drive", "Night Shift", "Last Call")));

        // back goes to the page before: the folder's first page, then the catalogue's start
        driver.current.onBackPressed();
        waitFor(() -> titles().equals(List.of("Loud Road", "Open Fire", "Long Drive")));
        driver.current.onBackPressed();
        waitFor(() -> titles().equals(List.of("Jazz", "Rock", "Search", "TIDAL", "Napster")));
    }

    @Test
    public void searchChooseAndNoticePages() {
        toCloud();
        open("Search");
        // The Search entry opens a dialog instead of a folder; it is told apart from other dialogs
        // by its key field.
        Dialog search = waitForDialog(R.id.edit_key);
        assertEquals("Search", text(search, R.id.tv_title));
        assertEquals("Title or artist", text(search, R.id.text_key));
        search.findViewById(R.id.tv_ok).performClick();
        // An empty key gives a toast and leaves the dialog open, so the same dialog takes the real
        // key.
        assertEquals("an empty search is refused", "Please enter a title or an artist", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isShowing());
        ((EditText) search.findViewById(R.id.edit_key)).setText("night");
        search.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> titles().equals(List.of("Night Shift")));

        // The row's more button opens the action dialog for that song.
        row("Night Shift").findViewById(R.id.iv_more).performClick();
        Dialog actions = waitForDialog(R.id.tv_act1);
        assertEquals("Add to playlist", text(actions, R.id.tv_act1));
        actions.findViewById(R.id.tv_act1).performClick();
        Dialog choose = waitForDialog(R.id.sp_show);
        Spinner playlists = choose.findViewById(R.id.sp_show);
        assertEquals("New playlist", playlists.getAdapter().getItem(0));
        // The field for a new playlist's name is hidden when the choice dialog opens.
        assertEquals(View.GONE, choose.findViewById(R.id.edit_key).getVisibility());
        // Position 2 is the playlist the notice names Car, and the device records the song's id
        // rk4 in it.
        playlists.setSelection(2);
        choose.findViewById(R.id.tv_ok).performClick();

        Dialog notice = waitForDialog(R.id.tv_alert_msg);
        assertEquals("Night Shift was added to Car.", text(notice, R.id.tv_alert_msg));
        assertEquals(List.of("rk4"), device.cloudPlaylist("Car"));
        notice.findViewById(R.id.tv_ok).performClick();
        // Confirming the notice shows the Rock folder's first page rather than the search result.
        waitFor(() -> titles().equals(List.of("Loud Road", "Open Fire", "Long Drive")));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        toCloud();
        open("Napster");
        Dialog login = waitForDialog(R.id.edit_pw);
        assertEquals("Napster", text(login, R.id.tv_login_title));
        assertEquals("E-mail", text(login, R.id.tv_id));
        // The string holds an asterisk where the field name goes; the expected toasts for E-mail
        // and then Password are built from it.
        String fillIn = driver.app.getString(R.string.pls_enter_column);
        login.findViewById(R.id.tv_ok).performClick();
        assertEquals(fillIn.replace("*", "E-mail"), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edit_id)).setText(DeviceStandIn.NAPSTER_USER);
        login.findViewById(R.id.tv_ok).performClick();
        assertEquals(fillIn.replace("*", "Password"), ShadowToast.getTextOfLatestToast());
        assertTrue("nothing is sent while a field is empty", login.isShowing());

        ((EditText) login.findViewById(R.id.edit_pw)).setText("wrong");
        login.findViewById(R.id.tv_ok).performClick();
        // A wrong password gives an alert whose button reads Back; closing it brings the login
        // dialog back, which the sign-in below waits for.
        Dialog error = waitForDialog(R.id.tv_alert_msg);
        assertEquals("Wrong e-mail or password.", text(error, R.id.tv_alert_msg));
        assertEquals("Back", text(error, R.id.tv_ok));
        error.findViewById(R.id.tv_ok).performClick();

        signIn(waitForDialog(R.id.edit_pw));
        waitFor(() -> titles().equals(List.of("Welcome", "Preview Song")));
    }

    // ---------------------------------------------------------------- playing

    @Test
    public void playAnEntryWithItsPictureAndTimeThenNextAndPrevious() {
        CloudMusicActivity player = play("Jazz", "Blue Evening");
        // The elapsed time keeps advancing while the clock runs, so only its minutes prefix is
        // compared against the 00:03:20 duration.
        waitFor(() -> "The Quartet".equals(text(player, R.id.mt_artist)) && "Night Sessions".equals(text(player, R.id.mt_album))
                && "00:03:20".equals(text(player, R.id.tv_duration)) && text(player, R.id.tv_time_play).startsWith("00:03:"));
        // The track picture counts as loaded once its drawable no longer comes from the
        // img_cloud_music resource.
        waitFor(() -> device.requests().contains("/cloud/img.png") && resource(player, R.id.iv_track) != R.drawable.img_cloud_music);
        assertEquals("Blue Evening", device.playingName());
        waitFor(() -> "Slow Walk".equals(text(player, R.id.mt_next)));

        player.findViewById(R.id.iv_next).performClick();
        waitFor(() -> "Slow Walk".equals(device.playingName()) && "Slow Walk".equals(text(player, R.id.mt_playing)));
        // Previous is waited on until enabled after the skip, because clicking it earlier would
        // not reach the device.
        waitFor(() -> player.findViewById(R.id.iv_prev).isEnabled());
        player.findViewById(R.id.iv_prev).performClick();
        waitFor(() -> "Blue Evening".equals(device.playingName()) && "Blue Evening".equals(text(player, R.id.mt_playing)));
    }

    @Test
    public void pauseVolumeMuteRatingAndStop() {
        CloudMusicActivity player = play("Jazz", "Blue Evening");
        waitFor(() -> "00:03:20".equals(text(player, R.id.tv_duration)) && player.findViewById(R.id.iv_pause).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.iv_pause).performClick();
        // Pausing makes the device report sid 9 and swaps the pause button for play; playing again
        // turns it to 6.
        waitFor(() -> "9".equals(device.sid()) && player.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE);
        // Each tap is followed by settle so its chain of requests ends before the next tap starts
        // another.
        settle();
        player.findViewById(R.id.iv_play).performClick();
        waitFor(() -> "6".equals(device.sid()) && player.findViewById(R.id.iv_pause).getVisibility() == View.VISIBLE);
        settle();

        SeekBar volume = player.findViewById(R.id.sb);
        assertEquals(15, volume.getMax());
        // The bar runs from 0 to 15; the drag goes through the bar's listener so the value 9
        // reaches the device.
        drag(volume, 9);
        waitFor(() -> device.volume() == 9);
        settle();
        // The volume and mute buttons are pressed with dispatched down and up events instead of
        // performClick.
        touch(player.findViewById(R.id.ib_volume));
        waitFor(() -> device.mute() && player.findViewById(R.id.ib_mute).getVisibility() == View.VISIBLE);
        settle();
        touch(player.findViewById(R.id.ib_mute));
        // Unmuting brings back the level set before muting: 9, not 0.
        waitFor(() -> !device.mute() && device.volume() == 9 && player.findViewById(R.id.ib_volume).getVisibility() == View.VISIBLE);
        settle();

        assertEquals("the song offers a rating", View.VISIBLE, player.findViewById(R.id.ll_rate).getVisibility());
        player.findViewById(R.id.iv_thumb_up).performClick();
        // The icon switches before the device answers; the wait then checks it is still active
        // once the reply and its toast arrive.
        assertEquals("a new rating shows while it is sent", R.drawable.btn_thumb_up_active, resource(player, R.id.iv_thumb_up));
        waitFor(() -> "positive".equals(device.cloudRating("jz1")) && "You like Blue Evening.".equals(ShadowToast.getTextOfLatestToast())
                && resource(player, R.id.iv_thumb_up) == R.drawable.btn_thumb_up_active);
        settle();
        // A second thumbs up clears the rating, and the icon returns to its plain resource at
        // once.
        player.findViewById(R.id.iv_thumb_up).performClick();
        assertEquals("a cleared rating shows while it is sent", R.drawable.btn_thumb_up, resource(player, R.id.iv_thumb_up));
        waitFor(() -> "Rating removed.".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        player.findViewById(R.id.iv_thumb_down).performClick();
        // Thumbs down both records a negative rating and moves the device on to the next song.
        waitFor(() -> "negative".equals(device.cloudRating("jz1")) && "Slow Walk".equals(device.playingName()));
        waitFor(() -> "Slow Walk".equals(text(player, R.id.mt_playing)));

        player.findViewById(R.id.iv_stop).performClick();
        // Stop leaves the player for the list screen, which shows the Jazz folder again.
        assertNotNull("stop goes back to the list", driver.runUntil(ListActivity.class, 15000));
        waitFor(() -> titles().equals(List.of("Blue Evening", "Slow Walk", "Late Train")));
        assertEquals("the job that followed the song is cancelled", null, driver.job(3388100));
    }

    @Test
    public void aPreviewNoticePausesTheNextSongWhileTheJobFollowsIt() {
        previewNotice();
        // Here the job with that id follows the song and CloudMusicService is not running.
        assertNotNull(driver.job(3388100));
        assertEquals(null, driver.service(CloudMusicService.class));
    }

    @Test
    public void onAHuaweiPhoneTheServiceFollowsTheSongsInstead() {
        // With the manufacturer set to HUAWEI, the app starts the service and schedules no job;
        // tearDown restores the real value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        previewNotice();
        assertNotNull(driver.service(CloudMusicService.class));
        assertEquals(null, driver.job(3388100));
    }

    /** Welcome (6 s) ends and the next song of a free account starts only as a preview: the app pauses it and asks. */
    private void previewNotice() {
        toCloud();
        open("Napster");
        signIn(waitForDialog(R.id.edit_pw));
        waitFor(() -> titles().equals(List.of("Welcome", "Preview Song")));
        open("Welcome");
        CloudMusicActivity player = (CloudMusicActivity) waitForScreen(CloudMusicActivity.class);
        waitFor(() -> "Welcome".equals(text(player, R.id.mt_playing)) && "Welcome".equals(device.playingName()));

        // Up to 90 s of the driver's clock runs, so Welcome's six seconds end and the device moves
        // on by itself.
        assertTrue(driver.runUntil(() -> "Preview Song".equals(device.playingName()), 90000));
        Dialog notice = waitForDialog(R.id.tv_alert_msg);
        assertEquals("Your free account plays 30-second previews of this song.", text(notice, R.id.tv_alert_msg));
        // While the notice shows, the device reports sid 9, as after a pause; tapping Play preview
        // turns it to 6, as after play.
        assertEquals("9", device.sid());
        assertEquals("Preview Song", text(player, R.id.mt_playing));
        assertEquals("Play preview", text(notice, R.id.tv_ok));
        notice.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> "6".equals(device.sid()));
    }

    @Test
    public void aDeviceThatStopsAnsweringSendsTheAppBackToTheSearch() throws Exception {
        toCloud();
        // Stopping the device before a folder is opened makes the app fall back to LaunchActivity.
        device.stop();
        open("Jazz");
        assertNotNull(driver.runUntil(LaunchActivity.class, 15000));
        // Restarted so the test ends with the device running, as setUp left it.
        device.start();
    }

    // ---------------------------------------------------------------- signing in on the web page

    @Test
    public void signInThroughTheWebPage() throws Exception {
        toCloud();
        open("TIDAL");
        Dialog offer = waitForDialog(R.id.tv_alert_msg);
        assertEquals("Sign in to TIDAL on its web page.", text(offer, R.id.tv_alert_msg));
        // The test waits until the auth side holds exactly one token before tapping Sign in.
        waitFor(() -> auth.tokens().size() == 1);
        assertEquals("Sign in", text(offer, R.id.tv_ok));
        offer.findViewById(R.id.tv_ok).performClick();

        // The sign-in page loads in a web view inside the catalogue fragment, not on a new screen.
        WebView web = cloud().getView().findViewById(R.id.wv);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page is the device's TIDAL oauth page with a return address filled in; the text
        // :return: must not remain.
        assertTrue(page, page.startsWith("http://127.0.0.1/cloud/oauth/tidal?return=") && !page.contains(":return:"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The web view client is driven by hand, since Robolectric loads no page itself.
        client.onPageStarted(web, page, null);
        int sent = device.requests().size();
        client.onPageFinished(web, page);
        assertEquals(View.VISIBLE, web.getVisibility());
        driver.run(2000);
        assertEquals("a page that is not the return address loads nothing", sent, device.requests().size());

        // the page signs the listener in and goes on to the return address the app watches for
        HttpURLConnection browser = (HttpURLConnection) new URL(page).openConnection();
        // HttpURLConnection follows the page's redirect, so getURL after the response gives the
        // return address it ended at.
        assertEquals(200, browser.getResponseCode());
        String back = browser.getURL().toString();
        assertTrue(back, back.contains("airable.io/tidal/oauth"));
        // Reporting that address to the client makes the app load the signed-in folder and hide
        // the web view.
        client.onPageStarted(web, back, null);
        client.onPageFinished(web, back);
        waitFor(() -> titles().equals(List.of("High Fidelity", "Studio Master")));
        assertEquals(View.GONE, web.getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private void toCloud() {
        MainActivity main = driver.toMain();
        // On failure the message names the screen in front and every request the device has seen.
        assertNotNull("at " + (driver.current == null ? null : AppDriver.describe(driver.current)) + " " + device.requests(), main);
        // the main screen lists no menu 159: the catalogue is an entry of Media Centre
        waitFor(() -> main.findViewById(R.id.tv_MC).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.tv_MC).performClick();
        waitForScreen(ListActivity.class);
        java.util.function.Supplier<ListView> media = () -> driver.current.findViewById(R.id.RL_lv);
        // The Media Centre list is ready once its adapter holds its five entries; the fifth, at
        // index 4, is Cloud Music.
        waitFor(() -> media.get() != null && media.get().getAdapter() != null && media.get().getAdapter().getCount() == 5);
        shadowOf(media.get()).performItemClick(4);    // Cloud Music
        // The catalogue counts as shown only once its fragment is found and lists at least one
        // title.
        waitFor(() -> cloud() != null && !titles().isEmpty());
    }

    /**
     * Opens the folder, waits for the song's row, opens it, and returns the player once it names
     * the song.
     */
    private CloudMusicActivity play(String folder, String song) {
        toCloud();
        open(folder);
        waitFor(() -> titles().contains(song));
        open(song);
        CloudMusicActivity player = (CloudMusicActivity) waitForScreen(CloudMusicActivity.class);
        waitFor(() -> song.equals(text(player, R.id.mt_playing)));
        return player;
    }

    private void signIn(Dialog login) {
        ((EditText) login.findViewById(R.id.edit_id)).setText(DeviceStandIn.NAPSTER_USER);
        ((EditText) login.findViewById(R.id.edit_pw)).setText(DeviceStandIn.NAPSTER_PASSWORD);
        login.findViewById(R.id.tv_ok).performClick();
    }

    /** The app finishes what a tap started (its requests wait on each other) before the user taps again. */
    private void settle() {
        driver.run(3000);
    }

    /**
     * Throws with the last twelve requests: with 20 sent, sent.subList(8, 20) lists the 9th to the
     * 20th; with 5 sent, all five.
     */
    private void waitFor(BooleanSupplier condition) {
        if (!driver.runUntil(condition, 30000)) {
            List<String> sent = device.requests();
            throw new AssertionError("not reached; the screen:\n" + (driver.current == null ? null : AppDriver.describe(driver.current))
                    + "the device's last requests: " + sent.subList(Math.max(0, sent.size() - 12), sent.size()));
        }
    }

    private Activity waitForScreen(Class<? extends Activity> screen) {
        // runUntil gives the screen once it is in front, or null after 30 s, which the assert
        // turns into a failure naming the class.
        Activity a = driver.runUntil(screen, 30000);
        assertNotNull(screen.getSimpleName(), a);
        return a;
    }

    /** The latest dialog once it shows the view. */
    private Dialog waitForDialog(int viewId) {
        // Only the newest dialog is looked at; requiring the view as well tells the wanted dialog
        // from one that was shown just before it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The list of the catalogue on the screen in front, wherever the app put it. */
    private AirableListFragment cloud() {
        // A screen that is not a FragmentActivity gives null, which list and titles turn into no
        // list and an empty title list.
        return driver.current instanceof FragmentActivity ? find(((FragmentActivity) driver.current).getSupportFragmentManager()) : null;
    }

    /**
     * Depth first over each fragment and then its children; a catalogue fragment counts only once
     * it has a view.
     */
    private static AirableListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof AirableListFragment && f.getView() != null) return (AirableListFragment) f;
            // getChildFragmentManager throws on a fragment not attached to a host, so only added
            // fragments are searched inside.
            AirableListFragment inner = f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private ListView list() {
        AirableListFragment cloud = cloud();
        return cloud == null ? null : cloud.getView().findViewById(R.id.lv);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ListView list = list();
        // Returns an empty list while there is no list, no adapter or a hidden list, so waits keep
        // polling instead of failing.
        if (list == null || list.getAdapter() == null || list.getVisibility() != View.VISIBLE) return titles;
        // populateItems lays out the adapter's rows so getChildAt returns them; rows without
        // tv_item are skipped.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_item);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        // Unlike titles, this expects the list to be there; a missing title fails with the titles
        // shown at that moment.
        ListView list = list();
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_item);
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles());
    }

    private void open(String title) {
        row(title).performClick();
    }

    /** The user pulls the list up at its end. */
    private void pullUp() {
        // One gesture in 100 ms: down at y 400, a move to y 250 and up there, 150 pixels upward on
        // the refresh layout.
        View refresh = cloud().getView().findViewById(R.id.RL);
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 250, 0));
    }

    /**
     * A press at (1, 1) inside the view, released 50 ms later.
     */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The user drags the bar to a value and lets go. */
    private static void drag(SeekBar bar, int value) {
        // The listener's start and stop calls bracket setProgress as a real drag would, so code
        // that reacts when a drag starts or ends runs.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
    }

    /**
     * Activity, View and Dialog share no findViewById type, hence three overloads; each casts to
     * TextView and fails if the view is missing.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The picture a row shows once loaded (its placeholder until then). */
    private static Drawable picture(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.iv_pic)).getDrawable();
        // A BitmapDrawable whose getCreatedFromResId is -1 was not made from a resource, so it is
        // the loaded picture; resource placeholders give null.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1 ? d : null;
    }

    private static int resource(Activity a, int id) {
        // The resource id the image's drawable was made from, compared against R.drawable
        // constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}

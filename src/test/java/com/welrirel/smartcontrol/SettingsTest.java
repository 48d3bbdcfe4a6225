/*
 * Drives the app under Robolectric with a PhoneDriver against one or two DeviceStandIn instances,
 * checking the settings screen, the network information screen and the start-up picture screen.
 * Each test starts its devices and reaches a screen through helpers that act as a user would:
 * settings opens ConfigurationActivity from the drawer, and startUp opens StartUpActivity from the
 * options menu. It then reads preference rows, dialogs and toasts, and counts the request paths
 * each device recorded. The driver and the devices are shared fields. tearDown shuts the driver
 * down and then stops whichever device fields are still set, so a test that stops a device for
 * good sets its field to null.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

/** Settings, network information and the start-up picture, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver.
     */
    private final PhoneDriver driver = new PhoneDriver();
    /**
     * In every test that starts one, first is the Living Room device; only settingsOfTheFirstOfTwo
     * sets second.
     */
    private DeviceStandIn first;
    private DeviceStandIn second;

    @After
    public void tearDown() throws Exception {
        driver.shutdown();
        // A field is null when its test never started that device or stopped it and cleared the
        // field.
        if (first != null) first.stop();
        if (second != null) second.stop();
    }

    private DeviceStandIn device(String ip, String name, String mac) throws Exception {
        // Every device gets the same fourth argument; only the address, name and MAC differ. The
        // caller owns stopping it, normally through the fields and tearDown.
        DeviceStandIn d = new DeviceStandIn(ip, name, mac, 20200717);
        d.start();
        return d;
    }

    /** Opens the settings from the main screen's drawer. */
    private ConfigurationActivity settings(MainActivity main) {
        // Fails here when the driver never reached the main screen, instead of failing later with
        // a NullPointerException.
        assertNotNull(main);
        NavigationView drawer = main.findViewById(R.id.nv);
        // Fires the drawer item through the menu itself, without opening the drawer first.
        drawer.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        ConfigurationActivity screen = driver.runUntil(ConfigurationActivity.class, 5000);
        assertNotNull(screen);
        // Gives the screen 1.5 s more before callers read its rows, since summary and row read at
        // once without waiting.
        driver.run(1500);
        return screen;
    }

    /** The row a preference shows in its screen's list (scrolled to), or null when the screen does not show it. */
    private View row(AppCompatActivity screen, String key) {
        // The preference fragment is expected at android.R.id.content; any other container leaves
        // fragment null, and the next line throws.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        RecyclerView list = fragment.getListView();
        if (preference != null) {
            // A RecyclerView only has child views for rows on screen, so the row is scrolled into
            // view and laid out for 200 ms before the search.
            fragment.scrollToPreference(preference);
            driver.run(200);
        }
        // Rows are matched on title text among the visible children. A key not on this screen
        // leaves preference null, skips the loop and returns null, which is how a hidden row such
        // as pf_choose is detected.
        for (int i = 0; preference != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && title.getText().toString().equals(preference.getTitle().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private String summary(AppCompatActivity screen, String key) {
        // Unlike click, this throws a NullPointerException rather than naming the key when the row
        // is not shown.
        return ((TextView) row(screen, key).findViewById(android.R.id.summary)).getText().toString();
    }

    private void click(AppCompatActivity screen, String key) {
        View row = row(screen, key);
        if (row == null) fail("not shown: " + key);
        row.performClick();
    }

    /** The next dialog shown (after the given one) that holds the given view. */
    private Dialog dialogWith(int id, Dialog after) {
        // The dialog must not be after, must be showing and must hold the view. Passing the
        // previous dialog makes a reopened dialog of the same layout count only once a new
        // instance is shown. After 10 s the assertion fails.
        assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != after
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private Dialog dialogWith(int id) {
        return dialogWith(id, null);
    }

    private static long count(DeviceStandIn device, String path) {
        // Counts exact matches in everything the device recorded, so repeats add up: two
        // /checknewsw requests give 2.
        return device.requests().stream().filter(path::equals).count();
    }

    @Test
    public void theSoftwareVersionIsShownAndNewSoftwareIsInstalled() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        ConfigurationActivity screen = settings(driver.toMain());
        assertEquals("STANDIN-20200717", summary(screen, "pf_device_version"));
        // A disabled row is read-only; tapping it does nothing.
        assertFalse(row(screen, "pf_device_version").isEnabled());

        first.offerUpdate(true);
        click(screen, "pf_sw");
        Dialog offer = dialogWith(R.id.tv_alert_msg);
        assertEquals(screen.getString(R.string.sw_msg), ((TextView) offer.findViewById(R.id.tv_alert_msg)).getText().toString());
        offer.findViewById(R.id.tv_ok).performClick();
        Dialog done = dialogWith(R.id.tv_alert_msg, offer);
        assertEquals(screen.getString(R.string.msg_sw_update), ((TextView) done.findViewById(R.id.tv_alert_msg)).getText().toString());
        // The update is expected to take at least three /updatenewsw requests before the done
        // dialog appears.
        assertTrue(count(first, "/updatenewsw") >= 3);

        done.findViewById(R.id.tv_ok).performClick();
        // Both conditions are needed: the screen finishing and the device receiving /exit.
        assertTrue("the app exits after the update", driver.runUntil(() -> screen.isFinishing() && count(first, "/exit") > 0, 5000));
    }

    @Test
    public void anUpdateThatFailsIsReportedAndUpToDateSoftwareIsLeftAlone() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        ConfigurationActivity screen = settings(driver.toMain());
        first.offerUpdate(true);
        click(screen, "pf_sw");
        Dialog offer = dialogWith(R.id.tv_alert_msg);
        // Stopping the device after the offer is shown but before OK makes the update itself fail.
        first.stop();
        offer.findViewById(R.id.tv_ok).performClick();
        // The expected toast joins two strings with " : ".
        String failed = screen.getString(R.string.sw_text) + " : " + screen.getString(R.string.sw_fail);
        assertTrue(driver.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));

        // A new device on the same address and MAC starts with an empty request log, so the count
        // below covers only requests to it.
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        click(screen, "pf_sw");
        String latest = screen.getString(R.string.sw_latest);
        // The summary changes to sw_latest after the check, so the test waits on the summary
        // rather than on a toast.
        assertTrue(driver.runUntil(() -> latest.equals(summary(screen, "pf_sw")), 5000));
        click(screen, "pf_sw");
        driver.run(2000);
        // The second tap, made once the summary reads sw_latest, must send no further check.
        assertEquals("once up to date it is not asked again", 1, count(first, "/checknewsw"));
    }

    @Test
    public void theSmsMessageIsShownAndChanged() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        ConfigurationActivity screen = settings(driver.toMain());
        click(screen, "pf_sms");
        Dialog sms = dialogWith(R.id.edit_key);
        // Before any message is saved, the dialog opens with an empty field.
        assertEquals("", ((EditText) sms.findViewById(R.id.edit_key)).getText().toString());
        ((EditText) sms.findViewById(R.id.edit_key)).setText("Back at six");
        sms.findViewById(R.id.tv_ok).performClick();
        assertTrue(driver.runUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Back at six", first.sms());

        click(screen, "pf_sms");
        Dialog again = dialogWith(R.id.edit_key, sms);
        assertEquals("Back at six", ((EditText) again.findViewById(R.id.edit_key)).getText().toString());
        again.findViewById(R.id.tv_ok).performClick();
        // Checked without running the looper: an unchanged message is rejected at once, with no
        // request to the device.
        assertEquals("Nothing was changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anSmsMessageMustBeNewNotEmptyAndAtMost160CharactersAndALostDeviceStartsTheAppOver() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        ConfigurationActivity screen = settings(driver.toMain());
        click(screen, "pf_sms");
        Dialog sms = dialogWith(R.id.edit_key);
        EditText text = sms.findViewById(R.id.edit_key);
        // Text made only of spaces counts as empty; the toast is pls_enter_column with its "*"
        // replaced by the field name.
        text.setText("   ");
        sms.findViewById(R.id.tv_ok).performClick();
        assertEquals(screen.getString(R.string.pls_enter_column).replace("*", "SMS message"), ShadowToast.getTextOfLatestToast());
        text.setText("x".repeat(161));
        sms.findViewById(R.id.tv_ok).performClick();
        assertEquals("At most 160 characters", ShadowToast.getTextOfLatestToast());
        text.setText("ä".repeat(27));
        sms.findViewById(R.id.tv_ok).performClick();
        assertEquals("27 two-byte letters are over 160 once encoded", "At most 160 characters", ShadowToast.getTextOfLatestToast());
        // After 1.5 s, no /SetSMSMsg request may have reached the device from any of the three
        // rejected entries.
        driver.run(1500);
        assertEquals(0, count(first, "/SetSMSMsg"));
        sms.findViewById(R.id.iv_close).performClick();

        // With the only device stopped and its field cleared, tapping the SMS row must bring the
        // app back to LaunchActivity within 10 s.
        first.stop();
        first = null;
        click(screen, "pf_sms");
        assertNotNull(driver.runUntil(LaunchActivity.class, 10000));
    }

    @Test
    public void anotherFoundDeviceIsChosenAndConnected() throws Exception {
        ConfigurationActivity screen = settingsOfTheFirstOfTwo();

        click(screen, "pf_choose");
        Dialog choice = dialogWith(R.id.rg);
        RadioGroup group = choice.findViewById(R.id.rg);
        // The dialog is expected to list Kitchen first, then Living Room, with the connected
        // device checked.
        RadioButton kitchen = (RadioButton) group.getChildAt(0), livingRoom = (RadioButton) group.getChildAt(1);
        assertEquals(List.of("Kitchen", "Living Room"), List.of(kitchen.getText().toString(), livingRoom.getText().toString()));
        assertTrue(livingRoom.isChecked());
        kitchen.performClick();
        choice.findViewById(R.id.tv_ok).performClick();
        assertTrue(driver.runUntil(() -> screen.isFinishing() && driver.current instanceof MainActivity, 10000));
        // Switching makes exactly one /init request to Kitchen.
        assertEquals(1, count(second, "/init"));
        // After the switch, the PIN preferences hold an empty string under Kitchen's MAC; null
        // would mean no entry at all.
        assertEquals("", driver.app.getSharedPreferences("PIN", Context.MODE_PRIVATE).getString("00:11:22:33:44:02", null));
    }

    /** Two devices are found; the app connects to the Living Room and opens its settings. */
    private ConfigurationActivity settingsOfTheFirstOfTwo() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        second = device("127.0.0.2", "Kitchen", "00:11:22:33:44:02");
        // Writes check = true into the privacy_policy.html preferences before launch, so the
        // privacy policy screen is not expected and the device list comes next.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
        driver.launch();
        DeviceActivity devices = driver.runUntil(DeviceActivity.class, 15000);
        ListView list = devices.findViewById(R.id.lv);
        // Waits until both devices are listed, not just the first to answer.
        assertTrue(driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
        // The order of found devices is not fixed, so the Living Room index is taken from the
        // item's name.
        shadowOf(list).performItemClick(((Map<?, ?>) list.getAdapter().getItem(0)).get("name").equals("Living Room") ? 0 : 1);
        return settings(driver.runUntil(MainActivity.class, 15000));
    }

    @Test
    public void aSwitchThatFailsWhileBothDevicesAreLostIsNotRetriedForever() throws Exception {
        ConfigurationActivity screen = settingsOfTheFirstOfTwo();

        click(screen, "pf_choose");
        Dialog choice = dialogWith(R.id.rg);
        ((RadioButton) ((RadioGroup) choice.findViewById(R.id.rg)).getChildAt(0)).performClick();
        // Both devices are stopped after the choice is made but before OK, so the switch and any
        // fallback to the saved device both fail.
        first.stop();
        second.stop();
        first = second = null;
        choice.findViewById(R.id.tv_ok).performClick();
        String failed = screen.getString(R.string.conn_fail);
        assertTrue(driver.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 15000));
        // Runs 10 s after the first conn_fail toast and then takes the toast count.
        driver.run(10000);
        int toasts = ShadowToast.shownToastCount();
        // Another 20 s must add no toast at all.
        driver.run(20000);
        assertEquals("the saved device is tried once more, then no more attempts", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void withOneDeviceThereIsNothingToChooseAndSearchingAgainStartsOver() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        ConfigurationActivity screen = settings(driver.toMain());
        // row returns null here because the choose entry is absent with only one device found.
        assertNull(row(screen, "pf_choose"));
        click(screen, "pf_rescan");
        assertNotNull("the search starts from the launch screen", driver.runUntil(LaunchActivity.class, 10000));
    }

    @Test
    public void theNetworkInformationIsShownReadOnly() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        click(settings(driver.toMain()), "pf_net");
        ConfigNetInfoActivity info = driver.runUntil(ConfigNetInfoActivity.class, 5000);
        assertNotNull(info);
        driver.run(500);
        // Each pair is a preference key and the summary the screen must show for it, matching what
        // the device reports.
        String[][] shown = {{"pf_stu", "Connected"}, {"pf_mac", "00:11:22:33:44:01"}, {"pf_ssid", "StandInNet"}, {"pf_signal", "90"},
                {"pf_enc", "WPA2"}, {"pf_ip", "127.0.0.1"}, {"pf_subnet", "255.0.0.0"}, {"pf_gw", "127.0.0.1"},
                {"pf_dns1", "127.0.0.1"}, {"pf_dns2", "127.0.0.1"}};
        for (String[] item : shown) {
            assertEquals(item[0], item[1], summary(info, item[0]));
            // Every row is disabled, so none can be edited.
            assertFalse(item[0], row(info, item[0]).isEnabled());
        }
        assertEquals("Network information", info.getSupportActionBar().getTitle().toString());
    }

    /** A picture of the given size, red on the left half and blue on the right. */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // For 640 wide, columns 0 to 319 are red and 320 to 639 blue; an odd width gives blue the
        // extra column.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
        }
        return bitmap;
    }

    /** The picture saved as a JPEG file in the phone's gallery. */
    private Uri inGallery(Bitmap bitmap) throws Exception {
        // The width is part of the file name, so pictures of different widths in one test get
        // separate files.
        File file = new File(driver.app.getCacheDir(), "gallery-" + bitmap.getWidth() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A file URI in the cache directory stands for the picture the user picked.
        return Uri.fromFile(file);
    }

    /** Opens the start-up picture screen from the main screen's options menu. */
    private StartUpActivity startUp(MainActivity main) {
        // Robolectric's shadow fires the options item without opening the menu.
        shadowOf(main).clickMenuItem(R.id.action_start);
        StartUpActivity screen = driver.runUntil(StartUpActivity.class, 5000);
        assertNotNull(screen);
        return screen;
    }

    /** The user taps a picture source; the first time the app asks for the storage and the camera. */
    private Intent pick(StartUpActivity screen, int source, Boolean allow) {
        screen.findViewById(source).performClick();
        // A null allow means the permissions were settled earlier, so the tap goes straight to the
        // picture source.
        if (allow != null) {
            // The first tap must leave the app as a permission request for storage and the camera,
            // in that order.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", driver.takeOutside().getAction());
            String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
            assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), List.of(asked));
            if (allow) shadowOf(driver.app).grantPermissions(asked);
            // The request code 291 is sent back as given; 0 and -1 are PackageManager's granted
            // and denied results.
            screen.onRequestPermissionsResult(291, asked, allow ? new int[] {0, 0} : new int[] {-1, -1});
            if (!allow) return null;
            // After a grant, the next outgoing intent is discarded and the source is tapped again;
            // the caller gets the intent from that second tap.
            driver.takeOutside();
            screen.findViewById(source).performClick();
        }
        return driver.takeOutside();
    }

    // The streams of a content URI (the app's FileProvider) are left open: closing their file
    // descriptor needs java.io opened to Robolectric (--add-opens java.base/java.io=ALL-UNNAMED).

    /** The crop app: cuts the 4:3 region at (x, y) of the given width from the picture it is given. */
    private void crop(StartUpActivity screen, Intent crop, int x, int y, int width) throws Exception {
        // The crop must ask for a 4:3 result.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(4, crop.getIntExtra("aspectX", 0));
        assertEquals(3, crop.getIntExtra("aspectY", 0));
        Bitmap given = BitmapFactory.decodeStream(driver.app.getContentResolver().openInputStream(crop.getData()));
        // The height follows the 4:3 ratio. For example, x 200, y 90 and width 400 on a 640 × 480
        // picture cut 400 × 300 from columns 200 to 599, of which the first 120 are red.
        Bitmap cut = Bitmap.createBitmap(given, x, y, width, width * 3 / 4);
        Intent result = new Intent();
        // The cut goes back the way the app asked: as a data extra when return-data is set,
        // otherwise written to the output URI.
        if (crop.getBooleanExtra("return-data", false)) {
            result.putExtra("data", cut);
        } else {
            cut.compress(Bitmap.CompressFormat.JPEG, 95, driver.app.getContentResolver().openOutputStream(crop.getParcelableExtra("output")));
        }
        // Delivers RESULT_OK to the screen as if the crop app had finished.
        shadowOf(screen).receiveResult(crop, android.app.Activity.RESULT_OK, result);
    }

    /**
     * The screen shows the cut (red up to the given x, then blue) and the device got it as a 320 x 240
     * JPEG. (Robolectric's default graphics give the scaled picture its size but not its pixels.)
     */
    private void assertSent(StartUpActivity screen, int width, int redUpTo) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(width * 3 / 4, shown.getHeight());
        // Probes row 10 ten pixels either side of the red-blue edge; the 200 and 60 thresholds
        // allow for JPEG blurring the colours.
        assertTrue(Color.red(shown.getPixel(redUpTo - 10, 10)) > 200 && Color.blue(shown.getPixel(redUpTo - 10, 10)) < 60);
        assertTrue(Color.blue(shown.getPixel(redUpTo + 10, 10)) > 200 && Color.red(shown.getPixel(redUpTo + 10, 10)) < 60);
        byte[] logo = first.logo();
        // FF D8 is the start-of-image marker every JPEG begins with.
        assertTrue("a JPEG", (logo[0] & 0xff) == 0xFF && (logo[1] & 0xff) == 0xD8);
        Bitmap sent = BitmapFactory.decodeByteArray(logo, 0, logo.length);
        // The device always gets 320 × 240, whatever the size of the cut, whether 400 × 300 or 160
        // × 120.
        assertEquals(320, sent.getWidth());
        assertEquals(240, sent.getHeight());
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedResizedAndSentAsTheStartUpPicture() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        StartUpActivity screen = startUp(driver.toMain());
        Intent gallery = pick(screen, R.id.tv_choose_pic, true);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/jpeg", gallery.getType());
        shadowOf(screen).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(inGallery(picture(640, 480))));

        crop(screen, driver.takeOutside(), 200, 90, 400);
        // The loading overlay is checked before the dialog, while the send is still under way.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_load).getVisibility());
        Dialog done = dialogWith(R.id.tv_alert_msg);
        assertEquals("The start-up picture was sent to the device.", ((TextView) done.findViewById(R.id.tv_alert_msg)).getText().toString());
        // Only OK can close the done dialog; its close icon is hidden.
        assertEquals(View.GONE, done.findViewById(R.id.iv_close).getVisibility());
        assertSent(screen, 400, 120);

        done.findViewById(R.id.tv_ok).performClick();
        assertTrue("the app closes", driver.runUntil(() -> screen.isFinishing() && count(first, "/exit") > 0, 5000));
    }

    @Test
    public void aPhotoOrASmallPictureIsSentOnceAllowedAndAFailedSendingIsReported() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        StartUpActivity screen = startUp(driver.toMain());
        // Denying both permissions returns no intent.
        assertNull(pick(screen, R.id.tv_take_pic, false));
        // A tap after the denial shows an AlertDialog instead of asking again; its positive button
        // opens the app's details settings.
        screen.findViewById(R.id.tv_take_pic).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("No permission : Camera"));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", driver.takeOutside().getAction());

        // The permissions are granted directly, so later picks pass null and go straight to the
        // source.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent camera = pick(screen, R.id.tv_take_pic, null);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // Writes the photo to the camera intent's output URI, as a camera app would, before
        // reporting success.
        picture(800, 600).compress(Bitmap.CompressFormat.JPEG, 95, driver.app.getContentResolver().openOutputStream(camera.getParcelableExtra("output")));
        shadowOf(screen).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        // The device is stopped before the crop result, so sending the picture fails.
        first.stop();
        // Cuts the full 800 × 600 picture, from 0, 0.
        crop(screen, driver.takeOutside(), 0, 0, 800);
        // Back pressed while sending must only show pls_wait.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("no leaving while it is sent", screen.getString(R.string.pls_wait), ShadowToast.getTextOfLatestToast());
        Dialog failed = dialogWith(R.id.tv_alert_msg);
        assertEquals("Failed", ((TextView) failed.findViewById(R.id.tv_alert_msg)).getText().toString());
        failed.findViewById(R.id.tv_ok).performClick();
        // Dismissing the failure dialog hides the loading overlay again.
        assertEquals(View.GONE, screen.findViewById(R.id.fl_load).getVisibility());

        // A new device on the same address lets the next send succeed.
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        Intent gallery = pick(screen, R.id.tv_choose_pic, null);
        shadowOf(screen).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(inGallery(picture(320, 240))));
        Intent crop = driver.takeOutside();
        assertTrue("a small picture comes back from the crop itself", crop.getBooleanExtra("return-data", false));
        // Cuts 160 × 120 at 80, 60 from the 320 × 240 picture; columns 80 to 159 are red, so red
        // ends 80 pixels into the cut.
        crop(screen, crop, 80, 60, 160);
        // The success dialog must be a new one, not the failure dialog still recorded.
        assertNotNull(dialogWith(R.id.tv_alert_msg, failed));
        assertSent(screen, 160, 80);
    }
}

/*
 * Launches the app under Robolectric and checks the way to a connected device: the privacy policy
 * on first run, the not-found view with its contact form, the device list, the PIN dialog, and the
 * report sent when a chosen device stops answering. Each test starts only the DeviceStandIn
 * instances it needs and, where a form is expected, a SupportStandIn whose address reaches the app
 * through the system property smartcontrol.support.url. tearDown stops whichever were started and
 * clears the property. Most tests call consentGiven before launch so the policy screen is skipped.
 */
package com.welrirel.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;
import standin.SupportStandIn;

/** Finding the device, the privacy policy, choosing a device and connecting, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * There is no setUp; each test builds its own devices and state before driver.launch.
     */
    private final AppDriver driver = new AppDriver();
    private DeviceStandIn first;
    private DeviceStandIn second;
    private SupportStandIn support;

    @After
    public void tearDown() throws Exception {
        driver.shutdown();
        // Null checks because each test starts only some of these; the unanswering-device test
        // nulls first after stopping it, so it is not stopped twice.
        if (first != null) first.stop();
        if (second != null) second.stop();
        if (support != null) support.stop();
        System.clearProperty("smartcontrol.support.url");
    }

    private DeviceStandIn device(String ip, String name, String mac) throws Exception {
        DeviceStandIn d = new DeviceStandIn(ip, name, mac, 20200717);
        d.start();
        return d;
    }

    private void consentGiven() {
        // The same file and key the policy screen writes on consent, as the first test checks.
        driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).edit().putBoolean("check", true).commit();
    }

    private SupportStandIn support() throws Exception {
        // Started with 0, and the app is pointed at whatever url() reports.
        support = new SupportStandIn(0);
        System.setProperty("smartcontrol.support.url", support.url());
        return support;
    }

    @Test
    public void aFoundDeviceLeadsToThePolicyThenConsentIsRemembered() throws Exception {
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        driver.launch();
        PrivacyPolicyActivity policy = driver.runUntil(PrivacyPolicyActivity.class, 15000);
        assertNotNull("the policy is asked on the first run", policy);
        assertEquals(View.VISIBLE, policy.findViewById(R.id.tv_pp).getVisibility());
        // The driver reads the title of the app's notification, which names the policy screen.
        assertEquals("the notification names the screen", "Privacy Policy", driver.notificationTitle());

        policy.findViewById(R.id.tv_pp).performClick();
        assertNotNull("after consent the device list follows", driver.runUntil(DeviceActivity.class, 15000));
        assertTrue(driver.app.getSharedPreferences("privacy_policy.html", Context.MODE_PRIVATE).getBoolean("check", false));
    }

    @Test
    public void withoutAnyDeviceTheNotFoundViewShowsAndTheContactFormIsSent() throws Exception {
        consentGiven();
        support();
        sendContactFormWhenNothingIsFound();
        assertTrue(driver.runUntil(() -> !support.forms().isEmpty(), 10000));
        Map<String, String> sent = support.forms().get(0);
        assertEquals("ann@example.org", sent.get("email"));
        // Besides the fields typed in, the form is sent with cont_type AS; the connect log sent
        // later uses RP.
        assertTrue(sent.get("cont_info").contains("My radio is not found"));
        assertEquals("AS", sent.get("cont_type"));
    }

    @Test
    public void aContactFormThatCannotBeSentSaysSo() {
        consentGiven();
        // No server is started at this address, so sending the form fails.
        System.setProperty("smartcontrol.support.url", "http://127.0.0.1:9/contact");
        sendContactFormWhenNothingIsFound();
        assertTrue(driver.runUntil(() -> "Sending failed, please try again later".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** With no device found, the not-found view's contact form is filled in and sent. */
    private void sendContactFormWhenNothingIsFound() {
        driver.launch();
        // Up to 30 s is allowed for the search to give up and show the not-found view.
        assertTrue(driver.runUntil(() -> driver.current.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE, 30000));

        driver.current.findViewById(R.id.tv_contact).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.edit_user)).setText("Ann");
        ((EditText) form.findViewById(R.id.edit_email)).setText("ann@example.org");
        ((EditText) form.findViewById(R.id.edit_version)).setText("1.0");
        ((EditText) form.findViewById(R.id.edit_desc)).setText("My radio is not found");
        form.findViewById(R.id.tv_submit).performClick();
    }

    @Test
    public void aDeviceWhoseAddressBeginsAnotherOneIsListedToo() throws Exception {
        consentGiven();
        first = device("127.0.0.10", "Living Room", "00:11:22:33:44:01");
        second = device("127.0.0.1", "Kitchen", "00:11:22:33:44:02");
        driver.launch();
        DeviceActivity devices = driver.runUntil(DeviceActivity.class, 15000);
        assertNotNull(devices);
        ListView list = devices.findViewById(R.id.lv);
        assertTrue(driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
    }

    @Test
    public void withoutWifiTheWifiNoticeShows() {
        driver.wifi(false);
        driver.launch();
        // With wifi off, half a second is enough for the wifi notice to show and the progress bar
        // to be gone.
        driver.run(500);
        assertEquals(View.VISIBLE, driver.current.findViewById(R.id.ll_wifi).getVisibility());
        assertEquals(View.GONE, driver.current.findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void twoDevicesAreListedAndTheChosenOneIsConnected() throws Exception {
        consentGiven();
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        second = device("127.0.0.2", "Kitchen", "00:11:22:33:44:02");
        driver.launch();
        DeviceActivity devices = driver.runUntil(DeviceActivity.class, 15000);
        assertNotNull(devices);
        ListView list = devices.findViewById(R.id.lv);
        assertTrue(driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));

        // The row order is not fixed, so the Kitchen row is found through the name in its item
        // map.
        int kitchen = ((Map<?, ?>) list.getAdapter().getItem(0)).get("name").equals("Kitchen") ? 0 : 1;
        shadowOf(list).performItemClick(kitchen);
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        // Only the chosen device receives /init.
        assertTrue(second.requests().contains("/init"));
        assertTrue(!first.requests().contains("/init"));
    }

    @Test
    public void aPinIsAskedRefusedWhenWrongAndSavedWhenRight() throws Exception {
        consentGiven();
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        first.setPin("1234");
        driver.launch();
        // A single found device is chosen without a list, and its PIN is asked first.
        assertTrue("the lone device is picked and asks for its PIN",
                driver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.edit_pin) != null, 30000));

        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.edit_pin)).setText("9999");
        pin.findViewById(R.id.tv_ok).performClick();
        // A wrong PIN shows a new dialog instance, not the old one, with its message view visible.
        assertTrue("a wrong PIN brings the dialog back with its notice",
                driver.runUntil(() -> ShadowDialog.getLatestDialog() != pin && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_msg).getVisibility());

        ((EditText) again.findViewById(R.id.edit_pin)).setText("1234");
        again.findViewById(R.id.tv_ok).performClick();
        assertNotNull(driver.runUntil(MainActivity.class, 10000));
        // The right PIN is saved in the PIN preferences under the device's MAC address.
        assertEquals("1234", driver.app.getSharedPreferences("PIN", Context.MODE_PRIVATE).getString("00:11:22:33:44:01", ""));
    }

    @Test
    public void aDeviceThatDoesNotAnswerSendsTheConnectLog() throws Exception {
        consentGiven();
        support();
        first = device("127.0.0.1", "Living Room", "00:11:22:33:44:01");
        driver.launch();
        DeviceActivity devices = driver.runUntil(DeviceActivity.class, 15000);
        assertNotNull(devices);
        ListView list = devices.findViewById(R.id.lv);
        assertTrue(driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
        // The device stops after it is listed, so the tap reaches a device that no longer answers.
        first.stop();
        first = null;

        shadowOf(list).performItemClick(0);
        // The failed connection sends a form with cont_type RP whose text mentions /init, and a
        // toast follows.
        assertTrue(driver.runUntil(() -> !support.forms().isEmpty(), 20000));
        List<Map<String, String>> forms = support.forms();
        assertEquals("RP", forms.get(0).get("cont_type"));
        assertTrue(forms.get(0).get("cont_info").contains("/init"));
        assertTrue(driver.runUntil(() -> ShadowToast.getLatestToast() != null, 5000));
    }
}

/*
 * Runs the launch screen. onCreate resets the shared AppState scan fields, builds the request auth
 * header and wires the buttons, then checkWifi either shows a Wi-Fi notice that rechecks itself or
 * calls startScan. startScan asks ScanService to scan and polls AppState.devices once a second
 * through scanHandler. finishScan appends an entry to AppState.scanLog and routes to the privacy
 * policy, DeviceActivity or the not-found view, which offers a contact dialog. Its ContactSender
 * thread posts the form and log over HTTP, and ResultHandler then calls openResultScreen or
 * showNotFound. Each wait loop clears the old scanHandler's callbacks before starting, so a newer
 * loop stops the older one.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launch screen checks Wi-Fi, starts ScanService and polls AppState.devices once a second.
 * It then routes to the privacy policy, the device list, the control screen or the not-found view.
 * The static fields are shared by every instance.
 */
public class LaunchActivity extends Activity {

    /**
     * Static, shared by the submit validation and ResultHandler; the toast shown after a send
     * reads whatever was stored last.
     */
    private static String statusMessage;
    /**
     * Overwritten on every scan poll tick, so finishScan logs the time of the last tick rather
     * than the scan start.
     */
    private static String scanTime;
    /**
     * The four user fields are filled on submit and read later by the ContactSender thread and by
     * ResultHandler.
     */
    private static String userName;
    private static String userEmail;
    private static String userVersion;
    private static String contactInfo;
    /**
     * Tick counter shared by the Wi-Fi, scan and not-found wait loops; each loop resets it to 0
     * before posting its first tick.
     */
    private static int scanSeconds;
    private TextView scanText;
    private ProgressBar progressBar;
    private LinearLayout notFoundLayout;
    private ImageView logoView;
    private LinearLayout wifiLayout;
    private Activity activity;
    private Handler scanHandler;
    /**
     * Captured once in onCreate; finishScan reads this snapshot, not the live connection state.
     */
    private static NetworkInfo wifiNetworkInfo;
    private static WifiInfo wifiInfo;
    private Dialog contactDialog;
    /**
     * Set while the contact dialog is open so the not-found loop does not start a rescan
     * underneath it.
     */
    private boolean contactDialogShowing;
    /**
     * Created while the activity is constructed, so messages sent from ContactSender's background
     * thread are handled on that thread's looper.
     */
    private Handler resultHandler = new ResultHandler(LaunchActivity.this);

    /**
     * 기기스캔 결과를 체크후에 해당되는 스크린창을 호출한다.
     */
    private void openResultScreen() {
        try {
            Intent intent = new Intent();
            // The chosen device's ip and name are copied into AppState before MainActivity starts,
            // so the next screen needs no extras.
            if (AppState.devices.length() == 1) {//스캔된 기기가 1개 일때 그 기기에 대한 원격조정창을 현시한다.(MainActivity 화면)
                JSONObject deviceObject = AppState.devices.getJSONObject(0);
                AppState.deviceIp = deviceObject.optString("ip");
                AppState.deviceName = deviceObject.optString("name");
                intent.setClass(activity, MainActivity.class);
            } else if (AppState.devices.length() > 1) {//스캔된 기기가 1개이상 일때 기기를 선택하기 위한 화면창(DeviceActivity)을 현시한다.
                // More than one device: the list screen picks from AppState.devices itself, so
                // nothing is copied here.
                intent.setClass(activity, DeviceActivity.class);
            } else {//기기가 발견되지 않을경우 해당 화면창을 현시한다.
                showNotFound();
                return;
            }
            // Finishing keeps the launch screen out of the back stack once a result screen is
            // shown.
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // A JSON read failure is treated the same as finding no device.
            showNotFound();
        }
    }

    /**
     * WIFI연결을 확인하고 연결되지 않았으면 안내를 현시하며, 연결되어 있으면 스캔을 시작한다.
     */
    private void checkWifi() {
        try {
            PermissionChecker permissionChecker = new PermissionChecker();
            // No Wi-Fi: hide the scan progress and logo and show the Wi-Fi notice with its
            // settings button.
            if (!permissionChecker.isWifiAvailable(LaunchActivity.this)) {
                progressBar.setVisibility(View.GONE);
                scanText.setText(R.string.notice_wifi);
                logoView.setVisibility(View.GONE);
                wifiLayout.setVisibility(View.VISIBLE);
                notFoundLayout.setVisibility(View.GONE);
                if (scanHandler != null) {
                    // Stops whichever loop was running, such as a scan poll that detected the lost
                    // Wi-Fi and called here.
                    scanHandler.removeCallbacksAndMessages(null);
                }
                scanSeconds = 0;
                scanHandler = new Handler();
                scanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanSeconds++;
                        // Ticks 1 to 5 only re-post; on tick 6 (about six seconds) checkWifi runs
                        // again, resetting the counter and either repeating this wait or starting
                        // a scan.
                        if (scanSeconds > 5) {
                            checkWifi();
                        } else {
                            scanHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
            } else {
                startScan();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 기기가 스캔되지 않았을때 호출되는 함수
     */
    private void showNotFound() {
        try {
            //스캔서비스를 중지시킨다.
            Intent intent = new Intent();
            intent.setClass(this, ScanService.class);
            // Stop request for the service; the same start call used to begin a scan carries the
            // option extra.
            intent.putExtra("option", "stop");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            progressBar.setVisibility(View.GONE);
            // Two dash-prefixed notice lines separated by a blank line.
            String desc = " - " + getString(R.string.notice_device) + "\n\n";
            desc += " - " + getString(R.string.notice_restart);
            scanText.setText(desc);
            logoView.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.VISIBLE);
            scanSeconds = 0;
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            scanHandler = new Handler();
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        scanSeconds++;
                        // Rescans after six ticks only while the dialog is closed; with the dialog
                        // open the loop keeps re-posting each second, so the rescan starts on the
                        // first tick after it closes.
                        if (scanSeconds > 5 && !contactDialogShowing) {
                            checkWifi();
                        } else {
                            scanHandler.postDelayed(this, 1000);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, 1000);
        } catch (Exception e) {
            // If building the view fails, fall back to the Wi-Fi check, which starts a fresh loop.
            checkWifi();
        }
    }

    /**
     * 스캔작업을 시작하는 메소드
     */
    private void startScan() {
        try {
            // A leftover contact dialog is dismissed so it does not stay over the scan view.
            if (contactDialog != null)
                contactDialog.dismiss();
            wifiLayout.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            scanText.setText(R.string.scan);
            logoView.setVisibility(View.VISIBLE);

            Intent intent = new Intent();
            intent.setClass(this, ScanService.class);
            intent.putExtra("option", "scan");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            // The counter restarts so the ten-tick timeout is measured from this scan.
            scanSeconds = 0;

            if (scanHandler != null)
                scanHandler.removeCallbacksAndMessages(null);
            scanHandler = new Handler();
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        scanSeconds++;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                        Date date = new Date();
                        scanTime = dateFormat.format(date);
                        //WIFI가 연결되지 않은 경우 체크
                        PermissionChecker permissionChecker = new PermissionChecker();
                        // Wi-Fi lost mid-scan: checkWifi replaces this loop with the Wi-Fi notice
                        // loop, and returning skips the re-post.
                        if (!permissionChecker.isWifiAvailable(LaunchActivity.this)) {
                            checkWifi();
                            return;
                        }

                        // Any device ends the scan at once; e.g. devices appearing on tick 3 route
                        // after about three seconds. With none, tick 11 gives "None".
                        if (AppState.devices.length() > 0)
                            finishScan("List");
                        else if (scanSeconds > 10)
                            finishScan("None");
                        else
                            scanHandler.postDelayed(this, 1000);
                    } catch (Exception ignored) {
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * 스캔작업을 마무리하는 메소드
     *
     * @param option String
     *               기기가 발견된 기기가 있으면 발견된 기기를 선택하기 위한 화면창을 호출하도록 옵션을 "List"로 설정하고
     *               그렇지 않을경우에는 기기가 발견되지 않았음을 현시하는 화면창을 호출하도록 옵션을 "None"으로 설정한다.
     */
    private void finishScan(String option) {
        try {
            // Trimmed so the equals("List") test in the finally block matches despite stray
            // spaces.
            option = option.trim();

            // Angle brackets in the scan message become full-width forms so they cannot be read as
            // tags in the log, which marks entries with <b>.
            AppState.scanMessage = AppState.scanMessage.replace("<", "＜");
            AppState.scanMessage = AppState.scanMessage.replace(">", "＞");

            String myIPAddress = "";
            // Walks every interface and keeps the last non-loopback IPv4 address found; it runs
            // only when the Wi-Fi snapshot was connected or connecting.
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting()) {
                Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (enumNetworkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                    Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                    while (enumInetAddress.hasMoreElements()) {
                        InetAddress inetAddress = enumInetAddress.nextElement();
                        if (inetAddress.isLoopbackAddress()) {
                            continue;
                        }
                        if (inetAddress instanceof Inet4Address)
                            myIPAddress = inetAddress.getHostAddress();
                    }
                }
            }
            // When the Wi-Fi info snapshot exists, its address replaces the interface result.
            if (wifiInfo != null) {
                int intAddress = wifiInfo.getIpAddress();
                // getIpAddress holds the first octet in the lowest byte, so 0x0100A8C0 formats as
                // 192.168.0.1.
                myIPAddress = String.format(Locale.US, "%d.%d.%d.%d", (intAddress & 0xff), (intAddress >> 8 & 0xff), (intAddress >> 16 & 0xff), (intAddress >> 24 & 0xff));
            }

            //오류로그를 저장하다.
            String logDesc = "";
            logDesc += "\n\n=================================================================\n\n";
            logDesc += "<b>" + "Scan Done : " + scanTime + "</b>\n";
            logDesc += "<b>" + "Result : " + option + " / device : " + AppState.devices.length() + " / init : " + AppState.initState + "</b>";
            // This logs the address from the previous scan. localIp is overwritten with the
            // current one only after the entry is appended.
            logDesc += "\n<b>" + "IP : " + AppState.localIp + "</b>";
            logDesc += "\n<b>" + "IP Log : " + myIPAddress + "</b>";
            logDesc += "\n<b>" + "App Version : " + AppState.versionName + "</b>";
            logDesc += "\n<b>" + "Scan Second : " + scanSeconds + "</b>";
            logDesc += "\n<b>" + "Message : " + AppState.scanMessage + "</b>";
            // scanLog only grows; each scan adds one entry, and ContactSender sends the whole
            // accumulated log.
            AppState.scanLog += logDesc;
            AppState.localIp = myIPAddress;
        } catch (Exception ignored) {
        } finally {
            // Runs even if logging threw. Until the privacy policy preference records a check, and
            // while Wi-Fi is up, the policy screen takes precedence over the scan result.
            if (!getSharedPreferences("privacy_policy.html", MODE_PRIVATE).getBoolean("check", false) && new PermissionChecker().isWifiAvailable(LaunchActivity.this)) {
                Bundle bundle = new Bundle();
                // Passes check=false to the policy screen along with the request.
                bundle.putBoolean("check", false);
                Intent intent = new Intent();
                intent.setClass(activity, PrivacyPolicyActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                //화면 전이 효과 설정
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else if (option.equals("List")) {
                Intent intent = new Intent();
                intent.setClass(activity, DeviceActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Covers "None" and any other option value.
                showNotFound();
            }
        }
    }

    /**
     * 스캔서비스를 종료하는 메소드
     */
    public void stopScanService() {
        // Same stop request as in showNotFound; exceptions from starting the service are
        // swallowed.
        try {
            Intent intent = new Intent();
            intent.setClass(this, ScanService.class);
            intent.putExtra("option", "stop");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);

        Intent mIntent = getIntent();
        // A relaunch that only brings an existing task to the front closes this duplicate instead
        // of rescanning.
        if ((mIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // When another activity is open and a device is already selected, this instance closes
        // instead of resetting that selection.
        if (AllApplication.getInstance().getActivityCount() > 1 && AppState.deviceIp != null) {
            finish();
            return;
        }
        AllApplication.getInstance().addActivity(this);

        AppState.appStarted = true;

        // Clears the previous scan state so openResultScreen and finishScan see only devices found
        // from now on.
        AppState.initState = "N";
        AppState.devices = new JSONArray();
        AppState.deviceEntries = new ArrayList<>();
        AppState.selectedDevice = null;
        AppState.deviceName = null;
        AppState.deviceIp = null;

        AppState.authHeader = "USERNAME:PASSWORD";
        // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise end up inside
        // the header value.
        AppState.authHeader = "Basic " + Base64.encodeToString(AppState.authHeader.getBytes(), Base64.NO_WRAP);

        contactDialogShowing = false;

        activity = this;

        // Cached for ContactSender's caller, which toasts it off the view hierarchy.
        AppState.waitMessage = getResources().getString(R.string.pls_wait);

        PackageManager pm = getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // On a lookup failure versionName keeps its previous value.
            AppState.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        //finish button
        ImageView quitImageView = findViewById(R.id.iv_quit);
        // Quit stops the polling loop, then kills the process so background work ends with it.
        quitImageView.setOnClickListener(v -> {
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            Process.killProcess(Process.myPid());
        });

        TextView versionTextView = findViewById(R.id.tv_version);
        versionTextView.setText(getResources().getString(R.string.version) + " " + AppState.versionName);

        scanText = findViewById(R.id.tv_scan);
        logoView = findViewById(R.id.iv_logo_icon);
        notFoundLayout = findViewById(R.id.ll_not_find);
        TextView refreshBtn = findViewById(R.id.tv_refresh);
        TextView contactBtn = findViewById(R.id.tv_contact);
        progressBar = findViewById(R.id.pb);
        wifiLayout = findViewById(R.id.ll_wifi);
        TextView rescanBtn = findViewById(R.id.tv_rescan);
        TextView setWifiBtn = findViewById(R.id.tv_set_wifi);
        // Refresh and rescan both hide the not-found view and rerun the Wi-Fi check.
        refreshBtn.setOnClickListener(v -> {
            notFoundLayout.setVisibility(View.GONE);
            checkWifi();
        });
        contactBtn.setOnClickListener(v -> {
            try {
                // Set before inflating, so an exception further down is caught and clears the flag
                // again.
                contactDialogShowing = true;

                View dialogView = View.inflate(activity, R.layout.contact, null);
                EditText userEditText = dialogView.findViewById(R.id.edit_user);
                EditText emailEditText = dialogView.findViewById(R.id.edit_email);
                EditText descEditText = dialogView.findViewById(R.id.edit_desc);
                EditText versionEditText = dialogView.findViewById(R.id.edit_version);
                TextView dialogVersionTextView = dialogView.findViewById(R.id.tv_version);
                TextView submitTextView = dialogView.findViewById(R.id.tv_submit);
                ImageView closeImageView = dialogView.findViewById(R.id.iv_close);

                dialogVersionTextView.setVisibility(View.VISIBLE);
                versionEditText.setVisibility(View.VISIBLE);

                // A new dialog is built on each click; contactDialog always refers to the latest
                // one, which startScan dismisses.
                contactDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Closing hides the keyboard first, and the finally block clears the flag even if
                // dismiss throws.
                closeImageView.setOnClickListener(v1 -> {
                    try {
                        if (imm != null)
                            imm.hideSoftInputFromWindow(userEditText.getWindowToken(), 0);
                        contactDialog.dismiss();
                    } catch (Exception ignored) {
                    } finally {
                        contactDialogShowing = false;
                    }
                });
                // requestWindowFeature has to come before setContentView, or the platform rejects
                // it.
                contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                contactDialog.setContentView(dialogView);

                submitTextView.setOnClickListener(v1 -> {
                    try {
                        Toast toast;
                        userName = userEditText.getText().toString();
                        userEmail = emailEditText.getText().toString();
                        userVersion = versionEditText.getText().toString();
                        contactInfo = descEditText.getText().toString();
                        String txt = getResources().getString(R.string.pls_enter_column);
                        // Checks run in order: name, empty email, email pattern, version,
                        // description. The first failure toasts the pls_enter_column text with "*"
                        // replaced by that field's label.
                        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(userEmail).matches();
                        if (userName.length() == 0) {
                            userEditText.requestFocus();
                            statusMessage = txt.replace("*", getResources().getString(R.string.user));
                            toast = Toast.makeText(activity.getApplicationContext(), statusMessage, Toast.LENGTH_SHORT);
                            toast.show();
                        } else if (userEmail.length() == 0) {
                            emailEditText.requestFocus();
                            statusMessage = txt.replace("*", getResources().getString(R.string.email));
                            toast = Toast.makeText(activity.getApplicationContext(), statusMessage, Toast.LENGTH_SHORT);
                            toast.show();
                        } else if (!isEmail) {
                            emailEditText.requestFocus();
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.email_error, Toast.LENGTH_SHORT);
                            toast.show();
                        } else if (userVersion.length() == 0) {
                            // Unlike the other fields, an empty version does not move focus.
                            statusMessage = txt.replace("*", getResources().getString(R.string.version));
                            toast = Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT);
                            toast.show();
                        } else if (contactInfo.length() == 0) {
                            descEditText.requestFocus();
                            statusMessage = txt.replace("*", getResources().getString(R.string.desc));
                            toast = Toast.makeText(activity.getApplicationContext(), statusMessage, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), AppState.waitMessage, Toast.LENGTH_SHORT).show();
                            // The thread reads the static user fields, which were set just above,
                            // before the dialog closes.
                            new ContactSender().start();
                            statusMessage = getResources().getString(R.string.received_msg);
                            contactDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                        contactDialog.dismiss();
                    } finally {
                        if (imm != null)
                            imm.hideSoftInputFromWindow(userEditText.getWindowToken(), 0);
                        // After a failed check the dialog stays open, so the flag stays true;
                        // after a send or an error it becomes false.
                        contactDialogShowing = contactDialog.isShowing();
                    }
                });
                // Not cancelable, so only close or a successful submit dismisses it, and both
                // update the flag.
                contactDialog.setCancelable(false);
                contactDialog.show();
            } catch (Exception ignored) {
                contactDialogShowing = false;
            }
        });
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Both Wi-Fi snapshots are static, taken here and read later by finishScan.
            wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        rescanBtn.setOnClickListener(v -> {
            notFoundLayout.setVisibility(View.GONE);
            checkWifi();
        });
        setWifiBtn.setOnClickListener(v -> {
            // Opens the system Wi-Fi settings; returning does not recheck by itself, since the
            // notice loop does that every six seconds.
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(wifiIntent);
        });
        // Starts the first check after every view and listener is set up, since the loops use
        // them.
        checkWifi();
    }

    /**
     * 해당 클래스메소드의 종료전에 해당 메소드가 진행된다.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the polling loop so no callback runs against the destroyed views.
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            //스캔된 기기가 없으면 서비스를 중지한다.
            if (AppState.devices.length() == 0) {
                stopScanService();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 자기 클래스안에서 키를 누를때 현시된다.
     * KeyEvent.KEYCODE_BACK 즉 OS의 후退키를 누르면 프로그람을 종료한다.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the quit button: it stops polling, finishes and kills the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            Process.killProcess(Process.myPid());
            return true;
        }
        // Other keys return false without calling super, so the default key handling is not run
        // here.
        return false;
    }

    /**
     * 새 인텐트를 받으면 WIFI연결을 확인하고 다시 스캔한다.
     */
    @Override
    protected void onNewIntent(Intent mIntent) {
        super.onNewIntent(mIntent);
        // Stores the new intent so getIntent returns it, then rescans from the Wi-Fi check.
        setIntent(mIntent);
        checkWifi();
    }

    /**
     * 기기가 발견되지 않았을때 피드백으로 전달되는 내용을 전송(회신)하기 위한 내부쓰레드클래스
     */
    private class ContactSender extends Thread {
        public void run() {
            super.run();
            Bundle bundle = new Bundle();
            HttpURLConnection conn = null;
            try {
                // The endpoint comes from a system property, with the built-in default used when
                // the property is not set.
                URL url = new URL(System.getProperty("smartcontrol.support.url", "https://support.example/embedded/GetContact_Android.php"));
                conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.connect();
                String sendMsg;
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // Appended to the shared log itself, so every later send also carries this line.
                AppState.scanLog += "\n\n<b>" + "Check device again : " + AppState.devices.length() + "</b>";
                // The full scan log and app version are appended to the description, so what the
                // user typed comes first in cont_info.
                contactInfo += "\n\n<b>" + "Please delete the following log when replying<br>";
                contactInfo += "Scan Start :" + AppState.scanLog + "</b>\n";
                contactInfo += "\n\n=================================================================\n";
                contactInfo += "\n<b>" + "App Version : " + AppState.versionName + "</b>";
                // Form-encoded body: each key and value is encoded in UTF-8 and the pairs are
                // joined with "&".
                sendMsg = URLEncoder.encode("lan", "UTF-8") + "=" + URLEncoder.encode(AppState.language, "UTF-8") + "&"
                        + URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(userName, "UTF-8") + "&" + URLEncoder.encode("email", "UTF-8")
                        + "=" + URLEncoder.encode(userEmail, "UTF-8") + "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(userVersion, "UTF-8") + "&"
                        + URLEncoder.encode("cont_info", "UTF-8") + "=" + URLEncoder.encode(contactInfo, "UTF-8") + "&"
                        + URLEncoder.encode("cont_type", "UTF-8") + "=" + URLEncoder.encode("AS", "UTF-8");
                // The encoded body contains only ASCII, so the default charset of getBytes does
                // not change the bytes.
                dos.write(sendMsg.getBytes()); // 요청 파라미터 전송
                dos.flush();
                dos.close();

                // The result is the HTTP reason phrase. When an exception occurs the result is
                // "NG", and the handler shows the send error message.
                String res = conn.getResponseMessage();
                bundle.putString("result", res);
            } catch (Exception ignored) {
                bundle.putString("result", "NG");
            } finally {
                // Runs on success and failure alike, so ResultHandler always gets a message that
                // decides the next screen.
                if (conn != null)
                    conn.disconnect();
                Message msg = new Message();
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            }
        }
    }

    /**
     * LaunchActivity(화면창)의 Methods, Objects를 사용할 수 있는 Handler Class
     */
    private static class ResultHandler extends Handler {
        /**
         * Held weakly, so a reply arriving after the activity is gone does not keep it in memory
         * and is dropped.
         */
        private WeakReference<LaunchActivity> activityRef;

        ResultHandler(LaunchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * 문자열로 메세지를 받는다.
         * 유효하지 못한 메세지를 받았을때(NG) 전송오류 메세지를 현시한다.
         *
         * @param msg Message
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LaunchActivity activity = activityRef.get();
            if (activity == null)
                return;
            Bundle bundle = msg.getData();
            // A missing result reads as an empty string, which is handled like success.
            String result = bundle.getString("result", "");
            if (result.equals("NG")) {
                statusMessage = activity.getResources().getString(R.string.error_submit);
            } else if (!userEmail.equals("service@support.example")) {
                statusMessage = activity.getResources().getString(R.string.received_msg);
            }
            Toast.makeText(activity, statusMessage, Toast.LENGTH_LONG).show();
            // Routes by devices found by the still-running scan service: openResultScreen when any
            // exist and initState is not "E", otherwise the not-found view, which restarts its
            // rescan timer.
            if (AppState.devices.length() > 0 && !AppState.initState.equals("E"))
                activity.openResultScreen();
            else
                activity.showNotFound();
        }
    }
}

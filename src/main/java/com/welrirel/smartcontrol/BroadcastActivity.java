/*
 * Runs a hold-to-talk screen: a long press on the intercom button records msg.wav through
 * WavRecorder, and releasing the button hands the file to BroadcastService, and also to
 * MultiRoomService when extra rooms are chosen. In broadcast mode the screen then polls the
 * device's /playinfo page until handleStatus ends the broadcast. Leaving after a send requests
 * /gochild and goes through checkSwUpdate before returning to MainActivity. Menu items open a
 * device-choice dialog, which connects through connectWithPin, or a multi-room checklist, and
 * either can trigger a timed ScanService rescan. Static flags and AppState fields are shared by
 * all the Handler chains, which wait for AppState.requestDone before they read
 * AppState.responseText or AppState.connectState.
 */
package com.welrirel.smartcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static fields outlive the activity instance, so onCreate resets the flags it depends on before
 * any listener can run.
 */
public class BroadcastActivity extends AppCompatActivity {
    /**
     * Set by a long press and cleared on finger lift or by the timer at 30 s; when it is false,
     * the timer runnable returns without posting itself again.
     */
    private static boolean isRecording;
    /**
     * Set at the start of every stopRecordingAndSend call, even one that discards a short clip;
     * exitIntercom uses it to choose the /gochild path over returning directly.
     */
    private static boolean sent;
    /**
     * Works as a gate: the menu actions and exitIntercom run only while it is true and clear it at
     * once, so a second tap is ignored until a dialog or completion path sets it again.
     */
    private static boolean finished;
    /**
     * True when the screen navigates away on its own; onStop stores its negation in
     * AppState.inBackground, which onDestroy checks.
     */
    private static boolean leaving;
    /**
     * Tells onScanFinished which dialog to reopen after a rescan: the device-choice dialog when
     * true, the multi-room list otherwise.
     */
    private static boolean choiceRequested;
    /**
     * Seconds counted by the recording timer; both button listeners reset it to 0, and
     * stopRecordingAndSend requires it to be above 1.
     */
    private static int elapsedSeconds;
    /**
     * Counts /playinfo polling rounds; once it passes 30, handleStatus stops the broadcast
     * whatever the device reports.
     */
    private static int playTicks;
    /**
     * Counts scan timer ticks; the sixth tick ends the scan.
     */
    private static int scanTicks;
    /**
     * Counts the rounds in which requestDone was true after InitController started; more than 10
     * such rounds give up the connection.
     */
    private static int pinTicks;
    /**
     * Counts one-second rounds that saw AppState.sendStatus as Done; the message flow stops after
     * three of them.
     */
    private static int sendTicks;
    /**
     * These three parallel arrays back the multi-room checklist, with index 0 as the All row. They
     * are static so the static selectionConfirmListener can read them.
     */
    private static String[] deviceNames;
    private static String[] deviceIps;
    private static boolean[] deviceChecked;
    private String filePath;
    private String title;
    private String option;
    private Activity activity;
    private String deviceName;
    private String deviceIp;
    private String macAddress;
    private TextView statusText;
    private ImageButton intercomButton;
    /**
     * Taken from WavRecorder.getInstance(false) at each recording start and released in
     * stopRecordingAndSend or when prepare fails.
     */
    private WavRecorder recorder;
    /**
     * The msg.wav file created by initRecordFile; its existence and length decide whether a
     * recording is sent.
     */
    private File messageFile;
    private LinearLayout loadingLayout;
    private AlertDialog deviceDialog;
    /**
     * Replaced with a new Handler each time a polling chain starts, so the clean-up calls act on
     * whichever chain was started last.
     */
    private Handler mainHandler;
    private Handler playInfoHandler;
    private Handler scanHandler;
    /**
     * A snapshot of the device that was current in onCreate; restoreConnection copies these four
     * values back into AppState.
     */
    private String savedDeviceName;
    private String savedDeviceIp;
    private String savedMacAddress;
    private String savedDlnaName;
    /**
     * Attached only as the OK button of the multi-room dialog. On BUTTON_POSITIVE (-1) it rebuilds
     * AppState.multiRoomIps from the ticked rows, starting at index 1 so the All row with its
     * empty IP is skipped. For example, checked {true, true, false} with IPs {"", A, B} gives [A].
     * An exception leaves the list as built so far.
     */
    static DialogInterface.OnClickListener selectionConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finished = true;
            if (which == -1) {
                try {
                    if (deviceChecked != null && deviceChecked.length > 0) {
                        AppState.multiRoomIps = new ArrayList<>();
                        for (int i = 1; i < deviceChecked.length; i++) {
                            if (deviceChecked[i]) {
                                AppState.multiRoomIps.add(deviceIps[i]);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * A null root, so inflate returns the inflated multi_device title view itself.
     */
    private ViewGroup dialogContainer = null;
    /**
     * The checklist's ListView, taken after create() so the tick callback can tick or untick the
     * All row on screen as well as in deviceChecked.
     */
    private ListView deviceListView = null;

    /**
     * Shows the loading overlay and clears all three handlers so no polling callback runs after
     * finish(). It sets leaving so onStop does not mark the app as backgrounded, then opens
     * MainActivity with a slide transition.
     */
    private void returnToMain() {
        loadingLayout.setVisibility(View.VISIBLE);
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (playInfoHandler != null) {
            playInfoHandler.removeCallbacksAndMessages(null);
        }
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
        leaving = true;
        Intent intent = new Intent();
        intent.setClass(BroadcastActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Stops any running scan and asks ScanService to stop, then lists AppState.devices as radio
     * buttons whose ids equal their array index. OK switches AppState to the picked device and
     * connects; the op text starts a rescan that reopens this dialog.
     */
    private void showChoiceDialog() {
        try {
            loadingLayout.setVisibility(View.GONE);
            statusText.setText(title);
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent();
            intent.setClass(activity, ScanService.class);
            intent.putExtra("option", "stop");
            startService(intent);
            View view = View.inflate(activity, R.layout.choice, null);
            final LinearLayout llChoice = view.findViewById(R.id.ll_choice);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            TextView tvOp = view.findViewById(R.id.tv_op);
            TextView tvOk = view.findViewById(R.id.tv_ok);
            ImageView ivClose = view.findViewById(R.id.iv_close);
            final RadioGroup radioGroup = view.findViewById(R.id.rg);
            tvOp.setVisibility(View.VISIBLE);
            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            tvTitle.setText(R.string.device_choose);
            ivClose.setOnClickListener(v -> {
                finished = true;
                dialog.dismiss();
            });
            // Starts from the current device with an empty MAC, so pressing OK without picking
            // another row hits the early return below.
            deviceName = AppState.deviceName;
            deviceIp = AppState.deviceIp;
            macAddress = "";
            final int total = AppState.devices.length();
            int selectedIndex = 0;
            // Each row is made 2.5 title line heights tall to give a larger touch target.
            int touchTarget = (int) (tvTitle.getLineHeight() * 2.5);
            if (total > 0) {
                for (int i = 0; i < total; i++) {
                    try {
                        JSONObject item = AppState.devices.getJSONObject(i);
                        String ip = item.optString("ip");
                        String name = item.optString("name");
                        RadioButton rb = new RadioButton(activity);
                        rb.setText(name);
                        rb.setTextSize(16);
                        // The id doubles as the index into AppState.devices, which the change
                        // listener uses to read the entry back.
                        rb.setId(i);
                        rb.setHeight(touchTarget);
                        // Preselects the row whose IP matches the current device; when none
                        // matches, row 0 stays selected.
                        if (ip.equals(AppState.deviceIp)) {
                            selectedIndex = i;
                        }
                        radioGroup.addView(rb);
                    } catch (Exception e) {
                        // A malformed entry stops the loop, keeping the rows already added.
                        break;
                    }
                }
            }
            radioGroup.check(radioGroup.getChildAt(selectedIndex).getId());
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                try {
                    // Because ids equal child positions, getChildAt(checkedId) returns the checked
                    // button itself, and id < total guards the JSON lookup.
                    int id = radioGroup.getChildAt(checkedId).getId();
                    if (id < total) {
                        JSONObject item = AppState.devices.getJSONObject(id);
                        deviceIp = item.optString("ip");
                        deviceName = item.optString("name");
                        // A missing mac_address becomes "", which later skips the stored-PIN
                        // lookup and is passed to connectWithPin as is.
                        macAddress = item.optString("mac_address", "");
                    }
                } catch (Exception e) {
                    finished = true;
                    dialog.dismiss();
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            // Sets choiceRequested before scanning, so onScanFinished brings this dialog back with
            // the re-sorted list.
            tvOp.setOnClickListener(op -> {
                dialog.dismiss();
                choiceRequested = true;
                startScan();
            });
            // Sets finished first, so the menu works again however this handler exits, and the
            // finally block always closes the dialog, including after the early return.
            tvOk.setOnClickListener(ok -> {
                finished = true;
                try {
                    // Choosing the current device or an entry with no IP does nothing.
                    if (deviceIp.equals(AppState.deviceIp) || deviceIp.equals("")) {
                        return;
                    }
                    loadingLayout.setVisibility(View.VISIBLE);
                    llChoice.setVisibility(View.GONE);
                    // AppState switches to the new device before connecting; if the connection
                    // fails, restoreConnection rolls these values back to the onCreate snapshot.
                    AppState.deviceName = deviceName;
                    AppState.dlnaName = deviceName;
                    AppState.deviceIp = deviceIp;
                    AppState.macAddress = macAddress;
                    String pin = "";
                    if (!macAddress.equals("")) {
                        // PINs are stored in the PIN preferences keyed by MAC address
                        // (connectWithPin writes them on success), so a device used before
                        // reconnects without a prompt.
                        SharedPreferences sharedPref = getSharedPreferences("PIN", Context.MODE_PRIVATE);
                        pin = sharedPref.getString(macAddress, "");
                    }
                    connectWithPin(macAddress, pin);
                } catch (Exception e) {
                } finally {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            deviceDialog.dismiss();
        }
    }

    /**
     * Stops any scan and closes an open list, then builds a checklist of every device except the
     * current one, pre-ticked from AppState.multiRoomIps. OK saves the ticks through
     * selectionConfirmListener; the negative button rescans.
     */
    private void showMultiRoomDialog() {
        try {
            loadingLayout.setVisibility(View.GONE);
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent();
            intent.setClass(BroadcastActivity.this, ScanService.class);
            intent.putExtra("option", "stop");
            startService(intent);
            if (deviceDialog != null) {
                deviceDialog.dismiss();
            }
            LayoutInflater inflater = activity.getLayoutInflater();
            View titleView = inflater.inflate(R.layout.multi_device, dialogContainer);
            ImageView ivClose = titleView.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(v -> {
                finished = true;
                deviceDialog.dismiss();
            });
            TextView tvCurrDevice = titleView.findViewById(R.id.tv_curr_device);
            tvCurrDevice.setText(AppState.deviceName);
            // The arrays hold one row for "All" plus one per device other than the current one,
            // which is skipped. So every slot is filled.
            int total = AppState.devices.length();
            // With one device or none, the dialog shows only the empty message plus the OK and
            // rescan buttons.
            if (total > 1) {
                // Starts at 1 for the All row. For example, devices [A (current), B, C] give rows
                // 3: All, B, C.
                int rows = 1;
                for (int i = 0; i < total; i++) {
                    if (!AppState.devices.getJSONObject(i).optString("ip").equals(AppState.deviceIp)) rows++;
                }
                deviceNames = new String[rows];
                deviceIps = new String[rows];
                deviceChecked = new boolean[rows];
                deviceNames[0] = activity.getResources().getString(R.string.all);
                deviceIps[0] = "";
                deviceChecked[0] = false;
                int checkedCount = 0;
                int index = 1;
                for (int i = 0; i < total; i++) {
                    JSONObject item = AppState.devices.getJSONObject(i);
                    String ip = item.optString("ip");
                    String name = item.optString("name");
                    String state = item.optString("status");
                    boolean selected = false;
                    if (!ip.equals(AppState.deviceIp)) {
                        deviceIps[index] = ip;
                        deviceNames[index] = name;
                        // A row is pre-ticked only if its IP is already in multiRoomIps and its
                        // status is OK or NONE. A chosen device with any other status appears
                        // unticked, so confirming drops it.
                        if (AppState.multiRoomIps.size() > 0) {
                            for (int j = 0; j < AppState.multiRoomIps.size(); j++) {
                                if (AppState.multiRoomIps.get(j).equals(ip) && (state.equals("OK") || state.equals("NONE"))) {
                                    checkedCount++;
                                    selected = true;
                                    break;
                                }
                            }
                        }
                        deviceChecked[index] = selected;
                        index++;
                    }
                }
                // The All row starts ticked when every device row is ticked.
                if (checkedCount == deviceNames.length - 1) {
                    deviceChecked[0] = true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                deviceDialog = builder
                        .setCustomTitle(titleView)
                        .setMultiChoiceItems(deviceNames, deviceChecked, (dialog, which, isChecked) -> {
                            deviceChecked[which] = isChecked;
                            if (which != 0) {
                                int checked = 0;
                                for (int j = 1; j < deviceNames.length; j++) {
                                    if (deviceChecked[j]) checked++;
                                }
                                if (checked == deviceNames.length - 1) {
                                    deviceListView.setItemChecked(0, true);
                                    deviceChecked[0] = true;
                                } else {
                                    deviceListView.setItemChecked(0, false);
                                    deviceChecked[0] = false;
                                }
                            } else {
                                if (isChecked) {
                                    for (int j = 0; j < deviceNames.length; j++) {
                                        deviceListView.setItemChecked(j, true);
                                        deviceChecked[j] = true;
                                    }
                                } else {
                                    for (int j = 0; j < deviceNames.length; j++) {
                                        deviceListView.setItemChecked(j, false);
                                        deviceChecked[j] = false;
                                    }
                                }
                            }
                        })
                        .setPositiveButton(R.string.ok, selectionConfirmListener)
                        .setNegativeButton(R.string.device_rescan, (dialog, which) -> startScan())
                        .create();
                // Taken after create() so the tick callback above can reach the rows.
                deviceListView = deviceDialog.getListView();
                deviceDialog.setCancelable(false);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                deviceDialog = builder
                        .setCustomTitle(titleView)
                        .setMessage(R.string.empty)
                        .setPositiveButton(R.string.ok, selectionConfirmListener)
                        .setNegativeButton(R.string.device_rescan, (dialog, which) -> startScan())
                        .create();
                deviceDialog.setCancelable(false);
            }
            deviceDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the PIN entry dialog for the given MAC. OK retries connectWithPin with the typed PIN;
     * closing rolls back to the onCreate device.
     */
    private void showPinDialog(final String macAddress) {
        try {
            String format = getResources().getString(R.string.pls_enter_column);
            // The prompt and the error text both come from templates in which * is replaced by the
            // word PIN.
            final String str = format.replace("*", "PIN");
            View view = View.inflate(BroadcastActivity.this, R.layout.pin, null);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            tvTitle.setText(str);
            ImageView ivClose = view.findViewById(R.id.iv_close);
            TextView tvMsg = view.findViewById(R.id.tv_msg);
            String wrong = getResources().getString(R.string.wrong_x).replace("*", "PIN");
            final String errorMsg = wrong;
            tvMsg.setText(errorMsg);
            // A pinResult of 2 shows the wrong-PIN line as soon as the dialog opens.
            if (AppState.pinResult == 2) {
                tvMsg.setVisibility(View.VISIBLE);
            } else {
                tvMsg.setVisibility(View.GONE);
            }
            final EditText editPin = view.findViewById(R.id.edit_pin);
            TextView tvReset = view.findViewById(R.id.tv_reset);
            TextView tvOk = view.findViewById(R.id.tv_ok);
            final Dialog dialog = new Dialog(BroadcastActivity.this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager imm = (InputMethodManager) BroadcastActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard first, but the finally block ensures the rollback and dismissal
            // happen even if that fails.
            ivClose.setOnClickListener(v -> {
                try {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editPin.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                } finally {
                    finished = true;
                    // Closing the dialog reverts to the device saved in onCreate. It reconnects
                    // only when pinResult is above 0.
                    if (AppState.pinResult > 0) {
                        restoreConnection(true);
                    } else {
                        restoreConnection(false);
                    }
                    dialog.dismiss();
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            // An empty or all-space entry shows the wrong-PIN toast and keeps the dialog open; any
            // other entry closes it and restarts the whole connection wait with the same MAC.
            tvOk.setOnClickListener(ok -> {
                try {
                    String pin = editPin.getText().toString().trim();
                    if (pin.equals("")) {
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editPin.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                        connectWithPin(macAddress, pin);
                    }
                } catch (Exception e) {
                    dialog.dismiss();
                }
            });
            // Clears the field without touching pinResult or the error line.
            tvReset.setOnClickListener(v -> editPin.setText(null));
            dialog.setCancelable(false);
            dialog.show();
            editPin.setSelected(true);
        } catch (Exception e) {
            // If the dialog cannot be built, finished is set so the menu and back key still work.
            finished = true;
        }
    }

    /**
     * First waits for AppState.requestDone, polling every 200 ms after a 1 s delay, then
     * constructs InitController with the PIN. After that it polls connectState every 200 ms,
     * starting 500 ms later.
     */
    private void connectWithPin(final String macAddress, final String pin) {
        try {
            // Runs as two chained polls on mainHandler: the outer one waits for
            // AppState.requestDone, and the inner one reads AppState.connectState after
            // InitController starts.
            Toast.makeText(activity, R.string.pls_wait, Toast.LENGTH_SHORT).show();
            new ServiceStopper(activity);
            // Replacing mainHandler means later clean-up calls target this chain.
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        // Constructed for its effect with the PIN; pinTicks restarts at 0 for the
                        // new attempt.
                        new InitController(pin);
                        pinTicks = 0;
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    // Counts only rounds where requestDone is true. If it stays
                                    // true and the state never resolves, the eleventh check, about
                                    // 2.5 s after the inner chain starts, sees 11 > 10 and gives
                                    // up.
                                    pinTicks++;
                                    try {
                                        // On Y the MAC and PIN become current, and the PIN is
                                        // saved under the MAC so the choice dialog can reuse it
                                        // next time. The screen then returns to main; the chain is
                                        // not reposted.
                                        if (AppState.connectState.equals("Y")) {
                                            AppState.macAddress = macAddress;
                                            AppState.pin = pin;
                                            SharedPreferences sharedPref = getSharedPreferences("PIN", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString(macAddress, pin);
                                            editor.apply();
                                            returnToMainFade();
                                        } else if (AppState.connectState.equals("P")) {
                                            // On P the chain ends and the PIN dialog takes over;
                                            // its OK starts a fresh connectWithPin.
                                            showPinDialog(macAddress);
                                        } else if (AppState.connectState.equals("E") || pinTicks > 10) {
                                            restoreConnection(true);
                                        } else {
                                            mainHandler.postDelayed(this, 200);
                                        }
                                    } catch (Exception e) {
                                        // Any exception here, for example a null connectState, is
                                        // treated like the E state.
                                        restoreConnection(true);
                                    }
                                } else {
                                    mainHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    } else {
                        mainHandler.postDelayed(this, 200);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            restoreConnection(true);
        }
    }

    /**
     * Puts back the device that was current when the screen opened. With retry set and another
     * device current, it reconnects to that device and shows a connection-failure toast.
     */
    private void restoreConnection(boolean retry) {
        try {
            // String.valueOf turns a null into "null", so the comparison itself cannot throw. A
            // retry happens only when the current IP differs from the saved one. When
            // connectWithPin runs again for the saved device, a further failure there computes
            // retry as false, which stops the loop.
            retry = retry && !String.valueOf(AppState.deviceIp).equals(String.valueOf(savedDeviceIp));
            loadingLayout.setVisibility(View.GONE);
            // Clears the loader and reopens the gate so the menu and back key work after a failed
            // switch.
            finished = true;
            AppState.deviceName = savedDeviceName;
            AppState.deviceIp = savedDeviceIp;
            AppState.macAddress = savedMacAddress;
            AppState.dlnaName = savedDlnaName;
            if (retry) {
                // Reconnects to the restored device using the PIN held in AppState.pin.
                connectWithPin(AppState.macAddress, AppState.pin);
                Toast.makeText(activity, R.string.conn_fail, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached only from the successful-connection callback, which does not repost, so no polling
     * chain is left running when the screen finishes.
     */
    private void returnToMainFade() {
        leaving = true;
        Intent intent = new Intent();
        intent.setClass(BroadcastActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Parses AppState.responseText for the sid and status texts and always passes them on, even if
     * parsing fails.
     */
    private void readPlayStatus() {
        String status = "";
        String code = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // currentTag keeps the last start tag, so any non-blank text event is credited to the
            // most recent element.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    // Each case also checks the tag with equals, so only sid and status texts are
                    // taken; a later occurrence overwrites an earlier one.
                    switch (currentTag.hashCode()) {
                        case 113870:
                            if (currentTag.equals("sid")) {
                                code = parser.getText();
                            }
                            break;
                        case -892481550:
                            if (currentTag.equals("status")) {
                                status = parser.getText();
                            }
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            // Runs even on a parse error or a null response, passing "" for anything not found.
            handleStatus(status, code);
        }
    }

    /**
     * Tells ScanService to scan, then ticks first after 200 ms and then every 1000 ms. The sixth
     * tick, at about 5.2 s, sees scanTicks 6 > 5 and calls onScanFinished.
     */
    private void startScan() {
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText(R.string.scan);
        Intent intent = new Intent();
        intent.setClass(BroadcastActivity.this, ScanService.class);
        intent.putExtra("option", "scan");
        startService(intent);
        scanTicks = 0;
        scanHandler = new Handler();
        scanHandler.postDelayed(new Runnable() {
            public void run() {
                scanTicks++;
                if (scanTicks > 5) {
                    onScanFinished();
                } else {
                    scanHandler.postDelayed(this, 1000);
                }
            }
        }, 200);
    }

    /**
     * Sorts AppState.devices by name with a case-sensitive String.compareTo and stores a new
     * array, then reopens the dialog that choiceRequested names.
     */
    private void onScanFinished() {
        try {
            statusText.setText(title);
            int total = AppState.devices.length();
            JSONArray list = AppState.devices;
            if (total > 0) {
                List<JSONObject> jsonList = new ArrayList<>();
                for (int i = 0; i < total; i++) {
                    jsonList.add(list.getJSONObject(i));
                }
                // A missing name leaves "" in place. If the left entry lacks one, both stay "" and
                // the pair compares equal; if only the right one does, it sorts first.
                Collections.sort(jsonList, (left, right) -> {
                    String leftName = "";
                    String rightName = "";
                    try {
                        leftName = left.getString("name");
                        rightName = right.getString("name");
                    } catch (JSONException e) {
                    }
                    return leftName.compareTo(rightName);
                });
                JSONArray sorted = new JSONArray();
                for (int j = 0; j < total; j++) {
                    sorted.put(jsonList.get(j));
                }
                AppState.devices = sorted;
            }
            if (choiceRequested) {
                showChoiceDialog();
            } else {
                showMultiRoomDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Within the first 30 rounds, an empty sid with an empty status or either stop text ends the
     * broadcast and shows that status. Code 6 shows the broadcast label and keeps polling, 7 or 14
     * end the broadcast, and any other code keeps polling. From round 31 on, any result ends it.
     */
    private void handleStatus(String status, String code) {
        if (playTicks <= 30) {
            if (code.equals("") && (status.equals("") || status.equals("Stop Playing") || status.equals("Wiedergabe stoppen"))) {
                finished = true;
                stopBroadcast(status);
                return;
            }
            switch (code) {
                case "6":
                    statusText.setText(R.string.broadcast);
                    return;
                case "7":
                case "14":
                    break;
                default:
                    return;
            }
        }
        finished = true;
        stopBroadcast("");
    }

    /**
     * Prepares the recorder on filePath and starts it, then ticks first after 500 ms and every
     * second after that, showing elapsed time as 00:MM:SS, for example 7 as 00:00:07 and 75 as
     * 00:01:15.
     */
    private void startRecordingTimer() {
        statusText.setText(R.string.hint_time);
        statusText.setTextColor(ContextCompat.getColor(activity, R.color.blue_light));
        // The recorder is set up fresh for each recording and released when it stops.
        recorder = WavRecorder.getInstance(false);
        recorder.setOutputPath(filePath);
        try {
            recorder.prepare();
        } catch (Exception e) {
            // No file to record into: back to the idle button, nothing is sent.
            isRecording = false;
            recorder.release();
            intercomButton.setBackgroundResource(R.drawable.btn_intercom);
            statusText.setTextColor(ContextCompat.getColor(activity, R.color.white));
            statusText.setText(R.string.error);
            return;
        }
        recorder.startRecording();
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (!isRecording) {
                    return;
                }
                elapsedSeconds++;
                String timeText = "";
                if (elapsedSeconds < 10) {
                    timeText = "00:00:0" + elapsedSeconds;
                } else if (elapsedSeconds < 60) {
                    timeText = "00:00:" + elapsedSeconds;
                } else {
                    int minutes = elapsedSeconds / 60;
                    int seconds = elapsedSeconds % 60;
                    timeText = minutes < 10 ? "00:0" + minutes + ":" : "00:" + minutes + ":";
                    timeText += seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                }
                // Recordings are capped at 30 seconds
                if (elapsedSeconds >= 30) {
                    // At the cap the timer stops the recording itself. stopRecordingAndSend
                    // replaces mainHandler, and the repost below lands on the new handler, whose
                    // run sees isRecording false and ends.
                    isRecording = false;
                    intercomButton.setBackgroundResource(R.drawable.btn_intercom);
                    stopRecordingAndSend();
                    timeText = "";
                }
                statusText.setText(timeText);
                mainHandler.postDelayed(this, 1000);
            }
        }, 500);
    }

    /**
     * Stops and releases the recorder and pads the file. When the clip is long enough, it starts a
     * polling chain that fits the option and hands the file to BroadcastService and, for
     * multi-room broadcasts, to MultiRoomService.
     */
    private void stopRecordingAndSend() {
        sent = true;
        // Clearing mainHandler also removes the pending recording tick.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        statusText.setTextColor(ContextCompat.getColor(activity, R.color.white));
        recorder.stopRecording();
        recorder.finish();
        recorder.release();
        // Append trailing silence to the recording
        byte[] silence = new byte[22050];
        try (FileOutputStream out = new FileOutputStream(filePath, true)) {
            out.write(silence, 0, silence.length);
            out.write(silence, 0, silence.length);
        } catch (Exception e) {
        }
        // Clips counted at 0 or 1 second are discarded. Since the first tick comes at 500 ms, a
        // press released after about 1.2 s has elapsedSeconds 1 and is not sent.
        if (messageFile.exists() && elapsedSeconds > 1) {
            // The button is disabled during sending, and finished is cleared so back and menu
            // presses are ignored until the send completes.
            intercomButton.setEnabled(false);
            finished = false;
            mainHandler = new Handler();
            if (option.equals("broadcast")) {
                statusText.setText(R.string.send_msg);
                playTicks = 0;
                // Every second, starting at 200 ms, playTicks rises even when no request can be
                // made. When a request is free it fetches /playinfo with a 3000 timeout and reads
                // the reply 500 ms later.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        playTicks++;
                        if (AppState.requestDone) {
                            String url = "http://" + AppState.deviceIp + "/playinfo";
                            new HttpFetcher(url, 3000);
                            playInfoHandler = new Handler();
                            playInfoHandler.postDelayed(() -> {
                                if (AppState.requestDone) {
                                    readPlayStatus();
                                }
                            }, 500);
                        }
                        mainHandler.postDelayed(this, 1000);
                    }
                }, 200);
            } else {
                statusText.setText(R.string.send_msg);
                AppState.sendStatus = "Send";
                sendTicks = 0;
                // AppState.sendStatus is set to Send, then polled each second. Once it reads Done,
                // the rounds raise sendTicks to 1, 2 and 3, and the next Done round, about 3 s
                // after the first, stops the flow.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppState.sendStatus.equals("Done")) {
                            if (sendTicks > 2) {
                                finished = true;
                                stopBroadcast("");
                                return;
                            }
                            sendTicks++;
                        }
                        mainHandler.postDelayed(this, 1000);
                    }
                }, 500);
            }
            // The size is the file length in bytes after the padding, passed as text to both
            // services.
            String size = String.valueOf(messageFile.length());
            try {
                Intent intent = new Intent();
                intent.setClass(BroadcastActivity.this, BroadcastService.class);
                intent.putExtra("option", "send");
                intent.putExtra("type", option);
                intent.putExtra("path", filePath);
                intent.putExtra("size", size);
                // From API 26 on, a service started while the app may be in the background has to
                // go through startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } catch (Exception e) {
            }
            // Extra rooms are played only in broadcast mode and only when the multi-room list is
            // not empty.
            if (AppState.multiRoomIps.size() > 0 && option.equals("broadcast")) {
                Intent intent = new Intent();
                intent.setClass(BroadcastActivity.this, MultiRoomService.class);
                intent.putExtra("option", "play");
                intent.putExtra("path", filePath);
                intent.putExtra("file_name", getResources().getString(R.string.broadcast));
                intent.putExtra("mine_type", "audio/wav");
                intent.putExtra("size", size);
                startService(intent);
            }
        } else {
            intercomButton.setBackgroundResource(R.drawable.btn_intercom);
            statusText.setText(R.string.rec_msg);
        }
    }

    /**
     * Callers set finished to true first, because exitIntercom does nothing otherwise. The message
     * is shown only when not empty, all handlers are cleared, and BroadcastService is told to stop
     * before exiting.
     */
    private void stopBroadcast(String message) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            if (!message.equals("")) {
                statusText.setText(message);
            }
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            if (playInfoHandler != null) {
                playInfoHandler.removeCallbacksAndMessages(null);
            }
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent();
            intent.setClass(activity, BroadcastService.class);
            intent.putExtra("option", "stop");
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            exitIntercom();
        } catch (Exception e) {
        }
    }

    public void checkPermissions() {
        // Each preferences file counts how often its permission has been requested; a count of 0
        // means it was never asked for.
        SharedPreferences sdPrefs = activity.getSharedPreferences("permission_SD", Context.MODE_PRIVATE);
        int sdCheck = sdPrefs.getInt("check", 0);
        SharedPreferences micPrefs = activity.getSharedPreferences("permission_Record", Context.MODE_PRIVATE);
        int micCheck = micPrefs.getInt("check", 0);
        // checkSelfPermission returns 0 for a granted permission, so a non-zero value means it is
        // denied.
        Boolean sdDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0;
        Boolean micDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != 0;
        // Evaluates as (both granted) or (API below 23), since && binds tighter than ||. Either
        // way recording is set up and no request is made.
        if (!sdDenied && !micDenied || Build.VERSION.SDK_INT < 23) {
            initRecordFile();
            return;
        }
        // Lists each denied permission on its own line for the settings dialog below.
        String denied = "";
        if (sdDenied) {
            denied = denied + "--- " + getResources().getString(R.string.storage_unauthorized) + "\n";
        }
        if (micDenied) {
            denied = denied + "--- " + getResources().getString(R.string.unauthorized) + " : " + getResources().getString(R.string.mic) + "\n";
        }
        boolean sdRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean micRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        // Ask again unless both permissions were already refused permanently
        if (sdRationale || sdCheck <= 0 || micRationale || micCheck <= 0) {
            // Both counters rise on every request, whichever permission was denied. After a
            // permanent refusal the rationale is false and the counts are at least 1, so the next
            // tap shows the settings dialog instead.
            SharedPreferences.Editor editor = sdPrefs.edit();
            editor.putInt("check", sdCheck + 1);
            editor.apply();
            SharedPreferences.Editor micEditor = micPrefs.edit();
            micEditor.putInt("check", micCheck + 1);
            micEditor.apply();
            String[] perms = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };
            // 291 is the request code that onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(activity, perms, 291);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.intercom);
        builder.setMessage(denied);
        builder.setPositiveButton(R.string.set_permissions, (dialog, which) -> {
            // Clearing leaving makes onStop record the app as backgrounded while the settings
            // screen is open.
            leaving = false;
            Uri pkg = Uri.parse("package:" + AppState.packageName);
            Intent settings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", pkg);
            startActivity(settings);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Runs only while finished is true and clears it at once, so repeated back presses during an
     * exit do nothing. After a send it waits for a free request, fetches /gochild?id=1 with a
     * 30000 timeout, waits again and hands the reply to checkSwUpdate; otherwise it returns
     * straight to main.
     */
    public void exitIntercom() {
        if (finished) {
            finished = false;
            loadingLayout.setVisibility(View.VISIBLE);
            if (sent) {
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppState.requestDone) {
                            String url = "http://" + AppState.deviceIp + "/gochild?id=1";
                            new HttpFetcher(url, 30000);
                            mainHandler = new Handler();
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (AppState.requestDone) {
                                        checkSwUpdate();
                                    } else {
                                        mainHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 500);
                        } else {
                            mainHandler.postDelayed(this, 200);
                        }
                    }
                }, 500);
            } else {
                // Restores finished before leaving, since returnToMain does not touch it.
                finished = true;
                returnToMain();
            }
        }
    }

    /**
     * Copies any SWUpdate text into AppState.swUpdate and deletes msg.wav, then leaves the screen
     * in the finally block. A null response makes the StringReader constructor throw, so it is
     * treated as Error.
     */
    public void checkSwUpdate() {
        String raw = AppState.responseText;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(raw));
            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    if (currentTag.equals("SWUpdate")) {
                        AppState.swUpdate = parser.getText();
                    }
                }
                eventType = parser.next();
            }
            if (messageFile != null) {
                messageFile.delete();
            }
        } catch (Exception e) {
            // A parse failure is handled like an error response
            raw = "Error";
        } finally {
            leaving = true;
            // A normal reply returns to MainActivity. A reply containing INVALID_CMD, or a failed
            // parse, hands control to AllApplication.exitToLaunch instead.
            if (!raw.contains("INVALID_CMD") && !raw.equals("Error")) {
                finished = true;
                returnToMain();
            } else {
                AllApplication.getInstance().exitToLaunch(activity);
            }
        }
    }

    /**
     * Replaces the click listener from onCreate with the three recording listeners, so recording
     * becomes possible only once permissions pass. It then chooses app-specific external storage
     * when mounted, otherwise internal storage, for msg.wav.
     */
    public void initRecordFile() {
        intercomButton.setOnLongClickListener(new IntercomLongClickListener());
        intercomButton.setOnTouchListener(new IntercomTouchListener());
        intercomButton.setOnClickListener(new IntercomClickListener());
        try {
            File dir;
            if ("mounted".equals(Environment.getExternalStorageState())) {
                dir = getExternalFilesDir(null);
            } else {
                dir = getFilesDir();
            }
            // Creates the directory when missing; a null directory from getExternalFilesDir still
            // yields a File relative to no parent.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            messageFile = new File(dir, "msg.wav");
            filePath = messageFile.getPath();
        } catch (Exception e) {
        }
    }

    /**
     * Confirming clears finished so the menu and back key are ignored, marks leaving so onStop
     * does not flag the app as backgrounded, and hands the exit to AppExitHelper.
     */
    public void showQuitDialog() {
        View view = View.inflate(activity, R.layout.alert, null);
        TextView tvTitle = view.findViewById(R.id.tv_alert_title);
        TextView tvMsg = view.findViewById(R.id.tv_alert_msg);
        TextView tvOk = view.findViewById(R.id.tv_ok);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        tvTitle.setText(R.string.quit);
        tvMsg.setText(R.string.msg_exit);
        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        ivClose.setOnClickListener(v -> {
            dialog.dismiss();
        });
        tvOk.setText(R.string.yes);
        tvOk.setOnClickListener(v -> {
            dialog.dismiss();
            finished = false;
            loadingLayout.setVisibility(View.VISIBLE);
            leaving = true;
            new AppExitHelper(activity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Constructs ScreenMetrics again for the new configuration, as onCreate does on start.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(activity);
    }

    /**
     * If PermissionChecker fails, it goes back to MainActivity before anything else is set up.
     * Otherwise it resets the static flags, snapshots the current device for restoreConnection,
     * reads the option extra and registers with AppService before checking permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ScreenMetrics(this);
        setContentView(R.layout.broadcast);
        AllApplication.getInstance().addActivity(this);
        boolean hasPermissions = new PermissionChecker().hasPermissions(BroadcastActivity.this);
        if (!hasPermissions) {
            leaving = true;
            Intent intent = new Intent();
            intent.setClass(BroadcastActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
            return;
        }
        activity = this;
        finished = true;
        leaving = false;
        sent = false;
        AppState.pendingFlag = false;
        choiceRequested = false;
        savedDeviceName = AppState.deviceName;
        savedDeviceIp = AppState.deviceIp;
        savedMacAddress = AppState.macAddress;
        savedDlnaName = AppState.dlnaName;
        // The views are bound before the extras check, because returnToMain needs loadingLayout.
        loadingLayout = findViewById(R.id.ll_load);
        statusText = findViewById(R.id.tv_intercom);
        intercomButton = findViewById(R.id.ib_intercom);
        // Until initRecordFile replaces it, tapping the button only re-runs the permission check.
        intercomButton.setOnClickListener(v -> checkPermissions());
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            returnToMain();
            return;
        }
        title = getResources().getString(R.string.intercom);
        // A missing option defaults to broadcast; only message switches the title and the send
        // flow.
        option = extras.getString("option", "broadcast");
        if (option.equals("message")) {
            title = getResources().getString(R.string.voice_msg);
        }
        statusText.setText(title);
        // AppService receives this screen's class name and title; onDestroy later sends it path
        // quit.
        String act = AppState.packageName + ".BroadcastActivity";
        Intent intent = new Intent();
        intent.setClass(activity, AppService.class);
        intent.putExtra("act", act);
        intent.putExtra("path", title);
        startService(intent);
        Toolbar tb = findViewById(R.id.tb);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        checkPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The device-switch and multi-room items appear only for broadcasts when both flags allow
        // it and more than one device is known; the home item is always hidden.
        if (AppState.multiRoomFlag.equals("Y") && AppState.modeFlag.equals("N") && option.equals("broadcast") && AppState.devices.length() > 1) {
            menu.findItem(R.id.action_swap).setVisible(true);
            menu.findItem(R.id.action_multi).setVisible(true);
        }
        menu.findItem(R.id.action_home).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nid = item.getItemId();
        switch (nid) {
            // The finished check keeps a second tap from opening another dialog while one is open.
            case R.id.action_multi:
                if (finished) {
                    finished = false;
                    showMultiRoomDialog();
                }
                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            case R.id.action_swap:
                if (finished) {
                    finished = false;
                    showChoiceDialog();
                }
                return true;
            // The toolbar up arrow leaves the same way as the back key.
            case android.R.id.home:
                exitIntercom();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; exitIntercom decides whether anything happens. Other keys
        // return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitIntercom();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied result returns without another check. An empty result array, as on an
        // interrupted request, passes the loop and also re-runs checkPermissions.
        if (requestCode == 291) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != 0) {
                    return;
                }
            }
            checkPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Sends quit to AppService only when onStop recorded that the screen was left without
            // navigating away by itself.
            if (AppState.inBackground) {
                Intent stopIntent = new Intent();
                stopIntent.putExtra("path", "quit");
                stopIntent.setClass(activity, AppService.class);
                startService(stopIntent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppState.inBackground = !leaving;
    }

    /**
     * Consuming the long press keeps the click listener from also firing when the finger lifts.
     */
    private class IntercomLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            isRecording = true;
            elapsedSeconds = 0;
            intercomButton.setBackgroundResource(R.drawable.btn_ptk_rec);
            startRecordingTimer();
            return true;
        }
    }

    private class IntercomTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Lifting the finger stops a recording in progress; at 30 s or more the timer has
            // already stopped and sent it. Returning false lets the button still detect clicks and
            // long presses.
            if (event.getAction() == MotionEvent.ACTION_UP && isRecording) {
                isRecording = false;
                intercomButton.setBackgroundResource(R.drawable.btn_intercom);
                if (elapsedSeconds < 30) {
                    stopRecordingAndSend();
                }
            }
            return false;
        }
    }

    /**
     * A short tap records nothing; it resets the counter and shows the hold-to-record hint.
     */
    private class IntercomClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            elapsedSeconds = 0;
            statusText.setText(R.string.rec_msg);
        }
    }
}

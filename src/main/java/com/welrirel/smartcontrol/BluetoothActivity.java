/*
 * Runs a remote screen for a networked device's Bluetooth link. On creation it asks the device for
 * a child view, starts pairing and opens the system Bluetooth settings, then refreshes the link
 * icon, transport buttons and volume controls from a status request sent once a second. Requests
 * are URLs built on AppState.deviceIp and passed to HttpFetcher, and each chain of steps lives on
 * pollHandler or statusHandler, which cancelPendingTasks clears when an action or status polling
 * starts. The static isIdle flag gates the command, pairing and volume actions: each clears it,
 * and the reply handler or updateUi sets it again. goBack sends its request once per onCreate and
 * ends in openMainActivity, while exiting, wasBluetoothOn and bluetoothEnabledHere feed onStop and
 * onDestroy.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This screen pairs a device over Bluetooth, shows its link status, sends transport and volume
 * commands, and drives a draggable record button. Each request goes out through HttpFetcher, and
 * its reply is read from AppState.responseText only once AppState.requestDone is true again. So
 * every step posts a delayed runnable that re-polls until the flag is set.
 */
public class BluetoothActivity extends AppCompatActivity {
    /**
     * The screen itself, assigned in onCreate on both paths. Dialogs, intents, ScreenMetrics,
     * AppExitHelper and AllApplication.exitToLaunch use it as their context.
     */
    private Activity activity;
    /**
     * Query string for the /setvol request, in the form "vol=<n>&mute=<0|1>". The mute and volume
     * touch listeners and the seek bar build it, and sendVolume reads it.
     */
    private static String pendingQuery;
    /**
     * Working copy of the reply in checkMatchResult, where the marker "INVALID" stands for a
     * rejected or unreadable reply.
     */
    private static String lastResult;
    /**
     * Counts record-poll ticks while recordStatus is 1. Its parity picks which of the two icons is
     * shown.
     */
    private int blinkCount;
    /**
     * True when Bluetooth was already on and this instance had not switched it on itself.
     * onDestroy disables the adapter only while this is false, and onCreate resets it to false
     * because the field is static.
     */
    private static boolean wasBluetoothOn;
    /**
     * Set true on a deliberate exit (openMainActivity, the exit dialog) and false when the
     * settings screen is opened. onStop stores its negation in AppState.shouldQuit.
     */
    private static boolean exiting;
    /**
     * One-shot guard for goBack. onCreate sets it and goBack clears it, so later back presses or
     * INVALID replies do not start a second request. sendRecord also refuses to run once it is
     * cleared.
     */
    private static boolean canReturn;
    /**
     * Busy flag shared by the actions. It is static, so onCreate resets it on the permitted path.
     */
    private static boolean isIdle;
    private ImageView btStatusIcon;
    private LinearLayout loadingLayout;
    private ImageView prevButton;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageButton volumeButton;
    private ImageButton muteButton;
    private SeekBar volumeSeekBar;
    private FloatingActionButton recordButton;
    /**
     * pollHandler carries the request chains, statusHandler the delayed status parse, and
     * recordHandler the record ticker. The chains replace these fields with new Handler instances,
     * and cancelPendingTasks or stopRecordPoll only clears the instance currently held.
     */
    private Handler pollHandler, statusHandler, recordHandler;
    /**
     * Assigned only in openBluetoothSettings, so onDestroy's null check skips disabling when
     * settings were never opened.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Marks that this instance turned the adapter on. A later openBluetoothSettings then finds the
     * adapter enabled but does not set wasBluetoothOn.
     */
    private boolean bluetoothEnabledHere;

    /**
     * Sends a transport command, such as "1", "4" or "3" from the buttons set up in onCreate. It
     * waits in 500 ms steps for requestDone, fetches /BTCMD?cmd=<cmd>, then checks each second for
     * the reply before marking idle and restarting status polling. The reply text is not read.
     */
    private void sendCommand(String cmd) {
        // The spinner is shown even when the call is dropped as busy. It is hidden again by
        // updateUi on the next status reply.
        loadingLayout.setVisibility(View.VISIBLE);
        if (!isIdle) return;
        isIdle = false;
        // Stops the status loop so it posts no GetBTStatus fetch while the command is pending.
        // pollBtStatus restarts it once the reply is in.
        cancelPendingTasks();
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    String url = "http://" + AppState.deviceIp + "/BTCMD?cmd=" + cmd;
                    new HttpFetcher(url, 5000);
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                isIdle = true;
                                pollBtStatus();
                            } else {
                                pollHandler.postDelayed(this,1000);
                            }
                        }
                    }, 1000);
                } else {
                    pollHandler.postDelayed(this,500);
                }
            }
        }, 100);
    }

    /**
     * Asks the device to enter pairing with /StartBTMatch, waiting in one-second steps for
     * requestDone before the fetch and for the reply after it. The pairing button has already
     * cleared isIdle, and onMatchFinished sets it again.
     */
    private void startMatching() {
        try {
            cancelPendingTasks();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/StartBTMatch";
                        new HttpFetcher(url, 5000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    onMatchFinished();
                                } else {
                                    pollHandler.postDelayed(this,1000);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches the adapter on if it is off and opens the system Bluetooth settings with a toast
     * naming the device. It then restarts status polling; on a device without an adapter it shows
     * only the toast before polling.
     */
    private void openBluetoothSettings() {
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Device doesn't support bluetooth!", Toast.LENGTH_LONG).show();
            } else {
                // Every "*" in the please_select string is replaced by AppState.deviceName.
                Toast.makeText(this, getString(R.string.please_select).replace("*", AppState.deviceName), Toast.LENGTH_LONG).show();
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                    bluetoothEnabledHere = true;
                } else if (!bluetoothEnabledHere) {
                    wasBluetoothOn = true;
                }
                Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(i);
                // Opening settings does not count as a deliberate exit, so an onStop while
                // settings are shown sets AppState.shouldQuit to true.
                exiting = false;
            }
            pollBtStatus();
        } catch (Exception ignored) {
        }
    }

    /**
     * Endless one-second loop that stops only through cancelPendingTasks. Each tick fetches
     * /GetBTStatus when no request is in flight and, a second later, parses the reply with
     * parseStatusXml if it has arrived. The tick reposts itself whether or not it fetched.
     */
    private void pollBtStatus() {
        try {
            cancelPendingTasks();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/GetBTStatus";
                        new HttpFetcher( url, 0);
                        // A fresh statusHandler per tick, so cancelPendingTasks removes the most
                        // recent pending parse.
                        statusHandler = new Handler();
                        statusHandler.postDelayed(() -> {
                            if (AppState.requestDone) {
                                parseStatusXml();
                            }
                        }, 1000);
                    }
                    pollHandler.postDelayed(this,1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every pending callback and message from the current pollHandler and statusHandler.
     * The null checks cover calls made before any chain has started. The record ticker is stopped
     * separately by stopRecordPoll.
     */
    private void cancelPendingTasks() {
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Handles the reply to the initial /gochild?id=104 request. A reply containing INVALID_CMD
     * leads to goBack. Otherwise, if requestDone is set, it starts /StartBTMatch with a follow-up
     * read two seconds later. The finally block then chooses between openBluetoothSettings and
     * goBack from lastResult as it stands at that moment.
     */
    private void checkMatchResult() {
        lastResult = AppState.responseText;
        try {
            // A null responseText throws here. The catch turns that into "INVALID", so the finally
            // block calls goBack.
            if (lastResult.contains("INVALID_CMD")) {
                lastResult = "INVALID";
                // The return still runs the finally block, which sees "INVALID" and calls goBack.
                return;
            }
            if (AppState.requestDone) {
                String url = "http://" + AppState.deviceIp + "/StartBTMatch";
                new HttpFetcher(url, 5000);
                pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            lastResult = AppState.responseText;
                            if (lastResult.contains("INVALID_CMD")) {
                                lastResult = "INVALID";
                            }
                        } else {
                            pollHandler.postDelayed(this,1000);
                        }
                    }
                }, 2000);
            }
        } catch (Exception e) {
            lastResult = "INVALID";
        } finally {
            // Only the exact values "INVALID" and "Error" count as failure; any other reply text
            // opens the Bluetooth settings.
            if (!lastResult.equals("INVALID") && !lastResult.equals("Error")) {
                openBluetoothSettings();
            } else {
                goBack();
            }
        }
    }

    /**
     * Reply handler for startMatching. It frees the screen, then leaves on an INVALID_CMD reply or
     * opens the Bluetooth settings otherwise.
     */
    private void onMatchFinished() {
        isIdle = true;
        if (AppState.responseText.contains("INVALID_CMD")) {
            goBack();
        } else {
            openBluetoothSettings();
        }
    }

    /**
     * Reads the Status, vol and mute texts from the latest status reply. It stores volume and mute
     * only when both were found and vol is above 0, then redraws through updateUi. For
     * "<Status>3</Status><vol>12</vol><mute>0</mute>" it sets AppState.volume to 12 and muted to 0
     * and calls updateUi("3"). A vol of 0 leaves the stored values unchanged.
     */
    private void parseStatusXml() {
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        String btStatus = "";
        // -1 marks a value not found, which the checks below test for.
        int volume = -1;
        int mute = -1;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppState.responseText));
            String tag = null;
            // The tag variable keeps the name of the last opened element, so any non-whitespace
            // text event up to the next start tag is credited to it.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null && !xpp.isWhitespace()) {
                    switch (tag) {
                        case "Status":
                            btStatus = xpp.getText();
                            break;
                        case "vol":
                            String volStr = xpp.getText();
                            if (volStr != null) {
                                volume = Integer.parseInt(volStr);
                            }
                            break;
                        case "mute":
                            String muteStr = xpp.getText();
                            if (muteStr != null) {
                                mute = Integer.parseInt(muteStr);
                            }
                            break;
                    }
                }
            }
            if (volume > 0 && mute >= 0) {
                AppState.volume = volume;
                AppState.muted = mute;
            }
            updateUi(btStatus);
        } catch (Exception e) {
            if (volume > 0 && mute >= 0) {
                AppState.volume = volume;
                AppState.muted = mute;
            }
            updateUi(btStatus);
        } catch (Throwable th) {
            if (volume > 0 && mute >= 0) {
                AppState.volume = volume;
                AppState.muted = mute;
            }
            updateUi(btStatus);
            throw th;
        }
    }

    /**
     * Reads vol and mute from a /setvol reply and stores each value as soon as it is parsed, with
     * no lower bound, so a vol of 0 is kept. Whether parsing succeeds or fails, the finally block
     * frees the screen and restarts status polling.
     */
    private void parseVolume() {
        XmlPullParserFactory factory;
        int mute;
        int vol;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            String volStr = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // volStr holds the name of the last opened element here, not a volume value.
                    volStr = parser.getName();
                } else if (event == XmlPullParser.TEXT && volStr != null && !parser.isWhitespace()) {
                    switch (volStr) {
                        case "vol":
                            String volText = parser.getText();
                            if (volText != null) {
                                vol = Integer.parseInt(volText);
                                AppState.volume = vol;
                            }
                            break;
                        case "mute":
                            String muteText = parser.getText();
                            if (muteText != null) {
                                mute = Integer.parseInt(muteText);
                                AppState.muted = mute;
                            }
                            break;
                    }
                }
                event = parser.next();
            }
        } catch (Exception ignored) {
        } finally {
            isIdle = true;
            pollBtStatus();
        }
    }

    private void sendVolume() {
        try {
            cancelPendingTasks();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/setvol?" + pendingQuery;
                        new HttpFetcher( url, 5000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    // Freed before branching, so goBack or parseVolume starts from
                                    // an idle screen.
                                    isIdle = true;
                                    if (AppState.responseText.contains("INVALID_CMD")) {
                                        goBack();
                                    } else {
                                        parseVolume();
                                    }
                                } else {
                                    pollHandler.postDelayed(this,500);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this,500);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // Resets the flag only when scheduling itself throws. Failures inside the posted steps
            // do not reach this catch.
            isIdle = true;
        }
    }

    /**
     * Chooses the record button's icon and enabled state from the current source, the playing item
     * and recordStatus.
     */
    private void updateRecordButton() {
        String musicMuxPrimary = "";
        String musicMuxSecondary = "";
        if (AppState.currentSource != null)
            musicMuxPrimary = AppState.currentSource.split("_")[0];
        // playingId is dereferenced without a null check, while currentSource is checked before
        // use.
        if (!AppState.playingId.equals(""))
            musicMuxSecondary = AppState.playingId.split("_")[0];
        // The first "_"-separated field of currentSource or playingId decides, and "7" or "122"
        // disables recording. For example, "122_x" gives "122", so the button is disabled.
        if (musicMuxPrimary.equals("7")
                || musicMuxPrimary.equals("122")
                || musicMuxSecondary.equals("7")
                || musicMuxSecondary.equals("122")) {
            recordButton.setImageResource(R.drawable.btn_rec_forbid);
            recordButton.setEnabled(false);
        } else {
            // A recordStatus of 2 shows the failure icon; any other state shows the normal one.
            if (AppState.recordStatus == 2) {
                recordButton.setImageResource(R.drawable.btn_rec_fail);
            } else {
                recordButton.setImageResource(R.drawable.btn_rec);
            }
            recordButton.setEnabled(true);
        }
    }

    /**
     * Applies a status to the screen: hides the spinner, frees the screen, syncs the seek bar and
     * the volume or mute button, and sets the transport buttons and link icon. Any exception is
     * swallowed, so the redraw can stop partway.
     */
    private void updateUi(String btStatus) {
        int statusIcon = -1;
        try {
            loadingLayout.setVisibility(View.GONE);
            isIdle = true;
            // A change in progress here also fires the seek bar listener, which rewrites
            // pendingQuery and the volume buttons.
            volumeSeekBar.setProgress(AppState.volume);
            if (AppState.muted == 1) {
                volumeButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.VISIBLE);
            } else {
                volumeButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.GONE);
            }
            // Transport buttons work only in states "3" and "4"; "2", "" and any unknown value
            // disable them.
            if (btStatus.equals("3") || btStatus.equals("4")) {
                prevButton.setEnabled(true);
                playPauseButton.setEnabled(true);
                nextButton.setEnabled(true);
            } else {
                prevButton.setEnabled(false);
                playPauseButton.setEnabled(false);
                nextButton.setEnabled(false);
            }
            // Two-step mapping: "2" becomes 0 (matching), "3" becomes 1 (matched) and "4" becomes
            // 2 (playing). Anything else, including "" when no Status tag was read, stays -1 and
            // shows the unmatched icon.
            switch (btStatus) {
                case "2":
                    statusIcon = 0;
                    break;
                case "3":
                    statusIcon = 1;
                    break;
                case "4":
                    statusIcon = 2;
                    break;
            }
            switch (statusIcon) {
                case 0:
                    btStatusIcon.setImageResource(R.drawable.img_bt_matching);
                    break;
                case 1:
                    btStatusIcon.setImageResource(R.drawable.img_bt_matched);
                    break;
                case 2:
                    btStatusIcon.setImageResource(R.drawable.img_bt_playing);
                    break;
                default:
                    btStatusIcon.setImageResource(R.drawable.img_bt_unmatched);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One-second ticker on recordHandler that mirrors AppState.recordStatus on the button until
     * stopRecordPoll. States 0 and 2 set recordPending to 1 and redraw; state 1 sets it to 0 and
     * blinks. Other values change nothing but keep the ticker running.
     */
    public void startRecordPoll() {
        try {
            blinkCount = 0;
            // Clears an earlier ticker so a restart does not leave two tickers on the same
            // handler.
            if (recordHandler != null) {
                recordHandler.removeCallbacksAndMessages(null);
            }
            recordHandler = new Handler();
            recordHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppState.recordStatus) {
                        case 0:
                            AppState.recordPending = 1;
                            updateRecordButton();
                            break;
                        case 1:
                            AppState.recordPending = 0;
                            blinkCount++;
                            // blinkCount starts at 0, so successive ticks in state 1 give 1, 2, 3
                            // and show the disabled, normal and disabled icons in turn.
                            if (blinkCount % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppState.recordPending = 1;
                            updateRecordButton();
                            break;
                    }
                    recordHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * One-shot return to the main screen. It cancels pending chains, waits for requestDone,
     * requests /gochild?id=1 with 30000 as the second argument, then checks each second for the
     * reply before handing off to openMainActivity. The spinner stays visible throughout.
     */
    public void goBack() {
        if (canReturn) {
            canReturn = false;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPendingTasks();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/gochild?id=1";
                        new HttpFetcher(url, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    openMainActivity();
                                } else {
                                    pollHandler.postDelayed(this,1000);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this,500);
                    }
                }
            }, 100);
        }
    }

    /**
     * Stores any SWUpdate text from the /gochild?id=1 reply in AppState.swUpdate. It then stops
     * all timers and either exits to launch, on INVALID_CMD or an unparsable reply, or opens
     * MainActivity and finishes this screen with a slide transition.
     */
    public void openMainActivity() {
        String xml = AppState.responseText;
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            String tag = "";
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && tag.equals("SWUpdate") && !xpp.isWhitespace()) {
                    AppState.swUpdate = xpp.getText();
                }
            }
        } catch (Exception e) {
            // a response that cannot be parsed counts as an error
            xml = "Error";
        } finally {
            // Marked as a deliberate exit before leaving, so the onStop that follows sets
            // AppState.shouldQuit to false.
            exiting = true;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPendingTasks();
            stopRecordPoll();
            if (xml.contains("INVALID_CMD") || xml.equals("Error")) {
                AllApplication.getInstance().exitToLaunch(activity);
            } else {
                isIdle = true;
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }
    }

    /**
     * Builds the quit confirmation from the alert layout. It cannot be cancelled, so only the
     * close icon or the yes button dismisses it.
     */
    public void showExitDialog() {
        View layout = View.inflate(activity, R.layout.alert, null);
        TextView titleTv = layout.findViewById(R.id.tv_alert_title);
        TextView messageTv = layout.findViewById(R.id.tv_alert_msg);
        TextView okTv = layout.findViewById(R.id.tv_ok);
        ImageView closeTv = layout.findViewById(R.id.iv_close);
        titleTv.setText(R.string.quit);
        messageTv.setText(R.string.msg_exit);
        Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeTv.setOnClickListener(v -> dialog.dismiss());
        okTv.setText(R.string.yes);
        // Yes shows the spinner, marks the exit as deliberate so onStop clears shouldQuit, and
        // hands the exit to AppExitHelper.
        okTv.setOnClickListener(v -> {
            dialog.dismiss();
            loadingLayout.setVisibility(View.VISIBLE);
            exiting = true;
            new AppExitHelper( activity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void sendRecord() {
        // Only while idle and not leaving, so the cancel below stops status polling, not a pending
        // command, volume change or exit.
        if (!isIdle || !canReturn) return;
        // recordPending is captured before the request so the reply handler can tell which request
        // was sent. It is passed to VinylRecordStarter, which starts the request.
        final int oldRecNew = AppState.recordPending;
        cancelPendingTasks();
        new VinylRecordStarter(oldRecNew);
        loadingLayout.setVisibility(View.VISIBLE);
        // Disabled until the reply arrives, then re-enabled with the normal icon.
        recordButton.setEnabled(false);
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    // Only an OK reply to a request made with recordPending 1 starts the blink
                    // ticker. With recordPending 1 and "<rt>OK</rt>" in the reply, startRecordPoll
                    // runs; any other combination redraws from updateRecordButton.
                    if (AppState.responseText.contains("<rt>OK</rt>") && oldRecNew == 1) {
                        startRecordPoll();
                    } else {
                        updateRecordButton();
                    }
                    // Restarts the status loop, which cancelPendingTasks stopped above.
                    pollBtStatus();
                } else {
                    pollHandler.postDelayed(this,1000);
                }
            }
        }, 1000);
    }

    /**
     * Stops only the record ticker; pollHandler and statusHandler are left to cancelPendingTasks.
     */
    public void stopRecordPoll() {
        if (recordHandler != null) {
            recordHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth);
        AllApplication.getInstance().addActivity(this);
        // Without permissions only activity, canReturn and the spinner are set before goBack runs.
        // isIdle and requestDone are not reset on this path, so goBack waits on whatever
        // requestDone already holds.
        if (!new PermissionChecker().hasPermissions(this)) {
            activity = this;
            canReturn = true;
            loadingLayout = findViewById(R.id.ll_load);
            goBack();
        } else {
            // The static fields outlive any one instance, so they are reset here for a fresh
            // start.
            activity = this;
            canReturn = true;
            isIdle = true;
            // Forced true so the first wait loop below fetches at once rather than waiting on a
            // flag left from elsewhere.
            AppState.requestDone = true;
            wasBluetoothOn = false;
            exiting = false;
            new ScreenMetrics(this);
            loadingLayout = findViewById(R.id.ll_load);
            // The spinner stays until the first status redraw or a screen exit.
            loadingLayout.setVisibility(View.VISIBLE);
            TextView pathTextView = findViewById(R.id.tv_bt);
            ImageView pairingButton = findViewById(R.id.iv_pairing);
            prevButton = findViewById(R.id.iv_prev);
            playPauseButton = findViewById(R.id.iv_play_pause);
            nextButton = findViewById(R.id.iv_next);

            // A multiply colour filter tints the three transport icons with default_focus.
            prevButton.setColorFilter(ContextCompat.getColor(activity, R.color.default_focus), PorterDuff.Mode.MULTIPLY);
            playPauseButton.setColorFilter(ContextCompat.getColor(activity, R.color.default_focus), PorterDuff.Mode.MULTIPLY);
            nextButton.setColorFilter(ContextCompat.getColor(activity, R.color.default_focus), PorterDuff.Mode.MULTIPLY);

            btStatusIcon = findViewById(R.id.iv_bt_stu);
            volumeButton = findViewById(R.id.ib_volume);
            muteButton = findViewById(R.id.ib_mute);
            volumeSeekBar = findViewById(R.id.sb);
            // The spinner appears on every tap, but pairing starts only when idle, and isIdle is
            // cleared before startMatching runs.
            pairingButton.setOnClickListener(v -> {
                loadingLayout.setVisibility(View.VISIBLE);
                if (isIdle) {
                    isIdle = false;
                    startMatching();
                }
            });
            playPauseButton.setOnClickListener(v -> sendCommand("1"));
            prevButton.setOnClickListener(v -> sendCommand("4"));
            nextButton.setOnClickListener(v -> sendCommand("3"));
            // Only one of the volume and mute buttons is visible at a time; a muted state shows
            // the mute button.
            if (AppState.muted == 1) {
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
            }
            // On press, status polling is stopped if idle so a refresh does not swap the buttons
            // mid-tap. On release, the screen shows the volume button and sends an unmute at the
            // current volume; for example, volume 12 gives "vol=12&mute=0". Returning true
            // consumes every event.
            muteButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isIdle) {
                        cancelPendingTasks();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && isIdle) {
                    isIdle = false;
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                    pendingQuery = "vol=" + AppState.volume + "&mute=0";
                    sendVolume();
                }
                return true;
            });
            // Mirror of the mute handler: on release it shows the mute button and sends
            // "vol=<volume>&mute=1".
            volumeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isIdle) {
                        cancelPendingTasks();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && isIdle) {
                    isIdle = false;
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                    pendingQuery = "vol=" + AppState.volume + "&mute=1";
                    sendVolume();
                }
                return true;
            });
            volumeSeekBar = findViewById(R.id.sb);
            // The range comes from AppState.maxVol.
            volumeSeekBar.setMax(AppState.maxVol);
            volumeSeekBar.setProgress(AppState.volume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int muteFlag;
                    if (seekBar.getProgress() == 0) {
                        muteFlag = 1;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                    } else {
                        muteFlag = 0;
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    pendingQuery = "vol=" + progress + "&mute=" + muteFlag;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (isIdle) {
                        cancelPendingTasks();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Sends on release only when idle, using the query built during the drag.
                    if (isIdle) {
                        isIdle = false;
                        sendVolume();
                    }
                }
            });
            recordButton = findViewById(R.id.fab_rec);
            // Hidden unless AppState.commRec is 1.
            recordButton.hide();
            if (AppState.commRec == 1) {
                startRecordPoll();
                updateRecordButton();
                recordButton.show();
                // the button can be dragged; a touch with little movement counts as a click
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    // originX and originY hold the offset from the finger to the view's corner at
                    // touch-down, and moveCount counts move events in the current gesture.
                    float originX;
                    float originY;
                    float newX;
                    float newY;
                    int moveCount;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Raw screen coordinates keep the offset stable while the view
                                // itself moves.
                                originX = v.getX() - event.getRawX();
                                originY = v.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                newX = originX + event.getRawX();
                                // X is clamped to 0..screenWidth-recWidth and Y to
                                // recHeight..screenHeight-recHeight, which keeps the button within
                                // those bounds.
                                if (newX < 0) {
                                    newX = 0F;
                                } else if (newX > (AppState.screenWidth - AppState.recWidth)) {
                                    newX = (AppState.screenWidth - AppState.recWidth);
                                }
                                newY = originY + event.getRawY();
                                if (newY < AppState.recHeight) {
                                    newY = AppState.recHeight;
                                } else if (newY > (AppState.screenHeight - AppState.recHeight)) {
                                    newY = (AppState.screenHeight - AppState.recHeight);
                                }
                                v.setX(newX);
                                v.setY(newY);
                                moveCount++;
                                break;
                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // Eight or fewer move events count as a tap, which runs
                                // performClick and sendRecord; a longer drag only repositions the
                                // button. For example, three moves make a tap and twenty do not.
                                if (moveCount <= 8) {
                                    v.performClick();
                                    sendRecord();
                                }
                                break;
                            // Other actions, such as cancel, reset the icon and are not consumed.
                            default:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
            Bundle extras = getIntent().getExtras();
            String path = "";
            // path remains "" only when there are no extras. Extras without the key make it null,
            // and that null is passed to the service and to the toolbar title.
            if (extras != null) {
                path = extras.getString("path");
                if (path != null) {
                    pathTextView.setText(path);
                }
            }
            // AppService is started with this activity's full name and the path.
            String udpPath = AppState.packageName + ".BluetoothActivity";
            Intent service = new Intent();
            service.setClass(this, AppService.class);
            service.putExtra("act", udpPath);
            service.putExtra("path", path);
            startService(service);
            Toolbar toolbar = findViewById(R.id.tb);
            this.setSupportActionBar(toolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
                this.getSupportActionBar().setTitle(path);
            }
            // First chain: once requestDone is set it requests /gochild?id=104, polls for the
            // reply in 500 ms steps, then hands off to checkMatchResult.
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/gochild?id=104";
                        new HttpFetcher(url, 30000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    checkMatchResult();
                                } else {
                                    pollHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        }
    }

    /**
     * Inflates the main menu with its home action hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        MenuItem home = menu.findItem(R.id.action_home);
        home.setVisible(false);
        return true;
    }

    /**
     * Tells AppService to quit when onStop recorded a stop without a deliberate exit. It switches
     * the adapter off unless it was already on before this screen used it, then stops all timers.
     * Every exception is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (AppState.shouldQuit) {
                Intent service = new Intent();
                service.putExtra("path", "quit");
                service.setClass(this.activity, AppService.class);
                startService(service);
            }
            if (!wasBluetoothOn && bluetoothAdapter != null) {
                bluetoothAdapter.disable();
            }
            cancelPendingTasks();
            stopRecordPoll();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int kc, KeyEvent ke) {
        switch (kc) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                goBack();
                return true;
            case R.id.action_quit:
                showExitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop that is not a deliberate exit sets AppState.shouldQuit, which onDestroy checks.
        AppState.shouldQuit = !exiting;
    }
}

/*
 * Drives the vinyl-recording screen of a networked device. On start it sends gochild with the
 * "child" extra and waits for the reply. Then one of two status loops runs: startPolling requests
 * GetVinylRecord itself, while startRecordPoll only redraws from AppState.recordStatus. The volume
 * and mute icons, the seek bar and the draggable record button send setvol or record commands,
 * each waiting for AppState.requestDone before sending and before reading the reply. The static
 * busy flag gates all input, and the two Handlers carry every timed step. Leaving goes through
 * gochild?id=1 and finishToMain, or the quit dialog; the exiting flag decides in onStop whether
 * onDestroy tells AppService to quit.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VinylRecordActivity extends AppCompatActivity {
    /**
     * Query string for the next setvol request, such as "vol=15&mute=0"; the volume controls write
     * it and sendVolume's delayed runnable reads it.
     */
    private static String pendingParams ;
    private LinearLayout loadingLayout;
    private ImageButton muteButton;
    private ImageButton volumeButton;
    private SeekBar volumeSeekBar;
    private FloatingActionButton recordButton;
    /**
     * Carries the gochild, setvol and record-command sequences and the request-driven poll; many
     * sequences swap in a fresh Handler as they go.
     */
    private Handler mainHandler;
    /**
     * Carries the one-second record-status ticks of both poll styles.
     */
    private Handler recordHandler;
    /**
     * Input gate shared by every control: handlers act only while it is true and clear it while a
     * volume change is in flight; exitVinyl runs only while it is true and clears it, so repeat
     * exits do nothing.
     */
    private static boolean busy ;
    /**
     * Set when the screen is left on purpose; onStop turns its negation into AppState.notifyQuit.
     */
    private static boolean exiting ;
    private Activity activity;
    /**
     * Blink counter for the recording state; its parity picks the record button image.
     */
    private int tickCount;

    /**
     * Removing all pending runnables ends the self-reposting loops; new timed sequences call this
     * first so that two loops do not drive the same views.
     */
    private void stopHandlers() {
        if (this.mainHandler != null) {
            this.mainHandler.removeCallbacksAndMessages(null);
        }
        if (this.recordHandler != null) {
            this.recordHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Request-driven poll: starting after 500 ms and then every second, it requests GetVinylRecord
     * and parses AppState.responseText one second later. While disconnected a tick sends nothing but
     * keeps the loop alive.
     */
    private void startPolling() {
        try {
            // Polling runs with input accepted, so the controls work between ticks.
            busy = true;
            tickCount = 0;
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A tick that finds a request still open sends nothing, so a slow reply delays
                    // the next status read instead of stacking requests.
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/GetVinylRecord";
                        new HttpFetcher(url, 0);
                        recordHandler = new Handler();
                        recordHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Counting just before the parse makes the first recording tick 1,
                                // which is odd and shows btn_rec_dis.
                                tickCount++;
                                parseStatus();
                            }
                        }, 1000);
                    }
                    // Reposted whatever the request state, so the loop only ends when stopHandlers
                    // clears mainHandler.
                    mainHandler.postDelayed(this, 1000);
                }
            }, 500);
        } catch (Exception e) {
        }
    }

    /**
     * Reads rt, vol and mute from AppState.responseText into recordStatus, volumeLevel and
     * muteState, then redraws the record button. Non-numeric text makes parseInt throw, which ends
     * the method silently and skips the button and volume updates below.
     */
    private void parseStatus() {
        // Index used by the second switch: 0 for rt, 1 for vol, 2 for mute, and 65535 for any
        // other tag.
        char c;
        try {
            XmlPullParserFactory fact = XmlPullParserFactory.newInstance();
            fact.setNamespaceAware(true);
            XmlPullParser xml = fact.newPullParser();
            // A null responseText makes StringReader throw, so nothing is updated on that tick.
            xml.setInput(new StringReader(AppState.responseText));
            int type = xml.getEventType();
            String current = null;
            while (true) {
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                // Only the latest start tag is kept, and end tags do not reset it.
                if (type == XmlPullParser.START_TAG) {
                    current = xml.getName();
                } else if (type == XmlPullParser.TEXT && current != null && !xml.isWhitespace()) {
                    // String switch by hash: each bucket confirms the name with equals, so another
                    // tag with the same hash falls through to 65535.
                    switch (current.hashCode()) {
                        case 116947:
                            if (current.equals("vol")) {
                                c = 1;
                                break;
                            }
                            c = 65535;
                            break;
                        case 3363353:
                            if (current.equals("mute")) {
                                c = 2;
                                break;
                            }
                            c = 65535;
                            break;
                        case 3650:
                            if (current.equals("rt")) {
                                c = 0;
                                break;
                            }
                            c = 65535;
                            break;
                        default:
                            c = 65535;
                            break;
                    }
                    // Tags other than rt, vol and mute pass through this switch without changing
                    // anything.
                    switch (c) {
                        case 0:
                            String text = xml.getText();
                            if (text != null) {
                                AppState.recordStatus = Integer.parseInt(text);
                                break;
                            } else {
                                break;
                            }
                        case 1:
                            String text2 = xml.getText();
                            if (text2 != null) {
                                AppState.volumeLevel = Integer.parseInt(text2);
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            String text3 = xml.getText();
                            if (text3 != null) {
                                AppState.muteState = Integer.parseInt(text3);
                                break;
                            } else {
                                break;
                            }
                    }
                }
                type = xml.next();
            }
            // Status 0 and 2 set recordMode to 1 and redraw through updateRecordButton, where 2
            // shows btn_rec_fail; any other status leaves the button as it was.
            switch (AppState.recordStatus) {
                case 0:
                    AppState.recordMode = 1;
                    updateRecordButton();
                    break;
                case 1:
                    // Recording: blink the button on every tick
                    AppState.recordMode = 0;
                    // The parity alternates the image each tick: tick 1 shows btn_rec_dis, tick 2
                    // shows btn_rec, tick 3 shows btn_rec_dis again.
                    if (tickCount % 2 == 0) {
                        recordButton.setImageResource(R.drawable.btn_rec);
                        break;
                    } else {
                        recordButton.setImageResource(R.drawable.btn_rec_dis);
                        break;
                    }
                case 2:
                    AppState.recordMode = 1;
                    updateRecordButton();
                    break;
            }
            // While a volume change is in flight busy is false, so the seek bar and icons are not
            // overwritten with device values in the middle of the change.
            if (busy) {
                loadingLayout.setVisibility(View.GONE);
                updateVolumeViews();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads vol and mute from the setvol reply into volumeLevel and muteState, then hands control
     * back to one of the status polls.
     */
    private void parseVolume() {
        try {
            XmlPullParserFactory fact = XmlPullParserFactory.newInstance();
            fact.setNamespaceAware(true);
            XmlPullParser xml = fact.newPullParser();
            xml.setInput(new StringReader(AppState.responseText));
            int type = xml.getEventType();
            String current = null;
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    current = xml.getName();
                } else if (type == XmlPullParser.TEXT && current != null && !xml.isWhitespace()) {
                    // 65535 means no match; 0 stands for vol and 1 for mute.
                    char c = 65535;
                    switch (current.hashCode()) {
                        case 116947:
                            if (current.equals("vol")) {
                                c = 0;
                                break;
                            }
                            break;
                        case 3363353:
                            if (current.equals("mute")) {
                                c = 1;
                                break;
                            }
                            break;
                    }
                    // A c of 0 takes the else branch and stores the volume, a c of 1 stores the
                    // mute state, and any other value is ignored.
                    if (c != 0) {
                        if (c == 1) {
                            String text = xml.getText();
                            if (text != null) {
                                AppState.muteState = Integer.parseInt(text);
                            }
                        }
                    } else {
                        String text2 = xml.getText();
                        if (text2 != null) {
                            AppState.volumeLevel = Integer.parseInt(text2);
                        }
                    }
                }
                type = xml.next();
            }
        } catch (Exception e) {
        } catch (Throwable th) {
            // An Error runs the same resume steps before it propagates, so polling restarts on
            // every exit path.
            busy = true;
            updateVolumeViews();
            if (AppState.versionNumber < 20191224 || AppState.pollingSupported != 1) {
                startPolling();
            } else {
                startRecordPoll();
            }
            throw th;
        }
        // Resume status polling whether or not the response could be parsed
        busy = true;
        updateVolumeViews();
        // Firmware below 20191224, or pollingSupported other than 1, gets the request-driven poll;
        // otherwise startRecordPoll, which only reads AppState.recordStatus.
        if (AppState.versionNumber < 20191224 || AppState.pollingSupported != 1) {
            startPolling();
        } else {
            startRecordPoll();
        }
    }

    /**
     * Sends pendingParams to setvol once no other request is open, then parses the reply with
     * parseVolume.
     */
    private void sendVolume() {
        try {
            // Stops both polls so that no status request goes out while the volume change is
            // pending.
            stopHandlers();
            this.mainHandler = new Handler();
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Waits for any open request: the first check comes after 200 ms, then one
                    // every 500 ms.
                    if (AppState.requestDone) {
                        String request = "http://" + AppState.deviceIp + "/setvol?" + pendingParams;
                        new HttpFetcher(request, 3000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The reply is checked after 500 ms and then every 200 ms; busy
                                // goes true here so the controls accept input again once the reply
                                // is read.
                                if (AppState.requestDone) {
                                    busy = true;
                                    parseVolume();
                                    return;
                                }
                                mainHandler.postDelayed(this, 200);
                            }
                        }, 500);
                        return;
                    }
                    mainHandler.postDelayed(this, 500);
                }
            }, 200);
        } catch (Exception e) {
            // If scheduling fails, the controls are re-enabled here, because no reply will arrive
            // to do it.
            busy = true;
        }
    }

    /**
     * Shows btn_rec_fail for status 2 and btn_rec for any other status, and re-enables the button
     * that startRecordCommand disabled.
     */
    private void updateRecordButton() {
        if (AppState.recordStatus == 2) {
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        } else {
            recordButton.setImageResource(R.drawable.btn_rec);
        }
        recordButton.setEnabled(true);
    }

    /**
     * Mirrors volumeLevel on the seek bar and shows exactly one icon: a muteState of 1 shows the
     * mute icon, and any other value shows the volume icon.
     */
    private void updateVolumeViews() {
        try {
            volumeSeekBar.setProgress(AppState.volumeLevel);
            if (AppState.muteState == 1) {
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
                return;
            }
            muteButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.VISIBLE);
        } catch (Exception unused) {
        }
    }

    /**
     * Poll for newer firmware: every second it redraws the record button from AppState.recordStatus
     * without sending a request. Replaces any running instance and restarts the blink count.
     */
    public void startRecordPoll() {
        try {
            tickCount = 0;
            if (recordHandler != null) {
                recordHandler.removeCallbacksAndMessages(null);
            }
            recordHandler = new Handler();
            recordHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppState.recordStatus) {
                        case 0:
                            AppState.recordMode = 1;
                            updateRecordButton();
                            break;
                        case 1:
                            AppState.recordMode = 0;
                            // Incremented before the parity test, so the first recording tick (1)
                            // shows btn_rec_dis and the second shows btn_rec.
                            tickCount++;
                            if (tickCount % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                                break;
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                                break;
                            }
                        case 2:
                            AppState.recordMode = 1;
                            updateRecordButton();
                            break;
                    }
                    // Reposted whatever the status, until the handler's callbacks are removed.
                    recordHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception unused) {
        }
    }

    /**
     * Leaves vinyl mode: once no request is open it sends gochild?id=1, waits for the reply and
     * passes it to finishToMain.
     */
    public void exitVinyl() {
        // Only a call made while busy is true proceeds; clearing busy turns later back presses and
        // menu taps into no-ops, and stops a record command's completion from restarting a poll.
        if (busy) {
            busy = false;
            stopHandlers();
            AppState.vinylState = 0;
            AppState.powerState = "N";
            // When the device still reports recording and pollingSupported is 0, a record command
            // goes out with the current recordMode, which the polls set to 0 while status is 1,
            // and gochild waits 2000 ms instead of 1000 ms.
            final int timer = AppState.recordStatus == 1 && AppState.pollingSupported == 0 ? 2000 : 1000;
            // recordButton is still null when onCreate calls this before the views are looked up,
            // so the command is skipped in that case.
            if (AppState.recordStatus == 1 && AppState.pollingSupported == 0 && recordButton != null) {
                startRecordCommand();
            }
            loadingLayout.setVisibility(View.VISIBLE);

            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The send waits for any open request, rechecking every 500 ms; the reply is
                    // checked after 1000 ms and then every 500 ms.
                    if (AppState.requestDone) {
                        String request = "http://" + AppState.deviceIp + "/gochild?id=1";
                        new HttpFetcher(request, 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    finishToMain();
                                } else {
                                    mainHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }, timer);
        }
    }

    /**
     * Stores any SWUpdate text in AppState.swVersion, then routes on the gochild reply: a reply
     * containing INVALID_CMD, or exactly "Error", returns to the launch screen, and anything else
     * opens MainActivity with a slide transition.
     */
    public void finishToMain() {
        // A null reply makes StringReader throw, which takes the exception path below to the
        // launch screen.
        String info = AppState.responseText;
        try {
            XmlPullParserFactory fact = XmlPullParserFactory.newInstance();
            fact.setNamespaceAware(true);
            XmlPullParser xml = fact.newPullParser();
            xml.setInput(new StringReader(info));
            int type = xml.getEventType();
            String current = null;
            while (true) {
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (type == XmlPullParser.START_TAG) {
                    current = xml.getName();
                } else if (type == XmlPullParser.TEXT && !xml.isWhitespace()) {
                    if (current != null && current.equals("SWUpdate")) {
                        AppState.swVersion = xml.getText();
                    }
                }
                type = xml.next();
            }
        } catch (Exception e) {
            exiting = true;
            AllApplication.getInstance().exitToLaunch(activity);
            return;
        } catch (Throwable th) {
            // An Error takes the same routing as a normal finish before it propagates.
            exiting = true;
            if (info.contains("INVALID_CMD") || info.equals("Error")) {
                AllApplication.getInstance().exitToLaunch(activity);
            } else {
                busy = true;
                Intent goTo = new Intent();
                goTo.setClass(activity, MainActivity.class);
                startActivity(goTo);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
            throw th;
        }
        // Marks the exit as intended, so onStop does not flag a quit for AppService.
        exiting = true;
        if (info.contains("INVALID_CMD") || info.equals("Error")) {
            AllApplication.getInstance().exitToLaunch(activity);
            return;
        }
        busy = true;
        Intent goTo = new Intent();
        goTo.setClass(activity, MainActivity.class);
        startActivity(goTo);
        finish();
        // overridePendingTransition comes right after startActivity and finish so that it applies
        // to this switch.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Asks for confirmation before quitting the app; setCancelable(false) leaves the close icon
     * and the OK text as the only ways to dismiss it.
     */
    public void showQuitDialog() {
        View view = View.inflate(activity, R.layout.alert, null);
        TextView title = view.findViewById(R.id.tv_alert_title);
        TextView content = view.findViewById(R.id.tv_alert_msg);
        TextView ok = view.findViewById(R.id.tv_ok);
        ImageView close = view.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        content.setText(R.string.msg_exit);
        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        ok.setText(R.string.yes);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With busy false, a pending record command's completion only refreshes the
                // button; with exiting true, onStop does not flag a quit.
                final int delay;
                busy = false;
                exiting = true;
                stopHandlers();
                loadingLayout.setVisibility(View.VISIBLE);
                // While recording, a record command is sent and the app waits 2000 ms before
                // exiting; otherwise it waits 100 ms.
                if (AppState.recordStatus == 1) {
                    delay = 2000;
                    startRecordCommand();
                } else {
                    delay = 100;
                }
                try {
                    mainHandler = new Handler();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new AppExitHelper(activity);
                        }
                    }, delay);
                } catch (Exception unused) {
                    // If the delayed exit cannot be scheduled, the app exits at once.
                    new AppExitHelper(activity);
                }
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends a record command with the current recordMode through VinylRecordStarter, disables the
     * button and shows the loading view; AppState.requestDone is checked after 1000 ms and then
     * every second.
     */
    public void startRecordCommand() {
        // Stops both polls so that no status tick redraws or re-enables the button while the
        // command runs.
        stopHandlers();
        // parseStatus sets recordMode to 0 while recording and to 1 when stopped or failed, so the
        // value sent follows the last status seen.
        final int mode = AppState.recordMode;
        new VinylRecordStarter(mode);
        loadingLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    // While leaving (busy false), the loading view stays up and covers the exit.
                    if (busy) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    // A command sent while leaving (busy cleared) only refreshes the button;
                    // otherwise polling restarts, so the next tap sends the mode the
                    // device state asks for.
                    if (!busy) {
                        updateRecordButton();
                    } else if (AppState.versionNumber < 20191224 || AppState.pollingSupported != 1) {
                        startPolling();
                    } else {
                        startRecordPoll();
                    }
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes the stored screen size, which bounds the record button drag, after changes
        // such as rotation.
        new ScreenMetrics(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras;
        String path = "";
        String child = "";
        super.onCreate(savedInstanceState);
        // The screen size is stored before any drag can happen, because the drag clamps to it.
        new ScreenMetrics(this);
        setContentView(R.layout.vinyl_record);
        try {
            AllApplication.getInstance().addActivity(this);
            // Without the permissions the screen leaves at once; busy is set and loadingLayout is
            // found first because exitVinyl needs busy and shows that view.
            if (!new PermissionChecker().hasPermissions(this)) {
                activity = this;
                busy = true;
                loadingLayout = findViewById(R.id.ll_load);
                exitVinyl();
            } else {
                activity = this;
                // The controls stay inert (busy false) until the device answers gochild.
                busy = false;
                exiting = false;
                loadingLayout = findViewById(R.id.ll_load);
                loadingLayout.setVisibility(View.VISIBLE);
                extras = getIntent().getExtras();
                if (extras != null) {
                    path = extras.getString("path", "");
                    child = extras.getString("child", "");
                }
                // With no child id there is nothing to open, so the screen exits straight away.
                if (child == null || child.equals("")) {
                    busy = true;
                    exitVinyl();
                } else {
                    final String childId = child;
                    mainHandler = new Handler();
                    // gochild sequence: the first check for an open request comes after 100 ms and
                    // then every 500 ms; after sending, the reply is checked every second.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                String url = "http://" + AppState.deviceIp + "/gochild?id=" + childId;
                                new HttpFetcher(url, 30000);
                                mainHandler = new Handler();
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppState.requestDone) {
                                            // Input is enabled once the device has answered, which
                                            // also lets exitVinyl proceed if the reply is
                                            // INVALID_CMD.
                                            busy = true;
                                            if (AppState.responseText.contains("INVALID_CMD")) {
                                                exitVinyl();
                                                return;
                                            }
                                            loadingLayout.setVisibility(View.GONE);
                                            // vinylState records which poll is active (1: the
                                            // background service polls GetVinylRecord); exitVinyl
                                            // clears it.
                                            if (AppState.versionNumber < 20191224 || AppState.pollingSupported != 1) {
                                                AppState.vinylState = 0;
                                                startPolling();
                                                return;
                                            }
                                            AppState.vinylState = 1;
                                            startRecordPoll();
                                            return;
                                        }
                                        mainHandler.postDelayed(this, 1000);
                                    }
                                }, 1000);
                                return;
                            }
                            mainHandler.postDelayed(this, 500);
                        }
                    }, 100);

                    volumeButton = findViewById(R.id.ib_volume);
                    muteButton = findViewById(R.id.ib_mute);
                    volumeSeekBar = findViewById(R.id.sb);
                    // The initial icon follows the last known muteState, and only one of the two
                    // buttons is visible at a time.
                    if (AppState.muteState == 1) {
                        volumeButton.setVisibility(View.GONE);
                    } else {
                        muteButton.setVisibility(View.GONE);
                    }
                    muteButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Action 0 is ACTION_DOWN and 1 is ACTION_UP: pressing pauses the
                            // polls, and releasing the mute icon unmutes by showing the volume
                            // icon and sending the current volume with mute=0.
                            if (event.getAction() == 0) {
                                if (busy) {
                                    stopHandlers();
                                }
                            } else if (event.getAction() == 1 && busy) {
                                busy = false;
                                volumeButton.setVisibility(View.VISIBLE);
                                muteButton.setVisibility(View.GONE);
                                pendingParams = "vol=" + AppState.volumeLevel + "&mute=0";
                                sendVolume();
                            }
                            return true;
                        }
                    });
                    volumeButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == 0) {
                                if (busy) {
                                    stopHandlers();
                                }
                            } else if (event.getAction() == 1 && busy) {
                                busy = false;
                                volumeButton.setVisibility(View.GONE);
                                muteButton.setVisibility(View.VISIBLE);
                                // Mirrors the mute button: releasing the volume icon shows the
                                // mute icon and sends the current volume with mute=1.
                                pendingParams = "vol=" + AppState.volumeLevel + "&mute=1";
                                sendVolume();
                            }
                            return true;
                        }
                    });
                    // maxVol bounds the bar, so neither the progress nor the vol value sent can
                    // exceed it.
                    volumeSeekBar.setMax(AppState.maxVol);
                    volumeSeekBar.setProgress(AppState.volumeLevel);
                    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only stores the value, and the request goes out on release; for
                            // example, progress 0 gives "vol=0&mute=1" and progress 12 gives
                            // "vol=12&mute=0".
                            pendingParams = "vol=" + progress + "&mute=" + (seekBar.getProgress() == 0 ? 1 : 0);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A release while another change is in flight sends nothing.
                            if (busy) {
                                busy = false;
                                sendVolume();
                            }
                        }
                    });
                    recordButton = findViewById(R.id.fab_rec);
                    // The button can be dragged around; a touch with few moves counts as a click
                    recordButton.setOnTouchListener(new View.OnTouchListener() {
                        // Offset from the touch point to the view's position, kept so the button
                        // does not jump under the finger.
                        float dX;
                        float dY;
                        float newX;
                        float newY;
                        // Counts the move events since the last down; eight or fewer count as a
                        // tap.
                        int countMove;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getActionMasked();
                            if (action == 0) {
                                this.dX = v.getX() - event.getRawX();
                                this.dY = v.getY() - event.getRawY();
                                this.countMove = 0;
                                return true;
                            } else if (action == 1) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // A tap sends the record command only while input is accepted.
                                if (this.countMove <= 8 && busy) {
                                    v.performClick();
                                    startRecordCommand();
                                }
                                return true;
                            } else if (action != 2) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                this.newX = event.getRawX() + this.dX;
                                // Clamps x to [0, screenWidth - 200] and y to [200, screenHeight -
                                // 200]; with a 1080-pixel width, x stops at 880.
                                if (this.newX < 0.0f) {
                                    this.newX = 0.0f;
                                } else if (this.newX > ((float) (AppState.screenWidth - 200))) {
                                    this.newX = (float) (AppState.screenWidth - 200);
                                }
                                this.newY = event.getRawY() + this.dY;
                                if (this.newY < 200.0f) {
                                    this.newY = 200.0f;
                                } else if (this.newY > ((float) (AppState.screenHeight - 200))) {
                                    this.newY = (float) (AppState.screenHeight - 200);
                                }
                                v.setX(this.newX);
                                v.setY(this.newY);
                                this.countMove++;
                                return true;
                            }
                        }
                    });
                }

                // Tells AppService which screen is in front and its path; this also runs when the
                // screen is already exiting for lack of a child id.
                Intent intentService = new Intent();
                String appAction = AppState.packageName + ".VinylRecordActivity";
                intentService.setClass(this, AppService.class);
                intentService.putExtra("act", appAction);
                intentService.putExtra("path", path);
                startService(intentService);
                setSupportActionBar((Toolbar) findViewById(R.id.tb));
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    // The toolbar title is the path extra, which is empty when absent.
                    getSupportActionBar().setTitle(path);
                }
            }
        } catch (Exception unused) {
            // Any setup failure leaves the screen through exitVinyl, with busy set so that the
            // exit proceeds.
            busy = true;
            exitVinyl();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Hides action_home from the shared main menu on this screen.
        menu.findItem(R.id.action_home).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopHandlers();
            // notifyQuit was set by onStop when the screen stopped without exiting having been
            // set; in that case the service receives the path "quit".
            if (AppState.notifyQuit) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(activity, AppService.class);
                startService(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys than back return false without reaching super.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        exitVinyl();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow leaves vinyl mode like the back key, while action_quit goes
        // through the quit dialog.
        if (id == android.R.id.home) {
            exitVinyl();
            return true;
        } else if (id != R.id.action_quit) {
            return super.onOptionsItemSelected(item);
        } else {
            showQuitDialog();
            return true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // True only when the screen stops before finishToMain or the quit dialog has set exiting,
        // for example when the app goes to the background.
        AppState.notifyQuit = !exiting;
    }
}

/*
 * Hosts a fragment that lists either local folders or the items of one folder, plus an optional
 * player bar and a draggable record button that send commands to the device. Each device action
 * follows one pattern: a touch handler consumes the static ready flag, stops the status poll, and
 * starts a Handler chain that sends a request and acts on AppState.responseText once the chain
 * sees the request finished. At the end of a chain, ready is restored and startStatusPolling runs
 * again, refreshing the title, volume and mute icons every second. The leaving flag marks
 * navigations this activity starts itself, so that onStop can tell them apart from the app going
 * to the background.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Browses local media folders and hosts the player bar. Device requests are chained through
 * Handler polls. Each poll waits for AppState.requestDone before sending, then waits again
 * before reading AppState.responseText.
 */
public class LocalListActivity extends AppCompatActivity {

    /**
     * Static so handleBack can find the fragment in R.id.content; assigned in onCreate before any
     * transaction is built.
     */
    private static FragmentManager fragmentManager;
    /**
     * Set to this in onCreate and used as the Context for intents, dialogs and helper
     * constructors, including from StopTask.
     */
    Activity activity;
    LinearLayout loadingLayout;
    LinearLayout playerLayout;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton volumeButton;
    private ImageButton muteButton;
    private SeekBar volumeSeekBar;
    private ImageButton backPlayButton;
    /**
     * Each step of a request chain replaces this with a new Handler, and the retrying runnables
     * read the field at run time. StopTask and StopFinisher also assign and post through it.
     * cancelHandlers clears only the instance held at that moment.
     */
    Handler pollHandler;
    /**
     * Runs the status poll; command chains remove its callbacks first and restart it through
     * startStatusPolling when they end.
     */
    private Handler statusHandler;
    /**
     * Drives the endless one-second record-status loop started by startRecordBlink.
     */
    private Handler blinkHandler;
    /**
     * Counts ticks while recordStatus is 1; its parity picks which of two icons is shown.
     */
    private static int blinkCount;
    /**
     * Command template whose host is the literal "DDD". The mute, volume and seek bar handlers
     * build it, sendVolume replaces "DDD" with AppState.deviceIp, and parseStatusXml passes the
     * unreplaced template to DeviceCommand.
     */
    private static String volumeUrl;
    /**
     * Static so StopFinisher can restore it. Touch handlers act only while it is true and clear it
     * before starting a chain, so a second tap is ignored until a chain or a status tick sets it
     * back.
     */
    static boolean ready;
    /**
     * True while this activity is navigating away by itself; onStop stores its negation in
     * AppState.backgrounded.
     */
    private static boolean leaving;
    private TextView playBackgroundText;
    /**
     * Hidden in onCreate and shown only when AppState.commRec is 1.
     */
    private FloatingActionButton recordButton;

    /**
     * Turns off input and drops pending runnables from all three handlers; it does not touch
     * ready, so callers set that themselves.
     */
    private void cancelHandlers() {

        AppState.inputEnabled = false;

        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
        if (blinkHandler != null) {
            blinkHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The first tick runs after 500 ms and later ticks every 1000 ms. A tick that finds
     * stopRequested does not repost, so the poll ends there and stopPlayback takes over. Any
     * earlier poll is removed first, so at most one poll runs on statusHandler.
     */
    private void startStatusPolling() {
        try {
            AppState.inputEnabled = true;
            if (statusHandler != null) {
                statusHandler.removeCallbacksAndMessages(null);
            }
            statusHandler = new Handler();
            statusHandler.postDelayed(new Runnable() {
                public void run() {
                    // The flag is cleared before stopPlayback so that the next poll started after
                    // the stop does not stop playback again.
                    if (AppState.stopRequested) {
                        AppState.stopRequested = false;
                        AppState.inputEnabled = false;
                        playBackgroundText.setText(getResources().getText(R.string.stop));
                        stopPlayback(false);
                    } else {
                        refreshVolumeUi();
                        statusHandler.postDelayed(this, 1000);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the device's status reply from AppState.responseText into AppState.volume and
     * AppState.mute. For example, a reply of <s><vol>12</vol><mute>0</mute></s> sets volume 12 and
     * mute 0. Tags other than vol and mute are skipped.
     */
    private void parseStatusXml() {
        try {
            String currentTag = null;
            // Namespace awareness makes getName return the local name, so a prefixed tag still
            // matches "vol" or "mute".
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    // currentTag is not cleared at end tags. Later non-whitespace text is
                    // therefore matched against the last opened tag. A
                    // non-numeric value throws and ends the parse, and values already stored are
                    // kept.
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    String value;
                    switch (currentTag) {
                        case "vol":
                            value = parser.getText();
                            if (value != null) {
                                AppState.volume = Integer.parseInt(value);
                            }
                            break;
                        case "mute":
                            value = parser.getText();
                            if (value != null) {
                                AppState.mute = Integer.parseInt(value);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Runs only when the whole parse succeeded, because an exception jumps past it. It
            // forwards the template with "DDD" still in it whenever at least one multi-room IP is
            // listed.
            if (AppState.multiRoomIps.size() > 0) {
                new DeviceCommand("vol", volumeUrl);
            }
        } catch (Exception ignored) {
        } finally {
            // In finally, so ready returns and the status poll restarts whether parsing succeeded
            // or threw.
            ready = true;
            startStatusPolling();
        }
    }

    /**
     * Sends the same PlayPause command for both the play and the pause buttons, so the device
     * decides the new state. The loading layout stays visible until the second poll sees
     * requestDone.
     */
    private void startPlayback() {
        try {
            cancelHandlers();
            loadingLayout.setVisibility(LinearLayout.VISIBLE);
            // The multi-room command goes out first, constructed right away rather than waiting
            // for requestDone.
            if (AppState.multiPlayOn && AppState.multiRoomIps.size() > 0) {
                new DeviceCommand("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }
            // Wait until the previous request has finished before sending the next one.
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        // The URL is built when the poll fires, so it uses the deviceIp current at
                        // that moment.
                        String url = "http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause";
                        new HttpFetcher(url, 30000);
                        // A new Handler holds the confirmation poll, which checks every 100 ms, a
                        // faster rate than the 500 ms used while waiting to send.
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    loadingLayout.setVisibility(LinearLayout.GONE);
                                    ready = true;
                                    startStatusPolling();
                                } else {
                                    pollHandler.postDelayed(this, 100);
                                }
                            }
                        }, 100);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
            // If setup throws, the loading layout is hidden and ready is restored so the buttons
            // respond again. No status poll is started here.
            loadingLayout.setVisibility(LinearLayout.GONE);
            ready = true;
        }
    }

    private void sendVolume() {
        try {
            AppState.inputEnabled = false;
            if (statusHandler != null) {
                statusHandler.removeCallbacksAndMessages(null);
            }
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    // Waits for any earlier request to finish before sending, checking every 500
                    // ms.
                    if (AppState.requestDone) {
                        String url = volumeUrl.replace("DDD", AppState.deviceIp);
                        new HttpFetcher(url, 5000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    ready = true;
                                    // An INVALID_CMD reply only restores ready and status polling
                                    // and skips parsing, so volume and mute keep their old values.
                                    if (!AppState.responseText.contains("INVALID_CMD")) {
                                        parseStatusXml();
                                    } else {
                                        startStatusPolling();
                                    }
                                } else {
                                    pollHandler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception ignored) {
            // If setup throws, ready and the status poll are restored at once, so the UI is not
            // left locked.
            ready = true;
            startStatusPolling();
        }
    }

    /**
     * Compares only the part of each source code before the first underscore, so "7_2" gives "7".
     * An empty secondarySourceCode yields "" and never matches. secondarySourceCode is compared
     * with equals, so it must not be null.
     */
    private void updateRecordButton() {
        String recorderSrc;
        String secondaryRecorderSrc;
        recorderSrc = AppState.sourceCode != null ? AppState.sourceCode.split("_")[0] : "";
        secondaryRecorderSrc = !AppState.secondarySourceCode.equals("") ? AppState.secondarySourceCode.split("_")[0] : "";
        // Recording is not allowed for sources 7 and 122.
        if (recorderSrc.equals("7") || recorderSrc.equals("122") ||
                secondaryRecorderSrc.equals("7") || secondaryRecorderSrc.equals("122")) {
            recordButton.setImageResource(R.drawable.btn_rec_forbid);
            recordButton.setEnabled(false);
        } else {
            // For allowed sources, recordStatus 2 shows the failure icon; any other status shows
            // the normal one.
            recordButton.setImageResource(AppState.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
            recordButton.setEnabled(true);
        }
    }


    /**
     * Called on every status tick. It copies the polled title, volume and mute state into the
     * player bar and leaves everything else unchanged.
     */
    private void refreshVolumeUi() {
        try {
            // Each tick also restores ready, so ready comes back within about a second while the
            // poll runs.
            ready = true;
            // The title is rewritten only when it changed and is not empty, so an empty polled
            // title keeps the old text.
            if (!playBackgroundText.getText().equals(AppState.playTitle) && !AppState.playTitle.equals("")) {
                playBackgroundText.setText(AppState.playTitle);
                playBackgroundText.setSingleLine(true);
                playBackgroundText.setFocusable(true);
            }
            // Setting progress here also fires the seek bar listener, which redraws the icons from
            // the polled level.
            volumeSeekBar.setProgress(AppState.volume);
            // Exactly one of the two icons is visible afterward, following AppState.mute.
            if (AppState.mute == 1) {
                volumeButton.setVisibility(ImageButton.GONE);
                muteButton.setVisibility(ImageButton.VISIBLE);
            } else {
                volumeButton.setVisibility(ImageButton.VISIBLE);
                muteButton.setVisibility(ImageButton.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts a loop that reposts itself every 1000 ms on every tick and ends only when
     * blinkHandler's callbacks are removed. Status 0 and 2 set recordMode 1 and redraw the button
     * from updateRecordButton. Status 1 sets recordMode 0 and blinks. Other values change nothing.
     */
    public void startRecordBlink() {
        try {
            blinkCount = 0;
            if (blinkHandler != null) {
                blinkHandler.removeCallbacksAndMessages(null);
            }
            blinkHandler = new Handler();
            blinkHandler.postDelayed(new Runnable() {
                public void run() {
                    switch (AppState.recordStatus) {
                        case 0:
                            AppState.recordMode = 1;
                            updateRecordButton();
                            break;
                        case 1:
                            AppState.recordMode = 0;
                            // Increments before testing, so the first tick (count 1) shows the
                            // disabled icon, the second (count 2) shows the normal one, and so on.
                            if (++blinkCount % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppState.recordMode = 1;
                            updateRecordButton();
                            break;
                        default:
                            break;
                    }
                    blinkHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Back is routed to the current fragment; if it does not implement Refreshable, nothing
     * happens.
     */
    public void handleBack() {
        try {
            Fragment fragment = fragmentManager.findFragmentById(R.id.content);
            if (fragment instanceof Refreshable) {
                ((Refreshable) fragment).onRefresh();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only when ready is true. It sends the gochild command and hands the reply to
     * returnToMain. ready stays false for the whole chain, and only returnToMain's success branch
     * sets it back.
     */
    public void goToChild() {
        try {
            if (ready) {
                ready = false;
                if (statusHandler != null) {
                    statusHandler.removeCallbacksAndMessages(null);
                }
                loadingLayout.setVisibility(LinearLayout.VISIBLE);
                pollHandler = new Handler();
                // The first check runs after 100 ms and later checks every 500 ms. After sending,
                // the wait for the reply starts at 1000 ms and then drops to 500 ms.
                pollHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppState.requestDone) {
                            String url = "http://" + AppState.deviceIp + "/gochild?id=1";
                            new HttpFetcher(url, 30000);
                            pollHandler = new Handler();
                            pollHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (AppState.requestDone) {
                                        returnToMain();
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
        } catch (Exception ignored) {
            ready = true;
        }
    }

    /**
     * Passes the five strings to LocalActivity as extras and finishes this activity. leaving is
     * set first, so the onStop that follows does not mark the app as backgrounded.
     */
    public void openLocalActivity(String folder, String folderId, String localId, String localName, String background) {
        try {
            AppState.inputEnabled = false;
            leaving = true;
            Bundle bundle = new Bundle();
            bundle.putString("folder", folder);
            bundle.putString("folder_id", folderId);
            bundle.putString("local_id", localId);
            bundle.putString("local_name", localName);
            bundle.putString("background", background);
            Intent intent = new Intent();
            intent.setClass(activity, LocalActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the loading layout, cancels every handler and hands off to StopTask after 100 ms.
     * goHome is carried to StopFinisher, which then calls goToChild.
     */
    public void stopPlayback(boolean goHome) {
        try {
            loadingLayout.setVisibility(LinearLayout.VISIBLE);
            cancelHandlers();
            pollHandler = new Handler();
            pollHandler.postDelayed(new StopTask(this, goHome), 100);
        } catch (Exception ignored) {
            loadingLayout.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Handles the gochild reply. The text of an SWUpdate tag is stored in AppState.swVersion. A
     * parse exception, a reply containing INVALID_CMD, or a reply equal to "Error" ends with
     * exitToLaunch. Any other reply opens MainActivity with ready restored.
     */
    public void returnToMain() {
        // The reply is captured once, so the parse and the later checks read the same text.
        String response = AppState.responseText;
        try {
            String currentTag = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    if (currentTag.equals("SWUpdate")) {
                        AppState.swVersion = parser.getText();
                    }
                }
            }
        } catch (Exception ignored) {
            // leaving is set before each exit path so that onStop does not flag the app as
            // backgrounded.
            leaving = true;
            AllApplication.getInstance().exitToLaunch(activity);
            return;
        }
        leaving = true;
        if (!response.contains("INVALID_CMD") && !response.equals("Error")) {
            ready = true;
            Intent intent = new Intent();
            intent.setClass(activity, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            AllApplication.getInstance().exitToLaunch(activity);
        }
    }

    /**
     * The dialog cannot be dismissed with back or outside taps; only the close icon or the yes
     * button closes it. The yes button shows loading, sets powerState to "N" and passes the exit
     * to AppExitHelper.
     */
    public void showQuitDialog() {
        View customView = View.inflate(activity, R.layout.alert, null);
        TextView title = customView.findViewById(R.id.tv_alert_title);
        TextView message = customView.findViewById(R.id.tv_alert_msg);
        TextView okButton = customView.findViewById(R.id.tv_ok);
        ImageView closeButton = customView.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        message.setText(R.string.msg_exit);
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeButton.setOnClickListener((v) -> dialog.dismiss());
        okButton.setText(R.string.yes);
        okButton.setOnClickListener((v) -> {
            dialog.dismiss();
            loadingLayout.setVisibility(LinearLayout.VISIBLE);
            AppState.powerState = "N";
            leaving = true;
            new AppExitHelper(activity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(customView);
        dialog.setCancelable(false);
        dialog.show();
    }


    public void startRecording() {
        AppState.inputEnabled = false;
        // The mode is captured before the request, so the final check uses the mode that was sent
        // even if the blink loop changes AppState.recordMode in the meantime.
        int mode = AppState.recordMode;
        new VinylRecordStarter(mode);
        loadingLayout.setVisibility(LinearLayout.VISIBLE);
        // The button stays disabled until the reply arrives, which blocks a second start while
        // this one is pending.
        recordButton.setEnabled(false);
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppState.requestDone) {
                    loadingLayout.setVisibility(LinearLayout.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    AppState.inputEnabled = true;
                    // Only an OK reply to a mode 1 request starts blinking, for example
                    // <rt>OK</rt> with mode 1. Any other reply or mode redraws the button from the
                    // current sources and status.
                    if (AppState.responseText.contains("<rt>OK</rt>") && mode == 1) {
                        startRecordBlink();
                    } else {
                        updateRecordButton();
                    }
                } else {
                    pollHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Shows the player bar in the playing state, with stop visible and play and pause hidden,
     * starts the status poll and wires every control. Each touch listener clears input on DOWN
     * and, on UP, consumes ready before starting a chain. Every listener returns true, so the
     * touch is consumed and no click event follows.
     */
    public void initPlayerControls() {
        try {
            playerLayout.setVisibility(LinearLayout.VISIBLE);
            stopButton.setVisibility(ImageButton.VISIBLE);
            playButton.setVisibility(ImageButton.GONE);
            pauseButton.setVisibility(ImageButton.GONE);
            startStatusPolling();
            // The bar and the back-play button do the same thing: cancel all handlers and reopen
            // LocalActivity for the current source with folder id "All" and background "Y".
            playerLayout.setOnClickListener((v) -> {
                if (ready) {
                    ready = false;
                    cancelHandlers();
                    openLocalActivity(AppState.sourceCode, "All", AppState.secondarySourceCode, AppState.playTitle, "Y");
                }
            });
            backPlayButton.setVisibility(ImageButton.VISIBLE);
            backPlayButton.setOnClickListener((v) -> {
                if (ready) {
                    ready = false;
                    cancelHandlers();
                    openLocalActivity(AppState.sourceCode, "All", AppState.secondarySourceCode, AppState.playTitle, "Y");
                }
            });
            stopButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        AppState.inputEnabled = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ready) {
                        ready = false;
                        // The title switches to the stop text right away, before the device
                        // confirms.
                        playBackgroundText.setText(getResources().getText(R.string.stop));
                        stopPlayback(false);
                    }
                }
                return true;
            });
            playButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        AppState.inputEnabled = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ready) {
                        ready = false;
                        startPlayback();
                        // The icons swap as soon as the chain starts, without waiting for the
                        // device's reply.
                        playButton.setVisibility(ImageButton.GONE);
                        pauseButton.setVisibility(ImageButton.VISIBLE);
                    }
                }
                return true;
            });
            pauseButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (ready) {
                            AppState.inputEnabled = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ready) {
                            ready = false;
                            startPlayback();
                            playButton.setVisibility(ImageButton.VISIBLE);
                            pauseButton.setVisibility(ImageButton.GONE);
                        }
                    }
                    return true;
                }
            });
            // Only one icon is hidden here; the other keeps the visibility it already has.
            if (AppState.mute == 1) {
                volumeButton.setVisibility(ImageButton.GONE);
            } else {
                muteButton.setVisibility(ImageButton.GONE);
            }
            muteButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        AppState.inputEnabled = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ready) {
                        ready = false;
                        muteButton.setVisibility(ImageButton.GONE);
                        volumeButton.setVisibility(ImageButton.VISIBLE);
                        // The mute icon is showing while muted, so tapping it sends the current
                        // volume with mute=0. The volume icon below does the reverse and sends
                        // mute=1.
                        volumeUrl = "http://DDD/setvol?vol=" + AppState.volume + "&mute=0";
                        sendVolume();
                    }
                }
                return true;
            });
            volumeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        AppState.inputEnabled = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ready) {
                        ready = false;
                        muteButton.setVisibility(ImageButton.VISIBLE);
                        volumeButton.setVisibility(ImageButton.GONE);
                        volumeUrl = "http://DDD/setvol?vol=" + AppState.volume + "&mute=1";
                        sendVolume();
                    }
                }
                return true;
            });
            // The bar's range is 0 to AppState.maxVol. Setting progress here fires the listener
            // with fromUser false, which redraws the icons without touching volumeUrl.
            volumeSeekBar.setMax(AppState.maxVol);
            volumeSeekBar.setProgress(AppState.volume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A level of 0 counts as muted. Dragging to 0 builds "vol=0&mute=1", and dragging
                // to 15 builds "vol=15&mute=0". Only user changes rewrite the template, so polled
                // updates just redraw the icons.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int mute;
                    if (seekBar.getProgress() == 0) {
                        muteButton.setVisibility(ImageButton.VISIBLE);
                        volumeButton.setVisibility(ImageButton.GONE);
                        mute = 1;
                    } else {
                        muteButton.setVisibility(ImageButton.GONE);
                        volumeButton.setVisibility(ImageButton.VISIBLE);
                        mute = 0;
                    }
                    if (fromUser) {
                        volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + mute;
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (ready) {
                        AppState.inputEnabled = false;
                    }
                }

                // Releasing the bar sends whatever template was last built. A touch that never
                // changed the level sends the previous template again.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (ready) {
                        ready = false;
                        sendVolume();
                    }
                }
            });
            playBackgroundText.setText(AppState.playTitle);
            playBackgroundText.setSingleLine(true);
            playBackgroundText.setSelected(true);
            playBackgroundText.setFocusable(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Recomputes the screen metrics for the new configuration; the record button's drag limits
     * depend on them.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(activity);
    }

    /**
     * Registers with the application and resets ready. If permissions are missing, it opens
     * MainActivity and commits nothing. Otherwise it wires the views, sets up the optional player
     * bar and record button, and then uses the intent extras to choose and attach the list
     * fragment.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);
        AllApplication.getInstance().addActivity(this);
        ready = true;
        activity = this;
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        new ScreenMetrics(activity);
        if (!new PermissionChecker().hasPermissions(this)) {
            leaving = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            loadingLayout = findViewById(R.id.ll_load);
            loadingLayout.setVisibility(LinearLayout.GONE);
            playerLayout = findViewById(R.id.ll_player);
            stopButton = findViewById(R.id.ib_stop);
            playButton = findViewById(R.id.ib_play);
            pauseButton = findViewById(R.id.ib_pause);
            muteButton = findViewById(R.id.ib_mute);
            volumeButton = findViewById(R.id.ib_volume);
            volumeSeekBar = findViewById(R.id.sb);
            playBackgroundText = findViewById(R.id.tv_play_background);
            backPlayButton = findViewById(R.id.ib_back_play);
            // The player bar is set up only when both flags are exactly "Y".
            if (AppState.playerVisibleFlag.equals("Y") && AppState.playerFlag.equals("Y")) {
                AppState.inputEnabled = true;
                initPlayerControls();
            }
            recordButton = findViewById(R.id.fab_rec);
            recordButton.hide();
            if (AppState.commRec == 1) {
                startRecordBlink();
                updateRecordButton();
                recordButton.show();
                // The record button can be dragged around; a touch with few moves counts as a tap.
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    float dX;
                    float dY;
                    float x;
                    float y;
                    int eventCount;

                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Stores the offset between the view's position and the finger, so
                                // each move keeps the same grab point on the button.
                                dX = v.getX() - event.getRawX();
                                dY = v.getY() - event.getRawY();
                                eventCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                // x is clamped to 0..screenWidth - recWidth; with 1080 and 150
                                // that is 0..930. y is clamped to recHeight..screenHeight -
                                // recHeight.
                                x = event.getRawX() + dX;
                                if(x < 0) x = 0f;
                                else if(x > (AppState.screenWidth - AppState.recWidth)) x = (AppState.screenWidth - AppState.recWidth);
                                y = event.getRawY() + dY;
                                if(y < AppState.recHeight) y = AppState.recHeight;
                                else if(y > (AppState.screenHeight - AppState.recHeight)) y = (AppState.screenHeight - AppState.recHeight);
                                v.setX(x);
                                v.setY(y);
                                // Counts the move events in this gesture.
                                eventCount++;
                                break;
                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // A gesture with at most 8 move events counts as a tap and starts
                                // recording. For example, 5 small moves start recording, but 9
                                // moves only reposition the button.
                                if(eventCount <= 8) {
                                    v.performClick();
                                    startRecording();
                                }
                                break;
                            // Other actions, such as cancel, restore the normal icon and return
                            // false, so the event is not consumed.
                            default:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
            Bundle extras = getIntent().getExtras();
            Bundle arguments = new Bundle();
            // Without extras there is nothing to list, so the app exits to the launch screen. The
            // transaction is still committed below, but it is empty.
            if (extras == null) {
                leaving = true;
                AllApplication.getInstance().exitToLaunch(activity);
            } else {
                leaving = false;
                String path = extras.getString("path", "");
                String folder = extras.getString("folder", "");
                String folderId = extras.getString("folder_id", "");
                arguments.putString("path", path);
                // AppService receives the package-qualified name of this activity and the browsed
                // path.
                String option = AppState.packageName + ".LocalListActivity";
                Intent intent = new Intent();
                intent.setClass(this, AppService.class);
                intent.putExtra("act", option);
                intent.putExtra("path", path);
                startService(intent);
                Toolbar toolbar = findViewById(R.id.tb);
                toolbar.setTitle(path);
                setSupportActionBar(toolbar);
                Fragment fragment;
                // A non-empty folder opens that folder's item list with path, folder and
                // folder_id. Otherwise the folder list opens with only the path.
                if (!folder.equals("")) {
                    arguments.putString("path", path);
                    arguments.putString("folder", folder);
                    arguments.putString("folder_id", folderId);
                    fragment = new LocalListFragment();
                } else {
                    fragment = new FolderListFragment();
                }
                fragment.setArguments(arguments);
                // The replace is added to the back stack, and handleBack leaves any popping to the
                // fragment.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.content, fragment);
            }
            fragmentTransaction.commit();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * When onStop marked the app as backgrounded, destruction also sets powerState to "N" and
     * sends "quit" as the path to AppService.
     */
    public void onDestroy() {
        super.onDestroy();
        cancelHandlers();
        if (AppState.backgrounded) {
            AppState.powerState = "N";
            Intent intent = new Intent();
            intent.putExtra("path", "quit");
            intent.setClass(this, AppService.class);
            startService(intent);
        }
    }

    /**
     * Back is always consumed and routed to the fragment. Other keys return false without calling
     * super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return false;
    }

    /**
     * An intent with option "exit" shuts down the app the same way the quit dialog's yes button
     * does, but without showing the loading layout.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String option = extras.getString("option", "");
            if (option.equals("exit")) {
                AppState.powerState = "N";
                leaving = true;
                new AppExitHelper(activity);
            }
        }
    }

    /**
     * The home arrow acts as back, the home action stops playback and then goes to the child
     * screen, and quit asks for confirmation first.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            handleBack();
            return true;
        } else if (itemId == R.id.action_home) {
            stopPlayback(true);
            return true;
        } else if (itemId == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onStop() {
        super.onStop();
        // backgrounded is true only when the activity stops without starting a navigation of its
        // own.
        AppState.backgrounded = !leaving;
    }
}

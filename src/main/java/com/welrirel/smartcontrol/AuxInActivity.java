/*
 * Runs the device's AUX input screen. On start it asks the device to open child 47, and the reply
 * decides what it shows: an option list fetched from /list, or a volume view that polls /playinfo
 * once a second. Seek bar and mute/volume button changes go to /setvol. When AppState.commRec is
 * 1, a draggable record button sends record commands and follows AppState.recordStatus. Every
 * request shares AppState.requestDone and AppState.responseText, so each step re-posts itself on a
 * Handler until requestDone is true before it reads the reply. Back and Up go through goToRoot,
 * which requests child 1 before returning to MainActivity.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuxInActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and used as the Context for dialogs, intents and exitToLaunch.
     */
    private Activity activity;

    private LinearLayout auxLayout;
    private LinearLayout menuLayout;
    private LinearLayout loadingLayout;
    private ImageView auxIcon;
    private ImageView settingIcon;
    private RadioGroup optionGroup;
    /**
     * The option the device marked with select "1" in the last list reply; option clicks uncheck
     * it when another option is chosen.
     */
    private RadioButton selectedButton;
    private TextView okButton;
    private TextView titleText;

    private SeekBar volumeBar;
    private ImageButton volumeButton;
    private ImageButton muteButton;
    private FloatingActionButton recordButton;

    /**
     * Holds the Handler of the current request step. Each step replaces it, so cancelPending
     * clears only the chain most recently stored here.
     */
    private Handler pollHandler;
    /**
     * Holds the delayed parse that follows each /playinfo fetch; it is replaced on every polling
     * tick.
     */
    private Handler playInfoHandler;
    /**
     * Drives the record status loop on its own, so cancelPending leaves blinking and status
     * updates running.
     */
    private Handler statusHandler;

    /**
     * Its parity picks the record image while recording, so the image alternates once a second.
     */
    private int blinkCount;

    /**
     * Static, so it is shared with any other instance. It is true when no volume or navigation
     * request is in flight. Touch handlers and goToRoot act only while it is true, and it is set
     * back to true once a reply is handled.
     */
    private static boolean idle;
    /**
     * onStop stores its negation in AppState.quitServiceOnDestroy, so onDestroy sends "quit" to
     * AppService only when the activity was stopped without being marked as exiting.
     */
    private static boolean exiting;

    /**
     * Query for /setvol such as "vol=12&mute=0". Listeners rewrite it, and the delayed request
     * reads it when it fires, so the latest value is the one sent.
     */
    private static String volumeQuery;
    /**
     * Set by parseList and by option clicks, and read by the OK button when it calls openChild.
     */
    private static String selectedId;
    private static String selectedName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aux_in);
        AllApplication.getInstance().addActivity(this);
        activity = this;
        loadingLayout = findViewById(R.id.ll_load);

        // At this point idle has not been reset by this instance, so goToRoot acts only if the
        // static value left from before is true.
        if (!new PermissionChecker().hasPermissions(this)) {
            goToRoot();
            return;
        }

        //Init view
        activity = this;
        idle = true;
        exiting = false;
        new ScreenMetrics(this);

        auxLayout = findViewById(R.id.ll_aux);
        menuLayout = findViewById(R.id.ll_aux_menu);
        loadingLayout = findViewById(R.id.ll_load);
        // The loading overlay stays up until the first reply decides between the list view and the
        // volume view.
        loadingLayout.setVisibility(View.VISIBLE);

        titleText = findViewById(R.id.tv_aux);
        auxIcon = findViewById(R.id.iv_aux);
        settingIcon = findViewById(R.id.iv_setting);
        settingIcon.setOnClickListener(v -> openChild("47", "AUX"));

        optionGroup = findViewById(R.id.rg);
        okButton = findViewById(R.id.tv_ok);

        TextView auxTitle = findViewById(R.id.tv_aux);
        volumeButton = findViewById(R.id.ib_volume);
        muteButton = findViewById(R.id.ib_mute);
        volumeBar = findViewById(R.id.sb);

        // Only one of the two buttons is visible at a time, matching the last known mute state.
        if (AppState.muteState == 1) {
            volumeButton.setVisibility(View.GONE);
        } else {
            muteButton.setVisibility(View.GONE);
        }

        // The mute button is visible while muted, so releasing it unmutes. ACTION_DOWN stops
        // polling so a play info reply cannot overwrite the change. ACTION_UP sends the current
        // volume with mute=0; for example, volume 12 gives "vol=12&mute=0". Returning true
        // consumes every event, so no click listener runs.
        muteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (idle) cancelPending();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (idle) {
                        idle = false;
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                        volumeQuery = "vol=" + AppState.volume + "&mute=0";
                        sendVolume();
                    }
                }
                return true;
            }
        });

        // Mirrors the mute listener: releasing this button sends the current volume with mute=1
        // and swaps the two buttons.
        volumeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (idle) cancelPending();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (idle) {
                        idle = false;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        volumeQuery = "vol=" + AppState.volume + "&mute=1";
                        sendVolume();
                    }
                }
                return true;
            }
        });

        volumeBar = findViewById(R.id.sb);
        volumeBar.setMax(AppState.maxVol);
        volumeBar.setProgress(AppState.volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
                // Progress 0 counts as muted. Dragging to 0 gives "vol=0&mute=1" and dragging to 7
                // gives "vol=7&mute=0". Only the query and the buttons change here; the request
                // goes out when the drag ends.
                int m;
                if (seekBar.getProgress() == 0) {
                    m = 1;
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                } else {
                    m = 0;
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                }
                volumeQuery = "vol=" + progress + "&mute=" + m;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops while the finger is down so play info replies do not move the bar
                // during the drag.
                if (idle) cancelPending();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The volume is sent once per drag on release, and idle=false blocks further sends
                // until the reply is handled.
                if (idle) {
                    idle = false;
                    sendVolume();
                }
            }
        });

        recordButton = findViewById(R.id.fab_rec);
        // Hidden by default and shown only when the device supports recording (commRec == 1).
        recordButton.hide();

        if (AppState.commRec == 1) {
            startRecordPolling();
            updateRecordButton();
            recordButton.show();

            // Separates drag from tap. dX and dY keep the offset between the view and the raw
            // touch point, so the button keeps its position under the finger. count counts move
            // events since the press.
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                float dX;
                float dY;
                int count;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float newX;
                    float newY;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            count = 0;
                            dX = v.getX() - event.getRawX();
                            dY = v.getY() - event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            recordButton.setImageResource(R.drawable.btn_rec_click);
                            newX = event.getRawX() + dX;
                            // X is kept within [0, screenWidth - recWidth] so the button
                            // stays fully on screen.
                            if (newX < 0) {
                                newX = 0;
                            } else if (newX > (AppState.screenWidth - AppState.recWidth)) {
                                newX = (AppState.screenWidth - AppState.recWidth);
                            }

                            newY = event.getRawY() + dY;
                            // Y is kept within [recHeight, screenHeight - recHeight].
                            if (newY < AppState.recHeight) {
                                newY = AppState.recHeight;
                            } else if (newY > (AppState.screenHeight - AppState.recHeight)) {
                                newY = (AppState.screenHeight - AppState.recHeight);
                            }
                            v.setX(newX);
                            v.setY(newY);
                            count++;
                            break;
                        case MotionEvent.ACTION_UP:
                            recordButton.setImageResource(R.drawable.btn_rec);
                            // A release after at most 8 move events counts as a tap. A press with
                            // 3 jitter moves still starts recording; a 20-move drag only moves the
                            // button.
                            if (count <= 8) {
                                v.performClick();
                                startRecording();
                            }
                            break;
                        default:
                            // Other actions, such as cancel, reset the image and are not consumed.
                            recordButton.setImageResource(R.drawable.btn_rec);
                            return false;
                    }
                    return true;
                }
            });
        }

        // The "path" extra becomes the title and is passed to AppService; it stays empty when
        // there are no extras.
        Bundle extras = getIntent().getExtras();
        String title = "";
        if (extras != null) {
            title = extras.getString("path", "");
            auxTitle.setText(title);
        }

        //Start the app service
        String act = AppState.packageName + ".AuxInActivity";
        Intent intent = new Intent();
        intent.setClass(AuxInActivity.this, AppService.class);
        intent.putExtra("act", act);
        intent.putExtra("path", title);
        startService(intent);

        Toolbar toolbar = findViewById(R.id.tb);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The first navigation step; the settings icon repeats this same call to re-enter AUX.
        openChild("47", "AUX");
    }

    /**
     * Shows the volume view, then once a second fetches /playinfo and parses the reply one second
     * later. The loop re-posts itself on every tick whether or not it fetched, so it runs until
     * cancelPending.
     */
    private void startPlayInfoPolling() {
        try {
            cancelPending();

            loadingLayout.setVisibility(View.GONE);
            auxLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);

            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A tick is skipped while an earlier request is still pending, but the loop is
                    // rescheduled below either way.
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/playinfo";
                        new HttpFetcher(url, 0);

                        playInfoHandler = new Handler();
                        playInfoHandler.postDelayed(() -> {
                            if (AppState.requestDone) parsePlayInfo();
                        }, 1000);
                    }

                    pollHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears only the handlers currently stored in the fields; statusHandler is left untouched, so
     * record blinking continues.
     */
    private void cancelPending() {
        if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
        if (playInfoHandler != null) playInfoHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches the first 15 entries of node 47 (start=1, count=15) and checks every 500 ms after a
     * first wait of 1000 ms. Unlike the other steps, it sends without first waiting for
     * requestDone.
     */
    private void requestList() {
        try {
            cancelPending();

            String url = "http://" + AppState.deviceIp + "/list?id=47&start=1&count=15";
            new HttpFetcher(url, 30000);

            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An empty responseText counts as not arrived yet, so polling continues.
                    if (AppState.requestDone && !AppState.responseText.equals("")) {
                        if (AppState.responseText.contains("INVALID_CMD")) {
                            idle = true;
                            goToRoot();
                        } else {
                            parseList(AppState.responseText);
                        }
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the device to child id, then chooses the next view from the reply. INVALID_CMD leads
     * to goToRoot, AUXSub 1 for id 47 leads to the list, and any other reply starts play info
     * polling.
     */
    private void openChild(String id, String name) {
        try {
            // Play info polling stops first, or its replies take the place of this one.
            cancelPending();
            loadingLayout.setVisibility(View.VISIBLE);
            auxLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);

            titleText.setText(name);

            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each step waits until responseReady is true before using AppState.responseText,
                    // checking every 500 ms before the request and every 1000 ms after it.
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/gochild?id=" + id;
                        new HttpFetcher(url, 30000);

                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    if (AppState.responseText.contains("INVALID_CMD")) {
                                        idle = true;
                                        goToRoot();
                                    } else if (AppState.responseText.contains("<AUXSub>1</AUXSub>") && id.equals("47")) {
                                        requestList();
                                    } else {
                                        startPlayInfoPolling();
                                    }
                                } else {
                                    pollHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        pollHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the mute and vol values from AppState.responseText into AppState. tagName is the last
     * start tag seen, so a text event is credited to the most recent opening tag. The finally
     * block resets idle and refreshes the UI even on failure, so a bad reply leaves the previous
     * values shown. A non-numeric value stops parsing at that point.
     */
    private void parsePlayInfo() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppState.responseText));
            int eventType = xpp.getEventType();
            String tagName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    // Whitespace text between tags is skipped so newlines are never passed to
                    // Integer.parseInt.
                    if (tagName == null || xpp.isWhitespace()) {
                        eventType = xpp.next();
                        continue;
                    }

                    switch (tagName) {
                        case "mute":
                            String mute = xpp.getText();
                            if (mute != null)
                                AppState.muteState = Integer.parseInt(mute);
                            break;

                        case "vol":
                            String vol = xpp.getText();
                            if (vol != null) AppState.volume = Integer.parseInt(vol);
                            break;
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception ignored) {
        } finally {
            idle = true;
            updateVolumeUi();
        }
    }

    /**
     * Waits in 500 ms steps for requestDone, then sends /setvol with volumeQuery as it stands at
     * that moment. It then checks the reply every 500 ms.
     */
    private void sendVolume() {
        try {
            cancelPending();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/setvol?" + volumeQuery;
                        new HttpFetcher(url, 3000);

                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    // idle is reset before branching because goToRoot only acts
                                    // while idle is true.
                                    idle = true;
                                    if (AppState.responseText.contains("INVALID_CMD")) {
                                        goToRoot();
                                    } else {
                                        // The setvol reply goes through the same parser, so mute
                                        // or vol tags in it update the UI at once before polling
                                        // resumes.
                                        parsePlayInfo();
                                        startPlayInfoPolling();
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
        }
    }

    /**
     * Builds one JSONObject per item from its name, id and select text, and keeps only entries
     * that have an id. It then adds one radio button per entry and binds OK to open the chosen
     * one. The finally block shows the menu view even if parsing fails partway.
     */
    private void parseList(String xmlString) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);


            // Clears earlier options so a repeated list reply does not add duplicates.
            optionGroup.removeAllViews();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlString));
            int eventType = xpp.getEventType();
            String tagName = null;

            JSONArray list = new JSONArray();
            JSONObject song = new JSONObject();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                    if (tagName == null) {
                        eventType = xpp.next();
                        continue;
                    }

                    switch (tagName) {
                        case "name":
                            String name = xpp.getText();
                            if (name != null) song.put("name", name.trim());
                            break;

                        case "id":
                            String id = xpp.getText();
                            if (id != null) song.put("id", id);
                            break;

                        case "select":
                            String select = xpp.getText();
                            if (select != null) song.put("select", select);
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Each item end starts a fresh object, even when the finished one was dropped
                    // for lacking an id.
                    if (xpp.getName().equals("item")) {
                        if (!song.isNull("id"))
                            list.put(song);

                        song = new JSONObject();
                    }
                }

                eventType = xpp.next();
            }

            for (int i = 0; i < list.length(); i++) {
                // getString throws when name or select is missing, so such an entry is skipped by
                // this inner catch while the rest are still added.
                try {
                    JSONObject info = list.getJSONObject(i);
                    String id = info.getString("id");
                    String name = info.getString("name");
                    String select = info.getString("select");

                    final RadioButton option = new RadioButton(this);
                    option.setWidth(AppState.screenWidth);
                    option.setBackgroundResource(R.color.transparent);
                    option.setButtonDrawable(R.drawable.check_option);
                    option.setPadding(50, 20, 20, 20);
                    option.setText(name);
                    option.setTextColor(getResources().getColor(R.color.white));
                    option.setTextSize(40);
                    // Records the tapped entry, unchecks the preselected button if it is a
                    // different option, and checks this option in the group.
                    option.setOnClickListener(v -> {
                        selectedId = id;
                        selectedName = name;
                        if (selectedButton != null) selectedButton.setChecked(selectedButton == option);
                        optionGroup.check(option.getId());
                    });

                    if (select.equals("1")) {
                        selectedId = id;
                        selectedName = name;
                        selectedButton = option;
                        option.setChecked(true);
                    }
                    optionGroup.addView(option);
                } catch (Exception ignored) {
                }
            }

            // openChild receives whatever selectedId and selectedName hold when OK is clicked,
            // including values left from earlier.
            okButton.setOnClickListener(v -> openChild(selectedId, selectedName));
        } catch (Exception ignored) {
        } finally {
            loadingLayout.setVisibility(View.GONE);
            auxLayout.setVisibility(View.GONE);
            auxIcon.setVisibility(View.GONE);
            settingIcon.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the part before the first underscore of currentSource and playingId. If either is 7 or
     * 122, recording is disabled with the forbid icon; for example, "122_3" gives "122". Otherwise
     * the icon shows failure when recordStatus is 2. playingId must be non-null.
     */
    private void updateRecordButton() {
        String mode = (AppState.currentSource != null) ? AppState.currentSource.split("_")[0] : "";
        String nextMode = AppState.playingId.equals("") ? "" : AppState.playingId.split("_")[0];

        if (mode.equals("7") || mode.equals("122") || nextMode.equals("7") || nextMode.equals("122")) {
            recordButton.setImageResource(R.drawable.btn_rec_forbid);
            recordButton.setEnabled(false);
        } else {
            recordButton.setImageResource((AppState.recordStatus == 2) ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
            recordButton.setEnabled(true);
        }
    }

    private void updateVolumeUi() {
        loadingLayout.setVisibility(View.GONE);
        idle = true;
        // When the value changes, setProgress fires onProgressChanged, which rewrites volumeQuery
        // and the buttons. The lines below then set the buttons from muteState.
        volumeBar.setProgress(AppState.volume);
        if (AppState.muteState == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each second it checks recordStatus. Status 1 blinks the button and sets recordCommand to 0,
     * while 0 or 2 sets it to 1 and refreshes the button. Any other status changes nothing, but
     * the loop runs until cancelStatusPolling. startRecording sends recordCommand, so a tap while
     * blinking sends 0.
     */
    public void startRecordPolling() {
        try {
            blinkCount = 0;

            if (statusHandler != null) statusHandler.removeCallbacksAndMessages(null);

            statusHandler = new Handler();
            statusHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppState.recordStatus) {
                        case 1://Blink the record button
                            AppState.recordCommand = 0;
                            blinkCount++;
                            // blinkCount 1 shows btn_rec_dis and 2 shows btn_rec, so the image
                            // alternates each second.
                            recordButton.setImageResource(blinkCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                            break;
                        case 2:
                            AppState.recordCommand = 1;
                            updateRecordButton();
                            break;
                        case 0:
                            AppState.recordCommand = 1;
                            updateRecordButton();
                            break;
                    }
                    statusHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * The idle check keeps repeated back presses from queuing several returns. It requests child
     * 1, waits for the reply, then calls finishAndOpenMain; idle stays false until that method
     * succeeds.
     */
    public void goToRoot() {
        if (idle) {
            idle = false;
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPending();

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
                                if (AppState.requestDone) finishAndOpenMain();
                                else pollHandler.postDelayed(this, 1000);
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
     * Copies SWUpdate from the gochild reply into AppState.swUpdate and stops both polling loops.
     * On INVALID_CMD or an unparsable reply it exits to launch; otherwise it opens MainActivity
     * with a slide animation.
     */
    public void finishAndOpenMain() {
        String playinfo = AppState.responseText;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory
                    .newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(playinfo));

            int eventType = parser.getEventType();
            String str = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    str = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    if ((str != null) && str.equals("SWUpdate")) {
                        AppState.swUpdate = parser.getText();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // A reply that cannot be parsed is handled like an error reply
            playinfo = "Error";
        } finally {
            // Set before finishing so onStop keeps the service from being told to quit.
            exiting = true;
            cancelPending();
            cancelStatusPolling();

            if (playinfo.contains("INVALID_CMD") || playinfo.equals("Error")) {
                AllApplication.getInstance().exitToLaunch(activity);
            } else {
                idle = true;
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                startActivity(intent);
                AuxInActivity.this.finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        }
    }

    /**
     * Shows a non-cancelable confirm dialog. Yes marks the activity as exiting so onStop keeps
     * AppService from being told to quit, then hands off to AppExitHelper.
     */
    public void showQuitDialog() {
        View alertView = View.inflate(activity, R.layout.alert, null);
        TextView upgradeText = alertView.findViewById(R.id.tv_alert_title);
        TextView contentText = alertView.findViewById(R.id.tv_alert_msg);
        TextView okButton = alertView.findViewById(R.id.tv_ok);
        ImageView closeImg = alertView.findViewById(R.id.iv_close);
        upgradeText.setText(R.string.quit);
        contentText.setText(R.string.msg_exit);
        final Dialog quitDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeImg.setOnClickListener(v -> quitDialog.dismiss());
        okButton.setText(R.string.yes);
        okButton.setOnClickListener(v -> {
            quitDialog.dismiss();
            loadingLayout.setVisibility(View.VISIBLE);
            exiting = true;
            new AppExitHelper(activity);
        });
        quitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quitDialog.setContentView(alertView);
        quitDialog.setCancelable(false);
        quitDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItemHome = menu.findItem(R.id.action_home);
        // The home action is hidden on this screen.
        menuItemHome.setVisible(false);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_quit:
                showQuitDialog();
                return true;
            case android.R.id.home:
                // The toolbar Up arrow takes the same path as the back key.
                goToRoot();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns the device to child 1 before leaving instead of just finishing. Other
            // keys return false without calling super.
            goToRoot();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The flag is set in onStop, and "quit" is sent as the path extra to AppService.
            if (AppState.quitServiceOnDestroy) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(activity, AppService.class);
                startService(intent);
            }
            cancelPending();
            cancelStatusPolling();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the current recordCommand through VinylRecordStarter and blocks the button until
     * requestDone. An OK reply to command 1 restarts status polling; any other reply refreshes the
     * button. It takes over pollHandler, so a later cancelPending also clears this wait.
     */
    public void startRecording() {
        // Captured once, so a change to recordCommand by the status loop does not alter the reply
        // check.
        int i = AppState.recordCommand;
        new VinylRecordStarter(i);

        loadingLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);

        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppState.requestDone) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    if (AppState.responseText.contains("<rt>OK</rt>") && i == 1) {
                        startRecordPolling();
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
     * Kept apart from cancelPending so request steps can be cancelled while the status loop keeps
     * running.
     */
    public void cancelStatusPolling() {
        if (statusHandler != null) statusHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping without exiting sets quitServiceOnDestroy to true, so a later onDestroy tells
        // AppService to quit.
        AppState.quitServiceOnDestroy = !exiting;
    }
}

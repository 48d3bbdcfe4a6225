/*
 * Runs a player screen for a device reached over HTTP at AppState.deviceIp. onCreate picks
 * playStation or playChild from the "id" extra, and each of them waits for AppState.requestDone,
 * sends a request, starts UartCDService and then starts refreshArt's one-second poll. That poll
 * decodes Base64 album art and calls updateUi, which copies AppState into the views and the media
 * notification. User controls go through sendOperation, and volume changes go through sendVolume
 * and parseStatus; both are gated by the static commandReady flag. Most state is static or in
 * AppState, and cancelPending must run before a new request chain so the old runnables stop.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every field marked static survives across instances of this activity, so a new instance sees the
 * previous instance's values until onCreate and resetState overwrite them.
 */
public class UartCDActivity extends AppCompatActivity {
    /**
     * Pixel size of the bundled img_track image, set in bindViews; refreshArt scales every
     * downloaded image to exactly this width and height.
     */
    private static int artWidth;
    private static int artHeight;
    /**
     * Tick counter for the record button blink in startRecordPoll; it is reset to 0 each time that
     * poll starts.
     */
    private static int recordBlinkCount;
    /**
     * Code that the play mode button sends, set by setPlayMode: 9 for mode 0 and for the default
     * branch, and 10, 11 or 12 for modes 1, 2 or 3.
     */
    private static int playModeCode;
    private static Bitmap defaultArt;
    private static Bitmap albumArt;
    /**
     * Set true just before this screen opens ListActivity or MainActivity, and false in onCreate
     * when extras are present; onStop sets AppState.quitOnDestroy only while it is false.
     */
    private static boolean leavingActivity;
    /**
     * Gate that lets one user command start at a time. Senders check it and clear it before
     * posting work, and updateUi, parseStatus and the failure paths set it back to true.
     */
    private static boolean commandReady;
    /**
     * Set by SeekLongClickListener. The rewind and forward touch handlers clear it on release and
     * send code 19 only if it was set.
     */
    private static boolean longPressed;
    /**
     * True once the current albumArt has been drawn, so updateUi does not blur and set the same
     * bitmap on every poll tick.
     */
    private static boolean artApplied;
    /**
     * trackTitle and the three last* fields hold what is currently shown; updateUi compares
     * AppState with them so text is rewritten only when it changes.
     */
    private static String trackTitle;
    private static String lastSong;
    private static String lastArtist;
    private static String lastSongwriter;
    /**
     * Query string for /setvol, such as vol=12&mute=0, built by the seekbar and the mute buttons
     * and read only when sendVolume's delayed runnable fires.
     */
    private static String volumeQuery;
    /**
     * Either "rewind" or "forward", written by the touch handler of the pressed seek image before
     * its long click fires; an empty value makes a long click send nothing.
     */
    private static String touchAction;
    /**
     * Taken from the "id" extra. An empty value makes onCreate use playChild instead of
     * playStation.
     */
    private static String stationId;
    /**
     * Taken from the "child" extra with a default of "146"; it is sent to /gochild and passed on
     * to ListActivity.
     */
    private static String childId;
    /**
     * Taken from the "name" extra, falling back to the "path" extra; it is shown as the first
     * title and is used as AppState.currentName for new stations.
     */
    private static String title;
    private Activity context;
    /**
     * mainHandler is replaced for each request chain, so cancelPending only reaches the chain it
     * currently references. artHandler runs the art poll and recordHandler runs the record button
     * poll.
     */
    private Handler mainHandler;
    private Handler artHandler;
    private Handler recordHandler;
    private MediaSessionCompat titleSession;
    private LinearLayout blurLayout;
    private LinearLayout folderLayout;
    private LinearLayout infoLayout;
    private LinearLayout loadingLayout;
    private TextView statusText;
    private TextView playTimeText;
    private TextView durationText;
    private FloatingActionButton recordButton;
    private ImageButton playModeButton;
    private ImageButton volumeButton;
    private ImageButton muteButton;
    private ImageView trackImage;
    private ImageView prevImage;
    private ImageView rewindImage;
    private ImageView nextImage;
    private ImageView forwardImage;
    private ImageView playImage;
    private ImageView pauseImage;
    private MarqueeText cdTitleText;
    private MarqueeText artistText;
    private MarqueeText songText;
    private MarqueeText songwriterText;
    private SeekBar volumeSeekBar;

    /**
     * Handles both the Back key and the toolbar up arrow. It does nothing unless commandReady is
     * true and clears it, so repeated presses are ignored while the overlay is up. It then stops
     * pending work before waiting for the request in flight.
     */
    private void goBack() {
        try {
            if (commandReady) {
                commandReady = false;
                loadingLayout.setVisibility(View.VISIBLE);
                cancelPending();
                // The new handler is stored so that a later cancelPending can still remove this
                // wait.
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        // The runnable re-posts itself every 500 ms until AppState.requestDone is set,
                        // then leaves the screen exactly once.
                        if (AppState.requestDone) {
                            // Child 171 without an audio CD returns to the folder list through
                            // backToFolder with nextAction "Y". Every other case leaves through
                            // goHome.
                            if (childId.equals("171") && !AppState.isAudioCD) {
                                AppState.nextAction = "Y";
                                backToFolder();
                            } else {
                                goHome();
                            }
                        } else {
                            mainHandler.postDelayed(this, 500);
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            // If scheduling throws, the gate and the overlay are restored so the user can press
            // Back again.
            commandReady = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the art poll and any queued mainHandler chain. Passing null to
     * removeCallbacksAndMessages drops every pending runnable on that handler, which also ends
     * runnables that re-post themselves. Exceptions are swallowed, so this can be called from any
     * cleanup path.
     */
    private void cancelPending() {
        try {
            AppState.artPolling = false;
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            if (artHandler != null) {
                artHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears the shown metadata both here and in AppState, puts the default image back and drops
     * any decoded art, so the next updateUi treats every field as new. The time fields get the
     * hint_time text. It is called before track changes, at the end of bindViews and in onCreate.
     */
    private void resetState() {
        try {
            if (blurLayout != null) {
                blurLayout.setBackground(null);
            }
            if (trackImage != null) {
                trackImage.setImageBitmap(defaultArt);
                trackImage.setBackgroundResource(0);
            }
            lastSongwriter = "";
            lastArtist = "";
            lastSong = "";
            trackTitle = "";
            touchAction = "";
            AppState.song = "";
            AppState.composer = "";
            AppState.artist = "";
            AppState.status = "";
            AppState.title = "";
            AppState.playtimeLeft = AppState.fileTime = getString(R.string.hint_time);
            // Clearing artApplied, albumImageRequested and the bitmaps together means no art is
            // drawn until a new image has been requested and decoded.
            artApplied = false;
            AppState.albumImageRequested = false;
            AppState.albumImage = null;
            AppState.artData = null;
            albumArt = null;
        } catch (Exception ignore) {
        }
    }

    /**
     * Restarts the one-second art poll. Earlier art runnables are removed first, so only one poll
     * loop runs at a time. AppState.artPolling is set true here and cleared again by
     * cancelPending.
     */
    private void refreshArt() {
        try {
            AppState.artPolling = true;
            if (artHandler != null) {
                artHandler.removeCallbacksAndMessages(null);
            }
            artHandler = new Handler();
            artHandler.postDelayed(new Runnable() {
                public void run() {
                    // artRequested is cleared on every tick, whether or not a request has
                    // finished.
                    AppState.artRequested = false;
                    if (AppState.requestDone) {
                        try {
                            if (AppState.albumImage != null) {
                                // The art arrives as Base64 text. When albumImage is null, albumArt
                                // is left as it was.
                                byte[] bytes = Base64.decode(AppState.albumImage, Base64.DEFAULT);
                                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (decoded != null) {
                                    // Decoded art is scaled to the default image's size. For
                                    // example, with a 400x400 img_track, a 600x600 download
                                    // becomes a 400x400 albumArt with filtering on.
                                    albumArt = Bitmap.createScaledBitmap(decoded, artWidth, artHeight, true);
                                } else {
                                    // Bytes that BitmapFactory cannot decode give null, which
                                    // clears albumArt, so updateUi draws nothing new.
                                    albumArt = null;
                                }
                            }
                        } catch (Exception ignore) {
                        } finally {
                            // updateUi runs in finally, so the screen still refreshes when Base64
                            // or bitmap decoding throws.
                            updateUi();
                        }
                    }

                    // Re-posts even while AppState.requestDone is false, so polling resumes once the
                    // device answers.
                    artHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignore) {
            // If setting up the poll fails, the views are still refreshed once and the command
            // gate is reopened by updateUi.
            updateUi();
        }
    }

    /**
     * Opens ListActivity for path "CD" with this screen's childId and finishes this activity.
     * leavingActivity is set first, so onStop does not flag the app for quitting. An INVALID_CMD
     * reply hands control to exitToLaunch instead.
     */
    private void openList() {
        try {
            leavingActivity = true;
            commandReady = true;
            if (AppState.responseText.contains("INVALID_CMD")) {
                AllApplication.getInstance().exitToLaunch(context);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putString("path", "CD");
                b.putString("child", childId);
                i.setClass(context, ListActivity.class);
                i.putExtras(b);
                startActivity(i);
                finish();
                // The right-in and right-out animation is applied after startActivity and finish,
                // so it covers this switch of screens.
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Same pattern as openList, but it opens MainActivity and passes no extras.
     */
    private void openMainScreen() {
        try {
            leavingActivity = true;
            commandReady = true;
            if (AppState.responseText.contains("INVALID_CMD")) {
                AllApplication.getInstance().exitToLaunch(context);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                Intent i = new Intent();
                i.setClass(this, MainActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads the reply to a /setvol request. It first marks the device idle and reopens the gate,
     * then takes the integer text of the mute and vol elements from AppState.responseText. In
     * finally it refreshes the views and restarts the art poll, even after a parse error.
     */
    private void parseStatus() {
        try {
            commandReady = true;
            AppState.requestDone = true;
            // An empty reply skips parsing, so AppState.mute and AppState.volume keep their
            // previous values.
            if (!AppState.responseText.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace processing on, getName returns the local name, so prefixed tags
                // still match "mute" and "vol".
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(AppState.responseText));
                int event = xpp.getEventType();
                String tag = null;
                // tag holds the most recent start tag, so text is assigned to the element it follows.
                while (event != XmlPullParser.END_DOCUMENT) {
                    String text;
                    if (event == XmlPullParser.START_TAG) {
                        tag = xpp.getName();
                    } else if (event == XmlPullParser.TEXT && tag != null && !xpp.isWhitespace()) {
                        switch (tag) {
                            case "mute":
                                text = xpp.getText();
                                if (text != null) {
                                    // A non-numeric value throws NumberFormatException, which ends
                                    // the loop. Fields read before it keep their new values, and
                                    // finally still runs.
                                    AppState.mute = Integer.parseInt(text);
                                }
                                break;
                            case "vol":
                                text = xpp.getText();
                                if (text != null) {
                                    AppState.volume = Integer.parseInt(text);
                                }
                                break;
                        }
                    }

                    event = xpp.next();
                }

                // When AppState.commandQueue still holds entries, a new DeviceCommand is built
                // with "vol" and the current volumeQuery.
                if (AppState.commandQueue.size() > 0) {
                    new DeviceCommand("vol", volumeQuery);
                }
            }
        } catch (Exception ignore) {
        } finally {
            updateUi();
            refreshArt();
        }
    }

    /**
     * Starts the station in stationId once no request is in flight, checking every second. It
     * stops pending work and closes the gate first. The chosen URL goes to UartCDService, and art
     * polling starts after that.
     */
    private void playStation() {
        try {
            cancelPending();
            commandReady = false;
            AppState.nextAction = "N";
            AppState.artRequested = false;
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String url;
                        // For example, if stationId is 42 and AppState.lastStationId is already
                        // 42, /back_play_menu is requested. If stationId is 43, play_stn?id=43 is
                        // requested, and lastStationId and currentName are updated.
                        if (stationId.equals(AppState.lastStationId)) {
                            url = "http://" + AppState.deviceIp + "/back_play_menu";
                        } else {
                            url = "http://" + AppState.deviceIp + "/play_stn?id=" + stationId;
                            AppState.lastStationId = stationId;
                            AppState.currentName = title;
                        }

                        Intent intent = new Intent();
                        intent.setClass(context, UartCDService.class);
                        intent.putExtra("name", AppState.currentName);
                        intent.putExtra("url", url);
                        // From API 26 the service is started with startForegroundService, which
                        // expects the service to call startForeground soon after. Older versions
                        // use startService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                        refreshArt();
                    } else {
                        mainHandler.postDelayed(this, 1000);
                    }
                }
            }, 500);
        } catch (Exception e) {
            // Any failure while scheduling falls back to the home screen.
            goHome();
        }
    }

    /**
     * Shows play mode 0 to 3 on playModeButton and picks the code to send. Values above 3 wrap to
     * 0. Each call reinstalls the click listener. A tap advances from AppState.playModeValue and
     * sends the code of the new mode: from mode 1 a tap calls setPlayMode(2), so code 11 is sent.
     * From mode 3 it wraps to 0 and sends 9.
     */
    private void setPlayMode(int mode) {
        if (mode > 3) {
            mode = 0;
        }

        try {
            AppState.playModeValue = mode;
            playModeCode = 9;
            switch (mode) {
                case 1:
                    playModeButton.setImageResource(R.drawable.ic_pm_all);
                    playModeCode = 10;
                    break;
                case 2:
                    playModeButton.setImageResource(R.drawable.ic_pm_one);
                    playModeCode = 11;
                    break;
                case 3:
                    playModeButton.setImageResource(R.drawable.ic_pm_shuffle);
                    playModeCode = 12;
                    break;
                default:
                    playModeButton.setImageResource(R.drawable.ic_pm_default);
            }

            playModeButton.setOnClickListener(view -> {
                setPlayMode(AppState.playModeValue + 1);
                sendOperation(playModeCode);
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Looks up the views of the current layout and wires their listeners. It must run after every
     * setContentView, from onCreate and from onConfigurationChanged, because each inflation
     * creates new view objects. The transport images start disabled until updateUi enables them
     * for the source. It ends with resetState.
     */
    private void bindViews() {
        try {
            blurLayout = findViewById(R.id.ll_blur);
            folderLayout = findViewById(R.id.ll_folder);
            infoLayout = findViewById(R.id.ll_info);
            loadingLayout = findViewById(R.id.ll_load);
            // The loading overlay starts hidden; navigation and recording show it again.
            loadingLayout.setVisibility(View.GONE);
            cdTitleText = findViewById(R.id.mt_cd);
            statusText = findViewById(R.id.tv_stu);
            playTimeText = findViewById(R.id.tv_time_play);
            durationText = findViewById(R.id.tv_duration);
            artistText = findViewById(R.id.mt_artist);
            songText = findViewById(R.id.mt_song);
            songwriterText = findViewById(R.id.mt_songwriter);
            statusText.setText(R.string.reading);
            ImageView folderPrev = findViewById(R.id.iv_folder_prev);
            ImageView folderNext = findViewById(R.id.iv_folder_next);
            trackImage = findViewById(R.id.iv_track);
            prevImage = findViewById(R.id.iv_prev);
            rewindImage = findViewById(R.id.iv_rewind);
            nextImage = findViewById(R.id.iv_next);
            forwardImage = findViewById(R.id.iv_forward);
            playImage = findViewById(R.id.iv_play);
            pauseImage = findViewById(R.id.iv_pause);
            volumeButton = findViewById(R.id.ib_volume);
            muteButton = findViewById(R.id.ib_mute);
            cdTitleText.setText(title);
            cdTitleText.setSingleLine(true);
            cdTitleText.setSelected(true);
            cdTitleText.setFocusable(true);
            playTimeText.setText(R.string.hint_time);
            durationText.setText(R.string.hint_time);
            // The folder buttons clear the shown metadata before sending code 14 or 13, so old
            // text is not kept while the track changes.
            folderPrev.setOnClickListener(view -> {
                resetState();
                sendOperation(14);
            });
            folderNext.setOnClickListener(view -> {
                resetState();
                sendOperation(13);
            });
            // The default image's pixel size becomes the target size for all downloaded art.
            defaultArt = BitmapFactory.decodeResource(getResources(), R.drawable.img_track);
            artWidth = defaultArt.getWidth();
            artHeight = defaultArt.getHeight();
            trackImage.setImageBitmap(defaultArt);
            trackImage.setBackgroundResource(0);
            blurLayout.setBackground(null);
            prevImage.setEnabled(false);
            nextImage.setEnabled(false);
            rewindImage.setEnabled(false);
            forwardImage.setEnabled(false);
            playImage.setEnabled(false);
            pauseImage.setEnabled(false);
            prevImage.setOnClickListener(view -> {
                resetState();
                sendOperation(4);
            });
            rewindImage.setOnLongClickListener(new SeekLongClickListener());
            // Every touch event sets touchAction to "rewind", so a following long click knows the
            // direction. Action 1 is ACTION_UP: it drops the pressed look and sends 19 if a long
            // press had started a seek. Action 2 is ACTION_MOVE and keeps the image pressed.
            // Returning false leaves the event unconsumed, so the view still detects the long
            // click.
            rewindImage.setOnTouchListener((view, motionEvent) -> {
                touchAction = "rewind";
                switch (motionEvent.getAction()) {
                    case 1:
                        view.performClick();
                        rewindImage.setPressed(false);
                        if (longPressed) {
                            longPressed = false;
                            sendOperation(19);
                        }
                        break;
                    case 2:
                        rewindImage.setPressed(true);
                }

                return false;
            });
            nextImage.setOnClickListener(view -> {
                resetState();
                sendOperation(3);
            });
            forwardImage.setOnLongClickListener(new SeekLongClickListener());
            // Same as the rewind handler, with "forward" as the direction and no performClick on
            // release.
            forwardImage.setOnTouchListener((view, motionEvent) -> {
                touchAction = "forward";
                switch (motionEvent.getAction()) {
                    case 1:
                        forwardImage.setPressed(false);
                        if (longPressed) {
                            longPressed = false;
                            sendOperation(19);
                        }
                        break;
                    case 2:
                        forwardImage.setPressed(true);
                }

                return false;
            });
            // Play starts hidden. A tap swaps the play and pause images and sends 8 from play or 5
            // from pause. updateUi later sets the images again from AppState.sourceId.
            playImage.setVisibility(View.GONE);
            playImage.setOnClickListener(view -> {
                playImage.setVisibility(View.GONE);
                pauseImage.setVisibility(View.VISIBLE);
                sendOperation(8);
            });
            pauseImage.setOnClickListener(view -> {
                pauseImage.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                sendOperation(5);
            });
            (AppState.mute == 1 ? volumeButton : muteButton).setVisibility(View.GONE);
            (AppState.mute == 1 ? volumeButton : muteButton).setVisibility(View.GONE);
            // ACTION_DOWN (0) stops pending work. ACTION_UP (1) shows the volume icon and, if the
            // gate is open, sends the current AppState.volume with mute=0. Every event is
            // consumed, so the button gets no click event.
            muteButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == 0) {
                    cancelPending();
                    return true;
                } else {
                    if (event.getAction() == 1) {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                        if (commandReady) {
                            commandReady = false;
                            volumeQuery = "vol=" + AppState.volume + "&mute=0";
                            sendVolume();
                            return true;
                        }
                    }

                    return true;
                }
            });
            // The mirror of the mute handler: on release it shows the mute icon and, if the gate
            // is open, sends the current volume with mute=1.
            volumeButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == 0) {
                    cancelPending();
                    return true;
                } else {
                    if (event.getAction() == 1) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        if (commandReady) {
                            commandReady = false;
                            volumeQuery = "vol=" + AppState.volume + "&mute=1";
                            sendVolume();
                            return true;
                        }
                    }

                    return true;
                }
            });
            volumeSeekBar = findViewById(R.id.sb);
            // The seekbar runs from 0 to AppState.maxVol and starts at the last known device
            // volume.
            volumeSeekBar.setMax(AppState.maxVol);
            volumeSeekBar.setProgress(AppState.volume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Progress 0 counts as muted. Dragging to 0 builds vol=0&mute=1, while 7 builds
                // vol=7&mute=0. The query is only built here and is sent when the drag ends. This
                // also runs when updateUi calls setProgress, which rewrites volumeQuery from the
                // device value.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int mute = 0;
                    int progrs = seekBar.getProgress();
                    if (progrs == 0) {
                        mute = 1;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }

                    volumeQuery = "vol=" + progress + "&mute=" + mute;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Touching the bar stops the art poll, so updateUi cannot reset the progress
                    // during the drag. parseStatus restarts the poll after sending.
                    cancelPending();
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The drag result is sent only if no command is in flight. Otherwise this
                    // release sends nothing, and the art poll stays stopped.
                    if (commandReady) {
                        commandReady = false;
                        sendVolume();
                    }

                }
            });
            playModeButton = findViewById(R.id.ib_play_mode);
            setPlayMode(AppState.playModeValue);
            // On screens shorter than 1920 pixels the artist text is limited to two lines.
            if (AppState.screenHeight < 1920) {
                artistText.setMaxLines(2);
            }

            recordButton = findViewById(R.id.fab_rec);
            // The record button stays hidden unless AppState.commRec is 1.
            recordButton.hide();
            // The record button, its polling and its drag handling are set up only when
            // commRec is 1.
            if (AppState.commRec == 1) {
                startRecordPoll();
                updateRecordButton();
                recordButton.show();
                // The record button can be dragged around; a short touch starts recording
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    // x and y hold the offset from the finger to the view's corner; x1 and y1 hold
                    // the clamped target position. moveCount counts the move events of the current
                    // gesture.
                    float x;
                    float y;
                    float x1;
                    float y1;
                    int moveCount = 0;

                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case 0:
                                // On ACTION_DOWN the offset between the view's position and the
                                // raw finger position is saved, so the button follows the finger
                                // without jumping.
                                x = v.getX() - event.getRawX();
                                y = v.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case 1:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // A release after 8 move events or fewer counts as a tap and
                                // starts recording. A longer drag only moves the button.
                                if (moveCount <= 8) {
                                    v.performClick();
                                    startRecording();
                                }
                                break;
                            case 2:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                x1 = event.getRawX() + x;
                                // x is clamped to [0, screenWidth - recWidth]. For example,
                                // with a width of 1080 and a button of 150, x stays within 0..930.
                                if (x1 < 0) {
                                    x1 = 0;
                                } else if (x1 > AppState.screenWidth - AppState.recWidth) {
                                    x1 = AppState.screenWidth - AppState.recWidth;
                                }

                                y1 = event.getRawY() + y;
                                // y is clamped to [recHeight, screenHeight - recHeight].
                                if (y1 < AppState.recHeight) {
                                    y1 = AppState.recHeight;
                                } else if (y1 > AppState.screenHeight - AppState.recHeight) {
                                    y1 = AppState.screenHeight - AppState.recHeight;
                                }

                                v.setX(x1);
                                v.setY(y1);
                                ++moveCount;
                                break;
                            // Other actions, such as a cancel, restore the normal image and are
                            // not consumed.
                            default:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }

                        return true;
                    }
                });
            }

            // The toolbar becomes the action bar, and its up arrow arrives in
            // onOptionsItemSelected as android.R.id.home.
            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            resetState();
        } catch (Exception ignore) {
        }
    }

    /**
     * Sends volumeQuery to /setvol once no request is in flight, checking every 100 ms.
     * parseStatus reads the reply one second later. Callers clear commandReady before calling, and
     * parseStatus sets it back.
     */
    private void sendVolume() {
        try {
            cancelPending();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/setvol?" + volumeQuery;
                        new HttpFetcher(url, 3000);
                        // This Handler is not stored in mainHandler, so cancelPending does not
                        // remove the scheduled parseStatus.
                        new Handler().postDelayed(() -> parseStatus(), 1000);
                    } else {
                        mainHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // If scheduling fails, parseStatus still reopens the gate and restarts the art poll.
            parseStatus();
        }
    }

    /**
     * Copies the latest device state from AppState into the views. It reopens the gate and reposts
     * the notification on a title change. It also sets the controls by source, shows only
     * non-empty metadata, syncs volume and mute, picks panels for source 6 and draws new art once.
     * An exception stops the rest of the update silently.
     */
    private void updateUi() {
        try {
            commandReady = true;
            // The notification is reposted only when a title was already shown and AppState.title
            // now differs. The first title after resetState, when trackTitle is empty, does not
            // repost; onCreate has already posted one titled with the path.
            if (!trackTitle.equals("") && !trackTitle.equals(AppState.title)) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(this, LaunchActivity.class);
                // Both PendingIntents use request code 1 with FLAG_CANCEL_CURRENT. They target
                // different activities, so they stay distinct, and each new one replaces the
                // earlier one of its kind.
                PendingIntent startIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                Intent quitIntent2 = new Intent(this, MainActivity.class);
                quitIntent2.putExtra("option", "exit");
                PendingIntent quitIntent = PendingIntent.getActivity(this, 1, quitIntent2, PendingIntent.FLAG_CANCEL_CURRENT);
                // Channel "1" and notification id 1 match the ones used in onCreate, so notify
                // replaces that notification instead of adding a second.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
                builder.setContentTitle(AppState.title);
                builder.setColor(getResources().getColor(R.color.gray_blue));
                builder.setSmallIcon(R.drawable.ic_icon);
                builder.setContentIntent(startIntent);
                builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), startIntent);
                builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), quitIntent);
                androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
                // The media session from onCreate is reused. A new one is created only if none
                // exists, and onDestroy releases it.
                if (titleSession == null) {
                    titleSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), "android.intent.action.MEDIA_BUTTON"), null);
                }
                style.setMediaSession(titleSession.getSessionToken());
                // Compact view shows both actions, indices 0 and 1, in the order they were added.
                style.setShowActionsInCompactView(0, 1);
                builder.setStyle(style);
                builder.setShowWhen(false);
                Notification notification = builder.build();
                if (manager != null) {
                    manager.notify(1, notification);
                }
            }

            // Sources "12", "15", "16" and "17" disable all six transport images. Any other
            // source, including an empty one, enables them.
            if (!AppState.sourceId.equals("12") && !AppState.sourceId.equals("15") && !AppState.sourceId.equals("16") && !AppState.sourceId.equals("17")) {
                prevImage.setEnabled(true);
                nextImage.setEnabled(true);
                rewindImage.setEnabled(true);
                forwardImage.setEnabled(true);
                playImage.setEnabled(true);
                pauseImage.setEnabled(true);
            } else {
                prevImage.setEnabled(false);
                nextImage.setEnabled(false);
                rewindImage.setEnabled(false);
                forwardImage.setEnabled(false);
                playImage.setEnabled(false);
                pauseImage.setEnabled(false);
            }

            // Source "9" shows the play image. Any other source shows pause.
            if (AppState.sourceId.equals("9")) {
                playImage.setVisibility(View.VISIBLE);
                pauseImage.setVisibility(View.GONE);
            } else {
                playImage.setVisibility(View.GONE);
                pauseImage.setVisibility(View.VISIBLE);
            }

            // A new non-empty title drops the current art so the next decoded image gets drawn.
            // The title is also stored as AppState.currentName, which the services use as the
            // playback name.
            if (!AppState.title.equals("") && !trackTitle.equals(AppState.title)) {
                albumArt = null;
                artApplied = false;
                AppState.albumImageRequested = false;
                trackTitle = AppState.title;
                AppState.currentName = trackTitle;
                cdTitleText.setText(trackTitle);
                cdTitleText.setSingleLine(true);
                cdTitleText.setSelected(true);
                cdTitleText.setFocusable(true);
            }

            if (!AppState.status.equals("")) {
                statusText.setText(AppState.status);
            }

            if (!AppState.playtimeLeft.equals("")) {
                playTimeText.setText(AppState.playtimeLeft);
            }

            if (!AppState.fileTime.equals("")) {
                durationText.setText(AppState.fileTime);
            }

            // Art is also discarded when both the song differs from the last one shown and the
            // artist differs from the last artist.
            if (!AppState.song.equals(lastSong) && !AppState.artist.equals(lastArtist)) {
                albumArt = null;
                artApplied = false;
                AppState.albumImageRequested = false;
            }

            // Artist, song and composer follow the same rule: the text is set only when it
            // changes, and the view is shown for a non-empty value and hidden otherwise.
            if (!AppState.artist.equals("")) {
                if (!lastArtist.equals(AppState.artist)) {
                    lastArtist = AppState.artist;
                    artistText.setText(AppState.artist);
                }

                artistText.setVisibility(View.VISIBLE);
            } else {
                artistText.setVisibility(View.GONE);
            }

            if (!AppState.song.equals("")) {
                if (!lastSong.equals(AppState.song)) {
                    lastSong = AppState.song;
                    songText.setText(AppState.song);
                    songText.requestFocus();
                }

                songText.setVisibility(View.VISIBLE);
            } else {
                songText.setVisibility(View.GONE);
            }

            if (!AppState.composer.equals("")) {
                if (!lastSongwriter.equals(AppState.composer)) {
                    lastSongwriter = AppState.composer;
                    songwriterText.setText(AppState.composer);
                    songwriterText.requestFocus();
                }

                songwriterText.setVisibility(View.VISIBLE);
            } else {
                songwriterText.setVisibility(View.GONE);
            }

            // setProgress also triggers the seekbar listener, which rebuilds volumeQuery and the
            // icons from the device volume; the mute branch below then sets the icons from
            // AppState.mute.
            volumeSeekBar.setProgress(AppState.volume);
            if (AppState.mute == 1) {
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
            }

            // Only source "6" changes the panels. An audio CD hides the folder row and shows the
            // info panel when any of artist, song or composer is set. Otherwise the folder row
            // shows and the info panel hides. Other sources leave both panels as they are.
            if (AppState.sourceId.equals("6")) {
                if (AppState.isAudioCD) {
                    folderLayout.setVisibility(View.GONE);
                    if (!AppState.artist.equals("") || !AppState.song.equals("") || !AppState.composer.equals("")) {
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    folderLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);
                }
            }

            // Art is drawn once per decoded image. It needs a bitmap that is not yet applied and
            // AppState.albumImageRequested set. The blurred copy from BitmapBlurrer fills the
            // background layout.
            if (albumArt != null && !artApplied && AppState.albumImageRequested) {
                artApplied = true;
                trackImage.setImageBitmap(albumArt);
                trackImage.setBackgroundResource(R.drawable.shadow);
                Bitmap blurredBitmap = BitmapBlurrer.blur(context, albumArt);
                BitmapDrawable background = new BitmapDrawable(getResources(), blurredBitmap);
                blurLayout.setBackground(background);
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * recordStatus 2 shows the failure image. Every other value shows the normal one.
     */
    private void updateRecordButton() {
        if (AppState.recordStatus == 2) {
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        } else {
            recordButton.setImageResource(R.drawable.btn_rec);
        }

        // Re-enables the button that startRecording disabled.
        recordButton.setEnabled(true);
    }

    /**
     * Opens node childId on the device. It waits until idle, sends /gochild?id=, waits for that
     * reply and then starts UartCDService with an empty URL and the art poll. Each wait checks
     * AppState.requestDone again every second.
     */
    private void playChild() {
        try {
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/gochild?id=" + childId;
                        new HttpFetcher(url, 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    // For child 171 the station marker becomes "171_0" and the
                                    // current name becomes this screen's title; other children
                                    // keep AppState.currentName.
                                    if (childId.equals("171")) {
                                        AppState.lastStationId = "171_0";
                                        AppState.currentName = title;
                                    }

                                    Intent intent = new Intent();
                                    intent.setClass(context, UartCDService.class);
                                    intent.putExtra("name", AppState.currentName);
                                    // An empty URL is passed, unlike playStation, which passes a
                                    // station URL.
                                    intent.putExtra("url", "");
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        startForegroundService(intent);
                                    } else {
                                        startService(intent);
                                    }
                                    refreshArt();
                                } else {
                                    mainHandler.postDelayed(this, 1000);
                                }

                            }
                        }, 1000);
                    } else {
                        mainHandler.postDelayed(this, 1000);
                    }

                }
            }, 1000);
        } catch (Exception e) {
            goHome();
        }
    }

    /**
     * Sends one player operation code as /UARTCD_PlayOP?cmd=. A tap while another command runs is
     * dropped, because the gate is checked and cleared here. It shows AppState.pendingStatus and
     * waits until idle, checking every 500 ms. Then it sends the request and waits again every
     * second. An INVALID_CMD reply goes home; any other reply reopens the gate and restarts art
     * polling.
     */
    private void sendOperation(int op) {
        try {
            if (commandReady) {
                commandReady = false;
                // This stops the art poll, so updateUi does not run again until refreshArt
                // restarts it after the reply.
                cancelPending();
                statusText.setText(AppState.pendingStatus);
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppState.requestDone) {
                            String url = "http://" + AppState.deviceIp + "/UARTCD_PlayOP?cmd=" + op;
                            new HttpFetcher(url, 30000);
                            mainHandler = new Handler();
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (AppState.requestDone) {
                                        if (AppState.responseText.contains("INVALID_CMD")) {
                                            goHome();
                                        } else {
                                            commandReady = true;
                                            refreshArt();
                                        }
                                    } else {
                                        mainHandler.postDelayed(this, 1000);
                                    }

                                }
                            }, 1000);
                        } else {
                            mainHandler.postDelayed(this, 500);
                        }

                    }
                }, 100);
            }
        } catch (Exception e) {
            // If scheduling throws, only the gate is reopened.
            commandReady = true;
        }
    }

    /**
     * Ticks every 1000 ms until cancelRecordPoll. While recordStatus is 1 the button blinks by
     * alternating two images. For example, counts 1, 2, 3 show dis, normal, dis.
     */
    public void startRecordPoll() {
        // Status 0 and 2 set recRequest to 1 and refresh the image through updateRecordButton.
        // Status 1 sets recRequest to 0 and blinks. Any other status changes nothing, but the poll
        // keeps going.
        try {
            recordBlinkCount = 0;
            // Cancelling first keeps a single poll when bindViews runs again after a configuration
            // change.
            cancelRecordPoll();
            recordHandler = new Handler();
            recordHandler.postDelayed(new Runnable() {
                public void run() {
                    switch (AppState.recordStatus) {
                        case 0:
                            AppState.recRequest = 1;
                            updateRecordButton();
                            break;
                        case 1:
                            AppState.recRequest = 0;
                            ++recordBlinkCount;
                            if (recordBlinkCount % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppState.recRequest = 1;
                            updateRecordButton();
                    }

                    recordHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignore) {
        }

    }

    /**
     * Returns to the folder list. It stops both polls, waits until idle, requests /back, waits for
     * that reply and then opens ListActivity through openList.
     */
    public void backToFolder() {
        try {
            cancelPending();
            cancelRecordPoll();
            AppState.artRequested = false;
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/back";
                        new HttpFetcher(url, 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    openList();
                                } else {
                                    mainHandler.postDelayed(this, 1000);
                                }

                            }
                        }, 1000);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }

                }
            }, 100);
        } catch (Exception ignore) {
        }

    }

    /**
     * Shows the overlay and stops both polls. Once the device is idle it requests /gochild?id=1,
     * and after the reply it opens MainActivity through openMainScreen. It is also the fallback
     * when playback setup fails or a command returns INVALID_CMD, and it does not check
     * commandReady itself.
     */
    public void goHome() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPending();
            cancelRecordPoll();
            AppState.nextAction = "N";
            AppState.artRequested = false;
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
                                    openMainScreen();
                                } else {
                                    mainHandler.postDelayed(this, 1000);
                                }

                            }
                        }, 1000);
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }

                }
            }, 1000);
        } catch (Exception e) {
            // If scheduling throws, the gate reopens and the overlay is hidden so the screen stays
            // usable.
            commandReady = true;
            loadingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a dialog from R.layout.alert. The close icon only dismisses it. The yes button
     * dismisses it, stops pending work and hands control to AppExitHelper.
     */
    public void showQuitDialog() {
        View quitView = View.inflate(this.context, R.layout.alert, (ViewGroup) null);
        TextView titleText = quitView.findViewById(R.id.tv_alert_title);
        TextView messageText = quitView.findViewById(R.id.tv_alert_msg);
        TextView yesButton = quitView.findViewById(R.id.tv_ok);
        ImageView closeButton = quitView.findViewById(R.id.iv_close);
        titleText.setText(R.string.quit);
        messageText.setText(R.string.msg_exit);
        Dialog quitDialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeButton.setOnClickListener(v -> quitDialog.dismiss());
        yesButton.setText(R.string.yes);
        yesButton.setOnClickListener(v -> {
            quitDialog.dismiss();
            cancelPending();
            new AppExitHelper(context);
        }
        );
        quitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quitDialog.setContentView(quitView);
        // With cancelable off, the Back key and touches outside the dialog do not dismiss it; only
        // the two buttons can.
        quitDialog.setCancelable(false);
        quitDialog.show();
    }

    /**
     * Saves recRequest first, so the reply check uses the value that was in effect when recording
     * was requested. The button stays disabled and the overlay stays shown until requestDone. Then
     * the normal image is restored and art polling restarts. updateRecordButton runs only for an
     * <rt>OK</rt> reply when the saved value was 0.
     */
    public void startRecording() {
        int oldReq = AppState.recRequest;
        cancelPending();
        // VinylRecordStarter receives the recRequest set by startRecordPoll: 1 while status is 0
        // or 2, and 0 while status is 1.
        new VinylRecordStarter(AppState.recRequest);
        loadingLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);
        mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppState.requestDone) {
                    loadingLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    refreshArt();
                    if (AppState.responseText.contains("<rt>OK</rt>") && oldReq == 0) {
                        updateRecordButton();
                    }

                } else {
                    mainHandler.postDelayed(this, 1000);
                }

            }
        }, 1000);
    }

    /**
     * Removes every pending record poll runnable; it does nothing if the poll never started.
     */
    public void cancelRecordPoll() {
        if (recordHandler != null) {
            recordHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Android calls this for configuration changes the activity handles itself, without recreating
     * it. It measures the screen again, inflates the layout for the new orientation and rebinds
     * through bindViews. bindViews restarts the record poll and ends in resetState, which clears
     * the shown metadata.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(context);
        setContentView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.uart_cd_land : R.layout.uart_cd);
        bindViews();
    }

    /**
     * Registers with AllApplication, then branches on permissions and extras. With permissions and
     * extras it resets state, reads the extras and picks a layout. Then it binds views, starts
     * playback by station or child and posts the media notification. Otherwise it inflates a bare
     * layout and calls goHome.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            AllApplication.getInstance().addActivity(this);
            if (new PermissionChecker().hasPermissions(this)) {
                context = this;
                commandReady = true;
                AppState.nextAction = "N";
                longPressed = false;
                AppState.pendingCommand = "";
                resetState();
                Bundle bundle = this.getIntent().getExtras();
                if (bundle != null) {
                    leavingActivity = false;
                    // Defaults are "146" for child, "CD" for path and an empty station id; a
                    // missing name falls back to the path.
                    childId = bundle.getString("child", "146");
                    String path = bundle.getString("path", "CD");
                    stationId = bundle.getString("id", "");
                    title = bundle.getString("name", path);
                    new ScreenMetrics(context);
                    // The layout is chosen by comparing ScreenMetrics' height with its width;
                    // onConfigurationChanged uses the reported orientation instead.
                    if (AppState.screenHeight < AppState.screenWidth) {
                        setContentView(R.layout.uart_cd_land);
                    } else {
                        setContentView(R.layout.uart_cd);
                    }

                    bindViews();
                    // A non-empty station id plays that station; otherwise the child node is
                    // opened.
                    if (!stationId.equals("")) {
                        playStation();
                    } else {
                        playChild();
                    }

                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Intent notificationIntent = new Intent(this, LaunchActivity.class);
                    PendingIntent startIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    Intent quitIntent2 = new Intent(this, MainActivity.class);
                    quitIntent2.putExtra("option", "exit");
                    PendingIntent quitIntent = PendingIntent.getActivity(this, 1, quitIntent2, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
                    builder.setContentTitle(path);
                    builder.setColor(getResources().getColor(R.color.gray_blue));
                    builder.setSmallIcon(R.drawable.ic_icon);
                    builder.setContentIntent(startIntent);
                    builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), startIntent);
                    builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), quitIntent);
                    androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
                    // The session made here is the one updateUi reuses and onDestroy releases.
                    titleSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), "android.intent.action.MEDIA_BUTTON"), null);
                    style.setMediaSession(titleSession.getSessionToken());
                    style.setShowActionsInCompactView(0, 1);
                    builder.setStyle(style);
                    builder.setShowWhen(false);
                    Notification notification = builder.build();
                    if (manager != null) {
                        manager.notify(1, notification);
                    }

                    // Returning here skips the fallback that sends the user home.
                    return;
                }
            }

            context = this;
            setContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.uart_cd_land : R.layout.uart_cd);
            // Only loadingLayout is bound on this path, because goHome and openMainScreen touch no
            // other view.
            loadingLayout = findViewById(R.id.ll_load);
            goHome();
        } catch (Exception ignore) {
        }

    }

    /**
     * The main menu is shared; this screen makes its eject item visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_eject).setVisible(true);
        return true;
    }

    /**
     * Stops both polls and releases the media session. If onStop set quitOnDestroy, AppService is
     * started with path "quit".
     */
    protected void onDestroy() {
        super.onDestroy();

        try {
            cancelPending();
            cancelRecordPoll();
            if (titleSession != null) {
                titleSession.release();
            }
            if (AppState.quitOnDestroy) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(context, AppService.class);
                startService(intent);
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * The Back key goes through goBack and is consumed. Other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Eject clears the shown metadata and sends code 1. Home goes through the gate. Quit opens the
     * dialog, and the toolbar up arrow behaves like Back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_eject:
                resetState();
                sendOperation(1);
                return true;
            case R.id.action_home:
                // goHome does not check the gate itself, so the check is made here.
                if (commandReady) {
                    commandReady = false;
                    goHome();
                }

                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When the screen stops without having opened another screen itself, for example when another
     * app covers it, quitOnDestroy is set so a later onDestroy starts the quit service.
     */
    protected void onStop() {
        super.onStop();
        if (!leavingActivity) {
            AppState.quitOnDestroy = true;
        }

    }

    /**
     * Shared by the rewind and forward images. A long press sets longPressed and sends 18 for
     * "rewind" or 17 for any other non-empty touchAction. The touch handler of that image sends 19
     * on release.
     */
    private class SeekLongClickListener implements View.OnLongClickListener {
        private SeekLongClickListener() {
        }

        public boolean onLongClick(View v) {
            longPressed = true;
            int k = touchAction.equals("rewind") ? 18 : 17;
            // An empty touchAction sends nothing, but longPressed is still set and the long click
            // is consumed.
            if (!touchAction.equals("")) {
                sendOperation(k);
            }

            return true;
        }
    }
}

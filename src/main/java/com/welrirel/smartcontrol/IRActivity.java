package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;
import java.util.Arrays;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Playback screen for one internet-radio station. It starts the station on the device, starts
 * IRService (option "get") for the once-a-second playinfo poll and shows what IRService writes into
 * AppState. Each device request follows the usual pattern: post a runnable, poll AppState.requestDone,
 * then read AppState.responseText. The three senders (PlayUrlSender, PlayCommandSender,
 * FavoriteSender) replace and post to {@link #handler}.
 */
public class IRActivity extends AppCompatActivity {
    /**
     * Source and item of the station, split from its id "SRC_ITEM"; FavoriteSender sends them to
     * /setfav. Both are empty for an id without "_".
     */
    static String favoriteId;
    static String favoriteItem;
    /**
     * Set by PlayCommandCheck once the stop before a stream play has been answered.
     */
    static boolean commandSent;
    /**
     * Gate for user actions: a chain runs only while this is true and clears it at once; whatever
     * ends the chain sets it back.
     */
    private static boolean actionReady;
    /**
     * Set before deliberately leaving; onStop copies its negation into AppState.quitOnDestroy.
     */
    private static boolean navigatingAway;
    private static boolean favoriteAdded;
    private static boolean unavailableShown;
    private static String stationId;
    /**
     * The id the play requests use. Equal to stationId, except for a HotKey preset number n,
     * which is the preset list entry "75_(n-1)".
     */
    private static String requestId;
    private static String stationName;
    private static String streamFile;
    private static String sourceTag;
    private static String volumeCommand;
    private static String lastLogo;
    private static int recToggleCount;
    /**
     * Package-visible because the senders and their checks replace it and post to it.
     */
    Handler handler;
    private Handler refreshHandler;
    private Activity activity;
    private LinearLayout loadLayout;
    private TextView statusText;
    private MarqueeText infoText;
    private MarqueeText songText;
    private MarqueeText artistText;
    private ImageView logoImage;
    private ImageView addButton;
    private View playButton;
    private View pauseButton;
    private View muteButton;
    private View volumeButton;
    private SeekBar volumeBar;
    private FloatingActionButton recButton;

    /**
     * Losing the device (an INVALID_CMD reply) returns to the launch screen, as
     * ListActivity.handleUpdateXml does.
     */
    void handleInvalidCommand() {
        leave();
        AllApplication.getInstance().exitToLaunch(activity);
    }

    /**
     * Reply to /play_url: the last url element is the stream, which is then played. A reply
     * without one plays the station by id all the same.
     */
    void playUrl(String name, String type) {
        String url = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && "url".equals(currentTag) && !parser.isWhitespace()) {
                    String value = parser.getText();
                    if (value != null) url = value.trim();
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            /* ignore */
        } finally {
            startPlayback(url, type, name);
        }
    }

    /**
     * Plays the station. "BPM" (back to what already plays) resumes with /back_play_menu; every
     * other origin plays the station by id, e.g. /play_stn?id=87_12. The stream URL value is kept
     * as AppState.playingFile, so the main screen's mini player can reopen this screen with it.
     */
    void startPlayback(String value, String type, String name) {
        try {
            resetState();
            if (!name.equals("")) stationName = name;
            AppState.playing = "Y";
            AppState.playingId = stationId;
            AppState.playingName = stationName;
            AppState.playingFile = value;
            if (type.equals("BPM")) {
                sendPlay("/back_play_menu", false);
            } else {
                sendPlay("/play_stn?id=" + requestId, false);
            }
        } catch (Exception e) {
            startPolling();
        }
    }

    /**
     * Background playlist play: the stream goes to /play_background and the background service
     * (ServiceStarter) then advances through AppState.cachedItems.
     */
    void playWithCommand(String name, String type, String value) {
        try {
            resetState();
            AppState.playing = "Y";
            AppState.playingId = stationId;
            AppState.playingName = stationName;
            AppState.playingFile = value;
            AppState.currentPlayId = stationId;
            AppState.currentPlayName = name;
            AppState.currentPlayUrl = value;
            AppState.backgroundPlay = "Y";
            sendPlay("/play_background?url=" + value, true);
        } catch (Exception e) {
            startPolling();
        }
    }

    /**
     * Reply to /setfav. The text of rt or reson replaces the raw reply, the last one wins. OK and
     * EXIST mark the station as a favourite; NO_SUCH_STATION and anything else only say so.
     */
    void applyFavorite(int favPos) {
        String response = AppState.responseText;
        if (response.contains("INVALID_CMD")) {
            handleInvalidCommand();
            return;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && ("rt".equals(currentTag) || "reson".equals(currentTag)) && !parser.isWhitespace()) {
                    String value = parser.getText();
                    if (value != null) response = value;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            /* ignore */
        } finally {
            switch (response) {
                case "OK":
                    favoriteAdded = true;
                    // Emptied so the main screen fetches /hotkeylist again and shows the new slot.
                    AppState.hotkeyList = new JSONArray();
                    Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_SHORT).show();
                    break;
                case "EXIST":
                    favoriteAdded = true;
                    Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_LONG).show();
                    break;
                case "NO_SUCH_STATION":
                    Toast.makeText(activity, R.string.no_station_data, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_LONG).show();
                    break;
            }
            actionReady = true;
            showAddState();
            startPolling();
        }
    }

    /**
     * Sends one play request once the device is free and checks the reply: INVALID_CMD leaves for
     * the launch screen, anything else starts the playinfo poll. A background play also starts the
     * background service.
     */
    private void sendPlay(final String path, final boolean background) {
        loadLayout.setVisibility(View.VISIBLE);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    new HttpFetcher("http://" + AppState.deviceIp + path, 30000);
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                if (AppState.responseText.contains("INVALID_CMD")) {
                                    handleInvalidCommand();
                                } else {
                                    if (background) new ServiceStarter(activity);
                                    startPolling();
                                }
                            } else {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 100);
    }

    /**
     * Clears the previous station's playinfo fields so a new station starts blank.
     */
    private void resetState() {
        AppState.title = "";
        AppState.song = "";
        AppState.artist = "";
        AppState.displayName = "";
        AppState.infoText = "";
        AppState.nowPlaying = "";
        AppState.logoBase64 = null;
        AppState.stnUnavailable = 0;
        lastLogo = null;
        unavailableShown = false;
    }

    /**
     * Starts IRService with option "get" (its playinfo poll) and the 1-s screen refresh.
     */
    private void startPolling() {
        try {
            startIrService("get");
            if (refreshHandler != null) refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = new Handler();
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUi();
                    refreshHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) {
            updateUi();
        }
    }

    /**
     * Stops the refresh and any pending request chain of this screen and shows the overlay.
     */
    private void cancelPending() {
        loadLayout.setVisibility(View.VISIBLE);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopRefresh();
    }

    /**
     * Used while a finger is on the volume controls, because each refresh would move them back.
     */
    private void stopRefresh() {
        if (refreshHandler != null) refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Any option other than "get" makes IRService stop itself (and its poll).
     */
    private void startIrService(String option) {
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(activity, IRService.class);
            serviceIntent.putExtra("option", option);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Marks a deliberate leave: no quit from onStop/onDestroy, loops stopped, IRService stopped.
     */
    private void leave() {
        navigatingAway = true;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopRefresh();
        startIrService("stop");
    }

    /**
     * Turns the AppState fields IRService writes into screen state.
     */
    private void updateUi() {
        try {
            loadLayout.setVisibility(View.GONE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(stationName.equals("") ? AppState.stationName : stationName);
            }
            // A station the device cannot play says so once as a toast and stays in the status line.
            if (AppState.stnUnavailable > 0) {
                statusText.setText(R.string.no_station_data);
                if (!unavailableShown) {
                    unavailableShown = true;
                    Toast.makeText(activity, R.string.no_station_data, Toast.LENGTH_LONG).show();
                }
            } else {
                unavailableShown = false;
                showText(statusText, AppState.nowPlaying);
            }
            showText(infoText, AppState.displayName.equals("") ? AppState.infoText : AppState.displayName);
            showText(songText, AppState.song.equals("") ? AppState.title : AppState.song);
            showText(artistText, AppState.artist);
            if (AppState.logoBase64 == null) {
                lastLogo = null;
                logoImage.setVisibility(View.GONE);
            } else if (!AppState.logoBase64.equals(lastLogo)) {
                // Decoded only when the logo changes; undecodable bytes keep the previous one.
                byte[] rawLogo = Base64.decode(AppState.logoBase64, Base64.DEFAULT);
                Bitmap logo = BitmapFactory.decodeByteArray(rawLogo, 0, rawLogo.length);
                if (logo != null) {
                    lastLogo = AppState.logoBase64;
                    logoImage.setImageBitmap(logo);
                    logoImage.setVisibility(View.VISIBLE);
                }
            }
            // Triggers onProgressChanged, which rebuilds volumeCommand from the device level.
            volumeBar.setProgress(AppState.volume);
            showMute(AppState.muteLevel == 1);
            if (AppState.commRec == 1) {
                // recStatus 1 = recording: the next tap stops (0) and the button blinks; 0 or 2
                // (failed) = the next tap starts (1).
                if (AppState.recStatus == 1) {
                    AppState.recordValue = 0;
                    recButton.setImageResource(++recToggleCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                } else {
                    AppState.recordValue = 1;
                    recButton.setImageResource(AppState.recStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
                }
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    private void showText(TextView view, String text) {
        if (text.equals("")) text = getString(R.string.hint_dash);
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    private void showMute(boolean muted) {
        muteButton.setVisibility(muted ? View.VISIBLE : View.GONE);
        volumeButton.setVisibility(muted ? View.GONE : View.VISIBLE);
    }

    private void showAddState() {
        addButton.setImageResource(favoriteAdded ? R.drawable.ic_preset_added : R.drawable.ic_preset_add);
        // An id without "SRC_ITEM" cannot be sent to /setfav.
        addButton.setEnabled(favoriteAdded || !favoriteId.equals(""));
    }

    /**
     * Sends volumeCommand, e.g. /setvol?vol=12&mute=0, and reads the reply; group members get the
     * same request through DeviceCommand("vol").
     */
    private void sendVolume() {
        cancelPending();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    new HttpFetcher("http://" + AppState.deviceIp + "/setvol?" + volumeCommand, 3000);
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) loadVolume();
                            else handler.postDelayed(this, 200);
                        }
                    }, 1000);
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        }, 200);
    }

    private void loadVolume() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    String value = parser.getText();
                    if (value != null && currentTag.equals("vol")) AppState.volume = Integer.parseInt(value);
                    if (value != null && currentTag.equals("mute")) AppState.muteLevel = Integer.parseInt(value);
                }
                eventType = parser.next();
            }
            if (AppState.multiRoomIps.size() > 0) new DeviceCommand("vol", "http://DDD/setvol?" + volumeCommand);
        } catch (Exception e) {
            /* ignore */
        } finally {
            actionReady = true;
            startPolling();
        }
    }

    /**
     * /PlayOP?cmd=PlayPause. The buttons flip before the device answers, as on the main screen.
     */
    private void sendPlayPause(final boolean pause) {
        if (!actionReady) return;
        actionReady = false;
        playButton.setVisibility(pause ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(pause ? View.GONE : View.VISIBLE);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    new HttpFetcher("http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause", 30000);
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) actionReady = true;
                            else handler.postDelayed(this, 500);
                        }
                    }, 1000);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    /**
     * Stops playback (StopRequester) and goes back to where the station was opened from.
     */
    private void stopPlayback() {
        if (!actionReady) return;
        actionReady = false;
        cancelPending();
        AppState.playing = "N";
        new StopRequester();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    actionReady = true;
                    goBack();
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 1000);
    }

    /**
     * Stations opened from the main screen (HotKey, BPM) or from another source's SF item go home;
     * stations opened from a list return to the list that was on screen (AppState.currentChild,
     * which the list fragments set), titled with the list's path.
     */
    private void goBack() {
        if (Arrays.asList("HotKey", "BPM", "SF_DAB", "SF_FM", "FM_SF").contains(sourceTag)
                || AppState.currentChild == null || AppState.currentChild.equals("")) {
            goHome();
        } else if (actionReady) {
            leave();
            Bundle listBundle = new Bundle();
            listBundle.putString("child", AppState.currentChild);
            listBundle.putString("path", sourceTag);
            Intent listIntent = new Intent();
            listIntent.setClass(activity, ListActivity.class);
            listIntent.putExtras(listBundle);
            startActivity(listIntent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * /gochild?id=1, then the main screen; an INVALID_CMD reply goes to the launch screen instead.
     */
    private void goHome() {
        if (!actionReady) return;
        actionReady = false;
        cancelPending();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    new HttpFetcher("http://" + AppState.deviceIp + "/gochild?id=1", 30000);
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!AppState.requestDone) {
                                handler.postDelayed(this, 500);
                            } else if (AppState.responseText.contains("INVALID_CMD")) {
                                handleInvalidCommand();
                            } else {
                                leave();
                                goToMain();
                            }
                        }
                    }, 1000);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 100);
    }

    private void goToMain() {
        navigatingAway = true;
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Slot chooser (layout add_fav): slot n, labelled with the name of main-screen preset n, is
     * saved through FavoriteSender -> /setfav ... &favpos=n. Slots 4 and 5 show only when the
     * device reports that many presets.
     */
    private void showFavDialog() {
        try {
            View favView = View.inflate(activity, R.layout.add_fav, null);
            ((TextView) favView.findViewById(R.id.tv_title)).setText(R.string.preset);
            favView.findViewById(R.id.tv_add).setVisibility(View.GONE);
            TextView[] slots = {
                    (TextView) favView.findViewById(R.id.tv_p1),
                    (TextView) favView.findViewById(R.id.tv_p2),
                    (TextView) favView.findViewById(R.id.tv_p3),
                    (TextView) favView.findViewById(R.id.tv_p4),
                    (TextView) favView.findViewById(R.id.tv_p5)};
            Dialog favDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            favView.findViewById(R.id.iv_close).setOnClickListener(v -> favDialog.dismiss());
            for (int i = 0; i < slots.length; i++) {
                final int position = i + 1;
                String label = getString(R.string.empty);
                if (i < AppState.hotkeyList.length()) label = AppState.hotkeyList.getJSONObject(i).optString("name", label);
                slots[i].setText(label);
                slots[i].setVisibility(AppState.hotkeyCount > 0 && AppState.hotkeyCount < position ? View.GONE : View.VISIBLE);
                slots[i].setOnClickListener(v -> {
                    saveFavorite(position);
                    favDialog.dismiss();
                });
            }
            // Feature 1 is Window.FEATURE_NO_TITLE.
            favDialog.requestWindowFeature(1);
            favDialog.setContentView(favView);
            favDialog.setCancelable(false);
            favDialog.show();
        } catch (Exception e) {
            /* ignore */
        }
    }

    private void saveFavorite(final int position) {
        if (!actionReady) return;
        actionReady = false;
        cancelPending();
        handler = new Handler();
        handler.postDelayed(new FavoriteSender(this, position), 100);
    }

    /**
     * Record button tap: VinylRecordStarter with the value the refresh loop chose (1 start, 0
     * stop). The refresh loop shows the new state from rec_sts.
     */
    private void startRecording() {
        if (!actionReady) return;
        actionReady = false;
        cancelPending();
        new VinylRecordStarter(AppState.recordValue);
        recButton.setEnabled(false);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    actionReady = true;
                    recButton.setEnabled(true);
                    startPolling();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void showQuitDialog() {
        View quitView = View.inflate(activity, R.layout.alert, null);
        ((TextView) quitView.findViewById(R.id.tv_alert_title)).setText(R.string.quit);
        ((TextView) quitView.findViewById(R.id.tv_alert_msg)).setText(R.string.msg_exit);
        TextView okView = quitView.findViewById(R.id.tv_ok);
        Dialog quitDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        quitView.findViewById(R.id.iv_close).setOnClickListener(v -> quitDialog.dismiss());
        okView.setText(R.string.yes);
        okView.setOnClickListener(v -> {
            quitDialog.dismiss();
            leave();
            loadLayout.setVisibility(View.VISIBLE);
            new AppExitHelper(activity);
        });
        quitDialog.requestWindowFeature(1);
        quitDialog.setContentView(quitView);
        quitDialog.setCancelable(false);
        quitDialog.show();
    }

    /**
     * Binds the views of the current layout; runs after every setContentView.
     */
    private void initViews() {
        loadLayout = findViewById(R.id.ll_load);
        statusText = findViewById(R.id.tv_stu);
        infoText = findViewById(R.id.mt_info);
        songText = findViewById(R.id.mt_song);
        artistText = findViewById(R.id.mt_artist);
        logoImage = findViewById(R.id.iv_logo);
        lastLogo = null;
        addButton = findViewById(R.id.iv_add);
        showAddState();
        addButton.setOnClickListener(v -> {
            if (favoriteAdded) Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT).show();
            else if (actionReady) showFavDialog();
        });
        findViewById(R.id.iv_stop).setOnClickListener(v -> stopPlayback());
        playButton = findViewById(R.id.iv_play);
        pauseButton = findViewById(R.id.iv_pause);
        playButton.setOnClickListener(v -> sendPlayPause(false));
        pauseButton.setOnClickListener(v -> sendPlayPause(true));
        muteButton = findViewById(R.id.ib_mute);
        volumeButton = findViewById(R.id.ib_volume);
        showMute(AppState.muteLevel == 1);
        // Touch down stops the refresh so it cannot flip the buttons mid-touch; touch up sends the
        // level with mute=0 (unmute) or mute=1 (mute).
        muteButton.setOnTouchListener((v, event) -> onMuteTouch(event, 0));
        volumeButton.setOnTouchListener((v, event) -> onMuteTouch(event, 1));
        volumeBar = findViewById(R.id.sb);
        volumeBar.setMax(AppState.maxVol);
        volumeBar.setProgress(AppState.volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Level 0 counts as muted, giving vol=0&mute=1.
                showMute(progress == 0);
                volumeCommand = "vol=" + progress + "&mute=" + (progress == 0 ? 1 : 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stopRefresh();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendVolumeOrResume();
            }
        });
        recButton = findViewById(R.id.fab_rec);
        recButton.hide();
        if (AppState.commRec == 1) {
            recButton.show();
            recButton.setOnClickListener(v -> startRecording());
        }
        setSupportActionBar((Toolbar) findViewById(R.id.tb));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(stationName);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private boolean onMuteTouch(MotionEvent event, int mute) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stopRefresh();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            showMute(mute == 1);
            volumeCommand = "vol=" + AppState.volume + "&mute=" + mute;
            sendVolumeOrResume();
        }
        return true;
    }

    /**
     * While another chain runs, the touch sends nothing and only the refresh resumes.
     */
    private void sendVolumeOrResume() {
        if (actionReady) {
            actionReady = false;
            sendVolume();
        } else {
            startPolling();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        new ScreenMetrics(activity);
        setContentView(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.ir_landscape : R.layout.ir);
        initViews();
        updateUi();
    }

    /**
     * Needs extras (id, name, file, from) and a valid session; otherwise it goes to the main
     * screen. BPM resumes what plays; an entry with a stream file stops the current play first
     * (PlayCommandSender); an id-only entry asks /play_url for its stream (PlayUrlSender).
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.ir);
        AllApplication.getInstance().addActivity(this);
        if (new PermissionChecker().hasPermissions(this)) {
            activity = this;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                actionReady = true;
                navigatingAway = false;
                commandSent = false;
                stationId = extras.getString("id", "");
                stationName = extras.getString("name", "");
                streamFile = extras.getString("file", "");
                sourceTag = extras.getString("from", "");
                favoriteId = "";
                favoriteItem = "";
                if (stationId.contains("_")) {
                    String[] idParts = stationId.split("_");
                    favoriteId = idParts[0];
                    favoriteItem = idParts[1];
                }
                // A HotKey station is a preset already.
                favoriteAdded = sourceTag.equals("HotKey");
                requestId = stationId;
                try {
                    // Preset n is entry n-1 of the preset list 75 (as the main screen's preset row).
                    if (favoriteAdded && !stationId.contains("_"))
                        requestId = "75_" + (Integer.parseInt(stationId) - 1);
                } catch (Exception e) {
                    /* ignore */
                }
                new ScreenMetrics(this);
                setContentView(AppState.screenHeight < AppState.screenWidth ? R.layout.ir_landscape : R.layout.ir);
                initViews();
                // Tells AppService which screen is in front.
                Intent appIntent = new Intent();
                appIntent.setClass(activity, AppService.class);
                appIntent.putExtra("act", AppState.packageName + ".IRActivity");
                appIntent.putExtra("path", stationName);
                startService(appIntent);
                loadLayout.setVisibility(View.VISIBLE);
                handler = new Handler();
                if (sourceTag.equals("BPM")) {
                    startPlayback(streamFile, sourceTag, stationName);
                } else if (!streamFile.equals("")) {
                    handler.postDelayed(new PlayCommandSender(this, stationName, sourceTag, streamFile), 100);
                } else {
                    handler.postDelayed(new PlayUrlSender(this, requestId, stationName, sourceTag), 100);
                }
                return;
            }
        }
        goToMain();
    }

    /**
     * Only home and quit apply here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        for (int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_quit).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            case R.id.action_home:
                goHome();
                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen without deliberate navigation marks the app to quit on destroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppState.quitOnDestroy = !navigatingAway;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
            stopRefresh();
            if (AppState.quitOnDestroy) {
                Intent quitIntent = new Intent();
                quitIntent.putExtra("path", "quit");
                quitIntent.setClass(activity, AppService.class);
                startService(quitIntent);
            }
        } catch (Exception e) {
            /* ignore */
        }
    }
}

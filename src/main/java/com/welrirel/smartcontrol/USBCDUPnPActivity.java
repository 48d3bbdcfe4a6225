package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Player for a USB, CD or UPnP file. It starts USBCDUPnPJobService as job 3388300 or, on Huawei
 * devices and API 21, USBCDUPnPService, as CloudMusicActivity does for its own service, and redraws
 * itself once a second from the AppState fields the one it started fills in. commandReady lets
 * one user command be in flight at a time.
 */
public class USBCDUPnPActivity extends AppCompatActivity {
    private static boolean leavingActivity;
    private static boolean commandReady;
    private static String source;
    private static String folderId;
    private static String volumeQuery;
    private static String lastArt;
    private Activity context;
    private Handler mainHandler;
    private Handler uiHandler;
    private LinearLayout blurLayout;
    private LinearLayout loadingLayout;
    private MarqueeText titleText;
    private MarqueeText artistText;
    private MarqueeText songText;
    private MarqueeText songwriterText;
    private MarqueeText lyricistText;
    private MarqueeText nextText;
    private TextView statusText;
    private TextView formatText;
    private TextView playTimeText;
    private TextView durationText;
    private ImageView trackImage;
    private View prevImage;
    private View nextImage;
    private View playImage;
    private View pauseImage;
    private View volumeButton;
    private View muteButton;
    private SeekBar volumeSeekBar;

    /**
     * Huawei devices and API 21 use the service instead of a scheduled job, the same test as in
     * CloudMusicActivity.
     */
    private static boolean useJob() {
        return !AppState.manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Hands the file to the job or the service; both wait for the device themselves. With from
     * "BPM" they resume through /back_play_menu instead of the url. A job scheduled again under
     * the same id replaces the running one.
     */
    private void startPlayback(String from, String id, String name) {
        try {
            // What plays, for the main screen's player bar (as IRActivity keeps it).
            AppState.playing = "Y";
            AppState.playingId = id;
            AppState.playingName = name;
            String url = "http://" + AppState.deviceIp + "/play_stn?id=" + id;
            if (useJob()) {
                PersistableBundle extras = new PersistableBundle();
                extras.putString("from", from);
                extras.putString("id", id);
                extras.putString("name", name);
                extras.putString("url", url);
                new ScheduledJobHelper(context, USBCDUPnPJobService.class, extras, 3388300);
            } else {
                Intent intent = new Intent();
                intent.setClass(context, USBCDUPnPService.class);
                intent.putExtra("from", from);
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("url", url);
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
            startUpdates(1000);
        } catch (Exception e) {
            goHome();
        }
    }

    private void stopPlayback() {
        try {
            if (useJob()) {
                JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                js.cancel(3388300);
            } else {
                stopService(new Intent(context, USBCDUPnPService.class));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Plays the previous or next file that the job or service worked out from its list. As in
     * their own track change, the device is stopped and the track fields cleared first, and the
     * file is started with "D" once the device is ready, since "BPM" would resume instead.
     */
    private void playAdjacent(boolean previous) {
        try {
            if (commandReady) {
                commandReady = false;
                cancelPending();
                final String id = previous ? AppState.prevTrackId : AppState.nextTrackId;
                final String name = previous ? AppState.prevTrackName : AppState.nextTrackName;
                AppState.song = "";
                AppState.fileTime = "--:--:--";
                AppState.title = "";
                AppState.artist = "";
                AppState.composer = "";
                AppState.lyricist = "";
                AppState.playtimeLeft = "--:--:--";
                loadingLayout.setVisibility(View.VISIBLE);
                showText(titleText, name);
                new StopRequester();
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppState.requestDone) {
                            commandReady = true;
                            loadingLayout.setVisibility(View.GONE);
                            startPlayback("D", id, name);
                        } else {
                            mainHandler.postDelayed(this, 500);
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            commandReady = true;
            startUpdates(1000);
        }
    }

    /**
     * The device gets the same PlayPause toggle for both buttons. Redrawing resumes 2 s after the
     * reply, so a poll from before the toggle does not swap the buttons back.
     */
    private void togglePlayPause(boolean pause) {
        try {
            if (commandReady) {
                commandReady = false;
                cancelPending();
                playImage.setVisibility(pause ? View.VISIBLE : View.GONE);
                pauseImage.setVisibility(pause ? View.GONE : View.VISIBLE);
                mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (AppState.requestDone) {
                            new HttpFetcher("http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause", 10000);
                            mainHandler = new Handler();
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (AppState.requestDone) {
                                        commandReady = true;
                                        startUpdates(2000);
                                    } else {
                                        mainHandler.postDelayed(this, 100);
                                    }
                                }
                            }, 100);
                        } else {
                            mainHandler.postDelayed(this, 100);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            commandReady = true;
            startUpdates(500);
        }
    }

    /**
     * Sends volumeQuery once the device is ready and reads the reply back after 1000 ms.
     */
    private void sendVolume() {
        try {
            cancelPending();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        new HttpFetcher("http://" + AppState.deviceIp + "/setvol?" + volumeQuery, 3000);
                        new Handler().postDelayed(() -> parseVolume(), 1000);
                    } else {
                        mainHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            parseVolume();
        }
    }

    /**
     * Stores vol and mute from the /setvol reply, where the running job or service polls them, and
     * passes the same volume to the grouped devices.
     */
    private void parseVolume() {
        try {
            if (!AppState.responseText.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(AppState.responseText));
                int event = xpp.getEventType();
                String tag = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = xpp.getName();
                    } else if (event == XmlPullParser.TEXT && tag != null && !xpp.isWhitespace()) {
                        String text = xpp.getText();
                        if (tag.equals("vol") && text != null) {
                            AppState.volume = Integer.parseInt(text);
                        } else if (tag.equals("mute") && text != null) {
                            AppState.mute = Integer.parseInt(text);
                        }
                    }
                    event = xpp.next();
                }
                if (AppState.multiRoomIps.size() > 0) {
                    new DeviceCommand("vol", "http://DDD/setvol?" + volumeQuery);
                }
            }
        } catch (Exception ignore) {
        } finally {
            commandReady = true;
            updateUi();
            startUpdates(1000);
        }
    }

    /**
     * Replaces any running redraw loop with one that first runs after ms and then every second,
     * until cancelPending.
     */
    private void startUpdates(int ms) {
        try {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            uiHandler = new Handler();
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    updateUi();
                    uiHandler.postDelayed(this, 1000);
                }
            }, ms);
        } catch (Exception ignore) {
        }
    }

    private void cancelPending() {
        try {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Sets the text only when it changed, so a running marquee is not restarted; empty text hides
     * the view.
     */
    private static void showText(TextView view, String text) {
        if (text == null || text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            if (!text.equals(view.getText().toString())) {
                view.setText(text);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws from AppState. The title falls back to the file name until playinfo reports one.
     * Previous and next are enabled only while their names are known. sid 9 is pause, which shows
     * the play button as on the other player screens. The cover is decoded only when its text
     * changes.
     */
    private void updateUi() {
        try {
            showText(titleText, AppState.title.equals("") ? AppState.currentName : AppState.title);
            showText(artistText, AppState.artist);
            showText(songText, AppState.song);
            showText(songwriterText, AppState.composer);
            showText(lyricistText, AppState.lyricist);
            if (!AppState.status.equals("")) {
                statusText.setText(AppState.status);
            }
            showText(formatText, AppState.displayText);
            if (!AppState.playtimeLeft.equals("")) {
                playTimeText.setText(AppState.playtimeLeft);
            }
            if (!AppState.fileTime.equals("")) {
                durationText.setText(AppState.fileTime);
            }
            prevImage.setEnabled(!AppState.prevTrackName.equals(""));
            nextImage.setEnabled(!AppState.nextTrackName.equals(""));
            showText(nextText, AppState.nextTrackName);
            if (AppState.sourceId.equals("9")) {
                playImage.setVisibility(View.VISIBLE);
                pauseImage.setVisibility(View.GONE);
            } else {
                playImage.setVisibility(View.GONE);
                pauseImage.setVisibility(View.VISIBLE);
            }
            // This fires onProgressChanged, which only rebuilds volumeQuery.
            volumeSeekBar.setProgress(AppState.volume);
            boolean muted = AppState.mute == 1;
            muteButton.setVisibility(muted ? View.VISIBLE : View.GONE);
            volumeButton.setVisibility(muted ? View.GONE : View.VISIBLE);
            String art = AppState.albumArtBase64;
            if (art == null ? lastArt != null : !art.equals(lastArt)) {
                lastArt = art;
                Bitmap cover = null;
                if (art != null && !art.equals("")) {
                    byte[] bytes = Base64.decode(art, Base64.DEFAULT);
                    cover = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                if (cover != null) {
                    trackImage.setImageBitmap(cover);
                    trackImage.setBackgroundResource(R.drawable.shadow);
                    blurLayout.setBackground(new BitmapDrawable(getResources(), BitmapBlurrer.blur(context, cover)));
                } else {
                    trackImage.setImageResource(R.drawable.img_track);
                    trackImage.setBackgroundResource(0);
                    blurLayout.setBackground(null);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Looks up every view and wires its listeners; runs again after each configuration change.
     */
    private void bindViews() {
        try {
            blurLayout = findViewById(R.id.ll_blur);
            loadingLayout = findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.GONE);
            titleText = findViewById(R.id.mt_playing);
            artistText = findViewById(R.id.mt_artist);
            songText = findViewById(R.id.mt_song);
            songwriterText = findViewById(R.id.mt_songwriter);
            lyricistText = findViewById(R.id.mt_lyricist);
            nextText = findViewById(R.id.mt_next);
            statusText = findViewById(R.id.tv_stu);
            formatText = findViewById(R.id.tv_format);
            playTimeText = findViewById(R.id.tv_time_play);
            durationText = findViewById(R.id.tv_duration);
            trackImage = findViewById(R.id.iv_track);
            prevImage = findViewById(R.id.iv_prev);
            nextImage = findViewById(R.id.iv_next);
            playImage = findViewById(R.id.iv_play);
            pauseImage = findViewById(R.id.iv_pause);
            View stopImage = findViewById(R.id.iv_stop);
            volumeButton = findViewById(R.id.ib_volume);
            muteButton = findViewById(R.id.ib_mute);
            volumeSeekBar = findViewById(R.id.sb);
            titleText.setSingleLine(true);
            titleText.setSelected(true);
            statusText.setText(R.string.reading);
            playTimeText.setText(R.string.hint_time);
            durationText.setText(R.string.hint_time);
            trackImage.setImageResource(R.drawable.img_track);
            trackImage.setBackgroundResource(0);
            blurLayout.setBackground(null);
            lastArt = null;
            prevImage.setEnabled(false);
            nextImage.setEnabled(false);
            prevImage.setOnClickListener(view -> playAdjacent(true));
            nextImage.setOnClickListener(view -> playAdjacent(false));
            playImage.setOnClickListener(view -> togglePlayPause(false));
            pauseImage.setOnClickListener(view -> togglePlayPause(true));
            stopImage.setOnClickListener(view -> {
                if (commandReady) {
                    AppState.playing = "N";
                    stopPlayback();
                    new StopRequester();
                    goBack();
                }
            });
            // The current level goes with the new mute state, so unmuting restores it.
            muteButton.setOnClickListener(view -> {
                if (commandReady) {
                    commandReady = false;
                    volumeQuery = "vol=" + volumeSeekBar.getProgress() + "&mute=0";
                    sendVolume();
                }
            });
            volumeButton.setOnClickListener(view -> {
                if (commandReady) {
                    commandReady = false;
                    volumeQuery = "vol=" + volumeSeekBar.getProgress() + "&mute=1";
                    sendVolume();
                }
            });
            volumeSeekBar.setMax(AppState.maxVol);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Progress 0 counts as muted: 12 gives "vol=12&mute=0", 0 gives "vol=0&mute=1".
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumeQuery = "vol=" + progress + "&mute=" + (progress == 0 ? 1 : 0);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (uiHandler != null) {
                        uiHandler.removeCallbacksAndMessages(null);
                    }
                }

                // Sent once, on release, and only if no other command is in flight.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (commandReady) {
                        commandReady = false;
                        sendVolume();
                    } else {
                        startUpdates(1000);
                    }
                }
            });
            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            updateUi();
        } catch (Exception ignore) {
        }
    }

    /**
     * Back key, toolbar up and stop come here. A player opened from the player bar ("BPM") goes
     * to the main screen, any other back to the folder it was opened from. Playback goes on
     * unless stop was pressed.
     */
    private void goBack() {
        if (commandReady) {
            commandReady = false;
            if (source.equals("BPM")) {
                goHome();
            } else {
                backToFolder();
            }
        }
    }

    /**
     * Sends /back once the device is ready, then opens the folder list with the source id as
     * child and the folder path the list passed in "from".
     */
    private void backToFolder() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPending();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        new HttpFetcher("http://" + AppState.deviceIp + "/back", 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    Bundle b = new Bundle();
                                    b.putString("path", source);
                                    b.putString("child", folderId);
                                    Intent i = new Intent();
                                    i.setClass(context, ListActivity.class);
                                    i.putExtras(b);
                                    openScreen(i);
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
            commandReady = true;
        }
    }

    /**
     * Returns the device to child 1 and opens the main screen.
     */
    public void goHome() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            cancelPending();
            mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        new HttpFetcher("http://" + AppState.deviceIp + "/gochild?id=1", 30000);
                        mainHandler = new Handler();
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    Intent i = new Intent();
                                    i.setClass(context, MainActivity.class);
                                    openScreen(i);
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
            commandReady = true;
        }
    }

    /**
     * leavingActivity is set before finish(), so onStop does not mark the app to quit. An
     * INVALID_CMD reply means the session is lost and the app goes back to its launch flow.
     */
    private void openScreen(Intent intent) {
        try {
            leavingActivity = true;
            commandReady = true;
            if (AppState.responseText.contains("INVALID_CMD")) {
                AllApplication.getInstance().exitToLaunch(context);
            } else {
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception ignore) {
        }
    }

    public void showQuitDialog() {
        View quitView = View.inflate(context, R.layout.alert, (ViewGroup) null);
        TextView titleView = quitView.findViewById(R.id.tv_alert_title);
        TextView messageView = quitView.findViewById(R.id.tv_alert_msg);
        TextView yesButton = quitView.findViewById(R.id.tv_ok);
        ImageView closeButton = quitView.findViewById(R.id.iv_close);
        titleView.setText(R.string.quit);
        messageView.setText(R.string.msg_exit);
        Dialog quitDialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeButton.setOnClickListener(v -> quitDialog.dismiss());
        yesButton.setText(R.string.yes);
        yesButton.setOnClickListener(v -> {
            quitDialog.dismiss();
            cancelPending();
            new AppExitHelper(context);
        });
        quitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quitDialog.setContentView(quitView);
        quitDialog.setCancelable(false);
        quitDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(context);
        setContentView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.usb_cd_upnp_landscape : R.layout.usb_cd_upnp);
        bindViews();
    }

    /**
     * Extras: id, name, file, from (the folder path, or "BPM" from the player bar) and fid (the
     * source id before the first "_"). Without a valid session or extras it goes to the main
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AllApplication.getInstance().addActivity(this);
            context = this;
            Bundle bundle = getIntent().getExtras();
            if (!new PermissionChecker().hasPermissions(this) || bundle == null) {
                leavingActivity = true;
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            leavingActivity = false;
            commandReady = true;
            String id = bundle.getString("id", "");
            String name = bundle.getString("name", "");
            source = bundle.getString("from", "");
            folderId = bundle.getString("fid", "");
            new ScreenMetrics(context);
            if (AppState.screenHeight < AppState.screenWidth) {
                setContentView(R.layout.usb_cd_upnp_landscape);
            } else {
                setContentView(R.layout.usb_cd_upnp);
            }
            bindViews();
            showText(titleText, name);
            startPlayback(source, id, name);
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * quitOnDestroy is set by onStop when the user left without this screen's own navigation; the
     * app service is then told to quit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            cancelPending();
            if (AppState.quitOnDestroy) {
                Intent intent = new Intent();
                intent.putExtra("path", "quit");
                intent.setClass(context, AppService.class);
                startService(intent);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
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

    @Override
    protected void onStop() {
        super.onStop();
        AppState.quitOnDestroy = !leavingActivity;
    }
}

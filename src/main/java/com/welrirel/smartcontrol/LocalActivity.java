/*
 * Plays a song from the phone's media store on the device and mirrors its progress on screen.
 * onCreate makes the chosen folder's song list the play queue and posts playSong. playSong looks
 * the song up in the media store, clears the shared AppState fields, works out the following song,
 * then starts LocalJobService or LocalService and restarts the once-a-second updateUi loop.
 * Previous/next, volume and stop each close the static ready gate and cancel both handlers.
 * updateUi reopens the gate on its next tick, or parseVolume reopens it directly. Deliberate exits
 * set leaving first, so onStop and onDestroy can tell them apart from the app going to the
 * background.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Player for a song of the phone's own media store played on the device. LocalJobService (or
 * LocalService on HUAWEI and API 21) serves the file and moves on through AppState.playlist; this
 * screen starts it, shows the AppState fields it writes once a second and hands a stop over to
 * LocalListActivity, whose status loop runs StopTask when AppState.stopRequested is set.
 */
public class LocalActivity extends AppCompatActivity {

    /**
     * Same gate as the sibling screens: a handler acts only when this is true and clears it first.
     */
    static boolean ready;
    /**
     * Set before any deliberate navigation or exit, so onStop can tell it from going to the
     * background.
     */
    private static boolean leaving;
    /**
     * Static, so they outlive this instance. They come from the onCreate extras, with "All" when
     * absent, and goBack passes them back to LocalListActivity. playSong also copies folder into
     * AppState.sourceCode.
     */
    private static String folder;
    private static String folderId;
    /**
     * setvol URL with "DDD" as the host, rebuilt by the seek bar listener.
     */
    private static String volumeUrl;
    /**
     * Set to this in onCreate and used as the Context for intents, helpers and the quit dialog.
     */
    Activity activity;
    /**
     * Holds the one-shot and retry chains: the delayed playSong and the volume send. It is
     * replaced with a new Handler for each chain, and cancelHandlers reaches only the Handler the
     * field holds at that moment.
     */
    private Handler pollHandler;
    /**
     * Runs the redraw loop started by startStatusPolling.
     */
    private Handler statusHandler;
    /**
     * The view fields are reassigned by bindViews, so after a configuration change they point at
     * the newly inflated layout.
     */
    private LinearLayout loadingLayout;
    private ImageView trackImage;
    private MarqueeText songText;
    private MarqueeText artistText;
    private MarqueeText albumText;
    private MarqueeText nextText;
    private TextView statusText;
    private TextView playTimeText;
    private TextView durationText;
    private ImageButton playModeButton;
    private ImageButton volumeButton;
    private ImageButton muteButton;
    private SeekBar volumeSeekBar;

    /**
     * The job runs everywhere except on HUAWEI and API 21, which use LocalService (the same switch
     * as LocalListFragment).
     */
    private static boolean useJob() {
        return !AppState.manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT != 21;
    }

    /**
     * Called before every command and exit so that no pending playSong, volume step or redraw tick
     * runs afterwards. The null checks cover the handlers that have not been created yet.
     */
    private void cancelHandlers() {
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * UI loop: first tick after 500 ms, then every 1000 ms. Any earlier loop is removed first.
     */
    private void startStatusPolling() {
        try {
            if (statusHandler != null) {
                statusHandler.removeCallbacksAndMessages(null);
            }
            // Created on the main thread here, so the loop and updateUi run on the UI thread.
            statusHandler = new Handler();
            statusHandler.postDelayed(new Runnable() {
                public void run() {
                    updateUi();
                    statusHandler.postDelayed(this, 1000);
                }
            }, 500);
        } catch (Exception ignored) {
        }
    }

    /**
     * Redraws from the fields the running service writes. Empty values keep what is shown.
     */
    private void updateUi() {
        try {
            // Each tick reopens the command gate. Commands call cancelHandlers right after closing
            // it, so it stays closed until playSong or parseVolume restarts this loop.
            ready = true;
            String artist = AppState.artist;
            String album = AppState.album;
            boolean ended = AppState.stopped;
            // An empty songName means none is known yet, and the shown title is kept.
            if (!AppState.songName.equals("") && !songText.getText().toString().equals(AppState.songName)) {
                songText.setText(AppState.songName);
                // The player bar of LocalListActivity shows playTitle.
                AppState.playTitle = AppState.songName;
            }
            if (artist != null && !artistText.getText().toString().equals(artist)) {
                artistText.setText(artist);
            }
            if (album != null && !albumText.getText().toString().equals(album)) {
                albumText.setText(album);
            }
            // Compared before setting so the marquee is not restarted every second.
            if (!nextText.getText().toString().equals(AppState.nextSongName)) {
                nextText.setText(AppState.nextSongName);
            }
            // Runs on every tick. Once playSong clears albumArt, the default track image comes
            // back.
            if (AppState.albumArt != null) {
                trackImage.setImageBitmap(AppState.albumArt);
            } else {
                trackImage.setImageResource(R.drawable.img_track);
            }
            if (!AppState.elapsedText.equals("")) {
                playTimeText.setText(AppState.elapsedText);
            }
            if (!AppState.durationText.equals("")) {
                durationText.setText(AppState.durationText);
            }
            // AppState.stopped selects the stop text; anything else shows playing.
            statusText.setText(ended ? R.string.stop : R.string.playing);
            // Fires the seek bar listener, which only rebuilds volumeUrl and the icons.
            volumeSeekBar.setProgress(AppState.volume);
            // mute 1 shows only the mute icon; every other value shows only the volume icon.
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
     * Works out the song that follows the current one the way the services' playNext does, so
     * they find pendingIndex ready at the track end.
     */
    private void setNext() {
        try {
            // With an empty playlist, shuffle's nextInt(0) throws and getJSONObject(0) throws
            // otherwise. The catch then leaves pendingIndex and nextSongName as they were.
            int total = AppState.playlist.length();
            int next = 0;
            // Shuffle draws up to ten random indexes and stops at the first that differs from the
            // current one. With one song every draw is 0, so the same song follows.
            if (AppState.playMode == 3) {
                Random random = new Random();
                for (int i = 0; i < 10; i++) {
                    next = random.nextInt(total);
                    if (next != AppState.currentIndex) {
                        break;
                    }
                }
            } else if (AppState.currentIndex < total - 1) {
                next = AppState.currentIndex + 1;
            }
            AppState.pendingIndex = next;
            AppState.nextSongName = AppState.playlist.getJSONObject(next).getString("song");
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves playlist entry index in the media store (as LocalService.MediaInfoThread does) and
     * starts playback: LocalJobService as job 3388005 or LocalService, with the same extras.
     */
    private void playSong(int index) {
        try {
            // An out-of-range index throws here and skips the whole start. The finally block still
            // hides the loading view and restarts polling.
            JSONObject song = AppState.playlist.getJSONObject(index);
            // currentIndex is set before setNext runs below, because setNext reads it.
            AppState.currentIndex = index;
            AppState.songId = song.getString("id");
            AppState.songName = song.getString("song");
            String path = null;
            String mimeType = "";
            String size = "";
            int duration = 0;
            String[] projection = {MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.SIZE};
            // A single-row lookup by _ID. If no row matches, path stays null, mimeType and size
            // stay empty and duration stays 0, while artist and album keep the previous song's
            // values.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Audio.Media._ID + "=?", new String[]{AppState.songId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    AppState.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                    AppState.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                    size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                }
                cursor.close();
            }
            // Cleared first so a song without art does not keep the previous cover. If the art
            // cannot be opened, it stays null and updateUi shows img_track.
            AppState.albumArt = null;
            try {
                Uri artUri = Uri.parse("content://media/external/audio/media/" + AppState.songId + "/albumart");
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(artUri, "r");
                if (descriptor != null) {
                    AppState.albumArt = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
                    descriptor.close();
                }
            } catch (Exception ignored) {
            }
            // Both times show the placeholder until the service writes real values. updateUi
            // ignores empty values but not this one.
            AppState.elapsedText = AppState.durationText = getString(R.string.hint_time);
            // Both flags are cleared so the status reads playing and LocalListActivity's loop does
            // not act on a stop requested earlier.
            AppState.stopped = false;
            AppState.stopRequested = false;
            setNext();
            if (useJob()) {
                // Both branches send the same six values under the same keys, including
                // "mine_type" as spelled.
                PersistableBundle extras = new PersistableBundle();
                extras.putString("option", "play");
                extras.putString("path", path);
                extras.putString("file_name", AppState.songName);
                extras.putString("mine_type", mimeType);
                extras.putString("size", size);
                extras.putInt("duration", duration);
                // Job id 3388005 is the one changeSong cancels. Scheduling again under the same id
                // replaces a pending job.
                new ScheduledJobHelper(activity, LocalJobService.class, extras, 3388005);
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, LocalService.class);
                intent.putExtra("option", "play");
                intent.putExtra("path", path);
                intent.putExtra("file_name", AppState.songName);
                intent.putExtra("mine_type", mimeType);
                intent.putExtra("size", size);
                intent.putExtra("duration", duration);
                // From API 26 a service started outside the foreground must be started with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
            // Read by LocalListFragment (stop before a new song) and by LocalListActivity's
            // player bar, which reopens this screen with folder, "All", local id and title.
            AppState.serviceRunning = "Y";
            AppState.playerFlag = "Y";
            AppState.playerVisibleFlag = "Y";
            AppState.sourceCode = folder;
            AppState.secondarySourceCode = AppState.songId;
            AppState.playTitle = AppState.songName;
        } catch (Exception ignored) {
        } finally {
            // Runs whether or not the start succeeded, so the screen never stays on the loading
            // view. The first redraw 500 ms later reopens ready.
            loadingLayout.setVisibility(View.GONE);
            startStatusPolling();
        }
    }

    /**
     * Previous / next: stops the running playback as LocalListFragment does before a new song,
     * then plays index one second later.
     */
    private void changeSong(int index) {
        // Ignores taps while a command is in flight; otherwise closes the gate itself.
        if (!ready) {
            return;
        }
        ready = false;
        // Stops the redraw loop so no tick reopens ready during the one-second wait.
        cancelHandlers();
        loadingLayout.setVisibility(View.VISIBLE);
        if (useJob()) {
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(3388005);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, LocalService.class);
            intent.putExtra("option", "stop");
            startService(intent);
        }
        // With grouped devices present, MultiRoomService is told to stop as well.
        if (AppState.multiRoomIps.size() > 0) {
            Intent intent = new Intent();
            intent.setClass(activity, MultiRoomService.class);
            intent.putExtra("option", "stop");
            startService(intent);
        }
        pollHandler = new Handler();
        // playSong runs one second after the stop requests. Its finally block is what restores
        // polling and the ready gate.
        pollHandler.postDelayed(() -> playSong(index), 1000);
    }

    /**
     * Cycles AppState.playMode 0..3 (read by the services at each track end) and redraws the icon.
     */
    private void showPlayMode() {
        // Values outside 1 to 3, including 0, show the default icon.
        switch (AppState.playMode) {
            case 1:
                playModeButton.setImageResource(R.drawable.ic_pm_all);
                break;
            case 2:
                playModeButton.setImageResource(R.drawable.ic_pm_one);
                break;
            case 3:
                playModeButton.setImageResource(R.drawable.ic_pm_shuffle);
                break;
            default:
                playModeButton.setImageResource(R.drawable.ic_pm_default);
        }
    }

    /**
     * Stop is handed to LocalListActivity: with stopRequested set and its player bar flags "Y",
     * its status loop runs stopPlayback, i.e. StopTask and StopFinisher.
     */
    private void stopPlayback() {
        // Does not cancel the job here. stopRequested and the flags below leave the stop to
        // LocalListActivity, and goBack cancels this screen's handlers.
        if (ready) {
            ready = false;
            AppState.stopRequested = true;
            AppState.serviceRunning = "N";
            AppState.playerFlag = "Y";
            AppState.playerVisibleFlag = "Y";
            goBack();
        }
    }

    /**
     * Back to the folder's song list. LocalListActivity exits to launch without extras.
     */
    private void goBack() {
        try {
            cancelHandlers();
            // Set before finish so onStop records a deliberate exit rather than backgrounding.
            leaving = true;
            Intent intent = new Intent();
            intent.setClass(activity, LocalListActivity.class);
            // LocalListActivity gets the same folder and folder id this screen was opened with,
            // and the local-file title as its path.
            intent.putExtra("path", getString(R.string.local_file));
            intent.putExtra("folder", folder);
            intent.putExtra("folder_id", folderId);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends volumeUrl once the previous request is done, then reads vol and mute from the reply.
     */
    private void sendVolume() {
        try {
            // Stops the redraw loop so updateUi's setProgress does not pull the bar away from the
            // value being sent.
            cancelHandlers();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    // Checked every 500 ms. The request goes out only when requestDone is true,
                    // and the reply is read when a later 500 ms check finds it true again.
                    if (AppState.requestDone) {
                        // The DDD host in volumeUrl is replaced with AppState.deviceIp.
                        new HttpFetcher(volumeUrl.replace("DDD", AppState.deviceIp), 5000);
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    parseVolume();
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
            // On failure the gate reopens but polling is not restarted here.
            ready = true;
        }
    }

    private void parseVolume() {
        try {
            // A reply containing INVALID_CMD is not parsed and not forwarded. The finally block
            // still reopens the gate.
            if (!AppState.responseText.contains("INVALID_CMD")) {
                String tag = null;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(AppState.responseText));
                // tag holds the most recent start tag and is cleared at each end tag, so only text
                // directly inside vol or mute is read. Example: "<vol>12</vol><mute>0</mute>" sets
                // volume 12 and mute 0. Text that is not a number throws, and the catch skips the
                // rest.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (event == XmlPullParser.END_TAG) {
                        tag = null;
                    } else if (event == XmlPullParser.TEXT && tag != null) {
                        if (tag.equals("vol")) {
                            AppState.volume = Integer.parseInt(parser.getText());
                        } else if (tag.equals("mute")) {
                            AppState.mute = Integer.parseInt(parser.getText());
                        }
                    }
                }
                // Multi-room clients get the same volume.
                if (AppState.multiRoomIps.size() > 0) {
                    // Passes volumeUrl with its DDD host left unreplaced.
                    new DeviceCommand("vol", volumeUrl);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Always reopens the gate and the redraw loop, even when parsing failed.
            ready = true;
            startStatusPolling();
        }
    }

    /**
     * Runs from onCreate and after each configuration change. Views are replaced, but running
     * handlers keep going and simply draw into the new views.
     */
    private void bindViews() {
        try {
            loadingLayout = findViewById(R.id.ll_load);
            // Hidden on every bind, even while a delayed playSong is still pending.
            loadingLayout.setVisibility(View.GONE);
            trackImage = findViewById(R.id.iv_track);
            songText = findViewById(R.id.mt_song);
            artistText = findViewById(R.id.mt_artist);
            albumText = findViewById(R.id.mt_album);
            nextText = findViewById(R.id.mt_next);
            statusText = findViewById(R.id.tv_stu);
            playTimeText = findViewById(R.id.tv_time_play);
            durationText = findViewById(R.id.tv_duration);
            playModeButton = findViewById(R.id.ib_play_mode);
            volumeButton = findViewById(R.id.ib_volume);
            muteButton = findViewById(R.id.ib_mute);
            volumeSeekBar = findViewById(R.id.sb);
            songText.setSelected(true);
            playTimeText.setText(R.string.hint_time);
            durationText.setText(R.string.hint_time);
            findViewById(R.id.iv_prev).setOnClickListener(v -> {
                // Steps back with wraparound. Example: 5 songs with current 0 gives (0 - 1 + 5) %
                // 5 = 4. An empty list gives 0, which playSong then fails on.
                int total = AppState.playlist.length();
                changeSong(total > 0 ? (AppState.currentIndex - 1 + total) % total : 0);
            });
            // Next plays pendingIndex, so it follows whatever setNext chose for the current mode,
            // shuffle included.
            findViewById(R.id.iv_next).setOnClickListener(v -> changeSong(AppState.pendingIndex));
            findViewById(R.id.iv_stop).setOnClickListener(v -> stopPlayback());
            showPlayMode();
            playModeButton.setOnClickListener(v -> {
                // Cycles 0, 1, 2, 3 and back to 0. setNext then recomputes pendingIndex and the
                // next song's name for the new mode.
                AppState.playMode = AppState.playMode >= 3 ? 0 : AppState.playMode + 1;
                showPlayMode();
                setNext();
            });
            // The mute icon shows while muted; tapping it sends mute=0, the volume icon mute=1.
            muteButton.setOnClickListener(v -> {
                if (ready) {
                    ready = false;
                    volumeUrl = "http://DDD/setvol?vol=" + AppState.volume + "&mute=0";
                    sendVolume();
                }
            });
            volumeButton.setOnClickListener(v -> {
                if (ready) {
                    ready = false;
                    volumeUrl = "http://DDD/setvol?vol=" + AppState.volume + "&mute=1";
                    sendVolume();
                }
            });
            // The max is set before the progress because SeekBar clamps progress to its current
            // max, which defaults to 100.
            volumeSeekBar.setMax(AppState.maxVol);
            volumeSeekBar.setProgress(AppState.volume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires for every progress change, including updateUi's. Example: 12 gives
                    // "vol=12&mute=0" and 0 gives "vol=0&mute=1".
                    volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + (progress == 0 ? 1 : 0);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the redraw loop during the drag so the thumb is not reset each second.
                    cancelHandlers();
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // If a command is in flight, the dragged value is not sent, and the next tick
                    // resets the bar to AppState.volume.
                    if (ready) {
                        ready = false;
                        sendVolume();
                    } else {
                        startStatusPolling();
                    }
                }
            });
            Toolbar toolbar = findViewById(R.id.tb);
            toolbar.setTitle(R.string.local_file);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // Draws once right away, before the loop's first tick.
            updateUi();
        } catch (Exception ignored) {
        }
    }

    /**
     * An "exit" option (the services' notification quit action) quits like LocalListActivity.
     */
    private boolean handleExit(Intent intent) {
        // Returns true when it started the exit, so onCreate stops early. onNewIntent ignores the
        // result.
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getString("option", "").equals("exit")) {
            AppState.powerState = "N";
            leaving = true;
            cancelHandlers();
            new AppExitHelper(activity);
            return true;
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap; only the close icon or yes
     * dismisses it.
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
            // Shows the loading view while AppExitHelper closes the app.
            loadingLayout.setVisibility(View.VISIBLE);
            AppState.powerState = "N";
            leaving = true;
            cancelHandlers();
            new AppExitHelper(activity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(customView);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Android calls this only for changes the activity handles itself. It picks the layout by the
     * new orientation and rebinds views without restarting playback.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(activity);
        setContentView(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.local_landscape : R.layout.local);
        bindViews();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AllApplication.getInstance().addActivity(this);
        activity = this;
        // Opens the gate for the new screen, since the static value may have been left false by an
        // earlier one.
        ready = true;
        // The exit check comes before the permission and extras checks, so a quit action from the
        // notification works even without them.
        if (handleExit(getIntent())) {
            return;
        }
        // Without the needed permissions, the screen hands off to MainActivity.
        if (!new PermissionChecker().hasPermissions(this)) {
            leaving = true;
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        // Without extras there is no song to show, so the app returns to its launch flow.
        if (extras == null) {
            leaving = true;
            AllApplication.getInstance().exitToLaunch(activity);
            return;
        }
        // Reset because the static value can still be true from the previous instance's exit.
        leaving = false;
        folder = extras.getString("folder", "All");
        folderId = extras.getString("folder_id", "All");
        String localId = extras.getString("local_id", "");
        String background = extras.getString("background", "N");
        new ScreenMetrics(activity);
        // Uses the landscape layout when AppState.screenHeight is less than screenWidth.
        if (AppState.screenHeight < AppState.screenWidth) {
            setContentView(R.layout.local_landscape);
        } else {
            setContentView(R.layout.local);
        }
        bindViews();
        if (background.equals("N")) {
            // A song picked in LocalListFragment: its list becomes the play queue.
            try {
                // Shares the same JSONArray object as songList; the list is not copied.
                AppState.playlist = AppState.songList;
                int index = 0;
                // Finds the picked id in the list. If it is missing, playback starts at index 0.
                for (int i = 0; i < AppState.playlist.length(); i++) {
                    if (AppState.playlist.getJSONObject(i).getString("id").equals(localId)) {
                        index = i;
                        break;
                    }
                }
                // Closes the gate and shows the loading view until playSong's polling reopens it
                // 100 ms later.
                ready = false;
                loadingLayout.setVisibility(View.VISIBLE);
                final int songIndex = index;
                pollHandler = new Handler();
                pollHandler.postDelayed(() -> playSong(songIndex), 100);
            } catch (Exception ignored) {
                // If setting up the queue fails, the screen only shows whatever is already
                // playing.
                startStatusPolling();
            }
        } else {
            // "Y": the song already playing is only shown.
            startStatusPolling();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Closing from the background (onStop without a deliberate navigation) tells AppService to
     * quit, as LocalListActivity does.
     */
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending chain so nothing runs against the destroyed screen.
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
     * Back goes to the song list and leaves playback running. Other keys return false without
     * calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent returns this intent.
        setIntent(intent);
        // Only an exit option is acted on; any other new intent neither restarts nor changes
        // playback.
        handleExit(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            goBack();
            return true;
        } else if (itemId == R.id.action_home) {
            // As in LocalListActivity, home stops playback first; the stop runs there.
            stopPlayback();
            return true;
        } else if (itemId == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onStop() {
        super.onStop();
        // Every deliberate exit sets leaving before finishing, so true here means the user left
        // the app some other way, and onDestroy then tells AppService to quit.
        AppState.backgrounded = !leaving;
    }
}

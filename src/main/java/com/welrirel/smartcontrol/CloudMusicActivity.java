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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Most flags and strings are static, so they outlive a single instance of this activity; they are
 * reset explicitly in onCreate, onStart, playSong and the track-change paths rather than by
 * construction.
 */
public class CloudMusicActivity extends AppCompatActivity {
    /**
     * source holds the intent's "from" extra, and the value "BPM" sends playSong to the
     * back_play_airable endpoint and keeps parseNavigation and parsePlayState from starting
     * playback. selectedUrl is the stream picked in the quality dialog, lastRateAction is the
     * action string from the last successful rating reply, backJson is the device's reply to the
     * last back request, and responseJson is the body the latest fetchInBackground thread read.
     */
    private static String source, serviceName, volumeCommand, responseJson, rating, ratePositiveUrl, rateNeutralUrl, rateNegativeUrl, selectedUrl, backJson, lastRateAction;
    /**
     * ready is cleared before a request starts and set again when its chain ends, and most click
     * handlers do nothing while it is false. qualityShown, rateChecked and infoMenuShown make
     * refreshUi set up the quality button, the rating row and the options menu once per track.
     * errorRetried and retried each allow one repeat, after an error reply and after an empty
     * token.
     */
    private static boolean exiting, ready, skipping, infoEnabled, rateChecked, qualityShown, infoMenuShown, retried, ratePending, errorRetried;
    /**
     * defaultBitmap is the placeholder cover shown while a track changes. lastCoverBitmap is the
     * cover refreshUi drew last, compared by reference so the blur runs only when loadCover
     * publishes a new bitmap.
     */
    private static Bitmap defaultBitmap, lastCoverBitmap;
    /**
     * active is true from onCreate until goBack, goHome or openCloudHome starts leaving. Refresh
     * ticks, parseQueue, ResponseHandler and the next/prev path of navigateTo all check it, so
     * they stop once the screen is closing.
     */
    static boolean active;
    private TextView statusText, timePlayedText, durationText, formatView, nextLabel;
    private FloatingActionButton recordButton;
    /**
     * loadLayout is the loading overlay, shown while a request chain runs and hidden when it ends.
     */
    private LinearLayout blurLayout, loadLayout, rateLayout, nextLayout;
    private MarqueeText playingText, artistText, albumText, nextText;
    private ImageView trackImage, thumbDownButton, thumbUpButton, moreButton, prevButton, playButton, pauseButton, nextButton;
    private ImageButton volumeButton, muteButton;
    private SeekBar volumeSeekBar;
    /**
     * activity is this instance, set in onCreate; the dialogs and helper objects take it as their
     * context.
     */
    private Activity activity;
    /**
     * dialog holds whichever skip-limit, quit or info dialog was opened last, so its button
     * listeners can dismiss it.
     */
    private Dialog dialog;
    /**
     * recordState counts the blink ticks of the record button; songIndex is the song number passed
     * to the last playSong, reused when the quality changes and after a skip reply.
     */
    private int recordState, songIndex;
    /**
     * requestHandler holds the current polling chain. Each step of a chain creates a new one and
     * stores it here, and the reposting runnables look the field up by name, so cancelTimers only
     * has to clear the latest one.
     */
    Handler requestHandler;
    /**
     * timerHandler drives the refreshUi loop started by scheduleUpdate; recordHandler drives the
     * record-button loop started by startRecordTimer.
     */
    private Handler timerHandler, recordHandler;
    /**
     * Receives the messages that fetchInBackground's worker thread posts and handles them on the
     * main thread through ResponseHandler.
     */
    private Handler messageHandler = new ResponseHandler(this);

    /**
     * Downloads the cover on a new thread and publishes it to AppState.coverBitmap, where the next
     * refreshUi tick picks it up. No view is touched here, which is why this work can run off the
     * main thread. Any failure is swallowed and leaves the cover unset, so the placeholder stays.
     */
    private void loadCover(String url) {
        Thread thread = new Thread(() -> {
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // the device's credentials go only to the device itself
                if (imageUrl.getHost().equalsIgnoreCase(AppState.deviceIp)) {
                    conn.setRequestProperty("Authorization", AppState.authHeader);
                }
                conn.setDoInput(true);
                Bitmap bm;
                // Connecting and reading sit in an inner try so the connection is disconnected in
                // the finally block even when decoding throws.
                try {
                    conn.connect();
                    try (InputStream input = conn.getInputStream()) {
                        // decodeStream returns null when the bytes are not an image, and the null
                        // check below then skips the scaling and leaves the cover unset.
                        bm = BitmapFactory.decodeStream(input);
                    }
                }
                finally {
                    conn.disconnect();
                }
                if (bm != null) {
                    // The bundled placeholder's dimensions set the target size, so a loaded cover
                    // fills the same space the placeholder did.
                    Bitmap defaultBm = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                    int w = defaultBm.getWidth();
                    int h = defaultBm.getHeight();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    // A square cover keeps the placeholder width, and any other shape gets a 4:3
                    // width from it. With a 300-pixel-wide placeholder, w / 3 * 4 gives 400; the
                    // division is on integers, so a 301-pixel width also gives 100 * 4 = 400.
                    int o = bm.getWidth() != bm.getHeight() ? w / 3 * 4 : w;
                    // The height always comes from the placeholder, so a non-square cover is
                    // scaled to that height whatever its own aspect ratio is.
                    bm = Bitmap.createScaledBitmap(bm, o, h, true);
                    if (bm != null) {
                        // Assigning a new bitmap to the shared field is the handoff to refreshUi,
                        // whose reference check against lastCoverBitmap sees a new cover and
                        // redraws the image and its blurred background.
                        AppState.coverBitmap = bm;
                    }
                }
            } catch (Exception ignored) {}
        });
        thread.start();
    }

    /**
     * Handles the reply to a "change" list request: it reads the first entry, records the
     * pagination links and metadata in AppState, and plays the entry's first stream. When that
     * stream has no URL, it requests the same list URL again. A reply without "content", or any
     * parse error, sets ready and restarts the refresh loop after one second.
     */
    private void handlePlayResponse(String url, String result) {
        try {
            // The refresh loop, the current poll and the playback job are stopped first, so no
            // tick from the earlier track runs while the new one loads.
            cancelTimers();
            stopMusicService();
            loadLayout.setVisibility(View.VISIBLE);
            JSONObject json = new JSONObject(result);
            if (json.has("content")) {
                String content = json.getString("content");
                JSONObject jo = new JSONObject(content);
                // A "pagination" object marks the list as paged: the prev and next URLs come
                // straight from it, the names are cleared, and hasPagination makes the prev/next
                // buttons request list pages instead of stepping through navigateTo.
                if (jo.has("pagination")) {
                    String p = jo.getString("pagination");
                    JSONObject pg = new JSONObject(p);
                    AppState.hasPagination = true;
                    AppState.prevUrl = pg.getString("prev");
                    AppState.nextUrl = pg.getString("next");
                    AppState.nextName = "";
                    AppState.prevName = "";
                }
                if (jo.has("entries")) {
                    String entries = jo.getString("entries");
                    // entries may be one object or an array; when parsing as an object fails, the
                    // first element of the array is used, and an empty array throws into the outer
                    // catch.
                    try {
                        jo = new JSONObject(entries);
                    }
                    catch (Exception e) {
                        JSONArray entryArray = new JSONArray(entries);
                        jo = entryArray.getJSONObject(0);
                    }
                }
                String title = jo.getString("title");
                String images = jo.getString("images");
                String artist = jo.getString("artist");
                String album = jo.getString("album");
                String image = "";
                // images may be the literal "null". Otherwise the second image's url is preferred
                // and the first is used when there is only one image or the second has no url; for
                // two images with urls, the second one is shown.
                if (!images.equals("") && !images.equals("null")) {
                    JSONArray imageArray = new JSONArray(images);
                    if (imageArray.length() > 1) {
                        image = imageArray.getJSONObject(1).optString("url");
                    }
                    if (image.equals("")) {
                        image = imageArray.getJSONObject(0).optString("url");
                    }
                    AppState.artworkUrl = image;
                }
                String artistName = "";
                // artist and album are nested objects whose "title" is the display name; an empty
                // string leaves the value already in AppState.
                if (!artist.equals("")) {
                    JSONObject jsonArtist = new JSONObject(artist);
                    artistName = jsonArtist.getString("title");
                    AppState.artistName = artistName;
                }
                String albumName = "";
                if (!album.equals("")) {
                    JSONObject jsonAlb = new JSONObject(album);
                    albumName = jsonAlb.getString("title");
                    AppState.albumName = albumName;
                }
                String streams = jo.getString("streams");
                JSONArray streamArray = new JSONArray(streams);
                // Only the first stream is used, and its title becomes the format label.
                String quality = streamArray.getJSONObject(0).optString("title");
                AppState.formatName = quality;
                String streamUrl = streamArray.getJSONObject(0).optString("url");
                // With a stream URL the track plays as song 0. Without one, the same list URL is
                // requested again as a "change", which comes back into this method once the device
                // answers.
                if (!streamUrl.equals("")) {
                    refreshUi();
                    playSong(title, streamUrl, 0);
                }
                else {
                    requestStream("change", url);
                }
            }
            else {
                ready = true;
                scheduleUpdate(1000);
            }
        }
        catch (Exception e) {
            ready = true;
            scheduleUpdate(1000);
        }
    }

    /**
     * Lists each stream as a radio button and, on OK, plays the chosen one through
     * navigateTo("quality"). The more button clears ready before opening this, and each way out of
     * the dialog (close, OK, a listener failure or a build failure) sets it again.
     */
    private void showQualityDialog(JSONArray qualities) {
        Dialog qualDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        try {
            View view = View.inflate(activity, R.layout.choice, null);
            TextView title = view.findViewById(R.id.tv_title);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView close = view.findViewById(R.id.iv_close);
            RadioGroup rgGroup = view.findViewById(R.id.rg);
            title.setText(R.string.quality);
            close.setOnClickListener(v -> {
                try {
                    ready = true;
                    qualDialog.dismiss();
                }
                catch (Exception e) {
                }
            });
            int len = qualities.length();
            int checkIndex = 0;
            // Each row is two and a half title lines high, e.g. 50 pixels for a 20-pixel line
            // height, truncated to an int.
            int h = (int) (title.getLineHeight() * 2.5);
            if (len > 0) {
                // A malformed entry ends the list at that point instead of being skipped, so the
                // streams after it are not offered.
                childLoop:
                for (int i = 0; i < len; i++) {
                    try {
                        JSONObject info = qualities.getJSONObject(i);
                        String desc = info.optString("title");
                        String url = info.optString("url");
                        RadioButton button = new RadioButton(activity);
                        button.setText(desc);
                        button.setTextSize(16);
                        // Each button's id is its index, which is how the change listener maps a
                        // checked id back to an entry of qualities.
                        button.setId(i);
                        button.setHeight(h);
                        // The row whose url equals the playing stream starts checked; with no
                        // match the first row is checked.
                        if (url.equals(AppState.currentUrl)) {
                            checkIndex = i;
                        }
                        rgGroup.addView(button);
                    }
                    catch (Exception e) {
                        break childLoop;
                    }
                }
            }
            // With no rows added, getChildAt returns null and the call throws, which the outer
            // catch turns into ready = true and a dismissed dialog.
            rgGroup.check(rgGroup.getChildAt(checkIndex).getId());
            rgGroup.setOnCheckedChangeListener((radioGroup, i) -> {
                try {
                    // The listener gets the checked id, which equals the child index because ids
                    // were set to indices. selectedUrl changes only here, so pressing OK without
                    // changing the selection keeps the stream that playSong stored.
                    int id = rgGroup.getChildAt(i).getId();
                    if (id < len) {
                        JSONObject qual = qualities.getJSONObject(id);
                        selectedUrl = qual.optString("url");
                    }
                }
                catch (Exception e) {
                    ready = true;
                    qualDialog.dismiss();
                }
            });
            qualDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            qualDialog.setContentView(view);
            ok.setOnClickListener(v -> {
                ready = true;
                try {
                    // Nothing is reloaded when the choice equals the playing stream; otherwise the
                    // loading text is shown and navigateTo("quality") replays the same title and
                    // song number with selectedUrl.
                    if (!selectedUrl.equals(AppState.currentUrl)) {
                        statusText.setText(AppState.loadingText);
                        timePlayedText.setText(R.string.hint_time);
                        navigateTo("quality", "");
                    }
                }
                catch (Exception e) {}
                finally {
                    qualDialog.dismiss();
                }
            });
            // The dialog is not cancelable, so it closes only through close or OK, and both set
            // ready.
            qualDialog.setCancelable(false);
            qualDialog.show();
        }
        catch (Exception e) {
            ready = true;
            qualDialog.dismiss();
        }
    }

    /**
     * Asks the device to load a list URL and, once the reply is in, dispatches by op: "change"
     * goes to handlePlayResponse, "page" to parseQueue, and "skip" stores the reply and plays the
     * current track again. For "change" it first resets the per-track fields and views, so the
     * previous track's details and cover disappear while the new one loads.
     */
    private void requestStream(final String op, final String url) {
        try {
            if (op.equals("change")) {
                loadLayout.setVisibility(View.VISIBLE);
                AppState.loading = true;
                AppState.timePlayed = "--:--:--";
                AppState.duration = "--:--:--";
                AppState.albumName = "- - -";
                AppState.artistName = "- - -";
                AppState.formatName = "- - -";
                AppState.pauseUrl = null;
                AppState.startUrl = null;
                lastRateAction = "";
                AppState.pendingUrl = "";
                AppState.streamsArray = null;
                AppState.actionsArray = null;
                AppState.description = null;
                AppState.coverBitmap = null;
                qualityShown = false;
                rateChecked = false;
                source = "";
                statusText.setText(R.string.pls_wait);
                trackImage.setImageBitmap(defaultBitmap);
                trackImage.setBackgroundResource(0);
                blurLayout.setBackgroundResource(R.drawable.gradient);
                refreshUi();
            }
            // The list URL is appended after url= exactly as passed, without encoding.
            String mydomain = "http://" + AppState.deviceIp + "/list_airable?url=" + url;
            new HttpFetcher(mydomain, 120000);
            // Poll until the device has answered, then handle the response for this operation
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Until AppState.requestDone is set, the runnable reposts itself every 200 ms
                    // through the current requestHandler, so cancelTimers ends the wait.
                    if (AppState.requestDone) {
                        switch (op) {
                            case "change":
                                handlePlayResponse(url, AppState.responseText);
                                break;
                            case "page":
                                parseQueue(op);
                                break;
                            // A "skip" reply replaces AppState.responseObject, the availability
                            // record that playSong reads. If it does not parse, the previous
                            // object stays, and in both cases skipping is cleared and the track is
                            // played again with the stored title, URL and song index.
                            case "skip":
                                try {
                                    AppState.responseObject = new JSONObject(AppState.responseText);
                                }
                                catch (Exception e) {
                                }
                                finally {
                                    skipping = false;
                                    playSong(AppState.trackTitle, AppState.streamUrl, songIndex);
                                }
                                break;
                        }
                    }
                    else {
                        requestHandler.postDelayed(this, 200);
                    }
                }
            }, 1000);
        }
        catch (Exception e) {
            // Any failure before the poll is posted sets ready and hides the overlay so the screen
            // does not stay blocked.
            ready = true;
            loadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the refreshUi loop after ms milliseconds and repeats it every second, replacing any
     * earlier loop; polling is set and loading cleared first. A tick that finds active false does
     * not repost, and when polling is false after refreshUi the repost is removed again. refreshUi
     * calls cancelTimers for a pending notice, which ends the loop that way.
     */
    final void scheduleUpdate(int ms) {
        try {
            AppState.polling = true;
            // Clearing loading means the next refreshUi hides the overlay unless ratePending is
            // set.
            AppState.loading = false;
            if (timerHandler != null) {
                // The previous loop's pending ticks are removed before the new Handler is created,
                // so two loops never tick at the same time.
                timerHandler.removeCallbacksAndMessages(null);
            }
            timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        refreshUi();
                        timerHandler.postDelayed(this, 1000);
                        if (!AppState.polling) {
                            timerHandler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            }, ms);
        }
        catch (Exception e) {}
    }

    /**
     * Once the current request has finished, asks the device for the previous and next song, then
     * hands the reply to parseNavigation. The second poll waits for a non-empty reply as well as
     * requestDone, so an empty reply keeps it polling every 200 ms.
     */
    private void waitForPlayUrl() {
        try {
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String mydomain = "http://" + AppState.deviceIp + "/AirableGetPrevNextSong";
                        new HttpFetcher(mydomain, 60000);
                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone && !AppState.responseText.equals("")) {
                                    parseNavigation();
                                }
                                else {
                                    requestHandler.postDelayed(this, 200);
                                }
                            }
                        }, 1000);
                    }
                    else {
                        requestHandler.postDelayed(this, 200);
                    }
                }
            }, 200);
        }
        catch (Exception e) {}
    }

    /**
     * Fetches a fresh auth token and then repeats the request through fetchInBackground. If the
     * token comes back empty, the whole method runs once more, guarded by the static retried flag,
     * and after that the request is repeated anyway. ready is set only when a token arrived.
     */
    private void retryRequest(final String op, final String url) {
        // AppState.requestDone is cleared first so that the poll below waits for the token fetch started
        // on the next line.
        AppState.requestDone = false;
        AppState.authToken = "";
        new AuthTokenFetcher();
        requestHandler = new Handler();
        // The poll starts after 500 ms and repeats every 200 ms; a nested retry clears requestDone
        // and authToken again before it polls.
        requestHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    if (!AppState.authToken.equals("")) {
                        ready = true;
                    }
                    else if (!retried) {
                        retried = true;
                        retryRequest(op, url);
                        return;
                    }
                    fetchInBackground(op, url);
                }
                else {
                    requestHandler.postDelayed(this, 200);
                }
            }
        }, 500);
    }

    /**
     * Sends an action URL to the device by posting an AirablePlayTask built from this activity,
     * url and op after 100 ms, with the refresh loop and the previous poll cancelled first. "rate"
     * shows the overlay and disables both thumbs until handleResponse enables them again; "start"
     * and "pause" hide the overlay; every other op shows it.
     */
    private void controlPlayback(final String op, final String url) {
        try {
            switch (op) {
                case "rate":
                    loadLayout.setVisibility(View.VISIBLE);
                    thumbUpButton.setEnabled(false);
                    thumbDownButton.setEnabled(false);
                    break;
                case "start":
                case "pause":
                    loadLayout.setVisibility(View.GONE);
                    break;
                default:
                    loadLayout.setVisibility(View.VISIBLE);
                    break;
            }
            cancelTimers();
            requestHandler = new Handler();
            requestHandler.postDelayed(new AirablePlayTask(this, url, op), 100);
        }
        catch (Exception e) {
            ready = true;
            loadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a track on the device: it resets the per-track fields of AppState, records title, URL
     * and song number, sends the play request and waits for the reply before parsePlayState. Any
     * exception sets recordingFlag to "N" and leaves through goBack.
     */
    private void playSong(final String title, final String url, final int songNo) {
        try {
            cancelTimers();
            // The prev and next buttons are refreshed from the navigation values already in
            // AppState before the play request is sent.
            updateNavButtons();
            loadLayout.setVisibility(View.VISIBLE);
            qualityShown = false;
            infoMenuShown = false;
            rateChecked = false;
            skipping = false;
            ready = false;
            AppState.trackTitle = title;
            AppState.streamUrl = url;
            songIndex = songNo;
            AppState.recordingFlag = "Y";
            AppState.pendingFlag = false;
            AppState.loading = true;
            // State "1" and the connecting message are what the next refreshUi shows for the new
            // track.
            AppState.stateCode = "1";
            AppState.statusMessage = getString(R.string.connecting);
            AppState.timePlayed = "--:--:--";
            AppState.duration = "--:--:--";
            AppState.pauseUrl = null;
            AppState.startUrl = null;
            AppState.pendingUrl = "";
            AppState.streamsArray = null;
            AppState.actionsArray = null;
            AppState.description = null;
            AppState.coverBitmap = null;
            // currentUrl and selectedUrl both start as the played URL; the quality dialog checks
            // the row matching currentUrl and reloads only when selectedUrl differs from it.
            AppState.currentUrl = url;
            selectedUrl = url;
            // Deezer with pagination reports per-track availability in responseObject. "available"
            // equal to 0 sets pendingNotice "skip", which makes refreshUi show the skip-limit dialog.
            // Any other number makes this call hand off to requestStream("skip").
            if (AppState.hasPagination && AppState.responseObject != null && AppState.serviceId.equals("deezer")) {
                // A missing or null "available" leaves skipping false and the track plays
                // normally; a value that is not a number throws into the catch below.
                if (!AppState.responseObject.isNull("available")) {
                    String avail = AppState.responseObject.getString("available");
                    AppState.deezerUrl = AppState.responseObject.getString("url");
                    int avail0 = Integer.parseInt(avail);
                    if (avail0 == 0) {
                        AppState.pendingNotice = "skip";
                    }
                    else {
                        skipping = true;
                    }
                }
            }
            if (skipping) {
                requestStream("skip", AppState.deezerUrl);
            }
            else {
                String mydomain;
                // For "BPM" the device resumes through back_play_airable with no title or URL, and
                // state "3" with the playing message is shown at once.
                if (source.equals("BPM")) {
                    mydomain = "http://" + AppState.deviceIp + "/back_play_airable";
                    AppState.stateCode = "3";
                    AppState.statusMessage = getString(R.string.playing);
                }
                else {
                    // The title is URL-encoded as UTF-8 and kept within 64 encoded bytes.
                    String encodedTitle = URLEncoder.encode(title, "UTF-8");
                    byte[] titleBytes = encodedTitle.getBytes();
                    int extra = 1;
                    // Shorten the title until its encoded form fits in 64 bytes
                    if (titleBytes.length > 64) {
                        // Each pass cuts one more character from the end of the original title and
                        // encodes again. A 70-letter ASCII title encodes to 70 bytes and passes
                        // with extra 1 to 6, ending at 64 characters; a character encoded as %XX
                        // triplets sheds three bytes per UTF-8 byte, so the result can end below
                        // 64.
                        while (titleBytes.length > 64) {
                            encodedTitle = URLEncoder.encode(title.substring(0, title.length() - extra), "UTF-8");
                            titleBytes = encodedTitle.getBytes();
                            extra++;
                        }
                    }
                    // Unlike the title, the stream URL is appended without encoding; song_N
                    // carries the song number.
                    mydomain = "http://" + AppState.deviceIp + "/AirablePlay?name=" + encodedTitle + "&url=" + url + "&song_N=" + songNo;
                }
                refreshUi();
                new HttpFetcher(mydomain, 60000);
                requestHandler = new Handler();
                requestHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The poll waits for a non-empty reply as well as requestDone, so an empty
                        // reply keeps it polling every 200 ms.
                        if (AppState.requestDone && !AppState.responseText.equals("")) {
                            parsePlayState();
                        }
                        else {
                            requestHandler.postDelayed(this, 200);
                        }
                    }
                }, 1000);
            }
        }
        catch (Exception e) {
            AppState.recordingFlag = "N";
            goBack();
        }
    }

    /**
     * Shows the service's skip-limit message with a subscribe button that opens an external page
     * through ACTION_VIEW. Both buttons set ready, and subscribe also sets exiting, so the
     * following onStop does not set shouldQuit while another activity covers this screen.
     */
    private void showSkipLimitDialog() {
        try {
            View view = View.inflate(activity, R.layout.alert, null);
            TextView title = view.findViewById(R.id.tv_alert_title);
            TextView message = view.findViewById(R.id.tv_alert_msg);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView close = view.findViewById(R.id.iv_close);
            title.setText(serviceName);
            message.setText(R.string.skip_limits);
            ok.setText(R.string.subscribe);
            dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            close.setOnClickListener(v -> {
                ready = true;
                dialog.dismiss();
            });
            ok.setOnClickListener(v -> {
                ready = true;
                exiting = true;
                dialog.dismiss();
                Intent myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("http://dzr.fm/airable"));
                startActivity(myIntent);
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        }
        catch (Exception e) {
            // When the dialog cannot be built, the refresh loop restarts after 100 ms.
            scheduleUpdate(100);
        }
    }

    /**
     * Handles the device's reply to the play request. It first starts CloudMusicJobService through
     * ScheduledJobHelper under the job id that stopMusicService cancels, or, for the excluded
     * manufacturer and API level, CloudMusicService with op "start". It then reads the start and
     * pause URLs, rating actions, track id, cover, alternate streams and description into
     * AppState, and chooses the next step: fetch navigation, start playback, or only restart
     * refreshing.
     */
    private void parsePlayState() {
        try {
            // Huawei devices and API 21 use a service instead of a scheduled job
            if (!AppState.manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
                new ScheduledJobHelper(activity, CloudMusicJobService.class, new PersistableBundle(), 3388100);
            }
            else {
                Intent startIntent = new Intent(this, CloudMusicService.class);
                Bundle bundle = new Bundle();
                bundle.putString("op", "start");
                startIntent.putExtras(bundle);
                // From API 26 a service started from here goes through startForegroundService,
                // older versions use startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(startIntent);
                }
                else {
                    startService(startIntent);
                }
            }
            String newCode = AppState.responseText;
            // A reply of "Error" or an empty reply skips parsing and restarts the refresh loop
            // after 500 ms.
            if (!newCode.equals("Error") && !newCode.equals("")) {
                JSONObject json = new JSONObject(newCode);
                if (!json.isNull("events")) {
                    String events = json.getString("events");
                    JSONObject ev = new JSONObject(events);
                    AppState.startUrl = ev.getString("start");
                    AppState.pauseUrl = ev.getString("pause");
                }
                if (!json.isNull("content")) {
                    String content = json.getString("content");
                    JSONObject jsonContent = new JSONObject(content);
                    if (!jsonContent.isNull("actions")) {
                        String actions = jsonContent.getString("actions");
                        // The actions are kept only when they include a positive-rating action,
                        // and a non-null actionsArray is what makes refreshUi build the rating
                        // row.
                        if (actions.contains("rate.positive")) {
                            AppState.actionsArray = new JSONArray(actions);
                        }
                    }
                    if (!jsonContent.isNull("entries")) {
                        String entries = jsonContent.getString("entries");
                        jsonContent = new JSONObject(entries);
                    }
                    String title = jsonContent.getString("title");
                    AppState.trackTitle = title;
                    String idArr = jsonContent.getString("id");
                    JSONArray jsonId = new JSONArray(idArr);
                    // The third element of the id array is the track id that navigateTo looks up
                    // in queueArray to find the current position.
                    AppState.currentId = jsonId.get(2).toString();
                    if (!jsonContent.isNull("images")) {
                        String images = jsonContent.getString("images");
                        JSONArray imageArray = new JSONArray(images);
                        String image = "";
                        // Same image choice as in handlePlayResponse, second image first and the
                        // first as fallback; the cover then loads on its own thread.
                        if (imageArray.length() > 1) {
                            image = imageArray.getJSONObject(1).optString("url");
                        }
                        if (image.equals("")) {
                            image = imageArray.getJSONObject(0).optString("url");
                        }
                        AppState.artworkUrl = image;
                        loadCover(image);
                    }
                    if (!jsonContent.isNull("streams")) {
                        String streams = jsonContent.getString("streams");
                        JSONArray streamArray = new JSONArray(streams);
                        // Only more than one stream counts as a choice; a single stream leaves
                        // streamsArray null, so no quality button appears.
                        if (streamArray.length() > 1) {
                            AppState.streamsArray = streamArray;
                        }
                    }
                    // Descriptions are kept for one service only, and onCreateOptionsMenu shows
                    // the info item under the same service test.
                    if (!jsonContent.isNull("description") && AppState.serviceId.equals("qobuz")) {
                        String desc = jsonContent.getString("description");
                        AppState.description = desc;
                    }
                }
                // Navigation is fetched when there is no account id, or when there is no queue and
                // the list is either unpaged or from the service tested in playSong. Otherwise a
                // non-"BPM" source with a start URL starts playback at once, and anything else
                // only restarts the refresh loop after two seconds.
                if ((AppState.queueArray == null && (!AppState.hasPagination || AppState.serviceId.equals("deezer"))) || AppState.accountId.equals("")) {
                    waitForPlayUrl();
                }
                else if (!source.equals("BPM") && AppState.startUrl != null) {
                    ready = true;
                    controlPlayback("start", AppState.startUrl);
                }
                else {
                    scheduleUpdate(2000);
                }
            }
            else {
                scheduleUpdate(500);
            }
        }
        catch (Exception e) {
            scheduleUpdate(500);
        }
    }

    /**
     * Appends the playable entries of a page reply to AppState.queueArray as flat objects holding
     * id, name, format, stream, image, artist, album and desc, then hands op to navigateTo. A
     * reply that is not JSON, contains INVALID_CMD or fails later parsing leads to openCloudHome.
     */
    private void parseQueue(String op) {
        String content;
        try {
            String newCode = AppState.responseText;
            try {
                // Parsing once up front separates a reply that is not a JSON object; it leads to
                // openCloudHome only while the screen is active.
                new JSONObject(newCode);
            }
            catch (JSONException e) {
                if (active) {
                    openCloudHome();
                }
                return;
            }
            // A screen that has started leaving drops the reply here.
            if (!active) {
                return;
            }
            if (newCode.contains("INVALID_CMD")) {
                openCloudHome();
                return;
            }
            String entries;
            String image;
            JSONArray imageArray, streamArray;
            JSONObject jsonObj = new JSONObject(newCode);
            content = jsonObj.getString("content");
            JSONObject jsonContent = new JSONObject(content);
            if (jsonContent.has("entries")) {
                entries = jsonContent.getString("entries");
            }
            else {
                // Without an "entries" key, the whole reply text is tried as the entry array.
                entries = newCode;
            }
            JSONArray entriesArray = new JSONArray();
            if (!entries.equals("")) {
                entriesArray = new JSONArray(entries);
            }
            int len = entriesArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject entry = entriesArray.getJSONObject(i);
                String id = entry.optString("id", "");
                String name = entry.optString("title", "");
                String format = "";
                String strArtist = entry.optString("artist", "");
                String album = entry.optString("album", "");
                String desc = entry.optString("description", "");
                String streams = entry.optString("streams", "");
                image = entry.optString("images", "");
                if (!strArtist.equals("")) {
                    JSONObject artistObj = new JSONObject(strArtist);
                    strArtist = artistObj.getString("title");
                }
                if (!album.equals("")) {
                    JSONObject albumObj = new JSONObject(album);
                    album = albumObj.getString("title");
                }
                if (!image.equals("")) {
                    imageArray = new JSONArray(image);
                    image = "";
                    if (imageArray.length() > 1) {
                        image = imageArray.getJSONObject(1).optString("url");
                    }
                    if (image.equals("")) {
                        image = imageArray.getJSONObject(0).optString("url");
                    }
                }
                // Entries without streams are not added, so queue positions count only playable
                // entries, and only the first stream's title and url are kept for each.
                if (!streams.equals("")) {
                    streamArray = new JSONArray(streams);
                    format = streamArray.getJSONObject(0).optString("title");
                    String stream = streamArray.getJSONObject(0).optString("url");
                    JSONObject data = new JSONObject();
                    data.put("id", id);
                    data.put("name", name);
                    data.put("format", format);
                    data.put("stream", stream);
                    data.put("image", image);
                    data.put("artist", strArtist);
                    data.put("album", album);
                    data.put("desc", desc);
                    // queueArray is not created here; entries are appended after those already
                    // loaded, which the page number computed in navigateTo depends on.
                    AppState.queueArray.put(data);
                }
            }
            navigateTo(op, "");
        }
        catch (Exception e) {
            openCloudHome();
        }
    }

    /**
     * Reads the device's XML prev/next reply into AppState after clearing the old values, so a
     * failed or empty reply leaves both directions empty. Whatever happens, the finally block
     * refreshes the nav buttons and then either starts playback or only restarts the refresh loop.
     */
    private void parseNavigation() {
        try {
            String newCode = AppState.responseText;
            AppState.nextSongNumber = 0;
            AppState.prevSongNumber = 0;
            AppState.nextUrl = "";
            AppState.nextName = "";
            AppState.prevUrl = "";
            AppState.prevName = "";
            // Replies containing INVALID or equal to "Error" are not parsed and keep the cleared
            // values.
            if (!newCode.contains("INVALID") && !newCode.equals("Error")) {
                String name = "";
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(newCode));
                int eventType = xpp.getEventType();
                String nodeName = null;
                char c;
                // Each TEXT event belongs to the most recent start tag; whitespace-only text is
                // skipped.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        nodeName = xpp.getName();
                    }
                    else if (eventType == XmlPullParser.TEXT && nodeName != null && !xpp.isWhitespace()) {
                        // The tag name is first turned into a small code and then dispatched; an
                        // unknown tag gets 65535, which matches no case.
                        switch (nodeName) {
                            case "next_name":
                                c = 0;
                                break;
                            case "next_url":
                                c = 1;
                                break;
                            case "next_songN":
                                c = 2;
                                break;
                            case "prev_name":
                                c = 3;
                                break;
                            case "prev_url":
                                c = 4;
                                break;
                            case "prev_songN":
                                c = 5;
                                break;
                            default:
                                c = 65535;
                                break;
                        }
                        switch (c) {
                            case 0:
                                name = xpp.getText();
                                AppState.nextName = name == null ? "" : name;
                                break;
                            case 1:
                                name = xpp.getText();
                                AppState.nextUrl = name == null ? "" : name;
                                break;
                            case 2:
                                name = xpp.getText();
                                // A song number that is not numeric throws, which ends parsing
                                // with the values read so far and goes to the finally block.
                                AppState.nextSongNumber = Integer.parseInt(name == null ? "1" : name);
                                break;
                            case 3:
                                name = xpp.getText();
                                AppState.prevName = name == null ? "" : name;
                                break;
                            case 4:
                                name = xpp.getText();
                                AppState.prevUrl = name == null ? "" : name;
                                break;
                            case 5:
                                name = xpp.getText();
                                AppState.prevSongNumber = Integer.parseInt(name == null ? "1" : name);
                                break;
                        }
                    }
                    eventType = xpp.next();
                }
            }
        }
        catch (Exception e) {}
        finally {
            updateNavButtons();
            // Playback starts only for a non-"BPM" source with a start URL, the same rule
            // parsePlayState applies.
            if (source.equals("BPM") || AppState.startUrl == null) {
                scheduleUpdate(2000);
            }
            else {
                ready = true;
                controlPlayback("start", AppState.startUrl);
            }
        }
    }

    /**
     * Reads the vol and mute values from the device's XML reply into AppState, then redraws and
     * restarts the refresh loop after two seconds. When AppState.pendingCommands is not empty, the
     * current volumeCommand is sent again through DeviceCommand.
     */
    private void readVolume() {
        try {
            // ready is set both before parsing and in the finally block, so a parse failure does
            // not leave the volume controls locked.
            ready = true;
            if (!AppState.responseText.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(AppState.responseText));
                int eventType = xpp.getEventType();
                String nodeName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        nodeName = xpp.getName();
                    }
                    else {
                        if (eventType == XmlPullParser.TEXT && nodeName != null && !xpp.isWhitespace()) {
                            switch (nodeName) {
                                case "vol":
                                    String level = xpp.getText();
                                    if (level != null) {
                                        AppState.volumeLevel = Integer.parseInt(level);
                                    }
                                    break;
                                case "mute":
                                    String mute = xpp.getText();
                                    if (mute != null) {
                                        AppState.muteValue = Integer.parseInt(mute);
                                    }
                                    break;
                            }
                        }
                    }
                    eventType = xpp.next();
                }
                if (AppState.pendingCommands.size() > 0) {
                    new DeviceCommand("vol", volumeCommand);
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            ready = true;
            refreshUi();
            scheduleUpdate(2000);
        }
    }

    /**
     * Sends the device's play/pause toggle and swaps the play and pause buttons at once; after the
     * reply it forwards the start or pause action URL, when known, through controlPlayback and
     * restarts the refresh loop. It runs only when ready, and other ops such as "resume" send the
     * toggle with no follow-up action.
     */
    private void togglePlayPause(final String op) {
        try {
            if (ready) {
                ready = false;
                loadLayout.setVisibility(View.VISIBLE);
                statusText.setText(AppState.loadingText);
                cancelTimers();
                if (op.equals("pause")) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
                else {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }
                String mydomain = "http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause";
                new HttpFetcher(mydomain, 10000);
                requestHandler = new Handler();
                requestHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            ready = true;
                            loadLayout.setVisibility(View.GONE);
                            switch (op) {
                                case "start":
                                    if (AppState.startUrl != null) {
                                        controlPlayback(op, AppState.startUrl);
                                    }
                                    break;
                                case "pause":
                                    if (AppState.pauseUrl != null) {
                                        controlPlayback(op, AppState.pauseUrl);
                                    }
                                    break;
                            }
                            // controlPlayback cancels the refresh loop when it runs, but this call
                            // comes after it and starts a new loop 2.5 s later.
                            scheduleUpdate(2500);
                        }
                        else {
                            requestHandler.postDelayed(this, 100);
                        }
                    }
                }, 100);
                // The status text is set after the poll is posted and replaces the loading text
                // shown just above.
                switch (op) {
                    case "start":
                        statusText.setText(R.string.playing);
                        break;
                    case "pause":
                        statusText.setText(R.string.pause);
                        break;
                }
            }
        }
        catch (Exception e) {
            ready = true;
            loadLayout.setVisibility(View.GONE);
            scheduleUpdate(500);
        }
    }

    /**
     * Enables prev and next only when their URLs are non-empty, and attaches click handlers that
     * either request the linked list page or step through navigateTo. setOnClickListener replaces
     * any earlier listener, so repeated calls leave one handler per button. The "next" row shows
     * the next title only for unpaged lists.
     */
    private void updateNavButtons() {
        try {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            nextLayout.setVisibility(View.GONE);
            if (!AppState.prevUrl.equals("")) {
                prevButton.setEnabled(true);
                prevButton.setOnClickListener(v -> {
                    try {
                        if (ready) {
                            ready = false;
                            if (AppState.hasPagination) {
                                requestStream("change", AppState.prevUrl);
                            }
                            else {
                                navigateTo("prev", "");
                            }
                        }
                    }
                    catch (Exception e) {
                        ready = true;
                    }
                });
            }
            if (!AppState.nextUrl.equals("")) {
                nextButton.setEnabled(true);
                nextButton.setOnClickListener(v -> {
                    try {
                        if (ready) {
                            ready = false;
                            // The service tested in playSong is excluded here, so its next button
                            // steps through navigateTo like an unpaged list.
                            if (AppState.hasPagination && !AppState.serviceId.equals("deezer")) {
                                requestStream("change", AppState.nextUrl);
                            }
                            else {
                                navigateTo("next", "");
                            }
                        }
                    }
                    catch (Exception e) {
                        ready = true;
                    }
                });
                if (AppState.hasPagination) {
                    nextLayout.setVisibility(View.GONE);
                    // For two paged services the prev button is hidden entirely rather than only
                    // disabled.
                    switch (AppState.serviceId) {
                        case "deezer":
                        case "soundmachine":
                            prevButton.setVisibility(View.GONE);
                            break;
                    }
                }
                else {
                    nextLayout.setVisibility(View.VISIBLE);
                    String label = getResources().getString(R.string.next) + " : ";
                    nextLabel.setText(label);
                    nextText.setText(AppState.nextName);
                    nextText.setSingleLine(true);
                    nextText.setFocusable(true);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Takes the current rating from actionsArray, where an action flagged active sets it and a
     * later active entry overrides an earlier one, and stores the three action URLs. A rating
     * confirmed by handleResponse overrides that, and the thumbs are drawn to match. When
     * actionsArray is null the loop throws and the rating row stays hidden.
     */
    private void updateRatingButtons() {
        try {
            rating = "neutral";
            for (int i = 0; i < AppState.actionsArray.length(); i++) {
                JSONObject obj = AppState.actionsArray.getJSONObject(i);
                String title = obj.optString("title");
                String url = obj.optString("url");
                // This local shadows the static active field inside the loop.
                boolean active = obj.optBoolean("active");
                switch (title) {
                    case "amazon://action.rate.positive":
                        if (active) {
                            rating = "positive";
                        }
                        ratePositiveUrl = url;
                        break;
                    case "amazon://action.rate.neutral":
                        if (active) {
                            rating = "neutral";
                        }
                        rateNeutralUrl = url;
                        break;
                    case "amazon://action.rate.negative":
                        if (active) {
                            rating = "negative";
                        }
                        rateNegativeUrl = url;
                        break;
                }
            }
            // lastRateAction comes from the last successful rating reply and takes precedence over
            // the flags in actionsArray; refreshUi clears it before calling this for a new track.
            if (!lastRateAction.equals("")) {
                switch (lastRateAction) {
                    case "rate.positive":
                        rating = "positive";
                        break;
                    case "rate.neutral":
                        rating = "neutral";
                        break;
                    case "rate.negative":
                        rating = "negative";
                        break;
                }
            }
            switch (rating) {
                case "neutral":
                    thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                    thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                    break;
                case "positive":
                    thumbUpButton.setImageResource(R.drawable.btn_thumb_up_active);
                    thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                    break;
                case "negative":
                    thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                    thumbDownButton.setImageResource(R.drawable.btn_thumb_down_active);
                    break;
            }
            rateLayout.setVisibility(View.VISIBLE);
            thumbUpButton.setEnabled(true);
            thumbUpButton.setOnClickListener(view -> {
                if (ready) {
                    ready = false;
                    // ratePending keeps the overlay on in refreshUi until handleResponse clears
                    // it.
                    ratePending = true;
                    String url;
                    // Each thumb toggles. With rating "positive", thumbs-up sends rateNeutralUrl
                    // and draws both thumbs plain; with "neutral" or "negative" it sends
                    // ratePositiveUrl. The images change before the reply, and handleResponse
                    // redraws them on success.
                    if (rating.equals("positive")) {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                        url = rateNeutralUrl;
                    }
                    else {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up_active);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                        url = ratePositiveUrl;
                    }
                    controlPlayback("rate", url);
                }
            });
            thumbDownButton.setEnabled(true);
            thumbDownButton.setOnClickListener(view -> {
                if (ready) {
                    ready = false;
                    ratePending = true;
                    String url;
                    if (rating.equals("negative")) {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                        url = rateNeutralUrl;
                    }
                    else {
                        thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                        thumbDownButton.setImageResource(R.drawable.btn_thumb_down_active);
                        url = rateNegativeUrl;
                    }
                    controlPlayback("rate", url);
                }
            });
        }
        catch (Exception e) {
        }
    }

    /**
     * Binds every view of the current layout, fills them from AppState and attaches all listeners.
     * It runs again after a configuration change because setContentView replaces the views, and it
     * ends with updateNavButtons and updateRatingButtons so the nav and rating rows match
     * AppState.
     */
    private void initViews() {
        try {
            blurLayout = findViewById(R.id.ll_blur);
            loadLayout = findViewById(R.id.ll_load);
            statusText = findViewById(R.id.tv_stu);
            playingText = findViewById(R.id.mt_playing);
            statusText = findViewById(R.id.tv_stu);
            timePlayedText = findViewById(R.id.tv_time_play);
            durationText = findViewById(R.id.tv_duration);
            formatView = findViewById(R.id.tv_format);
            rateLayout = findViewById(R.id.ll_rate);
            rateLayout.setVisibility(View.GONE);
            thumbUpButton = findViewById(R.id.iv_thumb_up);
            thumbDownButton = findViewById(R.id.iv_thumb_down);
            moreButton = findViewById(R.id.iv_more);
            moreButton.setVisibility(View.GONE);
            // For "BPM" the status reads playing at once, matching the state playSong sets for
            // that source.
            if (source.equals("BPM")) {
                statusText.setText(R.string.playing);
            }
            artistText = findViewById(R.id.mt_artist);
            String artist = AppState.artistName.equals("") ? "- - -" : AppState.artistName;
            artistText.setText(artist);
            albumText = findViewById(R.id.mt_album);
            if (!AppState.albumName.equals("")) {
                albumText.setText(AppState.albumName);
            }
            else {
                albumText.setText("- - -");
            }
            blurLayout.setBackgroundResource(R.drawable.gradient);
            trackImage = findViewById(R.id.iv_track);
            trackImage.setBackgroundResource(0);
            // A cover already loaded is drawn with its blurred copy as background, so a rotation
            // keeps the artwork without downloading it again.
            if (AppState.coverBitmap != null) {
                trackImage.setImageBitmap(AppState.coverBitmap);
                trackImage.setBackgroundResource(R.drawable.shadow);
                Bitmap blurImg = BitmapBlurrer.blur(activity, AppState.coverBitmap);
                BitmapDrawable background = new BitmapDrawable(getResources(), blurImg);
                blurLayout.setBackground(background);
            }
            serviceName = "";
            ImageView serviceLogo = findViewById(R.id.iv_service);
            serviceLogo.setVisibility(View.GONE);
            // serviceName is also the title of the skip-limit dialog; an unknown service id leaves
            // it empty and the logo hidden.
            switch (AppState.serviceId) {
                case "amazon":
                    serviceName = "Amazon Music";
                    serviceLogo.setImageResource(R.drawable.amazon);
                    serviceLogo.setVisibility(View.VISIBLE);
                    break;
                case "deezer":
                    serviceName = "Deezer";
                    serviceLogo.setImageResource(R.drawable.deezer);
                    serviceLogo.setVisibility(View.VISIBLE);
                    break;
                case "napster":
                    serviceName = "Napster";
                    serviceLogo.setImageResource(R.drawable.napster);
                    serviceLogo.setVisibility(View.VISIBLE);
                    break;
                case "qobuz":
                    serviceName = "Qobuz";
                    serviceLogo.setImageResource(R.drawable.qobuz);
                    serviceLogo.setVisibility(View.VISIBLE);
                    break;
                case "tidal":
                    serviceName = "TIDAL";
                    serviceLogo.setImageResource(R.drawable.tidal);
                    serviceLogo.setVisibility(View.VISIBLE);
                    break;
                case "palco":
                    serviceName = "Palco";
                    serviceLogo.setImageResource(R.drawable.palco);
                    serviceLogo.setVisibility(View.VISIBLE);
                    break;
                case "soundmachine":
                    serviceName = "SoundMachine";
                    serviceLogo.setImageResource(R.drawable.sm);
                    serviceLogo.setBackgroundResource(R.drawable.border_round_white);
                    serviceLogo.setVisibility(View.VISIBLE);
                    break;
            }
            prevButton = findViewById(R.id.iv_prev);
            ImageView stopButton = findViewById(R.id.iv_stop);
            playButton = findViewById(R.id.iv_play);
            pauseButton = findViewById(R.id.iv_pause);
            nextButton = findViewById(R.id.iv_next);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            volumeButton = findViewById(R.id.ib_volume);
            muteButton = findViewById(R.id.ib_mute);
            nextLayout = findViewById(R.id.ll_next);
            nextLayout.setVisibility(View.GONE);
            nextLabel = findViewById(R.id.tv_next);
            nextText = findViewById(R.id.mt_next);
            nextText.setSingleLine(true);
            nextText.setFocusable(true);
            playingText.setText(AppState.trackTitle);
            timePlayedText.setText(AppState.timePlayed);
            durationText.setText(AppState.duration);
            // Stop does not check ready. It sets recordingFlag to "N" before goBack, which then
            // uses back_stop when the device reports stop support.
            stopButton.setOnClickListener(v -> {
                try {
                    AppState.recordingFlag = "N";
                    cancelTimers();
                    stopMusicService();
                    goBack();
                }
                catch (Exception ignored) {}
            });
            // State "9" shows the play button and any other state shows pause, the same rule
            // refreshUi applies on each tick.
            if (AppState.stateCode.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
            playButton.setOnClickListener(view -> togglePlayPause("start"));
            pauseButton.setOnClickListener(view -> togglePlayPause("pause"));
            if (AppState.muteValue == 1) {
                volumeButton.setVisibility(View.GONE);
            }
            else {
                muteButton.setVisibility(View.GONE);
            }
            // Both volume touch listeners act on ACTION_UP and always consume the event, so no
            // click fires; ACTION_DOWN stops the refresh loop so no tick redraws the buttons
            // during the press.
            muteButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelTimers();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                    if (ready) {
                        ready = false;
                        // Unmuting resends the last known level with mute=0, e.g. "vol=35&mute=0"
                        // for level 35.
                        volumeCommand = "vol=" + AppState.volumeLevel + "&mute=0";
                        sendVolume();
                    }
                }
                return true;
            });
            volumeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelTimers();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                    if (ready) {
                        ready = false;
                        volumeCommand = "vol=" + AppState.volumeLevel + "&mute=1";
                        sendVolume();
                    }
                }
                return true;
            });
            volumeSeekBar = findViewById(R.id.sb);
            volumeSeekBar.setMax(AppState.maxVol);
            volumeSeekBar.setProgress(AppState.volumeLevel);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int p = seekBar.getProgress();
                    int mute = 0;
                    if (p == 0) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        mute = 1;
                    }
                    else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    volumeCommand = "vol=" + progress + "&mute=" + mute;
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    cancelTimers();
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The command is sent only if no other request holds ready; otherwise the drag
                    // is not sent.
                    if (ready) {
                        ready = false;
                        sendVolume();
                    }
                }
            });
            recordButton = findViewById(R.id.fab_rec);
            recordButton.hide();
            // The record button exists only when AppState.commRec is 1, and startRecordTimer then
            // keeps its image in step with the recording status.
            if (AppState.commRec == 1) {
                startRecordTimer();
                updateRecordButton();
                recordButton.show();
                // Draggable record button; a touch with little movement counts as a click
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    // dX and dY hold the offset between the finger and the button's corner at
                    // touch-down, so the button follows the finger without jumping.
                    float dX, dY, coordX, coordY;
                    int moveCount;
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                dX = view.getX() - event.getRawX();
                                dY = view.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recordButton.setImageResource(R.drawable.btn_rec_click);
                                coordX = event.getRawX() + dX;
                                coordY = event.getRawY() + dY;
                                // x is clamped to [0, screenWidth - recWidth] and y to
                                // [recHeight, screenHeight - recHeight], so the button stays on
                                // screen.
                                if (coordX < 0) {
                                    coordX = 0;
                                }
                                else {
                                    if (coordX > AppState.screenWidth - AppState.recWidth) {
                                        coordX = AppState.screenWidth - AppState.recWidth;
                                    }
                                }
                                if (coordY < AppState.recHeight) {
                                    coordY = AppState.recHeight;
                                }
                                else {
                                    if (coordY > AppState.screenHeight - AppState.recHeight) {
                                        coordY = AppState.screenHeight - AppState.recHeight;
                                    }
                                }
                                view.setX(coordX);
                                view.setY(coordY);
                                moveCount++;
                                break;
                            case MotionEvent.ACTION_UP:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                // Up to eight move events still count as a tap, which sends the
                                // recording command; more than that is a drag.
                                if (moveCount <= 8) {
                                    view.performClick();
                                    sendRecording();
                                }
                                break;
                            // Other actions such as cancel restore the image and are not consumed.
                            default:
                                recordButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            updateNavButtons();
            updateRatingButtons();
        }
        catch (Exception e) {}
    }

    /**
     * Sends the command held in volumeCommand once any request in flight has finished. The callers
     * clear ready first, and readVolume sets it again at the end, even when the reply does not
     * parse.
     */
    private void sendVolume() {
        try {
            cancelTimers();
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // Waits for any request in flight, sends the command, then reads the
                        // device's reported volume back once the request has finished, checking
                        // from 1 second on.
                        String mydomain = "http://" + AppState.deviceIp + "/setvol?" + volumeCommand;
                        new HttpFetcher(mydomain, 3000);
                        Handler volumeHandler = new Handler();
                        volumeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    readVolume();
                                }
                                else {
                                    volumeHandler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                    }
                    else {
                        requestHandler.postDelayed(this, 100);
                    }
                }
            }, 200);
        }
        catch (Exception e) {
            // If posting fails, readVolume still runs, so ready is restored and the refresh loop
            // restarts.
            readVolume();
        }
    }

    /**
     * Handles a device reply to an action request. An empty or "Error" reply goes back, retries
     * the toggle or restarts refreshing, depending on op. Otherwise the third element of the
     * reply's id array picks a branch: "error" shows a dialog that leaves the screen, "notice"
     * offers resume or cancel, "success" shows the message, applies a skip and records the rating,
     * and anything else restarts refreshing. A failure in handling a "stop" reply leaves the
     * screen; any other failure sets ready and restarts refreshing.
     */
    final void handleResponse(final String op, String newCode) {
        String action = op;
        try {
            // Any reply ends a pending rating, so the thumbs are enabled again and refreshUi no
            // longer forces the overlay.
            ratePending = false;
            thumbUpButton.setEnabled(true);
            thumbDownButton.setEnabled(true);
            if (newCode.equals("") || newCode.equals("Error")) {
                switch (op) {
                    case "stop":
                        // A failed stop reply reuses backJson, the last back reply, to return to
                        // the list.
                        navigateTo("back", backJson);
                        break;
                    case "resume":
                        ready = true;
                        // A failed resume goes through togglePlayPause("resume"), which sends the
                        // toggle with no follow-up action.
                        togglePlayPause("resume");
                        break;
                    default:
                        ready = true;
                        AppState.polling = true;
                        scheduleUpdate(1000);
                        break;
                }
                return;
            }
            JSONObject json = new JSONObject(newCode);
            String id = "", title = "", act = "", perform = "", buttons = "", description = "", message = "";
            // Only the listed keys are read; others are ignored, and missing ones stay empty
            // strings.
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                switch (key) {
                    case "id":
                        id = json.getString("id");
                        break;
                    case "title":
                        title = json.getString("title");
                        break;
                    case "message":
                        message = json.getString("message");
                        break;
                    case "description":
                        description = json.getString("description");
                        break;
                    case "buttons":
                        buttons = json.getString("buttons");
                        break;
                    case "action":
                        act = json.getString("action");
                        break;
                    case "perform":
                        perform = json.getString("perform");
                        break;
                }
            }
            View view = View.inflate(this, R.layout.alert, null);
            TextView tit = view.findViewById(R.id.tv_alert_title);
            TextView msg = view.findViewById(R.id.tv_alert_msg);
            TextView op2 = view.findViewById(R.id.tv_op);
            TextView ok = view.findViewById(R.id.tv_ok);
            ImageView ig = view.findViewById(R.id.iv_close);
            tit.setText(title);
            Dialog errDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            ig.setOnClickListener(v -> {
                scheduleUpdate(500);
                errDialog.dismiss();
            });
            // A shorter id array gives an empty code and the default branch; a reply without an id
            // fails to parse here and ends in the outer catch.
            JSONArray jsonId = new JSONArray(id);
            String code = "";
            if (jsonId.length() > 2) {
                code = jsonId.get(2).toString();
            }
            switch (code) {
                case "error":
                    if (!description.equals("")) {
                        // action no longer equals "stop" from here on, so a later failure in this
                        // branch restarts refreshing instead of leaving.
                        action = "action";
                        AppState.recordingFlag = "N";
                        statusText.setText(AppState.loadingText);
                        ig.setVisibility(View.GONE);
                        msg.setText(description);
                        String b = getString(R.string.ok);
                        if (!buttons.equals("")) {
                            JSONArray buttonsArray = new JSONArray(buttons);
                            for (int i = 0; i < buttonsArray.length(); i++) {
                                JSONObject obj = buttonsArray.getJSONObject(i);
                                // Each button's own id array carries its name in the third
                                // element; only "back" supplies the OK label.
                                String ident = new JSONArray(obj.optString("id")).get(2).toString();
                                if (ident.equals("back")) {
                                    b = obj.optString("title", b);
                                }
                            }
                        }
                        ok.setText(b);
                        ok.setOnClickListener(v -> {
                            try {
                                AppState.recordingFlag = "N";
                                goBack();
                            }
                            catch (Exception e) {
                                goBack();
                            }
                            finally {
                                errDialog.dismiss();
                            }
                        });
                        errDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        errDialog.setContentView(view);
                        errDialog.setCancelable(false);
                        errDialog.show();
                    }
                    break;
                case "notice":
                    if (!description.equals("")) {
                        // For a "start" action, togglePlayPause("pause") is called before the
                        // notice is shown.
                        if (op.equals("start")) {
                            togglePlayPause("pause");
                        }
                        loadLayout.setVisibility(View.VISIBLE);
                        ig.setVisibility(View.GONE);
                        msg.setText(description);
                        String op1 = getString(R.string.cancel);
                        String opUrl = "";
                        String b = getString(R.string.ok);
                        if (!buttons.equals("")) {
                            JSONArray buttonsArray = new JSONArray(buttons);
                            for (int i = 0; i < buttonsArray.length(); i++) {
                                JSONObject obj = buttonsArray.getJSONObject(i);
                                String ident = new JSONArray(obj.optString("id")).get(2).toString();
                                switch (ident) {
                                    case "resume":
                                        b = obj.optString("title", b);
                                        opUrl = obj.optString("url", "");
                                        break;
                                    case "cancel":
                                        op1 = obj.optString("title", op1);
                                        break;
                                }
                            }
                        }
                        ok.setText(b);
                        String finalOpUrl = opUrl;
                        ok.setOnClickListener(v -> {
                            try {
                                // Resume turns polling off and sends the resume button's URL as a
                                // "resume" action through controlPlayback.
                                AppState.polling = false;
                                controlPlayback("resume", finalOpUrl);
                            }
                            catch (Exception e) {
                                scheduleUpdate(1000);
                            }
                            finally {
                                errDialog.dismiss();
                            }
                        });
                        op2.setVisibility(View.VISIBLE);
                        op2.setText(op1);
                        op2.setOnClickListener(v -> {
                            try {
                                loadLayout.setVisibility(View.VISIBLE);
                                AppState.polling = false;
                                AppState.recordingFlag = "N";
                                goBack();
                            }
                            catch (Exception e) {
                                goBack();
                            }
                            finally {
                                errDialog.dismiss();
                            }
                        });
                        errDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        errDialog.setContentView(view);
                        errDialog.setCancelable(false);
                        errDialog.show();
                    }
                    break;
                case "success":
                    try {
                        // The literal "null" means no message and skips this block, including the
                        // perform check; an empty message only skips the toast.
                        if (!message.equals("null")) {
                            if (!message.equals("")) {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                            msg.setText(message);
                            if (perform != null) {
                                // An empty perform string does not parse and lands in the inner
                                // catch, which hides the overlay.
                                JSONArray performArray = new JSONArray(perform);
                                if (performArray.length() > 0) {
                                    String ident = performArray.get(0).toString();
                                    // A "skip" perform loads AppState.nextUrl as a new track
                                    // through requestStream("change").
                                    if (ident.equals("skip")) {
                                        action = "action";
                                        ready = false;
                                        requestStream("change", AppState.nextUrl);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        loadLayout.setVisibility(View.GONE);
                    }
                    finally {
                        ready = true;
                        // Storing act lets updateRatingButtons keep this rating even when
                        // actionsArray still holds the flags from before it.
                        lastRateAction = act;
                        switch (act) {
                            case "rate.positive":
                                rating = "positive";
                                thumbUpButton.setImageResource(R.drawable.btn_thumb_up_active);
                                thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                                break;
                            case "rate.neutral":
                                rating = "neutral";
                                thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                                thumbDownButton.setImageResource(R.drawable.btn_thumb_down);
                                break;
                            case "rate.negative":
                                rating = "negative";
                                thumbUpButton.setImageResource(R.drawable.btn_thumb_up);
                                thumbDownButton.setImageResource(R.drawable.btn_thumb_down_active);
                                break;
                        }
                        // After a negative rating the overlay stays and the refresh loop is not
                        // restarted here.
                        if (!act.equals("rate.negative")) {
                            loadLayout.setVisibility(View.GONE);
                            scheduleUpdate(1000);
                        }
                    }
                    break;
                default:
                    // A reply with an unrecognised code still leaves the screen when op is "stop".
                    if (op.equals("stop")) {
                        AppState.recordingFlag = "N";
                        goBack();
                        return;
                    }
                    loadLayout.setVisibility(View.GONE);
                    scheduleUpdate(2000);
                    break;
            }
        }
        catch (Exception e) {
            if (action.equals("stop")) {
                AppState.recordingFlag = "N";
                goBack();
            }
            else {
                ready = true;
                scheduleUpdate(500);
            }
        }
    }

    /**
     * Copies AppState into the views on every refresh tick and after state changes. ready is set
     * first, so every tick re-enables the guarded buttons; a pending notice replaces the whole
     * update.
     */
    private void refreshUi() {
        try {
            ready = true;
            // A non-empty pendingNotice takes priority over every other update. "skip" shows the
            // subscription dialog, and any other value is passed to handleResponse as a JSON
            // response for "pause".
            if (!AppState.pendingNotice.equals("")) {
                cancelTimers();
                if (AppState.pendingNotice.equals("skip")) {
                    showSkipLimitDialog();
                }
                else {
                    handleResponse("pause", AppState.pendingNotice);
                }
            }
            else {
                // The quality button appears once per track when several streams exist;
                // qualityShown is cleared by track changes, onStart and rotation.
                if (AppState.streamsArray != null && !qualityShown) {
                    qualityShown = true;
                    moreButton.setVisibility(View.VISIBLE);
                    moreButton.setOnClickListener(v -> {
                        if (ready) {
                            ready = false;
                            showQualityDialog(AppState.streamsArray);
                        }
                    });
                }
                // While loading, the overlay is shown and the more button and rating row are
                // hidden; rateChecked is cleared so the rating row is built again once loading
                // ends.
                if (AppState.loading) {
                    loadLayout.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
                    rateLayout.setVisibility(View.GONE);
                    this.invalidateOptionsMenu();
                    updateNavButtons();
                    rateChecked = false;
                }
                else if (ratePending) {
                    loadLayout.setVisibility(View.VISIBLE);
                }
                else {
                    loadLayout.setVisibility(View.GONE);
                    // The rating row is built once per track, with lastRateAction cleared first so
                    // an earlier track's rating is not applied.
                    if (AppState.actionsArray != null && !rateChecked) {
                        rateChecked = true;
                        lastRateAction = "";
                        updateRatingButtons();
                    }
                }
                if (!nextText.getText().equals(AppState.nextName)) {
                    if (!AppState.nextName.equals("")) {
                        updateNavButtons();
                    }
                }
                if (!playingText.getText().equals(AppState.trackTitle)) {
                    if (!AppState.trackTitle.equals("")) {
                        playingText.setText(AppState.trackTitle);
                        playingText.setSingleLine(true);
                        playingText.setFocusable(true);
                    }
                }
                if (AppState.description != null && !infoMenuShown) {
                    infoMenuShown = true;
                    this.invalidateOptionsMenu();
                }
                if (!artistText.getText().equals(AppState.artistName)) {
                    if (!AppState.artistName.equals("")) {
                        artistText.setText(AppState.artistName);
                    }
                }
                if (!albumText.getText().equals(AppState.albumName)) {
                    if (!AppState.albumName.equals("")) {
                        albumText.setText(AppState.albumName);
                    }
                }
                // Comparing references with lastCoverBitmap means the blur is computed once per
                // new cover rather than on every tick.
                if (AppState.coverBitmap != null && AppState.coverBitmap != lastCoverBitmap) {
                    lastCoverBitmap = AppState.coverBitmap;
                    trackImage.setImageBitmap(AppState.coverBitmap);
                    trackImage.setBackgroundResource(R.drawable.shadow);
                    Bitmap blurImg = BitmapBlurrer.blur(activity, AppState.coverBitmap);
                    BitmapDrawable background = new BitmapDrawable(getResources(), blurImg);
                    blurLayout.setBackground(background);
                }
                if (!AppState.statusMessage.equals("")) {
                    statusText.setText(AppState.statusMessage);
                }
                if (!AppState.timePlayed.equals("")) {
                    timePlayedText.setText(AppState.timePlayed);
                }
                if (!AppState.duration.equals("")) {
                    durationText.setText(AppState.duration);
                }
                // While the state is "9", the format label keeps its last value.
                if (!AppState.stateCode.equals("9")) {
                    String format = AppState.formatName.equals("") ? "- - -" : AppState.formatName;
                    formatView.setText(format);
                }
                // Setting the progress runs the seek bar listener, which rebuilds volumeCommand
                // from AppState.volumeLevel.
                volumeSeekBar.setProgress(AppState.volumeLevel);
                if (AppState.muteValue == 1) {
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                }
                else {
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                }
                if (AppState.stateCode.equals("9")) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
                else {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Switches track or leaves the screen. "next" and "prev" reset the per-track state and take
     * the neighbour either from the local queue, when queueArray exists and an account id is set,
     * or from the device's prev/next values; "quality" replays the current track with selectedUrl;
     * any other op opens ListActivity, or the launch screen when json is "Error". The overlay is
     * always shown, the timers cancelled and the playback job stopped first.
     */
    private void navigateTo(String op, String json) {
        try {
            loadLayout.setVisibility(View.VISIBLE);
            cancelTimers();
            stopMusicService();
            Bundle bundle;
            Intent myIntent;
            // source is cleared, so after a track change playSong no longer takes the "BPM" resume
            // path.
            source = "";
            switch (op) {
                case "next":
                case "prev":
                    if (active) {
                        AppState.loading = true;
                        AppState.timePlayed = "--:--:--";
                        AppState.duration = "--:--:--";
                        AppState.albumName = "- - -";
                        AppState.artistName = "- - -";
                        AppState.formatName = "- - -";
                        AppState.pauseUrl = null;
                        AppState.startUrl = null;
                        lastRateAction = "";
                        AppState.pendingUrl = "";
                        AppState.streamsArray = null;
                        AppState.actionsArray = null;
                        AppState.description = null;
                        AppState.coverBitmap = null;
                        qualityShown = false;
                        rateChecked = false;
                        source = "";
                        statusText.setText(R.string.pls_wait);
                        trackImage.setImageBitmap(defaultBitmap);
                        trackImage.setBackgroundResource(0);
                        blurLayout.setBackgroundResource(R.drawable.gradient);
                        if (AppState.queueArray != null && !AppState.accountId.equals("")) {
                            int pos = 0;
                            // The queue is searched by the third element of each entry's id array;
                            // if the current id is not found, pos stays 0.
                            for (int i = 0; i < AppState.queueArray.length(); i++) {
                                JSONObject queueEntry = AppState.queueArray.getJSONObject(i);
                                String entryId = queueEntry.getString("id");
                                JSONArray idArray = new JSONArray(entryId);
                                String songId = idArray.get(2).toString();
                                if (songId.equals(AppState.currentId)) {
                                    pos = i;
                                    break;
                                }
                            }
                            String newTitle = "";
                            String newUrl = "";
                            switch (op) {
                                case "prev":
                                    newTitle = AppState.prevName;
                                    newUrl = AppState.prevUrl;
                                    pos--;
                                    break;
                                case "next":
                                    newTitle = AppState.nextName;
                                    newUrl = AppState.nextUrl;
                                    pos++;
                                    // Stepping forward past the last loaded entry wraps to 0, e.g.
                                    // pos 9 of 10 entries becomes 0.
                                    if (pos > AppState.queueArray.length() - 1) {
                                        pos = 0;
                                    }
                                    break;
                            }
                            // The target entry's metadata is applied now; blank fields keep the "-
                            // - -" placeholders set above.
                            JSONObject checkEntry = AppState.queueArray.getJSONObject(pos);
                            String checkFormat = checkEntry.getString("format");
                            if (!checkFormat.equals("")) {
                                AppState.formatName = checkFormat;
                            }
                            String checkArtist = checkEntry.getString("artist");
                            if (!checkArtist.equals("")) {
                                AppState.artistName = checkArtist;
                            }
                            String checkAlbum = checkEntry.getString("album");
                            if (!checkAlbum.equals("")) {
                                AppState.albumName = checkAlbum;
                            }
                            // num is the song number sent to the device (position plus one), and
                            // prev is the entry before the target.
                            int num = pos + 1;
                            int prev = pos - 1;
                            // Past the loaded entries while more exist: fetch the next page first
                            if (num > AppState.queueArray.length() - 1 && AppState.queueArray.length() < AppState.collectionSize) {
                                // The page number is the loaded count divided by the page size,
                                // plus one, e.g. 40 entries with a limit of 20 give page 3; it
                                // replaces the "replace" token in the page URL.
                                String mydomain = AppState.pageInfo.getString("url").replace(AppState.pageInfo.getString("replace"), String.valueOf((AppState.queueArray.length() / AppState.collectionLimit) + 1));
                                requestStream("page", mydomain);
                            }
                            else {
                                if (prev == -1) {
                                    AppState.prevName = "";
                                    AppState.prevUrl = "";
                                }
                                else {
                                    JSONObject prevEntry = AppState.queueArray.getJSONObject(prev);
                                    String prevStream = prevEntry.getString("stream");
                                    AppState.prevUrl = prevStream;
                                    String prevName = prevEntry.getString("name");
                                    AppState.prevName = prevName;
                                }
                                int nextPos = num;
                                // With the whole collection loaded, the entry after the last wraps
                                // to the first, e.g. with 25 of 25 entries num 25 maps to 0.
                                if (num > AppState.queueArray.length() - 1 && AppState.queueArray.length() == AppState.collectionSize) {
                                    nextPos = 0;
                                }
                                JSONObject numEntry = AppState.queueArray.getJSONObject(nextPos);
                                String nextStream = numEntry.getString("stream");
                                AppState.nextUrl = nextStream;
                                String nextName = numEntry.getString("name");
                                AppState.nextName = nextName;
                                // The track itself plays with the title and URL picked by
                                // direction above, which are AppState's prev or next values from
                                // the previous navigation, not the queue entry at pos.
                                playSong(newTitle, newUrl, num);
                            }
                        }
                        else {
                            // Without a queue, the prev/next values and song numbers that
                            // parseNavigation stored from the device are used.
                            String newTitle, newUrl;
                            int newSongNo;
                            switch (op) {
                                case "prev":
                                    newTitle = AppState.prevName;
                                    newUrl = AppState.prevUrl;
                                    newSongNo = AppState.prevSongNumber;
                                    break;
                                default:
                                    newTitle = AppState.nextName;
                                    newUrl = AppState.nextUrl;
                                    newSongNo = AppState.nextSongNumber;
                                    break;
                            }
                            playSong(newTitle, newUrl, newSongNo);
                        }
                        refreshUi();
                    }
                    break;
                case "quality":
                    if (active) {
                        playSong(AppState.trackTitle, selectedUrl, songIndex);
                    }
                    break;
                default:
                    // exiting keeps onStop from setting shouldQuit while the next screen takes
                    // over.
                    exiting = true;
                    if (json.equals("Error")) {
                        AllApplication.getInstance().exitToLaunch(activity);
                    }
                    else {
                        bundle = new Bundle();
                        try {
                            // A JSON reply goes to ListActivity as "json" with child "cloud_back",
                            // and "home" records whether op was "home"; a non-JSON reply sends
                            // child "2" instead.
                            new JSONObject(json);
                            bundle.putBoolean("home", op.equals("home"));
                            bundle.putString("child", "cloud_back");
                            bundle.putString("json", json);
                        }
                        catch (JSONException e) {
                            bundle.putString("child", "2");
                        }
                        myIntent = new Intent();
                        myIntent.setClass(activity, ListActivity.class);
                        myIntent.putExtras(bundle);
                        startActivity(myIntent);
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }
                    break;
            }
        }
        catch (Exception e) {
            ready = true;
            loadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the failure image when AppState.recordStatus is 2 and the normal image otherwise, and
     * enables the button again after sendRecording disabled it.
     */
    private void updateRecordButton() {
        if (AppState.recordStatus == 2) {
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        }
        else {
            recordButton.setImageResource(R.drawable.btn_rec);
        }
        recordButton.setEnabled(true);
    }

    /**
     * Mirrors the start in parsePlayState with the same manufacturer and API test: it cancels the
     * job scheduled there, or sends CloudMusicService an intent with no extras.
     */
    private void stopMusicService() {
        try {
            if (!AppState.manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                js.cancel(3388100);
            }
            else {
                Intent stopIntent = new Intent();
                stopIntent.setClass(activity, CloudMusicService.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(stopIntent);
                }
                else {
                    startService(stopIntent);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Stops the refresh loop and the current request poll and clears polling, so a tick that is
     * already running removes its own repost. It does not touch recordHandler or the local handler
     * that sendVolume polls with.
     */
    public void cancelTimers() {
        try {
            AppState.polling = false;
            if (timerHandler != null) {
                timerHandler.removeCallbacksAndMessages(null);
            }
            if (requestHandler != null) {
                requestHandler.removeCallbacksAndMessages(null);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Leaves for the cloud list. Once the current request has finished, it asks the device for
     * gochild with id 159, then for list 159 with start 1 and count 250, and passes that reply to
     * navigateTo("home"), which opens ListActivity. Clearing active first makes repeated calls do
     * nothing and ends the refresh loop and queue handling.
     */
    public void openCloudHome() {
        if (active) {
            ready = false;
            active = false;
            loadLayout.setVisibility(View.VISIBLE);
            rateLayout.setVisibility(View.GONE);
            cancelTimers();
            stopMusicService();
            // recordingFlag is forced to "N" only in state "9", as in goBack and goHome.
            if (AppState.stateCode.equals("9")) {
                AppState.recordingFlag = "N";
            }
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String mydomain = "http://" + AppState.deviceIp + "/gochild?id=159";
                        new HttpFetcher(mydomain, 30000);
                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    String mydomain = "http://" + AppState.deviceIp + "/list?id=159&start=1&count=250";
                                    new HttpFetcher(mydomain, 30000);
                                    requestHandler = new Handler();
                                    requestHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppState.requestDone) {
                                                navigateTo("home", AppState.responseText);
                                            }
                                            else {
                                                requestHandler.postDelayed(this, 200);
                                            }
                                        }
                                    }, 2000);
                                }
                                else {
                                    requestHandler.postDelayed(this, 200);
                                }
                            }
                        }, 1000);
                    }
                    else {
                        requestHandler.postDelayed(this, 200);
                    }
                }
            }, 100);
        }
    }

    /**
     * Runs one authorised GET of url on a new thread, reads the whole body with line breaks
     * dropped by readLine, and posts op, url and the body to messageHandler, which handles it on
     * the main thread. Any failure posts an empty body instead.
     */
    public void fetchInBackground(final String op, final String url) {
        Runnable obj = () -> {
            Message msg = null;
            Bundle dataBundle = null;
            HttpURLConnection connection = null;
            try {
                URL mURL = new URL(url);
                connection = (HttpURLConnection) mURL.openConnection();
                connection.setRequestProperty("Authorization", AppState.basicAuth);
                // Three-second connect and read timeouts bound how long the worker thread waits.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                StringBuilder buffer = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(isr)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                }
                responseJson = buffer.toString();
            }
            catch (Exception e) {
                responseJson = "";
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                dataBundle = new Bundle();
                dataBundle.putString("op", op);
                dataBundle.putString("url", url);
                // If the request failed, responseJson is empty, so handleResponse takes its
                // error path.
                dataBundle.putString("json", responseJson);
                msg = new Message();
                msg.setData(dataBundle);
                messageHandler.sendMessage(msg);
            }
        };
        new Thread(obj).start();
    }

    /**
     * Runs a one-second loop that follows AppState.recordStatus on the record button: status 1
     * blinks between two images and sets recordMode 0, while status 0 or 2 sets recordMode 1 and
     * draws the normal or failure image. It calls stopRecordTimer first, so only one loop runs,
     * and only stopRecordTimer ends it.
     */
    public void startRecordTimer() {
        try {
            recordState = 0;
            stopRecordTimer();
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
                            // Recording: blink the button every second
                            AppState.recordMode = 0;
                            // Even counts draw the normal image and odd counts the dimmed one, so
                            // ticks 1, 2 and 3 give dimmed, normal, dimmed.
                            recordState++;
                            if (recordState % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            }
                            else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppState.recordMode = 1;
                            updateRecordButton();
                            break;
                    }
                    recordHandler.postDelayed(this, 1000);
                }
            }, 1000);
        }
        catch (Exception e) {}
    }

    /**
     * Leaves to the previous list. After any request in flight, it asks the device for back_stop
     * when stop is supported and recordingFlag is "N", and for back otherwise, then passes the
     * reply to navigateTo("back"), which opens ListActivity and finishes this screen. Because
     * active is cleared first, a repeated back press does nothing.
     */
    public void goBack() {
        if (active) {
            active = false;
            loadLayout.setVisibility(View.VISIBLE);
            rateLayout.setVisibility(View.GONE);
            statusText.setText("");
            cancelTimers();
            stopMusicService();
            if (AppState.stateCode.equals("9")) {
                AppState.recordingFlag = "N";
            }
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String mydomain;
                        if (AppState.stopSupported.equals("Y") && AppState.recordingFlag.equals("N")) {
                            mydomain = "http://" + AppState.deviceIp + "/back_stop";
                        }
                        else {
                            mydomain = "http://" + AppState.deviceIp + "/back";
                        }
                        new HttpFetcher(mydomain, 60000);
                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    // The reply is also kept in backJson, where a failed stop
                                    // reply in handleResponse can reuse it.
                                    backJson = AppState.responseText;
                                    navigateTo("back", backJson);
                                }
                                else {
                                    requestHandler.postDelayed(this, 200);
                                }
                            }
                        }, 500);
                    }
                    else {
                        requestHandler.postDelayed(this, 200);
                    }
                }
            }, 200);
        }
    }

    /**
     * Leaves to the main screen. A StopRequester is created unless stop is supported and
     * recordingFlag is not "N"; then, after any request in flight, it asks the device for gochild
     * with id 1 and checkAppUpdate reads the reply. These polls check once a second.
     */
    public void goHome() {
        if (active) {
            active = false;
            loadLayout.setVisibility(View.VISIBLE);
            statusText.setText("");
            cancelTimers();
            stopMusicService();
            if (AppState.stateCode.equals("9")) {
                AppState.recordingFlag = "N";
            }
            if (!AppState.stopSupported.equals("Y") || AppState.recordingFlag.equals("N")) {
                new StopRequester();
            }
            String mydomain = "http://" + AppState.deviceIp + "/gochild?id=1";
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        new HttpFetcher(mydomain, 30000);
                        requestHandler = new Handler();
                        requestHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    checkAppUpdate();
                                }
                                else {
                                    requestHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    }
                    else {
                        requestHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Reads the SWUpdate value from the device's XML reply into AppState.updateVersion and opens
     * MainActivity. An XML error, INVALID_CMD or "Error" returns to the launch screen through
     * AllApplication instead. exiting is set on every path, so onStop does not set shouldQuit.
     */
    public void checkAppUpdate() {
        String newCode = AppState.responseText;
        try {
            String tag = "";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(newCode));
            int eventType = xpp.getEventType();
            String nodeName = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    nodeName = xpp.getName();
                }
                else {
                    if (eventType == XmlPullParser.TEXT && nodeName != null && !xpp.isWhitespace()) {
                        switch (nodeName) {
                            case "SWUpdate":
                                tag = xpp.getText();
                                AppState.updateVersion = tag;
                                break;
                        }
                    }
                }
                eventType = xpp.next();
            }
        }
        catch (Exception e) {
            exiting = true;
            AllApplication.getInstance().exitToLaunch(activity);
            return;
        }
        if (newCode.contains("INVALID_CMD") || newCode.equals("Error")) {
            exiting = true;
            AllApplication.getInstance().exitToLaunch(activity);
        }
        else {
            ready = true;
            exiting = true;
            Intent it = new Intent();
            it.setClass(activity, MainActivity.class);
            startActivity(it);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * Asks for confirmation; yes shows the overlay, cancels the timers and hands over to
     * AppExitHelper, while close only dismisses.
     */
    public void showQuitDialog() {
        View view = View.inflate(activity, R.layout.alert, null);
        TextView title = view.findViewById(R.id.tv_alert_title);
        TextView message = view.findViewById(R.id.tv_alert_msg);
        TextView ok = view.findViewById(R.id.tv_ok);
        ImageView close = view.findViewById(R.id.iv_close);
        title.setText(R.string.quit);
        message.setText(R.string.msg_exit);
        dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        close.setOnClickListener(v -> dialog.dismiss());
        ok.setText(R.string.yes);
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            loadLayout.setVisibility(View.VISIBLE);
            statusText.setText("");
            cancelTimers();
            new AppExitHelper(activity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends the record command for the current mode, disables the button and shows the overlay;
     * once the reply is in, it enables the button again and restarts the refresh loop. An OK reply
     * in mode 0 redraws the button from recordStatus. cancelTimers stops the refresh loop here but
     * not the record loop.
     */
    public void sendRecording() {
        // recordMode is read once, so the OK check after the reply uses the mode that was sent
        // even if startRecordTimer changes AppState.recordMode in between.
        int recordMode = AppState.recordMode;
        cancelTimers();
        new VinylRecordStarter(recordMode);
        loadLayout.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);
        requestHandler = new Handler();
        requestHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    loadLayout.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    recordButton.setImageResource(R.drawable.btn_rec);
                    scheduleUpdate(1000);
                    if (AppState.responseText.contains("<rt>OK</rt>") && recordMode == 0) {
                        updateRecordButton();
                    }
                }
                else {
                    requestHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    public void stopRecordTimer() {
        if (recordHandler != null) {
            recordHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Loads the layout for the new orientation and binds it again through initViews; the activity
     * instance stays, so AppState and the static fields carry the track across.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new ScreenMetrics(activity);
        // The one-time flags are cleared so the rebuilt views show the quality, rating and info
        // controls again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.cloud_music_landscape);
        }
        else {
            setContentView(R.layout.cloud_music);
        }
        qualityShown = false;
        infoMenuShown = false;
        rateChecked = false;
        initViews();
    }

    /**
     * Without the required permissions it opens MainActivity and finishes. Otherwise it resets the
     * shared flags; with no extras it shows a minimal layout and goes home, and with extras it
     * reads service, name, stream, index and from, picks the layout for the screen shape, shows
     * any known cover and plays the track. Any failure goes home.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AllApplication.getInstance().addActivity(this);
            if (!new PermissionChecker().hasPermissions(this)) {
                exiting = true;
                Intent myIntent = new Intent();
                myIntent.setClass(this, MainActivity.class);
                startActivity(myIntent);
                finish();
            }
            else {
                activity = this;
                // requestDone starts true, so the first poll chain does not wait for an earlier
                // request.
                AppState.requestDone = true;
                active = true;
                infoEnabled = true;
                ready = true;
                ratePending = false;
                errorRetried = false;
                infoMenuShown = false;
                qualityShown = false;
                rateChecked = false;
                lastRateAction = "";
                lastCoverBitmap = null;
                AppState.cloudMessage = "";
                AppState.timePlayed = "--:--:--";
                AppState.duration = "--:--:--";
                AppState.loading = true;
                AppState.cloudBrowsing = false;
                int index;
                String service, name, stream;
                Bundle bundle = getIntent().getExtras();
                // Only the overlay and status views are bound on this path, and those are the
                // views goHome uses.
                if (bundle == null) {
                    setContentView(R.layout.cloud_music);
                    loadLayout = findViewById(R.id.ll_load);
                    statusText = findViewById(R.id.tv_stu);
                    goHome();
                }
                else {
                    service = bundle.getString("service", "");
                    name = bundle.getString("name", getString(R.string.cloud_music));
                    stream = bundle.getString("stream", "");
                    // index defaults to 1 and name to the generic cloud music label.
                    index = bundle.getInt("index", 1);
                    source = bundle.getString("from", "");
                    // A "BPM" source keeps the service id already in AppState.
                    if (!source.equals("BPM")) {
                        AppState.serviceId = service;
                    }
                    AppState.offlineMode = false;
                    defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                    new ScreenMetrics(activity);
                    // A screen wider than it is tall gets the landscape layout.
                    if (AppState.screenHeight < AppState.screenWidth) {
                        setContentView(R.layout.cloud_music_landscape);
                    }
                    else {
                        setContentView(R.layout.cloud_music);
                    }
                    initViews();
                    // A cover from an earlier visit is loaded again and refreshUi draws the known
                    // details; playSong then clears coverBitmap, and the cover thread sets it
                    // again when it finishes.
                    if (!AppState.artworkUrl.equals("")) {
                        loadCover(AppState.artworkUrl);
                        refreshUi();
                    }
                    playSong(name, stream, index);
                }
            }
        }
        catch (Exception e) {
            goHome();
        }
    }

    /**
     * The info item shows only when a description was stored, which parsePlayState does for one
     * service; refreshUi and the loading path call invalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        if (AppState.description != null && AppState.serviceId.equals("qobuz")) {
            menu.findItem(R.id.action_info).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_info).setVisible(false);
        }
        menu.findItem(R.id.action_cloud).setVisible(true);
        return true;
    }

    /**
     * When onStop set shouldQuit, AppService is started with path "quit".
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecordTimer();
        try {
            if (AppState.shouldQuit) {
                Intent i = new Intent();
                i.putExtra("path", "quit");
                i.setClass(activity, AppService.class);
                startService(i);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Back leaves through goBack and is consumed; every other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * The up arrow and the back key share goBack. The info item opens one dialog at a time,
     * guarded by infoEnabled, which only that dialog's close button sets again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            case R.id.action_home:
                goHome();
                return true;
            case R.id.action_cloud:
                openCloudHome();
                return true;
            case R.id.action_info:
                if (infoEnabled) {
                    infoEnabled = false;
                    View view = View.inflate(this, R.layout.alert, null);
                    TextView title = view.findViewById(R.id.tv_alert_title);
                    TextView message = view.findViewById(R.id.tv_alert_msg);
                    TextView ok = view.findViewById(R.id.tv_ok);
                    ok.setVisibility(View.GONE);
                    ImageView close = view.findViewById(R.id.iv_close);
                    title.setText(AppState.trackTitle);
                    message.setText(AppState.description);
                    dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    close.setOnClickListener(v -> {
                        infoEnabled = true;
                        dialog.dismiss();
                    });
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(view);
                    dialog.setCancelable(false);
                    dialog.show();
                }
                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each start sets requestDone, clears exiting and resets the one-time flags and
     * lastCoverBitmap, so refresh ticks rebuild the quality button, rating row, menu and cover;
     * the refresh loop starts after one second.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            AppState.requestDone = true;
            exiting = false;
            infoMenuShown = false;
            qualityShown = false;
            rateChecked = false;
            lastCoverBitmap = null;
            scheduleUpdate(1000);
        }
        catch (Exception e) {}
    }

    /**
     * Only the refresh loop is stopped here; the request polls and the record loop keep running.
     * shouldQuit is true unless a navigation set exiting, and onDestroy acts on it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        AppState.shouldQuit = !exiting;
    }

    /**
     * Holds the activity through a WeakReference, so a pending message does not keep the activity
     * from being collected; a message that arrives after collection is dropped.
     */
    private static class ResponseHandler extends Handler {
        private WeakReference<CloudMusicActivity> activityRef;
        ResponseHandler(CloudMusicActivity activity) {
            activityRef = new WeakReference<CloudMusicActivity>(activity);
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            CloudMusicActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    Bundle dataBundle = msg.getData();
                    String op = "", url = "", id = "", json = "";
                    if (dataBundle != null) {
                        op = dataBundle.getString("op", "");
                        url = dataBundle.getString("url", "");
                        json = dataBundle.getString("json", "");
                        if (!json.equals("")) {
                            JSONObject obj = new JSONObject(json);
                            // The response id is a JSON array. When its second element is "error",
                            // the request is repeated once after a fresh token fetch instead of
                            // being passed to handleResponse.
                            JSONArray jsonId = new JSONArray(obj.getString("id"));
                            // The second element of the id array marks errors here, not the third
                            // element that handleResponse reads.
                            id = jsonId.get(1).toString();
                        }
                    }
                    // Replies that arrive after the screen started leaving are dropped.
                    if (active) {
                        if (id.equals("error") && !errorRetried) {
                            errorRetried = true;
                            activity.retryRequest(op, url);
                        }
                        else {
                            // Any reply other than a first error resets errorRetried, so each new
                            // error gets one retry, and a second error in a row goes to
                            // handleResponse.
                            errorRetried = false;
                            ready = true;
                            activity.handleResponse(op, json);
                        }
                    }
                }
                catch (Exception ignored) {}
            }
        }
    }
}

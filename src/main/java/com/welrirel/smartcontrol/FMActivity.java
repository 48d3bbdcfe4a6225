/*
 * Drives an FM-tuner screen for a networked device. It polls the device's status over HTTP, parses
 * the XML replies into static fields and redraws the screen from them, and sends commands for
 * tuning, presets, scanning, volume, stereo mode and recording. Each command uses a Handler
 * runnable that waits until AppState.requestDone is set, starts an HttpFetcher, waits again and
 * then reads the reply from AppState.responseText. The static flag ready keeps user commands from
 * overlapping, clearHandlers cancels the running chain or poll before a new one starts, and
 * finishRequest or schedulePoll hands control back to the one-second status poll.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FMActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before any other use; listeners, dialogs and intents use it as their
     * Context, so it must be set before goToMainActivity or bindViews runs.
     */
    private Activity activity;
    private FloatingActionButton fabRec;
    private LinearLayout blurLayout;
    private LinearLayout loadLayout;
    private LinearLayout infoLayout;
    private TextView tvStatus, tvFrequency, tvFm1, tvFm2, tvFm3, tvFm4, tvFm5, tvSpotify;
    private MarqueeText mtRds, mtInfo, mtArtist, mtSong, mtSongwriter, mtAlbum;
    private ImageView ivSignal, ivAdd, ivAlbum, ivLogo;
    private ImageButton ibMute, ibVolume, ibMono, ibAuto;
    private SeekBar seekVolume;
    /**
     * Holds the Handler of the command chain now running; each chain step replaces it with a new
     * Handler, and clearHandlers cancels whatever it holds so that only the latest chain keeps
     * going.
     */
    Handler handler;
    /**
     * statusHandler drives the repeating status poll and is cancelled by clearHandlers as well;
     * recHandler drives the record-button blink and is stopped only by stopRecPoll, so recording
     * feedback keeps running while commands execute.
     */
    private Handler statusHandler, recHandler;

    /**
     * Screen state is static, so it outlives one instance and is shared with the image and lookup
     * threads. ready gates user commands: a command clears it when it starts, and finishRequest,
     * readVolume or a callback sets it again; a gated command started while it is false does
     * nothing. leaving marks an in-app navigation so that onStop does not flag a quit.
     */
    private static boolean ready, scanning, leaving, sfExist, albumSet, spotifyOpened;
    /**
     * reconnectCount counts replies that have arrived within one connect round; recTick alternates
     * the record icon; the four sizes come from the bundled logo and album drawables in onCreate
     * and are the targets that downloaded images are scaled to.
     */
    private static int reconnectCount, recTick, logoWidth, logoHeight, albumWidth, albumHeight;
    /**
     * Counts status replies that still report a running search while scanning; parseStatus ends
     * the scan on the 31st such reply.
     */
    static int retryCount;
    private static double frequency;
    /**
     * The plain fields hold values from the latest status reply, and the last* fields hold what
     * the labels currently show, so refreshUi rewrites a label only when its text changes and can
     * tell when a new track starts.
     */
    private static String spotifyUri, frequencyText, rdsText, volumeQuery, stereoStatus;
    private static String stationInfo, streamFormat, artistText, songText, lyricistText, composerText;
    private static String lastStationInfo, lastArtist, lastSong, lastLyricist, lastComposer, stationId, stationName;
    /**
     * Written by the image thread and read by refreshUi on the UI thread; a null logo or album
     * bitmap means no image of that kind is shown.
     */
    private static Bitmap signalBitmap, defaultAlbumBitmap, logoBitmap, albumBitmap;

    /**
     * Cancels the pending command chain and the status poll together; commands call it first so
     * that a poll tick cannot start a request or parse a reply while the command is running.
     */
    private void clearHandlers() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (statusHandler != null) statusHandler.removeCallbacksAndMessages(null);
    }

    // PIN entry dialog
    private void showPinDialog() {
        // Builds a non-cancelable PIN dialog from the pin layout. Its close button restores ready
        // and runs reconnect with the stored AppState.pin. OK with a non-empty PIN hides the
        // keyboard, dismisses the dialog and runs connect with the typed value, while an empty
        // entry only shows the wrong-PIN toast and keeps the dialog open. If building the dialog
        // throws, ready is restored so that the screen still takes input.
        try {
            String title = getResources().getString(R.string.pls_enter_column).replace("*", "PIN");
            View dialogView = View.inflate(this, R.layout.pin, null);
            ((TextView) dialogView.findViewById(R.id.tv_title)).setText(title);
            ImageView closeBtn = dialogView.findViewById(R.id.iv_close);
            TextView errMsg = dialogView.findViewById(R.id.tv_msg);
            String err = getResources().getString(R.string.wrong_x).replace("*", "PIN");
            errMsg.setText(err);
            // AppState.pinResult 2 shows the error line when the dialog opens; any other value
            // hides it.
            if (AppState.pinResult == 2) errMsg.setVisibility(View.VISIBLE);
            else errMsg.setVisibility(View.GONE);
            EditText etPin = dialogView.findViewById(R.id.edit_pin);
            TextView tvReset = dialogView.findViewById(R.id.tv_reset);
            TextView tvOk = dialogView.findViewById(R.id.tv_ok);
            Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // reconnect runs in finally, so closing continues the connection even if hiding the
            // keyboard throws.
            closeBtn.setOnClickListener(v -> {
                try {
                    if (imm != null) imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                } catch (Exception e) { }
                finally { ready = true; reconnect(); dialog.dismiss(); }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            tvOk.setOnClickListener(v -> {
                try {
                    String pin = etPin.getText().toString().trim();
                    if (pin.equals("")) Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
                    else {
                        if (imm != null) imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                        dialog.dismiss();
                        connect(pin);
                    }
                } catch (Exception e) { dialog.dismiss(); }
            });
            // Reset only empties the field; nothing is sent.
            tvReset.setOnClickListener(v -> etPin.setText(null));
            // Because the dialog cannot be cancelled, the user must pick close or OK, and each of
            // the two paths continues the connection.
            dialog.setCancelable(false);
            dialog.show();
            etPin.setSelected(true);
        } catch (Exception e) { ready = true; }
    }

    /**
     * Compares AppState.deviceIp with both the URL authority (host plus any port) and the bare
     * host, so an address stored with or without a port matches. Returns false when no device
     * address is known.
     */
    private static boolean isDeviceUrl(URL url) {
        String host = AppState.deviceIp;
        if (host == null) return false;
        return host.equalsIgnoreCase(url.getAuthority()) || host.equalsIgnoreCase(url.getHost());
    }

    // Background image loader (logo + album)
    private void loadImageAsync(String type, String path) {
        // Downloads one image on a new thread, re-encodes it as PNG and stores it in AppState as
        // Base64 in the logo or album slot, then marks that slot loaded. Whether or not the
        // download works, the finally block decodes whatever is cached in both slots, scales it to
        // the default drawable sizes and writes logoBitmap and albumBitmap, which refreshUi shows
        // on its next run. A type other than logo or album stores nothing.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(path);
                conn = (HttpURLConnection) url.openConnection();
                // The device Authorization header is added only for the device's own address, not
                // for other image hosts named in the status reply.
                if (isDeviceUrl(url)) conn.setRequestProperty("Authorization", AppState.authHeader);
                conn.setDoInput(true);
                conn.connect();
                InputStream in = conn.getInputStream();
                Bitmap decoded;
                // The stream is closed even if decoding throws; decodeStream returns null for data
                // it cannot decode, and that leaves the cache unchanged.
                try { decoded = BitmapFactory.decodeStream(in); } finally { in.close(); }
                if (decoded != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    decoded.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    // The image is cached as Base64 PNG in AppState, so the bytes outlive this
                    // activity instance.
                    String encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    switch (type) {
                        case "logo":
                            AppState.logoBase64 = encoded;
                            AppState.logoLoaded = true;
                            break;
                        case "album":
                            AppState.albumBase64 = encoded;
                            AppState.albumLoaded = true;
                            break;
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // cached images are still decoded below
            } finally {
                if (conn != null) conn.disconnect();
                if (AppState.logoBase64 != null) {
                    byte[] b = Base64.decode(AppState.logoBase64, Base64.DEFAULT);
                    Bitmap d = BitmapFactory.decodeByteArray(b, 0, b.length);
                    // Scaling uses logoWidth and logoHeight set in onCreate; cached data that
                    // fails to decode sets the bitmap to null.
                    logoBitmap = (d != null) ? Bitmap.createScaledBitmap(d, logoWidth, logoHeight, true) : null;
                }
                if (AppState.albumBase64 != null) {
                    byte[] b = Base64.decode(AppState.albumBase64, Base64.DEFAULT);
                    Bitmap d = BitmapFactory.decodeByteArray(b, 0, b.length);
                    albumBitmap = (d != null) ? Bitmap.createScaledBitmap(d, albumWidth, albumHeight, true) : null;
                }
            }
        }).start();
    }

    // Periodic status polling
    final void schedulePoll(int delay) {
        // Restarts the status poll. It resets the scan retry counter, cancels any chain or poll,
        // and after delay milliseconds runs a tick every second. A tick starts GetFMStatus only
        // when no request is pending and parses the reply one second later if it has arrived. The
        // tick reposts itself either way, so the poll runs until clearHandlers stops it.
        try {
            retryCount = 0;
            clearHandlers();
            statusHandler = new Handler();
            statusHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/GetFMStatus";
                        new HttpFetcher(url, 0);
                        // The parse is posted on a fresh Handler that is not kept, so
                        // clearHandlers does not cancel a parse that is already scheduled.
                        new Handler().postDelayed(() -> {
                            if (AppState.requestDone) parseStatus();
                        }, 1000);
                    }
                    statusHandler.postDelayed(this, 1000);
                }
            }, delay);
        } catch (Exception e) { }
    }

    /**
     * Hands the current station id and name to IRActivity with from set to SF_FM and closes this
     * screen; leaving is set first so that onStop does not flag a quit.
     */
    private void openSfIr() {
        leaving = true;
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putString("id", stationId);
        bundle.putString("name", stationName);
        bundle.putString("from", "SF_FM");
        intent.putExtras(bundle);
        intent.setClass(activity, IRActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    // Connect/init controller
    private void connect(String pin) {
        // Starts InitController with the PIN and then checks AppState.connectState every 500 ms.
        // Only ticks on which a reply has arrived raise reconnectCount. A state E runs reconnect
        // at once, and any state other than Y, P or E runs it on the 11th counted reply. reconnect
        // calls connect again, which resets the counter to 0 and starts a new round.
        try {
            // The status poll would take the init reply from AppState.responseText, so it stops here.
            clearHandlers();
            loadLayout.setVisibility(View.VISIBLE);
            new InitController(pin);
            reconnectCount = 0;
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        reconnectCount++;
                        try {
                            if (AppState.connectState.equals("Y")) {
                                // AppState.pin changes only after a successful login, so a later
                                // reconnect retries with the last PIN that worked, not with a
                                // rejected one.
                                AppState.pin = pin;
                                SharedPreferences sp = getSharedPreferences("PIN", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString(AppState.savedDeviceName, pin);
                                editor.apply();
                                // "Y" means the login succeeded: the PIN is saved under
                                // AppState.savedDeviceName and the main screen opens. "P" asks for a PIN.
                                goMain();
                            } else if (AppState.connectState.equals("P")) { showPinDialog(); }
                            else if (!AppState.connectState.equals("E") && reconnectCount <= 10) handler.postDelayed(this, 500);
                            else reconnect();
                        } catch (Exception e) { reconnect(); }
                    } else { handler.postDelayed(this, 500); }
                }
            }, 1000);
        } catch (Exception e) { reconnect(); }
    }

    // Reset all UI state
    private void resetState() {
        // Clears everything tied to the current station: the logo, background blur, info panel,
        // Spotify link, RDS text, station id and name, the parsed track fields and their shown
        // copies, and both image caches, so the next status reply is handled like a new station.
        // invalidateOptionsMenu rebuilds the menu, which hides the station-list item now that
        // sfExist is false. The view fields are null-checked because onCreate calls this before
        // bindViews has run.
        try {
            if (ivLogo != null) ivLogo.setVisibility(View.GONE);
            if (blurLayout != null) blurLayout.setBackground(null);
            if (infoLayout != null) infoLayout.setVisibility(View.GONE);
            spotifyUri = null;
            if (tvSpotify != null) tvSpotify.setVisibility(View.GONE);
            if (mtRds != null) mtRds.setText("");
            stationName = "";
            stationId = "";
            lastArtist = lastStationInfo = lastSong = lastComposer = lastLyricist = "";
            stationInfo = streamFormat = artistText = songText = composerText = lyricistText = "";
            stereoStatus = rdsText = "";
            albumSet = false;
            AppState.logoLoaded = AppState.albumLoaded = false;
            sfExist = false;
            AppState.logoBase64 = AppState.albumBase64 = null;
            logoBitmap = albumBitmap = null;
            invalidateOptionsMenu();
        } catch (Exception e) { }
    }

    private void reconnect() {
        // Hides the overlay, restores ready and calls connect with the stored PIN, then shows the
        // reconnect notice.
        try { loadLayout.setVisibility(View.GONE); ready = true; connect(AppState.pin); Toast.makeText(activity, R.string.notice_recon, Toast.LENGTH_SHORT).show(); }
        catch (Exception e) { }
    }

    private void goMain() {
        // Used after a successful login; setting leaving keeps onStop from flagging a quit.
        leaving = true;
        Intent it = new Intent(); it.setClass(activity, MainActivity.class); startActivity(it); finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Runs after SetFMFAV. A reply containing OK reloads the preset list so that the buttons show
     * the new slot; any other reply resumes polling. ready is set first because requestFavList
     * only acts when it is true.
     */
    private void checkFavState() { ready = true; if (AppState.responseText.contains("OK")) requestFavList(); else schedulePoll(1000); }

    // Parse XML status response
    private void parseStatus() {
        // Parses the GetFMStatus XML in AppState.responseText with a pull parser. The name of the
        // latest start tag decides where each non-whitespace text event goes, so nesting is
        // ignored and tags are read as one flat list. A tag missing from the reply leaves its
        // static field at the previous value, except rdsText, which is cleared first. refreshUi
        // runs in finally, so the screen is redrawn even when parsing stops partway on an
        // exception.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int event = parser.getEventType();
            String itemName = null;
            rdsText = "";
            // These locals collect values whose absence matters after the loop: an empty sig
            // selects the no-signal icon, and an empty search leaves the scan state alone.
            String sig = "";
            String search = "";
            String stream = "";
            String streamInfo = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        itemName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (itemName == null || parser.isWhitespace()) break;
                        switch (itemName) {
                            case "Signal": sig = parser.getText(); break;
                            case "Sound": stereoStatus = parser.getText(); break;
                            case "Freq": frequencyText = parser.getText().trim(); break;
                            case "Search": search = parser.getText(); break;
                            case "RDS": rdsText = parser.getText(); break;
                            case "song": {
                                String code = parser.getText();
                                // Text that the GBK encoder cannot represent is ignored and the
                                // previous value is kept, so these labels only take text in that
                                // character set.
                                if (code != null && Charset.forName("GBK").newEncoder().canEncode(code)) {
                                    songText = code.trim();
                                }
                                break;
                            }
                            case "artist": {
                                String code = parser.getText();
                                if (code != null && Charset.forName("GBK").newEncoder().canEncode(code)) {
                                    artistText = code.trim();
                                }
                                break;
                            }
                            case "lyricist": {
                                String code = parser.getText();
                                if (code != null && Charset.forName("GBK").newEncoder().canEncode(code)) lyricistText = code;
                                break;
                            }
                            case "composer": {
                                String code = parser.getText();
                                if (code != null && Charset.forName("GBK").newEncoder().canEncode(code)) composerText = code;
                                break;
                            }
                            case "stream_format": {
                                stream = parser.getText();
                                if (stream != null) streamFormat = stream;
                                break;
                            }
                            case "station_info": {
                                streamInfo = parser.getText();
                                if (streamInfo != null) stationInfo = streamInfo;
                                break;
                            }
                            case "vol": {
                                String code = parser.getText();
                                // A vol or mute value that is not a number throws
                                // NumberFormatException, which ends the parse; tags after it keep
                                // their old values, and refreshUi still runs.
                                if (code != null) AppState.volume = Integer.parseInt(code);
                                break;
                            }
                            case "mute": {
                                String code = parser.getText();
                                if (code != null) AppState.mute = Integer.parseInt(code);
                                break;
                            }
                            case "SF_Exist": {
                                String code = parser.getText();
                                // Only the exact text 1 makes the station list available;
                                // onCreateOptionsMenu shows its menu item from this flag.
                                if (code != null) sfExist = code.equals("1");
                                break;
                            }
                            case "station_id": {
                                String code = parser.getText();
                                if (code != null) stationId = code;
                                break;
                            }
                            case "station_name": {
                                String code = parser.getText();
                                if (code != null) stationName = code;
                                break;
                            }
                            case "logo_img": {
                                String code = parser.getText();
                                // A download starts only while the slot is not marked loaded;
                                // resetState and a track change in refreshUi clear the flags so
                                // that a later reply fetches again.
                                if (code != null && !AppState.logoLoaded) loadImageAsync("logo", code);
                                break;
                            }
                            case "album_img": {
                                String code = parser.getText();
                                if (code != null && !AppState.albumLoaded) loadImageAsync("album", code);
                                break;
                            }
                        }
                        break;
                }
                event = parser.next();
            }
            // frequencyText is parsed into frequency so that the step buttons work from the value
            // the device reports; when it is empty, both keep their old values.
            if (!frequencyText.equals("")) {
                frequency = Double.parseDouble(frequencyText);
                tvFrequency.setText(frequencyText);
            }
            switch (sig) {
                case "1": signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_1); break;
                case "2": signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_2); break;
                case "3": signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_3); break;
                default: signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_0); break;
            }
            // While scanning, a FALSE search flag ends the scan at once and a TRUE flag ends it on
            // the 31st report, because retryCount is reset only by schedulePoll and not by each
            // tick. Either way requestFavList reloads the preset list.
            switch (search) {
                case "TRUE":
                    if (scanning && ++retryCount > 30) { ready = true; scanning = false; requestFavList(); }
                    break;
                case "FALSE":
                    if (scanning) { ready = true; scanning = false; requestFavList(); }
                    break;
            }
            // getText can return null, so both locals are normalized before the fallback test
            // below.
            if (streamInfo == null) streamInfo = "";
            if (stream == null) stream = "";
            // without station info, show the stream format instead
            if (streamInfo.equals("") && !stream.equals("")) stationInfo = streamFormat;
            // stationInfo is non-null here because resetState in onCreate set it to an empty
            // string and later assignments are all non-null.
            stationInfo = stationInfo.trim();
            seekVolume.setProgress(AppState.volume);
            if (AppState.mute == 1) { ibMute.setVisibility(View.VISIBLE); ibVolume.setVisibility(View.GONE); }
            else { ibMute.setVisibility(View.GONE); ibVolume.setVisibility(View.VISIBLE); }
        } catch (Exception e) {
        } finally {
            refreshUi();
        }
    }

    private void finishRequest(String result) {
        // Ends a command. It restores ready, clears scanning and hides the overlay. It then leaves
        // through returnHome when the reply contains INVALID_CMD or result is Error, and otherwise
        // restarts the poll after 100 ms. ready is set before this choice because returnHome only
        // acts when it is true.
        ready = true;
        scanning = false;
        loadLayout.setVisibility(View.GONE);
        if (AppState.responseText.contains("INVALID_CMD") || result.equals("Error")) returnHome();
        else schedulePoll(100);
    }

    private void handleModeResult() {
        // After SetFMMode, an OK result starts a chain that sends gochild id=1 and then gochild
        // id=5, each step waiting for the previous request, before finishRequest. chained records
        // that the chain took over, so the finally block calls finishRequest directly only when
        // the result was not OK or setting up the chain threw. In that case the raw reply, or
        // Error, decides whether to go home.
        String result = AppState.responseText;
        boolean chained = false;
        try {
            if (result.contains("<result>OK</result>")) {
                clearHandlers();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            new HttpFetcher("http://" + AppState.deviceIp + "/gochild?id=1", 0);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        new HttpFetcher("http://" + AppState.deviceIp + "/gochild?id=5", 0);
                                        handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppState.requestDone) finishRequest("");
                                                else handler.postDelayed(this, 200);
                                            }
                                        }, 200);
                                    } else handler.postDelayed(this, 200);
                                }
                            }, 200);
                        } else handler.postDelayed(this, 200);
                    }
                }, 100);
                chained = true;
            }
        } catch (Exception e) { result = "Error"; }
        finally { if (!chained) finishRequest(result); }
    }

    private void readVolume() {
        // Runs one second after setvol is sent. It sets requestDone itself, which opens the gate
        // for the next request, reads vol and mute from the reply when there is one, and restarts
        // the poll in finally whatever happens.
        try {
            ready = true;
            AppState.requestDone = true;
            if (!AppState.responseText.equals("")) {
                // itemName starts as an empty string rather than null, so text before the first
                // tag matches no case instead of making the switch throw.
                String itemName = "";
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(AppState.responseText));
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            itemName = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if (parser.isWhitespace()) break;
                            switch (itemName) {
                                case "vol": {
                                    String code = parser.getText();
                                    if (code != null) AppState.volume = Integer.parseInt(code);
                                    break;
                                }
                                case "mute": {
                                    String code = parser.getText();
                                    if (code != null) AppState.mute = Integer.parseInt(code);
                                    break;
                                }
                            }
                            break;
                    }
                    event = parser.next();
                }
            }
        } catch (Exception e) { } finally { schedulePoll(100); }
    }

    private void gotoPreset(String id) {
        // Tunes to preset slot id, 1 to 5 from the buttons or the pos extra from onCreate. Under
        // the ready gate it clears the screen state, sends GotoFMfav once no request is pending,
        // waits for the reply, clears the state again and ends with finishRequest. If setting up
        // throws, ready is restored and polling resumes after 500 ms.
        try {
            if (ready) {
                ready = false;
                loadLayout.setVisibility(View.VISIBLE);
                tvStatus.setText("");
                clearHandlers();
                resetState();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            new HttpFetcher("http://" + AppState.deviceIp + "/GotoFMfav?fav=" + id, 30000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        resetState();
                                        finishRequest("");
                                    } else {
                                        handler.postDelayed(this, 200);
                                    }
                                }
                            }, 1000);
                        } else {
                            handler.postDelayed(this, 200);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            ready = true;
            schedulePoll(500);
        }
    }

    private void scanDirection(String dir) {
        // Starts a manual search in direction dir. It does not check ready, so its callers clear
        // the gate before calling it. Station state is cleared first so that old track data is not
        // shown during the search, and finishRequest ends the command once the reply is in.
        try {
            Toast.makeText(activity, R.string.scan, Toast.LENGTH_LONG).show();
            resetState();
            clearHandlers();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        new HttpFetcher("http://" + AppState.deviceIp + "/SetFMManualsearch?direction=" + dir, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    resetState();
                                    finishRequest("");
                                } else {
                                    handler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            }, 100);
        } catch (Exception e) {
            ready = true;
            schedulePoll(1000);
        }
    }

    private void setStereoMode(String mode) {
        // Sends SetFMMode with mode stereo or mono under the ready gate and passes the reply to
        // handleModeResult, which also ends the command. While waiting for the reply it checks
        // once a second.
        try {
            if (ready) {
                ready = false;
                loadLayout.setVisibility(View.VISIBLE);
                tvStatus.setText(AppState.waitMessage);
                clearHandlers();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            new HttpFetcher("http://" + AppState.deviceIp + "/SetFMMode?mode=" + mode, 30000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        handleModeResult();
                                    } else {
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                        } else {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            ready = true;
            schedulePoll(1000);
        }
    }

    // Bind views and listeners
    private void bindViews() {
        // Looks up every view of the current layout and attaches the listeners. It runs from
        // onCreate and again from onConfigurationChanged after the layout is replaced, so each
        // call binds the new views. It ends with resetState, which clears all station and track
        // state.
        blurLayout = findViewById(R.id.ll_blur);
        loadLayout = findViewById(R.id.ll_load);
        infoLayout = findViewById(R.id.ll_info);
        tvStatus = findViewById(R.id.tv_stu);
        tvFrequency = findViewById(R.id.tv_frequency);
        // frequencyText must be set before this call; onCreate sets it to 000.00 first.
        tvFrequency.setText(frequencyText);
        mtRds = findViewById(R.id.mt_rds);
        tvFm1 = findViewById(R.id.tv_fm1);
        tvFm2 = findViewById(R.id.tv_fm2);
        tvFm3 = findViewById(R.id.tv_fm3);
        tvFm4 = findViewById(R.id.tv_fm4);
        tvFm5 = findViewById(R.id.tv_fm5);
        tvFm1.setOnClickListener(v -> gotoPreset("1"));
        tvFm2.setOnClickListener(v -> gotoPreset("2"));
        tvFm3.setOnClickListener(v -> gotoPreset("3"));
        tvFm4.setOnClickListener(v -> gotoPreset("4"));
        tvFm5.setOnClickListener(v -> gotoPreset("5"));
        ivSignal = findViewById(R.id.iv_signal);
        ImageView ivBack = findViewById(R.id.iv_rewind);
        ImageView ivP = findViewById(R.id.iv_prev);
        ImageView ivN = findViewById(R.id.iv_next);
        ImageView ivFwd = findViewById(R.id.iv_forward);
        // Each control takes the ready gate itself before calling its command, so a second tap
        // while a command is running is ignored.
        ivBack.setOnClickListener(v -> { if (ready) { ready = false; scanDirection("backword"); } });
        ivFwd.setOnClickListener(v -> { if (ready) { ready = false; scanDirection("forword"); } });
        // Steps by 0.05: from 98.10 the next button gives 98.15, and sendFrequency rounds away
        // floating-point error before sending.
        ivP.setOnClickListener(v -> { if (ready) { ready = false; frequency -= 0.05; sendFrequency(); } });
        ivN.setOnClickListener(v -> { if (ready) { ready = false; frequency += 0.05; sendFrequency(); } });
        ivAdd = findViewById(R.id.iv_add);
        ibMute = findViewById(R.id.ib_mute);
        ibVolume = findViewById(R.id.ib_volume);
        ibMono = findViewById(R.id.ib_mono);
        ibAuto = findViewById(R.id.ib_auto);
        ivAdd.setOnClickListener(v -> showPresetDialog());
        // Only one of the two volume icons is shown, matching the last known mute state.
        if (AppState.mute == 1) ibVolume.setVisibility(View.GONE);
        else ibMute.setVisibility(View.GONE);
        // ACTION_DOWN stops the poll so that a status reply cannot flip the icon while the finger
        // is down. ACTION_UP swaps the icons and sends the new mute state with the current volume.
        // Returning true consumes the whole gesture.
        ibMute.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) { clearHandlers(); return true; }
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                ibMute.setVisibility(View.GONE); ibVolume.setVisibility(View.VISIBLE);
                if (ready) { ready = false; volumeQuery = "vol=" + AppState.volume + "&mute=0"; sendVolume(); }
            }
            return true;
        });
        ibVolume.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) { clearHandlers(); return true; }
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                ibMute.setVisibility(View.VISIBLE); ibVolume.setVisibility(View.GONE);
                if (ready) { ready = false; volumeQuery = "vol=" + AppState.volume + "&mute=1"; sendVolume(); }
            }
            return true;
        });
        seekVolume = findViewById(R.id.sb);
        seekVolume.setMax(AppState.maxVol);
        seekVolume.setProgress(AppState.volume);
        // Dragging to 0 shows the mute icon and builds mute=1. Each change only rebuilds
        // volumeQuery, and the command is sent once, on release. The poll is stopped from the
        // start of the touch so that refreshUi does not reset the slider during a drag.
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int mute = 0;
                if (seekBar.getProgress() == 0) { ibMute.setVisibility(View.VISIBLE); ibVolume.setVisibility(View.GONE); mute = 1; }
                else { ibMute.setVisibility(View.GONE); ibVolume.setVisibility(View.VISIBLE); }
                volumeQuery = "vol=" + progress + "&mute=" + mute;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { clearHandlers(); }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { if (ready) { ready = false; sendVolume(); } }
        });
        ibMute.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) { clearHandlers(); return true; }
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                ibMute.setVisibility(View.GONE); ibVolume.setVisibility(View.VISIBLE);
                volumeQuery = "vol=" + AppState.volume + "&mute=0";
                if (ready) { ready = false; sendVolume(); }
            }
            return true;
        });
        ibVolume.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) { clearHandlers(); return true; }
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                ibMute.setVisibility(View.VISIBLE); ibVolume.setVisibility(View.GONE);
                if (ready) { ready = false; volumeQuery = "vol=" + AppState.volume + "&mute=1"; sendVolume(); }
            }
            return true;
        });
        seekVolume = findViewById(R.id.sb);
        seekVolume.setMax(AppState.maxVol);
        seekVolume.setProgress(AppState.volume);
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int val, boolean fromUser) {
                int mute = 0;
                if (sb.getProgress() == 0) { ibMute.setVisibility(View.VISIBLE); ibVolume.setVisibility(View.GONE); mute = 1; }
                else { ibMute.setVisibility(View.GONE); ibVolume.setVisibility(View.VISIBLE); }
                volumeQuery = "vol=" + val + "&mute=" + mute;
            }
            @Override
            public void onStartTrackingTouch(SeekBar sb) { clearHandlers(); }
            @Override
            public void onStopTrackingTouch(SeekBar sb) { if (ready) { ready = false; sendVolume(); } }
        });
        ibMono.setOnClickListener(v -> showStereoDialog());
        ibAuto.setOnClickListener(v -> showStereoDialog());
        Toolbar toolbar = findViewById(R.id.tb);
        toolbar.setTitle("FM");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); getSupportActionBar().setDisplayShowHomeEnabled(true); }
        ivLogo = findViewById(R.id.iv_logo);
        ivAlbum = findViewById(R.id.iv_album);
        tvSpotify = findViewById(R.id.tv_spotify);
        mtInfo = findViewById(R.id.mt_info);
        mtArtist = findViewById(R.id.mt_artist);
        mtSong = findViewById(R.id.mt_song);
        mtSongwriter = findViewById(R.id.mt_songwriter);
        mtAlbum = findViewById(R.id.mt_album);
        // The four listed language codes get an 11 sp Spotify label, and every other language gets
        // 12 sp.
        switch (AppState.language) {
            case "ger": case "spn": case "por": case "rus":
                tvSpotify.setTextSize(11);
                break;
            default:
                tvSpotify.setTextSize(12);
                break;
        }
        tvSpotify.setOnClickListener(v -> {
            try {
                spotifyOpened = true;
                new ServiceStopper(activity);
                Intent it = new Intent("android.intent.action.VIEW", Uri.parse(spotifyUri));
                startActivity(it);
            } catch (Exception e) {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.spotify.music"));
                startActivity(viewIntent);
            }
        });
        fabRec = findViewById(R.id.fab_rec);
        fabRec.hide();
        // The record button is used only when AppState.commRec is 1; it then starts the status
        // blink and becomes a draggable button.
        if (AppState.commRec == 1) {
            AppState.recordEnabled = true;
            startRecPolling();
            updateRecButton();
            fabRec.show();
            fabRec.setOnTouchListener(new View.OnTouchListener() {
                float x, y, rX, rY;
                int moved;
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // x and y are the offsets between the view position and the finger, so
                            // the button keeps its grip point while it is dragged.
                            x = v.getX() - e.getRawX();
                            y = v.getY() - e.getRawY();
                            moved = 0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            fabRec.setImageResource(R.drawable.btn_rec_click);
                            rX = e.getRawX() + x;
                            // Keeps the button on screen: horizontally between 0 and screenWidth
                            // minus recWidth, vertically between one recHeight from the top and
                            // one recHeight from the bottom. On a screen 1080 wide with recWidth
                            // 150, x stays within 0 to 930.
                            if (rX < 0) rX = 0;
                            else if (rX > AppState.screenWidth - AppState.recWidth) rX = AppState.screenWidth - AppState.recWidth;
                            rY = e.getRawY() + y;
                            if (rY < AppState.recHeight) rY = AppState.recHeight;
                            else if (rY > AppState.screenHeight - AppState.recHeight) rY = AppState.screenHeight - AppState.recHeight;
                            v.setX(rX);
                            v.setY(rY);
                            moved++;
                            break;
                        case MotionEvent.ACTION_UP:
                            fabRec.setImageResource(R.drawable.btn_rec);
                            // a short touch counts as a click
                            if (moved <= 8) { v.performClick(); sendRecord(); }
                            break;
                        // Other actions, such as a cancel, restore the icon and report the event
                        // as unhandled.
                        default:
                            fabRec.setImageResource(R.drawable.btn_rec);
                            return false;
                    }
                    return true;
                }
            });
        }
        // Runs last, after the views exist, so the new layout starts blank and its labels are
        // filled by the next status reply.
        resetState();
    }

    private void sendVolume() {
        // Sends setvol with the query built by the volume controls, for example vol=12&mute=0,
        // once no request is pending. One second later it hands over to readVolume, which reads
        // the reply and restarts the poll. If setting up throws, readVolume still runs to restore
        // ready and the poll.
        try {
            clearHandlers();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        new HttpFetcher("http://" + AppState.deviceIp + "/setvol?" + volumeQuery, 3000);
                        new Handler().postDelayed(() -> readVolume(), 1000);
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            readVolume();
        }
    }

    private void updateRecButton() {
        // recordStatus 2 shows the failed icon and any other value the normal one; the button is
        // re-enabled either way.
        if (AppState.recordStatus == 2) fabRec.setImageResource(R.drawable.btn_rec_fail);
        else fabRec.setImageResource(R.drawable.btn_rec);
        fabRec.setEnabled(true);
    }

    private void sendFrequency() {
        // Tunes to frequency. It rounds the value to two decimals, splits it into whole and
        // fractional parts and sends SetFMFreq. It then waits for the reply before restoring
        // ready, clearing state and restarting the poll. Callers have already taken the ready
        // gate.
        clearHandlers();
        resetState();
        Toast.makeText(activity, R.string.scan, Toast.LENGTH_SHORT).show();
        try {
            // US symbols keep the decimal point a dot whatever the device locale, so the split
            // below works; 98.09999999999999 formats as 98.10 and parses back to 98.1.
            frequency = Double.parseDouble(new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.US)).format(frequency));
            String[] freqs = String.valueOf(frequency).split("\\.");
            String freq = freqs[0];
            String freqDec = freqs[1];
            // String.valueOf drops a trailing zero, so 98.1 splits into 98 and 1 and the fraction
            // is padded to 10; 100.0 gives freqlow 00.
            if (freqDec.length() == 1) freqDec = freqDec + "0";
            String url = "http://" + AppState.deviceIp + "/SetFMFreq?freqhigh=" + freq + "&freqlow=" + freqDec;
            new HttpFetcher(url, 30000);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        ready = true;
                        resetState();
                        schedulePoll(500);
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            ready = true;
            schedulePoll(500);
        }
    }

    // Refresh all UI elements
    private void refreshUi() {
        // Redraws the screen from the static state after each status parse and after the preset
        // list loads. It sets the frequency, RDS, signal, volume, mute and stereo icons, repaints
        // the preset buttons, logo, album art and blurred backgrounds, updates the track labels,
        // and starts a Spotify lookup when the track changes. Exceptions are swallowed, so a
        // failure stops the redraw at that point until the next call.
        try {
            if (!frequencyText.equals("")) tvFrequency.setText(frequencyText);
            if (!rdsText.contentEquals(mtRds.getText())) mtRds.setText(rdsText);
            ivSignal.setImageBitmap(signalBitmap);
            seekVolume.setProgress(AppState.volume);
            if (AppState.mute == 1) { ibMute.setVisibility(View.VISIBLE); ibVolume.setVisibility(View.GONE); }
            else { ibMute.setVisibility(View.GONE); ibVolume.setVisibility(View.VISIBLE); }
            // STEREO shows the auto icon; any other sound value shows the mono icon.
            if (stereoStatus.equals("STEREO")) { ibMono.setVisibility(View.GONE); ibAuto.setVisibility(View.VISIBLE); }
            else { ibMono.setVisibility(View.VISIBLE); ibAuto.setVisibility(View.GONE); }
            // All preset buttons are first reset to gray, plain and disabled; the code below
            // enables the filled ones and highlights the tuned one.
            tvFm1.setTextColor(ContextCompat.getColor(activity, R.color.gray_light));
            tvFm2.setTextColor(ContextCompat.getColor(activity, R.color.gray_light));
            tvFm3.setTextColor(ContextCompat.getColor(activity, R.color.gray_light));
            tvFm4.setTextColor(ContextCompat.getColor(activity, R.color.gray_light));
            tvFm5.setTextColor(ContextCompat.getColor(activity, R.color.gray_light));
            tvFm1.setBackgroundResource(R.drawable.btn);
            tvFm2.setBackgroundResource(R.drawable.btn);
            tvFm3.setBackgroundResource(R.drawable.btn);
            tvFm4.setBackgroundResource(R.drawable.btn);
            tvFm5.setBackgroundResource(R.drawable.btn);
            tvFm1.setEnabled(false);
            tvFm2.setEnabled(false);
            tvFm3.setEnabled(false);
            tvFm4.setEnabled(false);
            tvFm5.setEnabled(false);
            // During a scan the add button is disabled and the preset buttons stay disabled from
            // the reset above.
            if (scanning) {
                ivAdd.setEnabled(false);
            } else {
                boolean matched = false;
                // A hotkeyCount of 0 or less is treated as 5 slots.
                int total = (AppState.hotkeyCount > 0) ? AppState.hotkeyCount : 5;
                if (total < 4) tvFm4.setVisibility(View.GONE);
                if (total < 5) tvFm5.setVisibility(View.GONE);
                // Buttons are filled only for five or fewer entries. With more entries, which
                // parseFavList keeps when hotkeyCount is above 5, each button shows the frequency
                // label string and stays disabled.
                int favCount = AppState.fmFavorites.length();
                String p1 = "000.00", p2 = "000.00", p3 = "000.00", p4 = "000.00", p5 = "000.00";
                if (favCount <= 5) {
                    for (int i = 0; i < favCount; i++) {
                        JSONObject obj = AppState.fmFavorites.getJSONObject(i);
                        String freq = obj.getString("freq");
                        String status = "";
                        if (!obj.isNull("status")) status = obj.getString("status");
                        switch (i) {
                            case 0:
                                // A slot whose status is emptyfile keeps its frequency text but
                                // stays gray and disabled.
                                if (!status.equals("emptyfile")) { tvFm1.setTextColor(ContextCompat.getColor(activity, R.color.white)); tvFm1.setEnabled(true); }
                                p1 = freq; break;
                            case 1:
                                if (!status.equals("emptyfile")) { tvFm2.setTextColor(ContextCompat.getColor(activity, R.color.white)); tvFm2.setEnabled(true); }
                                p2 = freq; break;
                            case 2:
                                if (!status.equals("emptyfile")) { tvFm3.setTextColor(ContextCompat.getColor(activity, R.color.white)); tvFm3.setEnabled(true); }
                                p3 = freq; break;
                            case 3:
                                if (!status.equals("emptyfile")) { tvFm4.setTextColor(ContextCompat.getColor(activity, R.color.white)); tvFm4.setEnabled(true); }
                                p4 = freq; break;
                            case 4:
                                if (!status.equals("emptyfile")) { tvFm5.setTextColor(ContextCompat.getColor(activity, R.color.white)); tvFm5.setEnabled(true); }
                                p5 = freq; break;
                        }
                    }
                    tvFm1.setText(p1);
                    tvFm2.setText(p2);
                    tvFm3.setText(p3);
                    tvFm4.setText(p4);
                    tvFm5.setText(p5);
                    // Presets are compared with the reported frequency as text, so 98.10 matches
                    // only the string 98.10; a matching preset is shown as selected and disabled.
                    if (p1.equals(frequencyText)) { matched = true; tvFm1.setEnabled(false); tvFm1.setTextColor(ContextCompat.getColor(activity, R.color.blue_focus)); tvFm1.setBackgroundResource(R.drawable.btn_bar_click); }
                    if (p2.equals(frequencyText)) { matched = true; tvFm2.setEnabled(false); tvFm2.setTextColor(ContextCompat.getColor(activity, R.color.blue_focus)); tvFm2.setBackgroundResource(R.drawable.btn_bar_click); }
                    if (p3.equals(frequencyText)) { matched = true; tvFm3.setEnabled(false); tvFm3.setTextColor(ContextCompat.getColor(activity, R.color.blue_focus)); tvFm3.setBackgroundResource(R.drawable.btn_bar_click); }
                    if (p4.equals(frequencyText)) { matched = true; tvFm4.setEnabled(false); tvFm4.setTextColor(ContextCompat.getColor(activity, R.color.blue_focus)); tvFm4.setBackgroundResource(R.drawable.btn_bar_click); }
                    if (p5.equals(frequencyText)) { matched = true; tvFm5.setEnabled(false); tvFm5.setTextColor(ContextCompat.getColor(activity, R.color.blue_focus)); tvFm5.setBackgroundResource(R.drawable.btn_bar_click); }
                } else {
                    tvFm1.setText(R.string.frequency);
                    tvFm2.setText(R.string.frequency);
                    tvFm3.setText(R.string.frequency);
                    tvFm4.setText(R.string.frequency);
                    tvFm5.setText(R.string.frequency);
                }
                // The add button is enabled only when the tuned frequency is not a preset and the
                // preset list is not empty.
                if (!matched && AppState.fmFavorites.length() != 0) {
                    ivAdd.setEnabled(true);
                    ivAdd.setImageResource(R.drawable.ic_preset_add);
                    ivAdd.setBackgroundResource(R.drawable.btn);
                } else {
                    ivAdd.setEnabled(false);
                    ivAdd.setImageResource(R.drawable.ic_preset_added);
                    ivAdd.setBackgroundResource(R.drawable.btn_bar_click);
                }
            }
            invalidateOptionsMenu();
            // The blurred logo becomes the background only while there is no album image; the
            // album blur takes precedence.
            if (logoBitmap != null) {
                ivLogo.setVisibility(View.VISIBLE);
                ivLogo.setImageBitmap(logoBitmap);
                if (albumBitmap == null) {
                    ivLogo.setBackgroundResource(R.drawable.shadow);
                    Bitmap blurred = BitmapBlurrer.blur(activity, logoBitmap);
                    BitmapDrawable draw = new BitmapDrawable(getResources(), blurred);
                    blurLayout.setBackground(draw);
                }
            } else {
                ivLogo.setVisibility(View.GONE);
                blurLayout.setBackground(null);
            }
            if (albumBitmap != null) {
                // albumSet makes the album image and its blur apply once per loaded image, not on
                // every poll.
                if (!albumSet && AppState.albumLoaded) {
                    albumSet = true;
                    ivAlbum.setImageBitmap(albumBitmap);
                    Bitmap blurred = BitmapBlurrer.blur(activity, albumBitmap);
                    BitmapDrawable draw = new BitmapDrawable(getResources(), blurred);
                    blurLayout.setBackground(draw);
                }
            } else {
                ivAlbum.setImageBitmap(defaultAlbumBitmap);
            }
            if (!stationInfo.equals("")) {
                infoLayout.setVisibility(View.VISIBLE);
                if (!lastStationInfo.equals(stationInfo)) { lastStationInfo = stationInfo; mtInfo.setText(stationInfo); }
            } else mtInfo.setText(R.string.hint_dash);
            // a new track clears the album data and starts a Spotify lookup
            if (!songText.equals(lastSong) || !artistText.equals(lastArtist)) {
                // This test runs before lastSong and lastArtist are updated below, and moving it
                // after them would hide every change. Clearing logoLoaded as well makes the next
                // reply fetch the logo again. A lookup needs both song and artist.
                albumBitmap = null;
                albumSet = false;
                AppState.albumLoaded = false;
                AppState.logoLoaded = false;
                lyricistText = composerText = "";
                ivAlbum.setImageBitmap(defaultAlbumBitmap);
                // The thread reads songText and artistText when it runs and writes spotifyUri; the
                // link appears on a later refresh.
                if (!songText.equals("") && !artistText.equals("")) new SpotifyLookupThread().start();
                else spotifyUri = null;
            }
            if (!artistText.equals("")) {
                infoLayout.setVisibility(View.VISIBLE);
                if (!lastArtist.equals(artistText)) { lastArtist = artistText; mtArtist.setText(artistText); }
            } else { lastArtist = ""; mtArtist.setText(R.string.hint_dash); }
            if (!songText.equals("")) {
                infoLayout.setVisibility(View.VISIBLE);
                if (!lastSong.equals(songText)) { lastSong = songText; mtSong.setText(songText); }
            } else { lastSong = ""; mtSong.setText(R.string.hint_dash); }
            // The info panel is hidden only when station info, artist and song are all empty.
            if (stationInfo.equals("") && artistText.equals("") && songText.equals("")) infoLayout.setVisibility(View.GONE);
            if (!composerText.equals("")) {
                if (!lastComposer.equals(composerText)) { lastComposer = composerText; mtAlbum.setText(composerText); mtAlbum.requestFocus(); }
                mtAlbum.setVisibility(View.VISIBLE);
            } else mtAlbum.setVisibility(View.GONE);
            if (!lyricistText.equals("")) {
                if (!lastLyricist.equals(lyricistText)) { lastLyricist = lyricistText; mtSongwriter.setText(lyricistText); mtSongwriter.requestFocus(); }
                mtSongwriter.setVisibility(View.VISIBLE);
            } else mtSongwriter.setVisibility(View.GONE);
            if (spotifyUri != null) tvSpotify.setVisibility(View.VISIBLE);
            else tvSpotify.setVisibility(View.GONE);
        } catch (Exception e) { }
    }

    public void showPresetDialog() {
        // Shows a slot picker for saving the tuned frequency. Each visible slot shows its current
        // preset frequency or 000.00, and tapping one calls saveFavorite with its 1-based number
        // and closes the dialog.
        try {
            String p1 = "000.00", p2 = "000.00", p3 = "000.00", p4 = "000.00", p5 = "000.00";
            // total is min(hotkeyCount, list length). With hotkeyCount 0 or an empty list, total
            // is 0 and only the first slot remains, showing "000.00".
            int total = AppState.hotkeyCount;
            if (total > AppState.fmFavorites.length()) total = AppState.fmFavorites.length();
            if (AppState.fmFavorites.length() > 0) {
                for (int i = 0; i < total; i++) {
                    JSONObject obj = AppState.fmFavorites.getJSONObject(i);
                    String freq = obj.getString("freq");
                    switch (i) {
                        case 0: p1 = freq; break;
                        case 1: p2 = freq; break;
                        case 2: p3 = freq; break;
                        case 3: p4 = freq; break;
                        case 4: p5 = freq; break;
                    }
                }
            }
            View layoutView = View.inflate(this, R.layout.add_fav, null);
            TextView tvTitle = layoutView.findViewById(R.id.tv_title);
            TextView fav1 = layoutView.findViewById(R.id.tv_p1);
            TextView fav2 = layoutView.findViewById(R.id.tv_p2);
            TextView fav3 = layoutView.findViewById(R.id.tv_p3);
            TextView fav4 = layoutView.findViewById(R.id.tv_p4);
            TextView fav5 = layoutView.findViewById(R.id.tv_p5);
            TextView tvAdd = layoutView.findViewById(R.id.tv_add);
            // Slots four and five are made visible first and hidden below when total is under 4 or
            // 5; the layout's add button is hidden.
            fav4.setVisibility(View.VISIBLE);
            fav5.setVisibility(View.VISIBLE);
            tvAdd.setVisibility(View.GONE);
            ImageView ivClose = layoutView.findViewById(R.id.iv_close);
            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            ivClose.setOnClickListener(v -> dialog.dismiss());
            tvTitle.setText(R.string.preset);
            fav1.setText(p1);
            fav2.setText(p2);
            fav3.setText(p3);
            fav4.setText(p4);
            fav5.setText(p5);
            fav1.setOnClickListener(v -> { saveFavorite(1); dialog.dismiss(); });
            fav2.setOnClickListener(v -> { saveFavorite(2); dialog.dismiss(); });
            fav3.setOnClickListener(v -> { saveFavorite(3); dialog.dismiss(); });
            fav4.setOnClickListener(v -> { saveFavorite(4); dialog.dismiss(); });
            fav5.setOnClickListener(v -> { saveFavorite(5); dialog.dismiss(); });
            if (total < 2) fav2.setVisibility(View.GONE);
            if (total < 3) fav3.setVisibility(View.GONE);
            if (total < 4) fav4.setVisibility(View.GONE);
            if (total < 5) fav5.setVisibility(View.GONE);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layoutView);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) { }
    }

    public void saveFavorite(final int id) {
        // Stores the tuned frequency in preset slot id. Once no request is pending it splits
        // frequencyText at the dot, so 98.10 gives freqhigh 98 and freqlow 10, sends SetFMFAV and
        // passes the reply to checkFavState. If setting up throws, the exception text becomes the
        // reply, so checkFavState resumes polling unless that text contains OK.
        try {
            if (ready) {
                ready = false;
                loadLayout.setVisibility(View.VISIBLE);
                tvStatus.setText(AppState.waitMessage);
                clearHandlers();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            String[] parts = frequencyText.split("\\.");
                            String highPart = parts[0].trim();
                            String lowPart = parts[1].trim();
                            String url = "http://" + AppState.deviceIp + "/SetFMFAV?fav=" + id + "&freqhigh=" + highPart + "&freqlow=" + lowPart;
                            new HttpFetcher(url, 5000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        checkFavState();
                                    } else {
                                        handler.postDelayed(this, 200);
                                    }
                                }
                            }, 1000);
                        } else {
                            handler.postDelayed(this, 200);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            AppState.responseText = e.toString();
            checkFavState();
        }
    }

    public void goToMainActivity() {
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    public void requestFavList() {
        // Fetches the preset list under the ready gate and hands the reply to parseFavList, which
        // ends the command. If setting up throws, only ready is restored.
        try {
            if (ready) {
                ready = false;
                loadLayout.setVisibility(View.VISIBLE);
                tvStatus.setText(AppState.waitMessage);
                clearHandlers();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            new HttpFetcher("http://" + AppState.deviceIp + "/GetFMFAVlist", 30000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) parseFavList();
                                    else handler.postDelayed(this, 100);
                                }
                            }, 1000);
                        } else {
                            handler.postDelayed(this, 100);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) { ready = true; }
    }

    public void startRecPolling() {
        // Each second, maps AppState.recordStatus to the button. Status 1 sets recordMode 0 and
        // swaps between the normal and disabled icons, so each shows for one second. Status 0 and
        // status 2 set recordMode 1 and show the normal or failed icon, and other values change
        // nothing. sendRecord passes recordMode on. The loop runs on recHandler until stopRecPoll.
        try {
            recTick = 0;
            stopRecPoll();
            recHandler = new Handler();
            recHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppState.recordStatus) {
                        case 0:
                            AppState.recordMode = 1;
                            updateRecButton();
                            break;
                        case 1:
                            AppState.recordMode = 0;
                            recTick++;
                            if (recTick % 2 == 0) fabRec.setImageResource(R.drawable.btn_rec);
                            else fabRec.setImageResource(R.drawable.btn_rec_dis);
                            break;
                        case 2:
                            AppState.recordMode = 1;
                            updateRecButton();
                            break;
                    }
                    recHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) { }
    }

    public void returnHome() {
        // Leaves the FM screen. Under the ready gate it sends gochild id=1 and passes the reply to
        // parseSwUpdate, which chooses between the main screen and the launch screen. When ready
        // is false the call does nothing, so back presses during a command are ignored.
        if (ready) {
            ready = false;
            loadLayout.setVisibility(View.VISIBLE);
            tvStatus.setText("");
            clearHandlers();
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
                                if (AppState.requestDone) parseSwUpdate();
                                else handler.postDelayed(this, 200);
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            }, 100);
        }
    }

    public void parseFavList() {
        // Rebuilds AppState.fmFavorites from the GetFMFAVlist XML: Freq and status text are
        // collected into a JSON object that is added when its item tag closes. The list is
        // replaced before parsing, so an error leaves it partly filled. The finally block warns
        // when the list is empty, redraws and ends the command, and a parse error passes Error so
        // that finishRequest goes home.
        String result = AppState.responseText;
        try {
            AppState.fmFavorites = new JSONArray();
            JSONObject obj = new JSONObject();
            String itemName = "";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(result));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        itemName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (parser.isWhitespace()) break;
                        switch (itemName) {
                            case "Freq": {
                                String fv = parser.getText();
                                if (fv != null) obj.put("freq", fv.trim());
                                break;
                            }
                            case "status": {
                                String sv = parser.getText();
                                if (sv != null) obj.put("status", sv);
                                break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("item")) {
                            // At most max(5, hotkeyCount) entries are kept. With hotkeyCount 3 the
                            // "< 5" test still admits five, and with hotkeyCount 8 eight are kept.
                            // An item without a Freq is dropped, and each closing item tag starts
                            // a fresh object.
                            if (!obj.isNull("freq") && ((AppState.hotkeyCount > 0 && AppState.fmFavorites.length() < AppState.hotkeyCount) || AppState.fmFavorites.length() < 5)) {
                                AppState.fmFavorites.put(obj);
                            }
                            obj = new JSONObject();
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            result = "Error";
        } finally {
            if (AppState.fmFavorites.length() == 0) Toast.makeText(activity, R.string.no_signal, Toast.LENGTH_LONG).show();
            refreshUi();
            finishRequest(result);
        }
    }

    public void parseSwUpdate() {
        // Reads the SWUpdate value from the gochild reply into AppState.swUpdate, sets
        // swUpdateState to N and sets leaving so that onStop does not flag a quit. A parse error,
        // a reply containing INVALID_CMD or a reply equal to Error exits to the launch screen
        // through AllApplication; otherwise the main screen opens.
        String result = AppState.responseText;
        try {
            String itemName = "";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(result));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        itemName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (itemName != null && itemName.equals("SWUpdate") && !parser.isWhitespace()) {
                            AppState.swUpdate = parser.getText();
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            AppState.swUpdateState = "N";
            leaving = true;
            ready = true;
            AllApplication.getInstance().exitToLaunch(activity);
            return;
        }
        AppState.swUpdateState = "N";
        leaving = true;
        ready = true;
        if (result.contains("INVALID_CMD") || result.equals("Error")) AllApplication.getInstance().exitToLaunch(activity);
        else goToMainActivity();
    }

    public void showQuitDialog() {
        // Asks before quitting. Confirming shows the overlay, sets leaving and hands the exit to
        // AppExitHelper; closing only dismisses the dialog.
        View layoutView = View.inflate(activity, R.layout.alert, null);
        TextView tvTitle = layoutView.findViewById(R.id.tv_alert_title);
        TextView tvMsg = layoutView.findViewById(R.id.tv_alert_msg);
        TextView tvOk = layoutView.findViewById(R.id.tv_ok);
        ImageView ivClose = layoutView.findViewById(R.id.iv_close);
        tvTitle.setText(R.string.quit);
        tvMsg.setText(R.string.msg_exit);
        Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        ivClose.setOnClickListener(v -> dialog.dismiss());
        tvOk.setText(R.string.yes);
        tvOk.setOnClickListener(v -> {
            dialog.dismiss();
            loadLayout.setVisibility(View.VISIBLE);
            tvStatus.setText("");
            leaving = true;
            new AppExitHelper(activity);
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutView);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void sendRecord() {
        // Starts VinylRecordStarter with the current recordMode and disables the button until a
        // reply is in. mode is captured first because the record poll can change
        // AppState.recordMode in the meantime. Once the reply arrives the poll restarts, and a
        // reply containing <rt>OK</rt> for mode 0 refreshes the icon from recordStatus. This
        // command does not use the ready gate.
        final int mode = AppState.recordMode;
        clearHandlers();
        new VinylRecordStarter(AppState.recordMode);
        loadLayout.setVisibility(View.VISIBLE);
        fabRec.setEnabled(false);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    loadLayout.setVisibility(View.GONE);
                    fabRec.setEnabled(true);
                    fabRec.setImageResource(R.drawable.btn_rec);
                    schedulePoll(1000);
                    if (AppState.responseText.contains("<rt>OK</rt>") && mode == 0) updateRecButton();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    // Show mono/stereo selector
    public void showStereoDialog() {
        // Offers the two sound modes: the option button sends stereo and shows the auto icon, and
        // the OK button sends mono and shows the mono icon. The icon changes before the device
        // confirms, and the next status reply sets it from the reported Sound value. Either button
        // dismisses the dialog even if the command throws.
        try {
            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            View layoutView = View.inflate(activity, R.layout.alert, null);
            TextView tvTitle = layoutView.findViewById(R.id.tv_alert_title);
            TextView tvMsg = layoutView.findViewById(R.id.tv_alert_msg);
            TextView tvOp = layoutView.findViewById(R.id.tv_op);
            TextView tvOk = layoutView.findViewById(R.id.tv_ok);
            ImageView ivClose = layoutView.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(v -> dialog.dismiss());
            tvTitle.setText(R.string.fm);
            tvMsg.setText(R.string.stereo_set);
            tvOp.setVisibility(View.VISIBLE);
            tvOp.setText(R.string.auto);
            tvOp.setOnClickListener(v -> {
                try {
                    loadLayout.setVisibility(View.VISIBLE);
                    tvStatus.setText(AppState.waitMessage);
                    ibMono.setVisibility(View.GONE);
                    ibAuto.setVisibility(View.VISIBLE);
                    setStereoMode("stereo");
                } catch (Exception e) { }
                finally { dialog.dismiss(); }
            });
            tvOk.setText(R.string.mono);
            tvOk.setOnClickListener(v -> {
                try {
                    ibMono.setVisibility(View.VISIBLE);
                    ibAuto.setVisibility(View.GONE);
                    setStereoMode("mono");
                } catch (Exception e) { }
                finally { dialog.dismiss(); }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layoutView);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) { }
    }

    // Stop recording polling
    public void stopRecPoll() {
        if (recHandler != null) recHandler.removeCallbacksAndMessages(null);
    }

    // Lifecycle callbacks
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Handles a configuration change in place: it remeasures the screen, loads the layout for
        // the new orientation and rebinds the views, which also clears state through resetState.
        // The overlay is hidden afterwards.
        super.onConfigurationChanged(configuration);
        new ScreenMetrics(activity);
        setContentView(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.fm_landscape : R.layout.fm);
        // the new views are blank, so every label is written again on the next update
        lastArtist = lastStationInfo = lastSong = lastComposer = lastLyricist = "";
        bindViews();
        loadLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Without the needed permissions it goes straight to the main screen. Otherwise it resets
        // the static flags, starts AppService for this screen, binds the views and picks a start
        // path from the intent extras. Extras from the station list start polling at once, and
        // other extras tune to preset pos. Without extras it sends gochild id=5. If the reply
        // reports id 5, it loads the preset list when none is cached and no scan runs, or
        // otherwise finishes the command; any other reply goes home.
        super.onCreate(saved);
        setContentView(R.layout.fm);
        AllApplication.getInstance().addActivity(this);
        PermissionChecker permChecker = new PermissionChecker();
        // activity is assigned before leaving because goToMainActivity uses it as the context of
        // its intent.
        if (!permChecker.hasPermissions(this)) { activity = this; goToMainActivity(); }
        else {
            activity = (Activity) (this);
            ready = scanning = leaving = false;
            frequency = 0.0;
            rdsText = "";
            spotifyOpened = false;
            AppState.currentSource = "";
            new ScreenMetrics(activity);
            resetState();
            // The landscape layout is used when the screen is wider than tall, as stored in
            // AppState.
            if (AppState.screenHeight < AppState.screenWidth)
                setContentView(R.layout.fm_landscape);
            else setContentView(R.layout.fm);
            String actName = AppState.packageName + ".FMActivity";
            Intent mIntent = new Intent();
            mIntent.setClass(activity, AppService.class);
            mIntent.putExtra("act", actName);
            mIntent.putExtra("path", "FM");
            startService(mIntent);
            // Must come before bindViews, which writes frequencyText into the frequency label.
            frequencyText = "000.00";
            bindViews();
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String from = bundle.getString("from", "list");
                String pos = bundle.getString("pos", "");
                frequencyText = bundle.getString("freq", "000.00");
                // ready is set before gotoPreset, which does nothing otherwise.
                ready = true;
                refreshUi();
                if (from.equals("list")) {
                    loadLayout.setVisibility(View.GONE);
                    refreshUi();
                    schedulePoll(500);
                } else {
                    gotoPreset(pos);
                }
            } else {
                loadLayout.setVisibility(View.VISIBLE);
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            new HttpFetcher("http://" + AppState.deviceIp + "/gochild?id=5", 30000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        ready = true;
                                        // The preset list is requested only when none is cached
                                        // and no scan is running; otherwise the command ends and
                                        // polling starts.
                                        if (AppState.responseText.contains("<id>5</id>")) {
                                            if (AppState.fmFavorites.length() == 0 && !scanning) requestFavList();
                                            else finishRequest("");
                                        } else {
                                            returnHome();
                                        }
                                    } else {
                                        handler.postDelayed(this, 200);
                                    }
                                }
                            }, 1000);
                        } else {
                            handler.postDelayed(this, 100);
                        }
                    }
                }, 100);
            }
            // The default drawables fix the sizes that downloaded logos and album images are
            // scaled to, and the album drawable is also the placeholder art. Posted runnables run
            // only after onCreate returns, so these sizes are set before any status parse can
            // start a download.
            Bitmap logo = (Bitmap) BitmapFactory.decodeResource(getResources(), R.drawable.img_logo);
            logoWidth = logo.getWidth();
            logoHeight = logo.getHeight();
            defaultAlbumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_album);
            albumWidth = defaultAlbumBitmap.getWidth();
            albumHeight = defaultAlbumBitmap.getHeight();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt after each invalidateOptionsMenu; the station-list item follows sfExist from the
        // latest status reply.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_rescan).setVisible(true);
        menu.findItem(R.id.action_fav).setVisible(true);
        if (sfExist) menu.findItem(R.id.action_sf_ir).setVisible(true);
        else menu.findItem(R.id.action_sf_ir).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops the record blink and, when onStop saw no in-app navigation, tells AppService to
        // quit; the command chain and the poll are then cancelled.
        super.onDestroy();
        stopRecPoll();
        try {
            if (AppState.quitOnDestroy) {
                Intent mIntent = new Intent();
                mIntent.putExtra("path", "quit");
                mIntent.setClass(activity, AppService.class);
                startService(mIntent);
            }
            clearHandlers();
        } catch (Exception e) { }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through returnHome instead of finishing directly; other keys return false, so
        // they are reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnHome();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up and back both use returnHome. Rescan asks for confirmation, then empties the preset
        // list, sets scanning and posts FmAutosearchTask; parseStatus ends scanning when a polled
        // reply reports the search state. The presets item opens FMListActivity unless a scan is
        // running.
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                returnHome();
                return true;
            case R.id.action_rescan:
                if (ready) {
                    ready = false;
                    if (scanning) {
                        Toast.makeText(activity, R.string.scan, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            View layoutView = View.inflate(activity, R.layout.alert, null);
                            TextView tvTitle = layoutView.findViewById(R.id.tv_alert_title);
                            TextView tvMsg = layoutView.findViewById(R.id.tv_alert_msg);
                            TextView tvOk = layoutView.findViewById(R.id.tv_ok);
                            ImageView ivClose = layoutView.findViewById(R.id.iv_close);
                            tvTitle.setText(R.string.fm);
                            tvMsg.setText(R.string.msg_auto_search);
                            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                            // Closing without confirming restores ready, which was cleared when
                            // the item was picked.
                            ivClose.setOnClickListener(v -> {
                                ready = true;
                                dialog.dismiss();
                            });
                            tvOk.setText(R.string.ok);
                            tvOk.setOnClickListener(v -> {
                                try {
                                    scanning = true;
                                    AppState.fmFavorites = new JSONArray();
                                    loadLayout.setVisibility(View.VISIBLE);
                                    tvStatus.setText(R.string.scan);
                                    resetState();
                                    clearHandlers();
                                    handler = new Handler();
                                    // this inside the lambda is the activity, which is passed to
                                    // FmAutosearchTask.
                                    handler.postDelayed(new FmAutosearchTask(this), 100);
                                } catch (Exception e) {
                                    finishRequest("");
                                }
                                dialog.dismiss();
                            });
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(layoutView);
                            dialog.setCancelable(false);
                            dialog.show();
                        } catch (Exception e) { finishRequest(""); }
                    }
                }
                return true;
            case R.id.action_sf_ir:
                openSfIr();
                return true;
            case R.id.action_fav:
                if (scanning) {
                    Toast.makeText(activity, R.string.scan, Toast.LENGTH_SHORT).show();
                } else {
                    leaving = true;
                    clearHandlers();
                    intent = new Intent();
                    intent.setClass(activity, FMListActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back after the Spotify link was opened reconnects with the stored PIN.
        try { if (spotifyOpened) connect(AppState.pin); }
        catch (Exception e) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop that is not an in-app navigation marks the app to quit when this activity is
        // destroyed.
        AppState.quitOnDestroy = !leaving;
    }

    /**
     * Looks up the current track on the Spotify Web API on its own thread and stores the first
     * matching track URI in spotifyUri, which refreshUi shows. It reads the shared songText and
     * artistText while it runs.
     */
    private static class SpotifyLookupThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // A token is fetched with the client credentials grant only when none is cached;
                // any failure below clears it, so the next lookup fetches a new one.
                if (AppState.spotifyToken == null) {
                    // NO_WRAP keeps the Basic header on one line.
                    String CLIENT_SECRET = Base64.encodeToString((AppState.spotifyClientId + ":" + AppState.spotifyClientSecret).getBytes(), Base64.NO_WRAP);
                    Map<String, String> map = new HashMap<>();
                    map.put("grant_type", "client_credentials");
                    // When the system property smartcontrol.spotify.url is set, it replaces the
                    // host of both the token request and the search request.
                    Connection request = Jsoup.connect(System.getProperty("smartcontrol.spotify.url", "https://accounts.spotify.com") + "/api/token");
                    request.header("Accept-Language", "en");
                    request.header("Authorization", "Basic " + CLIENT_SECRET);
                    request.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    request.data(map);
                    request.ignoreContentType(true);
                    request.ignoreHttpErrors(true);
                    request.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    // Jsoup parses the JSON reply as an HTML document, and the body text is the
                    // JSON string itself.
                    String s = request.post().select("body").text();
                    JSONObject jo = new JSONObject(s);
                    AppState.spotifyToken = jo.getString("access_token");
                }
                // Cleared first so that a failed or unmatched search leaves no link from the
                // previous track.
                spotifyUri = null;
                String track = songText;
                // Only the title before the first parenthesis or bracket is searched, and only
                // when that sign is not the first character: Song Name (Radio Edit) becomes song
                // name.
                int f = track.indexOf("(");
                if (f > 0) track = track.substring(0, f);
                f = track.indexOf("[");
                if (f > 0) track = track.substring(0, f);
                String track1 = track.trim().toLowerCase();
                String url = System.getProperty("smartcontrol.spotify.url", "https://api.spotify.com") + "/v1/search?q=" + URLEncoder.encode(track1, "UTF-8") + "&type=track";
                Connection request1 = Jsoup.connect(url);
                request1.header("Authorization", "Bearer " + AppState.spotifyToken);
                request1.ignoreContentType(true);
                request1.ignoreHttpErrors(true);
                String body = request1.get().select("body").text();
                JSONObject jo1 = new JSONObject(body);
                String items = jo1.getString("tracks");
                String item2 = new JSONObject(items).getString("items");
                String artist = artistText;
                f = artist.indexOf("(");
                if (f > 0) artist = artist.substring(0, f);
                f = artist.indexOf("[");
                if (f > 0) artist = artist.substring(0, f);
                // The featuring markers f/, f., ft. and feat. are replaced with spaces in that
                // order; artist2 also drops every space, so spacing differences still match.
                artist = artist.replace("f/", " ");
                artist = artist.replace("f.", " ");
                artist = artist.replace("ft.", " ");
                artist = artist.replace("feat.", " ");
                String artist1 = artist.trim().toLowerCase();
                String artist2 = artist1.replace(" ", "");
                JSONArray results = new JSONArray(item2);
                boolean validTrack = false;
                boolean validArtist = false;
                // Each result is checked against the cleaned values. The first listed artist must
                // equal the artist with or without spaces, and the track name must equal, contain
                // or be contained in the title. The first result that passes both checks wins; if
                // none does, spotifyUri stays null.
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    validTrack = false;
                    validArtist = false;
                    String artistsJson = result.optString("artists");
                    JSONArray artistArr = new JSONArray(artistsJson);
                    String artistName = artistArr.getJSONObject(0).optString("name", "");
                    artistName = artistName.toLowerCase();
                    String artistName2 = artistName.replace(" ", "");
                    if (artistName.equals(artist1) || artistName2.equals(artist2))
                        validArtist = true;
                    String trackName = result.optString("name").toLowerCase();
                    if (trackName.equals(track1) || trackName.contains(track1) || track1.contains(trackName))
                        validTrack = true;
                    String uri = result.optString("uri");
                    if (validTrack && validArtist) {
                        spotifyUri = uri;
                        break;
                    }
                }
            } catch (Exception e) {
                spotifyUri = null;
                AppState.spotifyToken = null;
            }
        }
    }
}

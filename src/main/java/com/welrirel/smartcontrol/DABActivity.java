/*
 * Runs the playback screen for one DAB station on a networked device. onCreate splits the incoming
 * station id, sizes the artwork from the default drawables, binds the views and calls
 * startPlayback. startPlayback hands a play URL to DABService and starts a one-second loop that
 * decodes logo and album art from AppState and redraws through updateUi. Volume, preset, back,
 * stop, rescan and record actions first check and clear the static actionReady gate, then call
 * cancelPending to stop the current chain and the signal loop, and then run their own chain on the
 * handler field. Leaving for another screen of the app sets navigatingAway, which onStop turns
 * into AppState.quitOnDestroy, so onDestroy starts AppService with a quit path only when the
 * screen was left some other way. A background SpotifyLookupThread fills spotifyUri, which
 * updateUi reads to show or hide the Spotify link.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welrirel.smartcontrol.pm.AppState;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Playback screen for one DAB station. Each device request follows the same pattern: post a
 * delayed runnable, poll AppState.requestDone until it is true, then read AppState.responseText. Most
 * state is static, so it is shared by every instance of this activity and survives recreation.
 */
public class DABActivity extends AppCompatActivity {
    /**
     * Whether slot 1 currently holds a preset. setupPresetButtons and applyPresetResult set it,
     * the slot chooser reads it to choose between the overwrite prompt and a direct save, and the
     * clearing rescan resets it. The next four fields do the same for slots 2 to 5.
     */
    private static boolean hasPreset1;
    private static boolean hasPreset2;
    private static boolean hasPreset3;
    private static boolean hasPreset4;
    private static boolean hasPreset5;
    /**
     * Gate shared by every instance. An action runs only while this is true and clears it first,
     * so a second tap cannot start a parallel request chain. The last step of a chain sets it
     * back, for example applyPresetResult, loadVolume, readSwUpdate or a dialog close.
     */
    private static boolean actionReady;
    /**
     * Set just before starting another activity of this app. playPreset's delayed poll skips
     * playback while it is true, and onStop stores its negation in AppState.quitOnDestroy.
     */
    private static boolean navigatingAway;
    /**
     * True once the current album art has been shown and blurred into the background. A new track
     * or resetState clears it.
     */
    private static boolean albumBlurred;
    /**
     * Set when the Spotify link is opened. onStart then reconnects with the stored PIN, and
     * startPlayback clears it.
     */
    private static boolean returnFromSpotify;
    /**
     * Station id as received from the intent or as set by playPreset; startPlayback puts it into
     * the play URL and into AppState.playingId.
     */
    private static String stationId;
    private static String stationName;
    /**
     * Where playback came from. "HotKey" selects the hotkey play URL and the back command, "BPM"
     * selects the back-to-play-menu URL, and any other value plays by station id and returns to
     * the station list.
     */
    private static String sourceTag;
    /**
     * Query string for the next setvol request, in the form vol=N&mute=M. The mute buttons and
     * every seek bar change rebuild it.
     */
    private static String volumeCommand;
    /**
     * Label shown for slot 1 in the slot chooser. It is reset to the "empty" string before each
     * rebuild; the next four fields cover slots 2 to 5.
     */
    private static String presetName1;
    private static String presetName2;
    private static String presetName3;
    private static String presetName4;
    private static String presetName5;
    /**
     * Part of the station id before the underscore, or empty for hotkey playback. The value "137"
     * marks a station opened from the preset list.
     */
    private static String categoryId;
    /**
     * Key sent as the item parameter of setDABpreset. It is package-visible because PresetSender
     * reads it. It holds the part after the underscore, or the whole id for hotkey playback.
     */
    static String stationKey;
    /**
     * Last text written to each info label. Each write is checked against these caches so an
     * unchanged value does not reset the label, and updateUi also compares the song and artist
     * caches to detect a new track.
     */
    private static String lastInfoText;
    private static String lastArtistText;
    private static String lastSongText;
    private static String lastAlbumText;
    private static String lastSongwriterText;
    /**
     * Spotify URI of the matched track. SpotifyLookupThread writes it, and updateUi and the
     * Spotify link read it; null hides the link.
     */
    private static String spotifyUri;
    /**
     * Size of the img_logo drawable, read in onCreate. Decoded station logos are scaled to this
     * size.
     */
    private static int logoWidth;
    private static int logoHeight;
    /**
     * Size of the img_album drawable. Decoded album art is scaled to it, so it replaces the
     * default image at the same size.
     */
    private static int albumWidth;
    private static int albumHeight;
    /**
     * Number of polls in connectWithPin that found the request finished. After more than 10, the
     * attempt is restarted.
     */
    private static int retryCount;
    /**
     * Blink counter for the record button while recording. It is reset each time record polling
     * starts.
     */
    private static int recToggleCount;
    /**
     * Signal icon chosen by the last tick of the signal loop.
     */
    private static Bitmap signalBitmap;
    private static Bitmap logoBitmap;
    /**
     * Decoded img_album drawable, shown whenever no album art is available.
     */
    private static Bitmap defaultAlbumBitmap;
    private static Bitmap albumBitmap;
    private ImageView preset1Image;
    private ImageView preset2Image;
    private ImageView preset3Image;
    private ImageView preset4Image;
    private ImageView preset5Image;
    private ImageView logoImage;
    private ImageView signalImage;
    private ImageView addButton;
    private ImageView albumImage;
    /**
     * Handler of the one-second signal loop. cancelPending clears it together with handler.
     */
    private Handler signalHandler;
    /**
     * Handler for the current request chain. It is package-visible because PresetSender and
     * PresetRetry replace it and post through it. cancelPending only removes callbacks posted
     * through the instance stored here at that moment.
     */
    Handler handler;
    private MarqueeText textLine;
    private MarqueeText infoText;
    private MarqueeText artistText;
    private MarqueeText songText;
    private MarqueeText songwriterText;
    private MarqueeText albumText;
    private MarqueeText dabTitleText;
    /**
     * Handler of the record-status loop. Only cancelRecPolling clears it, so cancelPending leaves
     * record polling running.
     */
    private Handler recHandler;
    /**
     * Rescan confirmation dialog, kept in a field so its button handlers can dismiss it.
     */
    private Dialog scanDialog;
    private ImageButton muteButton;
    private ImageButton volumeButton;
    private SeekBar volumeBar;
    private TextView statusText;
    private TextView dabText;
    private TextView spotifyText;
    private LinearLayout loadLayout;
    private LinearLayout presetsLayout;
    private LinearLayout infoLayout;
    private LinearLayout blurLayout;
    private FloatingActionButton recButton;
    /**
     * This activity, set in onCreate only after the permission check passes. Dialogs, toasts and
     * intents use it as their context.
     */
    private Activity activity;

    /**
     * Saves the current station as a preset. Position 0 comes from the plain add actions, and 1 to
     * 5 name a slot. PresetSender waits for the previous request, sends setDABpreset and chains
     * PresetRetry, which ends in handleAddResponse.
     */
    private void savePreset(final int position) {
        try {
            loadLayout.setVisibility(View.VISIBLE);
            // A new Handler replaces the field because PresetSender and PresetRetry post their
            // retries through owner.handler.
            handler = new Handler();
            handler.postDelayed(new PresetSender(this, position), 100);
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Asks before replacing a filled slot. Only the OK view saves; the close view leaves the slot
     * unchanged.
     */
    private void showOverwriteDialog(final int position) {
        try {
            View alertView = View.inflate(this, R.layout.alert, null);
            TextView titleView = alertView.findViewById(R.id.tv_alert_title);
            TextView messageView = alertView.findViewById(R.id.tv_alert_msg);
            TextView confirmView = alertView.findViewById(R.id.tv_ok);
            ImageView closeView = alertView.findViewById(R.id.iv_close);
            titleView.setText(R.string.preset);
            messageView.setText(R.string.preset_add_msg);
            Dialog overwriteDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            closeView.setOnClickListener(v -> overwriteDialog.dismiss());
            confirmView.setText(R.string.ok);
            confirmView.setOnClickListener(v -> {
                savePreset(position);
                overwriteDialog.dismiss();
            });
            // Feature 1 is Window.FEATURE_NO_TITLE, so only the inflated layout shows. It has to
            // be requested before setContentView, and the other dialogs here do the same.
            overwriteDialog.requestWindowFeature(1);
            overwriteDialog.setContentView(alertView);
            // Not cancelable, so back presses and outside taps cannot dismiss it; only the close
            // and OK views can.
            overwriteDialog.setCancelable(false);
            overwriteDialog.show();
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Leaves for the main screen with a slide transition. navigatingAway is set first so the
     * onStop that follows does not flag the app for quitting. Record polling is stopped because
     * its handler would otherwise keep running after finish.
     */
    private void goToMain() {
        navigatingAway = true;
        cancelRecPolling();
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
        // Called after startActivity and finish to replace the default transition animation.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Stops the current request chain and the signal loop and shows the loading overlay; the next
     * updateUi hides the overlay again. AppState.signalActive is cleared to match the stopped
     * loop.
     */
    private void cancelPending() {
        try {
            AppState.signalActive = false;
            loadLayout.setVisibility(View.VISIBLE);
            // Only callbacks posted through the current handler instance are removed.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (signalHandler != null) signalHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            loadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears everything tied to the previous station: the logo, the blurred background, the info
     * block, the Spotify link, the AppState track fields and the decoded artwork. The first update
     * of the new station then starts from blank values.
     */
    private void resetState() {
        try {
            if (logoImage != null) logoImage.setVisibility(View.GONE);
            if (blurLayout != null) blurLayout.setBackground(null);
            if (infoLayout != null) infoLayout.setVisibility(View.GONE);
            if (spotifyText != null) spotifyText.setVisibility(View.GONE);
            AppState.composerName = "";
            AppState.lyricistName = "";
            AppState.artistName = "";
            AppState.songName = "";
            // Emptying the caches makes updateUi write each label again. With song and artist also
            // empty, no new-track lookup starts until the device reports them.
            lastSongwriterText = "";
            lastAlbumText = "";
            lastSongText = "";
            lastArtistText = "";
            lastInfoText = "";
            albumBlurred = false;
            AppState.albumLoaded = false;
            AppState.sfExists = false;
            AppState.albumBase64 = null;
            AppState.logoBase64 = null;
            albumBitmap = null;
            logoBitmap = null;
            spotifyUri = null;
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Switches to another preset slot. applyPresetResult highlights the slot at once. Playback
     * starts only after a 3 s wait followed by 500 ms polls on AppState.requestDone, and it uses
     * the slot number as station id and key, with source "HotKey".
     */
    private void playPreset(final int position, final String name) {
        try {
            loadLayout.setVisibility(View.VISIBLE);
            dabText.setVisibility(View.VISIBLE);
            statusText.setText(AppState.waitMessage);
            // cancelPending stops the signal loop and any earlier chain before this chain takes
            // the handler field.
            cancelPending();
            actionReady = false;
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // If the user has left for another screen in the meantime, the poll ends
                        // without starting playback.
                        if (!navigatingAway) {
                            actionReady = true;
                            stationKey = String.valueOf(position);
                            stationId = stationKey;
                            stationName = name;
                            sourceTag = "HotKey";
                            startPlayback();
                        }
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 3000);
            dabTitleText.setText(name);
            statusText.setText(AppState.waitMessage);
            logoImage.setVisibility(View.GONE);
            // With "PLAY", applyPresetResult marks the slot as selected without a toast and also
            // reopens the actionReady gate.
            applyPresetResult("PLAY", position);
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * PIN prompt. AppState.pinResult 2 shows the wrong-PIN line. Close retries with the stored PIN.
     * Continue uses the entered PIN, or shows a toast if it is empty.
     */
    private void showPinDialog() {
        try {
            // The string resource holds a * placeholder, which is replaced with "PIN" for both the
            // title and the error text.
            String labelTemplate = getResources().getString(R.string.pls_enter_column).replace("*", "PIN");
            View pinView = View.inflate(this, R.layout.pin, null);
            ((TextView) pinView.findViewById(R.id.tv_title)).setText(labelTemplate);
            ImageView closeView = pinView.findViewById(R.id.iv_close);
            TextView errorView = pinView.findViewById(R.id.tv_msg);
            String errorText = getResources().getString(R.string.wrong_x).replace("*", "PIN");
            errorView.setText(errorText);
            if (AppState.pinResult == 2) {
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }
            EditText pinEntry = pinView.findViewById(R.id.edit_pin);
            TextView resetView = pinView.findViewById(R.id.tv_reset);
            TextView continueView = pinView.findViewById(R.id.tv_ok);
            Dialog pinDialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            // input_method is the service name behind Context.INPUT_METHOD_SERVICE. A null manager
            // only skips hiding the keyboard.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
            closeView.setOnClickListener(v -> {
                try {
                    if (inputMethodManager != null)
                        inputMethodManager.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
                } catch (Exception e) {
                    /* ignore */
                } finally {
                    // Placed in finally so the reconnect with the stored PIN runs even if hiding
                    // the keyboard throws.
                    actionReady = true;
                    retryConnect();
                    pinDialog.dismiss();
                }
            });
            pinDialog.requestWindowFeature(1);
            pinDialog.setContentView(pinView);
            continueView.setOnClickListener(v -> {
                try {
                    String enteredPin = pinEntry.getText().toString().trim();
                    // The input is trimmed first, so an entry of only spaces counts as empty and
                    // the dialog stays open.
                    if (enteredPin.equals("")) {
                        Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                    } else {
                        if (inputMethodManager != null)
                            inputMethodManager.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
                        pinDialog.dismiss();
                        // The dialog is dismissed before connecting because connectWithPin opens a
                        // new PIN dialog if the device asks again.
                        connectWithPin(enteredPin);
                    }
                } catch (Exception e) {
                    pinDialog.dismiss();
                }
            });
            // The reset view only clears the entry; it sends nothing.
            resetView.setOnClickListener(v -> pinEntry.setText(null));
            pinDialog.setCancelable(false);
            pinDialog.show();
            pinEntry.setSelected(true);
        } catch (Exception e) {
            // If building the dialog fails, the gate is reopened so other actions are not blocked.
            actionReady = true;
        }
    }

    /**
     * Starts the one-second display loop. Each tick decodes AppState.logoBase64 and albumBase64
     * into scaled bitmaps, maps AppState.signalText to an icon, calls updateUi and then
     * reschedules itself. The loop therefore runs until cancelPending or a later call clears
     * signalHandler.
     */
    private void startSignalPolling() {
        try {
            // Clears any running chain first. That call also sets signalActive to false, which is
            // why it is set back to true right after.
            cancelPending();
            AppState.signalActive = true;
            if (signalHandler != null) signalHandler.removeCallbacksAndMessages(null);
            signalHandler = new Handler();
            signalHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int signalLevel;
                    try {
                        if (AppState.logoBase64 != null) {
                            // Base64.decode throws on malformed input. The rest of this tick's
                            // decoding is then skipped, but updateUi still runs from finally.
                            byte[] rawLogo = Base64.decode(AppState.logoBase64, Base64.DEFAULT);
                            Bitmap decodedLogo = BitmapFactory.decodeByteArray(rawLogo, 0, rawLogo.length);
                            // A logo that does not decode keeps the previous logoBitmap, while
                            // album art that does not decode clears albumBitmap.
                            if (decodedLogo != null)
                                logoBitmap = Bitmap.createScaledBitmap(decodedLogo, logoWidth, logoHeight, true);
                        }
                        if (AppState.albumBase64 != null) {
                            byte[] rawAlbum = Base64.decode(AppState.albumBase64, Base64.DEFAULT);
                            Bitmap decodedAlbum = BitmapFactory.decodeByteArray(rawAlbum, 0, rawAlbum.length);
                            if (decodedAlbum != null) {
                                albumBitmap = Bitmap.createScaledBitmap(decodedAlbum, albumWidth, albumHeight, true);
                            } else {
                                albumBitmap = null;
                            }
                        }
                        // Signal text "1" to "3" becomes levels 0 to 2. For example, "2" gives
                        // level 1 and the ic_signal_2 icon. Any other text, including an empty
                        // one, selects ic_signal_0.
                        switch (AppState.signalText) {
                            case "1":
                                signalLevel = 0;
                                break;
                            case "2":
                                signalLevel = 1;
                                break;
                            case "3":
                                signalLevel = 2;
                                break;
                            default:
                                signalLevel = -1;
                                break;
                        }
                        switch (signalLevel) {
                            case 0:
                                signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_1);
                                break;
                            case 1:
                                signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_2);
                                break;
                            case 2:
                                signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_3);
                                break;
                            default:
                                signalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_0);
                                break;
                        }
                    } catch (Exception e) {
                        /* ignore */
                    } finally {
                        updateUi();
                    }
                    // Rescheduling sits outside the try, so a tick that fails still keeps the loop
                    // alive.
                    signalHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) {
            updateUi();
        }
    }

    /**
     * Connects with the given PIN. After constructing InitController it polls AppState.connectState:
     * "Y" stores the PIN and opens the main screen, "P" asks for a PIN again, and "E" retries.
     * Other values keep polling every 500 ms, up to 10 connected polls. The first check is at 1 s,
     * so the 11th connected poll, about 6 s in, gives up and retries.
     */
    private void connectWithPin(final String pin) {
        try {
            loadLayout.setVisibility(View.VISIBLE);
            // InitController is only constructed here. This method reads the outcome of the
            // connection from AppState.requestDone and AppState.connectState.
            new InitController(pin);
            retryCount = 0;
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        ++retryCount;
                        try {
                            // A null connectState throws here and ends in retryConnect.
                            if (AppState.connectState.equals("Y")) {
                                // The PIN that worked becomes the stored PIN, which retryConnect
                                // and onStart use later.
                                AppState.pin = pin;
                                // The PIN is kept under AppState.savedDeviceName so it can be
                                // reused on later reconnects.
                                SharedPreferences.Editor prefsEditor = getSharedPreferences("PIN", MODE_PRIVATE).edit();
                                prefsEditor.putString(AppState.savedDeviceName, pin);
                                prefsEditor.apply();
                                openMainWithFade();
                            } else if (AppState.connectState.equals("P")) {
                                showPinDialog();
                            } else if (AppState.connectState.equals("E") || retryCount > 10) {
                                retryConnect();
                            } else {
                                handler.postDelayed(this, 500);
                            }
                        } catch (Exception e) {
                            // Any exception while handling the reply restarts the attempt with the
                            // stored PIN.
                            retryConnect();
                        }
                    } else {
                        // While the request is still running, polling continues without counting
                        // toward the limit.
                        handler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            retryConnect();
        }
    }

    /**
     * Restarts the connection with the stored AppState.pin and shows the reconnect toast. This
     * method and connectWithPin call each other, so the cycle repeats until the device answers "Y"
     * or "P". actionReady is reopened before each restart.
     */
    private void retryConnect() {
        try {
            loadLayout.setVisibility(View.GONE);
            actionReady = true;
            connectWithPin(AppState.pin);
            Toast.makeText(activity, R.string.notice_recon, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Same as goToMain, but with a fade transition and without stopping record polling.
     */
    private void openMainWithFade() {
        navigatingAway = true;
        Intent mainIntent = new Intent();
        mainIntent.setClass(activity, MainActivity.class);
        startActivity(mainIntent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Handles the device reply to setDABpreset. The text of <rt> or <reson> replaces the raw
     * reply, and the last one in the document wins; for example <rt>OK</rt> gives "OK". If parsing
     * fails, the raw XML is compared instead, which matches neither "OK" nor "EXIST" and so shows
     * the add-failed toast. AppState.responseText must not be null, because the check in finally is
     * outside any catch.
     */
    final void handleAddResponse(final int position) {
        // Starts as the raw reply, so a reply without rt or reson tags is compared as a whole.
        String response = AppState.responseText;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (currentTag != null && !parser.isWhitespace()) {
                            switch (currentTag) {
                                case "rt":
                                case "reson":
                                    String value = parser.getText();
                                    if (value != null) response = value;
                                    break;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            /* ignore */
        } finally {
            if (response.equals("OK")) {
                // The preset was saved. The gate is reopened and AppState.favorite is set to 1,
                // which updateUi and the add buttons read to show the already-added state.
                actionReady = true;
                AppState.favorite = 1;
                Toast.makeText(getApplicationContext(), R.string.preset_add, Toast.LENGTH_SHORT).show();
                // In five-slot mode with a real slot, the hotkey list is fetched again so the slot
                // labels reflect the new preset. The gate stays closed until that refresh ends in
                // applyPresetResult.
                if (AppState.hotKey.equals("1") && position > 0) {
                    actionReady = false;
                    final String presetRefreshUrl = "http://" + AppState.deviceIp + "/DABhotkeylist";
                    // HttpFetcher is only constructed here. Its reply arrives in
                    // AppState.responseText, and requestDone is polled every second below.
                    new HttpFetcher(presetRefreshUrl, 0);
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                // loadPresetList reads the response to this request from
                                // AppState.responseText.
                                loadPresetList(position);
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                }
            } else {
                // Any other result goes to applyPresetResult. "EXIST" shows the already-exists
                // toast, and anything else shows the add-failed toast.
                applyPresetResult(response, position);
            }
        }

    }

    /**
     * Runs after the back command. A reply containing INVALID_CMD leaves through
     * AllApplication.exitToLaunch; any other reply returns to the station list with no scan flag.
     */
    private void checkInvalidCmd() {
        String response = AppState.responseText;
        actionReady = true;
        if (response.contains("INVALID_CMD")) {
            // Set before leaving so onStop does not flag the app for quitting.
            navigatingAway = true;
            AllApplication.getInstance().exitToLaunch(activity);
        } else {
            openList("");
        }
    }

    /**
     * Runs at the end of the stop-and-home chain. It stores the text of the SWUpdate tag as
     * AppState.softwareVersion and skips parsing when the reply contains INVALID_CMD. In every
     * case it reopens the gate and goes to the main screen.
     */
    private void readSwUpdate() {
        try {
            String response = AppState.responseText;
            if (!response.contains("INVALID_CMD")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(response));
                int eventType = parser.getEventType();
                String currentTag = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentTag = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if (currentTag != null && currentTag.equals("SWUpdate") && !parser.isWhitespace()) {
                                // If there are several SWUpdate text nodes, the last one wins.
                                AppState.softwareVersion = parser.getText();
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            /* ignore */
        } finally {
            actionReady = true;
            goToMain();
        }
    }

    /**
     * Rebuilds AppState.presets from the <item> blocks of the hotkey list. An item is added
     * only if it got a name, and fields are taken only while the list is shorter than hotkeyCount.
     * So with hotkeyCount 3 and 5 items, items 4 and 5 get no name and are dropped. A null name
     * becomes the "empty" label, which setupPresetButtons treats as an unfilled slot when there is
     * no status.
     */
    private void loadPresetList(final int position) {
        try {
            // The list is replaced rather than cleared, so a parse failure leaves it holding only
            // the items read before the error.
            AppState.presets = new JSONArray();
            JSONObject presetEntry = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (currentTag != null && !parser.isWhitespace()) {
                            switch (currentTag) {
                                case "name":
                                    String nameValue = parser.getText();
                                    if (nameValue == null) nameValue = getString(R.string.empty);
                                    if (AppState.presets.length() < AppState.hotkeyCount) {
                                        presetEntry.put("name", nameValue);
                                    }
                                    break;
                                case "status":
                                    String statusValue = parser.getText();
                                    if (statusValue == null) statusValue = "";
                                    if (AppState.presets.length() < AppState.hotkeyCount) {
                                        presetEntry.put("status", statusValue);
                                    }
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("item")) {
                            if (!presetEntry.isNull("name")) {
                                AppState.presets.put(presetEntry);
                            }
                            // A fresh entry per item keeps a name or status from carrying over
                            // into the next item.
                            presetEntry = new JSONObject();
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            /* ignore */
        } finally {
            // Placed in finally, so the slot is marked and the gate reopened even when parsing
            // fails.
            applyPresetResult("OK", position);
        }
    }

    /**
     * Runs one second after setvol is sent. It reads the vol and mute tags of the reply into
     * AppState.volume and muteState, and it sends the current volumeCommand again through
     * DeviceCommand when AppState.volumeQueue has entries. It always redraws and restarts the
     * signal loop that sendVolume stopped.
     */
    private void loadVolume() {
        try {
            actionReady = true;
            // Forces requestDone to true so chains that wait on it can proceed, even if the setvol
            // request has not reported back yet.
            AppState.requestDone = true;
            // An empty reply skips parsing. A null reply throws and goes straight to finally.
            if (!AppState.responseText.equals("")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(AppState.responseText));
                int eventType = parser.getEventType();
                String currentTag = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            currentTag = parser.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if (currentTag != null && !parser.isWhitespace()) {
                                switch (currentTag) {
                                    case "vol":
                                        String volValue = parser.getText();
                                        if (volValue != null) {
                                            // A non-numeric value throws, which ends parsing and
                                            // skips the queued resend.
                                            AppState.volume = Integer.parseInt(volValue);
                                        }
                                        break;
                                    case "mute":
                                        String muteValue = parser.getText();
                                        if (muteValue != null) {
                                            AppState.muteState = Integer.parseInt(muteValue);
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                if (AppState.volumeQueue.size() > 0) {
                    new DeviceCommand("vol", volumeCommand);
                }
            }
        } catch (Exception e) {
            /* ignore */
        } finally {
            updateUi();
            startSignalPolling();
        }
    }

    /**
     * Single-button mode. Tapping add saves the station without a slot (position 0), and the
     * actionReady gate guards the tap.
     */
    private void bindAddButton() {
        addButton.setEnabled(true);
        addButton.setOnClickListener(v -> {
            if (actionReady) {
                actionReady = false;
                savePreset(0);
            }
        });
    }

    /**
     * Five-slot mode. All slots are reset to disabled, default image and the "empty" label, then
     * enabled from AppState.presets. Slots 4 and 5 are shown only when hotkeyCount allows. If
     * the current station is itself a preset, its slot is highlighted; otherwise the add button
     * opens the slot chooser.
     */
    private void setupPresetButtons() {
        try {
            presetsLayout.setVisibility(View.VISIBLE);
            hasPreset1 = false;
            hasPreset2 = false;
            hasPreset3 = false;
            hasPreset4 = false;
            hasPreset5 = false;
            preset1Image.setImageResource(R.drawable.preset1);
            preset2Image.setImageResource(R.drawable.preset2);
            preset3Image.setImageResource(R.drawable.preset3);
            preset4Image.setImageResource(R.drawable.preset4);
            preset5Image.setImageResource(R.drawable.preset5);
            preset1Image.setEnabled(false);
            preset2Image.setEnabled(false);
            preset3Image.setEnabled(false);
            preset4Image.setEnabled(false);
            preset5Image.setEnabled(false);
            String emptyLabel = getResources().getString(R.string.empty);
            presetName1 = emptyLabel;
            presetName2 = emptyLabel;
            presetName3 = emptyLabel;
            presetName4 = emptyLabel;
            presetName5 = emptyLabel;
            // Slots 4 and 5 are only ever made visible here, never hidden, so their layout default
            // applies when hotkeyCount is lower.
            int presetCount = AppState.hotkeyCount;
            if (presetCount >= 4) {
                preset4Image.setVisibility(View.VISIBLE);
            }
            if (presetCount >= 5) {
                preset5Image.setVisibility(View.VISIBLE);
            }
            int listLength = AppState.presets.length();
            // The number of slots filled is the smaller of hotkeyCount and the list length. For
            // example, hotkeyCount 5 with 3 entries fills slots 1 to 3, and an empty list fills
            // none.
            int limit = listLength > 0 ? (presetCount > listLength ? listLength : presetCount) : 0;
            for (int i = 0; i < limit; i++) {
                JSONObject presetEntry = AppState.presets.getJSONObject(i);
                String presetLabel = presetEntry.getString("name");
                // status is optional. A missing status becomes empty, so the name rule below
                // decides.
                String presetStatus = presetEntry.has("status") ? presetEntry.getString("status") : "";
                // A slot counts as filled when its status is "file", or, without status, when it has a real name
                switch (i) {
                    case 0:
                        presetName1 = presetLabel;
                        if (!presetStatus.equals("")) {
                            if (presetStatus.equals("file")) {
                                hasPreset1 = true;
                                preset1Image.setEnabled(true);
                                // The listener reads presetName1 when tapped, so it uses the label
                                // that is current at that moment.
                                preset1Image.setOnClickListener(v -> playPreset(1, presetName1));
                            }
                        } else if (!presetLabel.equals(emptyLabel)) {
                            hasPreset1 = true;
                            preset1Image.setEnabled(true);
                            preset1Image.setOnClickListener(v -> playPreset(1, presetName1));
                        }
                        break;
                    case 1:
                        presetName2 = presetLabel;
                        if (!presetStatus.equals("")) {
                            if (presetStatus.equals("file")) {
                                hasPreset2 = true;
                                preset2Image.setEnabled(true);
                                preset2Image.setOnClickListener(v -> playPreset(2, presetName2));
                            }
                        } else if (!presetLabel.equals(emptyLabel)) {
                            hasPreset2 = true;
                            preset2Image.setEnabled(true);
                            preset2Image.setOnClickListener(v -> playPreset(2, presetName2));
                        }
                        break;
                    case 2:
                        presetName3 = presetLabel;
                        if (!presetStatus.equals("")) {
                            if (presetStatus.equals("file")) {
                                hasPreset3 = true;
                                preset3Image.setEnabled(true);
                                preset3Image.setOnClickListener(v -> playPreset(3, presetName3));
                            }
                        } else if (!presetLabel.equals(emptyLabel)) {
                            hasPreset3 = true;
                            preset3Image.setEnabled(true);
                            preset3Image.setOnClickListener(v -> playPreset(3, presetName3));
                        }
                        break;
                    case 3:
                        presetName4 = presetLabel;
                        if (!presetStatus.equals("")) {
                            if (presetStatus.equals("file")) {
                                hasPreset4 = true;
                                preset4Image.setEnabled(true);
                                preset4Image.setOnClickListener(v -> playPreset(4, presetName4));
                            }
                        } else if (!presetLabel.equals(emptyLabel)) {
                            hasPreset4 = true;
                            preset4Image.setEnabled(true);
                            preset4Image.setOnClickListener(v -> playPreset(4, presetName4));
                        }
                        break;
                    case 4:
                        presetName5 = presetLabel;
                        if (!presetStatus.equals("")) {
                            if (presetStatus.equals("file")) {
                                hasPreset5 = true;
                                preset5Image.setEnabled(true);
                                preset5Image.setOnClickListener(v -> playPreset(5, presetName5));
                            }
                        } else if (!presetLabel.equals(emptyLabel)) {
                            hasPreset5 = true;
                            preset5Image.setEnabled(true);
                            preset5Image.setOnClickListener(v -> playPreset(5, presetName5));
                        }
                        break;
                }
            }
            // A station opened from the preset list (category 137) or by hotkey is already a
            // preset, so its slot is highlighted instead of offering the add button. Category 137
            // keys are one below the slot number, so key "2" highlights slot 3; hotkey keys are
            // the slot number itself.
            if (categoryId.equals("137") || sourceTag.equals("HotKey")) {
                // A non-numeric key throws, and the catch skips the rest of the setup.
                int activePos = Integer.parseInt(stationKey);
                if (categoryId.equals("137")) {
                    ++activePos;
                }
                applyPresetResult("PLAY", activePos);
            } else {
                addButton.setEnabled(true);
                addButton.setOnClickListener(v -> {
                    // When favorite is already 1, the tap only reports that the preset exists and
                    // locks the button into that state.
                    if (AppState.favorite == 1) {
                        Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT).show();
                        addButton.setEnabled(false);
                        addButton.setImageResource(R.drawable.ic_preset_added);
                        addButton.setOnClickListener(v2 -> Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT).show());
                    } else {
                        // Otherwise a chooser lists the slot labels. A filled slot asks before
                        // overwriting, an empty slot saves at once, and the add entry saves
                        // without a slot.
                        View favView = View.inflate(activity, R.layout.add_fav, null);
                        TextView favTitle = favView.findViewById(R.id.tv_title);
                        TextView favP1 = favView.findViewById(R.id.tv_p1);
                        TextView favP2 = favView.findViewById(R.id.tv_p2);
                        TextView favP3 = favView.findViewById(R.id.tv_p3);
                        TextView favP4 = favView.findViewById(R.id.tv_p4);
                        TextView favP5 = favView.findViewById(R.id.tv_p5);
                        TextView favAdd = favView.findViewById(R.id.tv_add);
                        ImageView favClose = favView.findViewById(R.id.iv_close);
                        Dialog favDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        favClose.setOnClickListener(v2 -> favDialog.dismiss());
                        favTitle.setText(R.string.preset);
                        favP1.setText(presetName1);
                        favP2.setText(presetName2);
                        favP3.setText(presetName3);
                        favP1.setOnClickListener(v2 -> {
                            if (hasPreset1) {
                                showOverwriteDialog(1);
                            } else {
                                savePreset(1);
                            }
                            favDialog.dismiss();
                        });
                        favP2.setOnClickListener(v2 -> {
                            if (hasPreset2) {
                                showOverwriteDialog(2);
                            } else {
                                savePreset(2);
                            }
                            favDialog.dismiss();
                        });
                        favP3.setOnClickListener(v2 -> {
                            if (hasPreset3) {
                                showOverwriteDialog(3);
                            } else {
                                savePreset(3);
                            }
                            favDialog.dismiss();
                        });
                        // Entries 4 and 5 stay hidden unless hotkeyCount allows them.
                        if (AppState.hotkeyCount >= 4) {
                            favP4.setText(presetName4);
                            favP4.setVisibility(View.VISIBLE);
                            favP4.setOnClickListener(v2 -> {
                                if (hasPreset4) {
                                    showOverwriteDialog(4);
                                } else {
                                    savePreset(4);
                                }
                                favDialog.dismiss();
                            });
                        }
                        if (AppState.hotkeyCount >= 5) {
                            favP5.setVisibility(View.VISIBLE);
                            favP5.setText(presetName5);
                            favP5.setOnClickListener(v2 -> {
                                if (hasPreset5) {
                                    showOverwriteDialog(5);
                                } else {
                                    savePreset(5);
                                }
                                favDialog.dismiss();
                            });
                        }
                        favAdd.setOnClickListener(v2 -> {
                            savePreset(0);
                            favDialog.dismiss();
                        });
                        favDialog.requestWindowFeature(1);
                        favDialog.setContentView(favView);
                        favDialog.setCancelable(false);
                        favDialog.show();
                    }
                });
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Binds every view field to the current layout and attaches the listeners. onCreate and
     * onConfigurationChanged call it after each setContentView, so every listener has to be
     * attached here. Static state such as the caches and bitmaps carries over to the new views.
     */
    private void initViews() {
        try {
            blurLayout = findViewById(R.id.ll_blur);
            loadLayout = findViewById(R.id.ll_load);
            dabTitleText = findViewById(R.id.mt_dab);
            dabText = findViewById(R.id.tv_dab);
            statusText = findViewById(R.id.tv_stu);
            preset1Image = findViewById(R.id.iv_p1);
            preset2Image = findViewById(R.id.iv_p2);
            preset3Image = findViewById(R.id.iv_p3);
            preset4Image = findViewById(R.id.iv_p4);
            preset5Image = findViewById(R.id.iv_p5);
            logoImage = findViewById(R.id.iv_logo);
            signalImage = findViewById(R.id.iv_signal);
            textLine = findViewById(R.id.mt_text);
            addButton = findViewById(R.id.iv_add);
            // A station already saved as a preset starts with the add button locked.
            if (AppState.favorite == 1) {
                addButton.setEnabled(false);
                addButton.setImageResource(R.drawable.ic_preset_added);
            }
            muteButton = findViewById(R.id.ib_mute);
            volumeButton = findViewById(R.id.ib_volume);
            // muteState 1 shows the mute button and hides the volume button; any other value does
            // the opposite.
            if (AppState.muteState == 1) {
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
            }
            // Returns true, so the button consumes every touch. A press calls cancelPending, which
            // stops the signal loop until loadVolume restarts it. A release swaps the buttons and,
            // if the gate is open, unmutes at the current AppState.volume; if the gate is closed,
            // nothing is sent and the loop stays stopped.
            muteButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelPending();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                    if (actionReady) {
                        actionReady = false;
                        volumeCommand = "vol=" + AppState.volume + "&mute=0";
                        sendVolume();
                    }
                }
                return true;
            });
            // Mirror of the mute button. A release mutes but keeps AppState.volume in the command,
            // so unmuting later restores the same level.
            volumeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelPending();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                    if (actionReady) {
                        actionReady = false;
                        volumeCommand = "vol=" + AppState.volume + "&mute=1";
                        sendVolume();
                    }
                }
                return true;
            });
            volumeBar = findViewById(R.id.sb);
            volumeBar.setMax(AppState.maxVol);
            volumeBar.setProgress(AppState.volume);
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 is sent as mute=1. For example, dragging to 0 builds
                    // vol=0&mute=1, while 7 builds vol=7&mute=0. The setProgress call in updateUi
                    // also runs this.
                    int muteFlag = 0;
                    if (seekBar.getProgress() == 0) {
                        muteFlag = 1;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    volumeCommand = "vol=" + progress + "&mute=" + muteFlag;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the signal loop while the user drags, so updateUi cannot reset the bar
                    // to AppState.volume in the middle of the drag.
                    cancelPending();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the final position is sent. sendVolume leads to loadVolume, which
                    // restarts the signal loop.
                    if (actionReady) {
                        actionReady = false;
                        sendVolume();
                    }
                }
            });
            dabTitleText.setText(stationName);
            infoLayout = findViewById(R.id.ll_info);
            albumImage = findViewById(R.id.iv_album);
            spotifyText = findViewById(R.id.tv_spotify);
            infoText = findViewById(R.id.mt_info);
            artistText = findViewById(R.id.mt_artist);
            songText = findViewById(R.id.mt_song);
            songwriterText = findViewById(R.id.mt_songwriter);
            albumText = findViewById(R.id.mt_album);
            lastSongText = "";
            lastArtistText = "";
            // the new views are blank, so every label is written again on the next update
            lastInfoText = "";
            lastSongwriterText = "";
            lastAlbumText = "";
            // The codes ger, por, rus and spn get an 11 sp Spotify label; all other languages get
            // 12 sp.
            switch (AppState.language) {
                case "ger":
                case "por":
                case "rus":
                case "spn":
                    spotifyText.setTextSize(11f);
                    break;
                default:
                    spotifyText.setTextSize(12f);
                    break;
            }
            spotifyText.setOnClickListener(v -> {
                try {
                    // Set before leaving so that onStart reconnects with the stored PIN on return.
                    // ServiceStopper is constructed before the hand-off to Spotify.
                    returnFromSpotify = true;
                    new ServiceStopper(activity);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(spotifyUri)));
                } catch (Exception e) {
                    // If opening the URI fails, for example with a null spotifyUri or no app to
                    // handle it, the market details page for the Spotify app opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
                }
            });
            presetsLayout = findViewById(R.id.ll_presets);
            // hotKey "1" uses the five slot buttons; any other value uses the single add
            // button.
            if (!AppState.hotKey.equals("1")) {
                bindAddButton();
            } else {
                setupPresetButtons();
            }
            recButton = findViewById(R.id.fab_rec);
            // Hidden by default and shown only in record mode below.
            recButton.hide();
            // Record polling and the draggable record button exist only when commRec is 1.
            if (AppState.commRec == 1) {
                startRecPolling();
                updateRecButton();
                recButton.show();
                // Lets the record button be dragged within the screen; a short touch counts as a click
                recButton.setOnTouchListener(new View.OnTouchListener() {
                    // dX and dY hold the offset from the finger to the view's corner at press
                    // time, so the view moves with the finger without jumping to it.
                    float dX, dY, posX, posY;
                    int touchCount = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                dX = v.getX() - event.getRawX();
                                dY = v.getY() - event.getRawY();
                                touchCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recButton.setImageResource(R.drawable.btn_rec_click);
                                posX = event.getRawX() + dX;
                                // X is clamped to the range from 0 to screenWidth minus recWidth.
                                // For example, with 1080 and 160, a raw 1000 becomes 920.
                                posX = (posX < 0) ? 0 : (posX > (AppState.screenWidth - AppState.recWidth)) ? AppState.screenWidth - AppState.recWidth : posX;
                                posY = event.getRawY() + dY;
                                // Y is kept at least recHeight away from both the top and the
                                // bottom edge.
                                posY = (posY < AppState.recHeight) ? AppState.recHeight : (posY > (AppState.screenHeight - AppState.recHeight)) ? AppState.screenHeight - AppState.recHeight : posY;
                                v.setX(posX);
                                v.setY(posY);
                                ++touchCount;
                                break;
                            case MotionEvent.ACTION_UP:
                                recButton.setImageResource(R.drawable.btn_rec);
                                // Eight or fewer move events count as a tap and call
                                // startRecording. A longer drag only repositions the button.
                                if (touchCount <= 8) {
                                    v.performClick();
                                    startRecording();
                                }
                                break;
                            default:
                                // Other actions, such as cancel, restore the icon and return
                                // false, leaving the event unhandled.
                                recButton.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }
            // The toolbar shows an up arrow, which onOptionsItemSelected handles as
            // android.R.id.home.
            setSupportActionBar((Toolbar) findViewById(R.id.tb));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        } catch (Exception e) {
            /* ignore */
        }
    }


    /**
     * Sends volumeCommand to the device. After 200 ms it polls every 100 ms until the previous
     * request is done, then sends setvol. One second later it calls loadVolume, which reads
     * AppState.responseText without polling requestDone.
     */
    private void sendVolume() {
        try {
            cancelPending();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        final String commandUrl = "http://" + AppState.deviceIp + "/setvol?" + volumeCommand;
                        new HttpFetcher(commandUrl, 3000);
                        new Handler().postDelayed(() -> loadVolume(), 1000);
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // If scheduling fails, loadVolume still runs, so the gate reopens and the loop
            // restarts.
            loadVolume();
        }
    }

    /**
     * Redraws the screen from AppState and the static bitmaps on every signal tick and after
     * volume and preset changes, hiding the loading overlay first. Each label is written only when
     * its value differs from the cached copy.
     */
    private void updateUi() {
        try {
            loadLayout.setVisibility(View.GONE);
            // signalBitmap stays null until the first tick, and a null bitmap clears the icon.
            signalImage.setImageBitmap(signalBitmap);
            // An empty statusText keeps the previous status text.
            if (!AppState.statusText.equals("")) {
                statusText.setText(AppState.statusText);
            }
            // contentEquals compares against the shown text, so the label is not reset when the
            // value is unchanged.
            if (!AppState.textLine.contentEquals(textLine.getText())) {
                textLine.setText(AppState.textLine);
            }
            // Triggers onProgressChanged, which rebuilds volumeCommand from AppState.volume.
            volumeBar.setProgress(AppState.volume);
            if (AppState.muteState == 1) {
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
            }
            // Rebuilds the menu so the IR item follows AppState.sfExists.
            invalidateOptionsMenu();
            if (logoBitmap != null) {
                logoImage.setVisibility(View.VISIBLE);
                logoImage.setImageBitmap(logoBitmap);
                // When AppState.screenHeight is below 1780, the DAB label gives way to the logo.
                if (AppState.screenHeight < 1780) {
                    dabText.setVisibility(View.GONE);
                }
                // Without album art, the blurred logo becomes the background. When album art is
                // present, it takes over below.
                if (albumBitmap == null) {
                    logoImage.setBackgroundResource(R.drawable.shadow);
                    Bitmap blurredLogo = BitmapBlurrer.blur(activity, logoBitmap);
                    BitmapDrawable drawableLogo = new BitmapDrawable(getResources(), blurredLogo);
                    blurLayout.setBackground(drawableLogo);
                }
            } else {
                logoImage.setVisibility(View.GONE);
                blurLayout.setBackground(null);
                dabText.setVisibility(View.VISIBLE);
            }
            if (albumBitmap != null) {
                // albumBlurred makes the blur and background swap run once per track instead of
                // every tick. albumLoaded must also be true.
                if (!albumBlurred && AppState.albumLoaded) {
                    albumBlurred = true;
                    albumImage.setImageBitmap(albumBitmap);
                    Bitmap blurredAlbum = BitmapBlurrer.blur(activity, albumBitmap);
                    BitmapDrawable drawableAlbum = new BitmapDrawable(getResources(), blurredAlbum);
                    blurLayout.setBackground(drawableAlbum);
                }
            } else {
                // Shows the default art whenever there is no album bitmap; the background set
                // earlier stays in place.
                albumImage.setImageBitmap(defaultAlbumBitmap);
            }
            if (!AppState.displayText.equals("")) {
                infoLayout.setVisibility(View.VISIBLE);
                if (!lastInfoText.equals(AppState.displayText)) {
                    lastInfoText = AppState.displayText;
                    infoText.setText(AppState.displayText);
                }
            } else {
                infoText.setText(R.string.hint_dash);
            }
            // A new track is detected when song or artist differs from the cached values. This
            // block must stay before the artist and song updates below, which refresh those caches.
            if (!AppState.songName.equals(lastSongText) || !AppState.artistName.equals(lastArtistText)) {
                // Dropping the art and the AppState credits clears the old track's artwork and
                // names until the new ones arrive.
                albumBitmap = null;
                AppState.albumBase64 = null;
                albumBlurred = false;
                AppState.albumLoaded = false;
                AppState.composerName = "";
                AppState.lyricistName = "";
                albumImage.setImageBitmap(defaultAlbumBitmap);
                // A Spotify lookup starts only when both song and artist are known. It runs on its
                // own thread and fills spotifyUri for a later tick.
                if (!AppState.songName.equals("") && !AppState.artistName.equals("")) {
                    new SpotifyLookupThread().start();
                } else {
                    spotifyUri = null;
                }
            }
            if (!AppState.artistName.equals("")) {
                infoLayout.setVisibility(View.VISIBLE);
                if (!lastArtistText.equals(AppState.artistName)) {
                    lastArtistText = AppState.artistName;
                    artistText.setText(AppState.artistName);
                }
            } else {
                // Clearing the cache means the same artist is written again if it returns later.
                lastArtistText = "";
                artistText.setText(R.string.hint_dash);
            }
            if (!AppState.songName.equals("")) {
                infoLayout.setVisibility(View.VISIBLE);
                if (!lastSongText.equals(AppState.songName)) {
                    lastSongText = AppState.songName;
                    songText.setText(AppState.songName);
                }
            } else {
                lastSongText = "";
                songText.setText(R.string.hint_dash);
            }
            // When display text, artist and song are all empty, the whole info block is hidden and
            // the DAB label returns.
            if (AppState.displayText.equals("") && AppState.artistName.equals("") && AppState.songName.equals("")) {
                infoLayout.setVisibility(View.GONE);
                dabText.setVisibility(View.VISIBLE);
            }
            // lyricistName feeds songwriterText and composerName feeds albumText. An empty value
            // hides its label.
            if (AppState.lyricistName.equals("")) {
                songwriterText.setVisibility(View.GONE);
            } else {
                if (!lastSongwriterText.equals(AppState.lyricistName)) {
                    lastSongwriterText = AppState.lyricistName;
                    songwriterText.setText(AppState.lyricistName);
                    songwriterText.requestFocus();
                }
                songwriterText.setVisibility(View.VISIBLE);
            }
            if (AppState.composerName.equals("")) {
                albumText.setVisibility(View.GONE);
            } else {
                if (!lastAlbumText.equals(AppState.composerName)) {
                    lastAlbumText = AppState.composerName;
                    albumText.setText(AppState.composerName);
                    albumText.requestFocus();
                }
                albumText.setVisibility(View.VISIBLE);
            }
            if (spotifyUri != null) {
                spotifyText.setVisibility(View.VISIBLE);
            } else {
                spotifyText.setVisibility(View.GONE);
            }
            // Resets the add button's pressed state on every redraw.
            addButton.setPressed(false);
            if (AppState.favorite == 1) {
                addButton.setEnabled(false);
                addButton.setImageResource(R.drawable.ic_preset_added);
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * recordStatus 2 shows the failed icon; every other value shows the normal one. The button is
     * re-enabled either way.
     */
    private void updateRecButton() {
        if (AppState.recordStatus == 2) {
            recButton.setImageResource(R.drawable.btn_rec_fail);
        } else {
            recButton.setImageResource(R.drawable.btn_rec);
        }
        recButton.setEnabled(true);
    }

    /**
     * Starts DABService without extras, as done before the back, stop and list navigation. From
     * API 26 it uses startForegroundService, which requires the service to call startForeground
     * soon afterwards.
     */
    private void startDabService() {
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(activity, DABService.class);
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
     * Finishes a preset action. It restores all slot images, re-enables the filled slots and
     * reopens the gate, then acts on the result. "PLAY" and "OK" lock the add button and mark the
     * given slot as selected and disabled, with a toast only for "OK". "EXIST" locks the add
     * button and shows the exists toast, and anything else shows the add-failed toast. For
     * example, ("OK", 3) sets hasPreset3 and shows ic_3_select, while position 0 marks no slot.
     */
    private void applyPresetResult(final String result, final int position) {
        try {
            loadLayout.setVisibility(View.GONE);
            actionReady = true;
            preset1Image.setImageResource(R.drawable.preset1);
            preset2Image.setImageResource(R.drawable.preset2);
            preset3Image.setImageResource(R.drawable.preset3);
            preset4Image.setImageResource(R.drawable.preset4);
            preset5Image.setImageResource(R.drawable.preset5);
            // Only filled slots are re-enabled; empty ones keep the state that setupPresetButtons
            // gave them.
            if (hasPreset1) preset1Image.setEnabled(true);
            if (hasPreset2) preset2Image.setEnabled(true);
            if (hasPreset3) preset3Image.setEnabled(true);
            if (hasPreset4) preset4Image.setEnabled(true);
            if (hasPreset5) preset5Image.setEnabled(true);
            int resultCode = -1;
            switch (result) {
                case "PLAY":
                    resultCode = 0;
                    break;
                case "OK":
                    resultCode = 1;
                    break;
                case "EXIST":
                    resultCode = 2;
                    break;
            }
            switch (resultCode) {
                case 0:
                case 1:
                    if (result.equals("OK"))
                        Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_SHORT).show();
                    addButton.setEnabled(false);
                    addButton.setImageResource(R.drawable.ic_preset_added);
                    addButton.setOnClickListener(v -> Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT).show());
                    switch (position) {
                        case 1:
                            hasPreset1 = true;
                            preset1Image.setEnabled(false);
                            preset1Image.setImageResource(R.drawable.ic_1_select);
                            break;
                        case 2:
                            hasPreset2 = true;
                            preset2Image.setEnabled(false);
                            preset2Image.setImageResource(R.drawable.ic_2_select);
                            break;
                        case 3:
                            hasPreset3 = true;
                            preset3Image.setEnabled(false);
                            preset3Image.setImageResource(R.drawable.ic_3_select);
                            break;
                        case 4:
                            hasPreset4 = true;
                            preset4Image.setEnabled(false);
                            preset4Image.setImageResource(R.drawable.ic_4_select);
                            break;
                        case 5:
                            hasPreset5 = true;
                            preset5Image.setEnabled(false);
                            preset5Image.setImageResource(R.drawable.ic_5_select);
                            break;
                    }
                    break;
                case 2:
                    Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_LONG).show();
                    addButton.setEnabled(false);
                    addButton.setImageResource(R.drawable.ic_preset_added);
                    addButton.setOnClickListener(v -> Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT).show());
                    break;
                default:
                    Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Starts the current station. It clears the previous station's data, records the station in
     * AppState and picks the play URL from sourceTag. It passes that URL and the name to
     * DABService, then starts the signal loop. For example, hotkey key 3 gives
     * playDABhotkey?key=3, while id 91_4 from a list gives play_stn?id=91_4.
     */
    public void startPlayback() {
        try {
            loadLayout.setVisibility(View.GONE);
            resetState();
            AppState.playing = "Y";
            AppState.playingId = stationId;
            AppState.playingName = stationName;
            returnFromSpotify = false;
            // The add icon is reset here and switched to the added icon only for hotkey playback.
            addButton.setImageResource(R.drawable.add);
            String playUrl;
            int sourceCode = -1;
            switch (sourceTag) {
                case "HotKey":
                    sourceCode = 0;
                    break;
                case "BPM":
                    sourceCode = 1;
                    break;
            }
            switch (sourceCode) {
                case 0:
                    playUrl = "http://" + AppState.deviceIp + "/playDABhotkey?key=" + stationId;
                    addButton.setImageResource(R.drawable.ic_preset_added);
                    break;
                case 1:
                    playUrl = "http://" + AppState.deviceIp + "/back_play_menu";
                    break;
                default:
                    playUrl = "http://" + AppState.deviceIp + "/play_stn?id=" + stationId;
                    break;
            }
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(activity, DABService.class);
            serviceIntent.putExtra("name", stationName);
            serviceIntent.putExtra("url", playUrl);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            startSignalPolling();
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * One-second loop that shows record state. recordStatus 0 or 2 sets recordValue 1 with the normal
     * or failed icon. Status 1 sets recordValue 0 and blinks. recordValue is what the next tap
     * passes to VinylRecordStarter.
     */
    public void startRecPolling() {
        try {
            recToggleCount = 0;
            // Clears any earlier loop so only one runs at a time.
            cancelRecPolling();
            recHandler = new Handler();
            recHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppState.recordStatus) {
                        case 0:
                            AppState.recordValue = 1;
                            updateRecButton();
                            break;
                        case 1:
                            AppState.recordValue = 0;
                            // The counter alternates on each tick: odd ticks show btn_rec_dis and
                            // even ticks show btn_rec, giving a one-second blink.
                            if (++recToggleCount % 2 == 0) {
                                recButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 2:
                            AppState.recordValue = 1;
                            updateRecButton();
                            break;
                    }
                    // Any other status leaves recordValue and the icon unchanged, but polling
                    // continues.
                    recHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Back action for hotkey playback. It restarts DABService, waits for the previous request and
     * sends /back. It then polls every second and lets checkInvalidCmd choose between exiting and
     * the station list.
     */
    public void sendBackCommand() {
        try {
            cancelPending();
            startDabService();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        final String backUrl = "http://" + AppState.deviceIp + "/back";
                        new HttpFetcher(backUrl, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    checkInvalidCmd();
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            }, 100);
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Returns to the station list. Hotkey playback goes to child 137 with a left slide. Otherwise,
     * or whenever scanFlag is "SCAN", it goes to child 91 with a right slide. scanFlag is passed
     * on as the scan extra.
     */
    public void openList(String scanFlag) {
        try {
            navigatingAway = true;
            cancelPending();
            cancelRecPolling();
            startDabService();
            String listChild = sourceTag.equals("HotKey") ? "137" : "91";
            if (scanFlag.equals("SCAN")) listChild = "91";
            Bundle listBundle = new Bundle();
            listBundle.putString("child", listChild);
            listBundle.putString("path", "DAB");
            listBundle.putString("from", "play");
            listBundle.putString("scan", scanFlag);
            Intent listIntent = new Intent();
            listIntent.setClass(activity, ListActivity.class);
            listIntent.putExtras(listBundle);
            startActivity(listIntent);
            finish();
            if (listChild.equals("137")) {
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else {
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Stops playback and returns home in three polled steps: /stop, then /gochild?id=1, then
     * readSwUpdate, which opens the main screen. Each step waits for requestDone, checking again
     * every 200 ms. AppState.playing is set to "N" before the chain starts.
     */
    public void stopAndGoHome() {
        // Does nothing while another action holds the gate.
        if (actionReady) {
            actionReady = false;
            AppState.playing = "N";
            cancelPending();
            startDabService();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        final String stopUrl = "http://" + AppState.deviceIp + "/stop";
                        new HttpFetcher(stopUrl, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    final String childUrl = "http://" + AppState.deviceIp + "/gochild?id=1";
                                    new HttpFetcher(childUrl, 30000);
                                    handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppState.requestDone) {
                                                readSwUpdate();
                                            } else {
                                                handler.postDelayed(this, 200);
                                            }
                                        }
                                    }, 1000);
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
    }

    /**
     * Asks before quitting. Yes shows the overlay, stops the current chain and hands off to
     * AppExitHelper.
     */
    public void showQuitDialog() {
        View quitView = View.inflate(activity, R.layout.alert, null);
        TextView titleView = quitView.findViewById(R.id.tv_alert_title);
        TextView messageView = quitView.findViewById(R.id.tv_alert_msg);
        TextView okView = quitView.findViewById(R.id.tv_ok);
        ImageView closeView = quitView.findViewById(R.id.iv_close);
        titleView.setText(R.string.quit);
        messageView.setText(R.string.msg_exit);
        Dialog quitDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        closeView.setOnClickListener(v -> quitDialog.dismiss());
        okView.setText(R.string.yes);
        okView.setOnClickListener(v -> {
            quitDialog.dismiss();
            loadLayout.setVisibility(View.VISIBLE);
            cancelPending();
            new AppExitHelper(activity);
        });
        quitDialog.requestWindowFeature(1);
        quitDialog.setContentView(quitView);
        quitDialog.setCancelable(false);
        quitDialog.show();
    }

    /**
     * Sends the record command with AppState.recordValue through VinylRecordStarter and disables
     * the button until the request ends. The value is captured first because the record loop may
     * change AppState.recordValue during the wait. On completion the button and the signal loop
     * are restored. Only when the captured value was 0 and the reply contains an rt tag with OK is
     * updateRecButton run again to set the icon from recordStatus.
     */
    public void startRecording() {
        final int capturedRecordValue = AppState.recordValue;
        cancelPending();
        new VinylRecordStarter(AppState.recordValue);
        loadLayout.setVisibility(View.VISIBLE);
        recButton.setEnabled(false);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    loadLayout.setVisibility(View.GONE);
                    recButton.setEnabled(true);
                    // btn_rec is set first, so the normal icon shows unless updateRecButton
                    // changes it below.
                    recButton.setImageResource(R.drawable.btn_rec);
                    startSignalPolling();
                    if (AppState.responseText.contains("<rt>OK</rt>") && capturedRecordValue == 0) {
                        updateRecButton();
                    }
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Stops the record loop; startRecPolling restarts it.
     */
    public void cancelRecPolling() {
        if (recHandler != null) recHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens IRActivity for the station in AppState.stationIdValue and stationNameValue, with from
     * set to SF_DAB. It is reached from the menu item that shows while AppState.sfExists is true.
     */
    private void openIrControl() {
        try {
            navigatingAway = true;
            cancelPending();
            cancelRecPolling();
            Bundle irBundle = new Bundle();
            Intent irIntent = new Intent();
            irBundle.putString("id", AppState.stationIdValue);
            irBundle.putString("name", AppState.stationNameValue);
            irBundle.putString("from", "SF_DAB");
            irIntent.putExtras(irBundle);
            irIntent.setClass(activity, IRActivity.class);
            startActivity(irIntent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Handles rotation in place. ScreenMetrics refreshes the screen sizes, the layout for the new
     * orientation is set, and initViews rebinds every field. The signal loop keeps running and
     * draws into the new views on its next tick.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        new ScreenMetrics(activity);
        setContentView(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.dab_landscape : R.layout.dab);
        initViews();
        // initViews does not hide the overlay, so it is hidden here until the next update.
        loadLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int defaultLayout = R.layout.dab;
        // A layout is set before the permission check and replaced below once the orientation is
        // known.
        setContentView(R.layout.dab);
        AllApplication.getInstance().addActivity(this);
        if (new PermissionChecker().hasPermissions(this)) {
            activity = this;
            actionReady = true;
            sourceTag = "";
            returnFromSpotify = false;
            AppState.pendingSource = "";
            new ScreenMetrics(this);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                navigatingAway = false;
                stationId = extras.getString("id", "");
                stationName = extras.getString("name", "");
                sourceTag = extras.getString("from", "");
                AppState.currentDabId = stationId;
                AppState.currentDabName = stationName;
                AppState.resumeList = false;
                // A list id has the form category_key. For example, 91_4 gives categoryId 91 and
                // stationKey 4. Hotkey starts and ids without an underscore are treated as hotkey
                // playback, with the whole id as the key.
                if (!sourceTag.equals("HotKey") && stationId.contains("_")) {
                    String[] idParts = stationId.split("_");
                    categoryId = idParts[0];
                    stationKey = idParts[1];
                } else {
                    sourceTag = "HotKey";
                    stationKey = String.valueOf(stationId);
                    categoryId = "";
                }
                // Uses the landscape layout when the screen is wider than it is tall.
                setContentView(AppState.screenHeight < AppState.screenWidth ? R.layout.dab_landscape : defaultLayout);
                // The default logo and album drawables set the size that all decoded artwork is
                // scaled to, so they must be read before the first signal tick.
                Bitmap logoTemplate = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo);
                logoWidth = logoTemplate.getWidth();
                logoHeight = logoTemplate.getHeight();
                defaultAlbumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_album);
                albumWidth = defaultAlbumBitmap.getWidth();
                albumHeight = defaultAlbumBitmap.getHeight();
                initViews();
                startPlayback();
                return;
            }
        }
        // Reached when permissions are missing or the intent has no extras.
        goToMain();
    }

    /**
     * Rescan and presets are always shown. The IR item follows AppState.sfExists, and updateUi
     * reruns this through invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_rescan).setVisible(true);
        menu.findItem(R.id.action_fav).setVisible(true);
        boolean showSfIr = AppState.sfExists;
        MenuItem sfIrItem = menu.findItem(R.id.action_sf_ir);
        if (showSfIr) {
            sfIrItem.setVisible(true);
        } else {
            sfIrItem.setVisible(false);
        }
        return true;
    }

    /**
     * Stops both loops. When onStop flagged a real exit, it also starts AppService with path set
     * to quit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            cancelPending();
            cancelRecPolling();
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

    /**
     * Back is always consumed, but it only acts while the gate is open: it sends /back for hotkey
     * playback and returns to the list otherwise. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // cancelPending runs even when the gate is closed, so a back press also stops the
            // chain in progress.
            cancelPending();
            if (actionReady) {
                actionReady = false;
                if (sourceTag.equals("HotKey")) {
                    sendBackCommand();
                } else {
                    openList("");
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelPending();
                if (actionReady) {
                    actionReady = false;
                    if (sourceTag.equals("HotKey")) {
                        sendBackCommand();
                    } else {
                        openList("");
                    }
                }
                return true;
            case R.id.action_fav:
                if (actionReady) {
                    actionReady = false;
                    cancelPending();
                    cancelRecPolling();
                    // When the station is already in the preset list or was started by hotkey,
                    // /back is sent instead of opening the list again.
                    if (!categoryId.equals("137") && !sourceTag.equals("HotKey")) {
                        navigatingAway = true;
                        Bundle favBundle = new Bundle();
                        favBundle.putString("child", "137");
                        favBundle.putString("path", "DAB");
                        Intent favIntent = new Intent();
                        favIntent.setClass(activity, ListActivity.class);
                        favIntent.putExtras(favBundle);
                        startActivity(favIntent);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    } else {
                        sendBackCommand();
                    }
                }
                return true;
            case R.id.action_home:
                // stopAndGoHome checks the gate itself.
                stopAndGoHome();
                return true;
            case R.id.action_quit:
                showQuitDialog();
                return true;
            case R.id.action_rescan:
                if (actionReady) {
                    actionReady = false;
                    try {
                        View scanView = View.inflate(activity, R.layout.alert, null);
                        TextView titleView = scanView.findViewById(R.id.tv_alert_title);
                        TextView messageView = scanView.findViewById(R.id.tv_alert_msg);
                        TextView noView = scanView.findViewById(R.id.tv_op);
                        TextView yesView = scanView.findViewById(R.id.tv_ok);
                        ImageView closeView = scanView.findViewById(R.id.iv_close);
                        titleView.setText("DAB");
                        messageView.setText(R.string.msg_dab_scan);
                        scanDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        closeView.setOnClickListener(v -> {
                            actionReady = true;
                            scanDialog.dismiss();
                        });
                        noView.setVisibility(View.VISIBLE);
                        noView.setText(R.string.no);
                        // Rescan while keeping the stored station list
                        noView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    cancelPending();
                                    actionReady = false;
                                    AppState.playing = "N";
                                    handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppState.requestDone) {
                                                final String scanUrl = "http://" + AppState.deviceIp
                                                        + "/SearchDABList?delDB=0&newsearch=1";
                                                new HttpFetcher(scanUrl, 0);
                                                handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (AppState.requestDone) {
                                                            openList("SCAN");
                                                        } else {
                                                            handler.postDelayed(this, 1000);
                                                        }
                                                    }
                                                }, 1000);
                                            } else {
                                                handler.postDelayed(this, 1000);
                                            }
                                        }
                                    }, 1000);
                                } catch (Exception e) {
                                    /* ignore */
                                } finally {
                                    // Runs right after the chain is scheduled, so the gate reopens
                                    // and the dialog closes while the scan chain continues.
                                    actionReady = true;
                                    scanDialog.dismiss();
                                }
                            }
                        });
                        yesView.setText(R.string.yes);
                        // Rescan after clearing the stored station list and presets
                        yesView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    AppState.presets = new JSONArray();
                                    hasPreset5 = false;
                                    hasPreset4 = false;
                                    hasPreset3 = false;
                                    hasPreset2 = false;
                                    hasPreset1 = false;
                                    cancelPending();
                                    actionReady = false;
                                    // Unlike the no branch, this branch shows the overlay before
                                    // the scan starts.
                                    loadLayout.setVisibility(View.VISIBLE);
                                    AppState.playing = "N";
                                    handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppState.requestDone) {
                                                final String scanUrl = "http://" + AppState.deviceIp
                                                        + "/SearchDABList?delDB=1&newsearch=1";
                                                new HttpFetcher(scanUrl, 0);
                                                handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (AppState.requestDone) {
                                                            openList("SCAN");
                                                        } else {
                                                            handler.postDelayed(this, 1000);
                                                        }
                                                    }
                                                }, 1000);
                                            } else {
                                                handler.postDelayed(this, 1000);
                                            }
                                        }
                                    }, 1000);
                                } catch (Exception e) {
                                    /* ignore */
                                } finally {
                                    actionReady = true;
                                    scanDialog.dismiss();
                                }
                            }
                        });
                        scanDialog.requestWindowFeature(1);
                        scanDialog.setContentView(scanView);
                        scanDialog.setCancelable(false);
                        scanDialog.show();
                    } catch (Exception e) {
                        /* ignore */
                    }
                }
                return true;
            case R.id.action_sf_ir:
                if (actionReady) {
                    actionReady = false;
                    openIrControl();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After returning from Spotify, the device connection is rebuilt with the stored PIN; a
     * successful reconnect opens the main screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (returnFromSpotify) {
                connectWithPin(AppState.pin);
            }
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * quitOnDestroy becomes true only when the screen stops without navigatingAway set, for
     * example when the user leaves the app.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppState.quitOnDestroy = !navigatingAway;
    }

    // Looks up the current song on Spotify and keeps the URI of the first track matching title and artist
    private static class SpotifyLookupThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // The client-credentials token is fetched once and cached in AppState. Any failure
                // below clears it, so the next lookup fetches a fresh one.
                if (AppState.spotifyToken == null) {
                    String credentials = Base64.encodeToString((AppState.spotifyClientId + ":" + AppState.spotifyClientSecret).getBytes(), Base64.NO_WRAP);
                    Map<String, String> tokenParams = new HashMap<>();
                    tokenParams.put("grant_type", "client_credentials");
                    // The system property smartcontrol.spotify.url overrides the base URL for both
                    // requests.
                    Connection tokenRequest = Jsoup.connect(System.getProperty("smartcontrol.spotify.url", "https://accounts.spotify.com") + "/api/token");
                    tokenRequest.header("Accept-Language", "en");
                    tokenRequest.header("Authorization", "Basic " + credentials);
                    tokenRequest.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    tokenRequest.data(tokenParams);
                    tokenRequest.ignoreContentType(true);
                    tokenRequest.ignoreHttpErrors(true);
                    tokenRequest.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    // Jsoup parses the reply as HTML, so the JSON is recovered as the text of the
                    // body element.
                    String tokenResponse = tokenRequest.post().select("body").text();
                    JSONObject tokenJson = new JSONObject(tokenResponse);
                    AppState.spotifyToken = tokenJson.getString("access_token");
                }
                // Cleared before searching so an earlier track's link is not shown for this one.
                spotifyUri = null;
                String trackFilter = AppState.songName;
                // Only the part before the first ( or [ is searched; for example, "Song Name
                // (Radio Edit)" becomes "song name". A bracket at position 0 is kept, because only
                // positive indexes cut.
                int parenIdx = trackFilter.indexOf("(");
                if (parenIdx > 0) trackFilter = trackFilter.substring(0, parenIdx);
                int bracketIdx = trackFilter.indexOf("[");
                if (bracketIdx > 0) trackFilter = trackFilter.substring(0, bracketIdx);
                trackFilter = trackFilter.trim().toLowerCase();
                Connection searchRequest = Jsoup.connect(System.getProperty("smartcontrol.spotify.url", "https://api.spotify.com") + "/v1/search?q=" + URLEncoder.encode(trackFilter, "UTF-8") + "&type=track");
                searchRequest.header("Authorization", "Bearer " + AppState.spotifyToken);
                searchRequest.ignoreContentType(true);
                searchRequest.ignoreHttpErrors(true);
                String searchResponse = searchRequest.get().select("body").text();
                JSONObject searchJson = new JSONObject(searchResponse);
                String tracksField = searchJson.getString("tracks");
                JSONObject tracksJson = new JSONObject(tracksField);
                String itemsField = tracksJson.getString("items");
                String artistFilter = AppState.artistName;
                int artistParen = artistFilter.indexOf("(");
                if (artistParen > 0) artistFilter = artistFilter.substring(0, artistParen);
                int artistBracket = artistFilter.indexOf("[");
                if (artistBracket > 0) artistFilter = artistFilter.substring(0, artistBracket);
                // Featuring markers become spaces. For example, "Foo feat. Bar" becomes "foo
                // bar", which is also compared as "foobar" with the spaces removed.
                artistFilter = artistFilter.replace("f/", " ").replace("f.", " ").replace("ft.", " ").replace("feat.", " ").trim().toLowerCase();
                JSONArray itemsArray = new JSONArray(itemsField);
                // The URI kept belongs to the first item whose artist and title both match.
                boolean artistMatch = false;
                boolean trackTitleMatch = false;
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject item = itemsArray.getJSONObject(i);
                    artistMatch = false;
                    trackTitleMatch = false;
                    JSONArray artistsField = new JSONArray(item.optString("artists"));
                    // Only the first listed artist is compared. An item without artists throws,
                    // which ends the search with no link and clears the token.
                    JSONObject primaryArtist = artistsField.getJSONObject(0);
                    String primaryArtistName = primaryArtist.optString("name", "").toLowerCase();
                    String primaryArtistNoSpaces = primaryArtistName.replace(" ", "");
                    String filterNoSpaces = artistFilter.replace(" ", "");
                    if (primaryArtistName.equals(artistFilter) || primaryArtistNoSpaces.equals(filterNoSpaces)) {
                        artistMatch = true;
                    }
                    String itemName = item.optString("name").toLowerCase();
                    // Titles match when either one contains the other, so "song name" matches
                    // "song name - remastered".
                    if (itemName.equals(trackFilter) || itemName.contains(trackFilter) || trackFilter.contains(itemName)) {
                        trackTitleMatch = true;
                    }
                    String itemUri = item.optString("uri");
                    if (trackTitleMatch && artistMatch) {
                        spotifyUri = itemUri;
                        return;
                    }
                }
            } catch (Exception e) {
                // Any error, including a failed token request, leaves no link.
                spotifyUri = null;
                AppState.spotifyToken = null;
            }
        }
    }
}

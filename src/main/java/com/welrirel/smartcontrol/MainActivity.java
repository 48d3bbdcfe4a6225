/*
 * Main control screen for a networked audio device. It fetches the device's source menu and preset
 * list over HTTP, builds the source entries and up to five preset buttons, and shows a now-playing
 * bar with stop, play, pause, mute and volume controls. Each network step creates an HttpFetcher
 * and then a Handler runnable that re-posts itself until AppState.requestDone is set, then parses
 * AppState.responseText with an XmlPullParser. At start the calls run setUpView, showResultDialog
 * (software update check), parsePresetStatus, requestChannelList, parseChannelList and
 * bindPresetViews; bindPresetViews starts player polling. The static actionReady flag keeps a
 * second user action from starting while one is running, and navigating tells onStop whether
 * leaving the screen should later shut the app down.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.welrirel.smartcontrol.pm.AppState;

import java.io.DataOutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity {

    /**
     * Tag for the only log call, the error log in setUpView.
     */
    private static String logTag = "##Main";

    /**
     * Static so the static ResultHandler and the ContactSubmitThread can read them. The contact
     * dialog fills userName, userEmail and contactInfo before the thread starts, and toastMessage
     * carries the text that showToast displays. volumeUrl holds the last volume request with the
     * host written as DDD; sendVolumeCommand puts the device IP there, and DeviceCommand gets the
     * template unchanged.
     */
    private static String userName, userEmail, contactInfo, toastMessage, contactHintTemplate, volumeUrl;
    /**
     * backPressedOnce is armed by setUpView and by each drawer selection; the first back press
     * clears it and warns, the next one exits. navigating is set true before this screen hands
     * over to another one, and onStop stores its inverse in AppState.exitOnDestroy.
     */
    private static boolean backPressedOnce, navigating;
    /**
     * Gate shared by every handler on this screen. An action runs only if it is true, clears it
     * while its request or screen change is in progress, and sets it again when it finishes or
     * fails. It is package-visible and static because the static ResultHandler also sets it.
     */
    static boolean actionReady;

    private DrawerLayout drawerLayout;
    private static InputMethodManager inputManager;
    /**
     * Context for dialogs, intents and toasts. It is set to this by setUpView, or by onCreate
     * before the permission stop path, and stays null until then.
     */
    private Activity activity;
    /**
     * The dialog currently on screen. The update, contact and rating flows all reuse this one
     * field, so each close listener dismisses whatever dialog the field refers to when it runs.
     */
    private Dialog dialog;
    /**
     * Written by two flows. startRecBlink counts ticks to alternate the record icon, and the
     * software update flow counts sent requests so handleResultStatus can toast on every third
     * one.
     */
    private int blinkCount;

    /**
     * resultHandler is created with the activity and receives the result of ContactSubmitThread.
     * playerHandler runs the one-second player poll and the update reply poll. blinkHandler runs
     * the record-button tick.
     */
    private Handler resultHandler = new ResultHandler(this), playerHandler, blinkHandler;
    /**
     * Replaced by a new Handler at each step of every request chain. cancelPendingTasks clears the
     * callbacks of the instance it currently holds. It is package-visible rather than private.
     */
    Handler taskHandler;
    /**
     * Non-null only while registered. The register and unregister paths test it and reset it so
     * the receiver is registered at most once.
     */
    private ShutdownReceiver shutdownReceiver;

    private ImageView presetView1, presetView2, presetView3, presetView4, presetView5;
    /**
     * The fields ending in B sit in the alternate source row ll_m6b, which setUpView shows instead
     * of ll_m6 when m6bMode is 1. bindPresetViews fills both rows together.
     */
    private TextView tvLr, tvUsb, tvUpnp, tvIr, tvSleep, tvMc, tvFm, tvDab, tvHd, tvCd, tvVr, tvSpotify, tvAi, tvBt,
            tvMcB, tvSpotifyB, tvIrB, tvBtB, tvPlayBackground, tvPlaySpotify;
    private ImageButton stopButton, playButton, pauseButton, muteButton, volumeButton, openSpotifyButton, backPlayButton;
    private LinearLayout loadingLayout,  presetsLayout, playerLayout, spotifyPlayerLayout;
    private SeekBar volumeSeekBar;
    private FloatingActionButton recFab;

    /**
     * Opens launchClass with args and finishes this screen. If either player is active, it first
     * runs the stop flow through waitForCommand("mode"). When playback has stopped, that flow
     * clears the playing flags, sets actionReady and calls this method again, which then takes the
     * direct path. exitMode goes through cancelPendingTasks into AppState.exitMode.
     */
    private void launchActivity(final String exitMode, final Class launchClass, final Bundle args) {
        // A call while another action runs is dropped, so callers that cleared actionReady
        // themselves (openIrActivity, openList) set it true just before calling.
        if (!actionReady) return;
        actionReady = false;
        boolean stopping = false;
        cancelRecBlink();
        try {
            // Example: playing "Y" makes this call return at once with stopping true. The finally
            // block then leaves actionReady false and the loading overlay visible until
            // waitForCommand re-enters.
            if (AppState.playing.equals("Y") || AppState.spotifyPlaying.equals("Y")) {
                stopping = true;
                waitForCommand("mode", exitMode, launchClass, args);
            }
            else {
                // Stops polling and pending request runnables and marks navigating so onStop does
                // not arm the exit on destroy.
                cancelPendingTasks(exitMode);
                Intent intent = new Intent();
                intent.setClass(activity, launchClass);
                if (args != null) intent.putExtras(args);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }
        catch (Exception ignored) {}
        finally {
            // Only the direct path releases the gate and hides the overlay. This also runs after
            // an exception, because the catch swallows it and finally still executes.
            if (!stopping) {
                actionReady = true;
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts on the software update state given in result. "YES" offers an update. "NO" and "DONE"
     * only mark it done. "PROCESSING", "FAIL" and "ERROR" mark it done and show a failure toast.
     * "OK" reports success and exits the app. Any other value, such as the "NONE" that setUpView
     * passes, asks the device whether new software exists and brings the answer back here through
     * parseCheckResult. Once the state is "DONE", the method goes on to load the presets and the
     * source menu.
     */
    private void showResultDialog(String result) {
        View layout = View.inflate(activity, R.layout.alert, null);
        TextView tvAlertTitle = layout.findViewById(R.id.tv_alert_title);
        TextView tvAlertMsg = layout.findViewById(R.id.tv_alert_msg);
        TextView tvOperation = layout.findViewById(R.id.tv_op);
        TextView tvOk = layout.findViewById(R.id.tv_ok);
        ImageView ivClose = layout.findViewById(R.id.iv_close);

        switch (result) {
            case "YES":
                tvAlertTitle.setText(R.string.sw_text);
                tvAlertMsg.setText(R.string.sw_msg);
                dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                // Closing or declining marks the update done and calls this method again with
                // "DONE", which only runs the preset and menu loading at the end.
                ivClose.setOnClickListener(v -> {
                    dialog.dismiss();
                    AppState.swUpdateState = "DONE";
                    showResultDialog("DONE");
                });
                tvOperation.setText(R.string.no);
                tvOperation.setVisibility(View.VISIBLE);
                tvOperation.setOnClickListener(v -> {
                    dialog.dismiss();
                    AppState.swUpdateState = "DONE";
                    showResultDialog("DONE");
                });
                tvOk.setText(R.string.yes);
                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accepting starts the update. The overlay stays up and the state stays
                        // non-"DONE", so preset loading does not start while the update runs.
                        dialog.dismiss();
                        loadingLayout.setVisibility(View.VISIBLE);
                        blinkCount = 0;
                        Toast.makeText(activity, getResources().getString(R.string.sw_update), Toast.LENGTH_LONG).show();
                        taskHandler = new Handler();
                        // Ticks every second. A tick that finds the previous request finished
                        // sends another update request, counts it in blinkCount and starts a reply
                        // poll on playerHandler. The runnable re-posts itself each time, so it
                        // only stops when handleResultStatus calls cancelPendingTasks on a final
                        // reply.
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    String url = "http://" + AppState.deviceIp + "/updatenewsw";
                                    new HttpFetcher(url, 5000);
                                    blinkCount++;
                                    playerHandler = new Handler();
                                    // Waits for the update request's reply and hands it to
                                    // handleResultStatus. A "PROCESSING" reply leaves the outer
                                    // tick running, so the device is asked again.
                                    playerHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppState.requestDone) {
                                                handleResultStatus();
                                            }
                                            else {
                                                playerHandler.postDelayed(this, 1000);
                                            }
                                        }
                                    }, 1000);
                                }
                                taskHandler.postDelayed(this, 1000);
                            }
                        }, 1000);
                    }
                });
                // The platform requires requestWindowFeature before setContentView, which is why
                // the title is removed first.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(layout);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case "NO":
            case "DONE":
                AppState.swUpdateState = "DONE";
                break;
            case "PROCESSING":
            case "FAIL":
            case "ERROR":
                // Failures are only toasted. The state becomes "DONE" so the normal preset loading
                // at the end still runs.
                AppState.swUpdateState = "DONE";
                String swError = getResources().getString(R.string.sw_text)
                        + " : " + getResources().getString(R.string.sw_fail);
                Toast.makeText(activity, swError, Toast.LENGTH_LONG).show();
                break;
            case "OK":
                tvAlertTitle.setText(R.string.sw_latest);
                tvAlertMsg.setText(R.string.msg_sw_update);
                dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                ivClose.setVisibility(View.GONE);
                tvOk.setText(R.string.ok);
                // After a successful update the OK button leaves the app through AppExitHelper.
                // This dialog has no close icon, so this is its only exit.
                tvOk.setOnClickListener(v -> {
                    dialog.dismiss();
                    new AppExitHelper(activity);
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(layout);
                dialog.setCancelable(false);
                dialog.show();
                break;
            default:
                // Asks the device for a software check with a five second fetch timeout. The reply
                // poll hands the text to parseCheckResult, which calls this method again with the
                // parsed result.
                String url = "http://" + AppState.deviceIp + "/checknewsw";
                new HttpFetcher(url, 5000);
                taskHandler = new Handler();
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            parseCheckResult();
                        }
                        else {
                            taskHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
        }
        // Runs only when this call left the state "DONE". With the preset feature on (hotKey "1")
        // and no presets cached, it fetches hotkeylist first with a 60 second timeout. Otherwise
        // it uses the cached source menu, or fetches it when the menu is empty.
        if (AppState.swUpdateState.equals("DONE")) {
            if (AppState.hotKey.equals("1") && AppState.hotkeyList.length() == 0) {
                String url = "http://" + AppState.deviceIp + "/hotkeylist";
                new HttpFetcher(url, 60000);
                taskHandler = new Handler();
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            // An "Error" reply skips preset parsing and falls back to the cached
                            // menu or a menu request. Any other reply goes to parsePresetStatus.
                            // The second else belongs to the outer if, because the inner if
                            // already has its own else.
                            if (AppState.responseText.equals("Error"))
                                if (AppState.menuList.length() > 0) bindPresetViews();
                                else requestChannelList();
                            else parsePresetStatus();
                        }
                        else {
                            taskHandler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            }
            else if (AppState.menuList.length() > 0) bindPresetViews();
            else requestChannelList();
        }
    }

    /**
     * Stops background work before a request or a screen change: it pauses polling, drops pending
     * callbacks on the current playerHandler and taskHandler, and records exitMode. Volume and
     * player controls also call it, so navigating becomes true even when the screen stays;
     * sendVolumeCommand sets it back to false afterwards.
     */
    private void cancelPendingTasks(String exitMode) {
        try {
            AppState.pollingReady = false;
            if (playerHandler != null) playerHandler.removeCallbacksAndMessages(null);
            if (taskHandler != null) taskHandler.removeCallbacksAndMessages(null);
            navigating = true;
            AppState.exitMode = exitMode;
        }
        catch (Exception ignored) {}
    }

    /**
     * Plays preset slot channelNum (for example "1") whose device id is channelValue (for example
     * "75_0"). A preset with status "content" opens the preset list screen instead. Otherwise it
     * either asks the device for a stream URL through play_url and then opens IRActivity, or opens
     * IRActivity straight away with an empty URL. The second route is taken when playUrlSupport is
     * off, the manufacturer matches the excluded value, or the SDK level is 21 or lower.
     */
    private void playPreset(String channelValue, String channelNum, String file, String playStatus) {
        try {
            if (!actionReady) return;
            actionReady = false;
            // Runs before the lookup so that polling results do not overwrite
            // AppState.responseText while the play_url reply is awaited.
            cancelPendingTasks("N");
            cancelRecBlink();
            loadingLayout.setVisibility(View.VISIBLE);
            if (playStatus.equals("content")) {
                Bundle args = new Bundle();
                args.putString("child", "75");
                args.putString("path", getString(R.string.preset));
                Intent intent = new Intent();
                intent.setClass(activity, ListActivity.class);
                intent.putExtras(args);
                startActivity(intent);
                finish();
            }
            else {
                if (AppState.playUrlSupport.equals("Y") && !AppState.manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT > 21) {
                    String url = "http://" + AppState.deviceIp + "/play_url?id=" + channelValue;
                    new HttpFetcher(url, 0);
                    taskHandler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                // playFromXmlUrl reads the url element from the reply. Even a
                                // failed or empty reply still opens IRActivity, with an empty URL.
                                playFromXmlUrl(channelNum, file);
                            }
                            else {
                                taskHandler.postDelayed(this, 500);
                            }
                        }
                    };
                    taskHandler.postDelayed(runnable, 100);
                }
                else {
                    openIrActivity(channelNum, file, "");
                }
            }
        }
        catch (Exception e){
            actionReady = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes the player poll. It starts the background job through ServiceStarter unless a
     * pending job with id 3388200 already exists. It then restarts the one-second playerHandler
     * loop. Each tick either redraws the player bar or, once AppState.playerStopped is set, runs
     * the stop flow and ends the loop by not posting again.
     */
    private void startPlayerPolling() {
        try {
            AppState.pollingReady = true;
            boolean isIdExist = false;
            JobScheduler js = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> jobs = js.getAllPendingJobs();
            for (JobInfo j : jobs) {
                if (j.getId() == 3388200) {
                    isIdExist = true;
                    break;
                }
            }
            // start the job only when it is not pending yet
            if (!isIdExist) {
                new ServiceStarter(activity);
            }
            // Clears any earlier loop on the same handler so repeated calls do not stack two
            // refresh chains.
            if (playerHandler != null) playerHandler.removeCallbacksAndMessages(null);
            playerHandler = new Handler();
            playerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.playerStopped) {
                        waitForCommand("stop", null, null, null);
                    }
                    else {
                        refreshPlayerView();
                        playerHandler.postDelayed(this, 1000);
                    }
                }
            }, 500);
        }
        catch (Exception ignored) {}
    }

    /**
     * Ticks every second for as long as the screen lives. recordStatus 0 and 2 set recordMode 1 and
     * redraw the button; 1 sets recordMode 0 and alternates the icon, even counts showing btn_rec
     * and odd counts btn_rec_dis.
     */
    private void startRecBlink() {
        try {
            // Restarting from zero makes the first blink while recording show btn_rec_dis (count 1
            // is odd).
            blinkCount = 0;
            // Removes the previous tick chain so calling setUpView again does not run two
            // blinkers.
            if (blinkHandler != null) blinkHandler.removeCallbacksAndMessages(null);
            blinkHandler = new Handler();
            blinkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppState.recordStatus) {
                        case 0:
                            AppState.recordMode = 1;
                            updateRecButton();
                            break;
                        case 1:
                            AppState.recordMode = 0;
                            blinkCount++;
                            recFab.setImageResource(blinkCount % 2 == 0 ? R.drawable.btn_rec : R.drawable.btn_rec_dis);
                            break;
                        case 2:
                            AppState.recordMode = 1;
                            updateRecButton();
                            break;
                    }
                    // Re-posts without any condition. Only cancelRecBlink, called on every path
                    // that leaves the screen, stops it. recordStatus values other than 0, 1 and 2
                    // leave the button unchanged.
                    blinkHandler.postDelayed(this, 1000);
                }
            }, 1000);
        }
        catch (Exception ignored) {}
    }

    /**
     * Takes the text of the url element from AppState.responseText and opens IRActivity with it.
     * The last non-whitespace text found inside a url element wins. If parsing throws, the value
     * found so far is kept (empty if none) and the finally block still opens the screen.
     */
    private  void playFromXmlUrl(String channelNum, String file) {
        XmlPullParserFactory xmlPullParserFactory;
        String xmlTag = null, tagVal = "";
        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser xpp = xmlPullParserFactory.newPullParser();
            xpp.setInput(new StringReader(AppState.responseText));
            int xmlEvent = xpp.getEventType();
            while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                switch (xmlEvent) {
                    case XmlPullParser.START_TAG:
                        xmlTag = xpp.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (xmlTag != null && !xpp.isWhitespace()) {
                            switch (xmlTag) {
                                case "url":
                                    tagVal = xpp.getText();
                                    break;
                            }
                        }
                        break;
                }
                xmlEvent = xpp.next();
            }
        }
        catch (Exception ignored) {}
        finally {
            openIrActivity(channelNum, file, tagVal);
        }
    }

    /**
     * Shared stop routine. It waits until no request is in flight, sends the stop through
     * StopRequester, hides both player bars, and 500 ms later clears both playing flags and
     * re-enables actions. Then it continues by command: "mode" re-runs launchActivity with the
     * saved arguments, "scan" returns to the launch screen, and any other value (such as "stop")
     * hides the overlay and redraws the record button. It only touches loadingLayout,
     * tvPlayBackground, playerLayout and spotifyPlayerLayout, so onCreate looks up just those
     * views before calling it.
     */
    private void waitForCommand(final String command, final String exitMode, final Class launchClass, final Bundle args) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            tvPlayBackground.setText(R.string.stop);
            cancelPendingTasks(exitMode);
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        new StopRequester();
                        playerLayout.setVisibility(View.GONE);
                        spotifyPlayerLayout.setVisibility(View.GONE);
                        taskHandler = new Handler();
                        // The 500 ms pause comes after StopRequester is created. No reply to the
                        // stop is checked before the flags are cleared.
                        taskHandler.postDelayed(() -> {
                            playerLayout.setVisibility(View.GONE);
                            AppState.playing = "N";
                            AppState.spotifyPlaying = "N";
                            actionReady = true;
                            switch (command) {
                                case "mode":
                                    launchActivity(exitMode, launchClass, args);
                                    break;
                                case "scan":
                                    navigating = true;
                                    AllApplication.getInstance().exitToLaunch(activity);
                                    break;
                                default:
                                    loadingLayout.setVisibility(View.GONE);
                                    updateRecButton();
                            }
                        }, 500);
                    }
                    else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        }
        catch(Exception e) {
            actionReady = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An empty key resumes polling and only shows a toast. A non-empty key runs SearchStationTask
     * after 100 ms with polling paused and the gate closed. The keyboard is hidden for any
     * non-empty key, even when another action blocks the search.
     */
    private void submitSearch(final String findKey, EditText et) {
        try {
            if(findKey.equals("")) {
                AppState.pollingReady = true;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_enter), Toast.LENGTH_SHORT).show();
            }
            else {
                if (actionReady) {
                    actionReady = false;
                    AppState.pollingReady = false;
                    loadingLayout.setVisibility(View.VISIBLE);
                    taskHandler = new Handler();
                    taskHandler.postDelayed(new SearchStationTask(this, findKey), 100);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        }
        catch (Exception e) {
            actionReady = true;
        }
    }

    /**
     * Rebuilds AppState.hotkeyList from the hotkeylist reply. Each item element becomes an object
     * with name and status, and items without a name are dropped. item_return sets hotkeyCount,
     * capped at 5; for example 7 becomes 5. Then it continues the start chain: an INVALID_CMD
     * reply goes back to the launch screen, otherwise the cached menu is bound or requested.
     */
    private void parsePresetStatus() {
        String response = AppState.responseText;
        try {
            int listMaxSize = 5;
            boolean isComponentFound;
            AppState.hotkeyList = new JSONArray();
            JSONObject item = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (tag != null && !parser.isWhitespace()) {
                            switch (tag) {
                                case "item_return":
                                    AppState.hotkeyCount = Integer.parseInt(parser.getText());
                                    if (AppState.hotkeyCount > 5) AppState.hotkeyCount = listMaxSize;
                                    break;
                                case "name":
                                    String presetName = parser.getText();
                                    if (presetName == null) presetName = getString(R.string.empty);
                                    // Once five presets are stored, later name and status texts
                                    // are skipped. Those items stay without a name and are not
                                    // appended, so the list never holds more than five entries.
                                    if (AppState.hotkeyList.length() < listMaxSize) item.put("name", presetName);
                                    break;
                                case "status":
                                    String presetStatus = parser.getText();
                                    if (presetStatus == null) presetStatus = "emptyfile";
                                    if (AppState.hotkeyList.length() < listMaxSize) item.put("status", presetStatus);
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        isComponentFound = parser.getName().equals("item");
                        if (isComponentFound) {
                            // Every closing item tag appends the collected object if it has a name
                            // and starts a fresh one, so fields never carry over from one item to
                            // the next.
                            if (!item.isNull("name")) AppState.hotkeyList.put(item);
                            item = new JSONObject();
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception ignored) {
            if (AppState.menuList.length() > 0) bindPresetViews();
            else requestChannelList();
            return;
        }
        if (response.contains("INVALID_CMD")) {
            navigating = true;
            AllApplication.getInstance().exitToLaunch(activity);
        }
        else if (AppState.menuList.length() > 0) {
            bindPresetViews();
        }
        else {
            requestChannelList();
        }
    }

    /**
     * Opens the external music app through its explicit package and activity names. If that start
     * throws, for example because the app is not installed, it opens that package's store page
     * instead. The finally block sets spotifyOpened so onStart restarts polling when the user
     * comes back, clears navigating, and stops the background service.
     */
    private void openSpotifyApp() {
        if (!actionReady) return;
        actionReady = false;
        try {
            cancelPendingTasks("N");
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
            launchIntent.setComponent(cn);
            startActivity(launchIntent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
        } finally {
            AppState.spotifyOpened = true;
            actionReady = true;
            navigating = false;
            new ServiceStopper(activity);
        }
    }

    /**
     * Reads vol and mute from the setvol reply into AppState. If other multi-room devices are
     * known, it sends them the same request through DeviceCommand using the DDD template. A reply
     * that fails to parse, including a non-numeric value, still reaches the finally block, which
     * re-enables actions and restarts polling.
     */
    private void parseVolumeState() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (tag != null && !parser.isWhitespace()) {
                            switch (tag) {
                                case "vol":
                                    String s1 = parser.getText();
                                    if (s1 != null) AppState.volume = Integer.parseInt(s1);
                                    break;
                                case "mute":
                                    String s2 = parser.getText();
                                    if (s2 != null) AppState.mute = Integer.parseInt(s2);
                                    break;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            if (AppState.multiRoomIps.size() > 0) new DeviceCommand("vol", volumeUrl);
        }
        catch (Exception ignored) {}
        finally {
            actionReady = true;
            startPlayerPolling();
        }
    }

    /**
     * The device command is a PlayPause toggle, so status only decides which button is shown at
     * once. "pause" shows the play button and any other value shows the pause button. Grouped
     * devices get the template URL with DDD left in it. Then, once no request is in flight, the
     * device itself gets the command with a 30 second timeout, and polling restarts after the
     * reply arrives.
     */
    private void sendPlayPause(String status) {
        try {
            AppState.pollingReady = false;
            loadingLayout.setVisibility(View.VISIBLE);
            tvPlayBackground.setText(R.string.pls_wait);
            if (status.equals("pause")) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }

            if (AppState.multiRoom.equals("Y") && AppState.multiRoomIps.size() > 0) {
                String action = "http://DDD/PlayOP?cmd=PlayPause";
                new DeviceCommand("multi_play", action);
            }
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause";
                        new HttpFetcher(url, 30000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    actionReady = true;
                                    startPlayerPolling();
                                }
                                else {
                                    taskHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    }
                    else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        }
        catch (Exception ignored) {
            loadingLayout.setVisibility(View.GONE);
            actionReady = true;
        }
    }

    /**
     * Builds the extras IRActivity reads: id, name, file, and "from" set to "HotKey". From
     * playPreset, i is the slot number, n the preset title and f the stream URL.
     */
    private void openIrActivity(String i, String n, String f) {
        try {
            // Re-opens the gate that playPreset closed; launchActivity would otherwise return
            // without doing anything.
            actionReady = true;
            Bundle args = new Bundle();
            args.putString("id", i);
            args.putString("name", n);
            args.putString("from", "HotKey");
            args.putString("file", f);
            launchActivity("N", IRActivity.class, args);
        }
        catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the flag that bindPresetViews checks before showing the random rating prompt, so
     * answering once stops the prompt for good.
     */
    private void saveRankedFlag() {
        try {
            SharedPreferences sp = getSharedPreferences("rank", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("ranked", true);
            editor.apply();
        }
        catch (Exception ignored) {}
    }

    /**
     * Takes the result element text from the checknewsw reply and passes it to showResultDialog.
     * Without a result element the whole reply text is passed. A parse failure passes "ERROR".
     * Example: a reply containing result YES opens the update offer.
     */
    private void parseCheckResult() {
        String xmlTag = null, result = AppState.responseText;
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            // The loop reads the first event before testing for the end, so a document that ends
            // right after the start event still stops after one next call.
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        xmlTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (xmlTag != null && !parser.isWhitespace()) {
                            switch (xmlTag) {
                                case "result":
                                    result = parser.getText();
                                    break;
                            }
                        }
                        break;
                }
                eventType = parser.next();
                if (XmlPullParser.END_DOCUMENT == eventType)
                    break;
            }
        }
        catch (Exception e) {
            result = "ERROR";
        }
        finally {
            showResultDialog(result);
        }
    }

    /**
     * Reads the result element of an update reply. "PROCESSING" keeps the update loop running and
     * shows a reminder toast when blinkCount is a multiple of 3 (3, 6, 9, ...). Any other result
     * stops the loop, hides the overlay and shows "OK" for an OK result and "FAIL" for anything
     * else. A parse failure is treated as "FAIL".
     */
    private void handleResultStatus() {
        String xmlTag = null, res = AppState.responseText;
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(res));
            int eventType = parser.getEventType();
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        xmlTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (xmlTag != null && !parser.isWhitespace()) {
                            switch (xmlTag) {
                                case "result":
                                    String result = parser.getText();
                                    if (result != null) res = result;
                                    break;
                            }
                        }
                        break;
                }
                eventType = parser.next();
                if (XmlPullParser.END_DOCUMENT == eventType)
                    break;
            }
        }
        catch (Exception e) {
            cancelPendingTasks("N");
            loadingLayout.setVisibility(View.GONE);
            AppState.swUpdateState = "FAIL";
            showResultDialog(AppState.swUpdateState);
            return;
        }
        // A reply without a result element keeps its full text in res, so it counts as "FAIL"
        // unless the whole text is PROCESSING or OK.
        if (!res.equals("PROCESSING")) {
            cancelPendingTasks("N");
            loadingLayout.setVisibility(View.GONE);
            AppState.swUpdateState = res.equals("OK") ? "OK" : "FAIL";
            showResultDialog(AppState.swUpdateState);
        }
        else if (blinkCount % 3 == 0) {
            Toast.makeText(activity, getResources().getString(R.string.sw_update), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the list screen with child "100" and the given item name as path. It is meant to run
     * after a request whose reply is in AppState.responseText; an INVALID_CMD reply sends the user
     * back to the launch screen instead. It marks navigating and stops the blinker before leaving,
     * but does not clear pending handler callbacks.
     */
    final void openListActivity(String itemName) {
        try {
            navigating = true;
            AppState.exitMode = "N";
            String q = AppState.responseText;
            cancelRecBlink();
            if (q.contains("INVALID_CMD")) {
                AllApplication.getInstance().exitToLaunch(activity);
            }
            else {
                Bundle args = new Bundle();
                args.putString("child", "100");
                args.putString("path", itemName);
                Intent i = new Intent();
                i.setClass(activity, ListActivity.class);
                i.putExtras(args);
                startActivity(i);
                finish();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Draws the whole screen from AppState. It hides every source entry, then shows one entry per
     * known id in menuList. It sets up the preset row and the player bar (starting the poll if
     * something is playing) and the second player bar, and sometimes offers the rating dialog. It
     * ends the start chain, so it also hides the loading overlay and opens the action gate.
     */
    private void bindPresetViews() {
        try {
            actionReady = true;
            int keyCount = AppState.hotkeyList.length();
            loadingLayout.setVisibility(View.GONE);
            tvLr.setVisibility(View.GONE);
            tvUsb.setVisibility(View.GONE);
            tvUpnp.setVisibility(View.GONE);
            tvIr.setVisibility(View.GONE);
            tvSleep.setVisibility(View.GONE);
            tvMc.setVisibility(View.GONE);
            tvFm.setVisibility(View.GONE);
            tvDab.setVisibility(View.GONE);
            tvHd.setVisibility(View.GONE);
            tvCd.setVisibility(View.GONE);
            tvVr.setVisibility(View.GONE);
            tvSpotify.setVisibility(View.GONE);
            tvAi.setVisibility(View.GONE);
            tvBt.setVisibility(View.GONE);
            presetsLayout.setVisibility(View.GONE);
            actionReady = true;

            // Ids not listed in the switch are ignored. Ids "5" and "170" share tvFm, "91" and
            // "169" share tvDab, and "146" and "171" share tvCd. When both ids of a pair appear,
            // the later item sets the text and the click action.
            for (int i = 0; i < AppState.menuList.length(); i++) {
                JSONObject c = AppState.menuList.getJSONObject(i);
                String id = c.getString("id");
                String name = c.getString("name");
                switch (id) {
                    case "87":
                        tvLr.setText(name);
                        // openList with false opens the list at once and leaves playback running.
                        // Entries passed true go through launchActivity, which stops playback
                        // first.
                        tvLr.setOnClickListener(v -> openList(id, name, false));
                        tvLr.setVisibility(View.VISIBLE);
                        break;
                    case "122":
                        tvUsb.setText(name);
                        tvUsb.setOnClickListener(v -> openList(id, name, false));
                        tvUsb.setVisibility(View.VISIBLE);
                        break;
                    case "8":
                        tvUpnp.setText(name);
                        tvUpnp.setOnClickListener(v -> openList(id, name, false));
                        tvUpnp.setVisibility(View.VISIBLE);
                        break;
                    case "52":
                        tvIr.setText(name);
                        tvIr.setOnClickListener(v -> openList(id, name, false));
                        tvIr.setVisibility(View.VISIBLE);
                        tvIrB.setText(name);
                        tvIrB.setOnClickListener(v -> openList(id, name, false));
                        tvIrB.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        tvMc.setText(name);
                        tvMc.setOnClickListener(v -> openList(id, name, false));
                        tvMc.setVisibility(View.VISIBLE);
                        tvMcB.setText(name);
                        tvMcB.setOnClickListener(v -> openList(id, name, false));
                        tvMcB.setVisibility(View.VISIBLE);
                        break;
                    case "154":
                        tvSleep.setText(name);
                        tvSleep.setOnClickListener(v -> openList(id, name, false));
                        tvSleep.setVisibility(View.VISIBLE);
                        break;
                    case "5":
                        tvFm.setText(name);
                        tvFm.setOnClickListener(v -> launchActivity("N", FMActivity.class, null));
                        tvFm.setVisibility(View.VISIBLE);
                        break;
                    case "170":
                        // From AppState.versionNumber 20200717 on, this entry gets the alternate
                        // left icon. Older versions keep the icon from the layout.
                        if (AppState.versionNumber >= 20200717) {
                            tvFm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_fm_wifi, 0, 0, 0);
                        }
                        tvFm.setText(name);
                        tvFm.setOnClickListener(v -> openList(id, name, true));
                        tvFm.setVisibility(View.VISIBLE);
                        break;
                    case "91":
                        tvDab.setText(name);
                        tvDab.setOnClickListener(v -> openList(id, name, true));
                        tvDab.setVisibility(View.VISIBLE);
                        break;
                    case "169":
                        if (AppState.versionNumber >= 20200717) {
                            tvDab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_dab_wifi, 0, 0, 0);
                        }
                        tvDab.setText(name);
                        tvDab.setOnClickListener(v -> openList(id, name, true));
                        tvDab.setVisibility(View.VISIBLE);
                        break;
                    case "168":
                        if (AppState.versionNumber >= 20200717) {
                            tvHd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_hd_wifi, 0, 0, 0);
                        }
                        tvHd.setText(name);
                        tvHd.setOnClickListener(v -> openList(id, name, true));
                        tvHd.setVisibility(View.VISIBLE);
                        break;
                    case "146":
                        tvCd.setText(name);
                        tvCd.setOnClickListener(v -> {
                            Bundle args = new Bundle();
                            args.putString("path", name);
                            args.putString("child", id);
                            // With uartCd "Y" this entry opens the UART CD screen, and
                            // playback is stopped first through launchActivity. Otherwise it opens
                            // the generic list.
                            if (AppState.uartCd.equals("Y"))
                                launchActivity("Y", UartCDActivity.class, args);
                            else
                                openList(id, name, true);
                        });
                        tvCd.setVisibility(View.VISIBLE);
                        break;
                    case "171":
                        tvCd.setText(name);
                        tvCd.setOnClickListener(v -> {
                            Bundle args = new Bundle();
                            args.putString("path", name);
                            args.putString("child", id);
                            launchActivity("Y", UartCDActivity.class, args);
                        });
                        tvCd.setVisibility(View.VISIBLE);
                        break;
                    case "181":
                        tvVr.setText(name);
                        tvVr.setOnClickListener(v -> {
                            Bundle args = new Bundle();
                            args.putString("path", name);
                            args.putString("child", "181");
                            launchActivity("N", VinylRecordActivity.class, args);
                        });
                        tvVr.setVisibility(View.VISIBLE);
                        break;
                    case "136":
                        tvSpotify.setText(name);
                        // Both rows open SpotifyFlowActivity directly, without stopping playback.
                        // They set navigating so leaving the screen does not arm the exit on
                        // destroy.
                        tvSpotify.setOnClickListener(v -> {
                            try {
                                cancelPendingTasks("N");
                                actionReady = false;
                                navigating = true;
                                Intent intent = new Intent();
                                intent.setClass(activity, SpotifyFlowActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                            }
                            catch (Exception ignored) {}
                        });
                        tvSpotify.setVisibility(View.VISIBLE);
                        tvSpotifyB.setText(name);
                        tvSpotifyB.setOnClickListener(v -> {
                            try {
                                cancelPendingTasks("N");
                                actionReady = false;
                                navigating = true;
                                Intent intent = new Intent();
                                intent.setClass(activity, SpotifyFlowActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                            }
                            catch (Exception ignored) {}
                        });
                        tvSpotifyB.setVisibility(View.VISIBLE);
                        break;
                    case "47":
                        tvAi.setText(name);
                        tvAi.setOnClickListener(v -> {
                            Bundle args = new Bundle();
                            args.putString("path", name);
                            launchActivity("N", AuxInActivity.class, args);
                        });
                        tvAi.setVisibility(View.VISIBLE);
                        break;
                    case "104":
                        tvBt.setText(name);
                        tvBt.setOnClickListener(v -> {
                            Bundle args = new Bundle();
                            args.putString("path", name);
                            launchActivity("N", BluetoothActivity.class, args);
                        });
                        tvBt.setVisibility(View.VISIBLE);
                        tvBtB.setText(name);
                        tvBtB.setOnClickListener(v -> {
                            Bundle args = new Bundle();
                            args.putString("path", name);
                            launchActivity("N", BluetoothActivity.class, args);
                        });
                        tvBtB.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // The preset row is shown only when the preset feature is on. The buttons are set up
            // only when the device reported at least one preset count.
            if (AppState.hotKey.equals("1")) {
                presetsLayout.setVisibility(View.VISIBLE);

                if (AppState.hotkeyCount > 0) {
                    // All buttons start disabled. A button becomes active only if its list entry
                    // exists and its status is not "emptyfile". Example: count 3 with statuses ok,
                    // emptyfile, ok enables buttons 1 and 3, leaves 2 disabled, and hides 4 and 5.
                    presetView1.setEnabled(false);
                    presetView2.setEnabled(false);
                    presetView3.setEnabled(false);
                    presetView4.setEnabled(false);
                    presetView5.setEnabled(false);

                    // Buttons 4 and 5 are hidden when the count is below their number. A list
                    // entry at index 3 or 4 shows them again, even when it is empty.
                    if (AppState.hotkeyCount < 4) presetView4.setVisibility(View.GONE);
                    if (AppState.hotkeyCount < 5) presetView5.setVisibility(View.GONE);

                    for (int i = 0; i < keyCount; i++) {
                        JSONObject c = AppState.hotkeyList.getJSONObject(i);
                        String pTitle = c.getString("name");
                        String pId = c.getString("status");
                        switch (i) {
                            case 0:
                                if (pId.equals("emptyfile")) break;
                                presetView1.setEnabled(true);
                                // The preset id is "75_" plus the zero-based index, and the slot
                                // number passed on is the index plus one.
                                presetView1.setOnClickListener(view -> playPreset("75_0", "1", pTitle, pId));
                                break;
                            case 1:
                                if (pId.equals("emptyfile")) break;
                                presetView2.setEnabled(true);
                                presetView2.setOnClickListener(view -> playPreset("75_1", "2", pTitle, pId));
                                break;
                            case 2:
                                if (pId.equals("emptyfile")) break;
                                presetView3.setEnabled(true);
                                presetView3.setOnClickListener(view -> playPreset("75_2", "3", pTitle, pId));
                                break;
                            case 3:
                                presetView4.setVisibility(View.VISIBLE);
                                if (pId.equals("emptyfile")) break;
                                presetView4.setEnabled(true);
                                presetView4.setOnClickListener(view -> playPreset("75_3", "4", pTitle, pId));
                                break;
                            case 4:
                                presetView5.setVisibility(View.VISIBLE);
                                if (pId.equals("emptyfile")) break;
                                presetView5.setEnabled(true);
                                presetView5.setOnClickListener(view -> playPreset("75_4", "5", pTitle, pId));
                                break;
                        }
                    }
                }
            }

            // The player bar is hidden first and shown again only when something is playing and
            // the device supports the player. That state also restarts polling.
            playerLayout.setVisibility(View.GONE);
            if (AppState.playing.equals("Y") && AppState.playerSupport.equals("Y")) {
                AppState.pollingReady = true;
                startPlayerPolling();
                playerLayout.setVisibility(View.VISIBLE);
                if (AppState.playerClickable.equals("Y")) {
                    // Tapping the bar opens the screen that owns the current stream. A non-empty
                    // cloudService opens CloudMusicActivity. Otherwise pid, the part of playingId
                    // before the first underscore (for example "52" from "52_3"), picks the
                    // screen: USBCDUPnPActivity when featureU is on and pid is in usbCdUpnpIds,
                    // UartCDActivity for "171", and IRActivity for anything else.
                    playerLayout.setOnClickListener(view -> {
                        if (!actionReady) return;
                        actionReady = false;
                        cancelPendingTasks(AppState.playerExitMode);
                        String pid = "";
                        if (!AppState.playingId.equals(""))
                            pid = AppState.playingId.split("_")[0];
                        Intent intent = new Intent();
                        Bundle args = new Bundle();
                        if (!AppState.cloudService.equals("")) {
                            args.putString("service", AppState.cloudService);
                            args.putString("name", AppState.playingName);
                            args.putString("stream", AppState.playingFile);
                            intent.setClass(activity, CloudMusicActivity.class);
                        }
                        else {
                            args.putString("id", AppState.playingId);
                            args.putString("name", AppState.playingName);
                            args.putString("file", AppState.playingFile);
                            args.putString("fid", pid);
                            if (AppState.featureU.equals("Y") && Arrays.asList(AppState.usbCdUpnpIds).contains(pid))
                                intent.setClass(activity, USBCDUPnPActivity.class);
                            else if (pid.equals("171")) {
                                args.putString("child", "171");
                                intent.setClass(activity, UartCDActivity.class);
                            }
                            else
                                intent.setClass(activity, IRActivity.class);
                        }
                        args.putString("from", "BPM");
                        intent.putExtras(args);
                        startActivity(intent);
                        finish();
                    });
                    backPlayButton.setVisibility(View.VISIBLE);
                    // Same routing as tapping the bar, reached through the back-to-player button.
                    backPlayButton.setOnClickListener(view -> {
                        if (!actionReady) return;
                        actionReady = false;
                        String pid = "";
                        if (!AppState.playingId.equals("")) pid = AppState.playingId.split("_")[0];
                        cancelPendingTasks(AppState.playerExitMode);
                        Intent intent = new Intent();
                        Bundle args = new Bundle();
                        if (!AppState.cloudService.equals("")) {
                            args.putString("service", AppState.cloudService);
                            args.putString("name", AppState.playingName);
                            args.putString("stream", AppState.playingFile);
                            intent.setClass(activity, CloudMusicActivity.class);
                        }
                        else {
                            args.putString("id", AppState.playingId);
                            args.putString("name", AppState.playingName);
                            args.putString("file", AppState.playingFile);
                            args.putString("fid", pid);
                            if (AppState.featureU.equals("Y") && Arrays.asList(AppState.usbCdUpnpIds).contains(pid))
                                intent.setClass(activity, USBCDUPnPActivity.class);
                            else if (pid.equals("171")) {
                                args.putString("child", "171");
                                intent.setClass(activity, UartCDActivity.class);
                            }
                            else
                                intent.setClass(activity, IRActivity.class);
                        }
                        args.putString("from", "BPM");
                        intent.putExtras(args);
                        startActivity(intent);
                        finish();
                    });
                }

                // An empty playingId gives an empty pid, which matches no pausable id, so the stop
                // button is shown.
                String pid = AppState.playingId.split("_")[0];
                // Pausable sources on versionNumber 20191224 or later get play/pause instead of
                // stop. sourceId "9" shows play and any other value shows pause.
                if (Arrays.asList(AppState.pausableIds).contains(pid) && AppState.versionNumber >= 20191224) {
                    stopButton.setVisibility(View.GONE);
                    if (AppState.sourceId.equals("9")) {
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);
                    } else {
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    stopButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                }

                stopButton.setOnClickListener(v -> {
                    if (actionReady) {
                        actionReady = false;
                        waitForCommand("stop", null, null, null);
                    }
                });

                playButton.setOnClickListener(v -> {
                    if (actionReady) {
                        actionReady = false;
                        sendPlayPause("play");
                    }
                });

                pauseButton.setOnClickListener(v -> {
                    if (actionReady) {
                        actionReady = false;
                        sendPlayPause("pause");
                    }
                });

                (AppState.mute == 1 ? volumeButton : muteButton).setVisibility(View.GONE);

                // Pressing down pauses the polling so it cannot overwrite the volume state.
                // Releasing turns the mute off at the current volume. The listener returns true to
                // consume every touch event.
                muteButton.setOnTouchListener((v, m) -> {
                    if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        if (actionReady) cancelPendingTasks("N");
                    } else if (m.getAction() == MotionEvent.ACTION_UP) {
                        if (actionReady) {
                            actionReady = false;
                            muteButton.setVisibility(View.GONE);
                            volumeButton.setVisibility(View.VISIBLE);
                            volumeUrl = "http://DDD/setvol?vol=" + AppState.volume + "&mute=0";
                            sendVolumeCommand();
                        }
                    }
                    return true;
                });

                // Tapping the volume button mutes: it keeps the current volume and sends mute=1.
                volumeButton.setOnTouchListener((v, m) -> {
                    if (m.getAction() == MotionEvent.ACTION_DOWN) {
                        if (actionReady) cancelPendingTasks("N");
                    } else if (m.getAction() == MotionEvent.ACTION_UP) {
                        if (actionReady) {
                            actionReady = false;
                            muteButton.setVisibility(View.VISIBLE);
                            volumeButton.setVisibility(View.GONE);
                            volumeUrl = "http://DDD/setvol?vol=" + AppState.volume + "&mute=1";
                            sendVolumeCommand();
                        }
                    }
                    return true;
                });

                // The bar range comes from AppState.maxVol. Dragging only rebuilds volumeUrl, and
                // the request is sent when the finger lifts. Example: releasing at 0 sends vol=0
                // and mute=1, releasing at 12 sends vol=12 and mute=0. setProgress from
                // refreshPlayerView also fires onProgressChanged and rewrites volumeUrl.
                volumeSeekBar.setMax(AppState.maxVol);
                volumeSeekBar.setProgress(AppState.volume);
                volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        int uMute;
                        if (seekBar.getProgress() == 0) {
                            muteButton.setVisibility(View.VISIBLE);
                            volumeButton.setVisibility(View.GONE);
                            uMute = 1;
                        } else {
                            muteButton.setVisibility(View.GONE);
                            volumeButton.setVisibility(View.VISIBLE);
                            uMute = 0;
                        }
                        volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + uMute;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        if (actionReady) cancelPendingTasks("N");
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (actionReady) {
                            actionReady = false;
                            sendVolumeCommand();
                        }
                    }
                });

                if (!AppState.playingName.equals("")) {
                    tvPlayBackground.setText(AppState.playingName);
                    tvPlayBackground.setSelected(true);
                }
            }

            // The second player bar only gets a title and buttons that open the external app. It
            // also restarts polling.
            spotifyPlayerLayout.setVisibility(View.GONE);
            if (AppState.spotifyPlaying.equals("Y")) {
                spotifyPlayerLayout.setVisibility(View.VISIBLE);
                if (!AppState.playingName.equals("")) {
                    tvPlaySpotify.setText(AppState.playingName);
                    tvPlaySpotify.setSelected(true);
                }
                tvPlaySpotify.setOnClickListener(view -> openSpotifyApp());
                openSpotifyButton.setOnClickListener(view -> openSpotifyApp());
                AppState.pollingReady = true;
                startPlayerPolling();
            }
            SharedPreferences sp = getSharedPreferences("rank", Context.MODE_PRIVATE);
            // (int)(Math.random() * 5.0) gives 0 to 4 with equal chance, so an unrated user sees
            // the prompt on about one bind in five.
            if (!sp.getBoolean("ranked", false) && (int) (Math.random() * 5.0) == 3) {
                showRankDialog();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Runs from onCreate and onNewIntent. It resets the static flags, starts AppService, wires the
     * drawer, toolbar, search box and record button, and looks up all views. It acts on an
     * "option" extra, then starts the update check. With an empty state the check becomes "NONE",
     * which asks the device and then loads presets and menu.
     */
    private void setUpView() {
        try {
            Bundle args;
            activity = this;
            backPressedOnce = true;
            actionReady = true;
            navigating = false;
            AppState.currentSource = "1";
            inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            new ScreenMetrics(activity);

            // AppService
            Intent i = new Intent();
            i.setClass(activity, AppService.class);
            startService(i);

            // navigation drawer
            drawerLayout = findViewById(R.id.dl);
            NavigationView navigationView = findViewById(R.id.nv);
            navigationView.setCheckedItem(0);
            // Every selection re-arms the two-step back exit and closes the drawer. Items without
            // a case return false and are not shown as selected.
            navigationView.setNavigationItemSelectedListener(menuItem -> {
                backPressedOnce = true;
                drawerLayout.closeDrawer(GravityCompat.START);
                switch (menuItem.getItemId()) {
                    // Settings opens over this screen without finishing it. Polling and pending
                    // requests stop, and navigating is cleared instead of set.
                    case R.id.nav_setting:
                        if (actionReady) {
                            navigating = false;
                            AppState.pollingReady = false;
                            if (playerHandler != null) playerHandler.removeCallbacksAndMessages(null);
                            if (taskHandler != null) taskHandler.removeCallbacksAndMessages(null);
                            startActivity(new Intent(activity, ConfigurationActivity.class));
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        break;
                    case R.id.nav_about:
                        showRankDialog();
                        break;
                    case R.id.nav_contact:
                        // The gate stays closed while the contact dialog is open. Closing the
                        // dialog or a failed submit reopens it, and after a sent submit
                        // ResultHandler reopens it when the reply arrives.
                        if (actionReady) {
                            actionReady = false;
                            contactHintTemplate = getResources().getString(R.string.pls_enter_column);
                            View layout = View.inflate(activity, R.layout.contact, null);
                            EditText etUserName = layout.findViewById(R.id.edit_user);
                            EditText etEmail = layout.findViewById(R.id.edit_email);
                            EditText etDesc = layout.findViewById(R.id.edit_desc);
                            TextView tvSubmit = layout.findViewById(R.id.tv_submit);
                            ImageView ivClose = layout.findViewById(R.id.iv_close);
                            dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                            ivClose.setOnClickListener(view -> {
                                try {
                                    actionReady = true;
                                    if (inputManager != null)
                                        inputManager.hideSoftInputFromWindow(etUserName.getWindowToken(), 0);
                                    dialog.dismiss();
                                }
                                catch (Exception ignored) {}
                            });
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(layout);
                            tvSubmit.setOnClickListener(view -> {
                                try {
                                    userName = etUserName.getText().toString();
                                    userEmail = etEmail.getText().toString();
                                    contactInfo = etDesc.getText().toString();
                                    // Fields are checked in order: name present, email present,
                                    // email format, description present. The first failure focuses
                                    // its field and toasts. For the missing-field toasts the "*"
                                    // in the pls_enter_column text is replaced by the field's
                                    // label.
                                    boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(userEmail).matches();
                                    if (userName.length() == 0) {
                                        etUserName.requestFocus();
                                        toastMessage = contactHintTemplate.replace("*", getResources().getString(R.string.user));
                                        Toast.makeText(activity.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                                    } else if (userEmail.length() == 0) {
                                        etEmail.requestFocus();
                                        toastMessage = contactHintTemplate.replace("*", getResources().getString(R.string.email));
                                        Toast.makeText(activity.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                                    } else if (!validEmail) {
                                        etEmail.requestFocus();
                                        Toast.makeText(activity.getApplicationContext(), R.string.email_error, Toast.LENGTH_SHORT).show();
                                    } else if (contactInfo.length() == 0) {
                                        etDesc.requestFocus();
                                        toastMessage = contactHintTemplate.replace("*", getResources().getString(R.string.desc));
                                        Toast.makeText(activity.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity.getApplicationContext(), AppState.waitMessage, Toast.LENGTH_SHORT).show();
                                        (new ContactSubmitThread()).start();
                                        dialog.dismiss();
                                    }
                                }
                                catch (Exception e) {
                                    actionReady = true;
                                    dialog.dismiss();
                                }
                                finally {
                                    if (inputManager != null) inputManager.hideSoftInputFromWindow(etUserName.getWindowToken(), 0);
                                }
                            });
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                        break;
                    case R.id.nav_pp:
                        if (actionReady) {
                            Intent i1 = new Intent();
                            i1.setClass(activity, PrivacyPolicyActivity.class);
                            startActivity(i1);
                            overridePendingTransition(R.anim.left_in, R.anim.left_out);
                        }
                        break;
                    // Exit locks the screen behind the overlay so nothing else starts during
                    // shutdown.
                    case R.id.nav_exit:
                        loadingLayout.setVisibility(View.VISIBLE);
                        actionReady = false;
                        new AppExitHelper(activity);
                        break;
                    default:
                        return false;
                }
                return true;
            });
            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.sp_open, R.string.cancel);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();

            //components
            loadingLayout = findViewById(R.id.ll_load);
            // The overlay stays up until bindPresetViews or a failure path hides it.
            loadingLayout.setVisibility(View.VISIBLE);
            LinearLayout llM6 = findViewById(R.id.ll_m6);
            LinearLayout llM6b = findViewById(R.id.ll_m6b);
            // m6bMode 1 shows the ll_m6b variant of the source row. Any other value shows
            // ll_m6.
            if (AppState.m6bMode == 1) {
                llM6.setVisibility(View.GONE);
                llM6b.setVisibility(View.VISIBLE);
            }
            else {
                llM6.setVisibility(View.VISIBLE);
                llM6b.setVisibility(View.GONE);
            }

            EditText etSearchStation = findViewById(R.id.et_search);
            ImageView ivSend = findViewById(R.id.iv_send);
            ImageView ivReset = findViewById(R.id.iv_reset);
            etSearchStation.setOnEditorActionListener((v, actionId, event) -> {
                // The keyboard's search and send actions submit the trimmed text; other editor
                // actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
                    submitSearch(etSearchStation.getText().toString().trim(), etSearchStation);
                    return true;
                }
                return false;
            });

            etSearchStation.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // The send and reset icons are visible only while the box holds text.
                    int status = s.length() > 0 ? View.VISIBLE : View.GONE;
                    ivSend.setVisibility(status);
                    ivReset.setVisibility(status);
                }
            });

            etSearchStation.setOnClickListener(view -> {
                etSearchStation.clearFocus();
                inputManager.showSoftInput(etSearchStation, InputMethodManager.SHOW_IMPLICIT);
            });

            ivSend.setOnClickListener(view -> {
                ivSend.setVisibility(View.GONE);
                submitSearch(etSearchStation.getText().toString().trim(), etSearchStation);
            });

            ivReset.setOnClickListener(view -> {
                etSearchStation.setText("");
                etSearchStation.clearFocus();
            });

            tvLr = findViewById(R.id.tv_LR);
            tvUsb = findViewById(R.id.tv_USB);
            tvUpnp = findViewById(R.id.tv_UPnP);
            tvIr = findViewById(R.id.tv_IR);
            tvSleep = findViewById(R.id.tv_sleep);
            tvMc = findViewById(R.id.tv_MC);
            tvFm = findViewById(R.id.tv_FM);
            tvDab = findViewById(R.id.tv_DAB);
            tvHd = findViewById(R.id.tv_HD);
            tvCd = findViewById(R.id.tv_CD);
            tvVr = findViewById(R.id.tv_VR);
            tvSpotify = findViewById(R.id.tv_Spotify);
            tvAi = findViewById(R.id.tv_AI);
            tvBt = findViewById(R.id.tv_BT);
            tvBtB = findViewById(R.id.tv_BTB);
            tvSpotifyB = findViewById(R.id.tv_SpotifyB);
            tvMcB = findViewById(R.id.tv_MCB);
            tvIrB = findViewById(R.id.tv_IRB);
            TextView tvCgB = findViewById(R.id.tv_CGB);
            presetsLayout = findViewById(R.id.ll_presets);
            presetView1 = findViewById(R.id.iv_p1);
            presetView2 = findViewById(R.id.iv_p2);
            presetView3 = findViewById(R.id.iv_p3);
            presetView4 = findViewById(R.id.iv_p4);
            presetView5 = findViewById(R.id.iv_p5);
            playerLayout = findViewById(R.id.ll_player);
            stopButton = findViewById(R.id.ib_stop);
            playButton = findViewById(R.id.ib_play);
            pauseButton = findViewById(R.id.ib_pause);
            muteButton = findViewById(R.id.ib_mute);
            volumeButton = findViewById(R.id.ib_volume);
            volumeSeekBar = findViewById(R.id.sb);
            tvPlayBackground = findViewById(R.id.tv_play_background);
            backPlayButton = findViewById(R.id.ib_back_play);
            spotifyPlayerLayout = findViewById(R.id.ll_player_spotify);
            tvPlaySpotify = findViewById(R.id.tv_play_spotify);
            openSpotifyButton = findViewById(R.id.ib_open_spotify);

            // rec button
            recFab = findViewById(R.id.fab_rec);
            recFab.hide();
            if (AppState.commRec == 1) {
                startRecBlink();
                updateRecButton();
                recFab.show();
                // Makes the record button draggable. A release after at most eight move events
                // counts as a tap and sends a record command; a longer move only repositions the
                // button.
                recFab.setOnTouchListener(new View.OnTouchListener() {

                    private float offsetX, offsetY, newX, newY;
                    private int moveCount;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Stores the gap between the view corner and the finger so the
                                // button does not jump under the finger while dragging.
                                offsetX = view.getX() - event.getRawX();
                                offsetY = view.getY() - event.getRawY();
                                moveCount = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                recFab.setImageResource(R.drawable.btn_rec_click);
                                // The new position is limited to the screen. For example, with
                                // screenWidth 1080 and recWidth 150, x stays between 0 and 930. y
                                // stays between recHeight and screenHeight minus recHeight.
                                newX = event.getRawX() + offsetX;
                                if (newX < 0) newX = 0;
                                else if (newX > AppState.screenWidth - AppState.recWidth) newX = AppState.screenWidth - AppState.recWidth;
                                newY = event.getRawY() + offsetY;
                                if (newY < AppState.recHeight) newY = AppState.recHeight;
                                else if (newY > AppState.screenHeight - AppState.recHeight) newY = AppState.screenHeight - AppState.recHeight;
                                view.setX(newX);
                                view.setY(newY);
                                moveCount++;
                                break;
                            case MotionEvent.ACTION_UP:
                                recFab.setImageResource(R.drawable.btn_rec);
                                // a short touch counts as a click, a longer move only drags the button
                                if (moveCount <= 8) {
                                    view.performClick();
                                    sendRecordCommand();
                                }
                                break;
                            // Cancel and other events restore the normal icon and are not
                            // consumed.
                            default:
                                recFab.setImageResource(R.drawable.btn_rec);
                                return false;
                        }
                        return true;
                    }
                });
            }

            // A "scan" extra stops playback and returns to the launch screen. An "exit" extra
            // shuts the app down. The extra is read from the current intent, so onNewIntent
            // removes it before calling this method again.
            args = getIntent().getExtras();
            if (args != null) {
                switch (args.getString("option", "")) {
                    case "scan":
                        waitForCommand("scan", null, null, null);
                        break;
                    case "exit":
                        actionReady = false;
                        new AppExitHelper(activity);
                        break;
                }
            }

            if (AppState.swUpdateState.equals("")) AppState.swUpdateState = "NONE";
            showResultDialog(AppState.swUpdateState);
            // Rebuilds the options menu so item visibility follows the current AppState feature
            // flags.
            invalidateOptionsMenu();
        }
        catch (Exception e) {
            Log.e(logTag, "SetUpView Error : " + e.getMessage());
        }
    }

    /**
     * Sends the volume request stored in volumeUrl once no other request is in flight. The DDD
     * host is replaced by the device IP and the fetch timeout is 2 seconds. After the reply it
     * restores polling, the gate and navigating. It parses vol and mute unless the reply contains
     * INVALID_CMD, in which case it only restarts polling.
     */
    private void sendVolumeCommand() {
        try {
            // Without a request or a device address there is nothing to send, so the gate is
            // reopened and the poll is left paused.
            if (volumeUrl == null || AppState.deviceIp == null) {
                actionReady = true;
                return;
            }
            if (taskHandler != null) taskHandler.removeCallbacksAndMessages(null);
            cancelPendingTasks("N");
            taskHandler = new Handler();
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = volumeUrl.replace("DDD", AppState.deviceIp);
                        new HttpFetcher(url, 2000);
                        taskHandler = new Handler();
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    AppState.pollingReady = true;
                                    actionReady = true;
                                    navigating = false;
                                    if (!AppState.responseText.contains("INVALID_CMD")) parseVolumeState();
                                    else startPlayerPolling();
                                }
                                else {
                                    taskHandler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    }
                    else {
                        taskHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        }
        catch (Exception e) {
            AppState.pollingReady = true;
            actionReady = true;
            navigating = false;
            startPlayerPolling();
        }
    }

    /**
     * Handles a notice message from the poll. An empty value or the text "null" runs the stop flow
     * in "mode". Otherwise the object's id field is itself a JSON array string whose third element
     * is checked. Example: an id of ["x","y","notice"] with the matching cloudService opens
     * CloudMusicActivity with the current stream. Any other content does nothing. A parse failure
     * hides the overlay and runs the stop flow.
     */
    private void handleNoticeJson(String value) {
        try {
            actionReady = true;
            if (value.equals("") || value.equals("null")) {
                waitForCommand("mode", "N", null, null);
            }
            else {
                JSONObject jsonObject = new JSONObject(value);
                String id = jsonObject.getString("id");
                JSONArray msgIdArray = new JSONArray(id);
                String codeString = msgIdArray.get(2).toString();
                if (codeString.equals("notice") && AppState.cloudService.equals("amazon")) {
                    cancelPendingTasks("N");
                    Bundle args = new Bundle();
                    Intent intent = new Intent();
                    args.putString("service", AppState.cloudService);
                    args.putString("name", AppState.playingName);
                    args.putString("stream", AppState.playingFile);
                    args.putString("from", "BPM");
                    intent.putExtras(args);
                    intent.setClass(activity, CloudMusicActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
        catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            waitForCommand("mode", "N", null, null);
        }
    }

    /**
     * Disables recording when the current source or the playing stream has prefix "7" or "122";
     * for example a playingId of "122_4" gives "122". Otherwise recording is allowed, and the icon
     * shows btn_rec_fail when recordStatus is 2 and btn_rec otherwise.
     */
    private void updateRecButton() {
        String sourceId = AppState.currentSource != null ? AppState.currentSource.split("_")[0] : "";
        String id = AppState.playingId.equals("") ? "" : AppState.playingId.split("_")[0];
        if (sourceId.equals("7") || sourceId.equals("122") || id.equals("7") || id.equals("122")) {
            recFab.setImageResource(R.drawable.btn_rec_forbid);
            recFab.setEnabled(false);
        }
        else {
            recFab.setImageResource(AppState.recordStatus == 2 ? R.drawable.btn_rec_fail : R.drawable.btn_rec);
            recFab.setEnabled(true);
        }
    }

    /**
     * Stops only the record-button tick; request and player handlers are untouched.
     */
    private void cancelRecBlink() {
        if (blinkHandler != null) blinkHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One player poll tick, redrawing the bar from AppState. The overlay is shown while the player
     * is busy or polling is paused. A pending notice is handled on every tick while noticeJson
     * stays non-empty. Setting the seek bar also rebuilds volumeUrl through its change listener.
     */
    private void refreshPlayerView() {
        if (AppState.playerBusy || !AppState.pollingReady) loadingLayout.setVisibility(View.VISIBLE);
        else loadingLayout.setVisibility(View.GONE);

        if (!AppState.noticeJson.equals("")) {
            cancelPendingTasks("N");
            handleNoticeJson(AppState.noticeJson);
        }

        actionReady = true;
        volumeSeekBar.setProgress(AppState.volume);

        if (AppState.mute == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        }
        else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }

        String pid = AppState.playingId.split("_")[0];
        if (AppState.versionNumber >= 20191224 && Arrays.asList(AppState.pausableIds).contains(pid)) {
            if (AppState.sourceId.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        // sourceId "99" shows the wait text, and "1" and "3" show connecting. Other ids show the
        // playing name in the second player bar when that player is active, otherwise in the main
        // bar. The text is only written when it differs from what is shown.
        switch (AppState.sourceId) {
            case "99":
                tvPlayBackground.setText(R.string.pls_wait);
                break;
            case "1":
            case "3":
                tvPlayBackground.setText(R.string.connecting);
                break;
            default:
                if (!AppState.playingName.equals("")) {
                    if (AppState.spotifyPlaying.equals("Y") && !tvPlaySpotify.getText().equals(AppState.playingName))
                        tvPlaySpotify.setText(AppState.playingName);
                    else if (!tvPlayBackground.getText().equals(AppState.playingName))
                        tvPlayBackground.setText(AppState.playingName);
                }
        }
    }

    /**
     * Requests the first 15 entries of menu list 1 with a 30 second timeout. An empty reply keeps
     * the poll waiting. "Error" or an INVALID_CMD reply sends the user back to the launch screen
     * through the stop flow, and any other reply goes to parseChannelList.
     */
    public void requestChannelList() {
        String u = "http://" + AppState.deviceIp + "/list?id=1&start=1&count=15";
        new HttpFetcher(u, 30000);
        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone && !AppState.responseText.equals("")) {
                    if (AppState.responseText.equals("Error") || AppState.responseText.contains("INVALID_CMD"))
                        waitForCommand("scan", null, null, null);
                    else
                        parseChannelList();
                }
                else {
                    taskHandler.postDelayed(this, 500);
                }
            }
        }, 1000);
    }

    /**
     * Opens the list screen for menu id with path as its title. With mode true it goes through
     * launchActivity, which stops playback first and needs the gate open, hence the reset just
     * before. With mode false it leaves directly and playback keeps running. The finally block
     * reopens the gate on every path.
     */
    public void openList(String id, String path, boolean mode) {
        try {
            if (actionReady) {
                actionReady = false;
                cancelRecBlink();
                Bundle args = new Bundle();
                args.putString("child", id);
                args.putString("path", path);
                if (mode) {
                    actionReady = true;
                    launchActivity("N", ListActivity.class, args);
                }
                else {
                    cancelPendingTasks("N");
                    Intent i = new Intent();
                    i.setClass(activity, ListActivity.class);
                    i.putExtras(args);
                    startActivity(i);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            }
        }
        catch (Exception ignored) {}
        finally {
            actionReady = true;
        }
    }

    /**
     * Rebuilds AppState.menuList from the list reply. Each item element becomes an object with id
     * and name, and items without a name are dropped. A parse failure or an "Error" reply returns
     * to the launch screen through the stop flow, INVALID_CMD returns there directly, and anything
     * else is drawn by bindPresetViews.
     */
    public void parseChannelList() {
        String response = AppState.responseText;
        try {
            boolean isComponentFound;
            AppState.menuList = new JSONArray();
            JSONObject item = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();
            String tag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (tag != null && !parser.isWhitespace()) {
                            switch (tag) {
                                case "id":
                                    String s1 = parser.getText();
                                    if (s1 != null) item.put("id", s1);
                                    break;
                                case "name":
                                    String s2 = parser.getText();
                                    if (s2 != null) item.put("name", s2);
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        isComponentFound = parser.getName().equals("item");
                        if (isComponentFound) {
                            if (!item.isNull("name")) AppState.menuList.put(item);
                            item = new JSONObject();
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (Exception ignored) {
            waitForCommand("scan", null, null, null);
            return;
        }
        if (response.contains("INVALID_CMD")) {
            navigating = true;
            AllApplication.getInstance().exitToLaunch(activity);
        }
        else if (response.equals("Error")) {
            waitForCommand("scan", null, null, null);
        }
        else {
            bindPresetViews();
        }
    }

    /**
     * Sends a record command with the mode the blink tick last set: 1 while recordStatus is 0 or
     * 2, and 0 while recording. The button is disabled until the reply arrives. An OK reply to a
     * mode 0 command redraws the button state.
     */
    public void sendRecordCommand() {
        // Copied now because the blink tick can change AppState.recordMode before the reply
        // arrives.
        final int recordMode = AppState.recordMode;
        // record
        new VinylRecordStarter(recordMode);
        loadingLayout.setVisibility(View.VISIBLE);
        recFab.setEnabled(false);

        taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    loadingLayout.setVisibility(View.GONE);
                    recFab.setEnabled(true);
                    recFab.setImageResource(R.drawable.btn_rec);
                    if (AppState.responseText.contains("<rt>OK</rt>") && recordMode == 0)
                        updateRecButton();
                }
                else taskHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Shows the about/rating dialog with the app name and version. The close button only reopens
     * the gate. Both "no thanks" and OK store the ranked flag so the random prompt stops. OK opens
     * the store page through the market scheme and falls back to the web store page when no app
     * handles that scheme.
     */
    public void showRankDialog() {
        try {
            if (!actionReady) return;
            actionReady = false;
            navigating = true;

            View layout = View.inflate(activity, R.layout.alert, null);
            TextView tvAlertTitle = layout.findViewById(R.id.tv_alert_title);
            TextView tvAlertMsg = layout.findViewById(R.id.tv_alert_msg);
            TextView tvOperation = layout.findViewById(R.id.tv_op);
            TextView tvOk = layout.findViewById(R.id.tv_ok);
            ImageView ivClose = layout.findViewById(R.id.iv_close);
            LinearLayout llStar = layout.findViewById(R.id.ll_star);

            llStar.setVisibility(View.VISIBLE);
            tvAlertTitle.setText(getString(R.string.app_name) + " " + AppState.versionName);
            tvAlertMsg.setText(R.string.rank_msg);
            dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            ivClose.setOnClickListener(view -> {
                actionReady = true;
                navigating = false;
                dialog.dismiss();
            });
            tvOperation.setVisibility(View.VISIBLE);
            // A view keeps a single click listener, so the setOnClickListener call a few lines
            // below replaces this one.
            tvOperation.setOnClickListener(view -> {
                actionReady = true;
                dialog.dismiss();
            });
            tvOperation.setText(R.string.no_thx);
            tvOperation.setOnClickListener(view -> {
                actionReady = true;
                navigating = false;
                saveRankedFlag();
                dialog.dismiss();
            });
            tvOk.setText(R.string.ok);
            tvOk.setOnClickListener(view -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppState.packageName)));
                }
                catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppState.packageName)));
                }
                finally {
                    actionReady = true;
                    saveRankedFlag();
                    dialog.dismiss();
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            dialog.show();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Called by ResultHandler on the main thread; it shows whatever toastMessage the handler just
     * set.
     */
    void showToast() {
        Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * With the drawer open, back only closes it. Otherwise the first press warns and a second
     * press, with no drawer selection in between, exits the app.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else {
            if (backPressedOnce) {
                backPressedOnce = false;
                Toast.makeText(activity, R.string.back_exit, Toast.LENGTH_SHORT).show();
            } else {
                new AppExitHelper(MainActivity.this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Runs ScreenMetrics again after a configuration change, since the record-button drag
        // limits read AppState screen sizes.
        new ScreenMetrics(activity);
    }

    /**
     * Registers this screen with the application, then branches on permissions. Without them, only
     * the views used by the stop flow are looked up, and "scan" stops playback and returns to the
     * launch screen. With them, it registers the shutdown receiver, tells ScanService to stop, and
     * builds the screen.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        AllApplication.getInstance().addActivity(this);
        /*~~permission checker~~*/
        if (!new PermissionChecker().hasPermissions(MainActivity.this)) {
            activity = this;
            loadingLayout = findViewById(R.id.ll_load);
            tvPlayBackground = findViewById(R.id.tv_play_background);
            playerLayout = findViewById(R.id.ll_player);
            spotifyPlayerLayout = findViewById(R.id.ll_player_spotify);
            waitForCommand("scan", null, null, null);
        }
        else {
            //shutdownReceiver
            try {
                // The receiver is registered here and again in onResume, and unregistered in
                // onPause or onDestroy. The field is set to null there so it is never unregistered twice,
                // which would throw.
                registerShutdownReceiver();
                Intent i = new Intent();
                i.setClass(this, ScanService.class);
                i.putExtra("option", "stop");
                // From Android O on, the platform requires startForegroundService to start a
                // service while the app may be in the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                }
                else {
                    startService(i);
                }

            }
            catch (Exception ignored) {}

            //set up view
            setUpView();
        }
    }

    /**
     * Every optional item is hidden first, then shown according to its AppState feature flag.
     * action_home and action_quit are never shown from here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        //show menu by service result
        menu.findItem(R.id.action_rc).setVisible(false);
        menu.findItem(R.id.action_start).setVisible(false);
        menu.findItem(R.id.action_record).setVisible(false);
        menu.findItem(R.id.action_mic).setVisible(false);
        menu.findItem(R.id.action_lf).setVisible(false);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_quit).setVisible(false);
        if (AppState.featureR.equals("Y")) menu.findItem(R.id.action_rc).setVisible(true);
        if (AppState.featureS.equals("Y")) menu.findItem(R.id.action_start).setVisible(true);
        if (AppState.commRec == 1) menu.findItem(R.id.action_record).setVisible(true);
        if (AppState.pushTalk.equals("1")) menu.findItem(R.id.action_mic).setVisible(true);
        if (AppState.localFileSupport.equals("Y")) menu.findItem(R.id.action_lf).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the gate so no late callback starts an action. If onStop found no navigation under
     * way, it shuts the app down: it runs AppExitHelper, sends AppService the "quit" path and
     * releases the receiver. Pending player and request callbacks are dropped in every case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        actionReady = false;
        try {
            if (AppState.exitOnDestroy) {
                new AppExitHelper(activity);
                Intent i = new Intent();
                i.putExtra("path", "quit");
                i.setClass(activity, AppService.class);
                startService(i);
                if (shutdownReceiver != null){
                    unregisterReceiver(shutdownReceiver);
                    shutdownReceiver = null;
                }
            }
            if (playerHandler != null) playerHandler.removeCallbacksAndMessages(null);
            if (taskHandler != null) taskHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception ignored) {}
    }

    /**
     * Handles a new intent sent to the running screen. It falls back to the default device,
     * restarts AppService and acts on the option: "scan" stops and goes to the launch screen, and
     * "exit" or "exit_local" shut the app down. The option is removed so the following setUpView
     * does not act on it a second time.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (AppState.selectedDevice == null) AppState.selectedDevice = AppState.defaultDevice;
        loadingLayout.setVisibility(View.VISIBLE);
        Intent i = new Intent();
        i.setClass(activity, AppService.class);
        startService(i);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            switch (args.getString("option", "")) {
                case "scan":
                    waitForCommand("scan", null, null, null);
                    break;
                case "exit":
                case "exit_local":
                    actionReady = false;
                    new AppExitHelper(activity);
                    break;
            }
            intent.removeExtra("option");
        }
        setUpView();
    }

    /**
     * The remote control screen is opened directly without stopping playback. The other items go
     * through launchActivity, which stops playback first and respects the action gate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle args;
        switch (item.getItemId()) {
            case R.id.action_rc:
                if (actionReady) {
                    actionReady = false;
                    navigating = true;
                    cancelPendingTasks("N");
                    Intent intent = new Intent();
                    intent.setClass(activity, RemoteControlActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
                break;
            case R.id.action_start:
                launchActivity("N", StartUpActivity.class, null);
                break;
            case R.id.action_mic:
                args = new Bundle();
                args.putString("option", "broadcast");
                launchActivity("N", BroadcastActivity.class, args);
                break;
            case R.id.action_record:
                args = new Bundle();
                args.putString("option", "message");
                launchActivity("N", BroadcastActivity.class, args);
                break;
            case R.id.action_lf:
                args = new Bundle();
                args.putString("path", getResources().getString(R.string.local_file));
                launchActivity("N", LocalListActivity.class, args);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released when the screen pauses; it is registered again in onResume.
        if (shutdownReceiver != null){
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Does nothing when onCreate already registered the receiver just before the first
            // resume.
            registerShutdownReceiver();
        }
        catch (Exception ignored) {}
    }

    /**
     * Listens for power-off and reboot broadcasts while the screen is in the foreground. The null
     * check keeps the receiver from being registered twice.
     */
    private void registerShutdownReceiver() {
        if (shutdownReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
            theFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            theFilter.addAction(Intent.ACTION_REBOOT);
            shutdownReceiver = new ShutdownReceiver();
            registerReceiver(shutdownReceiver, theFilter);
        }
    }

    /**
     * Honours a pending relaunch request by returning to the launch screen. After a visit to the
     * external music app it re-runs InitRetrier and restarts polling once that request reports
     * done.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (AppState.relaunchRequired) {
                AppState.relaunchRequired = false;
                navigating = true;
                AllApplication.getInstance().exitToLaunch(activity);
            }
            if (AppState.spotifyOpened) {
                AppState.spotifyOpened = false;
                loadingLayout.setVisibility(View.VISIBLE);
                new InitRetrier();

                taskHandler = new Handler();
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            loadingLayout.setVisibility(View.GONE);
                            startPlayerPolling();
                        }
                        else {
                            taskHandler.postDelayed(this, 1000);
                        }
                    }
                }, 100);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Stops polling while the screen is not visible. If no navigation was marked, for example when
     * the user switches away with the home button, exitOnDestroy is set and a later onDestroy
     * shuts the app down.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playerHandler != null) playerHandler.removeCallbacksAndMessages(null);
        AppState.exitOnDestroy = !navigating;
    }

    /**
     * Static and holding only a weak reference, so a queued contact result does not keep a
     * destroyed screen in memory. It reopens the action gate and toasts: an error for "NG" or
     * "Fail", a confirmation otherwise.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        ResultHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            MainActivity activity = activityRef.get();
            if (activity != null) {
                // The gate is static, so it is reopened even though the activity is only needed
                // for resources and the toast.
                actionReady = true;
                try {
                    Bundle args = m.getData();
                    String result = args.getString("result", "");
                    // Only the texts "NG" and "Fail" select the error toast; any other result shows the
                    // received message.
                    if (result.equals("NG") || result.equals("Fail"))  toastMessage = activity.getResources().getString(R.string.error_submit);
                    else toastMessage = activity.getResources().getString(R.string.received_msg);
                    activity.showToast();
                }
                catch (Exception ignored) {}
            }
        }
    }

    /**
     * Posts the contact form as URL-encoded fields: lan, user, email, version, cont_info and
     * cont_type "AS". The endpoint comes from the smartcontrol.support.url system property, with a
     * built-in default. The HTTP status message, not the body, is reported back as the result. Any
     * failure reports "Fail". The finally block always sends the message to resultHandler, whose
     * Looper thread runs the toast.
     */
    private class ContactSubmitThread extends Thread {
        @Override
        public void run() {
            super.run();
            HttpURLConnection conn = null;
            Bundle args = new Bundle();
            Message m = new Message();
            try {
                URL url = new URL(System.getProperty("smartcontrol.support.url", "https://contact.example/embedded/GetContact_Android.php"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.connect();
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                String encoded;
                String parameter;
                String enc = "UTF-8";
                // Every name and value is encoded with UTF-8 percent-encoding, so the body is
                // plain ASCII and getBytes below writes the same bytes under any default charset.
                encoded = URLEncoder.encode("lan", enc) + "=" + URLEncoder.encode(AppState.language, enc);
                encoded += "&" + URLEncoder.encode("user", enc) + "=" + URLEncoder.encode(userName, enc);
                encoded += "&" + URLEncoder.encode("email", enc) + "=" + URLEncoder.encode(userEmail, enc);
                encoded += "&" + URLEncoder.encode("version", enc) + "=" + URLEncoder.encode(AppState.versionName, enc);
                encoded += "&" + URLEncoder.encode("cont_info", enc) + "=" + URLEncoder.encode(contactInfo, enc);
                encoded += "&" + URLEncoder.encode("cont_type", enc) + "=" + URLEncoder.encode("AS", enc);
                parameter = encoded;
                dos.write(parameter.getBytes());
                dos.flush();
                dos.close();
                // Reading the response message completes the request; the reply body is never
                // read.
                String resultMessage = conn.getResponseMessage();
                args.putString("result", resultMessage);
                m.setData(args);
            }
            catch (Exception ignored) {
                args.putString("result", "Fail");
                m.setData(args);
            }
            finally {
                // Disconnects before reporting, and sends the message even when the request
                // failed, so the gate is always reopened.
                if (conn != null) conn.disconnect();
                resultHandler.sendMessage(m);
            }
        }
    }
}

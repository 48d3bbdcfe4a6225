/*
 * Shows one level of the device's DAB list and sends every action to the device over HTTP, reading
 * replies from and storing results in the static AppState fields. A level loads as loadChild,
 * loadList, parseList, then showList. On the root level, when AppState.hotKey is "1", showList
 * goes on through loadHotkeys and parsePresets to showPresets. Row dialogs lead to playStation, to
 * addPreset and showAddResult, or to deletePreset, whose helper tasks end in refreshPresets.
 * Rescans run through waitForScan, and refresh on the root runs loadChildList and parseSwUpdate
 * before going home; other flows usually end by replacing this fragment in R.id.fl with a new
 * instance.
 */
package com.welrirel.smartcontrol;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Lists one DAB level, with child id "91" (the root) by default, and drives station play, preset
 * add and remove, rescans and the volume bar. Every device request follows one pattern: wait until
 * AppState.requestDone, send with HttpFetcher, then read AppState.responseText after a fixed delay.
 * Each step replaces the handler field, so cancelPending() reaches only the chain started last.
 */
public class DabListFragment extends Fragment implements Refreshable {
    /**
     * Static, so every instance of this fragment shares it. Each onActivityCreated begins a new
     * one on that instance's child fragment manager, and onRefresh or navigateTo adds a replace of
     * R.id.fl to it and commits it.
     */
    private static FragmentTransaction transaction;
    private ListActivity activity;
    /**
     * Package-private so DabDeletePresetTask and DabDeletePresetCheck can post and re-post on it.
     * Each new Handler() here binds to the looper of the thread creating it, which is the thread
     * running these callbacks.
     */
    Handler handler;
    /**
     * The level being listed, from the "child" argument with "91" as the default. "91" gets the
     * rescan menu item, the preset row and the go-home refresh. "137" gets numbered rows and
     * offers removal in its icon dialog.
     */
    private String childId;
    /**
     * Holds "SCAN" while scan status is being polled and "DONE" after a list, an error or a scan
     * result. Otherwise it holds the "scan" argument, which may be empty.
     */
    private String scanState;
    /**
     * From the "from" argument. On the root level the value "play" makes loadChild visit level 137
     * before the root.
     */
    private String fromSource;
    /**
     * Query for /setvol in the form vol=N&mute=M, for example "vol=12&mute=0". The mute icons and
     * onProgressChanged write it, and sendVolume reads it only when its delayed send runs.
     */
    private String volumeQuery;
    /**
     * Static gate shared by all instances, and onCreate sets it to true. Refresh, rescan, replay
     * and volume sends each check it and clear it first, so a repeated tap is ignored until a
     * result handler or a new instance sets it back.
     */
    private static boolean ready;
    private View rootView;
    private View actionsView;
    private LinearLayout loadingLayout;
    private LinearLayout presetsLayout;
    private LinearLayout playerLayout;
    private TextView statusText;
    private TextView emptyText;
    private TextView actionTitleText;
    private TextView actionPlayText;
    private TextView actionPresetText;
    private ImageView presetButton1;
    private ImageView presetButton2;
    private ImageView presetButton3;
    private ImageView presetButton4;
    private ImageView presetButton5;
    private ImageView actionCloseButton;
    private ListView listView;
    private TextView playingText;
    private ImageButton backPlayButton;
    private ImageButton muteButton;
    private ImageButton volumeButton;
    private SeekBar volumeSeekBar;
    /**
     * Holds the dialog opened last. The close, play, add and remove listeners dismiss whatever
     * this field refers to when they run.
     */
    private Dialog actionDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.list, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Begun before any request is started, since onRefresh and navigateTo later commit this
        // transaction from callbacks.
        transaction = getChildFragmentManager().beginTransaction();

        // show progress
        loadingLayout = rootView.findViewById(R.id.ll_load);
        // Progress shows from the start. showList, showPresets or showAddResult hides it,
        // depending on the path taken.
        loadingLayout.setVisibility(View.VISIBLE);
        statusText = rootView.findViewById(R.id.tv_stu);

        // show list empty
        emptyText = rootView.findViewById(R.id.tv_empty);
        // The empty text defaults to the no-signal message. showList hides it when a list arrives
        // and leaves it visible on error.
        emptyText.setText(R.string.no_signal);
        listView = rootView.findViewById(R.id.lv);
        presetsLayout = rootView.findViewById(R.id.ll_presets);
        presetButton1 = rootView.findViewById(R.id.iv_p1);
        presetButton2 = rootView.findViewById(R.id.iv_p2);
        presetButton3 = rootView.findViewById(R.id.iv_p3);
        presetButton4 = rootView.findViewById(R.id.iv_p4);
        presetButton5 = rootView.findViewById(R.id.iv_p5);

        // show bpm player
        playerLayout = rootView.findViewById(R.id.ll_player);
        ImageButton stopButton = rootView.findViewById(R.id.ib_stop);
        // The stop button is never used on this screen, so it is removed from the player bar
        // layout.
        stopButton.setVisibility(View.GONE);
        muteButton = rootView.findViewById(R.id.ib_mute);
        volumeButton = rootView.findViewById(R.id.ib_volume);
        volumeSeekBar = rootView.findViewById(R.id.sb);
        playingText = rootView.findViewById(R.id.tv_play_background);
        // Selection is what lets a marquee-ellipsized TextView scroll its text.
        playingText.setSelected(true);
        backPlayButton = rootView.findViewById(R.id.ib_back_play);

        // load
        if (scanState.equals("SCAN")) {
            ready = false;
            waitForScan();
        } else {
            loadChild();
        }
    }

    @Override
    public void onRefresh() {
        // Ignored while another action holds the shared gate.
        if (ready) {
            ready = false;
            // show progress
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText("");
            // Drops what is queued on the current handler before a new chain starts, so the older
            // chain does not run alongside it.
            cancelPending();

            // On the root, refresh goes to the top level through loadChildList and then home. On
            // any other level it opens a fresh root fragment in R.id.fl and adds it to the back
            // stack.
            if (childId.equals("91")) {
                AppState.playing = "N";
                loadChildList();
            } else {
                // to DAB
                Bundle args = new Bundle();
                args.putString("child", "91");
                Fragment fragment = new DabListFragment();
                fragment.setArguments(args);
                transaction.addToBackStack(null);
                transaction.replace(R.id.fl, fragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (ListActivity) getActivity();
        // Reset for each new instance, which releases any hold left by the fragment it replaces.
        ready = true;

        Bundle args = getArguments();
        // Without arguments, childId, fromSource and scanState stay null.
        if (args != null) {
            childId = args.getString("child", "91");
            fromSource = args.getString("from", "");
            scanState = args.getString("scan", "");
        }

        // show title
        if (activity != null) {
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle(R.string.dab);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Rescan is offered only on level "91".
        boolean dab = childId.equals("91");

        MenuItem item = menu.findItem(R.id.action_rescan);
        item.setVisible(dab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_rescan) {
            // The gate is taken when the dialog opens, and only the close icon gives it back. Both
            // scan choices leave it cleared until showList or a new instance's onCreate sets it
            // again.
            if (ready) {
                ready = false;
                View actions = View.inflate(activity, R.layout.alert, null);
                TextView alertTitle = actions.findViewById(R.id.tv_alert_title);
                TextView alertText = actions.findViewById(R.id.tv_alert_msg);
                TextView alertOp = actions.findViewById(R.id.tv_op);
                TextView alertOk = actions.findViewById(R.id.tv_ok);
                ImageView closeImage = actions.findViewById(R.id.iv_close);

                // show TV
                alertTitle.setText("DAB");
                alertText.setText(R.string.msg_dab_scan);

                // show dialog
                actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                // Closing without a choice reopens the gate and sends nothing.
                closeImage.setOnClickListener(v2 -> {
                    ready = true;
                    actionDialog.dismiss();
                });

                // db scan
                alertOp.setVisibility(View.VISIBLE);
                alertOp.setText(R.string.no);
                alertOp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // show progress
                            AppState.playing = "N";
                            loadingLayout.setVisibility(View.VISIBLE);
                            statusText.setText(R.string.scan);

                            // The first step starts after 100 ms, waits on the gate with 200 ms
                            // retries and then sends the scan start request.
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        // send command
                                        String url = "http://" +
                                                AppState.deviceIp + "/SearchDABList?delDB=0&newsearch=1";
                                        // Only the send happens here. Its reply is never parsed,
                                        // and waitForScan takes over once the gate opens again.
                                        new HttpFetcher(url, 0);
                                        // Set so that waitForScan keeps polling instead of going
                                        // straight to the list.
                                        scanState = "SCAN";

                                        // to scan
                                        AppState.playing = "N";
                                        // After 1000 ms this step polls the gate every 200 ms, so
                                        // the first status check is sent only once
                                        // AppState.requestDone is set again.
                                        handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppState.requestDone) {
                                                    waitForScan();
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
                        } catch (Exception e) {
                            loadingLayout.setVisibility(View.GONE);
                        } finally {
                            // The dialog closes on both paths, but the gate stays cleared.
                            actionDialog.dismiss();
                        }
                    }
                });

                // db scan
                alertOk.setText(R.string.yes);
                alertOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // reset presets
                            AppState.presets = new JSONArray();

                            // show progress
                            AppState.playing = "N";
                            loadingLayout.setVisibility(View.VISIBLE);
                            // Unlike the delDB=0 choice, this also hides the empty-list text while
                            // the scan runs.
                            emptyText.setVisibility(View.GONE);
                            statusText.setText(R.string.scan);

                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        // send command
                                        String url = "http://" +
                                                AppState.deviceIp + "/SearchDABList?delDB=1&newsearch=1";
                                        // Same request as the other choice except delDB=1. Its
                                        // reply is also left unread.
                                        new HttpFetcher(url, 0);
                                        scanState = "SCAN";

                                        // to scan
                                        AppState.playing = "N";
                                        handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppState.requestDone) {
                                                    waitForScan();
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
                        } catch (Exception e) {
                            loadingLayout.setVisibility(View.GONE);
                        } finally {
                            actionDialog.dismiss();
                        }
                    }
                });

                // requestWindowFeature has to come before setContentView, which is why it is
                // called first.
                actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                actionDialog.setContentView(actions);
                // Not cancelable, so the back key and outside taps do not close it. Only its own
                // buttons do.
                actionDialog.setCancelable(false);
                actionDialog.show();
            }

            // The item counts as handled even when the gate was closed and no dialog appeared.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the latest chain, so its callbacks stop posting once the fragment is destroyed.
        cancelPending();
    }

    // cancel pending messages
    public void cancelPending() {
        // A null token removes every callback and message queued on this handler, but not those on
        // the handlers it replaced.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    // wait for scan
    private void waitForScan() {
        // Once the gate is open, sends a status request with newsearch=0 and re-runs every 1000 ms
        // while scanState stays "SCAN". A reply with FAIL or NO_SIGNAL ends in the error view, and
        // one with OK rebuilds the list fragment.
        try {
            // show progress
            statusText.setText(R.string.scan);

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // scanState is this instance's own field. waitForScan is entered with
                        // "SCAN", and only the check below sets it to "DONE".
                        if (scanState.equals("SCAN")) {
                            // check scan status
                            String url = "http://" +
                                    AppState.deviceIp + "/SearchDABList?delDB=1&newsearch=0";
                            new HttpFetcher(url, 0);

                            // Posted on the field, so cancelPending() also drops this check. It
                            // reads whatever body is current 1000 ms later.
                            handler.postDelayed(() -> {
                                if (AppState.requestDone) {
                                    if (AppState.responseText.contains("FAIL") ||
                                            AppState.responseText.contains("NO_SIGNAL")) {
                                        // no signal
                                        scanState = "DONE";
                                        // "Error" falls to the default branch of showList, which
                                        // hides progress, shows the empty text and reopens the
                                        // gate.
                                        showList("Error", null);
                                    } else if (AppState.responseText.contains("OK")) {
                                        // to list
                                        scanState = "DONE";
                                        // Any target other than "Home" replaces this fragment with
                                        // a new one for the same childId.
                                        navigateTo("");
                                    }
                                }
                            }, 1000);
                            // Both posts are due 1000 ms after this tick and the check was queued
                            // first. When the check navigates, its cancelPending() removes this
                            // re-post before it can run.
                            handler.postDelayed(this, 1000);
                        } else {
                            // Reached when scanState is not "SCAN" once the gate opens, and it
                            // opens the list for childId.
                            navigateTo("");
                        }
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // A failure while posting shows the error view and reopens the gate.
            showList("Error", null);
        }
    }

    /**
     * Sends volumeQuery to /setvol 200 ms after the call, and each new call cancels the send still
     * pending. From 1000 ms after sending, once the request has finished, it reopens the gate. It
     * then applies the volume and mute values found in the response.
     */
    private void sendVolume() {
        try {
            // Cancelling first drops a send still waiting from an earlier call, along with any
            // other callbacks queued on the current handler.
            cancelPending();
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // send command
                        String url = "http://" +
                                AppState.deviceIp + "/setvol?" +
                                volumeQuery;
                        new HttpFetcher(url, 3000);

                        // Posted on the same handler, so a later sendVolume call cancels this
                        // result read as well.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    ready = true;
                                    parseVolumeXml();
                                } else {
                                    handler.postDelayed(this, 200);
                                }
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            }, 200);
        } catch (Exception e) {
            // If posting throws, both the gate and AppState.requestDone are forced open, and the
            // UI is redrawn from whatever responseText holds.
            ready = true;
            AppState.requestDone = true;
            parseVolumeXml();
        }
    }

    /**
     * Reads <vol> and <mute> as integers from AppState.responseText into AppState. A non-numeric
     * value throws and stops parsing, keeping the values read before it. The UI is refreshed in
     * every case.
     */
    private void parseVolumeXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(AppState.responseText));
            String key = null;
            // Only START_TAG and non-whitespace TEXT events change anything. All other events are
            // skipped until END_DOCUMENT.
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // key keeps the latest start tag name, and every following non-whitespace text
                    // event is attributed to it.
                    key = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                    if (key != null) {
                        switch (key) {
                            case "vol": {
                                String value = xpp.getText();

                                if (value != null) {
                                    // For example, <vol>12</vol> sets volume to 12, but the text
                                    // "12 " with a trailing space fails parseInt and ends the
                                    // parse.
                                    AppState.volume = Integer.parseInt(value);
                                }
                                break;
                            }
                            case "mute": {
                                String value = xpp.getText();

                                if (value != null) {
                                    AppState.muteState = Integer.parseInt(value);
                                }
                                break;
                            }
                            default:
                                // ignore
                                break;
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
        } finally {
            // finally reopens the gate and redraws, even when responseText is not XML at all.
            ready = true;
            updateVolumeUi();
        }
    }

    private void updateVolumeUi() {
        // Setting the gate here means every path into the redraw leaves it open.
        ready = true;
        // setProgress clamps to the bar's max. When the value changes after showPlayer has
        // installed its listener, onProgressChanged also rewrites volumeQuery and sets the icons
        // from progress, and the block below then sets them from muteState.
        volumeSeekBar.setProgress(AppState.volume);

        if (AppState.muteState == 1) {
            // muted
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            // unmuted
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Draws a parsed list result. "SCAN" resumes scan polling, "OK" fills the list and the
     * root-level extras, and any other status, including "Error", shows the empty view. jsonList
     * is read only for "OK".
     */
    private void showList(String responseStatus, JSONArray jsonList) {
        try {
            ready = true;
            // Stops the chain that delivered this result before anything is drawn, so no stale
            // poll fires after it.
            cancelPending();
            switch (responseStatus) {
                case "SCAN":
                    scanState = "SCAN";
                    waitForScan();
                    break;
                case "OK":
                    // list loaded
                    emptyText.setVisibility(View.GONE);

                    // hide progress
                    scanState = "DONE";
                    // Presets appear only on the root and only when AppState.hotKey is "1". A
                    // non-empty cached AppState.presets is drawn without a request. Otherwise
                    // loadHotkeys fetches it, and progress stays visible until showPresets hides
                    // it.
                    if (childId.equals("91") && AppState.hotKey.equals("1")) {
                        if (AppState.presets.length() == 0) {
                            statusText.setText(AppState.waitMessage);
                            loadHotkeys();
                        } else {
                            showPresets();
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                    }

                    // show player
                    if (AppState.playing.equals("Y") &&
                            AppState.playerEnabled.equals("Y")) {
                        showPlayer();
                    }

                    // show list
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    for (int i = 0; i < jsonList.length(); i++) {
                        // show list
                        JSONObject jsonObject = jsonList.getJSONObject(i);
                        // getString throws when a field is missing, and the outer catch then shows
                        // the empty view. parseList only guarantees an id.
                        String id = jsonObject.getString("id");
                        String name = jsonObject.getString("name");
                        String status = jsonObject.getString("status");
                        String title;

                        // In list "137" the first hotkeyCount entries are numbered. With
                        // hotkeyCount 5, the first item shows "(1) name" and the sixth shows just
                        // its name.
                        if (i < AppState.hotkeyCount && childId.equals("137")) {
                            title = "(" + (i + 1) + ") " + name;
                        } else {
                            title = name;
                        }

                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", id);
                        map.put("name", name);
                        map.put("show", title);
                        map.put("stu", status);
                        map.put("actions", status + "_" + i);
                        list.add(map);

                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.list_item,
                                new String[]{"show", "actions"},
                                new int[]{R.id.tv_item, R.id.iv_more});

                        // The binder handles only the icon. For an ImageView bound to a String it
                        // sets the icon and its click handler and returns true. For the text view
                        // it returns false, so SimpleAdapter sets the text itself.
                        adapter.setViewBinder((view, data, textRepresentation) -> {
                            if ((view instanceof ImageView) & (data instanceof String)) {
                                ImageView image = (ImageView) view;
                                // The row index comes back from the "actions" value and is used to
                                // read that row's fields from list.
                                int position = Integer.parseInt(textRepresentation.split("_")[1]);
                                String presetId = String.valueOf(list.get(position).get("id"));
                                String presetName = String.valueOf(list.get(position).get("name"));
                                String presetStatus = String.valueOf(list.get(position).get("stu"));

                                // Rows with status "emptyfile" get a hidden icon with no click
                                // handler, so a reused row view does not keep another row's
                                // handler.
                                if (!presetStatus.equals("emptyfile")) {
                                    // On level "137" the icon dialog offers removal, and elsewhere
                                    // it offers adding. Both offer play.
                                    boolean dab = childId.equals("137");
                                    image.setImageResource(R.drawable.btn_action);
                                    image.setVisibility(View.VISIBLE);
                                    image.setOnClickListener(dab ? (v -> {
                                                // actions
                                                try {
                                                    // show actions
                                                    actionsView = View.inflate(getActivity(), R.layout.actions, null);
                                                    actionTitleText = actionsView.findViewById(R.id.tv_act_title);
                                                    actionPlayText = actionsView.findViewById(R.id.tv_act1);
                                                    actionPresetText = actionsView.findViewById(R.id.tv_act2);
                                                    actionCloseButton = actionsView.findViewById(R.id.iv_close);

                                                    // show TV
                                                    actionTitleText.setText(presetName);
                                                    // Remove parses the part of the id after "_" as the
                                                    // slot, so the entry is shown only for ids that
                                                    // contain "_".
                                                    if (presetId.contains("_")) {
                                                        actionPresetText.setVisibility(View.VISIBLE);
                                                    }

                                                    // show dialog
                                                    actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                    actionCloseButton.setOnClickListener(v2 -> {
                                                        try {
                                                            actionDialog.dismiss();
                                                        } catch (Exception e) {
                                                            // ignore
                                                        }
                                                    });

                                                    // play
                                                    actionPlayText.setText(R.string.play);
                                                    actionPlayText.setOnClickListener(v2 -> {
                                                        try {
                                                            // The source "list" goes to activity.openDab
                                                            // together with the row's id and name.
                                                            playStation(presetId, presetName, "list");
                                                        } catch (Exception e) {
                                                            // ignore
                                                        } finally {
                                                            actionDialog.dismiss();
                                                        }
                                                    });

                                                    // remove
                                                    actionPresetText.setText(R.string.preset_remove);
                                                    actionPresetText.setOnClickListener(v2 -> {
                                                        try {
                                                            loadingLayout.setVisibility(View.VISIBLE);
                                                            statusText.setText(AppState.waitMessage);
                                                            // The slot is the index after "_" plus one, so id
                                                            // "137_2" deletes slot 3. A parse error is
                                                            // swallowed, and the dialog still closes.
                                                            deletePreset(Integer.parseInt(presetId.split("_")[1]) + 1);
                                                        } catch (Exception e) {
                                                            // ignore
                                                        } finally {
                                                            actionDialog.dismiss();
                                                        }
                                                    });

                                                    actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    actionDialog.setContentView(actionsView);
                                                    actionDialog.setCancelable(false);
                                                    actionDialog.show();
                                                } catch (Exception e) {
                                                    // ignore
                                                }
                                            })
                                            :
                                            (v -> {
                                                // actions
                                                try {
                                                    // show actions
                                                    actionsView = View.inflate(getActivity(), R.layout.actions, null);
                                                    actionTitleText = actionsView.findViewById(R.id.tv_act_title);
                                                    actionPlayText = actionsView.findViewById(R.id.tv_act1);
                                                    actionPresetText = actionsView.findViewById(R.id.tv_act2);
                                                    actionCloseButton = actionsView.findViewById(R.id.iv_close);

                                                    // show TV
                                                    actionTitleText.setText(presetName);
                                                    // Add sends the part of the id after "_", so the add
                                                    // entry needs it as well.
                                                    if (presetId.contains("_")) {
                                                        actionPresetText.setVisibility(View.VISIBLE);
                                                    }

                                                    // show dialog
                                                    actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                    actionCloseButton.setOnClickListener(v2 -> {
                                                        try {
                                                            actionDialog.dismiss();
                                                        } catch (Exception e) {
                                                            // ignore
                                                        }
                                                    });

                                                    // play
                                                    actionPlayText.setText(R.string.play);
                                                    actionPlayText.setOnClickListener(v2 -> {
                                                        try {
                                                            playStation(presetId, presetName, "list");
                                                        } catch (Exception e) {
                                                            // ignore
                                                        } finally {
                                                            actionDialog.dismiss();
                                                        }
                                                    });

                                                    // add
                                                    actionPresetText.setText(R.string.preset_add);
                                                    actionPresetText.setOnClickListener(v2 -> {
                                                        try {
                                                            loadingLayout.setVisibility(View.VISIBLE);
                                                            statusText.setText(AppState.waitMessage);
                                                            // Progress stays visible until showAddResult hides
                                                            // it and shows a toast.
                                                            addPreset(presetId);
                                                        } catch (Exception e) {
                                                            // ignore
                                                        } finally {
                                                            actionDialog.dismiss();
                                                        }
                                                    });

                                                    actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    actionDialog.setContentView(actionsView);
                                                    actionDialog.setCancelable(false);
                                                    actionDialog.show();
                                                } catch (Exception e) {
                                                    // ignore
                                                }
                                            })
                                    );
                                } else {
                                    image.setVisibility(View.GONE);
                                    image.setOnClickListener(null);
                                }
                                return true;
                            } else {
                                return false;
                            }
                        });
                        listView.setAdapter(adapter);

                        // select radio
                        listView.setOnItemClickListener((parent, v, position, id1) -> {
                            String itemId = String.valueOf(list.get(position).get("id"));
                            String itemName = String.valueOf(list.get(position).get("name"));
                            String itemStatus = String.valueOf(list.get(position).get("stu"));

                            if (!itemStatus.equals("emptyfile")) {
                                playStation(itemId, itemName, "list");
                            }
                        });

                        // long press actions
                        if (id.split("_")[0].equals("137")) {
                            listView.setOnItemLongClickListener((parent, v, position, id1) -> {
                                String itemId = String.valueOf(list.get(position).get("id"));
                                String itemName = String.valueOf(list.get(position).get("name"));
                                String itemStatus = String.valueOf(list.get(position).get("stu"));

                                // actions
                                if (!itemStatus.equals("emptyfile")) {
                                    try {
                                        // show actions
                                        actionsView = View.inflate(getActivity(), R.layout.actions, null);
                                        actionTitleText = actionsView.findViewById(R.id.tv_act_title);
                                        actionPlayText = actionsView.findViewById(R.id.tv_act1);
                                        actionPresetText = actionsView.findViewById(R.id.tv_act2);
                                        actionCloseButton = actionsView.findViewById(R.id.iv_close);

                                        // show TV
                                        actionTitleText.setText(itemName);
                                        if (itemId.contains("_")) {
                                            actionPresetText.setVisibility(View.VISIBLE);
                                        }

                                        // show dialog
                                        actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        actionCloseButton.setOnClickListener(v2 -> {
                                            try {
                                                actionDialog.dismiss();
                                            } catch (Exception e) {
                                                // ignore
                                            }
                                        });

                                        // play
                                        actionPlayText.setText(R.string.play);
                                        actionPlayText.setOnClickListener(v2 -> {
                                            try {
                                                playStation(itemId, itemName, "list");
                                            } catch (Exception e) {
                                                // ignore
                                            } finally {
                                                actionDialog.dismiss();
                                            }
                                        });

                                        // remove
                                        actionPresetText.setText(R.string.preset_remove);
                                        actionPresetText.setOnClickListener(v2 -> {
                                            try {
                                                loadingLayout.setVisibility(View.VISIBLE);
                                                statusText.setText(AppState.waitMessage);
                                                // Same slot arithmetic as the icon dialog: index
                                                // after "_" plus one.
                                                deletePreset(Integer.parseInt(itemId.split("_")[1]) + 1);
                                            } catch (Exception e) {
                                                // ignore
                                            } finally {
                                                actionDialog.dismiss();
                                            }
                                        });

                                        actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        actionDialog.setContentView(actionsView);
                                        actionDialog.setCancelable(false);
                                        actionDialog.show();
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }

                                return true;
                            });
                        } else {
                            listView.setOnItemLongClickListener((parent, v, position, id1) -> {
                                String itemId = String.valueOf(list.get(position).get("id"));
                                String itemName = String.valueOf(list.get(position).get("name"));
                                String itemStatus = String.valueOf(list.get(position).get("stu"));

                                // actions
                                if (!itemStatus.equals("emptyfile")) {
                                    try {
                                        // show actions
                                        actionsView = View.inflate(getActivity(), R.layout.actions, null);
                                        actionTitleText = actionsView.findViewById(R.id.tv_act_title);
                                        actionPlayText = actionsView.findViewById(R.id.tv_act1);
                                        actionPresetText = actionsView.findViewById(R.id.tv_act2);
                                        actionCloseButton = actionsView.findViewById(R.id.iv_close);

                                        // show TV
                                        actionTitleText.setText(itemName);
                                        // Here too the add entry is shown only for ids containing
                                        // "_", because adding reads the part after it.
                                        if (itemId.contains("_")) {
                                            actionPresetText.setVisibility(View.VISIBLE);
                                        }

                                        // show dialog
                                        actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        actionCloseButton.setOnClickListener(v2 -> {
                                            try {
                                                actionDialog.dismiss();
                                            } catch (Exception e) {
                                                // ignore
                                            }
                                        });

                                        // play
                                        actionPlayText.setText(R.string.play);
                                        actionPlayText.setOnClickListener(v2 -> {
                                            try {
                                                playStation(itemId, itemName, "list");
                                            } catch (Exception e) {
                                                // ignore
                                            } finally {
                                                actionDialog.dismiss();
                                            }
                                        });

                                        // add
                                        actionPresetText.setText(R.string.preset_add);
                                        actionPresetText.setOnClickListener(v2 -> {
                                            try {
                                                loadingLayout.setVisibility(View.VISIBLE);
                                                statusText.setText(AppState.waitMessage);
                                                // The id goes to addPreset whole, and addPreset
                                                // splits it there.
                                                addPreset(itemId);
                                            } catch (Exception e) {
                                                // ignore
                                            } finally {
                                                actionDialog.dismiss();
                                            }
                                        });

                                        actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        actionDialog.setContentView(actionsView);
                                        actionDialog.setCancelable(false);
                                        actionDialog.show();
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }

                                return true;
                            });
                        }
                    }
                    break;
                default:
                    // error
                    scanState = "DONE";
                    // Any status other than "SCAN" or "OK", such as "Error" or a raw reply body,
                    // ends scanning and shows the empty text.
                    loadingLayout.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            // A JSON or view error anywhere above also ends in the empty view, and the gate has
            // already been reopened.
            loadingLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    // parse response
    public void parseList() {
        XmlPullParserFactory factory;
        // The reply being parsed is whatever AppState.responseText holds when parseList runs,
        // normally the /list reply read by loadList.
        String response = AppState.responseText;
        // starts as the raw response and is replaced by the parsed status
        String responseStatus = response;
        JSONArray jsonList = new JSONArray();

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            String key = null;
            int eventType = xpp.getEventType();
            // Fields collect into one object until </item>. Text under tags outside an item also
            // lands in the object that the next item then uses.
            JSONObject jsonObject = new JSONObject();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    key = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                    if (key != null) {
                        String value;

                        switch (key) {
                            case "rt":
                                value = xpp.getText();

                                if (value != null && value.equals("SCAN_DAB")) {
                                    responseStatus = "SCAN";
                                }
                                break;
                            case "id":
                                value = xpp.getText();

                                if (value != null) {
                                    jsonObject.put("id", value);
                                }
                                break;
                            case "name":
                                value = xpp.getText();

                                if (value != null) {
                                    // Names are trimmed, while ids and statuses are kept exactly
                                    // as received.
                                    jsonObject.put("name", value.trim());
                                }
                                break;
                            case "status":
                                value = xpp.getText();

                                if (value != null) {
                                    jsonObject.put("status", value);
                                }
                                break;
                            default:
                                // ignore
                                break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();

                    if (tag.equals("item")) {
                        // Items without an id are dropped, but a fresh object is still started for
                        // the next item.
                        if (!jsonObject.isNull("id")) {
                            jsonList.put(jsonObject);
                        }

                        jsonObject = new JSONObject();
                    }
                }

                eventType = xpp.next();
            }

            if (jsonList.length() > 0) {
                responseStatus = "OK";
            }
        } catch (Exception e) {
            // incorrect response
        } finally {
            // show list
            if (responseStatus.contains("INVALID")) {
                activity.prepareNavigation();
                AllApplication.getInstance().exitToLaunch(activity);
            } else {
                showList(responseStatus, jsonList);
            }
        }
    }

    // get DAB list
    public void loadList() {
        try {

            // Checks the reply currently held, normally the gochild reply from loadChild. A reply
            // containing INVALID leaves for the launch screen without listing.
            if (AppState.responseText.contains("INVALID")) {
                activity.prepareNavigation();
                AllApplication.getInstance().exitToLaunch(activity);
            } else {
                // loop
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            // send command
                            String url = "http://" +
                                    AppState.deviceIp + "/list?id=" + childId + "&start=1&count=250";
                            // Asks for up to 250 items of childId starting at 1. parseList reads
                            // the reply once the gate reopens, at least 1000 ms after the send.
                            new HttpFetcher(url, 30000);

                            // to list
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        parseList();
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
            showList("Error", null);
        }
    }

    // get preset list
    public void loadHotkeys() {
        try {
            // loop
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same two-step chain as loadList, but with 500 ms retries before the send and
                    // 1000 ms retries before parsePresets reads the reply.
                    if (AppState.requestDone) {
                        // send command
                        String url = "http://" + AppState.deviceIp + "/DABhotkeylist";
                        new HttpFetcher(url, 30000);

                        // to list
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    parsePresets();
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
        } catch (Exception e) {
            // If posting fails, the cached presets are drawn as they are.
            showPresets();
        }
    }

    // add preset
    public void addPreset(String id) {
        // id must contain "_". The part after it is sent as item together with pos=0, so "12_4"
        // sends item=4.
        try {
            // loop
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // send command
                        String url = "http://" +
                                AppState.deviceIp + "/setDABpreset?item=" + id.split("_")[1] + "&pos=0";
                        new HttpFetcher(url, 30000);

                        // check result
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    // showAddResult reads the reply and decides the toast, and
                                    // progress is hidden there.
                                    showAddResult();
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
        } catch (Exception e) {
            showAddResult();
        }
    }

    // delete preset
    public void deletePreset(int id) {
        // id is the 1-based slot. DabDeletePresetTask sends it, and DabDeletePresetCheck later
        // calls refreshPresets with the same number.
        try {
            // loop
            handler = new Handler();
            // The task re-posts on the handler field, so the field has to be assigned before this
            // post.
            handler.postDelayed(new DabDeletePresetTask(this, id), 100);
        } catch (Exception e) {
            // 0 is outside the slot range, so refreshPresets clears nothing and only reloads the
            // list.
            refreshPresets(0);
        }
    }

    // go to the top level and read the version
    public void loadChildList() {
        try {
            // loop
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // send command
                        String url = "http://" +
                                AppState.deviceIp + "/gochild?id=1";
                        // Moves the device to the top level. The reply to this request is what
                        // parseSwUpdate reads for the version.
                        new HttpFetcher(url, 30000);

                        // read version
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    parseSwUpdate();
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
        } catch (Exception e) {
            // If posting fails, the current reply is parsed anyway and home is opened.
            parseSwUpdate();
        }
    }

    // refresh presets
    public void refreshPresets(int id) {
        // Clears the cached presets only when <result> is OK and id is a valid slot from 1 to
        // hotkeyCount (1..5 when hotkeyCount is 5). Clearing makes the reloaded root list fetch
        // its presets again. This list is reloaded afterwards even if parsing fails.
        XmlPullParserFactory factory;
        // The reply read here is the one DabDeletePresetCheck waited for after the delete request.
        String response = AppState.responseText;

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            String key = null;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    key = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (key != null) {
                        if ("result".equals(key)) {
                            String value = xpp.getText();

                            if (value != null) {
                                if (value.equals("OK") &&
                                        (id > 0 && id < AppState.hotkeyCount + 1)) {
                                    // reset presets
                                    AppState.presets = new JSONArray();
                                }
                            }
                        }
                    }
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
        } finally {
            // to list
            navigateTo("List");
        }
    }

    // get version
    public void parseSwUpdate() {
        // Stores the text of each non-whitespace <SWUpdate>, so the last one wins. Without one,
        // AppState.swVersion keeps its earlier value, and home opens even when the reply is not
        // XML.
        XmlPullParserFactory factory;
        String response = AppState.responseText;

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            String key = null;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    key = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                    if (key != null) {
                        if ("SWUpdate".equals(key)) {
                            String value = xpp.getText();

                            if (value != null) {
                                // save version
                                AppState.swVersion = value;
                            }
                        }
                    }
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
        } finally {
            // to home
            navigateTo("Home");
        }
    }

    // parse response
    public void parsePresets() {
        // Rebuilds AppState.presets from the response, keeping at most hotkeyCount items; an item
        // is kept only if it received a name. showPresets() runs even when parsing fails, using
        // whatever was collected.
        XmlPullParserFactory factory;
        String response = AppState.responseText;

        try {
            // reset presets
            AppState.presets = new JSONArray();

            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            String key = null;
            int eventType = xpp.getEventType();
            JSONObject jsonObject = new JSONObject();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    key = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                    if (key != null) {
                        String value;

                        switch (key) {
                            case "name":
                                value = xpp.getText();

                                if (value == null) {
                                    // getString resolves through the fragment's context, so this
                                    // needs the fragment to be attached.
                                    value = getString(R.string.empty);
                                }

                                // Past hotkeyCount no fields are written, so the item has no name
                                // and is dropped at </item>.
                                if (AppState.presets.length() < AppState.hotkeyCount) {
                                    // For example, with hotkeyCount 3 and four items in the reply,
                                    // items 1 to 3 are stored and item 4 is dropped.
                                    jsonObject.put("name", value);
                                }
                                break;
                            case "status":
                                value = xpp.getText();

                                if (value == null) {
                                    value = "";
                                }

                                if (AppState.presets.length() < AppState.hotkeyCount) {
                                    jsonObject.put("status", value);
                                }
                                break;
                            default:
                                // ignore
                                break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();

                    if (tag.equals("item")) {
                        // An item is kept only when it received a name. Its status is optional and
                        // may be absent.
                        if (!jsonObject.isNull("name")) {
                            AppState.presets.put(jsonObject);
                        }

                        jsonObject = new JSONObject();
                    }
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // show presets
            showPresets();
        }
    }

    // show add result
    public void showAddResult() {
        XmlPullParserFactory factory;
        // The add reply is read from AppState.responseText, which addPreset's chain waited for.
        String response = AppState.responseText;
        String responseStatus = "";

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            String key = null;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    key = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                    if (key != null) {
                        // Both <rt> and <reson> write the same status, so whichever comes later in
                        // the reply decides the toast.
                        switch (key) {
                            case "rt": //response code
                                String value = xpp.getText();
                                responseStatus = value;
                                break;
                            case "reson": //response status
                                value = xpp.getText();

                                if (value != null) {
                                    responseStatus = value;
                                }
                                break;
                            default:
                                // ignore
                                break;
                        }
                    }
                }

                eventType = xpp.next();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // show toast
            loadingLayout.setVisibility(View.GONE);
            Toast toast;

            // "OK" and "EXIST" have their own messages. Anything else, including the empty status
            // left by a parse failure, shows add_fail.
            switch (responseStatus) {
                case "OK":
                    // added
                    toast = Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case "EXIST":
                    // exists already
                    toast = Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                default:
                    // fail
                    toast = Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_LONG);
                    toast.show();
                    break;
            }
        }
    }

    /**
     * Shows the preset row and enables only buttons that hold a station. That means status "file",
     * or a blank status with a name other than the R.string.empty text. Buttons 4 and 5 appear
     * only when hotkeyCount is at least 4 or 5, and slots past 5 are ignored.
     */
    private void showPresets() {
        try {
            // hide progress
            loadingLayout.setVisibility(View.GONE);

            // show presets
            presetsLayout.setVisibility(View.VISIBLE);
            String emptyString = activity.getResources().getString(R.string.empty);
            // All five buttons start disabled, so a slot from an earlier draw stays off unless
            // this pass enables it. Listeners set earlier are left in place.
            presetButton1.setEnabled(false);
            presetButton2.setEnabled(false);
            presetButton3.setEnabled(false);
            presetButton4.setEnabled(false);
            presetButton5.setEnabled(false);
            presetButton4.setVisibility(View.GONE);
            presetButton5.setVisibility(View.GONE);
            // Buttons 1 to 3 keep their layout visibility. With hotkeyCount 4, button 4 shows and
            // button 5 stays hidden.
            if (AppState.hotkeyCount >= 4) {
                presetButton4.setVisibility(View.VISIBLE);
            }
            if (AppState.hotkeyCount >= 5) {
                presetButton5.setVisibility(View.VISIBLE);
            }

            // add presets
            for (int i = 0; i < AppState.hotkeyCount; i++) {
                // Throws when fewer presets are cached than hotkeyCount. The outer catch then
                // leaves the remaining buttons disabled.
                JSONObject preset = AppState.presets.getJSONObject(i);
                String name = preset.getString("name");
                // status is optional because parsePresets writes it only when the reply has
                // non-whitespace status text.
                String status = (preset.has("status") ? preset.getString("status") : "");

                switch (i) {
                    case 0:
                        // preset1
                        if (status.equals("")) {
                            if (!emptyString.equals(name)) {
                                presetButton1.setEnabled(true);
                                // Preset buttons play by slot number, "1" to "5", with source
                                // "HotKey" rather than by station id.
                                presetButton1.setOnClickListener(v -> playStation("1", name, "HotKey"));
                            }
                        } else if (status.equals("file")) {
                            presetButton1.setEnabled(true);
                            presetButton1.setOnClickListener(v -> playStation("1", name, "HotKey"));
                        }
                        break;
                    case 1:
                        // preset2
                        if (status.equals("")) {
                            if (!emptyString.equals(name)) {
                                presetButton2.setEnabled(true);
                                presetButton2.setOnClickListener(v -> playStation("2", name, "HotKey"));
                            }
                        } else if (status.equals("file")) {
                            presetButton2.setEnabled(true);
                            presetButton2.setOnClickListener(v -> playStation("2", name, "HotKey"));
                        }
                        break;
                    case 2:
                        // preset3
                        if (status.equals("")) {
                            if (!emptyString.equals(name)) {
                                presetButton3.setEnabled(true);
                                presetButton3.setOnClickListener(v -> playStation("3", name, "HotKey"));
                            }
                        } else if (status.equals("file")) {
                            presetButton3.setEnabled(true);
                            presetButton3.setOnClickListener(v -> playStation("3", name, "HotKey"));
                        }
                        break;
                    case 3:
                        // preset4
                        if (status.equals("")) {
                            if (!emptyString.equals(name)) {
                                presetButton4.setEnabled(true);
                                presetButton4.setOnClickListener(v -> playStation("4", name, "HotKey"));
                            }
                        } else if (status.equals("file")) {
                            presetButton4.setEnabled(true);
                            presetButton4.setOnClickListener(v -> playStation("4", name, "HotKey"));
                        }
                        break;
                    case 4:
                        // preset5
                        if (status.equals("")) {
                            if (!emptyString.equals(name)) {
                                presetButton5.setEnabled(true);
                                presetButton5.setOnClickListener(v -> playStation("5", name, "HotKey"));
                            }
                        } else if (status.equals("file")) {
                            presetButton5.setEnabled(true);
                            presetButton5.setOnClickListener(v -> playStation("5", name, "HotKey"));
                        }
                        break;
                    default:
                        // ignore
                        break;
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Moves the device to childId with /gochild, then loadList fetches that level. Coming from the
     * player to the root ("play"), it first sends /gochild?id=137 and waits for the gate before
     * going to the root. None of these gochild replies is parsed here, and loadList only checks
     * the last one for INVALID.
     */
    public void loadChild() {
        try {
            statusText.setText("");
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        if (childId.equals("91") && fromSource.equals("play")) {
                            // send 137 command
                            String url = "http://" +
                                    AppState.deviceIp + "/gochild?id=137";
                            // The reply is not read. The next step only waits for the gate to
                            // reopen after 1000 ms.
                            new HttpFetcher(url, 0);

                            // send list command
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        String url = "http://" +
                                                AppState.deviceIp + "/gochild?id=" + childId;
                                        new HttpFetcher(url, 0);

                                        // load list
                                        handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppState.requestDone) {
                                                    loadList();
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
                            // load list
                            String url = "http://" +
                                    AppState.deviceIp + "/gochild?id=" + childId;
                            new HttpFetcher(url, 0);

                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        loadList();
                                    } else {
                                        handler.postDelayed(this, 200);
                                    }
                                }
                            }, 1000);
                        }
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            }, 100);
        } catch (Exception e) {
            // If posting fails, the list request is started directly with whatever reply is held.
            loadList();
        }
    }

    // start player
    private void playStation(String id, String name, String from) {
        // open player
        playerLayout.setBackgroundResource(R.drawable.gradient_blue_black);
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");
        activity.openDab(id, name, from);
    }

    // to list
    private void navigateTo(String target) {
        try {
            // Stops the current chain before leaving, so nothing queued on it runs against this
            // instance.
            cancelPending();

            if (target.equals("Home")) {
                // to home
                AppState.playing = "N";
                activity.goToMain();
            } else {
                // to list
                if (!scanState.equals("DONE")) {
                    // warn
                    Toast toast = Toast.makeText(activity, R.string.preset_remove, Toast.LENGTH_SHORT);
                    toast.show();
                }

                // The new fragment gets only "child", so its "scan" and "from" are empty and it
                // loads through loadChild.
                Bundle args = new Bundle();
                args.putString("child", childId);
                Fragment fragment = new DabListFragment();
                fragment.setArguments(args);
                transaction.addToBackStack(null);
                transaction.replace(R.id.fl, fragment);
                transaction.commit();
            }
        } catch (Exception e) {
            // to home
            AppState.playing = "N";
            activity.goToMain();
        }
    }

    // show player
    public void showPlayer() {
        // Wires the player bar. When playing is "Y", the station text and the back button
        // replay the BPM station. The icons toggle mute, and the seek bar sends the volume when
        // the drag ends.
        playerLayout.setVisibility(View.VISIBLE);

        if (AppState.playing.equals("Y")) {
            playingText.setOnClickListener(v -> {
                // The tap takes the shared gate first, so repeated taps start playStation only
                // once.
                if (ready) {
                    ready = false;
                    playStation(AppState.playingId, AppState.playingName, "BPM");
                }
            });

            // back to play
            backPlayButton.setVisibility(View.VISIBLE);
            backPlayButton.setOnClickListener(v -> {
                if (ready) {
                    ready = false;
                    playStation(AppState.playingId, AppState.playingName, "BPM");
                }
            });
        }

        // volume
        ready = true;
        // Only one of the two icons is hidden here, and the other keeps its layout visibility.
        if (AppState.muteState == 1) {
            volumeButton.setVisibility(View.GONE);
        } else {
            muteButton.setVisibility(View.GONE);
        }

        // un-mute
        muteButton.setOnTouchListener((v, event) -> {
            // Press drops pending sends and forces the gate open, so the release normally sends.
            // The icons swap on release whether or not a send starts.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelPending();
                ready = true;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // un-mute
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);

                // send volume
                if (ready) {
                    ready = false;
                    // The volume itself is unchanged: with AppState.volume 12 this sends
                    // "vol=12&mute=0".
                    volumeQuery = "vol=" + AppState.volume + "&mute=0";
                    sendVolume();
                }

                return true;
            }

            // Other events such as moves and cancels are consumed without action, so no click
            // listener on the icon fires.
            return true;
        });

        // mute
        volumeButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelPending();
                ready = true;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // mute
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);

                // send volume
                if (ready) {
                    ready = false;
                    // Muting keeps the stored volume in the query, so with volume 12 this sends
                    // "vol=12&mute=1".
                    volumeQuery = "vol=" + AppState.volume + "&mute=1";
                    sendVolume();
                }

                return true;
            }

            return true;
        });

        // create seek bar
        volumeSeekBar = rootView.findViewById(R.id.sb);
        // The max is set before the progress, so a volume above the old max is not clamped to it.
        volumeSeekBar.setMax(AppState.maxVol);
        volumeSeekBar.setProgress(AppState.volume);

        // set volume
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int muteState;

                // Runs for drags and for setProgress calls alike, since fromUser is ignored.
                // Progress 0 counts as muted, so 0 gives "vol=0&mute=1" and 7 gives
                // "vol=7&mute=0". Nothing is sent here.
                if (seekBar.getProgress() == 0) {
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                    muteState = 1;
                } else {
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                    muteState = 0;
                }

                volumeQuery = "vol=" + progress + "&mute=" + muteState;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag drops any pending send and forces the gate open, so the release
                // can send.
                cancelPending();
                ready = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the volumeQuery left by the last onProgressChanged, and a touch without
                // movement sends the previous value.
                if (ready) {
                    ready = false;
                    sendVolume();
                }
            }
        });

        // The name shows on one line. Selected and focusable let it scroll if the layout
        // ellipsizes it as a marquee.
        playingText.setText(AppState.playingName);
        playingText.setSingleLine(true);
        playingText.setSelected(true);
        playingText.setFocusable(true);
    }
}

/*
 * Drives one screen of a browse list served over HTTP by the host at AppState.deviceIp. It reads
 * its child, list and path arguments, asks the host for the child or list, parses the XML reply
 * into the shared static items array, and binds rows into a ListView with per-row action dialogs.
 * Server calls share static AppState fields: a Handler waits for requestDone, constructs an
 * HttpFetcher, waits again and then parses responseText. List pages come from FetchThread, which
 * posts its outcome to ResultHandler; a first page goes to handleResult and bindItems, while later
 * pages go through loadItems and ListUpdateHandler to updateList. The static ready flag lets only
 * one user action run at a time, and the static retried flag allows one retry before
 * prepareNavigation and exitToLaunch take over. A player bar, preset slots and a volume bar mirror
 * AppState through a poll loop that calls updateStatusText every second.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ListFragment extends Fragment implements Refreshable {
    /**
     * These static fields are shared by every ListFragment instance, so opening a new list screen
     * overwrites the transaction, ids, path, rows and flags that the screen underneath was using.
     * transaction is begun in onActivityCreated and in the row tap handler. It is committed by the
     * navigation helpers handleAddResult, playPreset, openChild, handleListResult, openCloudMusic
     * and the row tap handler itself.
     */
    private static FragmentTransaction transaction;
    private static ActionBar actionBar;
    /**
     * childId comes from the "child" argument and is sent to /gochild by requestChild. listId
     * comes from the "list" argument or from the id in the gochild reply, or else falls back to
     * childId, and is the id that FetchThread sends to /list.
     */
    private static String childId;
    private static String listId;
    /**
     * path is the "path" argument, shown as the action bar title and passed as the category when
     * an item plays. playPreset sets it to HotKey, which makes handlePlayUrlResult launch with the
     * hot-key id.
     */
    private static String path;
    /**
     * commandUrl holds the last setvol request built by the mute, volume or seek handlers.
     * sendVolume sends it after replacing DDD with the device address, and syncVolume passes it to
     * DeviceCommand when multiRoomIps is not empty.
     */
    private static String commandUrl;
    /**
     * totalLabel is loaded from R.string.total in onActivityCreated. handleResult joins it with
     * total to form the action bar subtitle.
     */
    private static String totalLabel;
    /**
     * errorMessage holds the validation text that the add-station dialog's save button builds and
     * shows in a toast.
     */
    private static String errorMessage;
    /**
     * items holds every row fetched so far, as JSON objects with id and name and optionally
     * status, sleep_id and rad_id. bindItems, loadItems, handleResult and the launch helpers all
     * read it.
     */
    private static JSONArray items;
    // Per list screen: the row binders of a list left underneath still read its own rows.
    private ArrayList<HashMap<String, Object>> listData;
    /**
     * ready is the gate for taps and loads. A handler checks it and clears it before starting
     * work, and the completion or failure path sets it again. onCreate starts it true.
     */
    static boolean ready;
    /**
     * pendingLoad is set true in onCreate and again after each page in updateList. onRefresh and
     * onOptionsItemSelected each consume it once, so a second refresh before the next load does
     * nothing.
     */
    private static boolean pendingLoad;
    /**
     * retried allows a single retry per screen, both for a failed or rejected page fetch and for a
     * Retry reply from /gochild. onCreate resets it to false.
     */
    private static boolean retried;
    /**
     * total is the item_total of the last list reply. start is the 1-based offset of the next page
     * request: onCreate resets it to 1, and the load-more listener advances it by 250.
     */
    private static int total;
    private static int start;
    /**
     * dialog is the shared action dialog that the row menus create. addPreset dismisses it in its
     * finally block.
     */
    private Dialog dialog;
    private EditText searchBox;
    /**
     * inputMethodManager is taken from the input-method system service in onCreate. It shows or
     * hides the keyboard for the search box and for the add-station dialog.
     */
    private InputMethodManager inputMethodManager;
    private ListActivity activity;
    /**
     * Each step of a server call stores a fresh Handler here. resetPlayer clears the callbacks of
     * whichever handler is stored at that moment.
     */
    Handler handler;
    /**
     * pollHandler runs the one-second status loop started by scheduleJobCheck. resetPlayer clears
     * it, and scheduleJobCheck replaces it.
     */
    private Handler pollHandler;
    /**
     * rootView is inflated in onCreateView. onActivityCreated looks up every view field below
     * through it, so those fields stay null until then; onStart checks playText and spotifyText
     * for that reason.
     */
    private View rootView;
    private View actionsView;
    private RefreshLayout refreshLayout;
    private LinearLayout loadingLayout;
    private LinearLayout presetsLayout;
    private LinearLayout playerLayout;
    private LinearLayout spotifyLayout;
    private TextView statusText;
    private TextView emptyText;
    private TextView actionTitle;
    private TextView action1Text;
    private TextView action2Text;
    private TextView playText;
    private TextView spotifyText;
    private ImageView presetImage1;
    private ImageView presetImage2;
    private ImageView presetImage3;
    private ImageView presetImage4;
    private ImageView presetImage5;
    private ImageView closeIcon;
    private ListView listView;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton muteButton;
    private ImageButton volumeButton;
    private ImageButton backPlayButton;
    private ImageButton openSpotifyButton;
    private SeekBar volumeBar;
    /**
     * Both handlers are built with the no-argument Handler constructor when the fields are
     * initialised, so they use the looper of the thread that creates the fragment. FetchThread
     * sends to resultHandler from its background thread, and loadItems posts its work through
     * listHandler.
     */
    private Handler listHandler = new ListUpdateHandler(this);
    private Handler resultHandler = new ResultHandler(this);

    /**
     * Receives OK or the raw reply from handleRadioAddResult. On OK it toasts, then opens list 75
     * as a new screen titled with the preset string. Any other value hides the loading overlay and
     * toasts add_fail.
     */
    private void handleAddResult(String result) {
        try {
            if (result.equals("OK")) {
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.preset_add), Toast.LENGTH_SHORT).show();
                Bundle bundle = new Bundle();
                // A "child" argument makes the new screen start with requestChild for that id
                // rather than fetching a list directly.
                bundle.putString("child", "75");
                bundle.putString("path", this.activity.getResources().getString(R.string.preset));
                Fragment listFragment = new ListFragment();
                listFragment.setArguments(bundle);
                transaction.addToBackStack(null);
                transaction.replace(R.id.fl, listFragment);
                transaction.commit();
            } else {
                this.loadingLayout.setVisibility(View.GONE);
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex1) {
            // Any exception in either branch only hides the loading overlay, and no toast is
            // shown.
            this.loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a station search for the already trimmed query. An empty query focuses the search
     * box, shows the keyboard and a hint toast, and sets AppState.busy; with playerBusy clear,
     * that makes the status loop hide the loading overlay.
     */
    private void search(String query) {
        try {
            AppState.busy = false;
            if (query.equals("")) {
                AppState.busy = true;
                this.searchBox.requestFocus();
                this.inputMethodManager.toggleSoftInput(2, 0);
                Toast.makeText(this.activity.getApplicationContext(), this.getResources().getString(R.string.input_enter), Toast.LENGTH_SHORT).show();
            } else {
                // A non-empty query starts only when ready is set, and LocalSearchStationTask runs
                // 100 ms later on a new handler. The keyboard is hidden whether or not the search
                // started.
                if (ready) {
                    ready = false;
                    this.loadingLayout.setVisibility(View.VISIBLE);
                    this.handler = new Handler();
                    this.handler.postDelayed(new LocalSearchStationTask(this, query), 100L);
                }
                if (this.inputMethodManager != null) {
                    this.inputMethodManager.hideSoftInputFromWindow(this.searchBox.getWindowToken(), 0);
                }
            }
        } catch (Exception ex7) {
            // If the search fails to start, ready is restored so taps work again, and the overlay
            // is hidden.
            ready = true;
            this.loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels every pending callback on handler and pollHandler, which stops any running server
     * poll chain and the one-second status loop. forceReset also clears AppState.busy, so the loop
     * shows the loading overlay again until scheduleJobCheck sets busy.
     */
    private void resetPlayer(boolean forceReset) {
        try {
            if (forceReset) {
                AppState.busy = false;
            }
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            if (this.pollHandler != null) {
                this.pollHandler.removeCallbacksAndMessages(null);
            }
            // The player bar is hidden only when nothing is playing, so navigating away keeps the
            // bar while playback continues.
            if (AppState.playing.equals("N")) {
                this.playerLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex8) {
        }
    }

    /**
     * Called from a preset slot with fav such as 75_0 and pos as the 1-based slot number. A preset
     * whose status is content opens list 75 as a new screen instead of playing. Any other status
     * plays it, with fav passed as the id and pos passed in the url position.
     */
    private void playPreset(String fav, String pos, String name, String status) {
        this.loadingLayout.setVisibility(View.VISIBLE);
        resetPlayer(false);
        if (status.equals("content")) {
            Bundle bundle = new Bundle();
            bundle.putString("child", "75");
            bundle.putString("path", getString(R.string.preset));
            Fragment listFragment = new ListFragment();
            listFragment.setArguments(bundle);
            transaction.addToBackStack(null);
            transaction.replace(R.id.fl, listFragment);
            transaction.commit();
        } else {
            // Setting path to HotKey makes handlePlayUrlResult pass its hotKeyId argument to
            // launchItem instead of id. It also makes HotKey the category of the launch.
            path = "HotKey";
            playItem(fav, name, pos, "HotKey");
        }
    }

    /**
     * presetId is the part after the underscore of a preset row id, so row 75_2 arrives here as 2.
     * LocalDeleteFavoriteTask runs 100 ms later on a new handler.
     */
    private void removePreset(String presetId) {
        try {
            AppState.busy = false;
            this.handler = new Handler();
            this.handler.postDelayed(new LocalDeleteFavoriteTask(this, presetId), 100L);
        } catch (Exception ex5) {
        }
    }

    /**
     * Every call starts a new FetchThread. The thread reads listId and start when it runs, not
     * when it is created, so a change made before then is picked up.
     */
    private void startFetch() {
        new FetchThread().start();
    }

    /**
     * Starts ServiceStarter unless a pending job with id 3388200 is already scheduled, then
     * restarts the one-second status loop. Setting busy true lets updateStatusText hide the
     * loading overlay on its next tick.
     */
    private void scheduleJobCheck() {
        try {
            AppState.busy = true;
            // The string is the JobScheduler system-service name, and getAllPendingJobs lists this
            // app's scheduled jobs.
            JobScheduler scheduler = (JobScheduler) this.activity.getSystemService("jobscheduler");
            boolean jobFound = false;
            Iterator<JobInfo> iterator = scheduler.getAllPendingJobs().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == 3388200) {
                    jobFound = true;
                    break;
                }
            }
            if (!jobFound) {
                new ServiceStarter(this.activity);
            }
            // Old callbacks are removed before pollHandler is replaced, so at most one status loop
            // from this fragment stays queued.
            if (this.pollHandler != null) {
                this.pollHandler.removeCallbacksAndMessages(null);
            }
            this.pollHandler = new Handler();
            this.pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once AppState.playerStopped is set, the loop ends by stopping playback.
                    // Otherwise it refreshes the status and re-posts itself every second.
                    if (AppState.playerStopped) {
                        ListFragment.this.resetPlayer(true);
                        ListFragment.this.stopPlayback();
                    } else {
                        ListFragment.this.updateStatusText();
                        ListFragment.this.pollHandler.postDelayed(this, 1000L);
                    }
                }
            }, 1000L);
        } catch (Exception ex4) {
        }
    }

    /**
     * Opens the player. From a category list, except BPM launches, it first snapshots items and
     * cdMenu into AppState.
     */
    private void launchItem(String id, String name, String url, String category) {
        try {
            // The root is the part of listId before the first underscore; for example 71_3 gives
            // 71, and a listId without an underscore is used whole. A null listId throws here, and
            // the catch block swallows it, so nothing opens.
            String itemId = listId.contains("_") ? listId.split("_")[0] : listId;
            if (Arrays.asList(AppState.cachedSourceIds).contains(itemId) && !category.equals("BPM")) {
                AppState.cachedItems = items;
                AppState.savedInCdMenu = AppState.cdMenu;
            }
            this.activity.openPlayer(id, name, url, category);
        } catch (Exception ex6) {
        }
    }

    /**
     * Sends /back and routes the reply to handleListResult. resetPlayer(true) first cancels the
     * other chains and clears busy, and a null childId becomes an empty string.
     */
    private void waitForServer() {
        resetPlayer(true);
        if (childId == null) {
            childId = "";
        }
        this.handler = new Handler();
        // The pattern used by every server call here: wait until AppState.requestDone, send,
        // then re-check connected every 200 to 500 ms before reading AppState.responseText.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    // The /back request uses a 30-second timeout; the reply check starts 500 ms
                    // after sending and then repeats every 200 ms.
                    String httpUrl = "http://" + AppState.deviceIp + "/back";
                    new HttpFetcher(httpUrl, 30000);
                    ListFragment.this.handler = new Handler();
                    ListFragment.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                ListFragment.this.handleListResult();
                            } else {
                                ListFragment.this.handler.postDelayed(this, 200L);
                            }
                        }
                    }, 500L);
                } else {
                    ListFragment.this.handler.postDelayed(this, 500L);
                }
            }
        }, 200L);
    }

    /**
     * Sends /gochild with the static childId and a 60-second timeout, then sets ready and passes
     * the reply to handleStatusResult. It runs for the first load of a child screen, for the
     * single Retry, and after the hot-key steps.
     */
    private void requestChild() {
        try {
            AppState.busy = false;
            this.handler = new Handler();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String fullUrl = "http://" + AppState.deviceIp + "/gochild?id=" + ListFragment.childId;
                        new HttpFetcher(fullUrl, 60000);
                        ListFragment.this.handler = new Handler();
                        ListFragment.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    // ready is restored before the reply is parsed, so
                                    // handleStatusResult and loadChildList start with taps allowed
                                    // again.
                                    ready = true;
                                    ListFragment.this.handleStatusResult();
                                } else {
                                    ListFragment.this.handler.postDelayed(this, 200L);
                                }
                            }
                        }, 500L);
                    } else {
                        ListFragment.this.handler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        } catch (Exception ex) {
            // If the chain cannot be posted, ready is restored and nothing is requested.
            ready = true;
        }
    }

    /**
     * Opens child 100 as a new screen titled targetId, unless the last reply contains INVALID_CMD.
     * A null responseText throws in contains and ends in prepareNavigation and exitToLaunch.
     */
    final void openChild(final String targetId) {
        String status;
        try {
            status = AppState.responseText.contains("INVALID_CMD") ? "INVALID" : "";
        } catch (Exception ex) {
            ready = true;
            this.activity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(this.activity);
            return;
        }
        ready = true;
        // An empty status means the reply was accepted; only the INVALID marker diverts to
        // exitToLaunch.
        if (!status.equals("INVALID")) {
            Bundle bundle = new Bundle();
            bundle.putString("child", "100");
            bundle.putString("path", targetId);
            Fragment fragment = new ListFragment();
            fragment.setArguments(bundle);
            transaction.addToBackStack(null);
            transaction.replace(R.id.fl, fragment);
            transaction.commit();
            return;
        }
        this.activity.prepareNavigation();
        AllApplication.getInstance().exitToLaunch(this.activity);
    }

    /**
     * Shows the stop text on the player bar and, once requestDone is set, constructs
     * StopRequester. When requestDone is set again, it hides the bar and the overlay and marks
     * AppState.playing as N.
     */
    private void stopPlayback() {
        try {
            this.loadingLayout.setVisibility(View.VISIBLE);
            this.playText.setText(R.string.stop);
            this.handler = new Handler();
            // Both waits poll every 500 ms with no limit. While requestDone stays clear they keep
            // running until resetPlayer clears the stored handler.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        new StopRequester();
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    ready = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    AppState.playing = "N";
                                } else {
                                    handler.postDelayed(this, 500L);
                                }
                            }
                        }, 500L);
                    } else {
                        handler.postDelayed(this, 500L);
                    }
                }
            }, 500L);
        } catch (Exception ex) {
            this.loadingLayout.setVisibility(View.GONE);
            ready = true;
        }
    }

    /**
     * Rebuilds AppState.hotkeyList from the hot-key list reply. The array is recreated
     * empty first, so a parse failure leaves no presets. The finally block always continues with
     * requestChild.
     */
    private void parseHotKeys() {
        String xmlData = AppState.responseText;
        try {
            AppState.hotkeyList = new JSONArray();
            // data collects the fields of one item. It is added to hotkeyList at the end of the
            // item only if it has a name.
            JSONObject data = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlData));
            String currentTag = null;

            // currentTag is not cleared at END_TAG, so whitespace text between elements is skipped
            // rather than credited to the tag opened last.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !xpp.isWhitespace()) {
                    String content;
                    switch (currentTag) {
                        case "item_return":
                            // The count is capped at five slots. Example: item_return 8 gives
                            // hotkeyCount 5.
                            AppState.hotkeyCount = Integer.parseInt(xpp.getText());
                            if (AppState.hotkeyCount > 5) {
                                AppState.hotkeyCount = 5;
                            }
                            break;
                        case "id":
                            content = xpp.getText();
                            if (content == null) {
                                content = "";
                            }
                            // Fields that arrive once hotkeyList already holds five entries are
                            // ignored.
                            if (AppState.hotkeyList.length() < 5) {
                                data.put("id", content);
                            }
                            break;
                        case "name":
                            content = xpp.getText();
                            if (content == null) {
                                content = this.getString(R.string.empty);
                            }
                            if (AppState.hotkeyList.length() < 5) {
                                data.put("name", content);
                            }
                            break;
                        case "status":
                            content = xpp.getText();
                            if (content == null) {
                                content = "emptyfile";
                            }
                            if (AppState.hotkeyList.length() < 5) {
                                data.put("status", content);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("item")) {
                    // An item without a name is dropped, but data is still replaced. A nameless
                    // item therefore never passes its id or status on to the next item.
                    if (!data.isNull("name")) {
                        AppState.hotkeyList.put(data);
                    }
                    data = new JSONObject();
                }
            }
        } catch (Exception ex) {
        } finally {
            this.requestChild();
        }
    }

    /**
     * Appends rows for a further page on the UI thread. ListUpdateHandler then applies them
     * with the item count.
     */
    private void loadItems() {
        this.listHandler.post(() -> {
            Bundle results = new Bundle();

            try {
                String itemLabel;
                if (items.toString().equals("")) {
                    this.refreshLayout.setLoading(false);
                } else {
                    int count = items.length();
                    // count is the number of rows fetched across all pages, not the size of the
                    // new page. It is what updateList receives.
                    results.putInt("count", count);
                    // With no rows the lambda returns early, but finally still dispatches the
                    // bundle. updateList then sees count 0 and only resets the loading state.
                    if (items.length() == 0) {
                        this.refreshLayout.setLoading(false);
                        return;
                    }

                    // items holds every page so far; only the rows not shown yet are added.
                    for (int i = listData.size(); i < count; ++i) {
                        JSONObject jsonItem = items.getJSONObject(i);
                        String rowId = jsonItem.getString("id");
                        String rowName = jsonItem.getString("name");
                        // Labels as bindItems makes them: only preset rows of list 75 are numbered.
                        itemLabel = i < AppState.hotkeyCount && listId.equals("75") ? "(" + (i + 1) + ") " + rowName : rowName;
                        String status = "";
                        if (!jsonItem.isNull("status")) {
                            status = jsonItem.getString("status");
                        }

                        String radioId = null;
                        if (!jsonItem.isNull("rad_id")) {
                            radioId = jsonItem.getString("rad_id");
                        }

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("id", rowId);
                        map.put("name", rowName);
                        map.put("show", itemLabel);
                        map.put("status", status);
                        // actions packs the status and the absolute row index, for example
                        // file_260 for the 261st row. The row binder splits it to find the row
                        // again in listData.
                        map.put("actions", status + "_" + i);
                        map.put("rad_id", radioId);
                        listData.add(map);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The finally block restores ready and delivers the count with dispatchMessage.
                // dispatchMessage calls handleMessage directly, so updateList runs inside this
                // same posted block.
                ready = true;
                Message msg = new Message();
                msg.setData(results);
                this.listHandler.dispatchMessage(msg);
            }

        });
    }

    /**
     * Swaps in a new adapter over the grown listData and restores the first visible position, so
     * appending a page does not jump back to the top.
     */
    private void updateList(int count) {
        try {
            ready = true;
            // pendingLoad is set again after each page, which lets the next onRefresh or
            // up-navigation act once.
            pendingLoad = true;
            this.refreshLayout.setLoading(false);
            if (count > 0) {
                int scrollPosition = this.listView.getFirstVisiblePosition();
                ListAdapter current = this.listView.getAdapter();
                // ListView wraps its adapter in a HeaderViewListAdapter when headers or footers
                // are present. Unwrapping it lets the binder of the earlier adapter be found.
                if (current instanceof HeaderViewListAdapter) {
                    current = ((HeaderViewListAdapter) current).getWrappedAdapter();
                }
                // img, show and actions are bound; the row binder of the first page is reused.
                SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), listData, R.layout.list_item, new String[]{"img", "show", "actions"}, new int[]{R.id.img_icon, R.id.tv_item, R.id.iv_more});
                // This bitmap-only binder is the fallback used when the current adapter has no
                // binder of its own.
                adapter.setViewBinder((view, data, textRepresentation) -> {
                    if (view instanceof ImageView && data instanceof Bitmap) {
                        ImageView imageView = (ImageView) view;
                        imageView.setImageBitmap((Bitmap) data);
                        imageView.setVisibility(View.VISIBLE);
                        return true;
                    } else {
                        return false;
                    }
                });
                if (current instanceof SimpleAdapter && ((SimpleAdapter) current).getViewBinder() != null) {
                    adapter.setViewBinder(((SimpleAdapter) current).getViewBinder());
                }
                this.listView.setAdapter(adapter);
                // setSelection uses the position captured before the adapter changed. Rows are
                // only appended after it, so the same row stays at the top.
                this.listView.setSelection(scrollPosition);
            }
        } catch (Exception ex) {
        }
    }

    private void openSpotify() {
        // The ready guard blocks a second tap until finally sets ready again.
        if (ready) {
            ready = false;
            try {
                resetPlayer(true);
                // The launch targets the main activity of the package named in the ComponentName.
                // If starting it throws, for example because the app is not installed, the store
                // page for that package opens instead.
                Intent launchIntent = new Intent("android.intent.action.MAIN");
                launchIntent.setComponent(new ComponentName("com.spotify.music", "com.spotify.music.MainActivity"));
                startActivity(launchIntent);
            } catch (Exception ex10) {
                Intent storeIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.spotify.music"));
                startActivity(storeIntent);
            } finally {
                // finally always sets returnHome, so the next onStart sends this screen to
                // goToMain. It also restores ready and constructs ServiceStopper.
                AppState.returnHome = true;
                ready = true;
                new ServiceStopper(this.activity);
            }
        }
    }

    private void handleStationResult() {
        // Handles the reply to /setfav. status starts as the whole reply and is replaced by the
        // text of the last rt or reson element found.
        String status = AppState.responseText;

        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(status));
            String currentTag = null;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (event == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    // Text is taken only while the most recent start tag is rt or reson. For
                    // example, <r><rt>EXIST</rt></r> leaves status as EXIST.
                    if (currentTag.equals("rt") || currentTag.equals("reson")) {
                        String text = parser.getText();
                        if (text != null) {
                            status = text;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            this.loadingLayout.setVisibility(View.GONE);
            Toast.makeText(this.activity, R.string.add_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        this.loadingLayout.setVisibility(View.GONE);
        // The switch maps status to a toast: OK gives preset_add, EXIST gives preset_exist,
        // NO_SUCH_STATION gives no_station_data, and any other value, including a whole unparsed
        // reply, gives add_fail.
        switch (status) {
            case "OK":
                Toast.makeText(this.activity, R.string.preset_add, Toast.LENGTH_SHORT).show();
                break;
            case "EXIST":
                Toast.makeText(this.activity, R.string.preset_exist, Toast.LENGTH_SHORT).show();
                break;
            case "NO_SUCH_STATION":
                Toast.makeText(this.activity, R.string.no_station_data, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this.activity, R.string.add_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleRadioAddResult() {
        // Handles the reply to AddRadioStation. A reply containing OK is passed on as OK; any
        // other reply is passed on as it is, except that one containing INVALID_CMD becomes
        // INVALID.
        String status = "OK";
        String result = AppState.responseText;

        try {
            if (result.contains("INVALID_CMD")) {
                result = "INVALID";
            }

            // For example, a reply <rt>OK</rt> gives handleAddResult("OK"), while a reply FAIL
            // gives handleAddResult("FAIL") and the add_fail toast.
            if (!result.contains("OK")) {
                status = result;
            }
        } catch (Exception ex) {
            this.activity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(this.activity);
            return;
        }

        // INVALID ends in prepareNavigation and exitToLaunch, and so does a null reply, which
        // throws in contains.
        if (!status.equals("INVALID")) {
            this.handleAddResult(status);
            return;
        }

        this.activity.prepareNavigation();
        AllApplication.getInstance().exitToLaunch(this.activity);
    }

    private void handleListResult() {
        // Parses the /back reply. Every id other than 1 selects the List target, with the last
        // such id winning; with no such id the target stays Home.
        String response = AppState.responseText;
        String nextListId = "";
        String target;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();
            // cdMenu is reset to N before parsing, so it reads Y only when this reply has
            // in_cd_menu 1.
            AppState.cdMenu = "N";
            target = "Home";
            String currentTag = null;

            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    String content;
                    switch (currentTag) {
                        case "id":
                            content = parser.getText();
                            // An id of 1 leaves the target as Home. For example, a reply with ids
                            // 1 and 88 opens list 88.
                            if (!content.equals("1")) {
                                target = "List";
                                nextListId = content;
                            }
                            break;
                        case "SWUpdate":
                            AppState.swUpdate = parser.getText();
                            break;
                        case "in_cd_menu":
                            content = parser.getText();
                            if (content != null && content.equals("1")) {
                                AppState.cdMenu = "Y";
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            this.activity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(this.activity);
            return;
        }

        // A reply that is exactly INVALID is sent to exitToLaunch, like a parse failure, before
        // any navigation.
        if (response.equals("INVALID")) {
            this.activity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(this.activity);
            return;
        }

        try {
            if (target.equals("Home")) {
                // Going Home hands off to goToMain. When the current list is 171, AppState.playing
                // is first set to N.
                if (listId.equals("171")) {
                    AppState.playing = "N";
                }
                this.activity.goToMain();
                return;
            }
            // A List target opens a new screen with only a "list" argument. That screen skips
            // /gochild and fetches pages directly from onActivityCreated.
            Bundle bundle = new Bundle();
            bundle.putString("list", nextListId);
            Fragment fragment = new ListFragment();
            fragment.setArguments(bundle);
            transaction.addToBackStack(null);
            transaction.replace(R.id.fl, fragment);
            transaction.commit();
        } catch (Exception ignored) {
        }
    }

    private void loadChildList() {
        try {
            // This runs after a gochild reply. A null childId or child 1 goes to the main screen;
            // any other child goes on to fetch its list.
            if (childId != null && !childId.equals("1")) {
                // The options menu is invalidated when the reply set cdMenu to Y, except for child
                // 146.
                if (AppState.cdMenu.equals("Y") && !childId.equals("146")) {
                    this.activity.invalidateOptionsMenu();
                }
                if (Arrays.asList(AppState.homeIds).contains(childId)
                        && AppState.hotKey.equals("1")) {
                    this.showPresets();
                }
                // listId keeps the id from the gochild reply when the reply had one; only a reply
                // without an id falls back to childId.
                if (listId == null) {
                    listId = childId;
                }
                this.startFetch();
            } else {
                this.resetPlayer(false);
                this.activity.goToMain();
            }
        } catch (Exception ignored) {
        }
    }

    final void handleHotKeyResponse(String count) {
        // count must be a decimal string. It is parsed only when the reply contains OK, and a
        // non-numeric count throws into the empty catch block, so requestChild is then not called.
        String status = AppState.responseText;

        try {
            // With an OK reply, fewer than 5 hot keys and hotKey set to 1, it fetches /hotkeylist
            // and waits 1 s before polling. For example, count 5 skips the fetch and goes straight
            // to requestChild.
            if (status.contains("OK") && Integer.parseInt(count) < 5 && AppState.hotKey.equals("1")) {
                String url = "http://" + AppState.deviceIp + "/hotkeylist";
                new HttpFetcher(url, 30000);
                this.handler = new Handler();
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            // An "Error" reply skips parsing and goes straight to requestChild.
                            if (!AppState.responseText.equals("Error")) {
                                ListFragment.this.parseHotKeys();
                            } else {
                                ListFragment.this.requestChild();
                            }
                        } else {
                            ListFragment.this.handler.postDelayed(this, 500L);
                        }
                    }
                }, 1000L);
            } else {
                this.requestChild();
            }
        } catch (Exception ex) {
        }
    }

    private void handleStatusResult() {
        // Decides what happens after a gochild reply. result stays empty unless the reply is Retry
        // or contains INVALID_CMD.
        String result = "";
        try {
            String response = AppState.responseText;
            if (response.equals("Retry")) {
                result = "Retry";
            }
            // The reply is parsed whenever it is not Retry, and also for Retry once retried is
            // set. On a second Retry both a parse failure and the Retry case below end in
            // exitToLaunch.
            if (!response.equals("Retry") || retried) {
                if (response.contains("INVALID_CMD")) {
                    result = "INVALID";
                } else {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(response));
                    int eventType = parser.getEventType();
                    String currentTag = null;
                    // cdMenu is reset to N before parsing, so it reads Y only when this reply has
                    // in_cd_menu 1.
                    AppState.cdMenu = "N";
                    for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            currentTag = parser.getName();
                        } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                            String content;
                            switch (currentTag) {
                                case "id":
                                    content = parser.getText();
                                    if (content != null) {
                                        // The id from the reply replaces the static listId, so
                                        // loadChildList fetches that list rather than the child
                                        // id.
                                        listId = content;
                                    }
                                    break;
                                case "SWUpdate":
                                    AppState.swUpdate = parser.getText();
                                    break;
                                case "in_cd_menu":
                                    content = parser.getText();
                                    if (content != null && content.equals("1")) {
                                        AppState.cdMenu = "Y";
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            this.activity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(this.activity);
            return;
        }

        // Any result other than INVALID or Retry, including the usual empty one, continues to
        // loadChildList.
        switch (result) {
            case "INVALID":
                this.activity.prepareNavigation();
                AllApplication.getInstance().exitToLaunch(this.activity);
                break;
            case "Retry":
                // The first Retry sends /gochild once more; the second one gives up through
                // exitToLaunch.
                if (!retried) {
                    retried = true;
                    this.requestChild();
                } else {
                    this.activity.prepareNavigation();
                    AllApplication.getInstance().exitToLaunch(this.activity);
                }
                break;
            default:
                this.loadChildList();
                break;
        }
    }

    /**
     * Builds listData from items, using one of two row forms per item. An id without an underscore
     * gives a top-level row with an icon chosen by id and its name. An id with an underscore gives
     * a content row with a sleep icon, a label and a more button. The adapter, tap and long-press
     * listeners are set again on every pass, so the form of the last item decides which adapter
     * and long-press handler remain.
     */
    private void bindItems() {
        try {
            int count = items.length();

            for (int index = 0; index < count; index++) {
                JSONObject jsonItem = items.getJSONObject(index);
                String id = jsonItem.getString("id");
                String name = jsonItem.getString("name");
                String status = "";

                if (!jsonItem.isNull("status")) {
                    status = jsonItem.getString("status");
                }

                // sleep_id chooses the icon of a content row; top-level rows do not use it.
                String sleepTimeId = null;
                if (!jsonItem.isNull("sleep_id")) {
                    sleepTimeId = jsonItem.getString("sleep_id");
                }

                Bitmap bmp;
                SimpleAdapter adapter;
                // For top-level rows the icon is chosen by the whole id, and unlisted ids get no
                // image.
                if (!id.contains("_")) {
                    switch (id) {
                        case "75":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_fav);
                            break;
                        case "71":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_music);
                            break;
                        case "87":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_lr);
                            break;
                        case "153":
                        case "154":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_sleep);
                            break;
                        case "59":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_history);
                            break;
                        // Entry 100 has an icon only while hideService is N; otherwise its row
                        // shows no image.
                        case "100":
                            if (AppState.hideService.equals("N")) {
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_service);
                            } else {
                                bmp = null;
                            }
                            break;
                        case "4":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_service);
                            break;
                        case "122":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_usb);
                            break;
                        case "146":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_cd);
                            break;
                        case "8":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_upnp);
                            break;
                        case "159":
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_cloud);
                            break;
                        default:
                            bmp = null;
                    }

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("img", bmp);
                    map.put("id", id);
                    map.put("name", name);
                    listData.add(map);
                    // Top-level rows bind only img and name. The more button iv_more is not bound
                    // for them, and the label comes from name rather than show.
                    adapter = new SimpleAdapter(this.getActivity(), listData, R.layout.list_item, new String[]{"img", "name"}, new int[]{R.id.img_icon, R.id.tv_item});
                    adapter.setViewBinder((view, data, textRepresentation) -> {
                        if (view instanceof ImageView && data instanceof Bitmap) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageBitmap((Bitmap) data);
                            imageView.setVisibility(View.VISIBLE);
                            return true;
                        } else {
                            return false;
                        }
                    });
                } else {
                    // For content rows, sleep_id values 1 to 8 each pick a drawable, and any other
                    // value or a missing sleep_id gives no image.
                    if (sleepTimeId != null) {
                        switch (sleepTimeId) {
                            case "1":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_birds);
                                break;
                            case "2":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_piano);
                                break;
                            case "3":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_rain);
                                break;
                            case "4":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_spa);
                                break;
                            case "5":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_space);
                                break;
                            case "6":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_wave);
                                break;
                            case "7":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_white_noise);
                                break;
                            case "8":
                                bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_lullaby);
                                break;
                            default:
                                bmp = null;
                        }
                    } else {
                        bmp = null;
                    }

                    // show is the visible label, while name stays the plain item name used in
                    // dialogs and playback.
                    String show = name;
                    // Only the first hotkeyCount rows of list 75 get a 1-based number. Example:
                    // index 0 shows as "(1) Jazz".
                    if (index < AppState.hotkeyCount && listId.equals("75")) {
                        show = "(" + (index + 1) + ") " + name;
                    }

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("img", bmp);
                    map.put("id", id);
                    map.put("name", name);
                    map.put("show", show);
                    map.put("status", status);
                    map.put("actions", status + "_" + index);
                    listData.add(map);
                    // listRoot is captured when the row is bound, so later changes to the static
                    // listId do not reach these binders. For example, listId 75_1 gives 75.
                    final String listRoot = listId.split("_")[0];
                    adapter = new SimpleAdapter(this.getActivity(), listData, R.layout.list_item, new String[]{"img", "show", "actions"}, new int[]{R.id.img_icon, R.id.tv_item, R.id.iv_more});
                    // The "actions" column carries "<status>_<position>" and drives the more-button
                    adapter.setViewBinder((view, data, textRepresentation) -> {
                        // The ImageView columns are img and actions. A Bitmap value is the row
                        // icon, a String value is the actions text, and anything else returns
                        // false and is left to SimpleAdapter.
                        if (view instanceof ImageView) {
                            if (data instanceof Bitmap) {
                                ImageView imageView = (ImageView) view;
                                imageView.setImageBitmap((Bitmap) data);
                                imageView.setVisibility(View.VISIBLE);
                                return true;
                            }

                            if (data instanceof String) {
                                ImageView imageView = (ImageView) view;
                                // textRepresentation is the actions text; for example file_12
                                // splits into the status file and position 12.
                                String[] actionData = textRepresentation.split("_");
                                String itemStatus = actionData[0];
                                // position indexes this fragment's own listData, so the dialog
                                // uses the id and name of that row.
                                int position = Integer.parseInt(actionData[1]);
                                String itemId = String.valueOf(listData.get(position).get("id"));
                                String itemName = String.valueOf(listData.get(position).get("name"));
                                View.OnClickListener clickListener;
                                // In list 75, a content row gets a more button that opens a
                                // remove-only dialog. In other lists the button is shown, but no
                                // listener is set here.
                                if (itemStatus.equals("content")) {
                                    if (!listRoot.equals("75")) {
                                        imageView.setVisibility(View.VISIBLE);
                                        return true;
                                    }
                                    // The dialog is built when the button is tapped, not when the
                                    // row is bound, so each tap shows a fresh removeDialog.
                                    imageView.setImageResource(R.drawable.btn_action);
                                    imageView.setVisibility(View.VISIBLE);
                                    clickListener = (view2) -> {
                                        this.actionsView = View.inflate(this.getActivity(), R.layout.actions, null);
                                        this.actionTitle = this.actionsView.findViewById(R.id.tv_act_title);
                                        this.action1Text = this.actionsView.findViewById(R.id.tv_act1);
                                        this.closeIcon = this.actionsView.findViewById(R.id.iv_close);
                                        this.actionTitle.setText(itemName);
                                        this.action1Text.setVisibility(View.VISIBLE);
                                        Dialog removeDialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        this.closeIcon.setOnClickListener((view3) -> removeDialog.dismiss());
                                        this.action1Text.setText(R.string.preset_remove);
                                        this.action1Text.setOnClickListener((view3) -> {
                                            try {
                                                this.loadingLayout.setVisibility(View.VISIBLE);
                                                // For example, a row id 75_3 sends 3 to
                                                // removePreset. The dialog closes in finally, even
                                                // if the split throws.
                                                this.removePreset(itemId.split("_")[1]);
                                            } catch (Exception ignored) {
                                            } finally {
                                                removeDialog.dismiss();
                                            }
                                        });
                                        removeDialog.requestWindowFeature(1);
                                        removeDialog.setContentView(this.actionsView);
                                        removeDialog.setCancelable(false);
                                        removeDialog.show();
                                    };
                                } else if (itemStatus.equals("emptyfile")) {
                                    // Rows with status emptyfile hide the more button entirely.
                                    imageView.setVisibility(View.GONE);
                                    return true;
                                } else {
                                    // For other statuses, root 75 offers Play and Remove. Roots 7,
                                    // 8, 122, 146, 154 and 171 hide the button. Every other root
                                    // offers Play and Add to presets.
                                    switch (listRoot) {
                                        case "75":
                                            imageView.setImageResource(R.drawable.btn_action);
                                            imageView.setVisibility(View.VISIBLE);
                                            clickListener = (view2) -> {
                                                try {
                                                    this.actionsView = View.inflate(this.getActivity(), R.layout.actions, null);
                                                    this.actionTitle = this.actionsView.findViewById(R.id.tv_act_title);
                                                    this.action1Text = this.actionsView.findViewById(R.id.tv_act1);
                                                    this.action2Text = this.actionsView.findViewById(R.id.tv_act2);
                                                    this.closeIcon = this.actionsView.findViewById(R.id.iv_close);
                                                    this.actionTitle.setText(itemName);
                                                    this.action2Text.setVisibility(View.VISIBLE);
                                                    this.dialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                    this.closeIcon.setOnClickListener((view3) -> this.dialog.dismiss());
                                                    this.action1Text.setText(R.string.play);
                                                    this.action1Text.setOnClickListener((view3) -> {
                                                        try {
                                                            this.resetPlayer(false);
                                                            // Play in the preset list cancels pending work
                                                            // first, then plays with the current path as the
                                                            // category.
                                                            this.playItem(itemId, itemName, "", path);
                                                        } catch (Exception ignored) {
                                                        } finally {
                                                            this.dialog.dismiss();
                                                        }
                                                    });
                                                    this.action2Text.setText(R.string.preset_remove);
                                                    this.action2Text.setOnClickListener((view3) -> {
                                                        try {
                                                            this.loadingLayout.setVisibility(View.VISIBLE);
                                                            this.removePreset(itemId.split("_")[1]);
                                                        } catch (Exception ignored) {
                                                        } finally {
                                                            this.dialog.dismiss();
                                                        }
                                                    });
                                                    this.dialog.requestWindowFeature(1);
                                                    this.dialog.setContentView(this.actionsView);
                                                    this.dialog.setCancelable(false);
                                                    this.dialog.show();
                                                } catch (Exception ignored) {
                                                }
                                            };
                                            break;
                                        case "7":
                                        case "8":
                                        case "122":
                                        case "146":
                                        case "154":
                                        case "171":
                                            imageView.setVisibility(View.GONE);
                                            return true;
                                        default:
                                            imageView.setImageResource(R.drawable.btn_action);
                                            imageView.setVisibility(View.VISIBLE);
                                            clickListener = (view2) -> {
                                                // This branch reads the id and name from listData
                                                // when tapped rather than using values captured at
                                                // bind time.
                                                String clickedId = String.valueOf(listData.get(position).get("id"));
                                                String clickedName = String.valueOf(listData.get(position).get("name"));
                                                this.actionsView = View.inflate(this.getActivity(), R.layout.actions, null);
                                                this.actionTitle = this.actionsView.findViewById(R.id.tv_act_title);
                                                this.action1Text = this.actionsView.findViewById(R.id.tv_act1);
                                                this.action2Text = this.actionsView.findViewById(R.id.tv_act2);
                                                this.closeIcon = this.actionsView.findViewById(R.id.iv_close);
                                                this.actionTitle.setText(clickedName);
                                                this.action2Text.setVisibility(View.VISIBLE);
                                                this.dialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                this.closeIcon.setOnClickListener((view3) -> this.dialog.dismiss());
                                                this.action1Text.setText(R.string.play);
                                                this.action1Text.setOnClickListener((view3) -> {
                                                    try {
                                                        this.playItem(clickedId, clickedName, "", path);
                                                    } catch (Exception ignored) {
                                                    } finally {
                                                        this.dialog.dismiss();
                                                    }
                                                });
                                                this.action2Text.setText(R.string.preset_add);
                                                // addPreset dismisses this dialog itself in its
                                                // finally block, so the Add action needs no dismiss
                                                // here.
                                                this.action2Text.setOnClickListener((view3) -> this.addPreset(clickedId));
                                                this.dialog.requestWindowFeature(1);
                                                this.dialog.setContentView(this.actionsView);
                                                this.dialog.setCancelable(false);
                                                this.dialog.show();
                                            };
                                            break;
                                    }
                                }
                                // The listener is set again on every bind, replacing any earlier
                                // listener on that ImageView.
                                imageView.setOnClickListener(clickListener);
                                return true;
                            }
                        }
                        return false;
                    });
                }

                this.listView.setAdapter(adapter);
                // Row tap: item 100 opens the search prompt, and item 14 opens the add-station
                // dialog. A file row plays. Other rows that are not emptyfile open a child screen,
                // except content rows in list 75, which show the no_support alert.
                this.listView.setOnItemClickListener((parent, view, position, rowId) -> {
                    try {
                        String itemId = String.valueOf(listData.get(position).get("id"));
                        String itemName = String.valueOf(listData.get(position).get("name"));
                        String itemStatus = String.valueOf(listData.get(position).get("status"));

                        // search("") takes the empty-query path, which focuses the search box and
                        // shows the keyboard and a hint.
                        if (itemId.equals("100")) {
                            this.search("");
                        } else if (itemId.equals("14")) {
                            // ready prevents two add dialogs from opening at once. Closing the
                            // dialog, or an exception in save, sets it back.
                            if (ready) {
                                ready = false;
                                View addView = View.inflate(this.getActivity(), R.layout.add_new, null);
                                TextView title = addView.findViewById(R.id.tv_title);
                                TextView clear = addView.findViewById(R.id.tv_reset);
                                TextView save = addView.findViewById(R.id.tv_ok);
                                ImageView close = addView.findViewById(R.id.iv_close);
                                EditText input1 = addView.findViewById(R.id.edit_radio);
                                EditText input2 = addView.findViewById(R.id.edit_url);
                                title.setText(itemName);
                                Dialog addDialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                close.setOnClickListener((view2) -> {
                                    try {
                                        ready = true;
                                        if (this.inputMethodManager != null) {
                                            this.inputMethodManager.hideSoftInputFromWindow(input1.getWindowToken(), 0);
                                        }
                                    } catch (Exception ignored) {
                                    } finally {
                                        addDialog.dismiss();
                                    }
                                });
                                addDialog.requestWindowFeature(1);
                                addDialog.setContentView(addView);
                                save.setText(R.string.save);
                                save.setOnClickListener((view2) -> {
                                    try {
                                        String val1 = input1.getText().toString();
                                        String val2 = input2.getText().toString();
                                        String required = this.getResources().getString(R.string.pls_enter_column);
                                        // required has its * replaced by the label of the missing
                                        // field, so the toast names either the station field or
                                        // the URL field.
                                        if (input1.length() == 0) {
                                            errorMessage = required.replace("*", this.getResources().getString(R.string.station));
                                            input1.requestFocus();
                                            Toast.makeText(this.activity, errorMessage, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        if (input2.length() == 0) {
                                            errorMessage = required.replace("*", this.getResources().getString(R.string.url));
                                            input2.requestFocus();
                                            Toast.makeText(this.activity, errorMessage, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        if (input2.length() > 10 && (val2.contains("http://") || val2.contains("https://") || val2.contains("mms://") || val2.contains("rtsp://"))) {
                                            if (this.inputMethodManager != null) {
                                                this.inputMethodManager.hideSoftInputFromWindow(input1.getWindowToken(), 0);
                                            }

                                            addDialog.dismiss();
                                            this.loadingLayout.setVisibility(View.VISIBLE);
                                            this.statusText.setText(AppState.loadingText);
                                            // addRadio gets the raw name and URL; it URL-encodes
                                            // only the name.
                                            this.addRadio(val1, val2);
                                            return;
                                        }

                                        errorMessage = this.getResources().getString(R.string.incorrect_url) + "\n(http://, https://, mms://, rtsp://)";
                                        Toast.makeText(this.activity, errorMessage, Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex6) {
                                        ready = true;
                                        addDialog.dismiss();
                                    }
                                });
                                clear.setOnClickListener((view2) -> {
                                    input1.setText((CharSequence) null);
                                    input2.setText((CharSequence) null);
                                });
                                addDialog.setCancelable(false);
                                addDialog.show();
                                input1.requestFocus();
                                this.inputMethodManager.toggleSoftInput(2, 0);
                            }
                        } else {
                            // The keyboard is hidden before playing or navigating, so it does not
                            // stay over the next screen.
                            if (this.inputMethodManager != null) {
                                this.inputMethodManager.hideSoftInputFromWindow(this.searchBox.getWindowToken(), 0);
                            }

                            if (itemStatus.equals("file")) {
                                this.playItem(itemId, itemName, "", path);
                            } else if (!itemStatus.equals("emptyfile")) {
                                // A content row in list 75 does not open as a child; it shows the
                                // no_support alert instead.
                                if (listId.equals("75") && itemStatus.equals("content")) {
                                    View alertView = View.inflate(this.getActivity(), R.layout.alert, null);
                                    TextView alertTitle = alertView.findViewById(R.id.tv_alert_title);
                                    TextView alertMsg = alertView.findViewById(R.id.tv_alert_msg);
                                    TextView alertBtn = alertView.findViewById(R.id.tv_ok);
                                    ImageView alertClose = alertView.findViewById(R.id.iv_close);
                                    alertTitle.setText(itemName);
                                    alertMsg.setText(R.string.no_support);
                                    Dialog alertDialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                    alertClose.setOnClickListener((view2) -> alertDialog.dismiss());
                                    alertBtn.setText(R.string.ok);
                                    alertBtn.setOnClickListener((view2) -> alertDialog.dismiss());
                                    alertDialog.requestWindowFeature(1);
                                    alertDialog.setContentView(alertView);
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                } else {
                                    this.resetPlayer(false);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("child", itemId);
                                    bundle.putString("path", itemName);
                                    // A fresh transaction from the child fragment manager is
                                    // stored in the static field, so later navigation helpers
                                    // commit through it as well.
                                    transaction = this.getChildFragmentManager().beginTransaction();
                                    Fragment listFragment = new ListFragment();
                                    listFragment.setArguments(bundle);
                                    transaction.addToBackStack(null);
                                    transaction.replace(R.id.fl, listFragment);
                                    transaction.commit();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ready = true;
                    }
                });
                // The long-press menu depends on the status of the item being bound and on the
                // root of listId; for example, listId 75_2 gives root 75. Because this runs for
                // every item, the last item decides the result.
                if (!status.equals("emptyfile")) {
                    String root = listId.split("_")[0];
                    switch (root) {
                        case "75":
                            childId = "75";
                            // In the preset list, a long press on a content row offers only
                            // Remove, and any other row offers Play and Remove. Remove sends the
                            // part of the id after the underscore.
                            this.listView.setOnItemLongClickListener((parent, view, position, rowId) -> {
                                String itemId = String.valueOf(listData.get(position).get("id"));
                                String itemName = String.valueOf(listData.get(position).get("name"));
                                TextView clickTarget;
                                View.OnClickListener removeListener;
                                // clickTarget and removeListener are chosen per branch and wired
                                // once below, so Remove sits on the first action for content rows
                                // and on the second otherwise.
                                if (String.valueOf(listData.get(position).get("status")).equals("content")) {
                                    this.actionsView = View.inflate(this.getActivity(), R.layout.actions, null);
                                    this.actionTitle = this.actionsView.findViewById(R.id.tv_act_title);
                                    this.action1Text = this.actionsView.findViewById(R.id.tv_act1);
                                    this.closeIcon = this.actionsView.findViewById(R.id.iv_close);
                                    this.actionTitle.setText(itemName);
                                    this.dialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                    this.closeIcon.setOnClickListener((view2) -> this.dialog.dismiss());
                                    this.action1Text.setText(R.string.preset_remove);
                                    clickTarget = this.action1Text;
                                    removeListener = (view2) -> {
                                        try {
                                            this.loadingLayout.setVisibility(View.VISIBLE);
                                            this.removePreset(itemId.split("_")[1]);
                                        } catch (Exception ignored) {
                                        } finally {
                                            this.dialog.dismiss();
                                        }
                                    };
                                } else {
                                    this.actionsView = View.inflate(this.getActivity(), R.layout.actions, null);
                                    this.actionTitle = this.actionsView.findViewById(R.id.tv_act_title);
                                    this.action1Text = this.actionsView.findViewById(R.id.tv_act1);
                                    this.action2Text = this.actionsView.findViewById(R.id.tv_act2);
                                    this.closeIcon = this.actionsView.findViewById(R.id.iv_close);
                                    this.actionTitle.setText(itemName);
                                    this.action2Text.setVisibility(View.VISIBLE);
                                    this.dialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                    this.closeIcon.setOnClickListener((view2) -> this.dialog.dismiss());
                                    this.action1Text.setText(R.string.play);
                                    this.action1Text.setOnClickListener((view2) -> {
                                        try {
                                            this.playItem(itemId, itemName, "", path);
                                        } catch (Exception ignored) {
                                        } finally {
                                            this.dialog.dismiss();
                                        }
                                    });
                                    this.action2Text.setText(R.string.preset_remove);
                                    clickTarget = this.action2Text;
                                    removeListener = (view2) -> {
                                        try {
                                            this.loadingLayout.setVisibility(View.VISIBLE);
                                            this.removePreset(itemId.split("_")[1]);
                                        } catch (Exception ignored) {
                                        } finally {
                                            this.dialog.dismiss();
                                        }
                                    };
                                }
                                clickTarget.setOnClickListener(removeListener);
                                this.dialog.requestWindowFeature(1);
                                this.dialog.setContentView(this.actionsView);
                                this.dialog.setCancelable(false);
                                this.dialog.show();
                                return true;
                            });
                            break;
                        case "7":
                        case "8":
                        case "122":
                        case "146":
                        case "154":
                        case "171":
                            break;
                        default:
                            // Other roots get a long-press menu only when the last bound item is a
                            // file. The menu offers Play and Add to presets.
                            if (status.equals("file")) {
                                this.listView.setOnItemLongClickListener((parent, view, position, rowId) -> {
                                    String itemId = String.valueOf(listData.get(position).get("id"));
                                    String itemName = String.valueOf(listData.get(position).get("name"));
                                    // Long presses on emptyfile rows are consumed without showing
                                    // anything.
                                    if (!String.valueOf(listData.get(position).get("status")).equals("emptyfile")) {
                                        this.actionsView = View.inflate(this.getActivity(), R.layout.actions, null);
                                        this.actionTitle = this.actionsView.findViewById(R.id.tv_act_title);
                                        this.action1Text = this.actionsView.findViewById(R.id.tv_act1);
                                        this.action2Text = this.actionsView.findViewById(R.id.tv_act2);
                                        this.closeIcon = this.actionsView.findViewById(R.id.iv_close);
                                        this.actionTitle.setText(itemName);
                                        this.action2Text.setVisibility(View.VISIBLE);
                                        this.dialog = new Dialog(this.activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        this.closeIcon.setOnClickListener((view2) -> this.dialog.dismiss());
                                        this.action1Text.setText(R.string.play);
                                        this.action1Text.setOnClickListener((view2) -> {
                                            try {
                                                this.playItem(itemId, itemName, "", path);
                                            } catch (Exception ignored) {
                                            } finally {
                                                this.dialog.dismiss();
                                            }
                                        });
                                        this.action2Text.setText(R.string.preset_add);
                                        this.action2Text.setOnClickListener((view2) -> this.addPreset(itemId));
                                        this.dialog.requestWindowFeature(1);
                                        this.dialog.setContentView(this.actionsView);
                                        this.dialog.setCancelable(false);
                                        this.dialog.show();
                                    }
                                    return true;
                                });
                            }
                            break;
                    }
                }
            }

            this.listView.setVisibility(View.VISIBLE);
            // Pull-to-refresh only stops the spinner; it does not reload the list.
            this.refreshLayout.setOnRefreshListener(() -> this.refreshLayout.setRefreshing(false));
            this.refreshLayout.setOnLoadListener(() -> {
                // Load-more asks for the next page of 250. For example, with start 1 and total
                // 600, pages start at 1, 251 and 501, and a fourth request at 751 is refused
                // because 751 is not below 600.
                int nextStart = start + 250;
                if (nextStart < total && ready) {
                    start = nextStart;
                    startFetch();
                } else {
                    this.refreshLayout.setLoading(false);
                }
            });
        } catch (Exception ex) {
        } finally {
            // ready is restored even if binding fails partway, so taps are not left blocked.
            ready = true;
        }
    }

    /**
     * Reads vol and mute from the reply into AppState. A non-numeric value throws and
     * leaves the rest unread.
     */
    private void syncVolume() {
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            String currentTag = null;
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (event == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                    String content;
                    switch (currentTag) {
                        case "vol":
                            content = parser.getText();
                            if (content != null) {
                                AppState.volumeLevel = Integer.parseInt(content);
                            }
                            break;
                        case "mute":
                            content = parser.getText();
                            if (content != null) {
                                AppState.muteState = Integer.parseInt(content);
                            }
                            break;
                        default:
                            break;
                    }
                }

                event = parser.next();
            }

            // When multiRoomIps is not empty, the same setvol command in commandUrl is also handed
            // to DeviceCommand.
            if (AppState.multiRoomIps.size() > 0) {
                new DeviceCommand("vol", commandUrl);
            }
        } catch (Exception ex) {
        } finally {
            // finally restarts the status loop whether or not parsing worked, because the
            // resetPlayer(true) in sendVolume had cancelled it.
            ready = true;
            this.scheduleJobCheck();
        }
    }

    private void togglePlayback(String action) {
        try {
            // Clearing busy keeps the loading overlay up on each tick until the restarted status
            // loop sets busy again through scheduleJobCheck.
            AppState.busy = false;
            this.loadingLayout.setVisibility(View.VISIBLE);
            this.playText.setText(R.string.pls_wait);
            if (action.equals("pause")) {
                this.pauseButton.setVisibility(View.GONE);
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
                this.playButton.setVisibility(View.GONE);
            }

            // The same PlayPause command is sent for both play and pause; action only decides
            // which button shows straight away. With multiPlayEnabled set and rooms in
            // multiRoomIps, DeviceCommand receives it too.
            if (AppState.multiPlayEnabled && AppState.multiRoomIps.size() > 0) {
                new DeviceCommand("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
            }

            this.handler = new Handler();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String requestUrl = "http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause";
                        new HttpFetcher(requestUrl, 30000);
                        ListFragment.this.handler = new Handler();
                        ListFragment.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    // After the reply, ready is restored and scheduleJobCheck
                                    // restarts the status loop and sets busy.
                                    ready = true;
                                    ListFragment.this.scheduleJobCheck();
                                } else {
                                    ListFragment.this.handler.postDelayed(this, 500L);
                                }
                            }
                        }, 1000L);
                    } else {
                        ListFragment.this.handler.postDelayed(this, 500L);
                    }
                }
            }, 500L);
        } catch (Exception ex6) {
            this.loadingLayout.setVisibility(View.GONE);
            ready = true;
        }
    }

    private void sendVolume() {
        try {
            // Without a commandUrl or a deviceIp, nothing is sent and only ready is restored.
            if (commandUrl != null && AppState.deviceIp != null) {
                this.resetPlayer(true);
                this.handler = new Handler();
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            String requestUrl = ListFragment.commandUrl.replace("DDD", AppState.deviceIp);
                            new HttpFetcher(requestUrl, 5000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // This also waits for a non-empty reply, so an empty body
                                    // keeps the poll running every 500 ms.
                                    if (AppState.requestDone && !AppState.responseText.equals("")) {
                                        ready = true;
                                        syncVolume();
                                    } else {
                                        handler.postDelayed(this, 500L);
                                    }
                                }
                            }, 500L);
                        } else {
                            handler.postDelayed(this, 500L);
                        }
                    }
                }, 500L);
            } else {
                ready = true;
            }
        } catch (Exception ex) {
            ready = true;
        }
    }

    private void handleNotice(String notice) {
        try {
            ready = true;
            // An empty notice stops playback, and so does any parse failure.
            if (!notice.equals("")) {
                JSONObject noticeObj = new JSONObject(notice);
                // The id field holds a JSON array as a string, and element 2 is the notice type.
                // For example, {"id":"[\"a\",\"b\",\"notice\"]"} gives the type notice.
                String payload = noticeObj.getString("id");
                JSONArray idArray = new JSONArray(payload);
                String noticeType = idArray.get(2).toString();
                // Only the notice type combined with the musicService value named in this check
                // opens openMusic with the BPM category; other notices leave playback running.
                if (noticeType.equals("notice") && AppState.musicService.equals("amazon")) {
                    this.resetPlayer(false);
                    this.activity.openMusic(AppState.musicService, 1, AppState.playingName, AppState.playingFile, "BPM");
                }
            } else {
                this.stopPlayback();
            }
        } catch (Exception ex) {
            this.stopPlayback();
        }
    }

    private void openCloudMusic(String musicJson) {
        // This opens when a page fetch returned compressed JSON. The JSON, the current path and
        // home set to true go to AirableListFragment.
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("json", musicJson);
        bundle.putBoolean("home", true);
        Fragment fragment = new AirableListFragment();
        fragment.setArguments(bundle);
        transaction.replace(R.id.fl, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void handleResult(String result) {
        try {
            // listData is replaced with a new list, so a reload starts its rows afresh. Binders of
            // a screen underneath keep the list they captured.
            listData = new ArrayList<>();
            this.presetsLayout.setVisibility(View.GONE);
            this.loadingLayout.setVisibility(View.GONE);
            ready = true;
            // For example, a label Total and 42 rows give the subtitle Total : 42.
            String totalText = totalLabel + " : " + total;
            if (actionBar != null) {
                actionBar.setSubtitle(totalText);
            }

            int count = items.length();
            if (result.equals("OK") && count > 0) {
                if (AppState.hotKey.equals("1")) {
                    boolean showPresets;
                    // childId decides when it is set; a screen opened by list id checks listId
                    // against homeIds instead.
                    if (childId != null) {
                        showPresets = Arrays.asList(AppState.homeIds).contains(childId);
                    } else {
                        showPresets = Arrays.asList(AppState.homeIds).contains(listId);
                    }

                    if (showPresets) {
                        this.showPresets();
                    }
                }

                // The player bar and the music bar are hidden first and shown again only when
                // their AppState flags are Y.
                this.playerLayout.setVisibility(View.GONE);
                if (AppState.playing.equals("Y") && AppState.cloudEnabled.equals("Y")) {
                    this.showControls();
                }

                this.spotifyLayout.setVisibility(View.GONE);
                if (AppState.spotifyFlag.equals("Y")) {
                    this.showSpotify();
                }

                this.bindItems();
            } else {
                this.emptyText.setVisibility(View.VISIBLE);
                this.listView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            this.emptyText.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs every second from the poll loop. It syncs the loading overlay, volume, mute, play/pause
     * buttons and status text with AppState.
     */
    private void updateStatusText() {
        boolean isBusy;
        // The overlay is hidden only while busy is set and no track change is in progress (playerBusy).
        if (AppState.playerBusy || !AppState.busy) {
            isBusy = false;
        } else {
            isBusy = true;
        }
        if (isBusy) {
            this.loadingLayout.setVisibility(View.GONE);
        } else {
            this.loadingLayout.setVisibility(View.VISIBLE);
        }
        // A non-empty pendingNotice cancels queued work through resetPlayer before handleNotice
        // processes it.
        if (!AppState.pendingNotice.equals("")) {
            resetPlayer(false);
            handleNotice(AppState.pendingNotice);
        }
        ready = true;
        this.volumeBar.setProgress(AppState.volumeLevel);
        if (AppState.muteState == 1) {
            this.volumeButton.setVisibility(View.GONE);
            this.muteButton.setVisibility(View.VISIBLE);
        } else {
            this.volumeButton.setVisibility(View.VISIBLE);
            this.muteButton.setVisibility(View.GONE);
        }
        // The part of playingId before the underscore must be in supportedModels, and
        // versionNumber must meet the threshold, for play and pause to follow powerStatus 9. For
        // example, playingId 71_3 checks 71.
        String rawModel = AppState.playingId.split("_")[0];
        if (AppState.versionNumber >= 20191224 && Arrays.asList(AppState.supportedModels).contains(rawModel)) {
            if (AppState.powerStatus.equals("9")) {
                this.playButton.setVisibility(View.VISIBLE);
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.GONE);
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
        String power = AppState.powerStatus;
        TextView messageTarget;
        int selectedMessage;
        // powerStatus 1 or 3 shows connecting, and 99 shows pls_wait. The text goes on the music
        // bar when spotifyFlag is Y and on the player text otherwise. Any other value shows
        // playingName instead.
        switch (power) {
            case "1":
            case "3":
                messageTarget = AppState.spotifyFlag.equals("Y") ? this.spotifyText : this.playText;
                selectedMessage = R.string.connecting;
                break;
            case "99":
                messageTarget = AppState.spotifyFlag.equals("Y") ? this.spotifyText : this.playText;
                selectedMessage = R.string.pls_wait;
                break;
            default:
                if (!AppState.playingName.equals("")) {
                    // Text is written only when it differs from what is shown, so the view is not
                    // reset every second. With spotifyFlag Y and the music bar already showing the
                    // name, playText is checked next.
                    TextView targetView = AppState.spotifyFlag.equals("Y") && !this.spotifyText.getText().equals(AppState.playingName) ? this.spotifyText : (this.playText.getText().equals(AppState.playingName) ? null : this.playText);
                    if (targetView != null) {
                        targetView.setText(AppState.playingName);
                    }
                }
                return;
        }
        messageTarget.setText(selectedMessage);
    }

    private void addPreset(String presetId) {
        try {
            this.loadingLayout.setVisibility(View.VISIBLE);
            this.statusText.setText(AppState.loadingText);
            this.handler = new Handler();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // presetId has the form list_item. For example, 71_5 sends
                        // setfav?id=71&item=5&favpos=0, and the reply goes to handleStationResult.
                        String[] parts = presetId.split("_");
                        String fav = parts[0];
                        String id = parts[1];
                        String url = "http://" + AppState.deviceIp + "/setfav?id=" + fav + "&item=" + id + "&favpos=0";
                        new HttpFetcher(url, 30000);
                        ListFragment.this.handler = new Handler();
                        ListFragment.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    ListFragment.this.handleStationResult();
                                } else {
                                    ListFragment.this.handler.postDelayed(this, 1000L);
                                }
                            }
                        }, 1000L);
                    } else {
                        ListFragment.this.handler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        } catch (Exception ex2) {
        } finally {
            // finally dismisses the shared dialog as soon as the chain is posted, before the
            // request is sent.
            this.dialog.dismiss();
        }
    }

    private void addRadio(String name, String url) {
        try {
            this.handler = new Handler();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        try {
                            // The name is URL-encoded as UTF-8, and each %25 is then doubled. For
                            // example, a name 5% encodes to 5%25 and is sent as 5%25%25, while the
                            // url is appended unencoded.
                            String encodedName = URLEncoder.encode(name, "UTF-8").replace("%25", "%25%25");
                            String fullUrl = "http://" + AppState.deviceIp + "/AddRadioStation?name=" + encodedName + "&url=" + url;
                            new HttpFetcher(fullUrl, 30000);
                            ListFragment.this.handler = new Handler();
                            ListFragment.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        ListFragment.this.handleRadioAddResult();
                                    } else {
                                        ListFragment.this.handler.postDelayed(this, 1000L);
                                    }
                                }
                            }, 1000L);
                        } catch (Exception ex3) {
                        }
                    } else {
                        ListFragment.this.handler.postDelayed(this, 500L);
                    }
                }
            }, 100L);
        } catch (Exception ex4) {
        }
    }

    public void playItem(String id, String name, String url, String category) {
        try {
            // With useLocalPlay Y, it clears busy and pending work and plays through
            // playAfterDelay. Otherwise it launches the player directly with an empty url and the
            // given category.
            if (AppState.useLocalPlay.equals("Y")) {
                resetPlayer(true);
                playAfterDelay(id, name, url);
            } else {
                resetPlayer(false);
                launchItem(id, name, "", category);
            }
        } catch (Exception ex9) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // requestDone is set on every start, so any poll chain started afterwards can send
            // straight away.
            AppState.requestDone = true;
            if (AppState.playing.equals("Y") && this.playText != null && !AppState.playingName.equals("")) {
                this.playText.setText(AppState.playingName);
                this.playText.setSingleLine(true);
                this.playText.setSelected(true);
                this.playText.setFocusable(true);
            }

            if (AppState.spotifyFlag.equals("Y") && this.spotifyText != null && !AppState.playingName.equals("")) {
                this.spotifyText.setText(AppState.playingName);
                this.spotifyText.setSingleLine(true);
                this.spotifyText.setSelected(true);
                this.spotifyText.setFocusable(true);
            }

            // returnHome is set by openSpotify, so coming back from that app shows the overlay and
            // goes to the main screen.
            if (AppState.returnHome) {
                this.loadingLayout.setVisibility(View.VISIBLE);
                this.resetPlayer(false);
                this.activity.goToMain();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void playAfterDelay(String item, String name, String url) {
        try {
            this.loadingLayout.setVisibility(View.VISIBLE);
            this.handler = new Handler();
            // LocalPlayUrlTask runs 1 s later on a new handler. If posting fails, the overlay is
            // hidden again.
            this.handler.postDelayed(new LocalPlayUrlTask(this, item, name, url), 1000L);
        } catch (Exception e) {
            this.loadingLayout.setVisibility(View.GONE);
        }
    }

    public void handlePlayUrlResult(String id, String name, String hotKeyId) {
        String response = AppState.responseText;
        // playUrl ends up as the text of the last url element in the reply, or stays empty if
        // there is none.
        String playUrl = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            int eventType = parser.getEventType();
            String currentTag = null;
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null && currentTag.equals("url") && !parser.isWhitespace()) {
                    playUrl = parser.getText();
                }
            }
        } catch (Exception ex) {
            this.activity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(this.activity);
            return;
        }

        if (!response.equals("INVALID")) {
            try {
                this.resetPlayer(false);
                // Inside a category list, items are kept in AppState.cachedItems before
                // leaving.
                if (listId.contains("_")) {
                    String listRoot = listId.split("_")[0];
                    if (Arrays.asList(AppState.cachedSourceIds).contains(listRoot)) {
                        AppState.cachedItems = items;
                    }
                }
                // A HotKey path launches with hotKeyId instead of id, and path is also passed as
                // the category.
                this.launchItem(path != null && path.equals("HotKey") ? hotKeyId : id, name, playUrl, path);
            } catch (Exception ignored) {
            }
            return;
        }

        this.activity.prepareNavigation();
        AllApplication.getInstance().exitToLaunch(this.activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            this.refreshLayout = this.rootView.findViewById(R.id.RL);
            this.refreshLayout.setVisibility(View.VISIBLE);
            ListView originList = this.rootView.findViewById(R.id.lv);
            originList.setVisibility(View.GONE);
            this.listView = this.rootView.findViewById(R.id.RL_lv);
            // The transaction is begun here from the child fragment manager and shared through the
            // static field with the navigation helpers.
            transaction = this.getChildFragmentManager().beginTransaction();
            this.loadingLayout = this.rootView.findViewById(R.id.ll_load);
            this.loadingLayout.setVisibility(View.VISIBLE);
            LinearLayout searchLayout = this.rootView.findViewById(R.id.ll_search);
            searchLayout.setVisibility(View.GONE);
            this.searchBox = this.rootView.findViewById(R.id.et_search);
            ImageView searchIcon = this.rootView.findViewById(R.id.iv_send);
            ImageView resetIcon = this.rootView.findViewById(R.id.iv_reset);
            this.searchBox.setOnEditorActionListener((v, actionId, event) -> {
                // Only the search and send IME actions run a search; returning false for other
                // actions leaves them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }
                this.search(this.searchBox.getText().toString().trim());
                return true;
            });
            this.searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Both callbacks show the send icon only while the box holds text.
                    if (s.length() > 0) {
                        searchIcon.setVisibility(View.VISIBLE);
                    } else {
                        searchIcon.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        searchIcon.setVisibility(View.VISIBLE);
                    } else {
                        searchIcon.setVisibility(View.GONE);
                    }
                }
            });
            searchIcon.setOnClickListener((view2) -> {
                searchIcon.setVisibility(View.GONE);
                this.search(this.searchBox.getText().toString().trim());
            });
            // Reset clears the text and focus; the text watcher then hides the send icon.
            resetIcon.setOnClickListener((v) -> {
                this.searchBox.setText("");
                this.searchBox.clearFocus();
            });
            this.statusText = this.rootView.findViewById(R.id.tv_stu);
            this.emptyText = this.rootView.findViewById(R.id.tv_empty);
            this.presetsLayout = this.rootView.findViewById(R.id.ll_presets);
            this.presetImage1 = this.rootView.findViewById(R.id.iv_p1);
            this.presetImage2 = this.rootView.findViewById(R.id.iv_p2);
            this.presetImage3 = this.rootView.findViewById(R.id.iv_p3);
            this.presetImage4 = this.rootView.findViewById(R.id.iv_p4);
            this.presetImage5 = this.rootView.findViewById(R.id.iv_p5);
            this.playerLayout = this.rootView.findViewById(R.id.ll_player);
            this.stopButton = this.rootView.findViewById(R.id.ib_stop);
            this.playButton = this.rootView.findViewById(R.id.ib_play);
            this.pauseButton = this.rootView.findViewById(R.id.ib_pause);
            this.muteButton = this.rootView.findViewById(R.id.ib_mute);
            this.volumeButton = this.rootView.findViewById(R.id.ib_volume);
            this.volumeBar = this.rootView.findViewById(R.id.sb);
            this.playText = this.rootView.findViewById(R.id.tv_play_background);
            this.playText.setSelected(true);
            this.backPlayButton = this.rootView.findViewById(R.id.ib_back_play);
            this.spotifyLayout = this.rootView.findViewById(R.id.ll_player_spotify);
            this.spotifyText = this.rootView.findViewById(R.id.tv_play_spotify);
            this.openSpotifyButton = this.rootView.findViewById(R.id.ib_open_spotify);
            Bundle bundle = this.getArguments();
            // With no arguments, or with neither a child nor a list id, the screen goes straight
            // to the main screen.
            if (bundle == null) {
                this.resetPlayer(false);
                this.activity.goToMain();
            } else {
                childId = bundle.getString("child");
                listId = bundle.getString("list");
                path = bundle.getString("path");
                if (childId == null && listId == null) {
                    this.resetPlayer(false);
                    this.activity.goToMain();
                } else {
                    // ready is cleared until the first load finishes, so taps during the initial
                    // request are ignored.
                    ready = false;
                    AppState.currentChild = childId;
                    items = new JSONArray();
                    if (childId != null) {
                        // The search bar appears when the part of the id before the underscore is
                        // in childListIds. For example, 71_4 checks 71.
                        String categoryId = childId.split("_")[0];
                        if (Arrays.asList(AppState.childListIds).contains(categoryId)) {
                            searchLayout.setVisibility(View.VISIBLE);
                        }

                        this.requestChild();
                    } else {
                        AppState.currentChild = listId;
                        String categoryId = listId.split("_")[0];
                        if (Arrays.asList(AppState.childListIds).contains(categoryId)) {
                            searchLayout.setVisibility(View.VISIBLE);
                        }

                        this.startFetch();
                    }
                }

                totalLabel = this.getResources().getString(R.string.total);
                if (actionBar != null) {
                    if (path != null) {
                        actionBar.setTitle(path);
                    } else {
                        actionBar.setTitle("");
                    }

                    actionBar.setSubtitle("");
                }

                // AppService is started with this activity's fully qualified class name and the
                // current path.
                String className = AppState.packageName + ".ListActivity";
                Intent intent = new Intent();
                intent.setClass(this.activity, AppService.class);
                intent.putExtra("act", className);
                intent.putExtra("path", path);
                this.activity.startService(intent);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRefresh() {
        try {
            this.loadingLayout.setVisibility(View.VISIBLE);
            // A Refreshable fragment found at R.id.fl receives the refresh. Otherwise
            // waitForServer runs once per pendingLoad, and any exception also ends in
            // waitForServer.
            Fragment listFragment = this.getChildFragmentManager().findFragmentById(R.id.fl);
            if (listFragment instanceof Refreshable) {
                ((Refreshable) listFragment).onRefresh();
            } else if (pendingLoad) {
                pendingLoad = false;
                this.statusText.setText("");
                ready = false;
                this.waitForServer();
            }
        } catch (Exception ex) {
            this.waitForServer();
        }
    }

    public void showControls() {
        try {
            // With the supported model and a versionNumber at or above the threshold, play or
            // pause is shown according to powerStatus 9 and stop is hidden. Otherwise only stop is
            // shown.
            String rawModel = AppState.playingId.split("_")[0];
            if (AppState.versionNumber >= 20191224 && Arrays.asList(AppState.supportedModels).contains(rawModel)) {
                this.stopButton.setVisibility(View.GONE);
                if (!AppState.powerStatus.equals("9")) {
                    this.playButton.setVisibility(View.GONE);
                    this.pauseButton.setVisibility(View.VISIBLE);
                } else {
                    this.playButton.setVisibility(View.VISIBLE);
                    this.pauseButton.setVisibility(View.GONE);
                }
            } else {
                this.stopButton.setVisibility(View.VISIBLE);
                this.playButton.setVisibility(View.GONE);
                this.pauseButton.setVisibility(View.GONE);
            }

            // cdMenu Y hides stop whichever model branch ran.
            if (AppState.cdMenu.equals("Y")) {
                this.stopButton.setVisibility(View.GONE);
            }

            this.playerLayout.setVisibility(View.VISIBLE);
            ready = true;
            // With playerClickable Y, tapping the bar or the back button reopens the music screen
            // when musicService is set, or the player for the current item with the BPM category.
            if (AppState.playerClickable.equals("Y")) {
                this.playerLayout.setOnClickListener(view -> {
                    if (ready) {
                        ready = false;
                        resetPlayer(false);
                        if (!AppState.musicService.equals("")) {
                            this.activity.openMusic(AppState.musicService, 1, AppState.playingName, AppState.playingFile, "BPM");
                        } else {
                            launchItem(AppState.playingId, AppState.playingName, AppState.playingFile, "BPM");
                        }
                    }
                });
                this.backPlayButton.setVisibility(View.VISIBLE);
                this.backPlayButton.setOnClickListener((view) -> {
                    if (ready) {
                        ready = false;
                        resetPlayer(false);
                        if (!AppState.musicService.equals("")) {
                            this.activity.openMusic(AppState.musicService, 1, AppState.playingName, AppState.playingFile, "BPM");
                        } else {
                            launchItem(AppState.playingId, AppState.playingName, AppState.playingFile, "BPM");
                        }
                    }
                });
            }

            // Stop, play and pause each run only when ready is set and clear it first, so one tap
            // cannot start two commands.
            this.stopButton.setOnClickListener((view) -> {
                if (ready) {
                    ready = false;
                    resetPlayer(true);
                    stopPlayback();
                }
            });
            this.playButton.setOnClickListener((view) -> {
                if (ready) {
                    ready = false;
                    togglePlayback("play");
                }
            });
            this.pauseButton.setOnClickListener((view) -> {
                if (ready) {
                    ready = false;
                    togglePlayback("pause");
                }
            });
            // Only one of mute and volume stays visible, chosen by muteState.
            if (AppState.muteState == 1) {
                this.volumeButton.setVisibility(View.GONE);
            } else {
                this.muteButton.setVisibility(View.GONE);
            }

            // ACTION_DOWN only cancels pending work. The command goes out on ACTION_UP, and only
            // if ready is still set, so a press made while busy sends nothing.
            this.muteButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        resetPlayer(true);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && ready) {
                    ready = false;
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                    commandUrl = "http://DDD/setvol?vol=" + AppState.volumeLevel + "&mute=0";
                    sendVolume();
                }
                return true;
            });
            this.volumeButton.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        resetPlayer(true);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && ready) {
                    ready = false;
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                    commandUrl = "http://DDD/setvol?vol=" + AppState.volumeLevel + "&mute=1";
                    sendVolume();
                }
                return true;
            });
            // The bar range comes from AppState.maxVol, and the thumb starts at volumeLevel.
            this.volumeBar.setMax(AppState.maxVol);
            this.volumeBar.setProgress(AppState.volumeLevel);
            this.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int isMuted;
                    // Dragging to 0 counts as mute. For example, progress 0 builds vol=0&mute=1
                    // and progress 7 builds vol=7&mute=0, but the request is sent only when the
                    // drag ends.
                    if (seekBar.getProgress() == 0) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        isMuted = 1;
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                        isMuted = 0;
                    }

                    commandUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + isMuted;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Touching the bar cancels pending work and the status loop, so a tick does
                    // not move the thumb during the drag.
                    if (ready) {
                        resetPlayer(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (ready) {
                        ready = false;
                        sendVolume();
                    }
                }
            });
            this.playText.setText(AppState.playingName);
            this.playText.setSingleLine(true);
            this.playText.setSelected(true);
            this.playText.setFocusable(true);
            // The status loop starts only after every control is wired.
            this.scheduleJobCheck();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows up to five preset slots from AppState.hotkeyList. Nothing is wired when
     * hotkeyCount is 0.
     */
    public void showPresets() {
        try {
            this.presetsLayout.setVisibility(View.VISIBLE);
            int length = AppState.hotkeyList.length();
            if (AppState.hotkeyCount > 0) {
                AppState.requestDone = true;
                this.presetImage1.setEnabled(false);
                this.presetImage2.setEnabled(false);
                this.presetImage3.setEnabled(false);
                this.presetImage4.setEnabled(false);
                this.presetImage5.setEnabled(false);
                // Slots 4 and 5 start hidden when hotkeyCount is below 4 or 5, and a list entry at
                // that index shows them again.
                if (AppState.hotkeyCount < 4) {
                    this.presetImage4.setVisibility(View.GONE);
                }
                if (AppState.hotkeyCount < 5) {
                    this.presetImage5.setVisibility(View.GONE);
                }
                // All five images start disabled. Each entry that is not emptyfile enables its
                // slot and plays fav 75_i at position i+1; for example, entry 2 plays 75_2 as
                // position 3.
                for (int i = 0; i < length; i++) {
                    JSONObject preset = AppState.hotkeyList.getJSONObject(i);
                    String name = preset.getString("name");
                    String status = preset.getString("status");
                    switch (i) {
                        case 0:
                            if (status.equals("emptyfile")) {
                                // continue leaves an emptyfile slot disabled, but slots 4 and 5
                                // have already been made visible.
                                continue;
                            }
                            this.presetImage1.setEnabled(true);
                            this.presetImage1.setOnClickListener(view -> playPreset("75_0", "1", name, status));
                            break;
                        case 1:
                            if (status.equals("emptyfile")) {
                                continue;
                            }
                            this.presetImage2.setEnabled(true);
                            this.presetImage2.setOnClickListener(view -> playPreset("75_1", "2", name, status));
                            break;
                        case 2:
                            if (status.equals("emptyfile")) {
                                continue;
                            }
                            this.presetImage3.setEnabled(true);
                            this.presetImage3.setOnClickListener(view -> playPreset("75_2", "3", name, status));
                            break;
                        case 3:
                            this.presetImage4.setVisibility(View.VISIBLE);
                            if (status.equals("emptyfile")) {
                                continue;
                            }
                            this.presetImage4.setEnabled(true);
                            this.presetImage4.setOnClickListener(view -> playPreset("75_3", "4", name, status));
                            break;
                        case 4:
                            this.presetImage5.setVisibility(View.VISIBLE);
                            if (status.equals("emptyfile")) {
                                continue;
                            }
                            this.presetImage5.setEnabled(true);
                            this.presetImage5.setOnClickListener(view -> playPreset("75_4", "5", name, status));
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.activity = (ListActivity) this.getActivity();
        if (this.activity != null) {
            actionBar = this.activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            // The string is the input-method system-service name.
            this.inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
        }

        // The shared flags are reset for this screen, and start 1 makes the next FetchThread begin
        // a fresh items array.
        pendingLoad = true;
        ready = true;
        retried = false;
        start = 1;
    }

    public void showSpotify() {
        try {
            this.spotifyLayout.setVisibility(View.VISIBLE);
            if (!AppState.playingName.equals("")) {
                this.spotifyText.setText(AppState.playingName);
                this.spotifyText.setSelected(true);
            }

            // The text and the button both open the app through openSpotify, and scheduleJobCheck
            // then starts the status loop.
            this.spotifyText.setOnClickListener((view) -> this.openSpotify());
            this.openSpotifyButton.setOnClickListener((view) -> this.openSpotify());
            this.scheduleJobCheck();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.list, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels this screen's pending server chains and the status loop, and hides the player
        // bar if nothing is playing.
        this.resetPlayer(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For this item id, the first press after a load also cancels pending work; the superclass
        // still handles the item.
        if (item.getItemId() == 16908332 && pendingLoad) {
            pendingLoad = false;
            this.resetPlayer(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches one page of up to 250 rows of listId from start on a background thread and sends a
     * Bundle to resultHandler. result is Cloud Music with JSON, OK, INVALID, error, or Error when
     * no content type came back. A failure, or an INVALID reply, is retried once while retried is
     * false.
     */
    private class FetchThread extends Thread {
        @Override
        public void run() {
            super.run();
            Bundle results = new Bundle();
            String status = "Error";
            HttpURLConnection conn = null;

            try {
                // For example, listId 71 and start 251 request /list?id=71&start=251&count=250.
                String requestUrl = "http://" + AppState.deviceIp + "/list?id=" + listId + "&start=" + start + "&count=250";
                conn = (HttpURLConnection) new URL(requestUrl).openConnection();
                // Every page request carries AppState.authToken as the Authorization header, and
                // both timeouts are 60 s.
                conn.setRequestProperty("Authorization", AppState.authToken);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.connect();
                InputStream inputStream = conn.getInputStream();
                String responseType = conn.getContentType();
                if (responseType != null) {
                    // A zip content type is read as a gzip stream of JSON and reported as Cloud
                    // Music instead of being parsed as XML.
                    if (conn.getContentType().equals("application/zip")) {
                        byte[] buffer = new byte[8000];
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        // The whole body is buffered in 8000-byte chunks before it is
                        // decompressed.
                        byte[] data = outputStream.toByteArray();
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                        GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
                        InputStreamReader inputReader = new InputStreamReader(gzipStream);
                        BufferedReader reader = new BufferedReader(inputReader);
                        StringBuilder jsonBuilder = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so the lines are joined with no separator.
                        while ((line = reader.readLine()) != null) {
                            jsonBuilder.append(line);
                        }
                        reader.close();
                        inputStream.close();

                        status = "Cloud Music";
                        results.putString("json", jsonBuilder.toString());
                    } else {
                        // Any other content type is read as XML text.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String dataStr;
                        StringBuilder buffer = new StringBuilder();

                        while ((dataStr = reader.readLine()) != null) {
                            buffer.append(dataStr);
                        }

                        reader.close();
                        inputStream.close();
                        String xmlPayload = buffer.toString().replaceAll("\n", "");
                        // INVALID_CMD is checked before <error>, so a reply containing both counts
                        // as INVALID.
                        if (xmlPayload.contains("INVALID_CMD")) {
                            status = "INVALID";
                        } else if (xmlPayload.contains("<error>")) {
                            status = "error";
                        } else {
                            // Escape stray markup in names so only the known list tags stay parseable
                            xmlPayload = xmlPayload.replace("&", "&#38;");
                            // Ampersands were turned into &#38; on the line above, before any
                            // other entity is written. Doing that step later would turn the &#60;
                            // and &#62; written below into &#38;#60; and &#38;#62;.
                            xmlPayload = xmlPayload.replace("'", "&#39;");
                            xmlPayload = xmlPayload.replace("\u009d", "");
                            // The XML declaration markers and each known tag are swapped to the
                            // fullwidth brackets U+FF1C and U+FF1E, so the blanket escape of < and
                            // > below leaves them alone.
                            xmlPayload = xmlPayload.replace("<?", "\uff1c?");
                            xmlPayload = xmlPayload.replace("?>", "?\uff1e");
                            xmlPayload = xmlPayload.replace("<menu>", "\uff1cmenu\uff1e");
                            xmlPayload = xmlPayload.replace("</menu>", "\uff1c/menu\uff1e");
                            xmlPayload = xmlPayload.replace("<item_total>", "\uff1citem_total\uff1e");
                            xmlPayload = xmlPayload.replace("</item_total>", "\uff1c/item_total\uff1e");
                            xmlPayload = xmlPayload.replace("<item_return>", "\uff1citem_return\uff1e");
                            xmlPayload = xmlPayload.replace("</item_return>", "\uff1c/item_return\uff1e");
                            xmlPayload = xmlPayload.replace("<item>", "\uff1citem\uff1e");
                            xmlPayload = xmlPayload.replace("</item>", "\uff1c/item\uff1e");
                            xmlPayload = xmlPayload.replace("<id>", "\uff1cid\uff1e");
                            xmlPayload = xmlPayload.replace("</id>", "\uff1c/id\uff1e");
                            xmlPayload = xmlPayload.replace("<name>", "\uff1cname\uff1e");
                            xmlPayload = xmlPayload.replace("</name>", "\uff1c/name\uff1e");
                            xmlPayload = xmlPayload.replace("<status>", "\uff1cstatus\uff1e");
                            xmlPayload = xmlPayload.replace("</status>", "\uff1c/status\uff1e");
                            xmlPayload = xmlPayload.replace("<sleep_id>", "\uff1csleep_id\uff1e");
                            xmlPayload = xmlPayload.replace("</sleep_id>", "\uff1c/sleep_id\uff1e");
                            xmlPayload = xmlPayload.replace("<rad_id>", "\uff1crad_id\uff1e");
                            xmlPayload = xmlPayload.replace("</rad_id>", "\uff1c/rad_id\uff1e");
                            // Any < or > still left here belongs to text such as a station name,
                            // so it becomes a numeric entity. Example: <name>A<B</name> reaches
                            // the parser as <name>A&#60;B</name> and yields the text A<B. A tag
                            // missing from the protected list, or one carrying attributes, is
                            // escaped as well, and its content is then read as plain text.
                            xmlPayload = xmlPayload.replace("<", "&#60;");
                            xmlPayload = xmlPayload.replace(">", "&#62;");
                            // The swap back restores the declaration markers and the known tags as
                            // real markup after the escape.
                            xmlPayload = xmlPayload.replace("\uff1c?", "<?");
                            xmlPayload = xmlPayload.replace("?\uff1e", "?>");
                            xmlPayload = xmlPayload.replace("\uff1cmenu\uff1e", "<menu>");
                            xmlPayload = xmlPayload.replace("\uff1c/menu\uff1e", "</menu>");
                            xmlPayload = xmlPayload.replace("\uff1citem_total\uff1e", "<item_total>");
                            xmlPayload = xmlPayload.replace("\uff1c/item_total\uff1e", "</item_total>");
                            xmlPayload = xmlPayload.replace("\uff1citem_return\uff1e", "<item_return>");
                            xmlPayload = xmlPayload.replace("\uff1c/item_return\uff1e", "</item_return>");
                            xmlPayload = xmlPayload.replace("\uff1citem\uff1e", "<item>");
                            xmlPayload = xmlPayload.replace("\uff1c/item\uff1e", "</item>");
                            xmlPayload = xmlPayload.replace("\uff1cid\uff1e", "<id>");
                            xmlPayload = xmlPayload.replace("\uff1c/id\uff1e", "</id>");
                            xmlPayload = xmlPayload.replace("\uff1cname\uff1e", "<name>");
                            xmlPayload = xmlPayload.replace("\uff1c/name\uff1e", "</name>");
                            xmlPayload = xmlPayload.replace("\uff1cstatus\uff1e", "<status>");
                            xmlPayload = xmlPayload.replace("\uff1c/status\uff1e", "</status>");
                            xmlPayload = xmlPayload.replace("\uff1csleep_id\uff1e", "<sleep_id>");
                            xmlPayload = xmlPayload.replace("\uff1c/sleep_id\uff1e", "</sleep_id>");
                            xmlPayload = xmlPayload.replace("\uff1crad_id\uff1e", "<rad_id>");
                            xmlPayload = xmlPayload.replace("\uff1c/rad_id\uff1e", "</rad_id>");
                            // The parser sees only the known tags plus escaped text, so a name
                            // such as A<B reaches data as A<B.
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = factory.newPullParser();
                            xpp.setInput(new StringReader(xmlPayload));
                            int eventType = xpp.getEventType();
                            String currentTag = null;
                            JSONObject data = new JSONObject();
                            String countStr = null;
                            // A first page starts the rows afresh, so a reload does not repeat them.
                            if (start == 1) {
                                items = new JSONArray();
                            }

                            String content;
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    currentTag = xpp.getName();
                                } else if (eventType == XmlPullParser.TEXT && currentTag != null && !xpp.isWhitespace()) {
                                    // Text goes to the field of the tag opened most recently.
                                    // item_total is kept as a string until the whole document is
                                    // read.
                                    switch (currentTag) {
                                        case "item_total":
                                            countStr = xpp.getText();
                                            break;
                                        case "id":
                                            content = xpp.getText();
                                            if (content != null) {
                                                data.put("id", content);
                                            }
                                            break;
                                        case "rad_id":
                                            content = xpp.getText();
                                            if (content != null) {
                                                data.put("rad_id", content);
                                            }
                                            break;
                                        case "name":
                                            content = xpp.getText();
                                            if (content != null) {
                                                data.put("name", content);
                                            }
                                            break;
                                        case "status":
                                            content = xpp.getText();
                                            if (content != null) {
                                                data.put("status", content);
                                            }
                                            break;
                                        case "sleep_id":
                                            content = xpp.getText();
                                            if (content != null) {
                                                data.put("sleep_id", content);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("item")) {
                                    if (!data.isNull("id")) {
                                        // items is static; a first page starts it empty, and later
                                        // pages extend the same array that earlier pages filled.
                                        items.put(data);
                                    }

                                    // data is replaced after every </item>, so one item's fields
                                    // never carry into the next.
                                    data = new JSONObject();
                                }

                                eventType = xpp.next();
                            }

                            // total changes only when item_total is present. A non-numeric count
                            // throws into the catch block, which retries once.
                            if (countStr != null) {
                                total = Integer.parseInt(countStr);
                            }

                            status = "OK";
                        }
                    }
                }

                conn.disconnect();
            } catch (Exception ex) {
                // On any I/O or parse error, ready is restored, one retry is started, and after
                // that INVALID is reported.
                ready = true;
                if (!retried) {
                    retried = true;
                    startFetch();
                    return;
                }
                results.putString("result", "INVALID");
                Message m = new Message();
                m.setData(results);
                resultHandler.sendMessage(m);
                return;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // An INVALID_CMD reply also gets one retry before it is reported.
            if (status.equals("INVALID") && !retried) {
                retried = true;
                startFetch();
                return;
            }
            results.putString("result", status);
            Message m = new Message();
            m.setData(results);
            resultHandler.sendMessage(m);
        }
    }

    /**
     * Handles fetch results on the thread that created the fragment. The weak reference means a
     * fragment that has already been collected is skipped.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<ListFragment> fragment;

        ResultHandler(ListFragment f) {
            this.fragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            ListFragment listFragment = this.fragment.get();
            if (listFragment != null) {
                try {
                    Bundle bundle = inputMessage.getData();
                    if (bundle != null) {
                        String result = bundle.getString("result", "");
                        // Cloud Music opens the JSON screen instead of building rows.
                        if (result.equals("Cloud Music")) {
                            listFragment.openCloudMusic(bundle.getString("json", ""));
                            return;
                        }
                        if (result.equals("OK")) {
                            // OK with start past 1 is a later page and goes to loadItems; a first
                            // page goes to handleResult.
                            if (ListFragment.start != 1) {
                                listFragment.loadItems();
                                return;
                            }
                            listFragment.handleResult(result);
                            return;
                        }
                        // Other results are shown through handleResult only after a retry;
                        // otherwise this handler sets retried and fetches again. For example, an
                        // error reply on the first try is fetched twice, and a second error shows
                        // the empty text.
                        if (ListFragment.retried) {
                            listFragment.handleResult(result);
                            return;
                        }
                    } else if (ListFragment.retried) {
                        // A message with no data shows the empty text once a retry has happened.
                        listFragment.handleResult("");
                        return;
                    }
                    ListFragment.retried = true;
                    listFragment.startFetch();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Receives the row count from loadItems and passes it to updateList. Because loadItems
     * delivers it with dispatchMessage, this runs at once on the calling thread. A missing count
     * reads as 0.
     */
    private static class ListUpdateHandler extends Handler {
        private WeakReference<ListFragment> fragment;

        ListUpdateHandler(ListFragment f) {
            this.fragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            ListFragment listFragment = this.fragment.get();
            if (listFragment != null) {
                Bundle bundle = inputMessage.getData();
                if (bundle != null) {
                    listFragment.updateList(bundle.getInt("count", 0));
                }
            }
        }
    }

}

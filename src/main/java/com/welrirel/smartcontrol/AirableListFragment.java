/*
 * Shows pages of a remote music catalogue fetched over HTTP as JSON, and turns each page into a
 * list, a dialog (login, selection, OAuth or message) or an immediate playback start. A load runs
 * from loadPage, which posts a load task after 200 ms; fetchUrlAsync reads currentUrl on a worker
 * thread and hands the body to ErrorHandler. ErrorHandler may call retryRequest once for a fresh
 * token, and otherwise passes the body to handleResponse, which routes to processResult or, for
 * the next page, to loadEntriesAsync. Much state is static and shared across instances, above all
 * currentUrl, itemList, itemsArray, streamsArray and the ready busy gate, which actions clear and
 * completion paths set back to true. Device commands wait for AppState.requestDone before and
 * after each HttpFetcher, and a one-second poll refreshes the player bar.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * onRefresh is the Refreshable entry point. uncaughtException is installed as the process-wide
 * default handler in onCreate and removed again in onDestroy, so crashes on any thread reach it
 * while this fragment lives.
 */
public class AirableListFragment extends Fragment implements Refreshable, Thread.UncaughtExceptionHandler {
    /**
     * Form state for the selection dialog. idKey, selectKey and hiddenKey are the third element of
     * each field's id array and become query parameter names on submit. hiddenValue is cut from
     * the ?r= part of currentUrl in handleJsonResponse. Being static, they survive across dialogs
     * and instances until overwritten.
     */
    private static String idKey, selectKey, fieldHint, hiddenKey, hiddenValue;
    /**
     * URLs taken from a dialog page's buttons. actionUrl gets the submit, forward, finish, oauth
     * or back target and cancelUrl the cancel target. oauthUrl is the OAuth page's sign-up link,
     * and signUpUrl is a fixed per-service link chosen in showLoginDialog.
     */
    private static String oauthUrl, signUpUrl, cancelUrl, actionUrl;
    /**
     * Volume request holding the literal host placeholder DDD. The mute buttons and the seek bar
     * rebuild it, and sendVolumeCommand replaces DDD with AppState.deviceIp before sending.
     */
    private static String volumeUrlTemplate;
    /**
     * Labels of the text and password fields of a login page. showLoginDialog substitutes default
     * labels when they are empty.
     */
    private static String idLabel, passwordLabel;
    /**
     * sourceTag comes from the "from" argument and is set to "cloud" on navigation; buildListItems
     * skips auto-play when it is "cloud_back". serviceName is the first id element of the last
     * page. title is the page or dialog title. infoText is the optional description that makes the
     * info menu item visible.
     */
    private static String sourceTag, serviceName, title, infoText;
    /**
     * Raw body of the last fetch, or the "json" argument at creation. It is the empty string when
     * the fetch failed, which makes ErrorHandler skip the retry test.
     */
    private static String responseBody;
    /**
     * canLoad blocks handleResponse and refresh while a paged load is in flight. retried limits
     * token refresh to one round per request. isHome hides the home menu item. inChild records
     * that a child list fragment is already open, so a second request goes to the main screen
     * instead.
     */
    private static boolean canLoad, retried, isHome, inChild;
    /**
     * When true, the selection dialog refuses to submit while its visible text field is empty.
     */
    private static boolean fieldRequired;
    /**
     * itemCounter numbers rows. buildListItems resets it to 0 and loadEntriesAsync keeps counting,
     * so each row's "num" tag stays unique across appended pages. selectCount is the number of
     * spinner options in the selection dialog.
     */
    private static int itemCounter, selectCount;
    /**
     * Option keys in the same order as the spinner labels, so a selected position maps straight
     * back to its key.
     */
    private static List<String> selectKeys;
    /**
     * itemsArray holds either the page id array or the page entries, depending on the step.
     * streamsArray gets one object per playable entry and is handed to the player as the queue.
     */
    private static JSONArray itemsArray, streamsArray;
    /**
     * Row data for ResultAdapter. Each map holds string fields (id, title, artist, album, desc,
     * actions, num, optional image) plus either stream and format or url.
     */
    private static ArrayList<HashMap<String, String>> itemList;
    /**
     * Bound to the looper of the thread that constructs the fragment. It runs loadEntriesAsync's
     * list updates and then delivers its entry-count message to onEntriesLoaded, in that order.
     */
    private LoadResultHandler mainHandler = new LoadResultHandler(this);
    /**
     * Size of the placeholder album drawable, measured in onCreate. It is the target size for
     * downloaded artwork and the fixed size for non-square images.
     */
    private static int albumWidth, albumHeight;
    /**
     * Drives the one-second player refresh loop. It is recreated on each startPolling and cleared
     * by cancelPending and onDestroy.
     */
    private Handler pollHandler;
    private ListActivity activity;
    private LinearLayout loadingView, playerLayout, spotifyLayout;
    private RefreshLayout refreshLayout;
    private SeekBar volumeSeekBar;
    private ImageButton stopButton, playButton, pauseButton, muteButton, volumeButton, backPlayButton, openSpotifyButton;
    private TextView playBackgroundText, spotifyText, emptyView;
    private ListView listView;
    private WebView webView;
    /**
     * Static so the click listeners and the dialogs can retitle the bar; it may be null when the
     * host activity has no support action bar.
     */
    private static ActionBar actionBar;
    private View rootView;
    private Dialog infoDialog;
    /**
     * URL of the next page from the pagination block. Empty means there is no further page, and
     * the load listener then just stops its spinner.
     */
    private static String nextPageUrl;
    /**
     * Receives the end of every fetchUrlAsync on the main thread, carrying op and title in its
     * data bundle.
     */
    private Handler dataHandler = new ErrorHandler(this);
    private static InputMethodManager inputMethodManager;
    /**
     * The default handler captured when the fragment was constructed. onDestroy puts it back and
     * uncaughtException may delegate to it.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Static busy gate shared by all actions. An action runs only when it is true and sets it
     * false; completion or failure paths set it true again. A path that never resets it leaves
     * gated buttons and menus inert.
     */
    static boolean ready;
    /**
     * Handler for the current device-request chain; each step creates a new one. cancelPending
     * removes the callbacks of whichever handler the field holds at that moment.
     */
    Handler handler;
    /**
     * URL of the page being loaded. fetchUrlAsync reads it when its thread runs, so it must be set
     * before loadPage or retryRequest.
     */
    static String currentUrl;

    /**
     * Delivers the entry count from loadEntriesAsync to onEntriesLoaded. It holds the fragment
     * only weakly, so queued messages do not keep a destroyed fragment alive.
     */
    private static class LoadResultHandler extends Handler {
        private WeakReference<AirableListFragment> owner;
        LoadResultHandler(AirableListFragment layout) {
            owner = new WeakReference<>(layout);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AirableListFragment layout = owner.get();
            if (layout != null) {
                Bundle data = msg.getData();
                if (data != null) {
                    // A missing count defaults to 0, which makes onEntriesLoaded keep the current
                    // adapter.
                    layout.onEntriesLoaded(data.getInt("count", 0));
                }
            }
        }
    }

    /**
     * Runs after each fetchUrlAsync on the main thread and chooses between a token-refresh retry
     * and normal handling of the body.
     */
    private static class ErrorHandler extends Handler {
        private WeakReference<AirableListFragment> owner;
        ErrorHandler(AirableListFragment layout) {
            owner = new WeakReference<>(layout);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AirableListFragment layout = owner.get();
            if (layout != null) {
                try {
                    Bundle data = msg.getData();
                    String op = "";
                    String title = "";
                    String type = "";
                    if (data != null) {
                        op = data.getString("op", "");
                        title = data.getString("title", "");
                        // The reply's id field is itself a JSON array in string form, and its
                        // second element is the page type. For example, an id of
                        // ["svc","error","x"] gives type "error".
                        if (!responseBody.equals("")) {
                            JSONObject first = new JSONObject(responseBody);
                            JSONArray id = new JSONArray(first.getString("id"));
                            type = id.get(1).toString();
                        }
                    }
                    // Only one retry per request. retryRequest sets retried before refetching, so
                    // the next reply takes the else branch, which resets the flag for the
                    // following request.
                    if (type.equals("error") && !retried) {
                        layout.retryRequest(op, title);// retry
                    } else {
                        retried = false;
                        // handleResponse reads the body from AppState.responseText, so it has to
                        // be published there first.
                        AppState.responseText = responseBody;
                        layout.handleResponse(op);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Renders itemList rows: a title, optional artist and album lines, and either a bundled logo
     * for known service entries or downloaded artwork. Click handlers navigate, start playback or
     * show an unavailable notice.
     */
    private class ResultAdapter extends BaseAdapter {
        /**
         * Overwritten for every row in getView and again by the listeners, so these fields only
         * hold the values of the last row touched; listeners reread the map by position instead.
         */
        private String itemId, itemTitle, imageUrl, artist, album, actions, itemUrl, streamUrl;
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, String>> items;
        private ListView listView;
        private ResultAdapter(ListView lv, ArrayList<HashMap<String, String>> data) {
            inflater = LayoutInflater.from(activity);
            listView = lv;
            items = data;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns a placeholder; getView and the listeners look rows up in items by position
            // directly.
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HashMap<String, String> resultsMap;
            String num;
            ItemViewHolder holder;
            Bitmap bitmap = null;
            String type = "";
            String source = "";
            try {
                // The whole body sits in one try, so a malformed row is returned as is, partly
                // bound, instead of breaking the list.
                resultsMap = items.get(position);
                num = resultsMap.get("num");
                itemId = resultsMap.get("id");
                itemTitle = resultsMap.get("title");
                imageUrl = resultsMap.get("image");
                artist = resultsMap.get("artist");
                album = resultsMap.get("album");
                actions = resultsMap.get("actions");
                itemUrl = resultsMap.get("url");
                streamUrl = resultsMap.get("stream");
                // Recycled rows reuse their holder. The holder also keeps each text view's
                // original colours, so a row greyed for an unavailable item can be restored.
                if (convertView != null) {
                    holder = (ItemViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.list_image, parent, false);
                    holder = new ItemViewHolder();
                    holder.picView = convertView.findViewById(R.id.iv_pic);
                    holder.titleView = convertView.findViewById(R.id.tv_item);
                    holder.artistView = convertView.findViewById(R.id.tv_artist);
                    holder.albumView = convertView.findViewById(R.id.tv_album);
                    holder.moreView = convertView.findViewById(R.id.iv_more);
                    holder.titleColors = holder.titleView.getTextColors();
                    holder.artistColors = holder.artistView.getTextColors();
                    holder.albumColors = holder.albumView.getTextColors();
                    convertView.setTag(holder);
                }
                holder.titleView.setText(itemTitle);
                // The artist and album lines are hidden first and shown only when non-empty,
                // because a recycled row may still display another item's values.
                holder.artistView.setVisibility(View.GONE);
                if (artist == null) {
                    artist = "";
                }
                if (!artist.equals("")) {
                    holder.artistView.setText(artist);
                    holder.artistView.setVisibility(View.VISIBLE);
                }
                holder.albumView.setVisibility(View.GONE);
                if (album == null) {
                    album = "";
                }
                if (!album.equals("")) {
                    holder.albumView.setText(album);
                    holder.albumView.setVisibility(View.VISIBLE);
                }
                holder.picView.setVisibility(View.GONE);
                // The id is a JSON array of service, type and source. Only entries whose service
                // and type match the fixed values get a bundled logo, picked by the source string;
                // unknown sources leave bitmap null.
                if (itemId != null) {
                    JSONArray id = new JSONArray(itemId);
                    String service = id.get(0).toString();
                    type = id.get(1).toString();
                    source = id.get(2).toString();
                    if (service.equals("airable") && type.equals("service")) {
                        switch (source) {
                            case "amazon":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amazon);
                                break;
                            case "deezer":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.deezer);
                                break;
                            case "palco":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.palco);
                                break;
                            case "qobuz":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qobuz);
                                break;
                            case "tidal":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tidal);
                                break;
                            case "audioboom":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audioboom);
                                break;
                            case "soundmachine":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sm);
                                break;
                            case "napster":
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.napster);
                                break;
                        }
                        if (bitmap != null) {
                            holder.picView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The row number tag lets the asynchronous image callback find this row's
                // ImageView later. If the view has since been reused for another row, the lookup
                // does not match and the image is dropped.
                holder.picView.setTag(num);
                // Artwork is downloaded only when no logo was chosen. A non-null bitmap returned
                // at once is shown below. The callback sets the image when it arrives and crops
                // non-square images to the placeholder size.
                if (imageUrl != null && bitmap == null && !imageUrl.equals("")) {
                    holder.picView.setVisibility(View.VISIBLE);
                    bitmap = new BitmapLoader().loadBitmap(imageUrl, (bmp, tag) -> {
                        ImageView iv = (ImageView) listView.findViewWithTag(num);
                        if (iv != null && bmp != null) {
                            iv.setImageBitmap(bmp);
                            if (bmp.getWidth() != bmp.getHeight()) {
                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                iv.setLayoutParams(new LinearLayout.LayoutParams(albumWidth, albumHeight));
                            }
                        }
                    }, albumWidth, albumHeight);
                }
                if (bitmap != null) {
                    holder.picView.setImageBitmap(bitmap);
                    // One source's logo gets a rounded white border background.
                    if (source.equals("soundmachine")) {
                        holder.picView.setBackgroundResource(R.drawable.border_round_white);
                    }
                }
                // Colours and listeners are reset before rebinding, so a recycled row does not
                // keep the grey style or the handlers of its previous item.
                holder.moreView.setVisibility(View.GONE);
                holder.titleView.setTextColor(holder.titleColors);
                holder.artistView.setTextColor(holder.artistColors);
                holder.albumView.setTextColor(holder.albumColors);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                // A row is actionable when it has a non-empty url or stream. Otherwise rows whose
                // type is not "directory" are greyed and only open the unavailable notice.
                if ((itemUrl != null && !itemUrl.equals("")) || (streamUrl != null && !streamUrl.equals(""))) {
                    if (actions == null) {
                        actions = "";
                    }
                    // The more icon and a long press both open the actions menu. Each rereads the
                    // row by position, since the adapter fields may hold another row's values by
                    // now.
                    if (!actions.equals("")) {
                        holder.moreView.setVisibility(View.VISIBLE);
                        holder.moreView.setOnClickListener(v -> {
                            holder.titleView.requestFocus();
                            HashMap<String, String> resultsMap1 = items.get(position);
                            itemTitle = resultsMap1.get("title");
                            actions = resultsMap1.get("actions");
                            showActions(itemTitle, actions);
                        });
                        convertView.setOnLongClickListener(v -> {
                            holder.titleView.requestFocus();
                            HashMap<String, String> resultsMap1 = items.get(position);
                            itemTitle = resultsMap1.get("title");
                            actions = resultsMap1.get("actions");
                            showActions(itemTitle, actions);
                            return true;
                        });
                    }
                    // A tap navigates url rows and plays stream rows. The ready gate blocks double
                    // taps; it is cleared here and set back just before loadPage, because loadPage
                    // checks the gate itself.
                    convertView.setOnClickListener(v -> {
                        holder.titleView.requestFocus();
                        try {
                            if (!ready) {
                                return;
                            }
                            ready = false;
                            HashMap<String, String> clickedMap = items.get(position);
                            itemId = clickedMap.get("id");
                            itemTitle = clickedMap.get("title");
                            imageUrl = clickedMap.get("image");
                            artist = clickedMap.get("artist");
                            album = clickedMap.get("album");
                            itemUrl = clickedMap.get("url");
                            streamUrl = clickedMap.get("stream");
                            String format = resultsMap.get("format");
                            String title = itemTitle;
                            // Navigation stores the row URL in the static currentUrl and loads it
                            // as a fresh page. A title in JSON array form, for example ["Charts"],
                            // is reduced to its first element for the action bar.
                            if (itemUrl != null) {
                                isHome = false;
                                currentUrl = itemUrl;
                                ready = true;
                                sourceTag = "cloud";
                                loadPage("");
                                if (actionBar != null) {
                                    if (itemTitle != null && itemTitle.contains("[\"")) {
                                        JSONArray arr = new JSONArray(itemTitle);
                                        if (arr.length() > 0) {
                                            title = arr.getString(0);
                                        }
                                    }
                                    actionBar.setTitle(title);
                                    actionBar.setSubtitle("");
                                }
                            }
                            // Rows built in this file carry either url or stream, never both, so a
                            // navigating row returns here.
                            if (streamUrl == null) {
                                return;
                            }
                            // The stream id is the third element of the row id. startPlayback
                            // searches streamsArray for it to place the track in the queue.
                            AppState.streamId = "";
                            try {
                                if (itemId != null) {
                                    AppState.streamId = new JSONArray(itemId).get(2).toString();
                                }
                                // The gate is reopened because startPlayback only proceeds when
                                // ready is true.
                                ready = true;
                                AppState.isProgram = false;
                                AppState.artworkUrl = "";
                                if (imageUrl == null) {
                                    imageUrl = "";
                                }
                                if (!imageUrl.equals("")) {
                                    AppState.artworkUrl = imageUrl;
                                }
                                // "- - -" is the placeholder the player shows for a missing album,
                                // artist or format.
                                AppState.albumName = "- - -";
                                AppState.artistName = "- - -";
                                AppState.formatName = "- - -";
                                if (format == null) {
                                    format = "";
                                }
                                if (!format.equals("")) {
                                    AppState.formatName = format;
                                }
                                if (artist == null) {
                                    artist = "";
                                }
                                if (!artist.equals("")) {
                                    AppState.artistName = artist;
                                }
                                if (album == null) {
                                    album = "";
                                }
                                if (!album.equals("")) {
                                    AppState.albumName = album;
                                }
                                startPlayback(itemTitle, streamUrl);
                            } catch (Exception ignored) {
                            }
                        } catch (Exception e) {
                            // Any failure reopens the gate so the list stays usable.
                            ready = true;
                        }
                    });
                } else if (!type.equals("directory")) {
                    // Greyed text marks entries that can be neither opened nor played.
                    holder.titleView.setTextColor(getResources().getColor(R.color.gray_light));
                    holder.artistView.setTextColor(getResources().getColor(R.color.gray_light));
                    holder.albumView.setTextColor(getResources().getColor(R.color.gray_light));
                    convertView.setOnClickListener(v -> {
                        try {
                            if (ready) {
                                ready = false;
                                // The notice is not cancelable; both the close and the OK button
                                // reopen the gate as they dismiss it.
                                View layout = View.inflate(activity, R.layout.alert, null);
                                TextView title = layout.findViewById(R.id.tv_alert_title);
                                TextView msg = layout.findViewById(R.id.tv_alert_msg);
                                TextView ok = layout.findViewById(R.id.tv_ok);
                                ImageView close = layout.findViewById(R.id.iv_close);
                                title.setText(items.get(position).get("title"));
                                msg.setText(R.string.track_na);
                                Dialog alertDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                close.setOnClickListener(v1 -> {
                                    ready = true;
                                    alertDialog.dismiss();
                                });
                                ok.setText(R.string.ok);
                                ok.setOnClickListener(v12 -> {
                                    ready = true;
                                    alertDialog.dismiss();
                                });
                                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                alertDialog.setContentView(layout);
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            ready = true;
                        }
                    });
                }
            } catch (Exception ignored) {
            }
            return convertView;
        }
        /**
         * Builds a dialog with up to three action labels from the actions JSON array, and ignores
         * entries beyond the third. Each label dismisses the dialog and sends its url through
         * sendAirableAction.
         */
        private void showActions (String title, String actionsStr) {
            try {
                if (!actionsStr.equals("")) {
                    // Kept in the infoDialog field, which the label and close listeners dismiss at
                    // click time.
                    infoDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    View layout = View.inflate(getActivity(), R.layout.actions, null);
                    TextView actTitle = layout.findViewById(R.id.tv_act_title);
                    TextView act1 = layout.findViewById(R.id.tv_act1);
                    TextView act2 = layout.findViewById(R.id.tv_act2);
                    TextView act3 = layout.findViewById(R.id.tv_act3);
                    ImageView close = layout.findViewById(R.id.iv_close);
                    actTitle.setText(title);
                    close.setOnClickListener(v -> {
                        try {
                            infoDialog.dismiss();
                        } catch (Exception ignored) {
                        } finally {
                            // Closing always reopens the gate, even if dismiss throws.
                            ready = true;
                        }
                    });
                    JSONArray jsonArr = new JSONArray(actionsStr);
                    for (int i=0; i< jsonArr.length(); i++) {
                        JSONObject act = jsonArr.getJSONObject(i);
                        String actName = act.optString("title");
                        String url = act.optString("url");
                        // The first label is always shown; the second and third become visible
                        // only when the array has that many entries.
                        switch (i) {
                            case 0:
                                act1.setText(actName);
                                act1.setOnClickListener(v -> {
                                    infoDialog.dismiss();
                                    sendAirableAction(url);
                                });
                                break;
                            case 1:
                                act2.setVisibility(View.VISIBLE);
                                act2.setText(actName);
                                act2.setOnClickListener(v -> {
                                    infoDialog.dismiss();
                                    sendAirableAction(url);
                                });
                                break;
                            case 2:
                                act3.setVisibility(View.VISIBLE);
                                act3.setText(actName);
                                act3.setOnClickListener(v -> {
                                    infoDialog.dismiss();
                                    sendAirableAction(url);
                                });
                                break;
                        }
                    }
                    infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    infoDialog.setContentView(layout);
                    infoDialog.setCancelable(false);
                    infoDialog.show();
                }
            } catch (Exception ignored) {
                // A malformed actions string ends here and only reopens the gate, so no dialog
                // appears.
                ready = true;
            }
        }
        /**
         * Caches a row's views and original text colours, stored as the row view's tag.
         */
        private class ItemViewHolder {
            ImageView picView, moreView;
            TextView titleView, artistView, albumView;
            ColorStateList titleColors, artistColors, albumColors;
        }
    }

    /**
     * Builds the selection dialog from a page JSON: an optional text field, a spinner of options
     * with "new" first, and submit and cancel buttons. Submit builds a query on actionUrl from the
     * input and the selection and loads it.
     */
    private void showSelectDialog(String result) {
        try {
            JSONObject json = new JSONObject();
            JSONObject fields = new JSONObject();
            // An empty result gives an empty object, so the dialog still appears, with default
            // button labels and no field or spinner.
            if (!result.equals("")) {
                json = new JSONObject(result);
            }
            String description = json.optString("description", "");
            String fieldsStr = json.optString("fields", "");
            String buttons = json.optString("buttons", "");
            String selectTitle = "";
            String fieldTitle = "";
            // fields is a JSON array in string form. For each field the third id element becomes
            // the query key, and a later field of the same type overwrites an earlier one.
            if (!fieldsStr.equals("")) {
                JSONArray jsonArray = new JSONArray(fieldsStr);
                for (int i=0; i< jsonArray.length(); i++) {
                    JSONObject json1 = jsonArray.getJSONObject(i);
                    String type = json1.optString("type");

                    switch (type) {
                        case "text":
                            JSONArray id = json1.optJSONArray("id");
                            if (id != null) {
                                idKey = id.get(2).toString();
                            }
                            fieldTitle = json1.optString("title", "");
                            fieldHint = json1.optString("description", "");
                            fieldRequired = json1.optBoolean("required", false);
                            break;
                        case "select":
                            id = json1.optJSONArray("id");
                            if (id != null) {
                                selectKey = id.get(2).toString();
                            }
                            selectTitle = json1.optString("title", "");
                            // The select field's options are a JSON object of key to label; its
                            // size decides whether the spinner appears.
                            fields = new JSONObject(json1.optString("options"));
                            break;
                        case "hidden":
                            id = json1.optJSONArray("id");
                            if (id != null) {
                                hiddenKey = id.get(2).toString();
                            }
                            break;
                    }
                }
            }
            String submitTg = getString(R.string.submit);
            String cancelTg = getString(R.string.cancel);
            // Button ids are JSON arrays whose third element names the role. Submit, finish and
            // forward all set the submit label and actionUrl, and cancel sets cancelUrl; a later
            // button of the same role wins.
            if (!buttons.equals("")) {
                JSONArray jsonArray = new JSONArray(buttons);
                for (int i=0; i< jsonArray.length(); i++) {
                    JSONObject json1 = jsonArray.getJSONObject(i);
                    JSONArray id = new JSONArray(json1.optString("id"));
                    String key = id.get(2).toString();

                    switch (key) {
                        case "submit":
                        case "finish":
                            submitTg = json1.optString("title", submitTg);
                            actionUrl = json1.optString("url", "");
                            break;
                        case "forward":
                            submitTg = json1.optString("title", submitTg);
                            actionUrl = json1.optString("url", "");
                            break;
                        case "cancel":
                            cancelTg = json1.optString("title", cancelTg);
                            cancelUrl = json1.optString("url", "");
                            break;
                    }
                }
            }
            View layout = View.inflate(getActivity(), R.layout.enter_select, null);
            TextView title = layout.findViewById(R.id.tv_title);
            TextView msg = layout.findViewById(R.id.text_es_msg);
            TextView key = layout.findViewById(R.id.text_key);
            TextView sp = layout.findViewById(R.id.text_sp);
            TextView cancel = layout.findViewById(R.id.tv_cancel);
            TextView ok = layout.findViewById(R.id.tv_ok);
            ImageView close = layout.findViewById(R.id.iv_close);
            EditText keyEdt = layout.findViewById(R.id.edit_key);
            Spinner spinner = layout.findViewById(R.id.sp_show);

            key.setVisibility(View.VISIBLE);
            keyEdt.setVisibility(View.VISIBLE);
            // selectCount drives both the spinner's visibility and whether submit appends a
            // selection parameter.
            selectCount = fields.length();
            if (selectCount > 0) {
                selectKeys = new ArrayList<>();
                List<String> list = new ArrayList<>();
                Iterator<String> keysItr = fields.keys();
                while (keysItr.hasNext()) {
                    String key1 = keysItr.next();
                    String value = fields.get(key1).toString();
                    // The "new" option is moved to the front of both lists so keys and labels keep
                    // the same index. For example, keys a, new, b become new, a, b.
                    if (key1.equals("new")) {
                        selectKeys.add(0, key1);
                        list.add(0, value);
                    } else {
                        selectKeys.add(key1);
                        list.add(value);
                    }
                }
                // The closed spinner uses the dropdown item layout and the open list uses the
                // plain item layout.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_dropdown_item, list);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                spinner.setAdapter(adapter);
                sp.setText(selectTitle);
            } else {
                sp.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
            title.setText(AirableListFragment.title);
            msg.setText(description);
            // With no field title, both the label and the edit field are hidden. The required
            // check below tests visibility, so a hidden field never blocks submit.
            if (fieldTitle.equals("")) {
                key.setVisibility(View.GONE);
                keyEdt.setVisibility(View.GONE);
            } else {
                key.setText(fieldTitle);
                keyEdt.setHint(fieldHint);
            }
            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            // Closing loads cancelUrl as a new page, so the server decides where the user lands.
            close.setOnClickListener(v -> {
                try {
                    currentUrl = cancelUrl;
                    loadPage("");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(keyEdt.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            ok.setText(submitTg);
            ok.setOnClickListener(v -> {
                try {
                    String input = keyEdt.getText().toString().trim();
                    // An empty required field keeps the dialog open and shows the field
                    // description as a toast.
                    if (keyEdt.getVisibility() == View.VISIBLE && input.length() == 0 && fieldRequired) {
                        keyEdt.requestFocus();
                        Toast.makeText(activity, fieldHint, Toast.LENGTH_SHORT).show();
                    } else {
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(keyEdt.getWindowToken(), 0);
                        }
                        loadingView.setVisibility(View.VISIBLE);
                        String extra = "";
                        // The hidden field sends the value captured from the ?r= part of an
                        // earlier URL.
                        if (hiddenKey != null) {
                            extra = "&" + hiddenKey + "=" + hiddenValue;
                        }
                        String parameters = "";
                        if (selectCount > 0) {
                            // The spinner's item id is used as an index into selectKeys.
                            // ArrayAdapter reports the position as the item id, so it lines up
                            // with the list built above.
                            int index = (int) spinner.getSelectedItemId();
                            String option = selectKeys.get(index).trim();
                            parameters = selectKey + "=" + option;
                        }
                        if (idKey != null) {
                            // Only the text input is URL-encoded. For example, actionUrl .../add
                            // with idKey "name", input "My list", selectKey "pl" and option "new"
                            // gives .../add?name=My+list&pl=new, followed by &key=value when a
                            // hidden field exists.
                            currentUrl = actionUrl + "?" + idKey + "=" + URLEncoder.encode(input, "UTF-8") + "&" + parameters + extra;
                        } else {
                            currentUrl = actionUrl + "?" + parameters + extra;
                        }
                        loadPage("");
                        dialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
            });
            cancel.setText(cancelTg);
            // The cancel URL is loaded in finally, so it happens even if hiding the keyboard
            // throws.
            cancel.setOnClickListener(v -> {
                try {
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(keyEdt.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                } finally {
                    currentUrl = cancelUrl;
                    loadPage("");
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the username and password dialog from a login page and submits both values as query
     * parameters on actionUrl. A fixed sign-up link is chosen by service name, and the link row is
     * hidden when there is none.
     */
    private void showLoginDialog(String service, String result) {
        try {
            String idHint = "", pwHint = "";
            String signUpTg = getString(R.string.sign_up);
            signUpUrl = "";
            // Only a few service names have a sign-up link, and one of them also replaces the link
            // label; any other name leaves signUpUrl empty.
            switch (service) {
                case "aldilife":
                    signUpUrl = "https://www.aldilife.com/";
                    break;
                case "hofer":
                    signUpUrl = "https://www.hoferlife.at/";
                    break;
                case "deezer":
                    signUpUrl = "http://dzr.fm/airable";
                    break;
                case "napster":
                    signUpUrl = "http://www.napster.com/";
                    break;
                case "qobuz":
                    signUpUrl = "https://www.qobuz.com/de-de/music/streaming/offers?utm_source=partner&utm_medium=api-integration&utm_campaign=mediau&qbzs=partner&qbzc=mediau";
                    signUpTg = "FREE TRIAL";
                    break;
                case "tidal":
                    signUpUrl = "http://tidal.com/try-now";
                    break;
            }
            JSONObject json = new JSONObject();
            if (!result.equals("")) {
                json = new JSONObject(result);
            }
            String description = json.optString("description", "");
            String fieldsStr = json.optString("fields", "");
            String buttons = json.optString("buttons", "");
            // Only "text" and "password" fields are read; the labels are static, so a page lacking
            // one keeps the previous page's label.
            if (!fieldsStr.equals("")) {
                JSONArray jsonArray = new JSONArray(fieldsStr);
                for (int i=0; i< jsonArray.length(); i++) {
                    JSONObject json2 = jsonArray.getJSONObject(i);
                    String type = json2.optString("type");
                    switch (type) {
                        case "text":
                            idLabel = json2.optString("title", "");
                            idHint = json2.optString("description", "");
                            break;
                        case "password":
                            passwordLabel = json2.optString("title", "");
                            pwHint = json2.optString("description", "");
                            break;
                    }
                }
            }
            String submitTg = getString(R.string.submit);
            String cancelTg = getString(R.string.cancel);
            if (!buttons.equals("")) {
                JSONArray jsonArray = new JSONArray(buttons);
                for (int i=0; i< jsonArray.length(); i++) {
                    JSONObject json1 = jsonArray.getJSONObject(i);
                    JSONArray id = new JSONArray(json1.optString("id"));
                    String key = id.get(2).toString();
                    switch (key) {
                        case "submit":
                        case "finish":
                            submitTg = json1.optString("title", submitTg);
                            actionUrl = json1.optString("url", "");
                            break;
                        case "cancel":
                            cancelTg = json1.optString("title", cancelTg);
                            cancelUrl = json1.optString("url", "");
                            break;
                    }
                }
            }
            View layout = View.inflate(getActivity(), R.layout.login, null);
            TextView title = layout.findViewById(R.id.tv_login_title);
            TextView msg = layout.findViewById(R.id.tv_login_msg);
            TextView id = layout.findViewById(R.id.tv_id);
            TextView pw = layout.findViewById(R.id.tv_pw);
            TextView signUp = layout.findViewById(R.id.tv_sign_up);
            TextView cancel = layout.findViewById(R.id.tv_cancel);
            TextView ok = layout.findViewById(R.id.tv_ok);
            ImageView close = layout.findViewById(R.id.iv_close);
            EditText idEdt = layout.findViewById(R.id.edit_id);
            EditText pwEdt = layout.findViewById(R.id.edit_pw);
            ImageButton visible = layout.findViewById(R.id.ib_visibility);
            ImageButton visibleOff = layout.findViewById(R.id.ib_visibility_off);
            title.setText(AirableListFragment.title);
            msg.setText(description);
            // Defaults apply when the page gave an empty title: "ID" for the username and a
            // localized label for the password.
            if (idLabel.equals("")) {
                idLabel = "ID";
            }
            if (passwordLabel.equals("")) {
                passwordLabel = getString(R.string.pw);
            }
            id.setText(idLabel);
            idEdt.setHint(idHint);
            pw.setText(passwordLabel);
            pwEdt.setHint(pwHint);
            // The two eye icons swap. "visible" masks the text with the password transformation,
            // and "visibleOff" shows it in clear.
            visible.setOnClickListener(v -> {
                visible.setVisibility(View.GONE);
                visibleOff.setVisibility(View.VISIBLE);
                pwEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            });
            visibleOff.setOnClickListener(v -> {
                visible.setVisibility(View.VISIBLE);
                visibleOff.setVisibility(View.GONE);
                pwEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            });
            // The sign-up label is underlined over its full length so it reads as a link.
            SpannableString ss = new SpannableString(signUpTg);
            UnderlineSpan us = new UnderlineSpan();
            ss.setSpan(us, 0, ss.length(), 0);
            signUp.setText(ss);
            if (signUpUrl.equals("")) {
                signUp.setVisibility(View.GONE);
            } else {
                signUp.setVisibility(View.VISIBLE);
                signUp.setOnClickListener(v -> {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(signUpUrl);
                    intent.setData(uri);
                    startActivity(intent);
                });
            }
            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            close.setOnClickListener(v -> {
                try {
                    currentUrl = cancelUrl;
                    loadPage("");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(idEdt.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            ok.setText(submitTg);
            // Username is checked before password. The empty one gets focus and a toast built by
            // putting its label in place of "*" in the message template.
            ok.setOnClickListener(v -> {
                try {
                    String idStr = idEdt.getText().toString().trim();
                    String pwStr = pwEdt.getText().toString().trim();
                    String resStr = getResources().getString(R.string.pls_enter_column);
                    if (idStr.length() == 0) {
                        idEdt.requestFocus();
                        resStr = resStr.replace("*", idLabel);
                        Toast.makeText(activity, resStr, Toast.LENGTH_SHORT).show();
                    } else if (pwStr.length() == 0) {
                        pwEdt.requestFocus();
                        resStr = resStr.replace("*", passwordLabel);
                        Toast.makeText(activity.getApplicationContext(), resStr, Toast.LENGTH_SHORT).show();
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                        // Both values are URL-encoded, so user a@b and password "x y" give
                        // ?username=a%40b&password=x+y.
                        currentUrl = actionUrl + "?username=" + URLEncoder.encode(idStr, "UTF-8")
                                + "&password=" + URLEncoder.encode(pwStr, "UTF-8");
                        loadPage("");
                        dialog.dismiss();
                    }
                    // The keyboard is hidden after each tap, whether or not validation passed.
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(idEdt.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                }
            });
            cancel.setText(cancelTg);
            cancel.setOnClickListener(v -> {
                try {
                    currentUrl = cancelUrl;
                    loadPage("");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(idEdt.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
            // Any failure while building the dialog sends the device a back command instead of
            // leaving the screen without a dialog.
            sendBackCommand();
        }
    }

    /**
     * Shows the OAuth prompt with a sign-up link, a cancel that loads cancelUrl, and a submit that
     * opens actionUrl in the embedded WebView. LoginWebViewClient loads the list page again once
     * the flow reaches a known callback URL.
     */
    private void showOAuthDialog(String result) {
        try {
            // When the service now playing is the one checked here, playback is stopped before
            // sign-in and the player is marked off.
            if (AppState.playingService.equals("amazon")) {
                new StopRequester();
                AppState.playerOn = "N";
            }
            JSONObject json = new JSONObject();
            if (!result.equals("")) {
                json = new JSONObject(result);
            }
            String description = json.optString("description", "");
            String buttons = json.optString("buttons", "");
            String cancelTg = getString(R.string.cancel);
            String signUpTg = getString(R.string.sign_up);
            String okTg = getString(R.string.submit);
            if (!buttons.equals("")) {
                JSONArray jsonArray = new JSONArray(buttons);
                for (int i=0; i< jsonArray.length(); i++) {
                    JSONObject json1 = jsonArray.getJSONObject(i);
                    JSONArray id = new JSONArray(json1.optString("id"));
                    String key = id.get(2).toString();
                    switch (key) {
                        case "signup":
                            signUpTg = json1.optString("title", signUpTg);
                            oauthUrl = json1.optString("url", "");
                            break;
                        case "oauth":
                            okTg = json1.optString("title", okTg);
                            actionUrl = json1.optString("url", "");
                            break;
                        case "cancel":
                            cancelTg = json1.optString("title", cancelTg);
                            cancelUrl = json1.optString("url", "");
                            break;
                    }
                }
            }
            // The value substituted into actionUrl derives from AppState.signInKey. The md5Hex of
            // the key plus a fixed suffix is wrapped with a fixed prefix and Base64-encoded
            // without line breaks. It is then made URL-safe by swapping '+' for '-' and '/' for
            // '_', and its final character is dropped.
            String data = "{\"airmusic://airable-sign-in\",\"" + new AuthTokenFetcher().md5Hex(AppState.signInKey + ":airmusic://airable-sign-in") + "\"}";
            String encodedStr = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
            String base64Code = encodedStr.replace("+", "-").replace("/", "_");
            base64Code = base64Code.substring(0, base64Code.length() - 1);
            // ":return:" is the placeholder in the server-supplied URL that receives the encoded
            // value.
            actionUrl = actionUrl.replace(":return:", base64Code);
            View layout = View.inflate(getActivity(), R.layout.alert, null);
            TextView title = layout.findViewById(R.id.tv_alert_title);
            TextView msg = layout.findViewById(R.id.tv_alert_msg);
            TextView op = layout.findViewById(R.id.tv_op);
            TextView ok = layout.findViewById(R.id.tv_ok);
            ImageView close = layout.findViewById(R.id.iv_close);

            title.setText(AirableListFragment.title);
            msg.setText(description);
            op.setVisibility(View.VISIBLE);
            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            close.setOnClickListener(v -> {
                try {
                    loadingView.setVisibility(View.GONE);
                    currentUrl = cancelUrl;
                    loadPage("");
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });
            op.setText(signUpTg);
            // The sign-up button opens oauthUrl in whatever app handles the link; a failure is
            // ignored and the dialog stays open.
            op.setOnClickListener(v -> {
                try {
                    Uri uri = Uri.parse(oauthUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            });
            ok.setText(okTg);
            // The WebView runs JavaScript with LoginWebViewClient, which shows the loading view
            // during each page load.
            ok.setOnClickListener(v -> {
                try {
                    loadingView.setVisibility(View.VISIBLE);
                    webView.requestFocus();
                    webView.setWebViewClient(new LoginWebViewClient());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(actionUrl);
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the loading view while a page loads and reveals the WebView when it finishes. When the
     * finished URL contains one of two fixed callback paths, the fragment reloads through
     * loadPage.
     */
    private class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            loadingView.setVisibility(View.GONE);
            AirableListFragment.this.webView.setVisibility(View.VISIBLE);
            // The URL is passed as loadPage's option. loadPage only compares the option with "Y",
            // so this reloads currentUrl, and the option is handed on to the load task.
            if (url.contains("airable.io/amazon") || url.contains("airable.io/tidal/oauth")) {
                loadPage(url);
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingView.setVisibility(View.VISIBLE);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Marks polling on and makes sure the background job is scheduled. It then replaces any
     * running poll loop with a fresh one-second loop that refreshes the player bar and ends when a
     * stop is requested or a notice is pending.
     */
    private void startPolling() {
        try {
            AppState.polling = true;
            JobScheduler js = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> allJobs = js.getAllPendingJobs();
            boolean running = false;
            for (JobInfo jobInfo : allJobs) {
                // A pending job with this id means the service is already scheduled, so
                // ServiceStarter is created only when none is found.
                if (jobInfo.getId() == 3388200) {
                    running = true;
                    break;
                }
            }
            if (!running) {
                new ServiceStarter(activity);
            }
            // Old callbacks are removed first, so only one loop runs at a time.
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            pollHandler = new Handler();
            Runnable pollRunnable = new Runnable() {
                @Override
                public void run() {
                    // A requested stop cancels every pending chain and sends the stop request,
                    // which ends the loop.
                    if (AppState.stopRequested) {
                        cancelPending();
                        stopPlayback();
                    } else {
                        // The notice flag is read before updatePlayerUi, which passes the notice
                        // on. When a notice was pending, the loop does not reschedule itself.
                        boolean notice = !AppState.pendingNotice.equals("");
                        updatePlayerUi();
                        if (!notice) {
                            pollHandler.postDelayed(this, 1000);
                        }
                    }
                }
            };
            pollHandler.postDelayed(pollRunnable, 1000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the token and starts AuthTokenFetcher, then checks every 200 ms until the request is
     * done. It refetches once a token arrived or a retry already happened; otherwise it runs one
     * more token round.
     */
    private void retryRequest(String op, String title) {
        AppState.requestDone = false;
        AppState.authToken = "";
        new AuthTokenFetcher();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    // For example, if the first token fetch yields an empty token, retried becomes
                    // true and the token fetch runs again. On that second completion the retried
                    // check forces the page refetch even without a token, so at most two token
                    // fetches happen.
                    if (!AppState.authToken.equals("") || retried) {
                        retried = true;
                        fetchUrlAsync(op, title);
                    } else {
                        retried = true;
                        retryRequest(op, title);
                    }
                } else {
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * Sends an action URL to the device's action endpoint once the previous request has finished.
     * It then waits for that request and passes the reply to handleJsonResponse, which shows the
     * resulting dialog or resumes polling.
     */
    private void sendAirableAction(String url) {
        try {
            if (ready) {
                ready = false;
                loadingView.setVisibility(View.VISIBLE);
                cancelPending();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            // The action url is appended as it is, without encoding, as the url
                            // parameter of the device request.
                            String newUrl = "http://" + AppState.deviceIp + "/AirableAction?url=" + url;
                            new HttpFetcher(newUrl, 40000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        // The reply is handled only when no paged load holds
                                        // canLoad.
                                        if (canLoad) {
                                            handleJsonResponse(AppState.responseText);
                                        }
                                    } else {
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            }, 2000);
                        } else {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            ready = true;
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels pending work, clears the action bar, sends the device's back command once it is
     * free, then hands the reply to parseResponse. parseResponse routes it to a list page, a child
     * list or the launch screen.
     */
    private void sendBackCommand() {
        cancelPending();
        if (actionBar != null) {
            actionBar.setTitle(null);
            actionBar.setSubtitle(null);
        }
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    String url = "http://" + AppState.deviceIp + "/back";
                    new HttpFetcher(url, 60000);
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                // An empty child id means the id is taken from the XML reply when
                                // the reply is not JSON.
                                parseResponse("");
                            } else {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    /**
     * Used when the fragment was created without arguments. It stops the local chains, marks the
     * player off and goes to the main screen.
     */
    private void returnHome() {
        cancelPending();
        ready = false;
        AppState.playerOn = "N";
        activity.goToMain();
    }

    /**
     * Shows the stop text, creates a StopRequester once the previous request has finished, and
     * waits for it to finish before hiding the player bar and marking the player off.
     */
    private void stopPlayback() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            playBackgroundText.setText(R.string.stop);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        // The gate is reopened only after the stop request completes, so no other
                        // action can run in between.
                        new StopRequester();
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    ready = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadingView.setVisibility(View.GONE);
                                    AppState.playerOn = "N";
                                } else {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception e) {
            loadingView.setVisibility(View.GONE);
            ready = true;
        }
    }

    /**
     * The first call opens a child list fragment for the given device list id inside this
     * fragment's container; later calls go to the main screen instead. On failure the app returns
     * to its launch screen.
     */
    private void openChildFragment(String id) {
        try {
            ready = false;
            // inChild is static and reset only in onCreate, so one child is opened per fragment
            // lifetime.
            if (!inChild) {
                inChild = true;
                isHome = true;
                activity.invalidateOptionsMenu();
                Bundle args = new Bundle();
                args.putString("child", id);
                Fragment mediaFragment = new MediaListFragment();
                mediaFragment.setArguments(args);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fl, mediaFragment);
                // Added to the child back stack so Back pops the child list before leaving this
                // fragment.
                ft.addToBackStack(null);
                ft.commit();
            } else {
                activity.goToMain();
            }
        } catch (Exception e) {
            activity.prepareNavigation();
            AllApplication.getInstance().exitToLaunch(activity);
        }
    }

    /**
     * Parses a next-page reply on a worker thread into new row maps and queue entries. It posts
     * them to the main thread for appending to itemList and streamsArray, then sends the entry
     * count.
     */
    private void loadEntriesAsync(String result) {
        new Thread(() -> {
            Bundle data = new Bundle();
            ArrayList<HashMap<String, String>> newItems = new ArrayList<>();
            JSONArray newStreams = new JSONArray();
            try {
                // An empty body only stops the load-more spinner. No count is stored, so
                // onEntriesLoaded receives 0.
                if (result.equals("")) {
                    mainHandler.post(() -> refreshLayout.setLoading(false));
                } else {
                    JSONObject resultsJson = new JSONObject(result);
                    String id = resultsJson.getString("id");
                    itemsArray = new JSONArray(id);
                    String content = resultsJson.getString("content");
                    if (resultsJson.has("skip")) {
                        String skip = resultsJson.getString("skip");
                        // The skip block is kept globally for the player.
                        AppState.skipInfo = new JSONObject(skip);
                    }
                    // Only pages from one particular service turn their description into infoText;
                    // any other page clears it so the info item hides.
                    if (resultsJson.has("description") && serviceName.equals("qobuz")) {
                        infoText = resultsJson.getString("description");
                    } else {
                        infoText = null;
                    }
                    // invalidateOptionsMenu is posted because this code runs on the worker thread.
                    mainHandler.post(() -> activity.invalidateOptionsMenu());
                    JSONObject array = new JSONObject(content);
                    String entries = result;
                    if (array.has("entries")) {
                        entries = array.getString("entries");
                    }
                    // nextPageUrl is cleared first, so a last page stops further loads. It is set
                    // only when the raw text mentions pagination and the pagination object
                    // contains next.
                    nextPageUrl = "";
                    if (result.contains("\"pagination\"")) {
                        String pagination = array.getString("pagination");
                        if (pagination.contains("next")) {
                            JSONObject nextJSON = new JSONObject(pagination);
                            nextPageUrl = nextJSON.getString("next");
                        }
                    }
                    // itemsArray is reused for the entries of this page; the id array read above
                    // is no longer needed.
                    itemsArray = new JSONArray();
                    if (!entries.equals("")) {
                        itemsArray = new JSONArray(entries);
                    }
                    int len = itemsArray.length();
                    // The count sent to onEntriesLoaded is the raw number of entries on this page.
                    data.putInt("count", len);
                    if (itemsArray.length() != 0) {
                        for (int i = 0; i < len; i++) {
                            JSONObject json = itemsArray.getJSONObject(i);
                            String id1 = json.optString("id", "");
                            String title1 = json.optString("title", "");
                            String url1 = json.optString("url", "");
                            String artist1 = json.optString("artist", "");
                            String album1 = json.optString("album", "");
                            String desc1 = json.optString("description", "");
                            String actions1 = json.optString("actions", "");
                            String streams = json.optString("streams", "");
                            String images = json.optString("images", "");
                            try {
                                // A title in JSON array form, for example ["Song"], is reduced to
                                // its first element.
                                if (title1.contains("[\"")) {
                                    JSONArray arr = new JSONArray(title1);
                                    if (arr.length() > 0) {
                                        title1 = arr.get(0).toString();
                                    }
                                }
                                // Artist and album arrive as objects with a title field. A parse
                                // failure in this try leaves the remaining strings raw.
                                if (!artist1.equals("")) {
                                    JSONObject artistArray = new JSONObject(artist1);
                                    artist1 = artistArray.getString("title");
                                }
                                if (!album1.equals("")) {
                                    JSONObject albumArray = new JSONObject(album1);
                                    album1 = albumArray.getString("title");
                                }
                            } catch (Exception ignored) {
                            }
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", id1);
                            map.put("title", title1);
                            map.put("artist", artist1);
                            map.put("album", album1);
                            map.put("desc", desc1);
                            map.put("actions", actions1);
                            // num continues from the previous page's counter. After a first page
                            // of 20 rows, the next page's rows are numbered from 20.
                            map.put("num", String.valueOf(itemCounter));
                            String image = "";
                            // The second image URL is used when there are at least two; an empty
                            // one falls back to the first.
                            if (!images.equals("")) {
                                JSONArray arr = new JSONArray(images);
                                if (arr.length() > 1) {
                                    image = arr.getJSONObject(1).optString("url");
                                }
                                if (image.equals("")) {
                                    image = arr.getJSONObject(0).optString("url");
                                }
                                map.put("image", image);
                            }
                            // Only the first stream of each entry is used. Entries with a stream
                            // also join the queue; entries without one keep their url for
                            // navigation.
                            if (!streams.equals("")) {
                                JSONArray arr = new JSONArray(streams);
                                String format = arr.getJSONObject(0).optString("title");
                                String stream = arr.getJSONObject(0).optString("url");
                                map.put("format", format);
                                map.put("stream", stream);
                                JSONObject item = new JSONObject();
                                item.put("id", id1);
                                item.put("name", title1);
                                item.put("format", format);
                                item.put("stream", stream);
                                item.put("image", image);
                                item.put("artist", artist1);
                                item.put("album", album1);
                                item.put("desc", desc1);
                                newStreams.put(item);
                            } else {
                                map.put("url", url1);
                            }
                            itemCounter += 1;
                            newItems.add(map);
                        }
                    } else {
                        mainHandler.post(() -> refreshLayout.setLoading(false));
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // finally always delivers the list update and the count message. Both go through
                // the same handler in order, so rows are appended before onEntriesLoaded rebuilds
                // the adapter.
                ready = true;
                mainHandler.post(() -> {
                    // The shared list and queue are changed on the main thread rather than on this
                    // worker.
                    itemList.addAll(newItems);
                    for (int i = 0; i < newStreams.length(); i++) {
                        streamsArray.put(newStreams.opt(i));
                    }
                });
                Message message = new Message();
                message.setData(data);
                mainHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Finishes a paged load. It reopens both gates and stops the load-more spinner, and when rows
     * arrived it rebuilds the adapter while keeping the first visible position. Polling then
     * resumes if the player or external-app bar is active.
     */
    private void onEntriesLoaded(int len) {
        try {
            ready = true;
            canLoad = true;
            refreshLayout.setLoading(false);
            if (len > 0) {
                int position = listView.getFirstVisiblePosition();
                // A new adapter is built over the grown itemList, and the saved first visible
                // position is restored so the view does not jump to the top.
                listView.setAdapter(new ResultAdapter(listView, itemList));
                listView.setSelection(position);
            }
        } catch (Exception ignored) {
        } finally {
            if (AppState.playerOn.equals("Y") || AppState.spotifyActive.equals("Y")) {
                startPolling();
            }
        }
    }

    /**
     * Launches the external music app by its component and falls back to its store page when that
     * fails. Either way it records the launch, so onStart returns to the main screen, and it stops
     * the background service.
     */
    private void openSpotify() {
        if (ready) {
            ready = false;
            Intent launchIntent;
            try {
                cancelPending();
                launchIntent = new Intent(Intent.ACTION_MAIN);
                ComponentName comp = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
                launchIntent.setComponent(comp);
                startActivity(launchIntent);
            } catch (Exception e) {
                // The launch fails when the app is not installed, so the store page is opened
                // instead.
                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music"));
                startActivity(launchIntent);
            } finally {
                AppState.spotifyLaunched = true;
                ready = true;
                new ServiceStopper(activity);
            }
        }
    }

    /**
     * Shows a memory warning toast on a separate looper thread.
     */
    private boolean showOutOfMemoryWarning(Throwable e) {
        // Returns false only for a null throwable. Every real error therefore gets the toast and
        // later the process kill in uncaughtException.
        if (e == null)
            return false;

        new Thread() {
            @Override
            public void run() {
                // This new thread has no looper, so it prepares one and loops to let the toast be
                // shown.
                Looper.prepare();
                String title = activity.getResources().getString(R.string.warning);
                String msg = activity.getResources().getString(R.string.insufficient_memory)
                        + "\n" + activity.getResources().getString(R.string.msg_restart_app);
                Toast.makeText(activity, title + "\n" + msg, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();

        return true;
    }

    /**
     * Classifies the device reply in AppState.responseText. A JSON body is shown as a page. XML is
     * scanned for a list id, an update flag and a disc-menu flag, and then opens a child list. A
     * parse failure goes back to the launch screen.
     */
    private void parseResponse(String childId) {
        String result = AppState.responseText;
        sourceTag = "cloud";
        // "back" means the device answered with XML instead of a JSON page
        String type = "back";
        try {
            AppState.inCdMenu = "N";
            try {
                // Parsing is the only test: any body that parses as a JSON object is treated as a
                // page.
                new JSONObject(result);
                type = "cloud";
            } catch (JSONException ignored) {
            }
            if (type.equals("back")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(result));
                int eventType = parser.getEventType();
                String tag = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (eventType == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                        switch (tag) {
                            // An id other than "1" names a child list to open; "1" keeps the
                            // childId passed in.
                            case "id":
                                String text = parser.getText();
                                if (!text.equals("1")) {
                                    type = "List";
                                    childId = text;
                                }
                                break;
                            // The update text is stored for other screens to read.
                            case "SWUpdate":
                                AppState.swUpdate = parser.getText();
                                break;
                            // The flag is reset to "N" at the top and set to "Y" only for the text
                            // "1".
                            case "in_cd_menu":
                                String menu = parser.getText();
                                if (menu != null && menu.equals("1")) {
                                    AppState.inCdMenu = "Y";
                                }
                                break;
                        }
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            // Marking the result INVALID routes to the launch screen below.
            result = "INVALID";
        } finally {
            ready = true;
            canLoad = true;
            // The route is decided in finally, so it runs after both gates are reopened.
            if (result.contains("INVALID")) {
                activity.prepareNavigation();
                AllApplication.getInstance().exitToLaunch(activity);
            } else if (type.equals("cloud")) {
                processResult(result);
            } else {
                openChildFragment(childId);
            }
        }
    }

    /**
     * Turns itemsArray entries into row maps and a fresh streamsArray queue, remembering the first
     * entry's fields. A program page whose first entry is playable starts playing at once;
     * otherwise the list is shown with loading of the next page wired in.
     */
    private void buildListItems() {
        try {
            int len = itemsArray.length();
            streamsArray = new JSONArray();
            loadingView.setVisibility(View.GONE);
            // itemCounter is reset to restart row numbering, and it also serves as the loop index.
            itemCounter = 0;
            String actions, streams, image, format, artist, album, desc;
            String fmtTitle = "", fmtStream = "", fmtImage = "", fmtFormat = "", fmtArtist = "", fmtAlbum = "", fmtId = "";
            while (itemCounter < len) {
                JSONObject json = itemsArray.getJSONObject(itemCounter);
                String id = json.optString("id", "");
                String title = json.optString("title", "");
                String url = json.optString("url", "");
                artist = json.optString("artist", "");
                album = json.optString("album", "");
                desc = json.optString("description", "");
                actions = json.optString("actions", "");
                streams = json.optString("streams", "");
                String images = json.optString("images", "");
                // The first entry's id must parse as an array; its third element becomes the
                // stream id for program autoplay.
                if (itemCounter == 0) {
                    JSONArray idArray = new JSONArray(id);
                    fmtId = idArray.get(2).toString();
                    fmtTitle = title;
                }
                try {
                    if (title.contains("[\"")) {
                        JSONArray arr = new JSONArray(title);
                        if (arr.length() > 0) {
                            title = arr.get(0).toString();
                        }
                    }
                    if (!artist.equals("")) {
                        JSONObject artistArray = new JSONObject(artist);
                        artist = artistArray.getString("title");
                        if (itemCounter == 0) {
                            fmtArtist = artist;
                        }
                    }
                    if (!album.equals("")) {
                        JSONObject albumArray = new JSONObject(album);
                        album = albumArray.getString("title");
                        if (itemCounter == 0) {
                            fmtAlbum = album;
                        }
                    }
                } catch( Exception ignored) {}
                HashMap<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("title", title);
                map.put("artist", artist);
                map.put("album", album);
                map.put("desc", desc);
                map.put("actions", actions);
                map.put("num", String.valueOf(itemCounter));
                image = "";
                // optString gives the text "null" for a JSON null, so that value is skipped as
                // well as the empty string.
                if (!images.equals("") && !images.equals("null")) {
                    JSONArray arr = new JSONArray(images);
                    if (arr.length() > 1) {
                        image = arr.getJSONObject(1).optString("url");
                    }
                    if (image.equals("")) {
                        image = arr.getJSONObject(0).optString("url");
                    }
                    if (itemCounter == 0) {
                        fmtImage = image;
                    }
                    map.put("image", image);
                }
                // An actions list containing a positive rating action is stored globally; the last
                // such entry wins.
                if (!actions.equals("") && actions.contains("rate.positive")) {
                    AppState.actionsArray = new JSONArray(actions);
                }
                // Entries with a stream join the queue under the same fields the player reads (id,
                // name, format, stream and so on). Entries without one keep their url.
                if (!streams.equals("") && !streams.equals("null")) {
                    JSONArray arr = new JSONArray(streams);
                    format = arr.getJSONObject(0).optString("title");
                    String stream = arr.getJSONObject(0).optString("url");
                    if (itemCounter == 0) {
                        fmtStream = stream;
                        fmtFormat = format;
                    }
                    map.put("format", format);
                    map.put("stream", stream);
                    // add all stream to stream array
                    JSONObject item = new JSONObject();
                    item.put("id", id);
                    item.put("name", title);
                    item.put("format", format);
                    item.put("stream", stream);
                    item.put("image", image);
                    item.put("artist", artist);
                    item.put("album", album);
                    item.put("desc", desc);
                    streamsArray.put(item);
                } else {
                    map.put("url", url);
                }
                itemList.add(map);
                itemCounter += 1;
            }
            // Program pages start playing unless the page was reached with sourceTag "cloud_back".
            if (AppState.isProgram && !sourceTag.equals("cloud_back")) {
                // Without a title or stream on the first entry, currentUrl is fetched again
                // instead of playing.
                if (fmtTitle.equals("") || fmtStream.equals("")) {
                    loadPage("");
                } else {
                    AppState.artworkUrl = fmtImage;
                    AppState.albumName = "- - -";
                    AppState.artistName = "- - -";
                    AppState.formatName = "- - -";
                    if (!fmtFormat.equals("")) {
                        AppState.formatName = fmtFormat;
                    }
                    if (!fmtArtist.equals("")) {
                        AppState.artistName = fmtArtist;
                    }
                    if (!fmtAlbum.equals("")) {
                        AppState.albumName = fmtAlbum;
                    }
                    AppState.streamId = fmtId;
                    startPlayback(fmtTitle, fmtStream);
                }
            } else {
                // A fresh adapter is always built here, because processResult has just replaced
                // itemList.
                listView.setAdapter(new ResultAdapter(listView, itemList));
                listView.setVisibility(View.VISIBLE);
                // Pull-to-refresh only ends its spinner. Load-more fetches nextPageUrl unless it
                // is empty or the gate is closed.
                refreshLayout.setOnRefreshListener(() -> refreshLayout.setRefreshing(false));
                refreshLayout.setOnLoadListener(() -> {
                    if (nextPageUrl.equals("") || !ready) {
                        refreshLayout.setLoading(false);
                    } else {
                        loadPage("Y");
                    }
                });
            }
        } catch (Exception ignored) {
        } finally {
            // The gate is reopened even when building fails halfway.
            ready = true;
        }
    }

    /**
     * Checks that the fetched body is JSON and stops playback when the URL logs out of the service
     * now playing. It then appends the next page (option "Y") or shows a full page; a non-JSON
     * body opens device list 159 instead. Nothing happens while canLoad is false.
     */
    final void handleResponse(String option) {
        String result = AppState.responseText;
        try {
            // A non-JSON body is marked INVALID_CMD rather than thrown, so it reaches the routing
            // below.
            try {
                new JSONObject(result);
            } catch (JSONException e) {
                result = "INVALID_CMD";
            }
            // Logging out of the service that is playing stops playback first.
            if (currentUrl.contains("/logout") && AppState.playerOn.equals("Y")) {
                if (currentUrl.contains(AppState.playingService)) {
                    new StopRequester();
                    AppState.playerOn = "N";
                }
            }
        } catch (Exception e) {
            if (canLoad) {
                openChildFragment("159");
            }
            return;
        }
        // While a paged load holds canLoad, the reply is dropped.
        if (canLoad) {
            if (!result.contains("INVALID_CMD")) {
                // "Y" is the load-more path. Both gates stay closed until onEntriesLoaded reopens
                // them.
                if (option.equals("Y")) {
                    ready = false;
                    canLoad = false;
                    loadEntriesAsync(result);
                } else {
                    ready = true;
                    processResult(result);
                }
            } else {
                openChildFragment("159");
            }
        }
    }

    /**
     * Finds the queue position of AppState.streamId in streamsArray, stores the previous and next
     * names and URLs with wrap-around, publishes the queue and opens the music screen.
     */
    private void startPlayback(String title, String itemUrl) {
        try {
            if (ready) {
                ready = false;
                String op = "";
                int position;
                // Program pages skip queue lookup, except for one service, and then use position
                // 0.
                if (streamsArray != null && (!AppState.isProgram || serviceName.equals("deezer"))) {
                    int index = 0;
                    // A linear search on the third id element. With 5 entries and a match at index
                    // 2: prev is entry 1, position is 3 and next is entry 3. A match at index 4
                    // wraps next to entry 0. A match at index 0 leaves prev empty.
                    while (true) {
                        if (index >= streamsArray.length()) {
                            // current stream not in the list: use the second entry
                            index = 1;
                            break;
                        }
                        String id = streamsArray.getJSONObject(index).getString("id");
                        if (new JSONArray(id).get(2).toString().equals(AppState.streamId)) {
                            break;
                        }
                        index++;
                    }
                    // position is one-based: the matched index plus one.
                    int preVal = index - 1;
                    position = index + 1;
                    if (preVal == -1) {
                        AppState.prevName = "";
                        AppState.prevUrl = "";
                    } else {
                        JSONObject preJson = streamsArray.getJSONObject(preVal);
                        AppState.prevUrl = preJson.getString("stream");
                        AppState.prevName = preJson.getString("name");
                    }
                    // Wrap-around: a position past the last entry points next back to entry 0.
                    int nextVal = position <= streamsArray.length() - 1 ? position : 0;
                    JSONObject nextJson = streamsArray.getJSONObject(nextVal); // back to first index
                    AppState.nextUrl = nextJson.getString("stream");
                    AppState.nextName = nextJson.getString("name");
                } else {
                    position = 0;
                }
                // The "BPM" op is passed only when nowTitle and nowStream hold the literal strings
                // "name" and "stream".
                if (AppState.nowTitle.equals("name") && AppState.nowStream.equals("stream")) {
                    op = "BPM";
                }
                // The player gets the same array object as the queue.
                AppState.queueArray = streamsArray;
                activity.openMusic(serviceName, position, title, itemUrl, op);
            }
        } catch (Exception e) {
            ready = true;
        }
    }

    /**
     * Reads the vol and mute integers from the XML reply, repeats the volume to grouped rooms when
     * there are any, and always resumes polling.
     */
    private void parseVolumeXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            String tag = null;
            String xmlVal;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    if (tag != null) {
                        switch (tag) {
                            case "vol":
                                xmlVal = parser.getText();
                                if (xmlVal != null) {
                                    // A non-numeric value throws and skips the rest of the parse;
                                    // finally still reopens the gate and restarts polling.
                                    AppState.volume = Integer.parseInt(xmlVal);
                                }
                                break;
                            case "mute":
                                xmlVal = parser.getText();
                                if (xmlVal != null) {
                                    AppState.mute = Integer.parseInt(xmlVal);
                                }
                                break;
                        }
                    }
                }
                eventType = parser.next();
            }
            // Other rooms get the same volume request through DeviceCommand, with the DDD host
            // placeholder left in place.
            if (AppState.multiRoomIps.size() > 0) {
                new DeviceCommand("vol", volumeUrlTemplate);
            }
        } catch (Exception ignored) {
        } finally {
            ready = true;
            startPolling();
        }
    }

    /**
     * Flips the play and pause buttons at once and, in multi-play mode, sends the command to
     * grouped rooms. It then sends the toggle to this device once the previous request has
     * finished, and restarts polling when it completes.
     */
    private void sendPlayPause(String action) {
        try {
            // With polling marked off, updatePlayerUi keeps the loading view up until startPolling
            // runs again after the toggle.
            AppState.polling = false;
            loadingView.setVisibility(View.VISIBLE);
            playBackgroundText.setText(R.string.pls_wait);
            // The icons flip before the device answers; the next poll corrects them from
            // AppState.playState on supported models.
            if (action.equals("pause")) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
            // The multi-play URL keeps the DDD host placeholder, as volumeUrlTemplate does.
            if (AppState.multiPlay.equals("Y")) {
                if (AppState.multiRoomIps.size() > 0) {
                    new DeviceCommand("multi_play", "http://DDD/PlayOP?cmd=PlayPause");
                }
            }
            // The local toggle waits until the previous request has finished, checking every 500
            // ms.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause";
                        new HttpFetcher(url, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    ready = true;
                                    startPolling();
                                } else {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception e) {
            loadingView.setVisibility(View.GONE);
            ready = true;
        }
    }

    /**
     * Sends volumeUrlTemplate with DDD replaced by the device IP, then, if the reply is valid,
     * parses its volume and mute. Without a template or an IP it only reopens the gate.
     */
    private void sendVolumeCommand() {
        try {
            // volumeUrlTemplate is null until a mute button or the seek bar has built it.
            if (volumeUrlTemplate != null && AppState.deviceIp != null) {
                cancelPending();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            // For example, the template built at seek-bar progress 12 becomes the
                            // setvol request with vol=12 and mute=0 on the device's own host.
                            String url = volumeUrlTemplate.replace("DDD", AppState.deviceIp);
                            new HttpFetcher(url, 5000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        ready = true;
                                        // A reply containing INVALID_CMD skips parsing.
                                        if (!AppState.responseText.contains("INVALID_CMD")) {
                                            parseVolumeXml();
                                        }
                                    } else {
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                        } else {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                ready = true;
            }
        } catch (Exception e) {
            ready = true;
        }
    }

    /**
     * Handles the reply of an action or a pending notice. An empty reply just resumes polling. A
     * notice while one particular service is playing reopens its player. Otherwise it sets the
     * title and shows a selection or message dialog.
     */
    private void handleJsonResponse(String result) {
        try {
            ready = true;
            // The text after ?r= in currentUrl becomes hiddenValue, which the selection dialog
            // later sends; .../x?r=abc gives "abc". idx > 0 ignores a URL that starts with the
            // marker.
            int idx = currentUrl.indexOf("?r=");
            if (idx > 0) {
                hiddenValue = currentUrl.substring(idx + 3);
            }
            // "null" is tested because a missing reply may arrive as that literal text.
            if (result.equals("") || result.equals("null")) {
                startPolling();
            } else {
                JSONObject json = new JSONObject(result);
                String id = json.getString("id");
                itemsArray = new JSONArray(id);
                String showId = itemsArray.get(2).toString();
                String dialogTitle;
                // The third id element is the reply kind.
                if (showId.equals("notice") && AppState.playingService.equals("amazon")) {
                    cancelPending();
                    activity.openMusic("amazon", 1, AppState.nowTitle, AppState.nowStream, "BPM");
                } else {
                    // System replies get a generic error title instead of their own.
                    if (showId.equals("system")) {
                        dialogTitle = getResources().getString(R.string.error);
                    } else {
                        dialogTitle = json.getString("title");
                    }
                    title = dialogTitle;
                    // The whole reply object is passed on as text, serialised again from the
                    // parsed object.
                    String htmlBytes = json.toString();
                    // Playlist choice and creation use the selection dialog; everything else uses
                    // the message dialog.
                    if (showId.contains("playlist.choose") || showId.contains("playlist.new")) {
                        showSelectDialog(htmlBytes);
                    } else {
                        showMessageDialog(htmlBytes);
                    }
                }
            }
        } catch (Exception e) {
            loadingView.setVisibility(View.GONE);
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders one fetched page. It resets list state, classifies the page from its id array,
     * stores title, pagination, collection size and info text, and starts AppService with the page
     * title. It then shows a dialog for form pages or builds the list; on failure it either logs
     * out and reloads or shows the empty view.
     */
    private void processResult(String result) {
        String urlTail = "";
        String subtitle = null;
        try {
            webView.setVisibility(View.GONE);
            itemCounter = 0;
            AppState.collectionSize = 0;
            itemsArray = new JSONArray();
            itemList = new ArrayList<>();
            // Pending chains are cancelled only when no player is on or the external-app bar is
            // active.
            if (AppState.playerOn.equals("N") || AppState.spotifyActive.equals("Y")) {
                cancelPending();
            }
            // The last seven characters are kept so the catch block can compare them with a fixed
            // service path.
            if (currentUrl.contains("http")) {
                int len = currentUrl.length();
                urlTail = currentUrl.substring(len - 7, len);
            }
            // "Error" is treated like an empty body and shows the empty view.
            if (result.equals("") || result.equals("Error")) {
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                JSONObject json = new JSONObject(result);
                String idStr = json.getString("id");
                itemsArray = new JSONArray(idStr);
                serviceName = itemsArray.get(0).toString();
                // id is [service, kind, page type]. For example, ["svc","listing","search"]
                // becomes a plain list, while kind "program" marks an autoplay page.
                String id0 = itemsArray.get(1).toString();
                String pageType = itemsArray.get(2).toString();
                // Page types are folded into fewer cases: choose and playlist.new become "choose",
                // and system, remove, insert, notice or error become "message".
                if (pageType.contains("choose") || pageType.contains("playlist.new")) {
                    pageType = "choose";
                } else if (pageType.contains("system") || pageType.contains("remove") || pageType.contains("insert") || pageType.contains("notice") || pageType.equals("error")) {
                    pageType = "message";
                }
                AppState.isProgram = false;
                // AppState.isProgram was cleared above, so only program pages set it.
                switch (id0) {
                    case "listing":
                        if (pageType.equals("search")) {
                            pageType = "list";
                        }
                        break;
                    case "program":
                        AppState.isProgram = true;
                        break;
                }
                String entries;
                // Form pages hand the whole object to their dialog. List pages record url, title
                // and content details.
                switch (pageType) {
                    case "choose":
                    case "login":
                    case "message":
                    case "oauth":
                    case "search":
                        title = json.getString("title");
                        entries = json.toString();
                        break;
                    default:
                        // currentUrl becomes the page's own url, which later reloads and the
                        // program retry use.
                        currentUrl = json.getString("url");
                        title = json.getString("title");
                        String content = json.getString("content");
                        // The skip block is kept globally for the player.
                        if (json.has("skip")) {
                            String skip = json.getString("skip");
                            AppState.skipInfo = new JSONObject(skip);
                        }
                        if (json.has("description") && serviceName.equals("qobuz")) {
                            infoText = json.getString("description");
                        } else {
                            infoText = null;
                        }
                        activity.invalidateOptionsMenu();
                        JSONObject array = new JSONObject(content);
                        if (array.has("entries")) {
                            entries = array.getString("entries");
                        } else {
                            entries = result;
                        }
                        // nextPageUrl is cleared so a page without pagination disables load-more.
                        nextPageUrl = "";
                        Iterator<String> keys = array.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            switch (key) {
                                case "collection":
                                    String collection = array.getString(key);
                                    JSONObject collectionObj = new JSONObject(collection);
                                    // Size and limit are read only when the collection text
                                    // mentions them.
                                    if (collection.contains("size")) {
                                        AppState.collectionSize = collectionObj.getInt("size");
                                    }
                                    if (collection.contains("limit")) {
                                        AppState.collectionLimit = collectionObj.getInt("limit");
                                    }
                                    break;
                                case "pagination":
                                    String pagination = array.getString(key);
                                    JSONObject paginationObj = new JSONObject(pagination);
                                    // Program pages store prev and next as track URLs for the
                                    // player and clear the names. Other pages keep the page info
                                    // and the next page URL for load-more.
                                    if (AppState.isProgram) {
                                        AppState.prevUrl = paginationObj.getString("prev");
                                        AppState.nextUrl = paginationObj.getString("next");
                                        AppState.nextName = "";
                                        AppState.prevName = "";
                                    } else {
                                        if (pagination.contains("pages")) {
                                            String page = paginationObj.getString("pages");
                                            AppState.pageInfo = new JSONObject(page);
                                        }
                                        if (pagination.contains("next")) {
                                            nextPageUrl = paginationObj.getString("next");
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                }
                // AppService is started for each parsed page, with this activity's class name and
                // the page title as extras.
                String serviceActStr = AppState.packageName + ".ListActivity";
                Intent intent = new Intent();
                intent.setClass(activity, AppService.class);
                intent.putExtra("act", serviceActStr);
                intent.putExtra("path", title);
                activity.startService(intent);
                // Dialog pages never build a list, so itemList stays empty for them.
                switch (pageType) {
                    case "login":
                        showLoginDialog(serviceName, entries);
                        break;
                    case "choose":
                    case "search":
                        showSelectDialog(entries);
                        break;
                    case "message":
                        showMessageDialog(entries);
                        break;
                    case "oauth":
                        showOAuthDialog(entries);
                        break;
                    default:
                        // A body starting with "[" is counted directly. The count replaces
                        // collectionSize when collectionSize is 0 or smaller, so size 10 with 25
                        // entries shows 25. itemsArray then holds the entries that buildListItems
                        // reads.
                        String firstChar = entries.substring(0, 1);
                        if (firstChar.equals("[")) {
                            itemsArray = new JSONArray(entries);
                            if (AppState.collectionSize == 0 || AppState.collectionSize < itemsArray.length()) {
                                AppState.collectionSize = itemsArray.length();
                            }
                        }
                        loadingView.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        if (AppState.collectionSize == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            buildListItems();
                        }
                        // The subtitle reads "Total : n", using the size after that correction.
                        subtitle = getResources().getString(R.string.total) + " : " + AppState.collectionSize;
                        break;
                }
            }
            // The menu is refreshed again, so the info and home items match the new infoText and
            // isHome.
            activity.invalidateOptionsMenu();
            if (actionBar != null) {
                if (title.contains("[\"")) {
                    JSONArray arr = new JSONArray(title);
                    if (arr.length() > 0) {
                        title = arr.getString(0);
                    }
                }
                actionBar.setTitle(title);
                if (AppState.collectionSize > 0) {
                    actionBar.setSubtitle(subtitle);
                }
            }
        } catch (Exception e) {
            // A failure on a URL ending in the fixed service path appends "/logout" and reloads;
            // any other failure shows the empty view.
            if (urlTail.equals("/amazon")) {
                currentUrl += "/logout";
                loadPage("");
            } else {
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        } finally {
            // Polling resumes after every page while the player or external-app bar is active.
            if (AppState.playerOn.equals("Y") || AppState.spotifyActive.equals("Y")) {
                startPolling();
            }
        }
    }

    /**
     * Refreshes the player bar from AppState on each poll. It shows the loading view while busy or
     * not polling, passes any pending notice on, and updates the volume and mute icons, play/pause
     * on supported models, and the status or now-playing text.
     */
    private void updatePlayerUi() {
        // A busy device or paused polling keeps the loading view over the bar.
        if (AppState.busy || !AppState.polling) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
        // A pending notice cancels the chains and is shown through handleJsonResponse.
        if (!AppState.pendingNotice.equals("")) {
            cancelPending();
            handleJsonResponse(AppState.pendingNotice);
        }
        ready = true;
        volumeSeekBar.setProgress(AppState.volume);
        if (AppState.mute == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }
        // The model prefix before the first underscore ("ABC" from "ABC_2") must be listed in
        // AppState.playPauseModels, and AppState.versionNumber must reach the threshold, for
        // play/pause to apply. Then playState "9" shows play and any other state shows pause.
        String prefix = AppState.model.split("_")[0];
        if (AppState.versionNumber >= 20191224 && Arrays.asList(AppState.playPauseModels).contains(prefix)) {
            if (AppState.playState.equals("9")) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        // playState "1" and "3" show the connecting text and "99" the wait text. Other states show
        // the now-playing title, written only when it differs from what is shown.
        switch (AppState.playState) {
            case "1":
            case "3":
                playBackgroundText.setText(R.string.connecting);
                break;
            case "99":
                playBackgroundText.setText(R.string.pls_wait);
                break;
            default:
                if (!AppState.nowTitle.equals("")) {
                    // With the external-app bar active, the title goes to its text; otherwise it
                    // goes to the player bar.
                    if (AppState.spotifyActive.equals("Y") && !spotifyText.getText().equals(AppState.nowTitle)) {
                        spotifyText.setText(AppState.nowTitle);
                    } else if (!playBackgroundText.getText().equals(AppState.nowTitle)) {
                        playBackgroundText.setText(AppState.nowTitle);
                    }
                }
                break;
        }
    }

    /**
     * Stops both the request chain and the poll loop and marks polling off. Many actions call it
     * first, so callbacks of an older chain do not run after the new one starts.
     */
    private void cancelPending() {
        try {
            AppState.polling = false;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            // The player bar is hidden too when no playback is on.
            if (AppState.playerOn.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a message page with a single confirm button. Confirm or close loads actionUrl when the
     * page supplied one; otherwise they just hide the loading view.
     */
    private void showMessageDialog(String result) {
        try {
            JSONObject json = new JSONObject();
            if (!result.equals("")) {
                json = new JSONObject(result);
            }
            String description = json.optString("description", "");
            // Without a description, the message field or a generic error text is shown and
            // actionUrl is cleared, so a URL left from an earlier dialog is not followed.
            if (description.equals("")) {
                description = json.optString("message", getString(R.string.error));
                actionUrl = "";
            }
            String buttons = json.optString("buttons", "");
            String okTg = getString(R.string.ok);
            // Back and finish buttons set the confirm label and target; a later one overrides an
            // earlier one.
            if (!buttons.equals("")) {
                JSONArray jsonArray = new JSONArray(buttons);
                for (int i=0; i< jsonArray.length(); i++) {
                    JSONObject json1 = jsonArray.getJSONObject(i);
                    JSONArray id = new JSONArray(json1.optString("id"));
                    String key = id.get(2).toString();
                    switch (key) {
                        case "back":
                        case "finish":
                            okTg = json1.optString("title", okTg);
                            actionUrl = json1.optString("url", "");
                            break;
                    }
                }
            }
            View layout = View.inflate(getActivity(), R.layout.alert, null);
            TextView title = layout.findViewById(R.id.tv_alert_title);
            TextView msg = layout.findViewById(R.id.tv_alert_msg);
            TextView ok = layout.findViewById(R.id.tv_ok);
            ImageView close = layout.findViewById(R.id.iv_close);
            title.setText(AirableListFragment.title);
            msg.setText(description);
            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            // Close does exactly what confirm does.
            close.setOnClickListener(v -> {
                try {
                    if (!actionUrl.equals("")) {
                        loadingView.setVisibility(View.VISIBLE);
                        currentUrl = actionUrl;
                        loadPage("");
                    } else {
                        loadingView.setVisibility(View.GONE);
                    }
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });
            ok.setText(okTg);
            ok.setOnClickListener(v -> {
                try {
                    if (!actionUrl.equals("")) {
                        loadingView.setVisibility(View.VISIBLE);
                        currentUrl = actionUrl;
                        loadPage("");
                    } else {
                        loadingView.setVisibility(View.GONE);
                    }
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ignored) {
            ready = true;
        }
    }

    /**
     * Fetches currentUrl on a new thread with the stored Authorization header and three-second
     * timeouts. It stores the body in responseBody, empty on any failure, and always notifies
     * ErrorHandler with op and title.
     */
    public void fetchUrlAsync(final String op, final String title){
        cancelPending();
        loadingView.setVisibility(View.VISIBLE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // currentUrl is read when the thread runs, not when the method is called.
                    conn = (HttpURLConnection) new URL(currentUrl).openConnection();
                    String authorization = AppState.authHeader;
                    // The header is AppState.authHeader as stored; retryRequest refreshes the
                    // token before the second attempt.
                    conn.setRequestProperty("Authorization", authorization);
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, so the body is joined into one line, which
                    // JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    // responseBody is written from the worker thread and read by ErrorHandler
                    // after the message arrives.
                    responseBody = builder.toString();
                } catch (Exception ignored) {
                    responseBody = "";
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // The message is sent in finally, so the main thread hears about every
                    // attempt, including failures.
                    Bundle data = new Bundle();
                    data.putString("op", op);
                    data.putString("title", title);
                    Message message = new Message();
                    message.setData(data);
                    dataHandler.sendMessage(message);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Starts a page load when the gate is open. "Y" loads nextPageUrl as a continuation without
     * the full-screen loading view. Anything else reloads currentUrl with the action bar cleared.
     * A load task is posted to run after 200 ms.
     */
    public void loadPage(String option) {
        if (ready) {
            ready = false;
            cancelPending();
            // For a continuation, nextPageUrl is copied into currentUrl, which is the URL
            // fetchUrlAsync reads.
            if (option.equals("Y")) {
                currentUrl = nextPageUrl;
            } else {
                loadingView.setVisibility(View.VISIBLE);
                if (actionBar != null) {
                    actionBar.setTitle(null);
                    actionBar.setSubtitle(null);
                }
            }
            // The task gets the fragment and the option, and runs on this new handler, which
            // cancelPending can clear.
            handler = new Handler();
            handler.postDelayed(new AirableLoadTask(this, option), 200);
        }
    }

    /**
     * Restores the scrolling now-playing text on whichever bar is active. If the external app was
     * launched earlier, it goes back to the main screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Single line plus selected state lets the long title scroll.
            if (AppState.playerOn.equals("Y") && playBackgroundText != null
                    && !AppState.nowTitle.equals("")) {
                playBackgroundText.setText(AppState.nowTitle);
                playBackgroundText.setSingleLine(true);
                playBackgroundText.setSelected(true);
                playBackgroundText.setFocusable(true);
            }
            if (AppState.spotifyActive.equals("Y") && spotifyText != null
                    && !AppState.nowTitle.equals("")) {
                spotifyText.setText(AppState.nowTitle);
                spotifyText.setSingleLine(true);
                spotifyText.setSelected(true);
                spotifyText.setFocusable(true);
            }
            // After the external app was launched, this screen is left in favour of the main
            // screen.
            if (AppState.spotifyLaunched) {
                loadingView.setVisibility(View.VISIBLE);
                cancelPending();
                activity.goToMain();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows and wires the player bar: play/pause on supported models or stop otherwise, a
     * tap-through to the music or device player when allowed, mute and unmute buttons and the
     * volume seek bar. Each control is guarded by the ready gate.
     */
    public void setupPlayer() {
        try {
            playerLayout.setVisibility(View.VISIBLE);
            // Same model and version test as updatePlayerUi; unsupported models get only the stop
            // button.
            String prefix = AppState.model.split("_")[0];
            if (AppState.versionNumber >= 20191224 && Arrays.asList(AppState.playPauseModels).contains(prefix)) {
                stopButton.setVisibility(View.GONE);
                if (!AppState.playState.equals("9")) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            } else {
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            }
            ready = true;
            // Without this flag the bar has no tap-through and the back-to-player button stays
            // hidden.
            if (AppState.canOpenPlayer.equals("Y")) {
                playerLayout.setOnClickListener(v -> {
                    if (ready) {
                        ready = false;
                        cancelPending();
                        // An empty playingService opens the device player rather than a service
                        // player.
                        if (!AppState.playingService.equals("")) {
                            activity.openMusic(AppState.playingService, 1, AppState.nowTitle, AppState.nowStream, "BPM");
                        } else {
                            activity.openPlayer(AppState.model, AppState.nowTitle, AppState.nowStream, "BPM");
                        }
                    }
                });
                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(v -> {
                    try {
                        if (ready) {
                            ready = false;
                            cancelPending();
                            if (!AppState.playingService.equals("")) {
                                activity.openMusic(AppState.playingService, 1, AppState.nowTitle, AppState.nowStream, "BPM");
                            } else {
                                activity.openPlayer(AppState.model, AppState.nowTitle, AppState.nowStream, "BPM");
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
            }
            // Stop cancels the chains first, then runs the stop sequence.
            stopButton.setOnClickListener(v -> {
                if (ready) {
                    ready = false;
                    cancelPending();
                    stopPlayback();
                }
            });
            playButton.setOnClickListener(v -> {
                if (ready) {
                    ready = false;
                    sendPlayPause("play");
                }
            });
            pauseButton.setOnClickListener(v -> {
                if (ready) {
                    ready = false;
                    sendPlayPause("pause");
                }
            });
            (AppState.mute == 1 ? volumeButton : muteButton).setVisibility(View.GONE);
            // Touch down only stops background work; the command is sent on release, which also
            // swaps the icons. Returning true consumes every event, so no click follows.
            muteButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        cancelPending();
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ready) {
                        ready = false;
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                        // Unmuting keeps the current volume; DDD is replaced with the device IP
                        // when sent.
                        volumeUrlTemplate = "http://" + "DDD" + "/setvol?vol=" + AppState.volume + "&mute=0";
                        sendVolumeCommand();
                    }
                    return true;
                }
                return true;
            });
            volumeButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ready) {
                        cancelPending();
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ready) {
                        ready = false;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        volumeUrlTemplate = "http://" + "DDD" + "/setvol?vol=" + AppState.volume + "&mute=1";
                        sendVolumeCommand();
                    }
                    return true;
                }
                return true;
            });
            // The seek bar's range comes from AppState.maxVol.
            volumeSeekBar.setMax(AppState.maxVol);
            volumeSeekBar.setProgress(AppState.volume);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volSeekBar, int progress, boolean fromUser) {
                    // Dragging to 0 counts as mute. The template is only built here and is sent
                    // when the drag ends; progress 0 gives vol=0&mute=1 and progress 15 gives
                    // vol=15&mute=0.
                    int mute = 0;
                    if (volSeekBar.getProgress() == 0) {
                        mute = 1;
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    volumeUrlTemplate = "http://" + "DDD" + "/setvol?vol=" + progress + "&mute=" + mute;
                }
                @Override
                public void onStartTrackingTouch(SeekBar volSeekBar) {
                    // Starting a drag stops polling, so a poll cannot reset the seek bar mid-drag.
                    if (ready) {
                        cancelPending();
                    }
                }
                @Override
                public void onStopTrackingTouch(SeekBar volSeekBar) {
                    // Releasing sends the last template built during the drag.
                    if (ready) {
                        ready = false;
                        sendVolumeCommand();
                    }
                }
            });
            // The title starts scrolling on the bar right away.
            playBackgroundText.setText(AppState.nowTitle);
            playBackgroundText.setSingleLine(true);
            playBackgroundText.setSelected(true);
            playBackgroundText.setFocusable(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the external-app bar with the current title and makes both its text and its button
     * open the external app. It then starts polling to keep the title current.
     */
    public void setupSpotifyBar() {
        try {
            spotifyLayout.setVisibility(View.VISIBLE);
            if (!AppState.nowTitle.equals("")) {
                spotifyText.setText(AppState.nowTitle);
                spotifyText.setSelected(true);
            }
            spotifyText.setOnClickListener(v -> openSpotify());
            openSpotifyButton.setOnClickListener(v -> openSpotify());
            // Polling keeps the external-app bar's title in step with AppState.nowTitle.
            startPolling();
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the views, then either loads currentUrl or renders the JSON passed in the arguments.
     * Finally it shows the player or external-app bar according to AppState.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshLayout = rootView.findViewById(R.id.RL);
        loadingView = rootView.findViewById(R.id.ll_load);
        loadingView.setVisibility(View.VISIBLE);
        webView = rootView.findViewById(R.id.wv);
        webView.setVisibility(View.GONE);
        emptyView = rootView.findViewById(R.id.tv_empty);
        emptyView.setText(R.string.empty);
        listView = rootView.findViewById(R.id.lv);
        playerLayout = rootView.findViewById(R.id.ll_player);
        stopButton = rootView.findViewById(R.id.ib_stop);
        playButton = rootView.findViewById(R.id.ib_play);
        pauseButton = rootView.findViewById(R.id.ib_pause);
        muteButton = rootView.findViewById(R.id.ib_mute);
        volumeButton = rootView.findViewById(R.id.ib_volume);
        volumeSeekBar = rootView.findViewById(R.id.sb);
        playBackgroundText = rootView.findViewById(R.id.tv_play_background);
        playBackgroundText.setSelected(true);
        backPlayButton = rootView.findViewById(R.id.ib_back_play);
        spotifyLayout = rootView.findViewById(R.id.ll_player_spotify);
        spotifyText = rootView.findViewById(R.id.tv_play_spotify);
        openSpotifyButton = rootView.findViewById(R.id.ib_open_spotify);
        // An empty url argument means the caller passed the page body directly as "json".
        if (!currentUrl.equals("")) {
            loadPage("");
        } else {
            processResult(responseBody);
        }
        // The player bar is hidden after the load starts, and setupPlayer shows it again when
        // playback is on and the bar is allowed.
        playerLayout.setVisibility(View.GONE);
        if (AppState.playerOn.equals("Y") && AppState.showPlayer.equals("Y")) {
            setupPlayer();
        }
        spotifyLayout.setVisibility(View.GONE);
        if (AppState.spotifyActive.equals("Y")) {
            setupSpotifyBar();
        }
    }

    /**
     * Resets static flags for this instance and reads the url, json, home and from arguments. It
     * enables the up button, measures the placeholder art, and installs this fragment as the
     * process's default uncaught exception handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (ListActivity) getActivity();
        // Static flags are reset here because their values outlive earlier instances.
        canLoad = true;
        ready = true;
        if (activity != null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        nextPageUrl = "";
        inChild = false;
        isHome = false;
        // The placeholder drawable's size sets the artwork target size for every row.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_album_s);
        albumWidth = bitmap.getWidth();
        albumHeight = bitmap.getHeight();
        Bundle b = getArguments();
        // Without arguments there is nothing to load, so the fragment leaves for the main screen.
        if (b == null) {
            returnHome();
        } else {
            currentUrl = b.getString("url", "");
            responseBody = b.getString("json", "");
            isHome = b.getBoolean("home", false);
            sourceTag = b.getString("from", "");
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar = bar;
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        // Installed for the whole process; onDestroy restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_load, container, false);
        return rootView;
    }

    /**
     * The info item is visible only when infoText is set, and the home item is hidden while isHome
     * is true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (infoText == null) {
            menu.findItem(R.id.action_info).setVisible(false);
        } else {
            menu.findItem(R.id.action_info).setVisible(true);
        }
        // isHome is set when a child list is opened or the home item is used, so the home item
        // hides in those states.
        boolean rm = isHome;
        MenuItem home = menu.findItem(R.id.action_cloud);
        if (rm) {
            home.setVisible(false);
        } else {
            home.setVisible(true);
        }
    }

    /**
     * Home goes back to device list 159. It sends gochild, then asks for up to 250 entries
     * starting at 1, each step after the previous request finishes. The reply goes to
     * parseResponse with 159 as the default child id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches fall through to the superclass call, so the menu event is not consumed
        // here.
        int itemId = item.getItemId();
        if (itemId == R.id.action_cloud) {
            if (ready) {
                ready = false;
                loadingView.setVisibility(View.VISIBLE);
                cancelPending();
                isHome = true;
                activity.invalidateOptionsMenu();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            // gochild switches the device to list 159 before the list is read.
                            String url = "http://" + AppState.deviceIp + "/gochild?id=159";
                            new HttpFetcher(url, 60000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppState.requestDone) {
                                        // start=1&count=250 requests the first 250 entries of that
                                        // list.
                                        String listUrl = "http://" + AppState.deviceIp + "/list?id=159&start=1&count=250";
                                        new HttpFetcher(listUrl, 60000);
                                        handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppState.requestDone) {
                                                    // parseResponse opens a child list when the reply is
                                                    // XML, or shows it when it is JSON.
                                                    parseResponse("159");
                                                } else {
                                                    handler.postDelayed(this, 500);
                                                }
                                            }
                                        }, 1000);
                                    } else {
                                        handler.postDelayed(this, 200);
                                    }
                                }
                            },1000);
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 100);
            }
        } else if (itemId == R.id.action_info) {
            // The info dialog shows infoText; only its close icon reopens the gate.
            if (ready) {
                ready = false;
                View layout = View.inflate(getActivity(), R.layout.alert, null);
                TextView title = layout.findViewById(R.id.tv_alert_title);
                TextView msg = layout.findViewById(R.id.tv_alert_msg);
                TextView ok = layout.findViewById(R.id.tv_ok);
                ImageView close = layout.findViewById(R.id.iv_close);
                // The OK button is hidden, leaving close as the only exit.
                ok.setVisibility(View.GONE);
                title.setText(AirableListFragment.title);
                msg.setText(infoText);
                infoDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                close.setOnClickListener(v -> {
                    ready = true;
                    infoDialog.dismiss();
                });
                infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                infoDialog.setContentView(layout);
                infoDialog.setCancelable(false);
                infoDialog.show();
            }
        }
        // The superclass result is returned for both items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the previous default handler only if this fragment is still the installed one. It
     * also drops pending callbacks so no chain touches views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Another instance may have installed itself since, in which case its handler is left in
        // place.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Forwards to the child fragment when that child is Refreshable. Otherwise, when no paged load
     * is in flight, it sends a back command to reload from the device.
     */
    @Override
    public void onRefresh() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            Fragment currFrag = getChildFragmentManager().findFragmentById(R.id.fl);
            // The child container holds the fragment from openChildFragment, if one was opened.
            if (currFrag instanceof Refreshable) {
                ((Refreshable) currFrag).onRefresh();
            } else if (canLoad) {
                canLoad = false;
                loadingView.setVisibility(View.VISIBLE);
                refreshLayout.setLoading(false);
                sendBackCommand();
            }
        } catch (Exception e) {
            sendBackCommand();
        }
    }

    /**
     * Every non-null error shows the warning toast, waits, and then kills the process.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // showOutOfMemoryWarning returns true for each non-null throwable, so the previous handler
        // is used only for null. A real crash always ends with the toast and the process kill
        // below, whatever its type.
        if (!showOutOfMemoryWarning(e)) {
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(t, e);
                return;
            }
        }
        // Sleep 2s before killing the process
        try {
            // The toast runs on its own looper thread, and the wait gives it time to appear before
            // the process ends.
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {
        }

        // Kill current process
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

/*
 * Keeps a networked player's metadata in the shared static AppState by polling its playinfo
 * endpoint, and steps an online-service queue forward when the player reports stateCode 7 or 14.
 * Each poll tick in schedulePoll may start a PlayInfoFetcher thread. When that thread's finally
 * block sees state 7 or 14, it stops polling and sends a message to ServiceHandler, which advances
 * the queue on the main thread. A track change runs playSong and then a chain of main-thread
 * Handler callbacks (parseNowPlaying, requestPrevNextSong or requestAirableAction,
 * parsePrevNextXml, handleNoticeResponse). Each callback waits for AppState.requestDone before
 * reading AppState.responseText, and the chain ends by calling schedulePoll again. Polling begins
 * only after onStartCommand receives an intent carrying an "op" extra.
 */
package com.welrirel.smartcontrol;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;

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

public class CloudMusicService extends Service {

    /**
     * Package-private so PlayPauseTask and ReadyWaiter can post their retries on it. Each step of
     * a command chain assigns a new Handler bound to the calling thread's looper, so the field
     * holds only the newest one, and that is the one onDestroy clears.
     */
    Handler commandHandler;
    /**
     * True while no PlayInfoFetcher is in flight. A fetch clears it as it starts and sets it again
     * in its finally block. The poll tick starts a new fetch only while it is true, and forces it
     * true after two stalled ticks.
     */
    private static boolean fetchFailed;
    private NotificationManager notificationManager;
    /**
     * Used as the notification id and, as the string "1", as the channel id.
     * showPlaybackNotification uses the literal 1 for both, so its notification replaces the
     * foreground one posted in onCreate.
     */
    private int notificationId = 1;
    /**
     * Static so a fetcher thread can see it. It is set in onDestroy and cleared when
     * onStartCommand receives "op", so a fetch that finishes after destruction skips parsing.
     */
    private static boolean destroyed;
    /**
     * Runs the one-second poll loop. schedulePoll removes this handler's callbacks before
     * replacing it, so only one loop is normally live.
     */
    private Handler pollHandler;
    /**
     * Counts consecutive ticks on which a fetch was still marked in flight while requestDone and
     * serviceActive were both true.
     */
    private int tickCount;
    /**
     * Static and compared with each airable_logo_img value, so the same image is downloaded once
     * rather than on every poll.
     */
    private static String lastArtworkUrl;
    /**
     * Created on every onStartCommand. onBind returns null if it is called before the service has
     * been started.
     */
    private LocalBinder binder;
    /**
     * Created lazily by showPlaybackNotification and released in onDestroy; its token is attached
     * to the notification's media style.
     */
    private MediaSessionCompat mediaSession;
    /**
     * The field initializer runs while the service is being constructed on the main thread, so the
     * message sent from the PlayInfoFetcher background thread is handled, and the queue advanced,
     * on the main thread.
     */
    private Handler messageHandler = new ServiceHandler(this);

    /**
     * Holds the service weakly so a queued message does not keep a destroyed service alive. A
     * message arriving after the service is collected does nothing.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<CloudMusicService> serviceRef;

        ServiceHandler(CloudMusicService s) {
            super();
            serviceRef = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudMusicService svc = serviceRef.get();
            if (svc == null) {
                return;
            }
            try {
                // Deezer queues, and queues without pagination, advance through the loaded entries
                // or the device-reported next track. Other paginated services request the next
                // page URL as a "change", and parseSongJson then plays that page's first entry.
                if (!AppState.hasPagination || AppState.serviceId.equals("deezer")) {
                    svc.advanceQueue();
                } else {
                    svc.queueAirableAction("change", AppState.nextUrl);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Downloads the image on a new thread and stores it, resized, in AppState.coverBitmap. On
     * any failure the previous bitmap stays. lastArtworkUrl is set before the download, so a
     * failing URL is not retried on every poll.
     */
    private void loadArtwork(final String url) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                lastArtworkUrl = url;
                URL artworkUrl = new URL(url);
                conn = (HttpURLConnection) artworkUrl.openConnection();
                // The Authorization header is sent only when the image is served by the device
                // itself, not to third-party image hosts.
                if (isDeviceUrl(artworkUrl)) {
                    conn.setRequestProperty("Authorization", AppState.authHeader);
                }
                conn.setDoInput(true);
                conn.connect();
                in = conn.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (bmp != null) {
                    // The bundled logo's size sets the target. Square images take the logo's width
                    // and height. Non-square ones get width (w / 3) * 4 with integer division, so
                    // a 300x300 logo gives 400x300 and a 100x100 logo gives 132x100.
                    Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.img_cloud_music);
                    int w = logo.getWidth();
                    int h = logo.getHeight();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    int scaledW = bmp.getWidth() != bmp.getHeight() ? (w / 3) * 4 : w;
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, scaledW, h, true);
                    if (scaled != null) {
                        AppState.coverBitmap = scaled;
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Checks both host and authority so AppState.deviceIp matches whether it holds a bare host or
     * host:port. A null host makes no URL count as the device.
     */
    private static boolean isDeviceUrl(URL url) {
        String host = AppState.deviceIp;
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(url.getHost()) || host.equalsIgnoreCase(url.getAuthority());
    }

    /**
     * Restarts polling from scratch. It marks no fetch as in flight, marks the service active and
     * not loading, cancels the previous loop, and starts a new one after delay ms that then ticks
     * every 1000 ms. Command chains hand control back by calling this. It creates a Handler on the
     * calling thread, and every caller here runs on the main thread.
     */
    final void schedulePoll(int delay) {
        // Setting this before the first tick lets that tick start a fetch at once.
        fetchFailed = true;
        AppState.serviceActive = true;
        AppState.loading = false;
        tickCount = 0;
        Handler h = pollHandler;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            public void run() {
                // A request still pending after two ticks no longer blocks the next one
                if (!CloudMusicService.fetchFailed && AppState.requestDone && AppState.serviceActive) {
                    // Trace for a fetch that never returns: the first tick makes tickCount 1, and
                    // the second makes it 2, which frees a new fetch in that same tick. A hung
                    // fetch therefore holds back polling for about two seconds.
                    tickCount++;
                    if (tickCount > 1) {
                        CloudMusicService.fetchFailed = true;
                    }
                }
                // A fetch starts only if the device address is known, no fetch is marked in
                // flight, and either the last request is done while the service is active or
                // versionNumber is at or above the threshold. At or above the threshold,
                // PlayInfoFetcher does not clear requestDone.
                if (AppState.deviceIp != null && CloudMusicService.fetchFailed
                        && (AppState.requestDone && AppState.serviceActive || AppState.versionNumber >= 20191224)) {
                    tickCount = 0;
                    new PlayInfoFetcher().start();
                }
                // The loop reposts itself indefinitely. It stops only when its callbacks are
                // removed, which happens in schedulePoll, playSong, the fetcher's end-of-track
                // branch and onDestroy.
                pollHandler.postDelayed(this, 1000L);
            }
        }, (long) delay);
    }

    /**
     * Requests a list_airable page, with pageUrl appended to the query without encoding. After one
     * second it checks requestDone every 200 ms. "page" appends the reply to the entries and
     * advances; "change" plays the page's first song.
     */
    private void queueAirableAction(final String action, String pageUrl) {
        try {
            String url = "http://" + AppState.deviceIp + "/list_airable?url=" + pageUrl;
            new HttpFetcher(url, 120000);
            commandHandler = new Handler();
            commandHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        switch (action) {
                            case "page":
                                parseEntriesJson();
                                break;
                            case "change":
                                parseSongJson(AppState.responseText);
                                break;
                            default:
                                break;
                        }
                    } else {
                        commandHandler.postDelayed(this, 200);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            // A failure while setting up the request restarts polling, so that polling does not
            // stay stopped.
            schedulePoll(100);
        }
    }

    /**
     * Waits in two stages. First it checks every 200 ms until any earlier request has finished.
     * Then it issues AirableGetPrevNextSong and, from one second later, checks every 100 ms until
     * requestDone is set and the reply is non-empty. An empty reply keeps it retrying.
     */
    private void requestPrevNextSong() {
        try {
            commandHandler = new Handler();
            commandHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/AirableGetPrevNextSong";
                        new HttpFetcher(url, 60000);
                        commandHandler = new Handler();
                        commandHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone && !AppState.responseText.equals("")) {
                                    parsePrevNextXml();
                                } else {
                                    commandHandler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                        return;
                    }
                    commandHandler.postDelayed(this, 200);
                }
            }, 200);
        } catch (Exception e) {
            // Only a failure while posting the first callback reaches this restart; failures
            // inside the callbacks are not caught here.
            schedulePoll(500);
        }
    }

    /**
     * Follows the same two-stage wait as requestPrevNextSong, but sends action as the url query of
     * AirableAction. The reply is passed to handleNoticeResponse even when it is empty, and that
     * method then ignores it and restarts polling.
     */
    private void requestAirableAction(final String action) {
        try {
            commandHandler = new Handler();
            commandHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/AirableAction?url=" + action;
                        new HttpFetcher(url, 40000);
                        commandHandler = new Handler();
                        commandHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone) {
                                    handleNoticeResponse(AppState.responseText);
                                    return;
                                }
                                commandHandler.postDelayed(this, 100);
                            }
                        }, 1000);
                        return;
                    }
                    commandHandler.postDelayed(this, 100);
                }
            }, 100);
        } catch (Exception e) {
        }
    }

    /**
     * Stops polling first, so the fetcher cannot trigger another advance while the play request is
     * pending. It then sets placeholder metadata, sends AirablePlay with the shortened encoded
     * title, the stream URL as given and the track number, and hands the reply to parseNowPlaying.
     * Polling restarts from there.
     */
    private void playSong(String title, String stream, int trackNum) {
        try {
            Handler h = pollHandler;
            if (h != null) {
                h.removeCallbacksAndMessages(null);
            }
            AppState.loading = true;
            String url = URLEncoder.encode(title, "UTF-8");
            int i = 1;
            // Shorten the title until its encoded form fits in 64 bytes
            byte[] bytes = url.getBytes();
            if (bytes.length > 64) {
                // Each pass drops one more trailing character from the raw title and encodes
                // again. A 30-character title in which every character encodes to a 3-byte %XX
                // form starts at 90 bytes and stops after dropping 9 characters: 21 * 3 = 63
                // bytes, the first length at or under 64.
                while (bytes.length > 64) {
                    url = URLEncoder.encode(title.substring(0, title.length() - i), "UTF-8");
                    bytes = url.getBytes();
                    i++;
                }
            }
            // Only the name is URL-encoded. stream and trackNum go into the query unchanged.
            String requestUrl = "http://" + AppState.deviceIp + "/AirablePlay?name=" + url + "&url=" + stream + "&song_N=" + trackNum;
            // With stateCode no longer 7 or 14, the PlayInfoFetcher finally block does not advance
            // again until a later playinfo reports one of them.
            AppState.stateCode = "1";
            AppState.statusMessage = getString(R.string.connecting);
            AppState.timePlayed = "--:--:--";
            AppState.duration = "--:--:--";
            AppState.artistName = "- - -";
            AppState.albumName = "- - -";
            AppState.formatName = "- - -";
            // Kept so that the fetcher's end-of-track branch can replay this stream when no next
            // track is known.
            AppState.currentUrl = stream;
            new HttpFetcher(requestUrl, 60000);
            commandHandler = new Handler();
            commandHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone && !AppState.responseText.equals("")) {
                        parseNowPlaying();
                    } else {
                        commandHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the AirablePlay reply. It stores the start and pause event URLs, rating actions,
     * title, current id, artwork, alternate streams and, for qobuz, the description. It then
     * either triggers the start URL or asks the device for prev/next tracks. A reply of "Error" or
     * an empty reply skips all of this, and polling restarts on every path.
     */
    private void parseNowPlaying() {
        String name;
        try {
            String json = AppState.responseText;
            if (!json.equals("Error") && !json.equals("")) {
                JSONObject obj = new JSONObject(json);
                if (!obj.isNull("events")) {
                    String rawEvt = obj.getString("events");
                    JSONObject evtObj = new JSONObject(rawEvt);
                    AppState.startUrl = evtObj.getString("start");
                    AppState.pauseUrl = evtObj.getString("pause");
                }
                if (!obj.isNull("content")) {
                    String rawContent = obj.getString("content");
                    JSONObject contentObj2 = new JSONObject(rawContent);
                    if (!contentObj2.isNull("actions")) {
                        String rawActions = contentObj2.getString("actions");
                        if (rawActions.contains("rate.positive")) {
                            // The actions array is kept only when it includes a positive-rating
                            // action. Otherwise the array cleared by advanceQueue stays null.
                            AppState.actionsArray = new JSONArray(rawActions);
                        }
                    }
                    if (!contentObj2.isNull("entries")) {
                        String rawEntries = contentObj2.getString("entries");
                        // When an entries object is present, it replaces the content object, and
                        // the fields below are read from it instead.
                        contentObj2 = new JSONObject(rawEntries);
                    }
                    AppState.songTitle = contentObj2.getString("title");
                    String rawId = contentObj2.getString("id");
                    // The id is itself a JSON array, and its third element becomes currentId, the
                    // key advanceQueue matches against each entry's id. An id array with fewer
                    // than three elements throws and falls into the catch.
                    AppState.currentId = new JSONArray(rawId).get(2).toString();
                    if (!contentObj2.isNull("images")) {
                        String rawImages = contentObj2.getString("images");
                        JSONArray imgArr = new JSONArray(rawImages);
                        // The last image in the list is used.
                        JSONObject imgObj = new JSONObject(imgArr.get(imgArr.length() - 1).toString());
                        String imgUrl = imgObj.getString("url");
                        loadArtwork(imgUrl);
                    }
                    if (!contentObj2.isNull("streams")) {
                        String rawStreams = contentObj2.getString("streams");
                        JSONArray streamsArr = new JSONArray(rawStreams);
                        // Alternate streams are kept only when there are at least two, so a single
                        // stream leaves streamsArray as advanceQueue set it.
                        if (streamsArr.length() > 1) {
                            AppState.streamsArray = streamsArr;
                        }
                    }
                    if (!contentObj2.isNull("description") && AppState.serviceId.equals("qobuz")) {
                        name = contentObj2.getString("description");
                        AppState.description = name;
                    }
                }
                // The start URL is triggered straight away only when the app holds a loaded
                // playlist (entries, or pagination on a non-deezer service) together with a
                // non-empty playlistId. Otherwise the next and previous tracks are unknown and are
                // asked from the device first.
                if ((AppState.entriesArray != null || (AppState.hasPagination && !AppState.serviceId.equals("deezer"))) && !AppState.playlistId.equals("")) {
                    AppState.loading = false;
                    if (AppState.startUrl != null) {
                        requestAirableAction(AppState.startUrl);
                    }
                } else {
                    requestPrevNextSong();
                }
            }
            // This runs right after the follow-up request is posted, so polling resumes while that
            // chain still waits on requestDone.
            schedulePoll(1000);
        } catch (Exception e) {
            AppState.loading = false;
            schedulePoll(1000);
        }
    }

    /**
     * Appends one page of list_airable results to AppState.entriesArray in the entry shape that
     * advanceQueue reads, then calls advanceQueue again with the longer list. It depends on
     * entriesArray being non-null, which advanceQueue's playlist check ensures before it requests
     * a page. Any failure restarts polling.
     */
    private void parseEntriesJson() {
        try {
            String s = AppState.responseText;
            try {
                // Only checks that the reply parses as a JSON object. A reply that does not
                // restarts polling without touching the list.
                new JSONObject(s);
            } catch (JSONException e) {
                schedulePoll(500);
                return;
            }
            if (s.contains("INVALID_CMD")) {
                schedulePoll(500);
                return;
            }
            String contentStr = new JSONObject(s).getString("content");
            JSONObject contentObj = new JSONObject(contentStr);
            if (contentObj.has("entries")) {
                // Without an entries key, s still holds the whole response object, and parsing it
                // as an array below throws into the outer catch.
                s = contentObj.getString("entries");
            }
            JSONArray entries = new JSONArray();
            if (!s.equals("")) {
                entries = new JSONArray(s);
            }
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String id = entry.optString("id", "");
                String title = entry.optString("title", "");
                String artistStr = entry.optString("artist", "");
                String albumStr = entry.optString("album", "");
                String desc = entry.optString("description", "");
                String streams = entry.optString("streams", "");
                String images = entry.optString("images", "");
                if (!artistStr.equals("")) {
                    artistStr = new JSONObject(artistStr).getString("title");
                }
                if (!albumStr.equals("")) {
                    albumStr = new JSONObject(albumStr).getString("title");
                }
                String imgUrl = "";
                if (!images.equals("")) {
                    JSONArray imgArr = new JSONArray(images);
                    // The second image is preferred. The first is used when there is only one
                    // image or when the second has no url.
                    if (imgArr.length() > 1) {
                        imgUrl = imgArr.getJSONObject(1).optString("url");
                    }
                    if (imgUrl.equals("")) {
                        imgUrl = imgArr.getJSONObject(0).optString("url");
                    }
                }
                // Entries without streams are skipped, so they never enter the queue and cannot be
                // played. Only the first stream's title and url are kept.
                if (!streams.equals("")) {
                    JSONArray streamsArr = new JSONArray(streams);
                    String format = streamsArr.getJSONObject(0).optString("title");
                    String url = streamsArr.getJSONObject(0).optString("url");
                    JSONObject trackInfo = new JSONObject();
                    trackInfo.put("id", id);
                    trackInfo.put("name", title);
                    trackInfo.put("format", format);
                    trackInfo.put("stream", url);
                    trackInfo.put("image", imgUrl);
                    trackInfo.put("artist", artistStr);
                    trackInfo.put("album", albumStr);
                    trackInfo.put("desc", desc);
                    AppState.entriesArray.put(trackInfo);
                }
            }
            // The page that advanceQueue was waiting for is now appended, so calling it again lets
            // it reach the upcoming index it could not reach before.
            advanceQueue();
        } catch (Exception e3) {
            schedulePoll(500);
        }
    }

    /**
     * Parses the device's prev/next XML into the AppState prev and next fields. They are cleared
     * first, so a failed or INVALID reply leaves next empty, and the fetcher's end-of-track branch
     * then replays the current song. The normal path and both catch paths each end the same way:
     * loading is cleared, and then either the start URL is triggered or polling restarts.
     */
    private void parsePrevNextXml() {
        String tag = null;
        try {
            String xml = AppState.responseText;
            AppState.nextName = "";
            AppState.nextUrl = "";
            AppState.prevUrl = "";
            AppState.prevName = "";
            AppState.nextSongNumber = 0;
            AppState.prevSongNumber = 0;
            if (!xml.contains("INVALID") && !xml.equals("Error")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xml));
                int eventType = parser.getEventType();
                // Text goes to the most recently opened element.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();
                            break;
                        case XmlPullParser.END_TAG:
                        case XmlPullParser.CDSECT:
                        case XmlPullParser.ENTITY_REF:
                        default:
                            break;
                        case XmlPullParser.TEXT:
                            if (tag != null && !parser.isWhitespace()) {
                                switch (tag) {
                                    case "next_name":
                                        String name = parser.getText();
                                        if (name == null) {
                                            name = "";
                                        }
                                        AppState.nextName = name;
                                        break;
                                    case "next_url":
                                        String url = parser.getText();
                                        if (url == null) {
                                            url = "";
                                        }
                                        AppState.nextUrl = url;
                                        break;
                                    case "next_songN":
                                        String songN = parser.getText();
                                        if (songN == null) {
                                            songN = "1";
                                        }
                                        // Missing text defaults to track 1. A non-numeric value
                                        // throws, and the catch still triggers start or polling.
                                        AppState.nextSongNumber = Integer.parseInt(songN);
                                        break;
                                    case "prev_name":
                                        String pName = parser.getText();
                                        if (pName == null) {
                                            pName = "";
                                        }
                                        AppState.prevName = pName;
                                        break;
                                    case "prev_url":
                                        String pUrl = parser.getText();
                                        if (pUrl == null) {
                                            pUrl = "";
                                        }
                                        AppState.prevUrl = pUrl;
                                        break;
                                    case "prev_songN":
                                        String pSongN = parser.getText();
                                        if (pSongN == null) {
                                            pSongN = "1";
                                        }
                                        AppState.prevSongNumber = Integer.parseInt(pSongN);
                                        break;
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            }
            AppState.loading = false;
            if (AppState.startUrl != null) {
                requestAirableAction(AppState.startUrl);
            } else {
                schedulePoll(500);
            }
        } catch (Exception e) {
            AppState.loading = false;
            if (AppState.startUrl != null) {
                requestAirableAction(AppState.startUrl);
            } else {
                schedulePoll(500);
            }
        } catch (Throwable th) {
            AppState.loading = false;
            if (AppState.startUrl != null) {
                requestAirableAction(AppState.startUrl);
            } else {
                schedulePoll(500);
            }
            // Errors that are not Exceptions get the same recovery and are then rethrown.
            throw th;
        }
    }

    /**
     * Posts a PlayPauseTask after 500 ms. It sends PlayPause once the device is free, then stores
     * the notice as pendingNotice and restarts polling.
     */
    private void scheduleNotice(String notice) {
        try {
            commandHandler = new Handler();
            commandHandler.postDelayed(new PlayPauseTask(this, notice), 500);
        } catch (Exception e) {
            schedulePoll(500);
        }
    }

    /**
     * Handles the "change" reply for a paginated service. It records the page's prev and next URLs
     * and clears their names, takes the first entry (content.entries may be one object or an
     * array), sets its artwork URL, artist, album and format, and plays it as track 0. A reply
     * without content restarts polling.
     */
    private void parseSongJson(String s) {
        try {
            // loading is set here and cleared by schedulePoll on the failure paths, or later in
            // the chain that playSong starts.
            AppState.loading = true;
            JSONObject rootObj = new JSONObject(s);
            if (rootObj.has("content")) {
                String contentStr = rootObj.getString("content");
                JSONObject contentObj = new JSONObject(contentStr);
                if (!contentObj.isNull("pagination")) {
                    String pageStr = contentObj.getString("pagination");
                    JSONObject pageObj = new JSONObject(pageStr);
                    AppState.hasPagination = true;
                    AppState.prevUrl = pageObj.getString("prev");
                    AppState.nextUrl = pageObj.getString("next");
                    AppState.nextName = "";
                    AppState.prevName = "";
                }
                if (contentObj.has("entries")) {
                    String entriesStr = contentObj.getString("entries");
                    try {
                        contentObj = new JSONObject(entriesStr);
                    } catch (Exception e) {
                        JSONArray arr = new JSONArray(entriesStr);
                        contentObj = arr.getJSONObject(0);
                    }
                }
                String title = contentObj.getString("title");
                String images = contentObj.getString("images");
                String artistStr = contentObj.getString("artist");
                String albumStr = contentObj.getString("album");
                // The "null" check is needed because getString turns a JSON null into the string
                // "null".
                if (!images.equals("") && !images.equals("null")) {
                    JSONArray imgArr = new JSONArray(images);
                    String imgUrl = imgArr.length() > 1 ? imgArr.getJSONObject(1).optString("url") : "";
                    if (imgUrl.equals("")) {
                        imgUrl = imgArr.getJSONObject(0).optString("url");
                    }
                    // Only the URL is stored here. The image is downloaded later, when
                    // parseNowPlaying reads images from the AirablePlay reply.
                    AppState.artworkUrl = imgUrl;
                }
                if (!artistStr.equals("")) {
                    AppState.artistName = new JSONObject(artistStr).getString("title");
                }
                if (!albumStr.equals("")) {
                    AppState.albumName = new JSONObject(albumStr).getString("title");
                }
                String streamsStr = contentObj.getString("streams");
                JSONArray streamsArr = new JSONArray(streamsStr);
                AppState.formatName = streamsArr.getJSONObject(0).optString("title");
                String url = streamsArr.getJSONObject(0).optString("url");
                if (streamsArr.length() > 1) {
                    AppState.streamsArray = streamsArr;
                }
                playSong(title, url, 0);
            } else {
                schedulePoll(1000);
            }
        } catch (Exception e2) {
            schedulePoll(1000);
        }
    }

    /**
     * If the id array's third element is "notice", a play/pause plus pending notice is scheduled,
     * or while stateCode is "9" the notice is only stored. Polling is restarted at the start and
     * again in finally, so the effective delay is 500 ms, not 2000.
     */
    private void handleNoticeResponse(String s) {
        try {
            schedulePoll(2000);
            if (!s.equals("") && !s.equals("null")) {
                JSONObject obj = new JSONObject(s);
                String idStr = "";
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    if (keys.next().equals("id")) {
                        idStr = obj.getString("id");
                    }
                }
                if (!idStr.equals("")) {
                    JSONArray idArr = new JSONArray(idStr);
                    if (idArr.length() > 2 && idArr.get(2).toString().equals("notice")) {
                        if (!AppState.stateCode.equals("9")) {
                            scheduleNotice(s);
                        } else {
                            AppState.pendingNotice = s;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            schedulePoll(500);
        }
    }

    /**
     * Resets all track metadata, then picks what to play. Without a playlist, it plays the
     * device-reported next track. With one, it finds the current entry by currentId, records prev
     * and next, and plays the track saved earlier as next, or it first loads another page when the
     * list runs out. Any failure, including a zero collectionLimit, restarts polling.
     */
    private void advanceQueue() {
        try {
            AppState.loading = true;
            AppState.timePlayed = "--:--:--";
            AppState.duration = "--:--:--";
            AppState.albumName = "- - -";
            AppState.artistName = "- - -";
            AppState.formatName = "- - -";
            AppState.startUrl = null;
            AppState.pauseUrl = null;
            AppState.trackTitle = "";
            AppState.streamsArray = null;
            AppState.actionsArray = null;
            AppState.description = null;
            AppState.coverBitmap = null;
            if (AppState.entriesArray == null || AppState.playlistId.equals("")) {
                playSong(AppState.nextName, AppState.nextUrl, AppState.nextSongNumber);
                return;
            }
            // The track about to play is the one stored as next during the previous advance. The
            // entry at nextIdx below only supplies its format, artist and album.
            String currentName = AppState.nextName;
            String currentUrl = AppState.nextUrl;
            // If no entry matches currentId, idx stays 0, so the entry at index 1 is treated as
            // the next one.
            int idx = 0;
            for (int i = 0; i < AppState.entriesArray.length(); i++) {
                JSONObject entry = AppState.entriesArray.getJSONObject(i);
                String rawId = entry.getString("id");
                JSONArray idArr = new JSONArray(rawId);
                if (idArr.get(2).toString().equals(AppState.currentId)) {
                    idx = i;
                    break;
                }
            }
            int nextIdx = idx + 1;
            // Wraps to the first entry only when the whole collection is loaded. For example, with
            // 5 of 5 entries and the current track at index 4, nextIdx becomes 0 and upcomingIdx
            // 1.
            if (nextIdx > AppState.entriesArray.length() - 1 && AppState.entriesArray.length() == AppState.collectionSize) {
                nextIdx = 0;
            }
            JSONObject currentEntry = AppState.entriesArray.getJSONObject(nextIdx);
            AppState.formatName = currentEntry.getString("format");
            AppState.artistName = currentEntry.getString("artist");
            AppState.albumName = currentEntry.getString("album");
            int prevIdx = idx;
            int upcomingIdx = nextIdx + 1;
            // Fetch the next page when the end of a partially loaded list is reached
            if (upcomingIdx > AppState.entriesArray.length() - 1 && AppState.entriesArray.length() < AppState.collectionSize) {
                // Example: 20 entries loaded, collectionSize 50, collectionLimit 20 and the
                // current track at index 18. Then upcomingIdx is 20, past the last index 19, so
                // page 20 / 20 + 1 = 2 is requested by replacing the placeholder in pageInfo's url
                // with "2". parseEntriesJson then calls advanceQueue again with 40 entries.
                int nextPage = (AppState.entriesArray.length() / AppState.collectionLimit) + 1;
                queueAirableAction("page", AppState.pageInfo.getString("url").replace(AppState.pageInfo.getString("replace"), String.valueOf(nextPage)));
                return;
            }
            // The previous track becomes the one that just ended, the entry at idx.
            JSONObject prevEntry = AppState.entriesArray.getJSONObject(prevIdx);
            AppState.prevUrl = prevEntry.getString("stream");
            AppState.prevName = prevEntry.getString("name");
            int wrappedIdx = upcomingIdx;
            if (upcomingIdx > AppState.entriesArray.length() - 1 && AppState.entriesArray.length() == AppState.collectionSize) {
                wrappedIdx = 0;
            }
            JSONObject upcomingEntry = AppState.entriesArray.getJSONObject(wrappedIdx);
            AppState.nextUrl = upcomingEntry.getString("stream");
            AppState.nextName = upcomingEntry.getString("name");
            // The unwrapped upcomingIdx goes out as the song number, even when the next entry
            // itself wrapped to 0.
            playSong(currentName, currentUrl, upcomingIdx);
        } catch (Exception e) {
            schedulePoll(1000);
        }
    }

    /**
     * Builds the media-style playback notification with "open app" and "quit" actions, both shown
     * in the compact view. It reuses channel "1" and notification id 1, so it replaces the
     * foreground notification from onCreate. Any exception is swallowed, and the notification is
     * then left as it was.
     */
    private void showPlaybackNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, LaunchActivity.class);
            // The same request code 1 is used for both pending intents. They stay distinct because
            // they target different activities.
            PendingIntent pi2 = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Intent exitIntent = new Intent(this, MainActivity.class);
            exitIntent.putExtra("option", "exit");
            PendingIntent pi3 = PendingIntent.getActivity(this, 1, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(1), getString(R.string.play), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(AppState.songTitle);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                }
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
            builder.setContentTitle(AppState.songTitle);
            builder.setColor(getResources().getColor(R.color.gray_blue));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pi2);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pi2);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pi3);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            if (mediaSession == null) {
                mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), null, null);
            }
            MediaSessionCompat session = mediaSession;
            mediaStyle.setMediaSession(session.getSessionToken());
            mediaStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
            builder.setShowWhen(false);
            Notification n = builder.build();
            if (nm != null) {
                nm.notify(1, n);
            }
        } catch (Exception e) {
        }
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Posts a plain notification and creates channel "1" on API 26 and above. On API 24 and above
     * it promotes the service to the foreground with that notification. Polling does not start
     * until onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent startIntent = new Intent(context, LaunchActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setColor(getResources().getColor(R.color.black));
        builder.setSmallIcon(R.drawable.ic_icon);
        builder.setContentIntent(pi);
        Notification n = builder.build();
        NotificationManager nm = notificationManager;
        if (nm != null) {
            nm.notify(notificationId, n);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            NotificationManager nm2 = notificationManager;
            if (nm2 != null) {
                nm2.createNotificationChannel(channel);
            }
        }
        if (Build.VERSION.SDK_INT >= 24) {
            startForeground(notificationId, n);
        }
    }

    /**
     * Marks the service inactive and destroyed, so an in-flight fetch skips parsing and no longer
     * triggers an advance. It then cancels the notification, stops the poll loop and the newest
     * command handler's callbacks, and releases the media session.
     */
    public void onDestroy() {
        super.onDestroy();
        AppState.serviceActive = false;
        destroyed = true;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationManager nm = notificationManager;
        if (nm != null) {
            nm.cancel(notificationId);
        }
        Handler h = pollHandler;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        Handler h2 = commandHandler;
        if (h2 != null) {
            h2.removeCallbacksAndMessages(null);
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Any non-null "op" extra starts polling after 3 seconds; its value is not read. An intent
     * without it stops the service. A null intent makes getStringExtra throw, the exception is
     * caught, and nothing starts.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        binder = new LocalBinder();
        try {
            String op = intent.getStringExtra("op");
            if (op != null) {
                destroyed = false;
                showPlaybackNotification();
                schedulePoll(3000);
            } else {
                stopSelf();
            }
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Declares no methods, so a binding client gets only a handle and cannot call into the
     * service.
     */
    private static class LocalBinder extends Binder {
    }

    /**
     * Makes one HTTP request to the device's playinfo endpoint, escapes the reply for the XML
     * parser, and copies tag text into AppState fields. Its finally block always marks the fetch
     * as no longer in flight and, on stateCode 7 or 14, starts the queue advance. A parse error
     * stops at that tag, and the finally block still runs.
     */
    private class PlayInfoFetcher extends Thread {
        public void run() {
            super.run();
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                CloudMusicService.fetchFailed = false;
                String addr;
                StringBuilder sb;
                // At or above the threshold, the request goes to port 3388 and requestDone is left
                // alone. Below it, requestDone is cleared so that command chains waiting on it
                // hold until this fetch ends.
                if (AppState.versionNumber >= 20191224) {
                    addr = "http://" + AppState.deviceIp + ":3388/playinfo";
                } else {
                    AppState.requestDone = false;
                    addr = "http://" + AppState.deviceIp + "/playinfo";
                }
                conn = (HttpURLConnection) new URL(addr).openConnection();
                // a request that never ends would hold back every later poll, as only one runs at a time
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Authorization", AppState.authHeader);
                conn.connect();
                InputStream is = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                reader.close();
                is.close();
                // Escape characters the device leaves raw so the XML parser accepts the response
                String xml = sb.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");
                if (xml.indexOf("<title>") > 0) {
                    StringBuilder sb2 = new StringBuilder();
                    // Angle brackets inside each title are escaped, so "A<B>" becomes
                    // "A&#60;B&#62;". Text before the first <title> is kept unchanged.
                    for (String part : xml.split("<title>")) {
                        int end = part.indexOf("</title>");
                        if (end >= 0) {
                            String title = part.substring(0, end);
                            part = "<title>" + part.replace(title, title.replace("<", "&#60;").replace(">", "&#62;"));
                        }
                        sb2.append(part);
                    }
                    xml = sb2.toString();
                }
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xml));
                int eventType = parser.getEventType();
                // A service destroyed during the request skips parsing entirely, so it writes no
                // state.
                if (!CloudMusicService.destroyed) {
                    String tag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            tag = parser.getName();
                        } else if (eventType == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                            switch (tag) {
                                case "airable_logo_img": {
                                    String url = parser.getText();
                                    // Only a changed logo URL triggers a download.
                                    if (!url.equals(CloudMusicService.lastArtworkUrl)) {
                                        loadArtwork(url);
                                        break;
                                    }
                                    break;
                                }
                                case "vol": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        // A non-numeric value throws and ends parsing of the
                                        // remaining tags for this response.
                                        AppState.volumeLevel = Integer.parseInt(val);
                                        break;
                                    }
                                    break;
                                }
                                case "mute": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.muteValue = Integer.parseInt(val);
                                        break;
                                    }
                                    break;
                                }
                                case "status": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.statusMessage = val;
                                        AppState.statusMessage = val.trim();
                                        break;
                                    }
                                    break;
                                }
                                case "title": {
                                    String val = parser.getText();
                                    // While the state is 7 or 14, reported titles are ignored so
                                    // they do not overwrite songTitle during the switch. stateCode
                                    // here comes from this response or the previous one, depending
                                    // on tag order.
                                    if (val != null && !AppState.stateCode.equals("7") && !AppState.stateCode.equals("14")) {
                                        AppState.trackTitle = val.trim();
                                        if (!AppState.songTitle.equals(AppState.trackTitle) && !AppState.trackTitle.equals("")) {
                                            AppState.songTitle = AppState.trackTitle;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case "stream_format": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.formatName = val.trim();
                                        break;
                                    }
                                    break;
                                }
                                case "artist": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.artistName = val;
                                        AppState.artistName = val.trim();
                                        break;
                                    }
                                    break;
                                }
                                case "song": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.albumName = val;
                                        AppState.albumName = val.trim();
                                        break;
                                    }
                                    break;
                                }
                                case "file_time": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.duration = val;
                                        break;
                                    }
                                    break;
                                }
                                case "playtime_left": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.timePlayed = val;
                                        break;
                                    }
                                    break;
                                }
                                case "lyricist": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.lyricist = val;
                                        break;
                                    }
                                    break;
                                }
                                case "composer": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.composer = val;
                                        break;
                                    }
                                    break;
                                }
                                case "sid": {
                                    String val = parser.getText();
                                    if (val != null) {
                                        AppState.stateCode = val;
                                        // States 7 and 14 also mark requestDone, so the command
                                        // chain started by the advance is not held back waiting
                                        // for this fetch.
                                        if (val.equals("7") || val.equals("14")) {
                                            AppState.requestDone = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                }
            } catch (Exception e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                CloudMusicService.fetchFailed = true;
                if (AppState.versionNumber < 20191224) {
                    AppState.requestDone = true;
                }
                // Detects the end of a track. Polling stays stopped until the advance chain calls
                // schedulePoll. playSong sets stateCode to "1", so later fetches do not advance
                // again until the device reports 7 or 14 once more.
                if (AppState.serviceActive && (AppState.stateCode.equals("7") || AppState.stateCode.equals("14"))) {
                    if (pollHandler != null) {
                        pollHandler.removeCallbacksAndMessages(null);
                    }
                    // With no next track known, the current title is replayed from currentUrl.
                    if (AppState.nextName.equals("") && AppState.nextUrl.equals("")) {
                        AppState.nextName = AppState.songTitle;
                        AppState.nextUrl = AppState.currentUrl;
                    }
                    AppState.requestDone = true;
                    AppState.loading = true;
                    // The message's contents are ignored. Its arrival alone makes ServiceHandler
                    // advance the queue on the main thread.
                    Message msg2 = new Message();
                    messageHandler.sendMessage(msg2);
                }
            }
        }
    }
}

/*
 * Runs as a scheduled job that keeps a networked player going in the background: it polls the
 * device for play status and, when a track ends, starts the next one. startMonitor schedules a
 * one-second loop that starts PlayStatusThread, and that thread writes the parsed status into the
 * static AppState fields. When it sees a track end, it posts a message to ServiceHandler, which
 * runs playBackground on the handler's thread; playBackground calls resolveNextPlay, which either
 * hands off to playAirable or restarts the monitor after five seconds. Each request step waits on
 * AppState.requestDone before starting and again before reading AppState.responseText, so only one
 * fetch is in flight at a time. onStopJob sets jobStopped and drops pending callbacks.
 */
package com.welrirel.smartcontrol;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BackgroundJobService extends JobService {
    /**
     * playHandler is replaced at each step of the play chain, and the retry runnables post through
     * the field, so their retries go to the newest handler, whose callbacks onStopJob removes.
     */
    private Handler monitorHandler, playHandler;
    /**
     * Counts status threads started since the last startMonitor; together with a zero time left it
     * decides when a track has ended.
     */
    private int pollCount;
    /**
     * Kept so the monitor loop can skip a tick while the previous poll is still alive; at most one
     * status request runs at a time.
     */
    private Thread statusThread;
    /**
     * Set by onStopJob and cleared by onStartJob; while true, startMonitor returns without
     * scheduling anything.
     */
    private boolean jobStopped;
    /**
     * sourceKind is the part of currentPlayId before the first underscore, or "none"; the status
     * thread sets it and resolveNextPlay reads it to choose the cached-list path. lastPlayId holds
     * the id that just ended, so playMode 2 can replay it.
     */
    private static String sourceKind = "", lastPlayId;

    /**
     * Built when the service object is created, so its messages run on that thread's looper and
     * not on the status worker thread that sends them.
     */
    private Handler messageHandler = new ServiceHandler(this);

    /**
     * Runs the play chain: it waits for requestDone, makes the next track current, asks the device
     * to play its URL with a 40 s timeout, then waits for a non-empty reply and passes it to
     * resolveNextPlay. Any exception while scheduling falls back to startMonitor.
     */
    private void playBackground() {
        try {
            if (AppState.externalSource.equals("")) {
                new StopRequester();
            }

            playHandler = new Handler();
            playHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // First checked after 1 s, then again every 500 ms until the previous request
                    // has finished.
                    if (AppState.requestDone) {
                        AppState.playerStopped = false;
                        // playMode 2 replays lastPlayId and keeps the current name and URL;
                        // other modes advance to the next track.
                        if (AppState.playMode != 2) {
                            AppState.currentPlayId = AppState.nextPlayId;
                            AppState.currentPlayName = AppState.nextPlayName;
                            AppState.currentPlayUrl = AppState.nextPlayUrl;
                        } else {
                            AppState.currentPlayId = lastPlayId;
                        }
                        AppState.noticeJson = "";

                        String url;
                        // The menu parameter is added only when menus are enabled and no external
                        // source is set; currentPlayUrl is appended as it is, without encoding.
                        if (AppState.menuEnabled.equals("Y") && AppState.externalSource.equals("")) {
                            url = "http://" + AppState.deviceIp + "/play_background?url=" + AppState.currentPlayUrl + "&menu=" + AppState.currentMenu;
                        } else {
                            url = "http://" + AppState.deviceIp + "/play_background?url=" + AppState.currentPlayUrl;
                        }
                        new HttpFetcher(url, 40000);
                        playHandler = new Handler();
                        playHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the first 2 s wait this rechecks every second, so an empty
                                // reply keeps the chain waiting instead of resolving.
                                if (AppState.requestDone && !AppState.responseText.equals("")) {
                                    resolveNextPlay();
                                } else {
                                    playHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 2000);
                    } else {
                        playHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            startMonitor();
        }
    }

    /**
     * Resets the polling flags and the poll count, then starts a loop that ticks after 100 ms and
     * then every second. Callbacks from an earlier monitor handler are removed first, so calling
     * this twice does not run two loops.
     */
    private void startMonitor() {
        if (jobStopped) {
            return;
        }
        AppState.pollingEnabled = true;
        AppState.playerBusy = false;
        pollCount = 0;
        if (monitorHandler != null) {
            monitorHandler.removeCallbacksAndMessages(null);
        }
        monitorHandler = new Handler();
        monitorHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A poll starts only when the device address is known, no request is pending,
                // polling is enabled and background play is "Y"; a still-running thread is never
                // joined or replaced.
                if (AppState.deviceIp != null && AppState.requestDone && AppState.pollingEnabled && AppState.backgroundPlay.equals("Y")) {
                    if (statusThread == null || !statusThread.isAlive()) {
                        statusThread = new PlayStatusThread();
                        statusThread.start();
                    }
                }
                // The loop reschedules itself even when the conditions fail, so it keeps ticking
                // until onStopJob removes its callbacks.
                monitorHandler.postDelayed(this, 1000);
            }
        }, 100);
    }

    /**
     * Sends the given id to the device's AirableAction endpoint once requestDone is true, then
     * waits for that request and hands the reply to checkNotice.
     */
    private void playAirable(String id) {
        try {
            AppState.noticeJson = "";
            playHandler = new Handler();
            playHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String url = "http://" + AppState.deviceIp + "/AirableAction?url=" + id;
                        new HttpFetcher(url, 40000);
                        playHandler = new Handler();
                        playHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    checkNotice(AppState.responseText);
                                } else {
                                    playHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 2000);
                    } else {
                        playHandler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception e) {
            startMonitor();
        }
    }

    /**
     * Reads the play_url reply in responseText and stores the text of each url element in
     * nextPlayUrl, so the last one wins. A parse failure is ignored and leaves nextPlayUrl as it
     * was.
     */
    private void parseUrlXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppState.responseText));
            int eventType = parser.getEventType();
            String currentTag = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    if (currentTag != null) {
                        if (currentTag.equals("url")) {
                            AppState.nextPlayUrl = parser.getText();
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty reply or the text "null" restarts the monitor. Otherwise it looks for an "id" key
     * and parses its value as a JSON array; a value such as ["a","b","notice"] has length 3 and
     * "notice" at index 2, so polling is paused. Any JSON error also restarts the monitor.
     */
    private void checkNotice(String result) {
        try {
            if (!result.equals("") && !result.equals("null")) {
                JSONObject jsonObject = new JSONObject(result);
                Iterator<String> iterator = jsonObject.keys();
                String airableId = "";
                while (iterator.hasNext()) {
                    if (iterator.next().equals("id")) {
                        airableId = jsonObject.getString("id");
                    }
                }
                if (!airableId.equals("")) {
                    // The id value is parsed as a JSON array. A third element equal to "notice"
                    // pauses polling and keeps the whole response in noticeJson.
                    JSONArray airableArray = new JSONArray(airableId);
                    if (airableArray.length() > 2) {
                        if (airableArray.get(2).toString().equals("notice")) {
                            AppState.pollingEnabled = false;
                            AppState.noticeJson = result;
                            AppState.playerBusy = false;
                        }
                    }
                }
            } else {
                startMonitor();
            }
        } catch (Exception e) {
            startMonitor();
        }
    }

    /**
     * Makes one status request to the device, copies the name, source id, mute, volume and time
     * left from the XML reply into AppState, and then decides in finally whether the current track
     * has ended.
     */
    private class PlayStatusThread extends Thread {
        @Override
        public void run() {
            super.run();
            HttpURLConnection urlConnection = null;
            try {
                // Incremented before the request, so failed polls also count toward the
                // end-of-track threshold.
                pollCount++;
                String sUrl = "http://" + AppState.deviceIp + "/background_play_status";
                URL playStatusURL = new URL(sUrl);
                urlConnection = (HttpURLConnection) playStatusURL.openConnection();
                // a request that never ends would hold back every later poll, as only one runs at a time
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    result.append(inputLine);
                }
                reader.close();
                String xml = result.toString();
                // Escapes raw characters so names and URLs with a bare ampersand still parse.
                // "Rock & Roll" becomes "Rock &#38; Roll" and parses back to "Rock & Roll". An
                // already escaped "&amp;" becomes "&#38;amp;" and reads as the literal "&amp;".
                xml = xml.replace("&", "&#38;");
                // Apostrophes are escaped as well, for the same reason.
                xml = xml.replace("'", "&#39;");
                xml = xml.trim();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xml));
                int eventType = parser.getEventType();
                String currentTag = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        currentTag = parser.getName();
                    } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                        if (currentTag != null) {
                            switch (currentTag) {
                                case "name":
                                    String currentName = parser.getText();
                                    if (currentName != null) {
                                        // The device's name replaces the current name only for an
                                        // external source or when name updates are active or
                                        // enabled; otherwise the name chosen when the track
                                        // started is kept.
                                        if (!AppState.externalSource.equals("") || AppState.nameUpdateActive || AppState.nameUpdateEnabled.equals("Y")) {
                                            AppState.currentPlayName = currentName;
                                        }
                                    }
                                    break;

                                case "sid":
                                    String sid = parser.getText();
                                    if (sid != null) {
                                        AppState.sourceId = sid;
                                    }
                                    break;

                                case "mute":
                                    String mute = parser.getText();
                                    if (mute != null) {
                                        // A non-numeric value throws NumberFormatException, which
                                        // ends parsing through the outer catch; fields already set
                                        // stay set, and the end-of-track check in finally still
                                        // runs.
                                        AppState.muteState = Integer.parseInt(mute);
                                    }
                                    break;

                                case "vol":
                                    String volume = parser.getText();
                                    if (volume != null) {
                                        AppState.volume = Integer.parseInt(volume);
                                    }
                                    break;

                                case "playtime_left":
                                    String playTime = parser.getText();
                                    if (playTime != null) {
                                        AppState.playTimeLeft = playTime;
                                    }
                                    break;
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Recomputed on every poll from the current id; for example "a_12" gives "a", and
                // an id with no underscore gives "none".
                sourceKind = "none";
                if (!AppState.currentPlayId.equals("") && AppState.currentPlayId.contains("_")) {
                    sourceKind = AppState.currentPlayId.split("_")[0];
                }
                // Track end is sourceId "7" or "14", or a zero time left after more than 8 polls.
                // startMonitor resets the poll count and ticks every second, so that is roughly 9
                // s.
                if (AppState.sourceId.equals("7") || AppState.sourceId.equals("14") || (AppState.playTimeLeft.equals("00:00:00") && pollCount > 8 && !AppState.currentPlayUrl.equals("") && !AppState.currentPlayUrl.contains("mediayou"))) {
                    // Only acts for a source kind listed in cachedSourceIds or when an external
                    // source is set; other sources leave the end of a track to something else.
                    if (Arrays.asList(AppState.cachedSourceIds).contains(sourceKind) || !AppState.externalSource.equals("")) {
                        // With no next track known, the current one is copied into the next
                        // fields, so it is played again.
                        if (AppState.nextPlayName.equals("") && AppState.nextPlayUrl.equals("")) {
                            AppState.nextPlayName = AppState.currentPlayName;
                            AppState.nextPlayUrl = AppState.currentPlayUrl;
                            AppState.nextPlayId = AppState.currentPlayId;
                        }
                        if (!AppState.nextPlayUrl.equals("")) {
                            lastPlayId = AppState.currentPlayId;
                            // Marks no request as pending and stops new polls until ServiceHandler
                            // sets pollingEnabled again.
                            AppState.requestDone = true;
                            AppState.pollingEnabled = false;
                            // A local source whose next index wrapped to 0, with playMode 0,
                            // marks the list finished instead of playing on.
                            if (Arrays.asList(AppState.cachedSourceIds).contains(sourceKind) && AppState.playListIndex == 0 && AppState.playMode == 0) {
                                // The message is not sent here, so the play chain does not start,
                                // and the monitor keeps ticking without polling while
                                // pollingEnabled stays false.
                                AppState.playerStopped = true;
                            } else {
                                AppState.playerBusy = true;
                                // Sent to messageHandler so that playBackground and its handlers
                                // run on that handler's thread and not on this worker thread.
                                Message message = new Message();
                                messageHandler.sendMessage(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the service through a WeakReference, so a pending message does not keep it alive; if
     * the service is gone, the message is dropped.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<BackgroundJobService> serviceRef;

        ServiceHandler(BackgroundJobService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            BackgroundJobService service = serviceRef.get();
            if (service != null) {
                AppState.pollingEnabled = true;
                service.playBackground();
            }
        }
    }

    /**
     * Works out the next track from the play_background reply. It clears the next fields and, for
     * a cached source, takes the item after the current id in cachedItems: with 5 items and the
     * current one at index 4, next is 5, which wraps to 0. An id that is not found leaves index 0,
     * so next is 1. If the chosen item is not a file, it scans forward to the end without
     * wrapping, and finding none leaves nextPlayId empty. An empty list throws on getJSONObject(0)
     * and goes to the catch.
     */
    public void resolveNextPlay() {
        String result = AppState.responseText;
        String airableId = null;
        // Set when an exception ends the resolve, so the result below is not handled
        boolean failed = false;
        try {
            AppState.nextPlayUrl = "";
            AppState.nextPlayName = "";
            AppState.nextPlayId = "";
            AppState.resultItems = new JSONArray();
            if (!AppState.externalSource.equals("")) {
                AppState.currentPlayName = AppState.externalSourceName;
            }
            if (result.contains("INVALID_CMD")) {
                result = "INVALID";
            } else {
                if (Arrays.asList(AppState.cachedSourceIds).contains(sourceKind)) {
                    int count = AppState.cachedItems.length();
                    int index = 0;
                    for (int i = 0; i < count; i++) {
                        JSONObject json = AppState.cachedItems.getJSONObject(i);
                        if (json.getString("id").equals(AppState.currentPlayId)) {
                            index = i;
                            break;
                        }
                    }
                    int next = index + 1;
                    if (next > count - 1) {
                        next = 0;
                    }
                    // The status thread reads this value: 0 together with playMode 0 marks the
                    // list as finished.
                    AppState.playListIndex = next;
                    JSONObject jsonObject = AppState.cachedItems.getJSONObject(next);
                    if (jsonObject.getString("status").equals("file")) {
                        AppState.nextPlayId = jsonObject.getString("id");
                        AppState.nextPlayName = jsonObject.getString("name");
                    } else {
                        for (int i = next + 1; i < count; i++) {
                            JSONObject json = AppState.cachedItems.getJSONObject(i);
                            if (json.getString("status").equals("file")) {
                                AppState.nextPlayId = json.getString("id");
                                AppState.nextPlayName = json.getString("name");
                                break;
                            }
                        }
                    }
                    // Requests the URL for nextPlayId after this method returns; nextPlayId is
                    // read when the runnable fires, and parseUrlXml fills nextPlayUrl from the
                    // reply.
                    playHandler = new Handler();
                    playHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                String url = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.nextPlayId;
                                new HttpFetcher(url, 30000);
                                playHandler = new Handler();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppState.requestDone) {
                                            parseUrlXml();
                                        } else {
                                            playHandler.postDelayed(this, 500);
                                        }
                                    }
                                }, 1000);
                            } else {
                                playHandler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                }
                // nextPlayUrl was cleared above and the play_url reply is parsed only later by a
                // handler callback, so at this point the reply XML is also parsed for cached
                // sources, and its tags can overwrite the next fields.
                if (!Arrays.asList(AppState.cachedSourceIds).contains(sourceKind) || AppState.nextPlayUrl.equals("")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(result));
                    int eventType = parser.getEventType();
                    String currentTag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            currentTag = parser.getName();
                        } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                            if (currentTag != null) {
                                switch (currentTag) {
                                    case "next_play_id":
                                        String nextId = parser.getText();
                                        if (nextId != null) {
                                            AppState.nextPlayId = nextId;
                                        }
                                        break;

                                    case "next_play_name":
                                        String nextName = parser.getText();
                                        if (nextName == null) {
                                            // A missing name falls back to the app's localized
                                            // "connecting" text.
                                            nextName = getResources().getString(R.string.connecting);
                                        }
                                        AppState.nextPlayName = nextName;
                                        break;

                                    case "next_play_url":
                                        String nextUrl = parser.getText();
                                        if (nextUrl != null) {
                                            AppState.nextPlayUrl = nextUrl;
                                        }
                                        break;

                                    case "start":
                                        // A non-null start value makes finally call playAirable
                                        // with it instead of scheduling the monitor restart.
                                        airableId = parser.getText();
                                        break;
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                }
                // The name and URL are forwarded only when there are multi-room devices,
                // multiPlayFlag is "N" and the current URL does not contain "airable".
                if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N") && !AppState.currentPlayUrl.contains("airable")) {
                    String text = URLEncoder.encode(AppState.currentPlayName, "UTF-8");
                    byte[] bytes = text.getBytes();
                    // Shorten the name until its encoded form fits in 64 bytes
                    if (bytes.length > 64) {
                        int cut = 1;
                        // text is shortened before bytes is read, so the loop stops at the first
                        // cut that fits in 64 bytes.
                        while (bytes.length > 64) {
                            // a character outside the BMP is cut whole, never half of it
                            if (Character.isLowSurrogate(AppState.currentPlayName.charAt(AppState.currentPlayName.length() - cut))) {
                                cut++;
                            }
                            // Each pass drops one more trailing character and re-encodes. For a
                            // name of 70 plain ASCII letters the encoded form is 70 bytes, so the
                            // loop stops once 64 characters remain. A dropped low surrogate adds
                            // an extra step, so both halves of that character are removed
                            // together.
                            text = URLEncoder.encode(AppState.currentPlayName.substring(0, AppState.currentPlayName.length() - cut), "UTF-8");
                            bytes = text.getBytes();
                            cut++;
                        }
                    }
                    // The name goes in its encoded, trimmed form; the URL is appended as it is.
                    String url = "http://DDD/Playpointedurl?name=" + text + "&url=" + AppState.currentPlayUrl;
                    new DeviceCommand("multi_play", url);
                }
            }
        } catch (Exception e) {
            // The return still runs finally, so this flag is what keeps finally from scheduling
            // further steps after a failure.
            failed = true;
            new StopRequester();
            return;
        } finally {
            if (!failed) {
                // result became "INVALID" above when the reply contained INVALID_CMD, and that
                // case ends in a stop request.
                if (!result.equals("INVALID")) {
                    // Setting this to "Y" keeps the monitor's poll condition true once polling
                    // resumes.
                    AppState.backgroundPlay = "Y";
                    if (airableId != null) {
                        playAirable(airableId);
                    } else {
                        Handler retryHandler = new Handler();
                        // Polling resumes 5 s later through startMonitor, which returns at once if
                        // the job has been stopped in the meantime.
                        retryHandler.postDelayed(this::startMonitor, 5000);
                    }
                } else {
                    new StopRequester();
                }
            }
        }
    }

    /**
     * Returning true tells the JobScheduler that work continues on handlers and threads after this
     * method returns.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        jobStopped = false;
        startMonitor();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        jobStopped = true;
        if (monitorHandler != null) {
            monitorHandler.removeCallbacksAndMessages(null);
        }
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);
        }
        return false;
    }
}

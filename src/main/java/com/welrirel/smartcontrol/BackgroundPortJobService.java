/*
 * Keeps a device's background playback going: a loop polls the device over HTTP every 2 seconds,
 * copies the parsed XML status into the shared AppState fields and decides when the current stream
 * has ended or its play URL has changed. In either case the poll thread sends a message to a
 * main-thread handler, which either sends a multi_play DeviceCommand or starts the next item
 * through play_background. Starting an item is a chain of delayed steps on playHandler, each
 * waiting for AppState.requestDone before its next request. After that, refreshPlaybackState picks
 * the item after it and either restarts polling after 500 ms or hands over to the AirableAction
 * path. AppState and the static streamUrl, lastPlayId and playerType are the state all these steps
 * share, and onStopJob ends the polling loop.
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

/**
 * onStartJob returns true and this class never calls jobFinished, so the job stays active until
 * onStopJob.
 */
public class BackgroundPortJobService extends JobService {

    /**
     * Number of poll threads started since startStatusPolling last reset it; the playtime_left end
     * test needs more than 8.
     */
    private int pollCount;
    /**
     * False while a StatusPollThread is running and true once it finishes, so the 2-second tick
     * starts a new thread only after the previous one has ended; it does not record an error.
     */
    private boolean statusError;
    /**
     * Runs the polling loop; startStatusPolling removes its pending callbacks before replacing it,
     * so only one loop is posted at a time.
     */
    private Handler statusHandler;
    /**
     * Reassigned by every step of the play chains; inner runnables repost through this field, so
     * they use whichever handler was created last.
     */
    private Handler playHandler;
    private boolean jobStopped;
    /**
     * Last play_url the device reported; being static it outlives a single poll, and it is only
     * replaced when new play_url text arrives.
     */
    private static String streamUrl;
    /**
     * Id that was playing when the poll thread detected the end; startBackgroundPlay restores it
     * in playMode 2 to play the same item again.
     */
    private static String lastPlayId;
    /**
     * Prefix of currentPlayId before the first underscore, or "none"; set by the poll thread and
     * read by refreshPlaybackState to decide whether the cached list applies. An id x_3 gives x.
     */
    private static String playerType = "";
    /**
     * Created while the service is constructed on the main thread, so messages sent from the poll
     * thread are handled on the main looper.
     */
    private Handler messageHandler = new ServiceHandler(this);

    /**
     * Holds the service weakly so a queued message does not keep it alive; a message that arrives
     * after the service is collected is dropped.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<BackgroundPortJobService> serviceRef;
        ServiceHandler(BackgroundPortJobService service) {
            serviceRef = new WeakReference<>(service);
        }
        @Override
        public void handleMessage(Message handlerMsg) {
            super.handleMessage(handlerMsg);
            BackgroundPortJobService service = serviceRef.get();
            if (service != null) {
                // Repeats the poll thread's branch test, so a message sent on a changed play_url
                // goes to sendMultiPlayRequest and one sent at end of track goes to
                // startBackgroundPlay, as long as versionNumber and externalSource have not
                // changed in between.
                if (AppState.versionNumber >= 20200717 && AppState.externalSource.equals("")) {
                    service.sendMultiPlayRequest();
                } else {
                    service.startBackgroundPlay();
                }
            }
        }
    }

    /**
     * Starts the next item in delayed steps on playHandler: wait for requestDone, send
     * play_background, then wait for a non-empty reply and pass it to refreshPlaybackState.
     */
    private void startBackgroundPlay() {
        try {
            if (AppState.externalSource.equals("")) {
                // Only the device's own sources get a StopRequester before the new item; with an
                // external source set none is created.
                new StopRequester();
            }
            AppState.lastResult = null;
            playHandler = new Handler();
            playHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // First checked 1 second after the chain starts, then every 500 ms until
                    // requestDone is true.
                    if (AppState.requestDone) {
                        AppState.playerStopped = false;
                        // playMode 2 keeps the current name and URL and restores the id saved as
                        // lastPlayId, so the same item plays again; other modes promote the next
                        // fields chosen by the previous refreshPlaybackState.
                        if (AppState.playMode != 2) {
                            AppState.currentPlayId = AppState.nextPlayId;
                            AppState.currentPlayName = AppState.nextPlayName;
                            AppState.currentPlayUrl = AppState.nextPlayUrl;
                        } else {
                            AppState.currentPlayId = lastPlayId;
                        }
                        AppState.noticeJson = "";

                        String bgPlayUrl;
                        if (AppState.menuMode.equals("Y") && AppState.externalSource.equals("")) {
                            bgPlayUrl = "http://" + AppState.deviceIp + "/play_background?url=" + AppState.currentPlayUrl + "&menu=" + AppState.menuId;
                        } else {
                            bgPlayUrl = "http://" + AppState.deviceIp + "/play_background?url=" + AppState.currentPlayUrl;
                        }
                        new HttpFetcher(bgPlayUrl, 40000);
                        playHandler = new Handler();
                        playHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Needs both a finished request and a non-empty responseText; an
                                // empty reply keeps this step retrying every second with no limit.
                                if (AppState.requestDone == false || AppState.responseText.equals("")) {
                                    playHandler.postDelayed(this, 1000);
                                } else {
                                    refreshPlaybackState();
                                }
                            }
                        }, 2000);
                    } else {
                        playHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);

        } catch (Exception e) {
            // Only exceptions thrown while setting up the chain land here; failures inside the
            // posted runnables happen later on the looper and never reach this catch.
            startStatusPolling();
        }
    }

    /**
     * Resets the poll state and posts a loop that first fires after 100 ms and then every 2
     * seconds. It also turns pollingEnabled back on after the end-of-track branch or a notice
     * turned it off.
     */
    private void startStatusPolling() {
        // a step posted before onStopJob must not start the loop again
        if (jobStopped) {
            return;
        }
        AppState.playerBusy = false;
        AppState.pollingEnabled = true;
        statusError = true;
        pollCount = 0;
        // Removing the old loop's callbacks first keeps two loops from polling at once when this
        // is called again.
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
        statusHandler = new Handler();
        statusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A tick is skipped without counting when a poll is still running, polling is
                // disabled, or neither background play nor vinyl state 1 is active; the loop
                // reposts itself in every case.
                if (AppState.deviceIp != null && statusError) {
                    if (AppState.pollingEnabled ) {
                        if (AppState.backgroundPlay.equals("Y") ||
                                AppState.vinylState == 1) {
                            pollCount++;
                            new StatusPollThread().start();
                        }
                    }
                }
                statusHandler.postDelayed(this, 2000);
            }
        }, 100);
    }

    /**
     * Fetches one status document, writes its fields into AppState, then in finally decides what
     * follows; it runs off the main thread, so any follow-up work on the service goes through
     * messageHandler.
     */
    private class StatusPollThread extends Thread {
        @Override
        public void run() {
            super.run();
            String streamUrlValue = null;
            String streamName;
            HttpURLConnection urlConnection = null;
            try {
                // Marks a poll as running; finally sets it back so the next tick can start another
                // thread.
                statusError = false;
                String urlString;
                // backgroundPlay "Y" asks for background_play_status, anything else for the vinyl
                // record; both go to port 3388 with the shared authorization header.
                if (AppState.backgroundPlay.equals("Y")) {
                    urlString = "http://" + AppState.deviceIp + ":3388/" + "background_play_status";
                } else {
                    urlString = "http://" + AppState.deviceIp + ":3388/" + "GetVinylRecord";
                }
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // a request that never ends would hold back every later poll, as only one runs at a time
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.connect();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuffer = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                bufferedReader.close();
                line = stringBuffer.toString();
                // Lines are joined without separators, and ampersands and apostrophes become
                // numeric character references before parsing, so a literal & in a value such as a
                // URL does not make the parser fail.
                line = line.replace("&", "&#38;");
                line = line.replace("'", "&#39;");
                line = line.trim();
                // Holds the most recent opening tag and is not cleared at closing tags, so text is
                // credited to the last element opened.
                String startTag = null;
                String vol;

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = factory.newPullParser();
                xmlPullParser.setInput(new StringReader(line));
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        startTag = xmlPullParser.getName();
                    } else if (eventType == XmlPullParser.TEXT && !xmlPullParser.isWhitespace()) {
                        if (startTag != null) {
                            switch (startTag) {
                                case "rt":
                                case "rec_sts":
                                    // rt and rec_sts both feed recordStatus; a non-numeric value
                                    // throws and ends parsing, keeping the fields already set.
                                    String recordingTime = xmlPullParser.getText();
                                    if (recordingTime != null) {
                                        AppState.recordStatus = Integer.parseInt(recordingTime);
                                    }
                                    break;
                                case "vol":
                                    vol = xmlPullParser.getText();
                                    if (vol != null) {
                                        int volInt = Integer.parseInt(vol);
                                        // Values above 128 have 128 removed, so 140 is stored as
                                        // 12 while 128 stays 128.
                                        if (volInt > 128) {
                                            volInt -= 128;
                                        }
                                        AppState.volume = volInt;
                                    }
                                    break;
                                case "mute":
                                    vol = xmlPullParser.getText();
                                    if (vol != null) {
                                        AppState.mute = Integer.parseInt(vol);
                                    }
                                    break;
                                case "sid":
                                    vol = xmlPullParser.getText();
                                    if (vol != null) {
                                        AppState.sourceId = vol;
                                    }
                                    break;
                                case "playtime_left":
                                    vol = xmlPullParser.getText();
                                    if (vol != null) {
                                        AppState.playTimeLeft = vol;
                                    }
                                    break;
                                case "play_url":
                                    streamUrlValue = xmlPullParser.getText();
                                    if (streamUrlValue != null) {
                                        streamUrl = streamUrlValue;
                                    }
                                    break;
                                case "name":
                                    streamName = xmlPullParser.getText();
                                    if (streamName != null) {
                                        // The device's name replaces currentPlayName only with an
                                        // external source, either device-name option, or
                                        // versionNumber at least 20200717.
                                        if (!AppState.externalSource.equals("") || AppState.useDeviceName || AppState.nameFromDevice.equals("Y") || AppState.versionNumber >= 20200717) {
                                            AppState.currentPlayName = streamName;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    eventType = xmlPullParser.next();
                }
            } catch (Exception e) {
                // a failed status request is handled like a finished one below
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                statusError = true;
                // Newer versions with the device's own source only track URL changes: requestDone
                // is set, and a non-null streamUrl that differs becomes currentPlayUrl and
                // triggers a message. Because streamUrl is static, a value from an earlier poll
                // counts even when this reply had no play_url.
                if (AppState.versionNumber >= 20200717 && AppState.externalSource.equals("")) {
                    AppState.requestDone = true;
                    if (!AppState.currentPlayUrl.equals(streamUrl) && streamUrl != null) {
                        AppState.currentPlayUrl = streamUrl;
                        Message handlerMsg = new Message();
                        messageHandler.sendMessage(handlerMsg);
                    }
                } else {
                    // Recomputed on every poll in this branch; an id without an underscore, or an
                    // empty one, gives none.
                    playerType = "none";
                    if (!AppState.currentPlayId.equals("") && AppState.currentPlayId.contains("_")) {
                        playerType = AppState.currentPlayId.split("_")[0];
                    }
                    // && binds tighter than ||, so the end test is sourceId 7, or sourceId 14, or
                    // playtime_left 00:00:00 after more than 8 polls with a non-empty
                    // currentPlayUrl not containing mediayou; in each case playerType must also be
                    // a cached source id or an external source set. More than 8 polls means at
                    // least 16.1 seconds: 100 ms plus eight 2-second ticks.
                    if ((AppState.sourceId.equals("7") || AppState.sourceId.equals("14")
                            || AppState.playTimeLeft.equals("00:00:00") && pollCount > 8
                            && !AppState.currentPlayUrl.equals("") && !AppState.currentPlayUrl.contains("mediayou"))
                            && (Arrays.asList(AppState.cachedSourceIds).contains(playerType) || !AppState.externalSource.equals(""))) {
                        // With no next item known, the current name, URL and id are reused so the same
                        // stream is started again.
                        if (AppState.nextPlayName.equals("") && AppState.nextPlayUrl.equals("")) {
                            AppState.nextPlayName = AppState.currentPlayName;
                            AppState.nextPlayUrl = AppState.currentPlayUrl;
                            AppState.nextPlayId = AppState.currentPlayId;
                        }
                        // An empty nextPlayUrl starts nothing and leaves polling on, so the same
                        // test repeats on the next poll.
                        if (!AppState.nextPlayUrl.equals("")) {
                            // Saved before the message so startBackgroundPlay can restore it in
                            // playMode 2; pollingEnabled goes off so later ticks do not detect the
                            // same end again, and on the play path startStatusPolling turns it
                            // back on.
                            lastPlayId = AppState.currentPlayId;
                            AppState.requestDone = true;
                            AppState.pollingEnabled = false;
                            // Local playback at list index 0 in playMode 0 only sets
                            // playerStopped. Every other case posts a message that starts the
                            // next play.
                            if (Arrays.asList(AppState.cachedSourceIds).contains(playerType) && AppState.playListIndex == 0 && AppState.playMode == 0) {
                                AppState.playerStopped = true;
                            } else {
                                AppState.playerBusy = true;
                                Message handlerMsg = new Message();
                                messageHandler.sendMessage(handlerMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends AirableAction for the given URL once requestDone is true, waits for that request too
     * and passes the reply to handleJsonStatus; both waits retry every 100 ms.
     */
    private void playAirableUrl(String url) {
        try {
            playHandler = new Handler();
            playHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String airablePlayUrl = "http://" + AppState.deviceIp + "/AirableAction?url=" + url;
                        new HttpFetcher(airablePlayUrl, 40000);
                        playHandler = new Handler();
                        playHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    handleJsonStatus(AppState.responseText);
                                } else {
                                    playHandler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                    } else {
                        playHandler.postDelayed(this, 100);
                    }
                }
            }, 100);
        } catch (Exception e) {

        }
    }

    /**
     * Decides how polling resumes after an AirableAction reply; an empty or "null" reply or any
     * parse failure restarts polling at once.
     */
    private void handleJsonStatus(String status) {
        try {
            if (status.equals("") || status.equals("null")) {
                startStatusPolling();
                return;
            }
            JSONObject jsonObject = new JSONObject(status);
            Iterator<String> keys = jsonObject.keys();
            String id;
            String statusState = "";
            // Only the value under key id is used; an id of ["a","b","notice"] has notice as its
            // third entry and counts as a notice.
            while (keys.hasNext()) {
                id = keys.next();
                if (id.equals("id")) {
                    statusState = jsonObject.getString("id");
                }
            }
            boolean notice = false;
            if (!statusState.equals("")) {
                // The id value is read as a JSON array; a value that is not one throws and so
                // restarts polling.
                JSONArray state = new JSONArray(statusState);
                if (state.length() > 2) {
                    if (state.get(2).toString().equals("notice")) {
                        notice = true;
                        // A notice leaves polling off and keeps the whole reply in noticeJson,
                        // which startBackgroundPlay clears when the next item starts.
                        AppState.pollingEnabled = false;
                        AppState.noticeJson = status;
                    }
                }
            }
            // Polling was turned off when the track ended; any reply but a notice turns it on again.
            if (!notice) {
                startStatusPolling();
            }
        } catch (Exception e) {
            startStatusPolling();
        }
    }

    /**
     * Reads the play_url reply from responseText and stores the text of each url element as
     * nextPlayUrl, so the last one wins; a parse error keeps whatever was set before it.
     */
    private void parseUrlFromXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(AppState.responseText));
            String startTag = null;
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    startTag = xmlPullParser.getName();
                } else if (eventType == XmlPullParser.TEXT && !xmlPullParser.isWhitespace()) {
                    if (startTag != null && startTag.equals("url")) {
                        AppState.nextPlayUrl = xmlPullParser.getText();
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // Ignore XML exceptions
        }
    }

    /**
     * Handles the play_background reply: clears the track fields, picks the next item from the
     * cached list or from the reply's next_play tags, forwards the current item to multi-room,
     * then restarts polling or hands a start URL to playAirableUrl.
     */
    public void refreshPlaybackState() {
        String airableUrl = null;
        String statusResponse = AppState.responseText;
        try {
            AppState.playTimeLeft = "--:--:--";
            AppState.playTimeElapsed = "--:--:--";
            AppState.trackArtist = "- - -";
            AppState.trackAlbum = "- - -";
            AppState.trackTitle = "- - -";
            AppState.playTimeLeft = "--:--:--";
            AppState.playTimeElapsed = "--:--:--";
            AppState.trackDetails = null;
            AppState.trackInfo = null;
            AppState.trackDescription = "";
            AppState.coverArt = null;
            AppState.coverArtUrl = null;
            AppState.trackExtras = null;
            AppState.lastResult = null;
            AppState.nextPlayUrl = "";
            AppState.nextPlayName = "";
            AppState.nextPlayId = "";
            AppState.trackActions = new JSONArray();

            if (!AppState.externalSource.equals("")) {
                AppState.currentPlayName = AppState.defaultPlayName;
            }
            // INVALID_CMD anywhere, or a reply of exactly Error, becomes INVALID, which skips all
            // parsing and ends in a StopRequester after the try.
            if (statusResponse.contains("INVALID_CMD") || statusResponse.equals("Error")) {
                statusResponse = "INVALID";
            } else {
                // The cached list applies only when it has entries and playerType is one of the
                // cached source ids.
                if (AppState.cachedItems.length() > 0 && Arrays.asList(AppState.cachedSourceIds).contains(playerType)) {
                    // an id missing from the list counts as the first entry
                    int nextIndex = 1;
                    int len = AppState.cachedItems.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = AppState.cachedItems.getJSONObject(i);
                        if (jsonObject.getString("id").equals(AppState.currentPlayId)) {
                            nextIndex = i + 1;
                            break;
                        }
                    }
                    // Past the last entry the index wraps to 0: with 5 entries and the current id
                    // at index 4, nextIndex 5 becomes 0, and a one-entry list always gives 0.
                    int end = len - 1;
                    if (nextIndex > end) {
                        nextIndex = 0;
                    }
                    AppState.playListIndex = nextIndex;
                    JSONObject jsonObject = AppState.cachedItems.getJSONObject(nextIndex);
                    // A non-file entry is skipped by searching forward for the next file without
                    // wrapping; if none follows, the next fields stay empty.
                    if (jsonObject.getString("status").equals("file")) {
                        AppState.nextPlayId = jsonObject.getString("id");
                        AppState.nextPlayName = jsonObject.getString("name");
                    } else {
                        for (int i = nextIndex + 1; i < len; i++) {
                            JSONObject jsonObjectNext = AppState.cachedItems.getJSONObject(i);
                            if (jsonObjectNext.getString("status").equals("file")) {
                                AppState.nextPlayId = jsonObjectNext.getString("id");
                                AppState.nextPlayName = jsonObjectNext.getString("name");
                                break;
                            }
                        }
                    }
                    // The play_url request waits for requestDone, checking every 500 ms, and its
                    // reply is read 1 second later, then every 500 ms, by parseUrlFromXml, which
                    // fills nextPlayUrl after this method has returned.
                    playHandler = new Handler();
                    playHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                String playUrlCommand = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.nextPlayId;
                                new HttpFetcher(playUrlCommand, 30000);
                                playHandler = new Handler();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppState.requestDone) {
                                            AppState.playerBusy = false;
                                            parseUrlFromXml();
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
                } else {
                    AppState.playerBusy = false;
                }

                // Reads the next item and an optional start URL from the reply itself when the
                // cached list does not apply or no next URL is known yet.
                if (!Arrays.asList(AppState.cachedSourceIds).contains(playerType) || AppState.nextPlayUrl.equals("")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xmlPullParser = factory.newPullParser();
                    xmlPullParser.setInput(new StringReader(statusResponse));
                    int eventType = xmlPullParser.getEventType();
                    String startTag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            startTag = xmlPullParser.getName();
                        } else if (eventType == XmlPullParser.TEXT && !xmlPullParser.isWhitespace()) {
                            if (startTag != null) {
                                switch (startTag) {
                                    case "next_play_url":
                                        String playUrl = xmlPullParser.getText();
                                        if (playUrl != null) {
                                            AppState.nextPlayUrl = playUrl;
                                        }
                                        break;
                                    case "next_play_name":
                                        String playName = xmlPullParser.getText();
                                        if (playName == null) {
                                            playName = getResources().getString(R.string.connecting);
                                        }
                                        AppState.nextPlayName = playName;
                                        break;
                                    case "next_play_id":
                                        String playId = xmlPullParser.getText();
                                        if (playId != null) {
                                            AppState.nextPlayId = playId;
                                        }
                                        break;
                                    case "start":
                                        // A start value sends the flow after the try to
                                        // playAirableUrl instead of restarting polling.
                                        airableUrl = xmlPullParser.getText();
                                        break;
                                }
                            }
                        }
                        eventType = xmlPullParser.next();
                    }
                }
                // Forwards to the multi-room group only when rooms are listed, multiPlayFlag is N
                // and the current URL is not an airable one.
                if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
                    if (!AppState.currentPlayUrl.contains("airable")) {
                        String encodedName = URLEncoder.encode(AppState.currentPlayName, "UTF-8");
                        byte[] bytes = encodedName.getBytes();
                        // Shortens the name until its URL-encoded form fits 64 bytes, dropping one
                        // more trailing char each pass; if the first char dropped is the low half
                        // of a surrogate pair, its high half goes too. Characters taking three
                        // UTF-8 bytes encode to 9 bytes each, so at most 7 fit.
                        if (bytes.length > 64) {
                            int diff = 1;
                            while (bytes.length > 64) {
                                if (Character.isLowSurrogate(AppState.currentPlayName.charAt(AppState.currentPlayName.length() - diff))) {
                                    diff++;
                                }
                                encodedName = URLEncoder.encode(AppState.currentPlayName.substring(0, AppState.currentPlayName.length() - diff), "UTF-8");
                                bytes = encodedName.getBytes();
                                diff++;
                            }
                        }
                        String multiPlayUrl = "http://DDD/Playpointedurl?name=" + encodedName + "&url=" + AppState.currentPlayUrl;
                        new DeviceCommand("multi_play", multiPlayUrl);
                    }
                }
            }
        } catch (Exception e) {
            AppState.playerBusy = false;
            new StopRequester();
            return;
        } catch (Throwable t) {
            AppState.playerBusy = false;
            if (!statusResponse.equals("INVALID")) {
                AppState.backgroundPlay = "Y";
                if (airableUrl != null) {
                    playAirableUrl(airableUrl);
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(this::startStatusPolling, 500);
                }
            } else {
                new StopRequester();
            }
            throw t;
        }
        // Normal finish: an INVALID reply stops playback; any other sets background play and
        // either starts the airable action or restarts polling 500 ms later.
        AppState.playerBusy = false;
        if (statusResponse.equals("INVALID")) {
            new StopRequester();
            return;
        }
        AppState.backgroundPlay = "Y";
        if (airableUrl != null) {
            playAirableUrl(airableUrl);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(this::startStatusPolling, 500);
        }
    }

    /**
     * Sends the current name and URL to the multi-room group on a new thread, trimming the name to
     * 64 encoded bytes as refreshPlaybackState does; failures are dropped.
     */
    public void sendMultiPlayRequest() {
        if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
            Runnable runnable = () -> {
                try {
                    String encodedName = URLEncoder.encode(AppState.currentPlayName, "UTF-8");
                    byte[] bytes = encodedName.getBytes();
                    if (bytes.length > 64) {
                        int diff = 1;
                        while (bytes.length > 64) {
                            if (Character.isLowSurrogate(AppState.currentPlayName.charAt(AppState.currentPlayName.length() - diff))) {
                                diff++;
                            }
                            encodedName = URLEncoder.encode(AppState.currentPlayName.substring(0, AppState.currentPlayName.length() - diff), "UTF-8");
                            bytes = encodedName.getBytes();
                            diff++;
                        }
                    }
                    String multiPlayUrl = "http://DDD/Playpointedurl?name=" + encodedName + "&url=" + AppState.currentPlayUrl;
                    new DeviceCommand("multi_play", multiPlayUrl);
                } catch (Exception e) {

                }
            };
            Thread multiPlayThread = new Thread(runnable);
            multiPlayThread.start();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobStopped = false;
        startStatusPolling();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        jobStopped = true;
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
        return false;
    }
}

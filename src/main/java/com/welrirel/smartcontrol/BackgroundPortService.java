/*
 * Runs as a foreground Android service that, once started with option "start", polls the device's
 * HTTP status endpoint every 2 s on a worker thread and copies the parsed XML fields into the
 * shared static AppState. When a poll finds the current item finished, or the source id is 7 or
 * 14, it picks what to play next and sends a message to ServiceHandler. On the main thread,
 * ServiceHandler then either runs the playback chain (startPlayback, updateNowPlaying, an optional
 * next-URL fetch, Airable play, handleNoticeJson) or reports a multi-room play. Each stage of the
 * chain waits for AppState.requestDone through repeated Handler posts. Polling resumes through
 * scheduleStatusPoll unless the reply is invalid or a notice. isRun and AppState.pollEnabled make
 * a tick skip its poll while a status request runs or while a playback chain holds polling off.
 */
package com.welrirel.smartcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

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

//백그라운드에서 상태 정보를 폴링하고 포스팅하는 서비스입니다.
public class BackgroundPortService extends Service {
    /**
     * Auto-next category of the current item, derived from AppState.currentPlayId by the last status
     * poll. It stays "" until a poll has finished, so no category matches before then.
     */
    private static String category = "";
    /**
     * AppState.currentPlayId as it was when auto-next fired in StatusPollThread. startPlayback
     * restores it in play mode 2.
     */
    private static String savedId;
    /**
     * Last play_url text read by any poll. Being static, it outlives a single poll and the service
     * instance. The version-gated branch compares it with currentPlayUrl to detect a new stream.
     */
    private static String playUrlCache;
    /**
     * Drives the repeating status poll. scheduleStatusPoll clears and replaces it, so only one
     * poll loop is live per service.
     */
    private Handler pollHandler;
    /**
     * Runs the current request chain. Each stage replaces it with a new Handler, and its runnables
     * repost through this field. shutDown therefore clears only the latest stage's handler.
     */
    private Handler chainHandler;
    /**
     * Poll gate. StatusPollThread sets it false while its request runs and true in its finally, so
     * ticks in between skip starting another thread.
     */
    private boolean isRun = false;
    /**
     * Counts poll threads started since the last scheduleStatusPoll. StatusPollThread needs more
     * than 8 before a zero playtime_left may trigger auto-next.
     */
    private int retryCount;

    @Override
    public IBinder onBind(Intent intent) {
        // Holds null until the first onStartCommand has created the binder.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String id = String.valueOf(1);
        // The builder uses channel id "1", the same digit as the notification id passed to
        // startForeground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        // The system refuses a foreground notification without a small icon.
        builder.setSmallIcon(R.drawable.ic_icon);
        // On releases before O the service is not promoted to the foreground and runs as a plain
        // started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, builder.build());
        }
    }

    /**
     * Pending runnables of pollHandler, chainHandler and messageHandler are removed here.
     */
    private void shutDown() {
        // 핸들러 정리
        if (pollHandler != null) {
            // Drops the pending poll tick, so no further StatusPollThread is started after
            // shutdown.
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (chainHandler != null) {
            chainHandler.removeCallbacksAndMessages(null);
        }
        // Drops any queued auto-next message so neither startPlayback nor reportMultiPlay runs
        // after shutdown.
        messageHandler.removeCallbacksAndMessages(null);

        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the pending handler work so no posted runnable touches the destroyed service.
        shutDown();

        stopForeground(true);

        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The binder is recreated on every start command, so a client bound earlier keeps the
            // previous instance.
            binder = new LocalBinder();
            String option = "";
            // A restart by the system can deliver a null intent. It then falls through with option
            // "" and shuts the service down.
            if (intent != null) {
                option = intent.getStringExtra("option");
                if (option == null) {
                    option = "";
                }
            }

            // Only the exact extra "start" begins polling. Any other value, a missing extra or an
            // exception shuts the service down.
            if (option.equals("start")) {
                isRun = true;
                scheduleStatusPoll();
            } else {
                shutDown();
            }
        } catch (Exception exe) {
            shutDown();
        }

        // The base Service implementation returns START_STICKY for current targets, so the system
        // may restart the service with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private LocalBinder binder;

    private static class LocalBinder extends Binder {
    }

    /**
     * Resets the now-playing state and works out the next playlist item. It then parses
     * AppState.responseText for next-play fields and may report a group play. It ends by stopping
     * on an invalid reply, playing a "start" URL, or resuming polling after 500 ms.
     */
    public void updateNowPlaying() {
        // Raw reply of the last HttpFetcher request, normally the play_background response from
        // startPlayback.
        String xml = AppState.responseText;
        String xml_url = null;
        String val = "";

        try {

            // Clears all now-playing fields so the screen shows placeholders until the next poll
            // refills them. nextPlay* is emptied so the parse below starts fresh.
            AppState.playtimeLeft = "--:--:--";
            AppState.playtimeTotal = "--:--:--";
            AppState.trackArtist = "- - -";
            AppState.trackAlbum = "- - -";
            AppState.trackTitle = "- - -";
            AppState.playtimeLeft = "--:--:--";
            AppState.playtimeTotal = "--:--:--";
            AppState.trackDetail = null;
            AppState.trackExtra = null;
            AppState.trackSubtitle = "";
            AppState.menuDetail = null;
            AppState.menuItem = null;
            AppState.playResult = null;
            AppState.playDetail = null;
            AppState.nextPlayUrl = "";
            AppState.nextPlayName = "";
            AppState.nextPlayId = "";
            AppState.trackList = new JSONArray();

            // In link mode the display name comes from linkName, not from the previous item.
            if (!AppState.linkMode.equals("")) {
                AppState.currentPlayName = AppState.linkName;
            }


            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            xppf.setNamespaceAware(true);
            XmlPullParser xpp;


            // An INVALID_CMD reply or "Error" becomes the marker "INVALID", which makes the
            // finally block issue a StopRequester instead of resuming polling.
            if (xml.contains("INVALID_CMD") || xml.equals("Error")) {
                xml = "INVALID";

            } else {
                // Next item with wrap-around. For size 5 and current at index 4, next is 0. If
                // currentPlayId is not found, currentKey stays 0 and next is 1. With size 1, next is
                // always 0.
                if (AppState.cachedItems.length() > 0 && Arrays.asList(AppState.cachedSourceIds).contains(category)) {
                    int size = AppState.cachedItems.length();
                    int currentKey = 0;

                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObj = AppState.cachedItems.getJSONObject(i);
                        String id = jsonObj.getString("id");

                        if (id.equals(AppState.currentPlayId)) {
                            currentKey = i;
                            break;
                        }
                    }

                    int nextKey = currentKey + 1;

                    if (nextKey > size - 1) {
                        nextKey = 0;
                    }

                    AppState.playListIndex = nextKey;
                    JSONObject jsonObj = AppState.cachedItems.getJSONObject(nextKey);
                    // Only "file" entries are playable. Other statuses make the code look further
                    // down the list.
                    String status = jsonObj.getString("status");

                    if (status.equals("file")) {
                        AppState.nextPlayId = jsonObj.getString("id");
                        AppState.nextPlayName = jsonObj.getString("name");
                    } else {
                        // 다음 파일 항목을 찾는다
                        for (int i = nextKey + 1; i < size; i++) {
                            JSONObject nextObj = AppState.cachedItems.getJSONObject(i);

                            status = nextObj.getString("status");
                            if (status.equals("file")) {
                                AppState.nextPlayId = nextObj.getString("id");
                                AppState.nextPlayName = nextObj.getString("name");

                                break;
                            }
                        }
                    }

                    // Waits in 500 ms steps until the previous request is done before asking for
                    // the next item's play URL. It then waits at least 1 s more before reading
                    // nextPlayUrl from the reply.
                    chainHandler = new Handler();

                    // Asks the device for the next item's play URL only after the request in
                    // flight has set requestDone, because the chain shares AppState.responseText.
                    chainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppState.requestDone) {
                                // nextPlayId goes into the query unencoded. It may be "" when no
                                // file entry was found.
                                String url = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.nextPlayId;

                                new HttpFetcher(url, 30000);

                                chainHandler = new Handler();

                                chainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AppState.requestDone) {
                                            // Clears the busy flag before parseUrlFromXml copies
                                            // the reply's "url" text into nextPlayUrl.
                                            AppState.playerBusy = false;
                                            parseUrlFromXml();
                                        } else {
                                            chainHandler.postDelayed(this, 500);
                                        }
                                    }
                                }, 1000);


                            } else {
                                chainHandler.postDelayed(this, 500);
                            }
                        }
                    }, 500);
                } else {
                    // Without a cached playlist for this category there is no follow-up fetch, so
                    // the player is marked idle at once.
                    AppState.playerBusy = false;
                }

                // The chain above fills nextPlayUrl only later through posted runnables, so this
                // check sees the value present when updateNowPlaying runs.
                if (Arrays.asList(AppState.cachedSourceIds).contains(category) && !AppState.nextPlayUrl.equals("")) {
                    // 이미 알고 있는 다음 URL을 유지한다
                } else {
                    // Pulls the next-play fields and an optional "start" URL from the reply in a
                    // single pass.
                    xpp = xppf.newPullParser();
                    xpp.setInput(new StringReader(xml));

                    int eventType = xpp.getEventType();
                    String tag = null;
                    // tag holds the most recent start tag and is not cleared at end tags, so
                    // whitespace text after a closing tag is skipped, not matched to that tag.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {

                            tag = xpp.getName();

                        } else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                            if (tag != null) {
                                // Tags other than the four below are ignored. A repeated tag
                                // overwrites the earlier value, so the last one wins.
                                switch (tag) {
                                    case "next_play_url":
                                        val = xpp.getText();
                                        if (val != null) {
                                            AppState.nextPlayUrl = val;
                                        }
                                        break;
                                    case "next_play_name":
                                        val = xpp.getText();
                                        // Falls back to the localized "connecting" string when the
                                        // name text is missing.
                                        if (val == null) {
                                            val = getResources().getString(R.string.connecting);
                                        }

                                        AppState.nextPlayName = val;
                                        break;
                                    case "next_play_id":
                                        val = xpp.getText();

                                        if (val != null) {
                                            AppState.nextPlayId = val;
                                        }
                                        break;
                                    // A "start" value makes the finally block hand this URL to
                                    // playAirableUrl instead of resuming polling.
                                    case "start":
                                        xml_url = xpp.getText();
                                        break;
                                    default:
                                }
                            }
                        }
                        eventType = xpp.next();
                    }
                }

                // Tells the grouped speakers what is playing, but only when multi-room IPs exist,
                // the flag is "N" and the URL is not an airable one.
                if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N") && !AppState.currentPlayUrl.contains("airable")) {
                    // The encoded name is cut to at most 64 bytes, one source character at a time.
                    // URLEncoder output is ASCII, so bytes equal characters; "é" becomes "%C3%A9",
                    // 6 bytes. noByte is taken after re-encoding, so the loop stops at the first
                    // fit. A character outside the BMP is cut whole.
                    String name = URLEncoder.encode(AppState.currentPlayName, "UTF-8");

                    byte[] noByte = name.getBytes();
                    int length = noByte.length;

                    if (length > 64) {
                        int limitChar = 1;

                        while (noByte.length > 64) {
                            if (Character.isLowSurrogate(AppState.currentPlayName.charAt(AppState.currentPlayName.length() - limitChar))) {
                                limitChar++;
                            }
                            name = URLEncoder.encode(AppState.currentPlayName.substring(0, AppState.currentPlayName.length() - limitChar), "UTF-8");
                            noByte = name.getBytes();
                            limitChar++;

                        }
                    }

                    // The name is URL-encoded, but currentPlayUrl is appended as it stands.
                    String url = "http://DDD/Playpointedurl?name=" + name + "&url=" + AppState.currentPlayUrl;
                    new DeviceCommand("multi_play", url);


                }


            }

        } catch (Exception exe) {
            // 실패 시 잘못된 응답과 동일하게 처리
            xml = "INVALID";
        } finally {
            // The finally block runs after success and after the catch above, so the busy flag is
            // cleared on every path.
            AppState.playerBusy = false;

            // Any parse or network error was turned into "INVALID" above, so failures also lead to
            // a StopRequester.
            if (xml.equals("INVALID")) {
                new StopRequester();
            } else {
                // Later polls then use the background_play_status endpoint, as StatusPollThread
                // selects by this flag.
                AppState.backgroundPlay = "Y";
                if (xml_url != null) {
                    playAirableUrl(xml_url);
                } else {
                    // Resumes polling after 500 ms through messageHandler, on the main thread that
                    // owns the new pollHandler.
                    messageHandler.postDelayed(() -> scheduleStatusPoll(), 500);
                }
            }
        }
    }

    /**
     * Runs one status request off the main thread and parses it into AppState. In its finally
     * block it decides whether to auto-advance, and signals the main thread through
     * messageHandler.
     */
    private class StatusPollThread extends Thread {
        public void run() {
            super.run();

            try {
                // Closes the gate first, so poll ticks that arrive during this request do not
                // start a second thread.
                isRun = false;

                String url;

                // Background playback and vinyl mode are served by different status endpoints on
                // port 3388.
                if (AppState.backgroundPlay.equals("Y")) {

                    url = "http://" + AppState.deviceIp + ":3388/background_play_status";
                } else {
                    url = "http://" + AppState.deviceIp + ":3388/GetVinylRecord";
                }
                HttpURLConnection urlc = (HttpURLConnection) new URL(url).openConnection();
                urlc.setConnectTimeout(30000);
                urlc.setReadTimeout(30000);
                // Sends the shared AppState.authHeader as sent, without building it here.
                urlc.setRequestProperty("Authorization", AppState.authHeader);
                urlc.connect();

                BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, so text split across lines is run together
                // before parsing.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                // Raw '&' and apostrophes become numeric references so the pull parser accepts
                // unescaped text. An existing "&amp;" becomes "&#38;amp;" and is read back as the
                // text "&amp;".
                String xml = sb.toString().replace("&", "&#38;").replace("'", "&#39;");
                xml = xml.trim();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xml));

                int eventType;

                eventType = xpp.getEventType();
                String tag = null;
                // Uses the same last-start-tag tracking as updateNowPlaying. Text is assigned to
                // the most recent opening tag.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tag = xpp.getName();
                    } else if (eventType == XmlPullParser.TEXT && tag != null && !xpp.isWhitespace()) {
                        String text;
                        switch (tag) {
                            case "sid":
                                text = xpp.getText();
                                if (text != null) {
                                    AppState.sourceId = text;
                                }
                                break;

                            case "playtime_left":
                                text = xpp.getText();

                                if (text != null) {
                                    AppState.playtimeLeft = text;
                                }
                                break;

                            // "rt" falls through to "rec_sts", so either tag sets recordStatus. A
                            // non-numeric value throws and ends parsing in the catch.
                            case "rt":

                            case "rec_sts":
                                text = xpp.getText();

                                if (text != null) {
                                    AppState.recordStatus = Integer.parseInt(text);
                                }
                                break;

                            case "vol":
                                text = xpp.getText();

                                if (text != null) {
                                    int volume = Integer.parseInt(text);

                                    // Values above 128 have 128 removed: 140 becomes 12, while 128
                                    // itself stays 128.
                                    if (volume > 128) {
                                        volume = volume - 128;
                                    }
                                    AppState.volume = volume;
                                }
                                break;

                            case "mute":
                                text = xpp.getText();

                                if (text != null) {
                                    AppState.mute = Integer.parseInt(text);
                                }
                                break;
                            case "name":
                                text = xpp.getText();

                                if (text != null) {
                                    // The device name replaces currentPlayName only in link mode,
                                    // when a device-name option is set, or at versionNumber
                                    // 20200717 or later.
                                    if (!AppState.linkMode.equals("") || AppState.useDeviceName || AppState.deviceNameFlag.equals("Y") || AppState.versionNumber >= 20200717) {
                                        AppState.currentPlayName = text;

                                    }
                                }
                                break;
                            case "play_url":
                                text = xpp.getText();

                                if (text != null) {
                                    // Only recorded here. The finally block decides whether it
                                    // becomes currentPlayUrl.
                                    playUrlCache = text;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    eventType = xpp.next();
                }
            } catch (Exception exe) {
            } finally {
                // Reopens the gate even when the request or the parse threw, so the next tick can
                // poll again.
                isRun = true;

                // This branch only tracks stream changes. The else branch runs the auto-next
                // logic. ServiceHandler applies the same test, so each message reaches the
                // matching action.
                if (AppState.versionNumber >= 20200717 && AppState.linkMode.equals("")) {
                    AppState.requestDone = true;

                    // equals(null) returns false, so the null check is what keeps a poll without
                    // play_url from clearing currentPlayUrl.
                    if (!AppState.currentPlayUrl.equals(playUrlCache) && !(playUrlCache == null)) {
                        AppState.currentPlayUrl = playUrlCache;

                        Message msg = new Message();

                        // The message is handled on the main thread, where ServiceHandler calls
                        // reportMultiPlay for this branch.
                        messageHandler.sendMessage(msg);
                    }
                } else {

                    // The category is the part of currentPlayId before its first "_": "abc_12"
                    // gives "abc", and an id without "_" keeps "none".
                    category = "none";

                    if (!AppState.currentPlayId.equals("") && AppState.currentPlayId.contains("_")) {
                        category = AppState.currentPlayId.split("_")[0];
                    }

                    // Auto-next triggers on source 7 or 14. It also triggers when playtime reads
                    // 00:00:00 after at least 9 polls, which come about 16 s after polling
                    // restarts at one per 2 s.
                    if (AppState.sourceId.equals("7") || AppState.sourceId.equals("14")
                            || (AppState.playtimeLeft.equals("00:00:00") && retryCount > 8 && !AppState.currentPlayUrl.equals("") && !AppState.currentPlayUrl.contains("mediayou"))) {
                        boolean action = false;

                        // Advancing needs either a cached playlist for this category or link mode.
                        // Otherwise the finished item is left as it is.
                        if (Arrays.asList(AppState.cachedSourceIds).contains(category)) {
                            action = true;
                        } else {
                            if (!AppState.linkMode.equals("")) {
                                action = true;
                            }
                        }

                        if (action) {
                            // With no next item known, the current one is queued again, so
                            // playback repeats it.
                            if (AppState.nextPlayName.equals("") && AppState.nextPlayUrl.equals("")) {
                                AppState.nextPlayName = AppState.currentPlayName;
                                AppState.nextPlayUrl = AppState.currentPlayUrl;
                                AppState.nextPlayId = AppState.currentPlayId;
                            }

                            if (!AppState.nextPlayUrl.equals("")) {
                                // Kept so that play mode 2 can restore this id in startPlayback.
                                savedId = AppState.currentPlayId;

                                AppState.requestDone = true;
                                // Stops further polls until the playback chain calls
                                // scheduleStatusPoll again. The tick keeps running but skips work.
                                AppState.pollEnabled = false;

                                // playListIndex 0 is what updateNowPlaying stores after wrapping past
                                // the last item. In that case this waits instead of restarting the
                                // list.
                                if (Arrays.asList(AppState.cachedSourceIds).contains(category) && AppState.playListIndex == 0 && AppState.playMode == 0) {
                                    // Mode 0 with index 0 means the cached list has wrapped, so it
                                    // stops instead of replaying from the top.
                                    AppState.playerStopped = true;
                                } else {
                                    // Marks the player busy and lets ServiceHandler start
                                    // startPlayback on the main thread.
                                    AppState.playerBusy = true;
                                    Message msg = new Message();

                                    messageHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the multi_play command for the current item on a new thread, keeping network work off
     * the caller's thread. It applies the same 64-byte name limit as updateNowPlaying.
     */
    public void reportMultiPlay() {
        if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
            Runnable runnable = () -> {
                try {
                    String name = URLEncoder.encode(AppState.currentPlayName, "UTF-8");

                    byte[] noByte = name.getBytes();
                    int length = noByte.length;

                    if (length > 64) {
                        int limitChar = 1;

                        // Trims one source character per pass and re-encodes. For 30 copies of "é"
                        // the encoding is 180 bytes. After 20 passes, 10 characters give 60 bytes
                        // and the loop stops.
                        while (noByte.length > 64) {
                            if (Character.isLowSurrogate(AppState.currentPlayName.charAt(AppState.currentPlayName.length() - limitChar))) {
                                limitChar++;
                            }
                            name = URLEncoder.encode(AppState.currentPlayName.substring(0, AppState.currentPlayName.length() - limitChar), "UTF-8");
                            noByte = name.getBytes();
                            limitChar++;

                        }
                    }

                    String url = "http://DDD/Playpointedurl?name=" + name + "&url=" + AppState.currentPlayUrl;
                    new DeviceCommand("multi_play", url);

                } catch (Exception e) {
                }
            };
            // Errors inside the runnable are swallowed, so a failed report does not affect
            // polling.
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Sets nextPlayUrl from the text of the last "url" element in responseText. On a parse error
     * nextPlayUrl keeps whatever was already read.
     */
    private void parseUrlFromXml() {
        // Expects the play_url reply that the chain in updateNowPlaying has just fetched.
        String xml = AppState.responseText;
        String tag = null;
        String val = null;

        try {
            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            xppf.setNamespaceAware(true);
            XmlPullParser xpp = xppf.newPullParser();
            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT && tag != null && !xpp.isWhitespace()) {
                    if (tag.equals("url")) {
                        val = xpp.getText();
                        AppState.nextPlayUrl = val;
                    }
                }
                eventType = xpp.next(); // move to next item

            }
        } catch (Exception exe) {
        }
    }

    /**
     * Constructed during field initialization on the thread creating the service, normally the
     * main thread, so messages sent from StatusPollThread are handled there.
     */
    private Handler messageHandler = new ServiceHandler(this);

    /**
     * Switches to the queued next item and asks the device to play it in the background, then
     * passes the reply to updateNowPlaying. Before the play request it waits in 500 ms steps for
     * requestDone, and before parsing in 1 s steps.
     */
    private void startPlayback() {
        try {
            // Outside link mode the current item is stopped before the new play request.
            if (AppState.linkMode.equals("")) {

                new StopRequester();
            }

            AppState.playDetail = null;

            chainHandler = new Handler();

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {

                        // Clears the stop set by the list-wrap case, since a new item is being
                        // started.
                        AppState.playerStopped = false;

                        // Play mode 2 keeps the current name and URL and only restores the id
                        // saved when auto-next fired.
                        if (AppState.playMode != 2) {
                            AppState.currentPlayId = AppState.nextPlayId;
                            AppState.currentPlayName = AppState.nextPlayName;
                            AppState.currentPlayUrl = AppState.nextPlayUrl;
                        } else {
                            AppState.currentPlayId = savedId;
                        }

                        // Clears any notice kept by handleNoticeJson before the new play request.
                        AppState.noticeJson = "";
                        String urlStr;
                        // The menu name is added only when menus are enabled and link mode is off.
                        if (!AppState.menuEnabled.equals("Y") || !AppState.linkMode.equals("")) {
                            urlStr = "http://" + AppState.deviceIp + "/play_background?url=" + AppState.currentPlayUrl;
                        } else {
                            urlStr = "http://" + AppState.deviceIp + "/play_background?url=" + AppState.currentPlayUrl + "&menu=" + AppState.menuName;
                        }

                        new HttpFetcher(urlStr, 40000);

                        chainHandler = new Handler();

                        chainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Waits for both the finished flag and a non-empty reply. An empty
                                // reply keeps this retrying every second.
                                if (AppState.requestDone && !AppState.responseText.equals("")) {
                                    updateNowPlaying();
                                } else {
                                    chainHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 2000);
                    } else {
                        chainHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);

        } catch (Exception exe) {
            // If posting the chain fails, polling resumes instead of leaving the service idle.
            scheduleStatusPoll();
        }
    }

    /**
     * Resets the busy and poll flags and the retry counter, then starts a fresh poll loop: the
     * first tick comes after 100 ms, then one every 2 s.
     */
    private void scheduleStatusPoll() {
        AppState.playerBusy = false;
        AppState.pollEnabled = true;
        isRun = true;
        retryCount = 0;

        // 기존 핸들러가 있다면 정리
        if (pollHandler != null) {
            // Clears the earlier loop so that repeated calls do not stack several poll loops.
            pollHandler.removeCallbacksAndMessages(null);
        }

        pollHandler = new Handler();

        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (AppState.deviceIp != null) {
                    if (isRun && AppState.pollEnabled) {
                        // Only polls during background playback or in vinyl state 1. retryCount
                        // counts only ticks that actually poll.
                        if (AppState.backgroundPlay.equals("Y") || (AppState.vinylState == 1)) {
                            retryCount++;
                            StatusPollThread pollThread = new StatusPollThread();
                            pollThread.start();
                        }
                    }
                }


                // Reposts itself after every tick whether or not a poll started, so the loop runs
                // until its callbacks are removed.
                pollHandler.postDelayed(this, 2000);
            }
        }, 100);
    }

    /**
     * Sends the "start" URL to the device's AirableAction endpoint, then passes the reply to
     * handleNoticeJson. Both waits for requestDone use 100 ms steps.
     */
    private void playAirableUrl(String url) {
        try {
            chainHandler = new Handler();

            chainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestDone) {
                        String music;

                        // The URL is appended unencoded, exactly as read from the XML.
                        music = "http://" + AppState.deviceIp + "/AirableAction?url=" + url;

                        new HttpFetcher(music, 40000);

                        chainHandler = new Handler();

                        chainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppState.requestDone) {
                                    handleNoticeJson(AppState.responseText);
                                } else {
                                    chainHandler.postDelayed(this, 100);
                                }
                            }
                        }, 1000);
                    } else {
                        chainHandler.postDelayed(this, 100);
                    }
                }
            }, 100);

        } catch (Exception exe) {
        }
    }

    /**
     * Polling resumes on any reply that is not a "notice", and on a parse error. A "notice" reply
     * keeps polling off and stores the JSON.
     */
    private void handleNoticeJson(String json) {
        // Empty or "null" replies resume polling at once.
        try {
            if (json.equals("") || json.equals("null")) {
                scheduleStatusPoll();
            } else {
                JSONObject detail = new JSONObject(json);

                String id = "";
                boolean notice = false;

                // Scans all keys. Only "id" is read, and its string form is then parsed as a JSON
                // array.
                Iterator<?> temp = detail.keys();
                while (temp.hasNext()) {
                    String key = (String) temp.next();

                    if (key.equals("id")) {

                        id = detail.getString("id");
                    }
                }

                if (!id.equals("")) {
                    JSONArray arr = new JSONArray(id);

                    // The third element marks a notice: for an id of ["a","b","notice"], element 2
                    // is "notice". An id that is not a JSON array throws, and the catch resumes
                    // polling.
                    if (arr.length() > 2) {
                        if (arr.get(2).toString().equals("notice")) {
                            notice = true;
                            AppState.pollEnabled = false;
                            AppState.noticeJson = json;
                        }
                    }
                }

                if (!notice) {
                    scheduleStatusPoll();
                }
            }
        } catch (Exception exe) {
            scheduleStatusPoll();
        }
    }

    /**
     * Receives the auto-next messages from StatusPollThread on the looper it was created on.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<BackgroundPortService> serviceRef;

        ServiceHandler(BackgroundPortService service) {
            // Holds the service weakly so that queued messages do not keep a stopped service
            // alive.
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BackgroundPortService service = serviceRef.get();
            // Repeats the branch test of StatusPollThread's finally block: the version-gated
            // branch gets a multi-room report, and the auto-next branch starts playback.
            if (AppState.versionNumber >= 20200717 && AppState.linkMode.equals("")) {
                service.reportMultiPlay();
            } else {
                service.startPlayback();
            }
        }
    }
}

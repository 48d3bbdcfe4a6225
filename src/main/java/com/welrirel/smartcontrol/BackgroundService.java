/*
 * Runs a foreground service that keeps polling a networked player for its playback status and,
 * when the current item seems finished, asks the player to play the next one. An onStartCommand
 * with option "start" begins a one-second status loop on the main thread. That loop launches
 * StatusFetchThread, which reads the device's XML status into AppState and, in its finally block,
 * decides whether to advance. Advancing sends a message to ServiceHandler, which runs
 * startBackgroundPlayback, then updatePlaybackState, and then either playAirableUrl or a delayed
 * return to startPolling. The steps share state through AppState, and each step chains the next
 * with postDelayed after waiting for AppState.requestDone. Any other option, or an error while
 * starting, cancels the notification and stops the service.
 */
package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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

public class BackgroundService extends Service {

    /**
     * Id of the item that was current when the status check last chose to advance; in playMode 2
     * startBackgroundPlayback restores it as the current id. Static, so it is shared by every
     * instance.
     */
    private static String lastPlayId;
    /**
     * Part of AppState.currentPlayId before the first underscore, or "none" if the id has no
     * underscore; each status check sets it and updatePlaybackState reads it to tell a cached
     * source list. Example: "12_track" gives "12".
     */
    private static String currentType = "";
    /**
     * Stays null until the first onStartCommand, so onBind returns null before then.
     */
    private LocalBinder binder;
    private NotificationManager notificationManager;
    /**
     * Serves as notification id, PendingIntent request code and, as the string "1", notification
     * channel id, which keeps the three tied together.
     */
    int notificationId = 1;
    /**
     * Runs the one-second status loop; startPolling clears it before posting a new loop, so a
     * restart replaces the old loop instead of adding a second.
     */
    private Handler statusHandler;
    /**
     * Each playback step makes a new Handler here, and a waiting step reposts itself through
     * whatever Handler the field holds when it runs.
     */
    private Handler playHandler;
    /**
     * Counts status fetches since startPolling last reset it; a reported time left of 00:00:00
     * counts as finished only once this exceeds 8.
     */
    private int retryCount;
    /**
     * The main thread sets this before starting a StatusFetchThread, and that thread clears it
     * when done, so at most one fetch is in flight; volatile so the main thread sees the clear.
     */
    private volatile boolean statusFetchRunning;
    /**
     * Created with the service on the main thread, so it runs on the main looper; status threads
     * message it to start playback there.
     */
    private Handler handler = new ServiceHandler(this);

    /**
     * Holds the service only weakly so a queued message does not keep a destroyed service alive; a
     * message arriving after the service is collected is ignored.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<BackgroundService> serviceRef;

        ServiceHandler(BackgroundService services) {
            serviceRef = new WeakReference<>(services);
        }

        /**
         * Any message, whatever it contains, starts playback of the next item.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BackgroundService services = serviceRef.get();
            if (services != null) {
                // Polling, which the status thread switched off before sending this message, is
                // switched back on before playback starts.
                AppState.pollingEnabled = true;
                services.startBackgroundPlayback();
            }
        }
    }

    /**
     * Starts the next item in two waiting steps: once AppState.requestDone is true it moves the
     * next item to current and requests /play_background. It then waits for a finished, non-empty
     * response before handing over to updatePlaybackState.
     */
    private void startBackgroundPlayback() {
        try {
            boolean isMasterZone = true;
            if (AppState.groupId.equals("")) {
                isMasterZone = false;
            }
            // isMasterZone is false only when groupId is empty, and only then is a StopRequester
            // created before the play request.
            if (!isMasterZone) {
                new StopRequester();
            }
            playHandler = new Handler();
            // First check after one second, then every 500 ms until requestDone is true.
            playHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        AppState.playerStopped = false;
                        // playMode 2 replays the same item: only currentPlayId is restored from
                        // lastPlayId, and name and url keep their values. Any other mode moves the
                        // whole next item into current.
                        if (AppState.playMode != 2) {
                            AppState.currentPlayId = AppState.nextPlayId;
                            AppState.currentPlayName = AppState.nextPlayName;
                            AppState.currentPlayUrl = AppState.nextPlayUrl;
                        } else {
                            AppState.currentPlayId = lastPlayId;
                        }
                        // Cleared before each new request; in this class only handleNoticeJson
                        // fills it again.
                        AppState.noticeJson = "";
                        String url = "http://" + AppState.deviceIp + "/play_background?url=" + AppState.currentPlayUrl;
                        // The menu id is added only when the menu is enabled and the player has no
                        // group.
                        if (AppState.menuEnabled.equals("Y") && AppState.groupId.equals("")) {
                            url += "&menu=" + AppState.menuId;
                        }
                        new HttpFetcher(url, 40000);
                        playHandler = new Handler();
                        // Waits two seconds, then rechecks every second; an empty responseText
                        // keeps it waiting even when requestDone is true.
                        playHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppState.requestDone && !AppState.responseText.equals("")) {
                                    updatePlaybackState();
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
            // Any exception while scheduling falls back to the status loop.
            startPolling();
        }
    }

    /**
     * Restarts the status loop from scratch: it re-enables polling, clears playerBusy and the
     * retry counter, and removes any earlier loop. It then posts a check 100 ms later that reposts
     * itself every second.
     */
    private void startPolling() {
        AppState.pollingEnabled = true;
        AppState.playerBusy = false;
        retryCount = 0;
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
        statusHandler = new Handler();
        statusHandler.postDelayed(new Runnable() {
            public void run() {
                if (AppState.deviceIp != null) {
                    // A fetch starts only when no request is pending, polling is enabled,
                    // background play is "Y" and no earlier fetch is still running; otherwise, or
                    // with a null deviceIp, this tick is skipped but the loop goes on.
                    if (AppState.requestDone && AppState.pollingEnabled && AppState.backgroundPlay.equals("Y") && !statusFetchRunning) {
                        statusFetchRunning = true;
                        new StatusFetchThread().start();
                    }
                }
                // Reposted whatever the outcome, so the loop continues until stopService clears
                // statusHandler or startPolling replaces it.
                statusHandler.postDelayed(this, 1000);
            }
        }, 100);
    }

    /**
     * Sends the start URL from updatePlaybackState to the player's /AirableAction endpoint once no
     * request is pending. It then waits for the reply and passes AppState.responseText to
     * handleNoticeJson.
     */
    private void playAirableUrl(String url) {
        try {
            AppState.noticeJson = "";
            playHandler = new Handler();
            playHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppState.requestDone) {
                        String url2 = "http://" + AppState.deviceIp + "/AirableAction?url=" + url;
                        new HttpFetcher(url2, 40000);
                        playHandler = new Handler();
                        playHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Unlike the play_background wait, an empty response is accepted
                                // here, and handleNoticeJson restarts polling for it.
                                if (AppState.requestDone) {
                                    handleNoticeJson(AppState.responseText);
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
            startPolling();
        }
    }

    /**
     * Reads AppState.responseText as XML and stores the text of each url element in
     * AppState.nextPlayUrl, so the last one wins. With no url element, nextPlayUrl keeps its
     * value, and parse errors are ignored.
     */
    private void parseUrlFromXml() {
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xpp = xmlFactoryObject.newPullParser();
            xpp.setInput(new StringReader(AppState.responseText));
            String tag = null;
            int xmlEvent = xpp.getEventType();
            while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                if (xmlEvent == XmlPullParser.START_TAG) {
                    // tag is not reset at end tags, so any text counts toward the last opened
                    // element.
                    tag = xpp.getName();
                } else if (xmlEvent == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                    if (tag != null) {
                        switch (tag) {
                            case "url":
                                AppState.nextPlayUrl = xpp.getText();
                                break;
                        }
                    }
                }
                xmlEvent = xpp.next();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Checks whether the reply's id value, read as text, parses as a JSON array whose third
     * element is "notice"; if so, polling pauses, the reply is kept in AppState.noticeJson and
     * playerBusy is cleared. Example: id ["x","y","notice"] matches. An empty, "null" or null
     * reply, or one that fails to parse, restarts polling.
     */
    private void handleNoticeJson(String jsonString) {
        try {
            if (!jsonString.equals("") && !jsonString.equals("null")) {
                JSONObject mJSONObject = new JSONObject(jsonString);
                String idValue = "";
                // Scanning the keys means a reply without id leaves idValue empty instead of
                // throwing.
                Iterator<String> itr = mJSONObject.keys();
                while (itr.hasNext()) {
                    String mKey = itr.next();
                    if (mKey.equals("id")) {
                        idValue = mJSONObject.getString("id");
                    }
                }
                if (!idValue.equals("")) {
                    JSONArray idArr = new JSONArray(idValue);
                    // Fewer than three elements, or a third element other than "notice", leaves
                    // all state unchanged.
                    if (idArr.length() > 2) {
                        String idStatus = idArr.get(2).toString();
                        if (idStatus.equals("notice")) {
                            AppState.pollingEnabled = false;
                            AppState.noticeJson = jsonString;
                            AppState.playerBusy = false;
                        }
                    }
                }
            } else {
                startPolling();
            }
        } catch (Exception e) {
            startPolling();
        }
    }

    /**
     * Clearing the handlers stops the polling loop and any pending playback steps, so none run
     * after the service stops.
     */
    private void stopService() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);
        }
        handler.removeCallbacksAndMessages(null);
        // Passing true also removes the foreground notification.
        this.stopForeground(true);
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Declares no members, so a bound client gets nothing beyond a plain Binder.
     */
    private static class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context mContext = this.getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens LaunchActivity; FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same request code.
        Intent ii = new Intent(mContext, LaunchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, ii, PendingIntent.FLAG_CANCEL_CURRENT);

        // The builder's channel id is the string form of notificationId, the same id the channel
        // below is created with.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
        notificationBuilder.setContentTitle(this.getString(R.string.app_name));
        notificationBuilder.setColor(getResources().getColor(R.color.black));
        notificationBuilder.setSmallIcon(R.drawable.ic_icon);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }

        // Channels exist only from Android O; this one has lights, vibration and sound turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationId), this.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The service is moved to the foreground only on Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            this.startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destruction also clears the loops, pending steps and notification through stopService.
        stopService();
        this.stopForeground(true);
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A new binder is made on every start command, replacing the earlier one.
            binder = new LocalBinder();
            // A null intent makes this call throw, and the catch then stops the service.
            String option = intent.getStringExtra("option");

            if (option == null) {
                option = "";
            }
            // Only the exact option "start" begins polling; a missing option is treated as empty
            // and stops the service.
            if (option.equals("start")) {
                startPolling();
            } else {
                stopService();
            }
        } catch (Exception e) {
            stopService();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes one status request off the main thread and copies the reported fields into AppState.
     * Its finally block then decides whether to advance to the next item, even when the request or
     * parsing failed, using whatever AppState already held.
     */
    private class StatusFetchThread extends Thread {
        public void run() {
            super.run();
            String reciveStr = "";
            HttpURLConnection urlConnection = null;
            try {
                // Incremented before the request, so failed fetches count too.
                retryCount++;
                String strUrl = "http://" + AppState.deviceIp + "/background_play_status";
                URL url = new URL(strUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // a request that never ends would hold back every later fetch, as only one runs at a time
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.connect(); //Call connection
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String reciveTxt;
                StringBuilder responseOutput = new StringBuilder();
                while ((reciveTxt = reader.readLine()) != null) {
                    responseOutput.append(reciveTxt);
                }
                reader.close();
                reciveStr = responseOutput.toString();
                // Ampersands and apostrophes become numeric character references before parsing,
                // and the parser turns them back into characters in element text.
                reciveStr = reciveStr.replace("&", "&#38;");
                reciveStr = reciveStr.replace("'", "&#39;");
                reciveStr = reciveStr.trim();

                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                xmlFactoryObject.setNamespaceAware(true);
                XmlPullParser xpp = xmlFactoryObject.newPullParser();
                xpp.setInput(new StringReader(reciveStr));
                String tag = null;
                // vol and mute start as "0", but AppState changes only when those elements appear.
                String vol = "0";
                String mute = "0";
                int xmlEvent = xpp.getEventType();
                while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                    if (xmlEvent == XmlPullParser.START_TAG) {
                        tag = xpp.getName();
                    } else if (xmlEvent == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                        if (tag != null) {
                            switch (tag) {
                                case "sid":
                                    String sid = xpp.getText();
                                    if (sid != null) {
                                        AppState.sourceId = sid;
                                    }
                                    break;
                                case "vol":
                                    vol = xpp.getText();
                                    if (vol != null) {
                                        // Non-numeric vol or mute text throws
                                        // NumberFormatException, which ends parsing; fields read
                                        // earlier in the document stay set.
                                        AppState.volume = Integer.parseInt(vol);
                                    }
                                    break;
                                case "mute":
                                    mute = xpp.getText();
                                    if (mute != null) {
                                        AppState.muteState = Integer.parseInt(mute);
                                    }
                                    break;
                                case "playtime_left":
                                    String playtime_left = xpp.getText();
                                    if (playtime_left != null) {
                                        AppState.playTimeLeft = playtime_left;
                                    }
                                    break;
                                case "name":
                                    String name = xpp.getText();
                                    if (name != null) {
                                        // The reported name replaces currentPlayName only for a
                                        // grouped player or when either name sync flag is on.
                                        if (!AppState.groupId.equals("") || AppState.nameSyncEnabled || AppState.nameSyncMode.equals("Y")) {
                                            AppState.currentPlayName = name;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    xmlEvent = xpp.next();
                }
            } catch (Exception e) {
                // a failed status request still goes through the check below
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // decide whether the current track has ended and the next one should be started
                currentType = "none";
                if (!AppState.currentPlayId.equals("") && AppState.currentPlayId.contains("_")) {
                    currentType = AppState.currentPlayId.split("_")[0];
                }
                // Advancing needs an end signal and an eligible source. The end signal is sourceId
                // 7 or 14, or a time left of exactly 00:00:00 after more than 8 fetches with a
                // non-empty URL not containing "mediayou". The source is eligible when currentType
                // is a cached source id or the player is in a group. Example: with 00:00:00
                // reported from the first fetch, the ninth fetch is the first to pass.
                if (((AppState.sourceId.equals("7") || AppState.sourceId.equals("14")) || (AppState.playTimeLeft.equals("00:00:00") && retryCount > 8 && !AppState.currentPlayUrl.equals("") && !AppState.currentPlayUrl.contains("mediayou"))) &&
                        (Arrays.asList(AppState.cachedSourceIds).contains(currentType) || !AppState.groupId.equals(""))) {
                    // With nothing queued, the current item is queued again, so playback repeats
                    // it.
                    if (AppState.nextPlayName.equals("") && AppState.nextPlayUrl.equals("")) {
                        AppState.nextPlayName = AppState.currentPlayName;
                        AppState.nextPlayUrl = AppState.currentPlayUrl;
                        AppState.nextPlayId = AppState.currentPlayId;
                    }
                    // If nextPlayUrl is still empty here, nothing starts and the status loop keeps
                    // running.
                    if (!AppState.nextPlayUrl.equals("")) {
                        // Saved for playMode 2, where startBackgroundPlayback restores it as
                        // currentPlayId.
                        lastPlayId = AppState.currentPlayId;
                        // requestDone is forced true so the first wait in
                        // startBackgroundPlayback passes at once. pollingEnabled false keeps the
                        // status loop from starting more fetch threads meanwhile.
                        AppState.requestDone = true;
                        AppState.pollingEnabled = false;
                        // A local source at playListIndex 0 in playMode 0 only sets playerStopped
                        // and sends no message.
                        if (Arrays.asList(AppState.cachedSourceIds).contains(currentType) && AppState.playListIndex == 0 && AppState.playMode == 0) {
                            AppState.playerStopped = true;
                        } else {
                            // In this class only startPolling and handleNoticeJson clear
                            // playerBusy again.
                            AppState.playerBusy = true;
                            // The message carries nothing; its arrival on the main thread is the
                            // signal to start playback.
                            Message message = new Message();
                            handler.sendMessage(message);
                        }
                    }
                }
                // Cleared last, after the advance decision, so the status loop cannot start
                // another fetch while this one is still deciding.
                statusFetchRunning = false;
            }
        }
    }


    /**
     * Handles the player's reply to /play_background. It clears the queued item, finds the next
     * one from the cached list or the reply's XML, and may notify other rooms. Its finally block
     * then plays a start URL, resumes polling after five seconds, or stops.
     */
    public void updatePlaybackState() {
        String nodeStr = AppState.responseText;
        String next_play_id = "";
        String next_play_name = "";
        String next_play_url = "";
        String startUrl = null;
        try {
            // The queued item is cleared first, so only values set below or by the later /play_url
            // reply can fill it.
            AppState.nextPlayUrl = "";
            AppState.nextPlayName = "";
            AppState.nextPlayId = "";
            AppState.itemList = new JSONArray();
            // In a group, the shown name becomes the group name.
            if (!AppState.groupId.equals("")) {
                AppState.currentPlayName = AppState.groupName;
            }
            // A reply containing INVALID_CMD skips all parsing and ends in a StopRequester.
            if (nodeStr.contains("INVALID_CMD")) {
                nodeStr = "INVALID";
            } else {
                // For a cached source, the next item comes from AppState.cachedItems, looked up by
                // currentPlayId.
                if (Arrays.asList(AppState.cachedSourceIds).contains(currentType)) {
                    int currentIndex = 0;
                    int mCount = AppState.cachedItems.length();
                    for (int i = 0; i < mCount; i++) {
                        JSONObject mJSONObject = AppState.cachedItems.getJSONObject(i);
                        String id = mJSONObject.getString("id");
                        if (id.equals(AppState.currentPlayId)) {
                            currentIndex = i;
                            break;
                        }
                    }
                    // The next index wraps to the start: with 5 entries and the current at index
                    // 4, next is 0. An id not found leaves currentIndex 0, so next is 1. An empty
                    // cachedItems makes getJSONObject(0) throw, which ends in the stop request.
                    int tmpCount = currentIndex + 1;
                    if (tmpCount > (mCount - 1)) {
                        tmpCount = 0;
                    }
                    AppState.playListIndex = tmpCount;
                    JSONObject data = AppState.cachedItems.getJSONObject(tmpCount);
                    // If the entry at the next index is not a file, the search moves forward to
                    // the first file entry without wrapping again; if none is found, the next id
                    // and name stay empty. Example: with 5 entries, next index 3 and entries 3 and
                    // 4 not files, nothing is queued.
                    if (data.getString("status").equals("file")) {
                        AppState.nextPlayId = data.getString("id");
                        AppState.nextPlayName = data.getString("name");
                    } else {
                        for (int m = tmpCount + 1; m < mCount; m++) {
                            JSONObject data2 = AppState.cachedItems.getJSONObject(m);
                            if (data2.getString("status").equals("file")) {
                                AppState.nextPlayId = data2.getString("id");
                                AppState.nextPlayName = data2.getString("name");
                                break;
                            }
                        }
                    }
                    playHandler = new Handler();
                    // Asks the player for the next item's URL once no request is pending, and
                    // parseUrlFromXml then stores it in nextPlayUrl. This runs later on the main
                    // looper, after the rest of this method has finished.
                    playHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (AppState.requestDone) {
                                String waitUrl = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.nextPlayId;
                                new HttpFetcher(waitUrl, 30000);
                                playHandler = new Handler();
                                playHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (AppState.requestDone) {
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
                }

                if (Arrays.asList(AppState.cachedSourceIds).contains(currentType) && !AppState.nextPlayUrl.equals("")) {
                    startUrl = null;
                } else {
                    // The reply is read as XML: url and id are stored when their element has text,
                    // a name without text falls back to the connecting string, and start is kept
                    // for the finally block.
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser xpp = xmlFactoryObject.newPullParser();
                    xpp.setInput(new StringReader(nodeStr));

                    String tag = null;
                    int xmlEvent = xpp.getEventType();
                    while (xmlEvent != XmlPullParser.END_DOCUMENT) {
                        if (xmlEvent == XmlPullParser.START_TAG) {
                            tag = xpp.getName();
                        } else if (xmlEvent == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                            if (tag != null) {
                                switch (tag) {
                                    case "next_play_url":
                                        next_play_url = xpp.getText();
                                        if (next_play_url != null) {
                                            AppState.nextPlayUrl = next_play_url;
                                        }
                                        break;
                                    case "next_play_name":
                                        next_play_name = xpp.getText();
                                        if (next_play_name == null) {
                                            next_play_name = this.getResources().getString(R.string.connecting);
                                        }
                                        AppState.nextPlayName = next_play_name;
                                        break;
                                    case "next_play_id":
                                        next_play_id = xpp.getText();
                                        if (next_play_id != null) {
                                            AppState.nextPlayId = next_play_id;
                                        }
                                        break;
                                    case "start":
                                        startUrl = xpp.getText();
                                        break;
                                }
                            }
                        }
                        xmlEvent = xpp.next();
                    }
                }
                // Other rooms are told about the current item only when multi-room addresses
                // exist, multiPlayFlag is "N" and the URL is not an airable one.
                if (AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
                    if (!AppState.currentPlayUrl.contains("airable")) {
                        // shorten the encoded name until it fits in 64 bytes
                        int countBytes = 1;
                        // Example: twelve "é" encode to 72 bytes. The loop ends at ten characters
                        // (60 bytes), the first cut that fits. A character outside the BMP is cut
                        // whole. A name whose encoding is at most 64 bytes is sent whole.
                        byte[] text_bytes = URLEncoder.encode(AppState.currentPlayName, "UTF-8").getBytes();
                        String encode = URLEncoder.encode(AppState.currentPlayName, "UTF-8");
                        if (text_bytes.length > 64) {
                            // URLEncoder output is plain ASCII, so its byte length equals its
                            // character count. Each pass re-encodes a prefix of the original name
                            // one character shorter than the last, with countBytes counting the
                            // characters dropped.
                            while (text_bytes.length > 64) {
                                String nEncode = AppState.currentPlayName;
                                if (Character.isLowSurrogate(nEncode.charAt(nEncode.length() - countBytes))) {
                                    countBytes++;
                                }
                                encode = URLEncoder.encode(nEncode.substring(0, nEncode.length() - countBytes), "UTF-8");
                                text_bytes = encode.getBytes();
                                countBytes++;
                            }
                        }
                        // encode holds the full name's encoding when it already fit, or else the
                        // shortened one.
                        String url = "http://DDD/Playpointedurl?name=" + encode + "&url=" + AppState.currentPlayUrl;
                        new DeviceCommand("multi_play", url);
                    }
                }
            }
        } catch (Exception e) {
            // Any error, such as an empty cachedItems or a parse failure, marks the reply invalid,
            // so finally sends a stop request.
            nodeStr = "INVALID";
        } finally {
            if (!nodeStr.equals("INVALID")) {
                // Setting backgroundPlay to "Y" lets the status loop fetch again.
                AppState.backgroundPlay = "Y";
                if (startUrl != null) {
                    // A start URL from the reply goes to playAirableUrl, whose handleNoticeJson
                    // step decides whether polling resumes.
                    playAirableUrl(startUrl);
                } else {
                    // Without a start URL, polling resumes after five seconds. A posted Runnable
                    // runs directly and never reaches handleMessage, so this does not start
                    // playback again.
                    handler.postDelayed(() -> startPolling(), 5000);
                }
            } else {
                new StopRequester();
            }
        }
    }
}

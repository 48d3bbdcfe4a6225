/*
 * Keeps a networked player device playing from an Android JobService. onStartJob waits until
 * AppState.requestDone, then playStation posts a media notification and sends the play request on
 * a worker thread, whose finally block messages RetryHandler. That handler runs
 * selectAdjacentTrack, which finds neighbouring file entries, may prefetch their play URLs, and
 * starts a loop launching a PlayInfoFetcher about once a second. Each fetch copies /playinfo
 * fields into AppState and may message StartHandler to follow or start the next track. State is
 * shared through static AppState fields and this class's static fields, with requestDone acting as
 * the busy flag every delayed step waits on.
 */
package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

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
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class USBCDUPnPJobService extends JobService {
    /**
     * Each PlayInfoFetcher clears this as it begins and sets it again in its finally block. A poll
     * tick starts a fetch only while it is true, so a slow fetch is not joined by more.
     */
    private boolean active;
    /**
     * Counts fetches since the last startPolling. The older-firmware end-of-track test needs more
     * than 8, so a track can only be judged over from the ninth fetch after polling restarted,
     * roughly nine seconds in.
     */
    private int retryCount;
    /**
     * Static, so it outlives the instance. onStartJob sets it from the "from" extra and
     * startPlayback sets it to "D". playStation compares it with "BPM" to choose the request URL
     * and to skip the multi-room forward.
     */
    private static String sourceType;
    /**
     * Holds the last play_url text read from the device. On newer firmware the fetcher compares it
     * with AppState.currentPlayUrl to spot a track change. Inside playStation, the parameter of
     * the same name hides it.
     */
    private static String playUrl;
    /**
     * Holds the id most recently passed to playStation. startPlayback sends it again when play
     * mode is 2.
     */
    private static String stationId;
    /**
     * Both message handlers are built in the constructor with no Looper argument. They bind to the
     * Looper of the thread that creates the service, so messages sent from worker threads are
     * handled there.
     */
    private Handler retryHandler;
    private Handler startHandler;
    /**
     * Every startPolling call replaces this after removing its old callbacks. Its runnable reposts
     * itself, so only removeCallbacksAndMessages ends the loop.
     */
    private Handler pollHandler;
    /**
     * Reassigned at each step of startPlayback's wait and of the URL prefetch chain. onStopJob
     * clears callbacks only on whichever instance the field holds at that time.
     */
    private Handler playbackHandler;
    /**
     * Created on first use by either notification builder and shared by both, so the session token
     * stays the same across notifications. It is released in onDestroy.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Only the two message handlers exist from the start. pollHandler and playbackHandler stay
     * null until startPolling or a playback step creates them, which is why onStopJob null-checks
     * them.
     */
    public USBCDUPnPJobService() {
        retryHandler = new RetryHandler(this);
        startHandler = new StartHandler(this);
    }

    /**
     * Holds the service weakly so a queued message does not keep a destroyed service alive. It
     * works out the neighbours of AppState.currentId for the player's previous and next, then
     * restarts polling.
     */
    private static class RetryHandler extends Handler {
        private WeakReference<USBCDUPnPJobService> service;

        RetryHandler(USBCDUPnPJobService service) {
            this.service = new WeakReference<USBCDUPnPJobService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            USBCDUPnPJobService jobService = service.get();
            if(jobService != null) {
                // The message carries no data. playStation sends it from a finally block, so
                // neighbours are recomputed and polling restarts whether the play request
                // succeeded or failed.
                jobService.selectAdjacentTrack(AppState.currentId);
            }
        }
    }

    /**
     * Sent when PlayInfoFetcher sees a new track. From the 20200717 threshold on it follows the
     * track the device went on to and refreshes the notification; below it, it plays the next track.
     */
    private static class StartHandler extends Handler {
        private WeakReference<USBCDUPnPJobService> service;

        StartHandler(USBCDUPnPJobService service) {
            this.service = new WeakReference<USBCDUPnPJobService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            USBCDUPnPJobService jobService = service.get();
            if(jobService != null) {
                if(AppState.versionNumber >= 20200717) {
                    // The device went on by itself to the next track: it becomes the current one,
                    // with neighbours of its own.
                    if(AppState.title.equals(AppState.nextTrackName)) {
                        AppState.currentId = AppState.nextTrackId;
                        jobService.selectAdjacentTrack(AppState.currentId);
                    }
                    // Rebuilding the notification shows the latest AppState.title. For a group
                    // with multiPlayFlag "N" it also forwards the track to the other devices.
                    jobService.showPlaybackNotification();
                } else {
                    // On older firmware this message comes only from the fetcher's end-of-track
                    // test, which has already stopped polling, so the next entry is started here.
                    jobService.startPlayback();
                }
            }
        }
    }

    /**
     * Resets the switching and polling flags and retryCount, then runs a loop. The first tick
     * comes 500 ms later and each later tick 1000 ms after the previous one, until onStopJob or
     * the older-firmware end-of-track test removes its callbacks. Any exception is swallowed and
     * leaves no loop running.
     */
    private void startPolling() {
        try {
            AppState.trackSwitching = false;
            AppState.pollingEnabled = true;
            active = true;
            retryCount = 0;
            if(pollHandler != null) {
                // Without this, each call would leave the previous loop ticking beside the new
                // one, and fetches would pile up.
                pollHandler.removeCallbacksAndMessages(null);
            }
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When no device host is known or a fetch is still running, the tick only
                    // reschedules itself.
                    if(AppState.deviceIp != null && active) {
                        // && binds tighter than ||, so on firmware 20191224 or later a fetch
                        // starts whenever the host is set and active is true, whatever requestDone
                        // and pollingEnabled say.
                        if(AppState.requestDone && AppState.pollingEnabled || (AppState.versionNumber >= 20191224)) {
                            new PlayInfoFetcher().start();
                        }
                    }
                    // This reposts through the field, so the next tick goes on whichever handler
                    // the field holds at that moment.
                    pollHandler.postDelayed(this, 1000);
                }
            }, 500);
        } catch(Exception e) {}
    }

    /**
     * Reads whatever is in AppState.responseText when it runs as XML. The text of any url element
     * goes into prevTrackUrl when mode is "prev", otherwise into nextTrackUrl. If several url
     * elements appear, the last one wins. A parse error stops reading and keeps whatever was
     * already copied.
     */
    private void parseUrl(String mode) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(AppState.responseText));
            String tagName = null;
            int eventType = xpp.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                    case XmlPullParser.START_TAG:
                        // tagName is not reset at end tags, so non-whitespace text after </url>
                        // and before the next start tag would also be read as a url.
                        tagName = xpp.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if(tagName != null && !xpp.isWhitespace()) {
                            if(tagName.equals("url")) {
                                String txt = xpp.getText();
                                if(mode.equals("prev")) {
                                    AppState.prevTrackUrl = txt;
                                } else {
                                    AppState.nextTrackUrl = txt;
                                }
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch(Exception e) {}
    }

    /**
     * Clears track metadata, then after 1000 ms, retrying every 500 ms until requestDone, plays
     * the next track, or the current station again with play mode 2.
     */
    private void startPlayback() {
        try {
            // Stays true until startPolling clears it, at the end of the neighbour lookup that
            // follows the play request.
            AppState.trackSwitching = true;
            AppState.albumArtLoaded = false;
            // These placeholders are shown until the first poll after the new track fills in real
            // values.
            AppState.playtimeLeft = "--:--:--";
            AppState.fileTime = "--:--:--";
            AppState.composer = "";
            AppState.lyricist = "";
            AppState.artist = "";
            AppState.song = "";
            AppState.title = "";
            // The object is built only for its side effect and no reference is kept. The step
            // below sends the play request only once requestDone is true.
            new StopRequester();
            playbackHandler = new Handler();
            playbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(AppState.requestDone) {
                        String stationId, name, url;
                        if(AppState.playMode == 2) {
                            stationId = USBCDUPnPJobService.stationId;
                            name = AppState.currentName;
                        } else {
                            stationId = AppState.nextTrackId;
                            name = AppState.nextTrackName;
                        }
                        // Built here but used only in the branch that plays a station. playStation
                        // requests it as given, because sourceType is set to "D" next.
                        url = "http://" + AppState.deviceIp + "/play_stn?id=" + stationId;
                        sourceType = "D";
                        // With play mode 0 and the next index wrapped to 0, the playlist is
                        // marked ended instead of playing. Play mode 2 replays the current
                        // station id.
                        if(AppState.nextTrackIndex == 0 && AppState.playMode == 0) {
                            AppState.playlistEnded = true;
                        } else {
                            playStation(stationId, name, url);
                        }
                    } else {
                        // Another request is still in flight, so this step waits 500 ms and checks
                        // again.
                        playbackHandler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch(Exception e) {}
    }

    /**
     * Finds the previous and next entries with status "file" around id in AppState.cachedItems, may
     * fetch their play URLs, and always ends by starting the poll.
     */
    private void selectAdjacentTrack(String id) {
        try {
            // If id is not in the list, idx stays 0 and the neighbours are taken around the first
            // entry.
            int idx = 0;
            // An empty or missing list makes a call below throw, and the catch goes straight to
            // polling. With a single file entry, both neighbours are that entry itself.
            int len = AppState.cachedItems.length();
            for(int i = 0; i < len; i++) {
                JSONObject track = AppState.cachedItems.getJSONObject(i);
                String s = track.getString("id");
                if(s.equals(id)) {
                    idx = i;
                    break;
                }
            }
            // Wraps backward. In a list of 5 with id at index 0, the first candidate is index 4;
            // if it is not a file, indexes 3 down to 0 are tried.
            int prevIdx = idx - 1;
            if(prevIdx < 0) {
                prevIdx = len - 1;
            }
            JSONObject prev = AppState.cachedItems.getJSONObject(prevIdx);
            String status = prev.getString("status");
            if(!status.equals("file")) {
                // This backward search stops at index 0; when no earlier file entry is found,
                // prevTrackId and prevTrackName keep whatever they held before.
                for(int i = prevIdx - 1; i >= 0; i--) {
                    prev = AppState.cachedItems.getJSONObject(i);
                    status = prev.getString("status");
                    if(status.equals("file")) {
                        AppState.prevTrackId = prev.getString("id");
                        AppState.prevTrackName = prev.getString("name");
                        break;
                    }
                }
            } else {
                AppState.prevTrackId = prev.getString("id");
                AppState.prevTrackName = prev.getString("name");
            }
            // Wraps forward. With id at the last index 4 of 5, the candidate becomes 0, which
            // startPlayback reads as the end of the list in play mode 0.
            int nIdx = idx + 1;
            if(nIdx > len - 1) {
                nIdx = 0;
            }
            // Stored before the forward search, so it keeps the wrapped index even when a later
            // file entry is chosen as next.
            AppState.nextTrackIndex = nIdx;
            JSONObject next = AppState.cachedItems.getJSONObject(nIdx);
            status = next.getString("status");
            if(!status.equals("file")) {
                // the search stops at the last entry
                for(int i = nIdx + 1; i < len; i++) {
                    next = AppState.cachedItems.getJSONObject(i);
                    status = next.getString("status");
                    if(status.equals("file")) {
                        AppState.nextTrackId = next.getString("id");
                        AppState.nextTrackName = next.getString("name");
                        break;
                    }
                }
            } else {
                AppState.nextTrackId = next.getString("id");
                AppState.nextTrackName = next.getString("name");
            }
            // The neighbours' play URLs are prefetched only when loop or random is on,
            // multiPlayFlag is "N" and both neighbour ids are set. Otherwise polling starts at
            // once.
            if((AppState.loopEnabled.equals("Y") || AppState.randomEnabled.equals("Y")) && (AppState.multiPlayFlag.equals("N") && AppState.prevTrackId != null && AppState.nextTrackId != null)) {
                playbackHandler = new Handler();
                // Each step waits in 500 ms retries until requestDone. The chain requests the
                // previous track's URL, parses the reply into prevTrackUrl 500 ms later, requests
                // the next one, parses it into nextTrackUrl 1000 ms later, then polls. parseUrl
                // reads AppState.responseText at the moment it runs, so these delays are what
                // separate each request from its parse.
                playbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(AppState.requestDone) {
                            // Like each step of the chain, this request goes out only once
                            // requestDone shows no other request in flight.
                            String url = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.prevTrackId;
                            new HttpFetcher(url, 30000);
                            playbackHandler = new Handler();
                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(AppState.requestDone) {
                                        parseUrl("prev");
                                        String url = "http://" + AppState.deviceIp + "/play_url?id=" + AppState.nextTrackId;
                                        new HttpFetcher(url, 30000);
                                        playbackHandler = new Handler();
                                        playbackHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(AppState.requestDone) {
                                                    parseUrl("next");
                                                    startPolling();
                                                } else {
                                                    playbackHandler.postDelayed(this, 500);
                                                }
                                            }
                                        }, 1000);
                                    } else {
                                        playbackHandler.postDelayed(this, 500);
                                    }
                                }
                            }, 500);
                        } else {
                            playbackHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                startPolling();
            }
        } catch(Exception e) {
            startPolling();
        }
    }

    /**
     * Reposts the same media-style notification as playStation, but titled with AppState.title
     * instead of a passed name; id 1 and channel "1" make it replace the earlier one. When
     * multiRoomIps is not empty and multiPlayFlag is "N", the title and AppState.currentPlayUrl
     * are also sent as a multi_play command on a new thread.
     */
    public void showPlaybackNotification() {
        try {
            // Cleared so the next poll downloads the cover for the track now showing.
            AppState.albumArtLoaded = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, LaunchActivity.class);
            // Both PendingIntents use request code 1 but target different activities, so they stay
            // distinct. FLAG_CANCEL_CURRENT replaces an older one for the same target with this
            // intent.
            PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.putExtra("option", "exit");
            PendingIntent pIntent2 = PendingIntent.getActivity(this, 1, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            String NOTIFICATION_CHANNEL_ID = String.valueOf(1);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(AppState.title);
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pIntent);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pIntent);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pIntent2);
            // Built once and reused by later calls, both here and in playStation.
            if(mediaSession == null) mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Indexes 0 and 1 are the app-name and quit actions added above, in that order.
            mediaStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
            builder.setShowWhen(false);
            int mNotificationId = 1;
            Notification notification = builder.build();
            if(notificationManager != null) {
                notificationManager.notify(mNotificationId, notification);
            }
            // Below API 26 the notification is only posted. From 26 on, the service also runs in
            // the foreground under the same id 1, so one notification serves both.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForeground(1, builder.build());
            }
        } catch(Exception e) {}
        // This runs even when building the notification threw, since it sits outside that try.
        if(AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
            Runnable runnableMultiplay = () -> {
                try {
                    // Keeps the URL-encoded name at 64 bytes or less: each pass drops one more
                    // trailing character of the raw title and encodes again. Example: a
                    // 30-character title of 3-byte UTF-8 characters encodes each character to nine
                    // bytes, 270 in all; the loop stops at 7 characters, 63 bytes, after dropping
                    // 23. An empty title encodes to an empty name and skips the loop.
                    String encoded_SourceName = URLEncoder.encode(AppState.title, "UTF-8");
                    byte[] strBuf = encoded_SourceName.getBytes();
                    if(strBuf.length > 64) {
                        int z = 1;
                        while(strBuf.length > 64) {
                            encoded_SourceName = URLEncoder.encode(AppState.title.substring(0, AppState.title.length() - z), "UTF-8");
                            strBuf = encoded_SourceName.getBytes();
                            z += 1;
                        }
                    }
                    String postData = "http://DDD/Playpointedurl?name=" + encoded_SourceName + "&url=" + AppState.currentPlayUrl;
                    new DeviceCommand("multi_play", postData);
                } catch(Exception e) {}
            };
            // Runs on a new thread so the encoding and the command do not block the caller's
            // thread.
            Thread thread = new Thread(runnableMultiplay);
            thread.start();
        }
    }

    /**
     * Marks a request in flight, records the station as current, clears neighbour names, cover and
     * the ended flag, and posts a notification titled with the name. A worker thread then sends a
     * GET with the Authorization header. When the reply has no INVALID_CMD, the station is
     * forwarded to grouped devices. The worker's finally block frees requestDone, marks
     * requestFinished, clears stopRequested and lastMessage, and messages RetryHandler, which
     * leads on to the neighbour lookup and polling.
     */
    public void playStation(String Id, String s_Name, String playUrl) {
        try {
            // Every waiting step, in onStartJob, startPlayback and the prefetch chain, holds off
            // until the worker's finally block sets this back.
            AppState.requestDone = false;
            // Assigns the static field; only playUrl is hidden by a parameter here.
            stationId = Id;
            AppState.currentId = Id;
            AppState.currentName = s_Name;
            // Cleared so stale names are not shown; selectAdjacentTrack refills them after the
            // request finishes. While nextTrackName and nextTrackUrl are both empty, the
            // older-firmware end-of-track test falls back to the current station.
            AppState.nextTrackName = "";
            AppState.prevTrackName = "";
            AppState.albumArtBase64 = null;
            AppState.playlistEnded = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, LaunchActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.putExtra("option", "exit");
            PendingIntent pIntent2 = PendingIntent.getActivity(this, 1, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            String NOTIFICATION_CHANNEL_ID = String.valueOf(1);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(s_Name);
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pIntent);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), pIntent);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), pIntent2);
            if(mediaSession == null) mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            mediaStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
            builder.setShowWhen(false);
            int mNotificationId = 1;
            Notification notification = builder.build();
            if (notificationManager != null) {
                notificationManager.notify(mNotificationId, notification);
            }
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForeground(1, builder.build());
            }
        } catch(Exception e) {}
        // With sourceType "BPM" the passed URL is ignored and back_play_menu is requested instead.
        // The chosen URL is kept in a local, so the thread uses the value fixed at this point.
        String requestUrl = sourceType.equals("BPM") ? "http://" + AppState.deviceIp + "/" + "back_play_menu" : playUrl;
        Runnable runnablePlayStation = () -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(requestUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Authorization", AppState.authHeader);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                inputStream.close();
                line = builder.toString();
                String s = line.replaceAll("\n", "");
                // A BPM request, or a reply containing INVALID_CMD, is not forwarded to the group.
                if(!(s.contains("INVALID_CMD")) && !sourceType.equals("BPM")) {
                    // This already runs on the worker thread, so the command is issued without
                    // another thread. The name is cut to 64 encoded bytes as in
                    // showPlaybackNotification, using the currentName set above.
                    if(AppState.multiRoomIps.size() > 0 && AppState.multiPlayFlag.equals("N")) {
                        String encoded_SourceName = URLEncoder.encode(AppState.currentName, "UTF-8");
                        byte[] strBuf = encoded_SourceName.getBytes();
                        if(strBuf.length > 64) {
                            int j = 1;
                            while (strBuf.length > 64) {
                                encoded_SourceName = URLEncoder.encode(AppState.currentName.substring(0, AppState.currentName.length() - j), "UTF-8");
                                strBuf = encoded_SourceName.getBytes();
                                j += 1;
                            }
                        }
                        String postData = "http://DDD/Playpointedurl?name=" + encoded_SourceName + "&url=" + AppState.currentPlayUrl;
                        new DeviceCommand("multi_play", postData);
                    }
                }
            } catch(Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // The flags are set before the message is sent, so selectAdjacentTrack and any
                // waiting step see the device as free.
                AppState.requestDone = true;
                AppState.requestFinished = true;
                AppState.stopRequested = false;
                AppState.lastMessage = "";
                // Posting back matters because selectAdjacentTrack creates Handlers, which need a
                // thread with a Looper; this plain worker thread has none.
                Message msg = new Message();
                retryHandler.sendMessage(msg);
            }
        };
        Thread thread = new Thread(runnablePlayStation);
        thread.start();
    }

    /**
     * All four extras must be present; a missing one throws at toString, is swallowed, and nothing
     * is played. Returning true keeps the job running after this method returns. Playback starts
     * 100 ms later and is retried every 500 ms while requestDone is false.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            sourceType = params.getExtras().get("from").toString();
            String id = params.getExtras().get("id").toString();
            String name = params.getExtras().get("name").toString();
            String url = params.getExtras().get("url").toString();
            // The handler binds to the thread calling onStartJob, which JobService runs on the
            // main thread. The runnable captures id, name and url as effectively final locals.
            Handler delay = new Handler();
            delay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(AppState.requestDone) {
                        playStation(id, name, url);
                    } else {
                        delay.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch(Exception e) {}
        return true;
    }

    /**
     * Cancels the poll loop and the pending playback step. It sends multi_stop to a group when
     * multiPlayFlag is "N" and either loop is "N" or the last play request never finished.
     * Returning false asks the system not to reschedule the job.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if(pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if(playbackHandler != null) {
            playbackHandler.removeCallbacksAndMessages(null);
        }
        // Example: with loopEnabled "Y" and requestFinished true, nothing is sent. With
        // loopEnabled "Y" but requestFinished false, multi_stop goes out.
        if((AppState.multiRoomIps.size() > 0) && AppState.multiPlayFlag.equals("N") && (AppState.loopEnabled.equals("N") || !AppState.requestFinished)) {
            new DeviceCommand("multi_stop", "");
        }
        return false;
    }

    /**
     * Frees the media session used by the notifications before the service is torn down.
     */
    @Override
    public void onDestroy() {
        if(mediaSession != null) {
            mediaSession.release();
        }
        super.onDestroy();
    }

    /**
     * One /playinfo fetch per poll tick. Firmware 20191224 and later is queried on port 3388 and
     * leaves requestDone untouched; older firmware marks the device busy until the finally block.
     */
    private class PlayInfoFetcher extends Thread {
        @Override
        public void run() {
            super.run();
            HttpURLConnection connection = null;
            try {
                // Counted once per fetch since startPolling reset it. Only the older-firmware
                // end-of-track test reads it.
                retryCount += 1;
                // Stops later ticks from starting fetches until the finally block sets it back.
                active = false;
                StringBuilder urlBuilder = new StringBuilder();
                // Because this branch never clears requestDone, the poll does not hold back play
                // or URL requests that wait on it.
                if(AppState.versionNumber >= 20191224) {
                    urlBuilder.append("http://").append(AppState.deviceIp).append(":3388").append("/playinfo");
                } else {
                    // The poll tick and the playback steps both wait until the finally block frees
                    // this flag.
                    AppState.requestDone = false;
                    urlBuilder.append("http://").append(AppState.deviceIp).append("/playinfo");
                }
                String s_URL = urlBuilder.toString();
                URL url = new URL(s_URL);
                connection = (HttpURLConnection) url.openConnection();
                // a request that never ends would hold back every later poll, as only one runs at a time
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Authorization", AppState.authHeader);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                inputStream.close();
                String sTmp = builder.toString();
                // Raw ampersands and apostrophes are escaped before parsing. Text already holding
                // an entity is escaped again: &amp; becomes &#38;amp; and reaches AppState as the
                // literal text &amp;.
                String sT = sTmp.replaceAll("&", "&#38;");
                sT = sT.replaceAll("'", "&#39;");
                sT = sT.replaceAll("\n", "");
                // escape markup inside <title> so the response stays parseable
                if(sT.indexOf("<title>") > 0) {
                    // Splitting on <title> and adding it back rewrites only text between a <title>
                    // and its </title>, e.g. <title>A<B></title> becomes
                    // <title>A&#60;B&#62;</title>. An empty title (idx 0) is rebuilt the same way;
                    // the piece before the first <title> passes through unchanged.
                    String[] sContent = sT.split("<title>");
                    builder = new StringBuilder();
                    for(String s : sContent) {
                        int idx = s.indexOf("</title>");
                        if(idx >= 0) {
                            String tmp = s.substring(0, idx);
                            String tmp2 = tmp.replace("<", "&#60;");
                            String tmp3 = tmp2.replace(">", "&#62;");
                            s = "<title>" + s.replace(tmp, tmp3);
                        }
                        builder.append(s);
                    }
                    sT = builder.toString();
                }
                // Parsing is namespace-aware, and only local element names are compared below.
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser xpp = parserFactory.newPullParser();
                xpp.setInput(new StringReader(sT));
                // tagName keeps the last start tag, even past its end tag, and each text is
                // matched against it. st and info collect stream_format and station_info for
                // displayText.
                String tagName = null;
                String txt = "";
                String st = "";
                String info = "";
                int eventType = xpp.getEventType();
                while(eventType != XmlPullParser.END_DOCUMENT) {
                    switch(eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = xpp.getName();
                            break;
                        case XmlPullParser.TEXT:
                            if(tagName != null && !xpp.isWhitespace()) {
                                // Element names not listed here are ignored, so extra fields in
                                // the response change nothing.
                                switch(tagName) {
                                    case "status":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            AppState.status = txt;
                                        }
                                        break;
                                    case "title":
                                        txt = xpp.getText();
                                        // For source ids 7 and 14 the title is left alone. The
                                        // sourceId checked is the one from the previous poll,
                                        // unless sid came earlier in this response.
                                        if(txt != null && !AppState.sourceId.equals("7") && !AppState.sourceId.equals("14")) {
                                            AppState.title = txt.trim();
                                        }
                                        break;
                                    case "artist":
                                        txt = xpp.getText();
                                        if((txt != null)) {
                                            // Text is kept only when every character can be
                                            // encoded in GBK; otherwise the old value, or the
                                            // empty string set by startPlayback, stays. Artist and
                                            // song are trimmed; lyricist and composer are not.
                                            Charset charset = Charset.forName("GBK");
                                            CharsetEncoder encoder = charset.newEncoder();
                                            if(encoder.canEncode(txt)) {
                                                AppState.artist = txt;
                                                AppState.artist = txt.trim();
                                            }
                                        }
                                        break;
                                    case "song":
                                        txt = xpp.getText();
                                        if((txt != null)) {
                                            Charset charset = Charset.forName("GBK");
                                            CharsetEncoder encoder = charset.newEncoder();
                                            if(encoder.canEncode(txt)) {
                                                AppState.song = txt;
                                                AppState.song = txt.trim();
                                            }
                                        }
                                        break;
                                    case "lyricist":
                                        txt = xpp.getText();
                                        if((txt != null)) {
                                            Charset charset = Charset.forName("GBK");
                                            CharsetEncoder encoder = charset.newEncoder();
                                            if(encoder.canEncode(txt)) {
                                                AppState.lyricist = txt;
                                            }
                                        }
                                        break;
                                    case "composer":
                                        txt = xpp.getText();
                                        if((txt != null)) {
                                            Charset charset = Charset.forName("GBK");
                                            CharsetEncoder encoder = charset.newEncoder();
                                            if(encoder.canEncode(txt)) {
                                                AppState.composer = txt;
                                            }
                                        }
                                        break;
                                    case "stream_format":
                                        // Held locally until parsing ends; then one of the two
                                        // becomes displayText.
                                        st = xpp.getText();
                                        break;
                                    case "station_info":
                                        info = xpp.getText();
                                        break;
                                    case "sid":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            AppState.sourceId = txt;
                                            // Sources 7 and 14 free requestDone at once, also on
                                            // older firmware, where this fetch has just cleared
                                            // it.
                                            if(txt.equals("7") || txt.equals("14")) {
                                                AppState.requestDone = true;
                                            }
                                        }
                                        break;
                                    case "vol":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            // A non-numeric value makes parseInt throw; the catch
                                            // then ends parsing, so later elements and displayText
                                            // keep their old values. The same holds for mute and
                                            // rec_sts below.
                                            AppState.volume = Integer.parseInt(txt);
                                        }
                                        break;
                                    case "mute":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            AppState.mute = Integer.parseInt(txt);
                                        }
                                        break;
                                    case "rec_sts":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            AppState.recordStatus = Integer.parseInt(txt);
                                        }
                                        break;
                                    case "playtime_left":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            AppState.playtimeLeft = txt;
                                        }
                                        break;
                                    case "file_time":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            AppState.fileTime = txt;
                                        }
                                        break;
                                    // Any value other than "1" counts as not an audio CD.
                                    case "isAudioCD":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            if(txt.equals("1")) {
                                                AppState.isAudioCd = true;
                                            } else {
                                                AppState.isAudioCd = false;
                                            }
                                        }
                                        break;
                                    case "album_img":
                                        txt = xpp.getText();
                                        if((txt != null)) {
                                            // The cover is fetched once per track, since
                                            // albumArtLoaded is reset by startPlayback and
                                            // showPlaybackNotification. If decoding yields null
                                            // the flag stays false and the next poll tries again.
                                            // The Authorization header goes only to the device's
                                            // own host.
                                            // The image is re-encoded as PNG at quality 100 before
                                            // Base64.
                                            if(!AppState.albumArtLoaded) {
                                                // A relative or malformed address makes new URL
                                                // throw, which ends parsing for this poll through
                                                // the outer catch.
                                                URL urlCover = new URL(txt);
                                                HttpURLConnection connectionCover = (HttpURLConnection) urlCover.openConnection();
                                                // disconnecting closes the image stream too, also when reading it throws
                                                try {
                                                    if(urlCover.getHost().equalsIgnoreCase(AppState.deviceIp)) {
                                                        connectionCover.setRequestProperty("Authorization", AppState.authHeader);
                                                    }
                                                    connectionCover.setDoInput(true);
                                                    connectionCover.connect();
                                                    Bitmap bitmap = BitmapFactory.decodeStream(connectionCover.getInputStream());
                                                    if(bitmap != null) {
                                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                        AppState.albumArtBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                                                        AppState.albumArtLoaded = true;
                                                    }
                                                } finally {
                                                    connectionCover.disconnect();
                                                }
                                            }
                                        }
                                        break;
                                    case "play_url":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            // Only the static field is updated here; the change is
                                            // acted on in the finally block.
                                            playUrl = txt;
                                        }
                                        break;
                                    case "text":
                                        txt = xpp.getText();
                                        if(txt != null) {
                                            AppState.infoText = txt;
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                    eventType = xpp.next();
                }
                // station info wins over the stream format
                AppState.displayText = !info.equals("") ? info.trim() : st.trim();
            } catch(Exception e) {
            } finally {
                if(connection != null) {
                    connection.disconnect();
                }
                active = true;
                if(AppState.versionNumber >= 20200717) {
                    // Newer firmware: a changed, non-null play URL counts as a new track and
                    // triggers StartHandler, which follows it and shows the notification again. currentPlayUrl
                    // must be non-null here, since equals is called on it.
                    if(!AppState.currentPlayUrl.equals(playUrl) && !(playUrl == null)) {
                        AppState.currentPlayUrl = playUrl;
                        Message msg = new Message();
                        startHandler.sendMessage(msg);
                    }
                } else {
                    // Firmware from 20191224 up to the 20200717 threshold also takes this branch,
                    // but this fetch never cleared requestDone for it.
                    if(AppState.versionNumber < 20191224) {
                        // Frees the busy flag this fetch set at its start.
                        AppState.requestDone = true;
                    }
                    // End-of-track test for older firmware: the source is 7 or 14, or a source
                    // other than 6 reports 00:00:00 left after more than 8 fetches. Example: sid 2
                    // with playtime_left 00:00:00 passes at retryCount 9 but not at 8. When it
                    // passes, polling stops and, if a next id exists, playback is handed to
                    // StartHandler.
                    if(AppState.sourceId.equals("7") || AppState.sourceId.equals("14") || (!AppState.sourceId.equals("6") && AppState.playtimeLeft.equals("00:00:00") && retryCount > 8)) {
                        if(pollHandler != null) {
                            pollHandler.removeCallbacksAndMessages(null);
                        }
                        // With no neighbour found or fetched, the current station becomes the next
                        // one, so the next play request targets it again.
                        if(AppState.nextTrackName.equals("") && AppState.nextTrackUrl.equals("")) {
                            AppState.nextTrackId = AppState.currentId;
                            AppState.nextTrackName = AppState.currentName;
                            AppState.nextTrackUrl = AppState.currentPlayUrl;
                        }
                        // requestDone is forced true so startPlayback's wait does not stall. If
                        // nextTrackId is empty, polling simply stays stopped.
                        if(!AppState.nextTrackId.equals("")) {
                            AppState.requestDone = true;
                            Message msg = new Message();
                            startHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }
}

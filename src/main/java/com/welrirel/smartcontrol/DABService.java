/*
 * A started Android service asks a device on the network to play a stream, then keeps the shared
 * AppState current by polling the device's playinfo XML. onStartCommand stores the station name
 * and URL in static fields and waits until AppState.requestDone is true before calling
 * startPlayback. startPlayback sends the play request on a worker thread and shows a media-style
 * notification; when the request ends, a message to messageHandler starts the one-second poll loop
 * on the handler's thread. Each poll tick may start a PlayInfoThread, which copies parsed values
 * into AppState. The static infoReady and AppState.requestDone flags decide whether a new poll can
 * start.
 */
package com.welrirel.smartcontrol;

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
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Status updates go through static AppState fields rather than the binder, which carries no
 * methods.
 */
public class DABService extends Service {
    /**
     * Serves as the notification id, as the channel id string "1", and as the request code for
     * every PendingIntent built here.
     */
    int notificationId = 1;
    /**
     * stationName and streamUrl are static and each start command overwrites them; startPlayback
     * reads streamUrl only when its worker thread runs, so it uses whichever value was stored
     * last.
     */
    private static String stationName;
    private static String streamUrl;
    /**
     * Set to false by a running PlayInfoThread and back to true in its finally block; the poll
     * loop starts a new thread only while this is true.
     */
    private static boolean infoReady;
    private NotificationManager notificationManager;
    private Handler messageHandler;
    private Handler pollHandler;
    private LocalBinder binder;
    private MediaSessionCompat mediaSessionCompat;

    public DABService() {
        // A no-argument Handler binds to the looper of the constructing thread, so startPolling
        // later runs on that thread.
        this.messageHandler = new ServiceHandler(this);
    }

    private static class ServiceHandler extends Handler {
        /**
         * The weak reference lets the service be collected while a message is still queued; a
         * collected service makes the message a no-op.
         */
        private WeakReference<DABService> serviceRef;

        ServiceHandler(DABService service) {
            this.serviceRef = new WeakReference<>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message content is ignored; any message delivered here means a play request has
            // finished and polling should (re)start.
            DABService service = this.serviceRef.get();
            if (service != null) {
                service.startPolling();
            }
        }
    }

    /**
     * Runs one playinfo request and parse. Errors anywhere end the attempt silently, and fields
     * already written to AppState before the error keep their new values.
     */
    private static class PlayInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Cleared first so the poll loop starts no second thread while this one is still
            // working.
            infoReady = false;
            String playInfoUrl;
            // At or above 20191224 the request goes to port 3388 and leaves requestDone alone;
            // below it, requestDone is held false for the whole request, which also blocks the
            // poll loop and the start-command wait loop.
            if (AppState.versionNumber >= 20191224) {
                playInfoUrl = "http://" + AppState.deviceIp + ":3388/playinfo";
            }
            else {
                AppState.requestDone = false;
                playInfoUrl = "http://" + AppState.deviceIp + "/playinfo";
            }
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(playInfoUrl).openConnection();
                // a request that never ends would hold back every later poll, as only one runs at a time
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // The same Authorization header is sent with every device request in this class.
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                // readLine drops the line terminators, so the collected body is one long line with
                // no separators between the original lines.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String inputStr = reader.readLine();
                    if (inputStr == null) {
                        break;
                    }
                    sb.append(inputStr);
                }
                reader.close();
                in.close();
                // Escape characters the device sends unescaped so the XML parser accepts them,
                // including markup characters inside <title> contents
                String responseBody = sb.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");
                if (responseBody.indexOf("<title>") > 0) {
                    StringBuilder sb2 = new StringBuilder();
                    // Each chunk after a <title> is rebuilt with its text escaped, e.g.
                    // "<title>A<B></title>" becomes "<title>A&#60;B&#62;</title>". This runs only
                    // when "<title>" is not at the very start.
                    for (String line : responseBody.split("<title>")) {
                        int i = line.indexOf("</title>");
                        if (i >= 0) {
                            String part = line.substring(0, i);
                            line = "<title>" + line.replace(part, part.replace("<", "&#60;").replace(">", "&#62;"));
                        }
                        sb2.append(line);
                    }
                    responseBody = sb2.toString();
                }
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(responseBody));
                int eventType = parser.getEventType();
                String currentTag = null;
                // Reset on each poll, so a response without a text element leaves textLine empty.
                // The two locals start empty for the same reason and feed displayText at the end.
                AppState.textLine = "";
                String stationInfo = "";
                String streamFormat = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // 2 and 4 are START_TAG and TEXT. currentTag is replaced only at the next
                    // start tag, not cleared at end tags, so non-whitespace text after a closing
                    // tag is still read as the last opened tag.
                    if (eventType == XmlPullParser.START_TAG) {
                        String currentTag2 = parser.getName();
                        currentTag = currentTag2;
                    } else if (eventType == XmlPullParser.TEXT && currentTag != null && !parser.isWhitespace()) {
                        // Tag names match case-sensitively, so "Signal" and "SF_Exist" must arrive
                        // with that exact casing. An unknown tag leaves -1, and the second switch
                        // ignores it.
                        int tag = -1;
                        switch (currentTag) {
                            case "vol":
                                tag = 0;
                                break;
                            case "mute":
                                tag = 1;
                                break;
                            case "status":
                                tag = 2;
                                break;
                            case "title":
                                tag = 3;
                                break;
                            case "stream_format":
                                tag = 4;
                                break;
                            case "station_info":
                                tag = 5;
                                break;
                            case "text":
                                tag = 6;
                                break;
                            case "Signal":
                                tag = 7;
                                break;
                            case "logo_img":
                                tag = 8;
                                break;
                            case "album_img":
                                tag = 9;
                                break;
                            case "artist":
                                tag = 10;
                                break;
                            case "song":
                                tag = 11;
                                break;
                            case "sid":
                                tag = 12;
                                break;
                            case "lyricist":
                                tag = 13;
                                break;
                            case "composer":
                                tag = 14;
                                break;
                            case "SF_Exist":
                                tag = 15;
                                break;
                            case "station_id":
                                tag = 16;
                                break;
                            case "station_name":
                                tag = 17;
                                break;
                        }
                        switch (tag) {
                            case 0:
                                String vol = parser.getText();
                                if (vol != null) {
                                    // A non-numeric value makes parseInt throw, which ends this
                                    // poll's parse; fields that come later in the document are
                                    // then not updated on this poll.
                                    AppState.volume = Integer.parseInt(vol);
                                    break;
                                }
                                break;
                            case 1:
                                String muteState = parser.getText();
                                if (muteState != null) {
                                    AppState.muteState = Integer.parseInt(muteState);
                                    break;
                                }
                                break;
                            case 2:
                                String status = parser.getText();
                                if (status != null) {
                                    AppState.statusText = status;
                                    break;
                                }
                                break;
                            case 3:
                                String title = parser.getText();
                                if (title != null) {
                                    // The title is kept only when the stored sid is neither "7"
                                    // nor "14". Because sid may appear after title in the
                                    // document, the check can use the sid from the previous poll.
                                    if (!AppState.sidValue.equals("7") && !AppState.sidValue.equals("14")) {
                                        AppState.titleText = title.trim();
                                        break;
                                    }
                                }
                                break;
                            case 4:
                                streamFormat = parser.getText();
                                break;
                            case 5:
                                stationInfo = parser.getText();
                                break;
                            case 6:
                                String textValue = parser.getText();
                                if (textValue != null) {
                                    AppState.textLine = textValue;
                                    break;
                                }
                                break;
                            case 7:
                                String signalValue = parser.getText();
                                if (signalValue != null) {
                                    AppState.signalText = signalValue;
                                    break;
                                }
                                break;
                            case 8:
                                String imgValue = parser.getText();
                                // The logo is fetched and re-encoded on every poll while
                                // AppState.logoLoaded is false; this method never sets that flag.
                                if (imgValue != null && !AppState.logoLoaded) {
                                    URL logoUrl = new URL(imgValue);
                                    HttpURLConnection httpURLConnection = (HttpURLConnection) logoUrl.openConnection();
                                    // The Authorization header goes only to an image URL whose
                                    // host is the device itself.
                                    if (isDeviceHost(logoUrl)) {
                                        httpURLConnection.setRequestProperty("Authorization", AppState.authHeader);
                                    }
                                    httpURLConnection.setDoInput(true);
                                    httpURLConnection.connect();
                                    InputStream input = httpURLConnection.getInputStream();
                                    // decodeStream returns null for data it cannot decode, and in
                                    // that case the previous logoBase64 stays in place.
                                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                                    if (myBitmap != null) {
                                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                        // The image is re-encoded as PNG, which is lossless, so
                                        // the quality value 100 has no effect. Base64.DEFAULT
                                        // wraps the output into lines.
                                        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                                        String encodedString = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
                                        AppState.logoBase64 = encodedString;
                                    }
                                    httpURLConnection.disconnect();
                                }
                                break;
                            case 9:
                                String albumImgValue = parser.getText();
                                if (albumImgValue != null && !AppState.albumLoaded) {
                                    // The flag is set before the connection opens, so a failed
                                    // album download still leaves it set and is not retried on
                                    // later polls.
                                    AppState.albumLoaded = true;
                                    URL albumUrl = new URL(albumImgValue);
                                    HttpURLConnection albumConnection = (HttpURLConnection) albumUrl.openConnection();
                                    if (isDeviceHost(albumUrl)) {
                                        albumConnection.setRequestProperty("Authorization", AppState.authHeader);
                                    }
                                    albumConnection.setDoInput(true);
                                    albumConnection.connect();
                                    InputStream albumInput = albumConnection.getInputStream();
                                    Bitmap albumBitmap = BitmapFactory.decodeStream(albumInput);
                                    if (albumBitmap != null) {
                                        ByteArrayOutputStream albumBytes = new ByteArrayOutputStream();
                                        albumBitmap.compress(Bitmap.CompressFormat.PNG, 100, albumBytes);
                                        AppState.albumBase64 = Base64.encodeToString(albumBytes.toByteArray(), Base64.DEFAULT);
                                    }
                                    albumConnection.disconnect();
                                }
                                break;
                            case 10:
                                String artistNameValue = parser.getText();
                                // Values containing characters that the GBK charset cannot encode
                                // are dropped, and the previous artist name stays in place. Song,
                                // lyricist and composer use the same check.
                                if (artistNameValue != null && Charset.forName("GBK").newEncoder().canEncode(artistNameValue)) {
                                    AppState.artistName = artistNameValue.trim();
                                    break;
                                }
                                break;
                            case 11:
                                String songNameValue = parser.getText();
                                if (songNameValue != null && Charset.forName("GBK").newEncoder().canEncode(songNameValue)) {
                                    AppState.songName = songNameValue.trim();
                                    break;
                                }
                                break;
                            case 12:
                                String sidValue = parser.getText();
                                if (sidValue != null) {
                                    AppState.sidValue = sidValue;
                                    // An sid of "7" or "14" marks the device ready for another
                                    // request even on the newer path, where this thread otherwise
                                    // never sets requestDone.
                                    if (sidValue.equals("7") || sidValue.equals("14")) {
                                        AppState.requestDone = true;
                                        break;
                                    }
                                }
                                break;
                            case 13:
                                String lyricistNameValue = parser.getText();
                                if (lyricistNameValue != null && Charset.forName("GBK").newEncoder().canEncode(lyricistNameValue)) {
                                    // Lyricist and composer are stored untrimmed, while artist and
                                    // song are trimmed.
                                    AppState.lyricistName = lyricistNameValue;
                                    break;
                                }
                                break;
                            case 14:
                                String composerNameValue = parser.getText();
                                if (composerNameValue != null && Charset.forName("GBK").newEncoder().canEncode(composerNameValue)) {
                                    AppState.composerName = composerNameValue;
                                    break;
                                }
                                break;
                            case 15:
                                String sfExists = parser.getText();
                                if (sfExists != null) {
                                    // Only the exact text "1" counts as true; "true" or " 1" gives
                                    // false.
                                    AppState.sfExists = sfExists.equals("1");
                                    break;
                                }
                                break;
                            case 16:
                                String stationId = parser.getText();
                                if (stationId != null) {
                                    AppState.stationIdValue = stationId;
                                    break;
                                }
                                break;
                            case 17:
                                String stationName = parser.getText();
                                if (stationName != null) {
                                    AppState.stationNameValue = stationName;
                                    break;
                                }
                                break;
                        }
                    }
                    eventType = parser.next();
                }
                // station_info wins when it is non-empty; for example station_info " News " with
                // stream_format "DAB+" gives "News". If both are missing, displayText becomes "".
                // This line is skipped when parsing throws, so displayText then keeps its earlier
                // value.
                AppState.displayText = !stationInfo.equals("") ? stationInfo.trim() : streamFormat.trim();
            }
            catch (Exception e) {
            }
            finally {
                // Runs on success and on failure alike, so one failed request never stalls the
                // poll loop. On the older path it also releases requestDone.
                infoReady = true;
                if(AppState.versionNumber < 20191224) {
                    AppState.requestDone = true;
                }
            }
        }
    }

    private static boolean isDeviceHost(URL url) {
        // The comparison ignores case, and a null deviceIp means no host matches.
        return AppState.deviceIp != null && AppState.deviceIp.equalsIgnoreCase(url.getHost());
    }

    /**
     * Called through messageHandler after each play request, so every new station restarts the
     * loop. playAllowed and displayText are reset, and infoReady is forced true so the first tick
     * can poll at once.
     */
    private void startPolling() {
        try {
            infoReady = true;
            AppState.playAllowed = true;
            AppState.displayText = "";
            if (pollHandler != null) {
                // Clearing the old handler's queue stops the previous loop, so repeated calls do
                // not stack loops. A PlayInfoThread that is already running still finishes.
                pollHandler.removeCallbacksAndMessages(null);
            }
            pollHandler = new Handler();
            this.pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Newer versions poll whenever no poll is in flight. Older ones also need
                    // requestDone and playAllowed, so an ongoing play request pauses polling.
                    if (AppState.deviceIp != null && infoReady && ((AppState.requestDone && AppState.playAllowed) || (AppState.versionNumber >= 20191224)) ) {
                        new PlayInfoThread().start();
                    }
                    // The tick reschedules itself whether or not it started a thread. For example,
                    // a poll started at 500 ms that takes 2.3 s makes the ticks at 1500 and 2500
                    // ms skip, and the next poll starts at 3500 ms.
                    pollHandler.postDelayed(this, 1000);
                }
            }, 500);
        }
        catch(Exception e){

        }
    }

    /**
     * The network request runs on a separate thread while this thread builds the notification
     * right away, so the notification can appear before the device answers.
     */
    public void startPlayback() {
        Runnable httpRequest = () -> {
            try {
                AppState.favorite = 0;
                // Held false until the finally block, which pauses older-version polling and makes
                // any other start command keep waiting.
                AppState.requestDone = false;
                URL objectUrl = new URL(streamUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) objectUrl.openConnection();
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String inputStr = reader.readLine();
                    if (inputStr != null) {
                        sb.append(inputStr);
                    }
                    else {
                        reader.close();
                        in.close();
                        String responseBody = sb.toString();
                        // The response is searched as text before any parsing; with INVALID_CMD a
                        // StopRequester is constructed and the method returns, but the finally
                        // block still runs and starts polling.
                        if(responseBody.contains("INVALID_CMD")){
                            new StopRequester();
                            return;
                        }
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(responseBody));
                        int eventType = parser.getEventType();
                        String currentTag = null;
                        // Only an isfav element is read here; when none is present, favorite stays
                        // at the 0 set at the start.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                String currentTag2 = parser.getName();
                                currentTag = currentTag2;
                            } else if (eventType == XmlPullParser.TEXT && currentTag != null && currentTag.equals("isfav") && !parser.isWhitespace()) {
                                String isfav = parser.getText();
                                if (isfav != null) {
                                    AppState.favorite = Integer.parseInt(isfav);
                                }
                            }
                            eventType = parser.next();
                        }
                        return;
                    }
                }
            }
            catch (Exception e) {
                // With a playDABhotkey URL, favorite ends as 1 whatever the device answered,
                // because the finally block below sets it again after any parse.
                if (streamUrl.contains("playDABhotkey")) {
                    AppState.favorite = 1;
                }
            }
            finally {
                if (streamUrl.contains("playDABhotkey")) {
                    AppState.favorite = 1;
                }
                AppState.requestDone = true;
                // Sent on every path, including failures, so polling always restarts after a play
                // attempt.
                Message msg = new Message();
                messageHandler.sendMessage(msg);
            }
        };
        Thread thread = new Thread(httpRequest);
        thread.start();
        try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Intent serviceIntent = new Intent(this, LaunchActivity.class);
                // The exit intent targets a different activity, so it gets its own PendingIntent
                // despite the shared request code. FLAG_CANCEL_CURRENT replaces the earlier
                // LaunchActivity PendingIntent made in onCreate.
                PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                Intent exitIntent = new Intent(this, MainActivity.class);
                exitIntent.putExtra("option", "exit");
                PendingIntent exitApp = PendingIntent.getActivity(this, notificationId, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
                notificationBuilder.setContentTitle(stationName);
                notificationBuilder.setColor(getResources().getColor(R.color.black));
                notificationBuilder.setSmallIcon(R.drawable.ic_icon);
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), contentIntent);
                notificationBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), exitApp);
                androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
                // One session is created on the first call, reused for later stations, and
                // released in onDestroy.
                if (mediaSessionCompat == null) mediaSessionCompat = new MediaSessionCompat(this, getResources().getString(R.string.app_name), null, null);
                style.setMediaSession(mediaSessionCompat.getSessionToken());
                // The indices 0 and 1 refer to the app-name and quit actions, in the order they
                // were added above.
                style.setShowActionsInCompactView(0, 1);
                notificationBuilder.setStyle(style);
                notificationBuilder.setShowWhen(false);
                Notification notificationRadioIcon = notificationBuilder.build();
                if (notificationManager != null) {
                    notificationManager.notify(notificationId, notificationRadioIcon);
                }
                // Passing the same id as the notify call replaces the onCreate notification
                // instead of adding a second one.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForeground(notificationId, notificationBuilder.build());
                }
        }
        catch(Exception e){

        }
    }

    /**
     * Carries no methods, so a bound client gets only the IBinder itself.
     */
    private static class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null until onStartCommand has run, because the binder is created there.
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            // Posts a placeholder notification titled with the app name, which startPlayback later
            // replaces under the same id.
            notificationId = 1;
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent serviceIntent = new Intent(context, LaunchActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setColor(getResources().getColor(R.color.black));
            notificationBuilder.setSmallIcon(R.drawable.ic_icon);
            notificationBuilder.setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                // The channel is created without lights, vibration or sound, so repeated notify
                // calls for new stations stay silent.
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            // Below API level 24 the service stays in the background, and only the plain
            // notification is posted.
            if (Build.VERSION.SDK_INT >= 24) {
                startForeground(notificationId, notification);
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is fetched again here instead of relying on the field set in onCreate.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.notificationManager = notificationManager;
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
        if (this.pollHandler != null) {
            // Stops further poll ticks. The start-command wait loop runs on a separate local
            // handler, which this does not clear.
            this.pollHandler.removeCallbacksAndMessages(null);
        }
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new binder is made on every start command, so onBind returns the one from the latest
        // start.
        this.binder = new LocalBinder();
        try {
            // A restart with a null intent throws here, and the empty catch then skips both
            // playback and stopSelf.
            stationName = intent.getStringExtra("name");
            streamUrl = intent.getStringExtra("url");
            if (stationName != null && streamUrl != null) {
                Handler handler = new Handler();
                // Each start command schedules its own wait loop. If requestDone stays false for
                // 1.2 s, the checks at 500 and 1000 ms fail and startPlayback runs at 1500 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            startPlayback();
                        }
                        else {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            }
            else {
                // A start without both the name and url extras stops the service instead of
                // playing.
                stopSelf();
            }
        } catch (Exception ex) {
        }
        // The return value comes from the default Service implementation, which sets the restart
        // behaviour when the system kills the process.
        return super.onStartCommand(intent, flags, startId);
    }
}

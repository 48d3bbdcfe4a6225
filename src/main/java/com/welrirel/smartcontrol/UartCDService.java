/*
 * Runs a foreground Android service that mirrors a networked device's playback state into the
 * shared AppState fields. Each start command either sends one playback request to a given URL,
 * shown with a media-style notification, or starts polling straight away. When a playback request
 * ends, an empty message to ServiceHandler turns polling back on. Polling ticks every second on a
 * Handler and launches a PlayInfoFetcher thread only while AppState.requestIdle is true; each
 * fetch or playback request clears that flag while it runs and sets it again when done. Fetched
 * /playinfo XML is repaired, parsed and copied tag by tag into AppState, including the album art
 * as Base64 PNG.
 */
package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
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

public class UartCDService extends Service {

    private NotificationManager notificationManager;
    /**
     * Used as the notification id, as the channel id string and as the PendingIntent request code
     * in onCreate; startPlayback uses the literal 1 for the same roles, so both refer to one
     * notification.
     */
    private static int notificationId = 1;


    /**
     * Created in onStartCommand, so onBind returns null if a client binds before any start
     * command.
     */
    private LocalBinder binder;
    /**
     * Polling handler; startPolling replaces it on every call and onDestroy clears its pending
     * callbacks.
     */
    private Handler handler;
    /**
     * One session per playback request: the previous one is released before a new one is made, and
     * onDestroy releases the last.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Built together with the service, so it belongs to the thread that constructs the service;
     * the playback thread posts to it to get back onto that thread.
     */
    private Handler messageHandler = new ServiceHandler(this);

    /**
     * Holds the service only weakly, so a queued message does not keep a destroyed service
     * reachable; the message content is ignored and any message restarts polling.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<UartCDService> serviceRef;

        ServiceHandler(UartCDService service) {
            this.serviceRef = new WeakReference<UartCDService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            UartCDService pointer=serviceRef.get();
            if (pointer != null) {
                // Must be set before startPolling, because the polling task checks it on every
                // tick and would otherwise start no fetch.
                AppState.pollingEnabled = true;
                pointer.startPolling();
            }
        }
    }


    private static class PlayInfoFetcher extends Thread {
        /**
         * Compares only host names, case-insensitively, so a deviceIp written as host:port still
         * matches an album art URL on that host with any port; a deviceIp that cannot form a URL
         * gives false.
         */
        private static boolean isDeviceHost(URL url) {
            try {
                String deviceHost = new URL("http://" + AppState.deviceIp).getHost();
                return deviceHost != null && deviceHost.equalsIgnoreCase(url.getHost());
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Does one /playinfo round trip with the shared Authorization header. Any exception, from
         * the network, the parser or a number conversion, ends the run silently and leaves
         * AppState with whatever was written before it.
         */
        @Override
        public void run() {
            super.run();

            HttpURLConnection connection = null;
            try {
                String playInfoUrl = "http://" + AppState.deviceIp + "/playinfo";
                URL playInfoUri = new URL(playInfoUrl);
                connection = (HttpURLConnection) playInfoUri.openConnection();
                // a request that never ends would hold back every later poll, as only one runs at a time
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Authorization", AppState.authHeader);
                connection.connect();

                // HttpURLConnection throws here for error status codes, which sends control to the
                // catch block.
                InputStream inputStream = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
                inputStream.close();

                String xml = sb.toString();

                // Ampersands are escaped first; doing it after the apostrophe step would turn the
                // ampersand inside each inserted entity into another entity.
                xml = xml.replaceAll("&", "&#38;");
                xml = xml.replaceAll("'", "&#39;");

                xml = xml.replaceAll ("\n", "");

                // The repair runs only when <title> occurs past index 0; a response starting with
                // that tag skips it.
                if (xml.indexOf("<title>") > 0) {
                    // contains <title> tag. should fix invalid XML format
                    StringBuilder sb2 = new StringBuilder();

                    // For example "<a><title>A<B</title></a>" splits into "<a>" and
                    // "A<B</title></a>"; the second chunk has pos 3, its title becomes "A&#60;B",
                    // and it is rebuilt as "<title>A&#60;B</title></a>".
                    String[] parts = xml.split("<title>");
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        int pos = part.indexOf("</title>");

                        if (pos >= 0) {
                            String title = part.substring(0, pos);
                            title = title.replace("<", "&#60;");
                            title = title.replace(">", "&#62;");
                            part = part.replace(part.substring(0, pos), title);
                            // split drops the delimiter, so the tag is put back; chunks with no
                            // </title>, such as the one before the first <title>, are appended
                            // unchanged.
                            part = "<title>" + part;
                        }

                        sb2.append(part);
                    }

                    xml = sb2.toString();
                }

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();

                // name holds the element whose text is expected; it is cleared at each end tag, so
                // text that follows a closing tag is never stored.
                String name = null;
                String text = null;
                String streamFormat = "";
                while (eventType != XmlPullParser.END_DOCUMENT) { // loop to parse XML --> must be call
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = xpp.getName();
                            break;
                        case XmlPullParser.END_TAG:
                            name = null;
                            break;
                        case XmlPullParser.TEXT:
                            if (name == null) {
                                break;
                            }

                            text = xpp.getText();

                            switch (name) {
                                case "vol":
                                    if (text != null)
                                        AppState.volume = Integer.parseInt(text);
                                    break;
                                case "mute":
                                    if (text != null)
                                        AppState.mute = Integer.parseInt(text);
                                    break;
                                case "file_time":
                                    if (text != null)
                                        AppState.fileTime = text;
                                    break;
                                case "playtime_left":
                                    if (text != null)
                                        AppState.playtimeLeft = text;
                                    break;
                                case "status":
                                    if (text != null)
                                        AppState.status = text;
                                    break;
                                case "isAudioCD":
                                    if (text != null)
                                        AppState.isAudioCD = text.equals("1");
                                    break;
                                case "sid":
                                    if (text != null) {
                                        AppState.sourceId = text;

                                        // Setting requestIdle mid-parse lets the next polling tick
                                        // start another fetch before this one has finished.
                                        if (text.equals("7") || text.equals("14")) {
                                            AppState.requestIdle = true;
                                        }
                                    }
                                    break;
                                case "stream_format":
                                    streamFormat = xpp.getText();
                                    break;
                                case "title":
                                    // This reads AppState.sourceId, which holds this response's
                                    // sid only if <sid> comes earlier in the XML; otherwise it
                                    // still holds the previous poll's value.
                                    if (text != null && !AppState.sourceId.equals("7") && !AppState.sourceId.equals("14")) {
                                        AppState.title = text.trim();
                                    }
                                    break;
                                case "album_img":
                                    // The flag is set before the download, so later polls skip
                                    // album_img while it stays set, even when this download fails.
                                    if (text != null && !AppState.albumImageRequested) {
                                        AppState.albumImageRequested = true;
                                        URL albumArtUri = new URL(text);
                                        HttpURLConnection connection2 = (HttpURLConnection) albumArtUri.openConnection();
                                        // The Authorization header goes only to URLs on the
                                        // device's own host, not to other hosts the response
                                        // names.
                                        if (isDeviceHost(albumArtUri)) {
                                            connection2.setRequestProperty("Authorization", AppState.authHeader);
                                        }
                                        connection2.setDoInput(true);
                                        connection2.connect();

                                        InputStream input = connection2.getInputStream();
                                        try {
                                            // decodeStream gives null for data it cannot decode,
                                            // in which case albumImage keeps its previous value.
                                            Bitmap albumArt = BitmapFactory.decodeStream(input);

                                            if (albumArt != null) {
                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                albumArt.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                byte[] bytes = stream.toByteArray();
                                                AppState.albumImage = Base64.encodeToString(bytes, Base64.DEFAULT);
                                            }
                                        } finally {
                                            input.close();
                                            connection2.disconnect();
                                        }
                                    }
                                    break;
                                case "text":
                                    if (text != null) {
                                        AppState.infoText = text;
                                    }
                                    break;
                                case "artist":
                                    // Text containing any character the GBK charset cannot encode
                                    // is dropped and the previous artist stays; the same rule
                                    // applies to song, composer and lyricist.
                                    if (text != null && Charset.forName("GBK").newEncoder().canEncode(text)) {
                                        AppState.artist = text.trim();
                                    }
                                    break;
                                case "song":
                                    if (text != null && Charset.forName("GBK").newEncoder().canEncode(text)) {
                                        AppState.song = text.trim();
                                    }
                                    break;
                                case "composer":
                                    if (text != null && Charset.forName("GBK").newEncoder().canEncode(text)) {
                                        AppState.composer = text.trim();
                                    }
                                    break;
                                case "lyricist":
                                    if (text != null && Charset.forName("GBK").newEncoder().canEncode(text)) {
                                        AppState.lyricist = text.trim();
                                    }
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    eventType = xpp.next();  // loop to parse XML --> must be call
                }

                // Reached only when the whole document parses without an exception; a response
                // lacking <stream_format> stores an empty string.
                AppState.streamFormat = streamFormat.trim();

            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Runs on every path, including exceptions, so polling can start another fetch.
                AppState.requestIdle = true;
            }
        }
    }

    /**
     * Cancels any previous polling loop, then runs a task 200 ms later and every 1000 ms after
     * that. The Handler binds to the calling thread's Looper, so this must be called on a thread
     * that has one, as the main thread does.
     */
    private void startPolling() {
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // All three must hold: for example, with a device IP set and polling enabled,
                    // a tick during a running fetch sees requestIdle false and starts nothing.
                    if (AppState.deviceIp != null && AppState.requestIdle && AppState.pollingEnabled) {
                        AppState.requestIdle = false;
                        new PlayInfoFetcher().start();
                    }

                    // Rescheduled on every tick whether or not a fetch started, so the loop runs
                    // until its callbacks are removed.
                    handler.postDelayed(this, 1000L);
                }
            }, 200L);

        } catch (Exception e) {
        }
    }

    /**
     * Shows a playback notification, then sends a GET with the Authorization header to url on a
     * new thread; polling stays idle until that request finishes.
     */
    public void startPlayback (final String name, final String url) {

        try {

            // Cleared first so polling ticks start no fetch while the playback request is in
            // flight.
            AppState.requestIdle = false;

            AppState.playingName = name;
            AppState.playingDetail = "";
            AppState.playingExtra = "";
            AppState.albumImage = null;

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            PendingIntent intent = PendingIntent.getActivity(this, 1, new Intent (this, LaunchActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            Intent stop_intent = new Intent(this, MainActivity.class);
            stop_intent.putExtra("option","exit");
            // Shares request code 1 with the content intent but targets a different activity, so
            // the two PendingIntents do not replace each other.
            PendingIntent stop_pintent = PendingIntent.getActivity(this, 1, stop_intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, String.valueOf(1));
            nBuilder.setContentTitle(name);
            nBuilder.setColor(getResources().getColor(R.color.black));
            nBuilder.setSmallIcon(R.drawable.ic_icon);
            nBuilder.setContentIntent(intent);
            nBuilder.addAction(R.drawable.ic_radio,getResources().getString(R.string.app_name), intent);
            nBuilder.addAction(R.drawable.ic_exit_to_app,getResources().getString(R.string.quit),stop_pintent);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            if (mediaSession != null) {
                mediaSession.release();
            }
            mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name),
                    new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Indices follow addAction order: 0 opens the app, 1 is the quit action.
            mediaStyle.setShowActionsInCompactView(0, 1);
            nBuilder.setStyle(mediaStyle);
            nBuilder.setShowWhen(false);

            Notification wNotification = nBuilder.build();
            if (manager != null) {
                // Id 1 and channel "1" match what onCreate set up, so this replaces the
                // notification shown there.
                manager.notify(1, wNotification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, nBuilder.build());
            }

        } catch (Exception e){
        }

        // Reads the whole response body; whether the request succeeds or fails, the finally block
        // resets the shared flags and hands control back to polling.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;

                try {
                    URL uri = new URL(url);
                    conn = (HttpURLConnection) uri.openConnection();
                    conn.setRequestProperty("Authorization", AppState.authHeader);
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();
                    is.close();

                    String xml = sb.toString();
                    xml = xml.replaceAll("\n", "");
                } catch (Exception e) {
                    // ignore any exception
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }

                    AppState.requestIdle = true;
                    AppState.playRequested = "Y";
                    AppState.optionFlag = "N";
                    AppState.optionValue = "";

                    // Sending to messageHandler makes ServiceHandler call startPolling on that
                    // handler's thread, which has the Looper that the polling Handler needs.
                    Message msg = new Message();
                    messageHandler.sendMessage(msg);
                }
            }
        };

        new Thread(task).start();
    }


    public UartCDService() {
    }

    private static class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Shows a plain notification that opens LaunchActivity, creates notification channel "1" on
     * Android O and later, and enters the foreground on Android N and later; any exception here is
     * swallowed and the service keeps running.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Context context = getApplicationContext();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, LaunchActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    notificationId,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId),
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                startForeground(notificationId, notification);
            }
        } catch (Exception e){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Fetched again rather than relying on the field, which stays null if onCreate failed
        // before setting it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Reads the optional "name" and "url" extras; a null intent counts as a start without a URL. A
     * fresh binder is made on every start command.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        binder = new LocalBinder();

        try {
            final String name = intent != null ? intent.getStringExtra("name") : null;
            final String url = intent != null ? intent.getStringExtra("url") : null;
            final Handler handler = new Handler();
            // wait until no request is in flight, then either start playback or polling
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.requestIdle) {
                        if (url != null) {
                            startPlayback(name, url);
                        } else {
                            AppState.pollingEnabled = true;
                            startPolling();
                        }
                    } else {
                        // Checks again every 500 ms until no request holds the flag.
                        handler.postDelayed(this, 500);
                    }
                }
            }, 100L);

        } catch (Exception e){
        }

        // Returns the default start mode of the base Service class.
        return super.onStartCommand(intent, flags, startId);
    }
}

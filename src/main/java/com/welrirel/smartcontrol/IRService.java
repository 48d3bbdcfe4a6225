/*
 * Keeps AppState in step with the device's now-playing data. A "get" start command calls
 * startPolling, whose Handler ticks every second and, when its gate allows, starts a
 * PlayInfoFetcher thread. The fetcher downloads the playinfo XML, escapes it so the pull parser
 * accepts it, maps each tag to a key and writes the values into AppState static fields, with the
 * logo and album images stored as Base64 PNG. The tick and the fetcher share pollingActive, so
 * only one fetch runs at a time. onDestroy removes the tick and cancels the notification.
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
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Started service that, for option "get", polls the device's playinfo every second and copies the
 * parsed fields into AppState. Any other option marks AppState.requestDone and stops the service. The
 * notification is posted from onCreate.
 */
public class IRService extends Service {

    /**
     * Drives the poll tick. It is created in startPolling on the thread that calls it, which is
     * the main thread for service callbacks, and onDestroy clears its callbacks, which ends the
     * loop.
     */
    private Handler handler;
    /**
     * One value serves as the notification id, the PendingIntent request code and, as the string
     * "1", the channel id, so the built notification, the channel and startForeground all refer to
     * the same notification.
     */
    int notificationId = 1;
    /**
     * Created only in onStartCommand, so onBind before any start command returns null.
     */
    private LocalBinder binder;

    /**
     * True while no PlayInfoFetcher is running. The fetcher clears it on entry and its finally
     * sets it back, and the tick starts a fetch only when it is true. It stays false until
     * startPolling first sets it.
     */
    private boolean pollingActive;

    private NotificationManager notificationManager;

    /**
     * Runs one playinfo request and parse on its own thread, so the network and image downloads
     * stay off the Handler's thread; the tick in startPolling creates a new instance each time.
     */
    private class PlayInfoFetcher extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            try
            {
                // Clearing this before any network work makes the next ticks skip. For example, a
                // fetch that takes 2.5 s makes the ticks at about 1 s and 2 s do nothing, and the
                // first tick after the finally runs starts the next fetch.
                pollingActive = false;
                String aurl = "";
                // From AppState.versionNumber 20191224 on, the request goes to port 3388 and
                // AppState.requestDone is left alone. Older versions clear ready for the whole fetch so
                // the ready-gated senders wait; finally sets it back.
                if (AppState.versionNumber >= 20191224) aurl = "http://" + AppState.deviceIp + ":3388/playinfo";
                else
                {
                    AppState.requestDone = false;
                    aurl = "http://" + AppState.deviceIp + "/playinfo";
                }
                HttpURLConnection yc;
                URL url = new URL(aurl);
                yc = (HttpURLConnection) url.openConnection();
                StringBuilder xmlContent = new StringBuilder();
                try
                {
                    // a request that never ends would hold back every later poll, as only one runs at a time
                    yc.setConnectTimeout(30000);
                    yc.setReadTimeout(30000);
                    yc.setRequestProperty("Authorization", AppState.authHeader);
                    yc.connect();
                    InputStream inputStream = yc.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    try
                    {
                        String line = "";
                        // readLine strips line ends, so lines are joined with nothing between
                        // them: "<vol>" on one line and "20</vol>" on the next become
                        // "<vol>20</vol>".
                        while ((line = in.readLine()) != null)
                        {
                            xmlContent.append(line);
                        }
                    }
                    finally
                    {
                        // Closes the reader before the stream it wraps. The outer finally
                        // disconnects even if reading throws, and the exception then skips the
                        // parse and lands in the outer catch.
                        in.close();
                        inputStream.close();
                    }
                }
                finally
                {
                    yc.disconnect();
                }
                // Bare & and ' become numeric references, which the parser accepts and turns back
                // into the original characters, e.g. "Rock & Roll" is sent to the parser as "Rock
                // &#38; Roll".
                String xmlChecked = xmlContent.toString().replaceAll("&", "&#38;").replaceAll("'", "&#39;").replaceAll("\n", "");
                // escape markup characters inside <title> text so the parser accepts it
                if (xmlChecked.indexOf("<title>") > 0)
                {
                    StringBuilder xmlSb = new StringBuilder();
                    // Splitting on "<title>" removes that marker from every part, and each part is
                    // rebuilt below. A part with no "</title>" after index 0, such as text before
                    // the first title, is appended unchanged.
                    String[] xmlPrts = xmlChecked.split("<title>");
                    for (String xmlPrt : xmlPrts)
                    {
                        int eIdx = xmlPrt.indexOf("</title>");
                        String sPart = xmlPrt;
                        if (eIdx > 0)
                        {
                            String tPart = xmlPrt.substring(0, eIdx);
                            // Example: the part "Mix <Live></title>..." gives tPart "Mix <Live>"
                            // and becomes "<title>Mix &#60;Live&#62;</title>...".
                            sPart = "<title>" + xmlPrt.replace(tPart, tPart.replace("<", "&#60;").replace(">", "&#62;"));
                        }
                        xmlSb.append(sPart);
                    }
                    xmlContent = new StringBuilder(xmlSb.toString());
                }
                else xmlContent = new StringBuilder(xmlChecked);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName returns the local tag name, which the switch below
                // compares.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlContent.toString()));
                int eventType = xpp.getEventType();
                // currentTag changes only on START_TAG, so non-whitespace text that follows a
                // closing tag is handled as text of the last opened tag.
                String currentTag = null;
                // Both values are kept until the loop ends, so displayName can prefer station_info
                // over stream_format whatever their order in the document.
                String streamInfo = "";
                String displayFormat = "";
                // The first switch turns the tag name into a key and the second acts on it. A tag
                // with no case gets -1, which matches no case of the second switch and is ignored.
                // Adding a field means adding a case to both switches.
                int key;
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            break;
                        case XmlPullParser.TEXT:
                            // Whitespace-only text is skipped, so a tag holding only spaces leaves
                            // its AppState field at its previous value.
                            if (currentTag != null && !xpp.isWhitespace())
                            {
                                switch (currentTag)
                                {
                                    case "vol":
                                        key = 0;
                                        break;
                                    case "mute":
                                        key = 1;
                                        break;
                                    case "status":
                                        key = 2;
                                        break;
                                    case "title":
                                        key = 3;
                                        break;
                                    case "stream_format":
                                        key = 4;
                                        break;
                                    case "station_info":
                                        key = 5;
                                        break;
                                    case "text":
                                        key = 6;
                                        break;
                                    case "Signal":
                                        key = 7;
                                        break;
                                    case "logo_img":
                                        key = 8;
                                        break;
                                    case "album_img":
                                        key = 9;
                                        break;
                                    case "artist":
                                        key = 10;
                                        break;
                                    case "song":
                                        key = 11;
                                        break;
                                    case "file_time":
                                        key = 12;
                                        break;
                                    case "playtime_left":
                                        key = 13;
                                        break;
                                    case "isAudioCD":
                                        key = 14;
                                        break;
                                    case "sid":
                                        key = 15;
                                        break;
                                    case "StnUnavailable":
                                        key = 16;
                                        break;
                                    case "lyricist":
                                        key = 17;
                                        break;
                                    case "composer":
                                        key = 18;
                                        break;
                                    case "SF_Exist":
                                        key = 19;
                                        break;
                                    case "station_id":
                                        key = 20;
                                        break;
                                    case "station_name":
                                        key = 21;
                                        break;
                                    case "rec_sts":
                                        key = 22;
                                        break;
                                    default:
                                        key = -1;
                                        break;
                                }
                                switch(key) {
                                    case 0:
                                        String vol = xpp.getText();
                                        // A value that is not an integer throws
                                        // NumberFormatException, which ends the parse in the outer
                                        // catch. Fields written earlier in this document keep
                                        // their new values, while the rest, and displayName, stay
                                        // as they were.
                                        if (vol != null) AppState.volume = Integer.parseInt(vol);
                                        break;
                                    case 1:
                                        String mute = xpp.getText();
                                        if (mute != null) AppState.muteLevel = Integer.parseInt(mute);
                                        break;
                                    case 2:
                                        String status = xpp.getText();
                                        if (status != null) AppState.nowPlaying = status;
                                        break;
                                    case 3:
                                        String title = xpp.getText();
                                        // The title is not stored while sid is "7" or "14". The
                                        // sid read here is the one already in AppState, so if
                                        // <sid> comes after <title> in the document, the sid from
                                        // the previous poll decides.
                                        if (title != null && !AppState.sid.equals("7") && !AppState.sid.equals("14"))
                                            AppState.title = title.trim();
                                        break;
                                    case 4:
                                        // Stored raw and trimmed only after the loop, when
                                        // displayName is chosen.
                                        displayFormat = xpp.getText();
                                        break;
                                    case 5:
                                        streamInfo = xpp.getText();
                                        break;
                                    case 6:
                                        String infoText = xpp.getText();
                                        if (infoText != null) AppState.infoText = infoText;
                                        break;
                                    case 7:
                                        String signal = xpp.getText();
                                        if (signal != null) AppState.signal = signal;
                                        break;
                                    case 8:
                                        String logoUrl = xpp.getText();
                                        // Unlike the album image, the logo is downloaded again on
                                        // every poll while skipLogo is false.
                                        if (logoUrl != null && !AppState.skipLogo)
                                        {
                                            // Text that is not a valid URL throws
                                            // MalformedURLException and, like a failed download,
                                            // aborts the rest of the parse through the outer
                                            // catch.
                                            URL logoLocation = new URL(logoUrl);
                                            HttpURLConnection connection = (HttpURLConnection) logoLocation.openConnection();
                                            // The device's Authorization header is sent only when
                                            // the image URL points at the device host, so requests
                                            // to other hosts carry no Authorization header.
                                            if (isDeviceUrl(logoLocation)) connection.setRequestProperty("Authorization", AppState.authHeader);
                                            connection.setDoInput(true);
                                            try
                                            {
                                                connection.connect();
                                                InputStream stream = connection.getInputStream();
                                                Bitmap bmp;
                                                try
                                                {
                                                    bmp = BitmapFactory.decodeStream(stream);
                                                }
                                                finally
                                                {
                                                    stream.close();
                                                }
                                                // decodeStream returns null for data it cannot
                                                // decode, and then logoBase64 keeps its previous
                                                // value.
                                                if (bmp != null)
                                                {
                                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                    // Re-encoding as PNG gives one format whatever the
                                                    // source image was, and the bytes are stored in
                                                    // AppState as Base64 text.
                                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                                    byte[] b = baos.toByteArray();
                                                    AppState.logoBase64 = Base64.encodeToString(b, Base64.DEFAULT);
                                                }
                                            }
                                            finally
                                            {
                                                connection.disconnect();
                                            }
                                        }
                                        break;
                                    case 9:
                                        String albumUrl = xpp.getText();
                                        if (albumUrl != null && !AppState.albumLoaded)
                                        {
                                            // The flag is set before the download, so a failed or
                                            // undecodable album image is not tried again while
                                            // albumLoaded stays true.
                                            AppState.albumLoaded = true;
                                            URL albumLocation = new URL(albumUrl);
                                            HttpURLConnection connection = (HttpURLConnection) albumLocation.openConnection();
                                            if (isDeviceUrl(albumLocation)) connection.setRequestProperty("Authorization", AppState.authHeader);
                                            connection.setDoInput(true);
                                            try
                                            {
                                                connection.connect();
                                                InputStream stream = connection.getInputStream();
                                                Bitmap bmp;
                                                try
                                                {
                                                    bmp = BitmapFactory.decodeStream(stream);
                                                }
                                                finally
                                                {
                                                    stream.close();
                                                }
                                                if (bmp != null)
                                                {
                                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                                    byte[] b = baos.toByteArray();
                                                    AppState.albumBase64 = Base64.encodeToString(b, Base64.DEFAULT);
                                                }
                                            }
                                            finally
                                            {
                                                connection.disconnect();
                                            }
                                        }
                                        break;
                                    case 10:
                                        String artist = xpp.getText();
                                        // Text that GBK cannot encode, for example an emoji, is
                                        // dropped and the previous artist stays. The same rule
                                        // applies to song, lyricist and composer; artist and song
                                        // are trimmed, while lyricist and composer are stored as
                                        // read.
                                        if (artist != null && Charset.forName("GBK").newEncoder().canEncode(artist))
                                        {
                                            AppState.artist = artist;
                                            AppState.artist = artist.trim();
                                        }
                                        break;
                                    case 11:
                                        String song = xpp.getText();
                                        if (song != null && Charset.forName("GBK").newEncoder().canEncode(song))
                                        {
                                            AppState.song = song;
                                            AppState.song = song.trim();
                                        }
                                        break;
                                    case 12:
                                        String fileTime = xpp.getText();
                                        if (fileTime != null) AppState.fileTime = fileTime;
                                        break;
                                    case 13:
                                        String ptLeft = xpp.getText();
                                        if (ptLeft != null) AppState.playtimeLeft = ptLeft;
                                        break;
                                    case 14:
                                        String isAudioCd = xpp.getText();
                                        // Only the exact text "1" counts as true; "0", "true" or
                                        // "yes" all give false.
                                        if (isAudioCd != null) AppState.isAudioCd = isAudioCd.equals("1");
                                        break;
                                    case 15:
                                        String stSid = xpp.getText();
                                        if (stSid != null)
                                        {
                                            AppState.sid = stSid;
                                        }
                                        break;
                                    case 16:
                                        String stnUnav = xpp.getText();
                                        // As with vol, a non-numeric value ends the parse through
                                        // the outer catch.
                                        if (stnUnav != null) AppState.stnUnavailable = Integer.parseInt(stnUnav);
                                        break;
                                    case 17:
                                        String lyricist = xpp.getText();
                                        if (lyricist != null && Charset.forName("GBK").newEncoder().canEncode(lyricist))
                                        {
                                            AppState.lyricist = lyricist;
                                        }
                                        break;
                                    case 18:
                                        String composer = xpp.getText();
                                        if (composer != null && Charset.forName("GBK").newEncoder().canEncode(composer))
                                        {
                                            AppState.composer = composer;
                                        }
                                        break;
                                    case 19:
                                        String isSFn = xpp.getText();
                                        if (isSFn != null) AppState.sfExists = isSFn.equals("1");
                                        break;
                                    case 20:
                                        String stId = xpp.getText();
                                        if (stId != null) AppState.stationId = stId;
                                        break;
                                    case 21:
                                        String stName = xpp.getText();
                                        if (stName != null) AppState.stationName = stName;
                                        break;
                                    case 22:
                                        String recSts = xpp.getText();
                                        if (recSts != null) AppState.recStatus = Integer.parseInt(recSts);
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
                // station_info wins when it had any non-whitespace text; otherwise the stream
                // format is used, and if neither tag had text, displayName becomes "". Example:
                // station_info " Late Jazz " gives "Late Jazz" even if stream_format was "MP3".
                // This line is not reached when the parse throws, so displayName then keeps its
                // last value.
                if (!streamInfo.equals("")) AppState.displayName = streamInfo.trim();
                else AppState.displayName = displayFormat.trim();
            }
            catch (Exception e)
            {
                //nothing to do
            }
            finally
            {
                // Runs after success or any exception, so the tick can start the next fetch and,
                // for older versions, the ready-gated senders are released even when the request
                // failed.
                pollingActive = true;
                if (AppState.versionNumber < 20191224) AppState.requestDone = true;
            }
        }
    }

    /**
     * Decides whether a URL points at the device. AppState.deviceIp is compared, ignoring case,
     * with the URL's host and with its host:port authority, so a deviceIp stored as a bare host or
     * as host:port both match. A null deviceIp or a URL without a host gives false.
     */
    private static boolean isDeviceUrl(URL url)
    {
        String host = AppState.deviceIp;
        if (host == null || url.getHost() == null) return false;
        return host.equalsIgnoreCase(url.getHost()) || host.equalsIgnoreCase(url.getAuthority());
    }

    private void startPolling()
    {
        try
        {
            // Set before the first tick so that, when no fetch is running, polling can begin at
            // once. pollingEnabled is also turned on, which older versions require on every tick.
            pollingActive = true;
            AppState.pollingEnabled = true;
            // Removing the old loop first keeps repeated "get" commands from running several
            // one-second loops side by side.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Newer versions poll whenever an IP is set and no fetch is running. Older
                    // ones also need requestDone and pollingEnabled, so polling pauses while
                    // either is false without stopping the loop.
                    if ((AppState.deviceIp != null) && pollingActive && ((AppState.requestDone && AppState.pollingEnabled) || (AppState.versionNumber >= 20191224)))
                    {
                        new PlayInfoFetcher().start();
                    }
                    // Re-posted unconditionally, so the loop keeps ticking every second until
                    // onDestroy removes it.
                    handler.postDelayed(this, 1000);
                }
            }, 500);
        }
        catch (Exception e)
        {
            //nothing to do
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Empty Binder subclass: a bound client gets only an IBinder, with no calls into the service.
     */
    private static class LocalBinder extends Binder
    {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, LaunchActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setColor(getResources().getColor(R.color.black));
            notificationBuilder.setSmallIcon(R.drawable.ic_icon);
            notificationBuilder.setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();
            // The notification is posted here and again by startForeground on N and later, both
            // under notificationId, so it shows once rather than twice.
            if (notificationManager != null) notificationManager.notify(notificationId, notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_DEFAULT with lights, vibration and sound turned off keeps the
                // notification silent.
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(notificationChannel);
            }
            // Foreground status is requested only from API 24 on; on older releases the service
            // keeps just the plain notification. Any exception in this block is swallowed, and the
            // service then runs without foreground status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) startForeground(notificationId, notification);
        }
        catch (Exception e)
        {
            //nothing to do
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the notification and removing all callbacks ends the poll loop. A
        // PlayInfoFetcher that is already running still finishes and writes AppState.
        if (notificationManager != null) notificationManager.cancel(notificationId);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        binder = new LocalBinder();
        try {
            // A null intent, as on a sticky restart, throws inside the try and is swallowed, so
            // neither polling nor the stop branch runs.
            String option = intent.getStringExtra("option");
            if (option == null) option = "";
            // Any option other than "get", including a missing one read as "", takes the else
            // branch.
            if (option.equals("get")) startPolling();
            else
            {
                // Marking ready releases the senders waiting on requestDone. stopSelf leads to
                // onDestroy, which also ends a poll loop started by an earlier "get".
                AppState.requestDone = true;
                stopSelf();
            }
        } catch (Exception e) {
            //nothing to do
        }
        // The default return value lets the system restart the service after it is killed, and the
        // restart comes with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }
}

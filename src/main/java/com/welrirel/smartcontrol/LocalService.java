/*
 * Plays a local audio file on a networked device by serving the file over HTTP on port 8888 and
 * asking the device to fetch it, with a foreground media notification alongside. onStartCommand
 * waits for AppState.requestDone, then startPlayback opens the server socket and starts
 * LocalPlayThread, whose finish starts a poll of the device's playinfo about once a second. Each
 * poll copies volume, mute and play state into AppState and counts elapsed seconds. When the
 * device reports state 7 or 14, or the count reaches the song length, playNext picks the next
 * playlist entry, MediaInfoThread reads its details from MediaStore, and startPlayback runs again.
 * Song details live in static fields shared with the worker threads, and AppState.requestDone
 * works as a busy flag that device requests wait on and the workers set back to true when they
 * finish.
 */
package com.welrirel.smartcontrol;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalService extends Service {
    /**
     * Details of the song being served: file path, MIME type and size as decimal text. They are
     * set from the start intent or from MediaStore by MediaInfoThread, and read by the streaming
     * threads.
     */
    private static String filePath;
    private static String mimeType;
    private static String fileSize;
    /**
     * Start option from the intent. Only "play" leads to playback, "stop" or a missing option
     * tears down, and "BPM" only changes which activity the quit action opens.
     */
    private static String option;

    /**
     * fileSize parsed to an int and sent as Content-Length.
     */
    private static int sizeBytes;
    /**
     * Holds milliseconds from the intent or MediaStore until startPlayback divides it down to
     * seconds; after that, polls compare playedSec against it.
     */
    private static int durationSec;
    /**
     * Reset by startPlayback and raised by one for each poll that reports state 6. With polls
     * about a second apart, this approximates elapsed seconds.
     */
    private static int playedSec;

    private static NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private static Notification notification;

    /**
     * The service is created on the main thread, so these handlers are bound to its looper. Worker
     * threads send them empty messages to run startPolling, playNext and startPlayback back on
     * that thread.
     */
    private Handler startHandler = new PollHandler(this);
    private Handler nextHandler = new NextHandler(this);
    private Handler playHandler = new PlaybackHandler(this);

    private LocalBinder binder;

    /**
     * Kept static so stopPlayback can close whatever the file server opened. Closing serverSocket
     * also ends a pending accept with an exception.
     */
    private static Thread worker;
    private static Socket clientSocket;
    private static ServerSocket serverSocket;

    /**
     * Used for the notification and as the request code of both pending intents. stopPlayback and
     * startPlayback use the literal 1 for the same notification, so the two must match.
     */
    int notificationId = 1;

    /**
     * Cleared by PlayInfoThread while its request is out and set again in its finally block, so
     * the poll loop never starts a second request meanwhile.
     */
    private boolean running;
    /** Set once the service is told to stop or is destroyed, so a poll still on its way then starts no next song. */
    private boolean ended;

    /**
     * Handler running the repeating poll. It is replaced on each startPolling call and emptied by
     * stopPlayback.
     */
    private Handler pollHandler;

    /**
     * Session whose token the notification's MediaStyle uses. It is released and replaced on each
     * start that is not "stop", and released in onDestroy.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Carries no methods, so a bound client gets nothing from it beyond the connection.
     */
    private static class LocalBinder extends Binder {}

    /**
     * Runs startPolling on the main thread when LocalPlayThread finishes. The weak reference lets
     * a destroyed service be collected even while a message is still queued.
     */
    private static class PollHandler extends Handler {

        private final WeakReference<LocalService> serviceRef;

        PollHandler(LocalService service) {
            serviceRef = new WeakReference<>(service);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LocalService service = serviceRef.get();
            if (service != null) {
                service.startPolling();
            }
        }
    }

    /**
     * Starts a poll that first runs 500 ms after the call and then about every second until its
     * callbacks are removed. Any earlier poll handler is emptied first, so repeated calls keep a
     * single loop running.
     */
    private void startPolling() {
        try {
            running = true;
            AppState.pollEnabled = true;
            if(pollHandler != null)
                pollHandler.removeCallbacksAndMessages(null);

            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A poll is skipped while deviceIp is unset or a PlayInfoThread is still
                    // running. Older firmware also needs the request flag free and polling
                    // enabled; versions from 20191224 on are polled regardless, on their own port.
                    if(AppState.deviceIp != null && running) {
                        if((AppState.requestDone && AppState.pollEnabled) || AppState.versionNumber >= 20191224){
                            PlayInfoThread playInfoThread = new PlayInfoThread();
                            playInfoThread.start();
                        }
                    }
                    // Re-posts itself whether or not a request was started, so the loop only ends
                    // through removeCallbacksAndMessages.
                    pollHandler.postDelayed(this, 1000);
                }
            }, 500);
        } catch (Exception ignored) {}
    }

    /**
     * Calls playNext on the main thread when a poll sees the song end, unless the service has
     * already been stopped.
     */
    private static class NextHandler extends Handler {

        private final WeakReference<LocalService> serviceRef;

        NextHandler(LocalService service) {
            serviceRef = new WeakReference<>(service);
        }


        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LocalService service = serviceRef.get();
            if (service != null && !service.ended) {
                service.playNext();
            }
        }
    }

    /**
     * Calls startPlayback on the main thread once MediaInfoThread has loaded the song's details.
     */
    private static class PlaybackHandler extends Handler {

        private final WeakReference<LocalService> serviceRef;

        PlaybackHandler(LocalService service) {
            serviceRef = new WeakReference<>(service);
        }


        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LocalService service = serviceRef.get();
            if (service != null) {
                service.startPlayback();
            }
        }
    }

    /**
     * Tears down the playback and the service. It sends /stop to the device on a separate thread,
     * because network calls may not run on the main thread, then closes the sockets, ends polling
     * and removes the notification. The finally block clears the socket fields and calls stopSelf
     * even if a step throws.
     */
    public void stopPlayback() {
        try {
            Runnable stopRequester = () -> {
                try{
                    URL url = new URL("http://" + AppState.deviceIp + "/stop");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                    urlConnection.connect();

                    // The reply is read to the end but not used.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                } catch (Exception ignored){}
            };

            Thread thread = new Thread(stopRequester);
            thread.start();

            if(worker != null)
                worker.interrupt();

            // Closing the sockets makes a blocked accept or write in the file server threads fail,
            // and their catch blocks absorb the error.
            if(clientSocket != null)
                clientSocket.close();

            if(serverSocket != null)
                serverSocket.close();

            // Stops further polls. A request already in flight still completes, but the ended flag
            // keeps it from starting a next song once the service is stopped or destroyed.
            if(pollHandler != null)
                pollHandler.removeCallbacksAndMessages(null);

            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null){
                notificationManager.cancel(1);
            }
        } catch (Exception ignored) {
        } finally {
            worker = null;
            clientSocket = null;
            serverSocket = null;

            LocalService.this.stopSelf();
        }
    }

    /**
     * Starts the current song. It converts durationSec from milliseconds to seconds, shows the
     * length as hh:mm:ss, updates the notification and enters the foreground, then opens the file
     * server; if AppState.multiRoomIps is not empty, it hands the same file to MultiRoomService.
     * If fileSize does not parse, the method ends in the catch before the server starts.
     */
    public void startPlayback() {
        try {
            AppState.stopped = false;
            playedSec = 0;
            // Example: 3725000 ms becomes 3725 s, which is 62 minutes and 5 seconds.
            durationSec = durationSec / 1000;
            int duration_minutes = durationSec / 60;
            int duration_seconds = durationSec % 60;

            String minuteText = "00";
            String secondText = "00";
            String hourText = "00";

            // Hours are split off only above 60 minutes. For 62 minutes, this gives hour 1 and
            // minute 2, so with the 5 seconds the text is "01:02:05".
            if(duration_minutes > 60) {
                int hour = duration_minutes / 60;
                duration_minutes %= 60;

                if (hour < 10)
                    hourText = "0" + hour;
                else
                    hourText = String.valueOf(hour);
            }

            if(duration_minutes < 10)
                minuteText = "0" + duration_minutes;
            else
                minuteText = String.valueOf(duration_minutes);

            if(duration_seconds < 10)
                secondText = "0" + duration_seconds;
            else
                secondText = String.valueOf(duration_seconds);

            // A zero or negative length shows as all zeros.
            if(durationSec > 0)
                AppState.durationText = hourText + ":" + minuteText + ":" + secondText;
            else
                AppState.durationText = "00:00:00";

            notificationBuilder.setContentTitle(AppState.songName);

            notification = notificationBuilder.build();
            if (notificationManager != null)
                notificationManager.notify(1, notification);

            // Parsed again here because playNext reaches this method with fileSize freshly read
            // from MediaStore.
            sizeBytes = Integer.parseInt(fileSize);

            // From Android 8 on, the service runs in the foreground so the system keeps it going.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, notificationBuilder.build());
            }

            AppState.playState = "Y";

            // Serves the local file to the device over HTTP on port 8888, listening before the
            // device is told to fetch it.
            Runnable fileServer = () -> {
                try{
                    // Address reuse lets port 8888 be bound again right after the previous song's
                    // socket closed. If binding fails, the error is swallowed and the accept below
                    // fails in turn, so no file is served.
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(8888));
                } catch (Exception ignored) {
                }
                LocalPlayThread localPlayThread = new LocalPlayThread();
                localPlayThread.start();
                try{
                    // Only one connection is accepted and streamed per song.
                    Socket clientSock = serverSocket.accept();

                    FileStreamThread fileStreamThread = new FileStreamThread(clientSock);
                    fileStreamThread.start();
                } catch (Exception ignored) {
                }
            };

            Thread thread = new Thread(fileServer);
            thread.start();

            // Grouped rooms receive the same file details under the same extra keys, including the
            // "mine_type" spelling.
            if(AppState.multiRoomIps.size() > 0){
                Intent intent = new Intent();
                intent.setClass(this, MultiRoomService.class);
                intent.putExtra("option", "play");
                intent.putExtra("path", filePath);
                intent.putExtra("file_name", AppState.songName);
                intent.putExtra("mine_type", mimeType);
                intent.putExtra("size", fileSize);

                startService(intent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Moves on after a song ends. It stops this playback, tells MultiRoomService to stop and
     * clears the shown track details. Then it either stops for good or makes AppState.pendingIndex
     * current and starts MediaInfoThread, which leads on to startPlayback. Finally it picks the
     * following index by play mode and stores it in AppState.pendingIndex together with
     * nextSongName.
     */
    public void playNext(){
        try{
            stopPlayback();

            if(AppState.multiRoomIps.size() > 0){
                Intent intent = new Intent();
                intent.setClass(this, MultiRoomService.class);
                intent.putExtra("option", "stop");

                startService(intent);
            }

            AppState.trackTitle = "";
            AppState.trackSubtitle = "";
            AppState.album = "";
            AppState.artist ="";

            AppState.durationText = "--:--:--";
            AppState.elapsedText = "--:--:--";
            AppState.albumArt = null;

            // Mode 0 stops once the pending index has wrapped to 0. Mode 1 always advances and so
            // loops the list, mode 2 replays the current song, and mode 3 advances to a randomly
            // chosen pending index.
            switch (AppState.playMode) {
                case 0:
                case 1:
                    // In mode 0, a pending index of 0 means the end of the list was passed, since
                    // the sequential pick below yields 0 after the last entry. Example with 5
                    // entries: when index 4 becomes current, pendingIndex is set to 0, so the next
                    // song end stops playback with status 7.
                    if(AppState.playMode == 0 && AppState.pendingIndex == 0){
                        AppState.stopped = true;
                        AppState.playState = "N";
                        AppState.statusCode = "7";

                        stopPlayback();
                    } else {
                        AppState.currentIndex = AppState.pendingIndex;

                        JSONObject jsonObj = AppState.playlist.getJSONObject(AppState.currentIndex);
                        AppState.songId = jsonObj.getString("id");
                        AppState.songName = jsonObj.getString("song");

                        MediaInfoThread mediaInfoThread = new MediaInfoThread();
                        mediaInfoThread.start();
                    }
                    break;

                case 2:
                    // the same song again, its length read anew in ms as startPlayback expects
                    new MediaInfoThread().start();
                    break;

                case 3:
                    if(AppState.playMode == 0 && AppState.pendingIndex == 0){
                        AppState.stopped = true;
                        AppState.playState = "N";
                        AppState.statusCode = "7";

                        stopPlayback();
                    } else {
                        AppState.currentIndex = AppState.pendingIndex;

                        JSONObject jsonObj = AppState.playlist.getJSONObject(AppState.currentIndex);
                        AppState.songId = jsonObj.getString("id");
                        AppState.songName = jsonObj.getString("song");

                        MediaInfoThread mediaInfoThread = new MediaInfoThread();
                        mediaInfoThread.start();
                    }
                    break;
            }

            // The next pending index is computed from the now-current index in every mode,
            // including 2 and the stop case.
            int pendingIndex = 0;
            int totalTracks = AppState.playlist.length();

            switch (AppState.playMode) {
                default:
                    // Sequential modes step by one and leave 0 after the last entry, which wraps
                    // mode 1 and signals the end to mode 0.
                    if(AppState.currentIndex < totalTracks - 1)
                        pendingIndex = AppState.currentIndex + 1;
                    break;

                case 3:
                    Random random = new Random();
                    // Tries up to ten draws for an index other than the current one. With a single
                    // entry it stays 0. An empty list makes nextInt throw, and the outer catch
                    // leaves pendingIndex and nextSongName unchanged.
                    for(int i = 0; i < 10; i++) {
                        pendingIndex = random.nextInt(totalTracks);
                        if(pendingIndex != AppState.currentIndex)
                            break;
                    }
                    break;

            }

            JSONObject nextJsonObj = AppState.playlist.getJSONObject(pendingIndex);
            AppState.pendingIndex = pendingIndex;
            AppState.nextSongName = nextJsonObj.getString("song");

        } catch (Exception ignored) {}
    }

    /**
     * Returns the binder made in onStartCommand, or null if the service is bound before any start.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Marks the service ended first, so a queued NextHandler message starts no next song. It then
     * frees the request flag for other code, stops playback and the foreground state, and releases
     * the media session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ended = true;

        AppState.requestDone = true;
        stopPlayback();
        stopForeground(true);

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        LocalService.this.stopSelf();
    }

    /**
     * Handles each start request. With "stop" or no option it tears down at once. Any other option
     * builds the media notification and, on Android 8 and later, enters the foreground right away,
     * while a runnable waits in 100 ms steps for AppState.requestDone and claims it. Playback
     * starts only for "play" with a non-empty size and a path; otherwise the runnable calls
     * stopPlayback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        binder = new LocalBinder();

        try {
            // The extras are strings except "duration", an int in milliseconds that startPlayback
            // later divides by 1000. The MIME type key is spelled "mine_type", and senders must
            // use the same spelling.
            option = intent.getStringExtra("option");
            filePath = intent.getStringExtra("path");
            AppState.songName = intent.getStringExtra("file_name");
            mimeType = intent.getStringExtra("mine_type");
            fileSize = intent.getStringExtra("size");
            durationSec = intent.getIntExtra("duration",0);

            if(option == null) {
                option = "stop";
            }

            if (option.equals("stop")) {
                ended = true;
                stopPlayback();
            } else {

                // Made on the main thread, so the runnable runs there only after onStartCommand
                // returns. By then notificationBuilder, set further down, exists for startPlayback
                // to use.
                final Handler handler =  new Handler();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.requestDone) {
                            // Claiming the flag holds off other device requests until
                            // LocalPlayThread's finally block sets it back.
                            AppState.requestDone = false;

                            if(!fileSize.equals("") && filePath != null) {
                                sizeBytes = Integer.parseInt(fileSize);

                                if (option.equals("play")) {
                                    startPlayback();
                                    return;
                                }
                            }

                            stopPlayback();
                        } else {
                            handler.postDelayed(this, 100);
                        }
                    }
                };

                handler.postDelayed(runnable, 100);

                notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                Intent appIntent = new Intent(this, LaunchActivity.class);
                // Both pending intents share request code notificationId. FLAG_CANCEL_CURRENT
                // replaces an earlier pending intent for the same target with one carrying the new
                // extras.
                PendingIntent appPendingIntent = PendingIntent.getActivity(this, notificationId,
                        appIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Intent stopIntent;
                // The quit action opens LocalListActivity when started with "BPM", otherwise
                // LocalActivity; both get option "exit".
                if(option.equals("BPM"))
                    stopIntent = new Intent(this, LocalListActivity.class);
                else
                    stopIntent = new Intent(this, LocalActivity.class);

                stopIntent.putExtra("option", "exit");

                PendingIntent stopPendingIntent = PendingIntent.getActivity(this, notificationId,
                        stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Uses channel id "1", the text of notificationId.
                notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
                notificationBuilder.setContentTitle(getString(R.string.local_file));

                notificationBuilder.setColor(getResources().getColor(R.color.black));
                notificationBuilder.setSmallIcon(R.drawable.ic_icon);
                notificationBuilder.setContentIntent(appPendingIntent);

                notificationBuilder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name),
                        appPendingIntent);

                notificationBuilder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit),
                        stopPendingIntent);

                androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

                // Any earlier session is released before a new one is made, so repeated starts
                // keep only one session.
                ComponentName mediaComponent = new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON);
                if (mediaSession != null)
                    mediaSession.release();
                mediaSession  = new MediaSessionCompat(LocalService.this,
                        getResources().getString(R.string.app_name), mediaComponent, null);

                mediaStyle.setMediaSession(mediaSession.getSessionToken());
                // The compact view shows both actions: the app launcher at index 0 and quit at
                // index 1.
                mediaStyle.setShowActionsInCompactView(0, 1);
                notificationBuilder.setStyle(mediaStyle);
                notificationBuilder.setShowWhen(false);

                notification = notificationBuilder.build();
                if(notificationManager != null)
                    notificationManager.notify(notificationId, notification);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(notificationId, notificationBuilder.build());
                }
            }
        } catch (Exception ignored) {}

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Streams the whole file at filePath to the accepted socket as one HTTP 200 response with
     * Content-Type and Content-Length headers, in chunks of up to 65536 bytes. It keeps the socket
     * in the static clientSocket so stopPlayback can close it mid-transfer.
     */
    private static class FileStreamThread extends Thread {

        FileStreamThread(Socket socket){
            clientSocket = socket;
        }

        public void run() {
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                DataOutputStream dataOutputStream = new DataOutputStream(clientSocket.getOutputStream());

                dataOutputStream.writeBytes("HTTP/1.1 200 OK\n");
                dataOutputStream.flush();

                dataOutputStream.writeBytes("Content-Type: " + mimeType + "\r\n");
                dataOutputStream.flush();

                dataOutputStream.writeBytes("Content-Length: " + sizeBytes + "\r\n\r\n");
                dataOutputStream.flush();

                int total = sizeBytes;
                int count;
                // Example: a 10000-byte file is read through a 10000-byte buffer, while any file
                // of 65536 bytes or more uses 65536.
                int chunkSize = Math.min(sizeBytes, 65536);

                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                byte[] stream = new byte[chunkSize];
                // Each chunk is flushed at once, so the device receives data as it is read.
                while ((count = bufferedInputStream.read(stream)) != -1) {
                    dataOutputStream.write(stream, 0, count);
                    dataOutputStream.flush();
                }

                bufferedInputStream.close();
                fileInputStream.close();

            } catch (Exception ignored) {}
        }
    }

    /**
     * Tells the device to play the file from this phone's address on port 8888, naming it with the
     * song name URL-encoded and cut to at most 64 bytes. Its finally block frees the request flag
     * and starts polling, whether or not the request worked.
     */
    private class LocalPlayThread extends Thread {

        public void run() {
            try {
                String encodedName = URLEncoder.encode(AppState.songName, "UTF-8");

                byte[] bytes = encodedName.getBytes();

                // Shorten the name until its encoded form fits in 64 bytes.
                if(bytes.length > 64) {
                    // Each pass drops one more character from the end of the original name and
                    // encodes again. For example, a 70-letter ASCII name loses 6 letters.
                    int index = 1;
                    while (bytes.length > 64) {
                        encodedName = URLEncoder.encode(AppState.songName.substring(0, AppState.songName.length() - index), "UTF-8");
                        bytes = encodedName.getBytes();
                        index++;
                    }
                }

                // The file server does not read the request path; it sends the current file to
                // whichever request it accepts.
                URL url = new URL("http://" + AppState.deviceIp + "/LocalPlay?url=http://"+ AppState.localIp + ":8888/local&name=" + encodedName);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder response = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                String resultString = response.toString();
                reader.close();

                if(resultString.contains("INVALID_CMD")) {
                    new StopRequester();
                }

            } catch (Exception ignored) {
            } finally {
                AppState.requestDone = true;
                Message message = new Message();
                startHandler.sendMessage(message);
            }
        }
    }

    /**
     * Looks up AppState.songId in MediaStore and copies the artist, album, duration in ms, path,
     * MIME type and size into AppState and the static fields. Album art is tried from the
     * album-art URI first, then from the media file. Its finally block always posts to
     * playHandler, so startPlayback also runs after a failed lookup, using whatever song details
     * were there before.
     */
    private class MediaInfoThread extends Thread {

        public void run() {
            super.run();

            Cursor mediaCursor = null;
            try{
                String[] proj = {MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media._ID};

                // Selects the row whose _id equals the song id.
                String bucketSelection = MediaStore.Images.ImageColumns._ID + "=?";
                String[] parameterString = new String[]{AppState.songId};
                Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                mediaCursor = getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        proj, bucketSelection,
                        parameterString, null);

                if(mediaCursor != null) {
                    // On an empty result, moveToFirst returns false and the first getString
                    // throws; the outer catch absorbs it.
                    mediaCursor.moveToFirst();

                    do {
                        Bitmap albumArt = null;

                        AppState.artist = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                        AppState.album = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                        durationSec = mediaCursor.getInt(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        filePath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        mimeType = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                        fileSize = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                        long song_id = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        Uri mediaPath = ContentUris.withAppendedId(mediaUri, song_id);

                        try {
                            // The album-art URI is built from the song id. If it yields no bitmap,
                            // the media file's own descriptor is tried next.
                            Uri artUri = Uri.parse("content://media/external/audio/media/" + AppState.songId + "/albumart");
                            if (artUri != null) {
                                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(artUri, "r");

                                if (parcelFileDescriptor != null) {
                                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                    albumArt = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                                    parcelFileDescriptor.close();
                                }
                            }
                        } catch (Exception ignore) {
                        }

                        if (albumArt == null) {
                            try {
                                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(mediaPath, "r");
                                if (parcelFileDescriptor != null) {
                                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                    albumArt = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                                    parcelFileDescriptor.close();
                                }
                            } catch (Exception ignore) {
                            }
                        }

                        // Null when neither source decodes.
                        AppState.albumArt = albumArt;

                    } while (mediaCursor.moveToNext());

                    mediaCursor.close();
                }

            } catch (Exception ignored) {

            } finally {
                if (mediaCursor != null)
                    mediaCursor.close();
                Message message = new Message();
                playHandler.sendMessage(message);
            }
        }
    }

    /**
     * Polls the device's playinfo once and copies volume, mute, status text and state code from
     * its XML into AppState. Each reply with state 6 counts one second towards playedSec, and
     * elapsedText is rebuilt from that count. Afterwards it frees the poll loop and the request
     * flag, and asks for the next song when the state is 7 or 14 or playedSec has reached
     * durationSec.
     */
    private class PlayInfoThread extends Thread {

        public void run() {
            super.run();

            HttpURLConnection urlConnection = null;
            try {
                // Keeps the poll loop from starting another request until the finally block below.
                running = false;
                String status_code = "";

                String deviceUrl = null;

                // Firmware from 20191224 on answers on port 3388 and is polled without taking the
                // request flag. Older firmware is polled on the default port and claims the flag.
                if(AppState.versionNumber >= 20191224)
                    deviceUrl = "http://" + AppState.deviceIp + ":3388/playinfo";
                else {
                    AppState.requestDone = false;
                    deviceUrl = "http://" + AppState.deviceIp + "/playinfo";
                }

                URL url = new URL(deviceUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                // a request that never ends would hold back every later poll, as only one runs at a time
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                reader.close();
                inputStream.close();

                // Escapes & and ' so text such as "Rock & Roll" parses, and removes line breaks.
                String xmlString = stringBuilder.toString()
                        .replaceAll("&","&#38;")
                        .replaceAll("'","&#39;")
                        .replaceAll("\n","");

                // Escape angle brackets inside <title> so the parser accepts the text.
                int startIndex = xmlString.indexOf("<title>");
                // Example: "<title>A<B</title>" becomes "<title>A&#60;B</title>".
                if(startIndex > 0) {
                    String[] splitStrings = xmlString.split("<title>");

                    StringBuilder builder = new StringBuilder();
                    for(String splitString : splitStrings) {
                        // Every piece after the first split starts with title text. Only the part
                        // up to </title> is escaped, and the removed <title> tag is put back in
                        // front.
                        int index = splitString.indexOf("</title>");
                        if(index >= 0) {
                            String searchString = splitString.substring(0, index);
                            splitString = "<title>" + splitString.replace(searchString, searchString
                                    .replace("<","&#60;")
                                    .replace(">","&#62;"));
                        }

                        builder.append(splitString);
                    }

                    xmlString = builder.toString();
                }

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xmlString));
                int eventType = xpp.getEventType();

                // Name of the most recent start tag; each text event is assigned to it.
                String tagValue = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if(eventType == XmlPullParser.START_TAG) {
                        tagValue = xpp.getName();

                    } else if(eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                        if(tagValue != null) {
                            switch (tagValue) {
                                case "vol":
                                    String volText = xpp.getText();

                                    if(volText != null) {
                                        AppState.volume = Integer.parseInt(volText);
                                    }
                                    break;

                                case "mute":
                                    String muteText = xpp.getText();
                                    if(muteText != null) {
                                        AppState.mute = Integer.parseInt(muteText);
                                    }
                                    break;

                                case "status":
                                    String statusText = xpp.getText();
                                    if(statusText != null) {
                                        AppState.statusValue = statusText;
                                    }
                                    break;

                                case "sid":
                                    String stateText = xpp.getText();
                                    if(stateText != null) {
                                        status_code = stateText;
                                        AppState.statusCode = status_code;

                                        // Only state 6 advances the counter.
                                        if(status_code.equals("6")) {
                                            playedSec++;
                                        }
                                    }
                                    break;

                            }
                        }
                    }

                    eventType = xpp.next();
                }

                // Formatted like the duration: for example, 125 played seconds give "00:02:05".
                String elapsedText = "00:00:00";
                if(playedSec > 0) {
                    int audio_minutes = playedSec / 60;
                    int audio_seconds = playedSec % 60;

                    String minuteText = "00";
                    String secondText = "00";
                    String hourText = "00";

                    if(audio_minutes > 60) {
                        int hour = audio_minutes / 60;
                        audio_minutes %= 60;

                        if (hour < 10)
                            hourText = "0" + hour;
                        else
                            hourText = String.valueOf(hour);
                    }

                    if(audio_minutes < 10)
                        minuteText = "0" + audio_minutes;
                    else
                        minuteText = String.valueOf(audio_minutes);

                    if(audio_seconds < 10)
                        secondText = "0" + audio_seconds;
                    else
                        secondText = String.valueOf(audio_seconds);

                    elapsedText = hourText + ":" + minuteText + ":" + secondText;
                }

                AppState.elapsedText = elapsedText;

            } catch (Exception ignored) {

            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
                // Set in the finally block so a failed request still lets the next poll run.
                running = true;
                AppState.requestDone = true;

                // With durationSec at 0, this condition holds on the first poll.
                if (AppState.statusCode.equals("7") || AppState.statusCode.equals("14") || playedSec >= durationSec) {
                    Message message = new Message();
                    nextHandler.sendMessage(message);
                }
            }
        }
    }
}

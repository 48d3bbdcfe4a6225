/*
 * Streams one local file to every multi-room speaker through a short-lived HTTP server, while
 * running as a foreground service with a media-style notification. onStartCommand reads the file's
 * path, name, MIME type and size from the intent and, for the play option, starts an AcceptThread.
 * For each address in AppState.multiRoomIps, that thread listens on the next port and starts a
 * PlayLinkThread, which tells the speaker to play a URL pointing back at that port. It then hands
 * the accepted connection to a StreamThread that writes an HTTP response carrying the file. File
 * details sit in static fields shared by these threads, and stopAll sends multi_stop and then
 * tears down the server socket, the client sockets and the stream threads.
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
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MultiRoomService extends Service {

    /**
     * Replaced on every start command; onBind returns whatever was last set, so a bind before any
     * start command gets null.
     */
    private LocalBinder binder;
    private NotificationManager notificationManager;
    /**
     * Serves as both the notification id and, as the string "1", the channel id; onStartCommand
     * hard-codes the same 1, so its playback notification replaces this one.
     */
    int notificationId = 1;
    private static Thread serverThread;
    /**
     * Static so the nested threads read the values from the latest onStartCommand; fileSize is
     * both the Content-Length sent and the cap on the copy buffer.
     */
    private static String filePath;
    private static int fileSize;
    private static String fileName;
    private static String mimeType;
    /**
     * Filled by AcceptThread with one entry per room that connected in time; stopAll closes these
     * sockets and interrupts these threads.
     */
    private ArrayList<Socket> clientSockets;
    private ArrayList<StreamThread> streamThreads;
    private MediaSessionCompat mediaSession;
    /**
     * Points only at the server socket most recently opened by AcceptThread, so stopAll can close
     * a wait that is still in accept.
     */
    private ServerSocket acceptSocket;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        try {
            Context context = getApplicationContext();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(context, LaunchActivity.class);
            // FLAG_CANCEL_CURRENT drops an earlier pending intent with the same request code, so
            // tapping always opens LaunchActivity.
            PendingIntent intent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(intent);
            Notification notification = builder.build();

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        String.valueOf(notificationId),
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);

                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(notificationId, notification);
            }
        }catch (Exception ignored){

        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Both notifications use id 1, so this one cancel removes whichever is showing.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            notificationManager.cancel(notificationId);
        }
        stopAll();
        if (mediaSession != null) {
            mediaSession.release();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id){

        binder = new LocalBinder();

        try{
            String option = intent.getStringExtra("option");
            filePath = intent.getStringExtra("path");
            fileName = intent.getStringExtra("file_name");
            mimeType = intent.getStringExtra("mine_type");

            String size = intent.getStringExtra("size");
            // An empty size, any option other than play, or a missing path stops a running stream;
            // the BPM option therefore never starts one and only picks the quit target below.
            if(size.equals("") || !option.equals("play") || filePath == null){
                stopAll();
            }else{
                fileSize = Integer.parseInt(size);
                serverThread = new AcceptThread();
                serverThread.start();
            }

            NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, LaunchActivity.class);
            // Both pending intents use request code 1 but target different activities, so the
            // system keeps them apart.
            PendingIntent openApp = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent goBack;
            if(option.equals("BPM")){
                goBack = new Intent(this, LocalListActivity.class);
            }else{
                goBack = new Intent(this, LocalActivity.class);
            }
            goBack.putExtra("option", "exit");
            PendingIntent quitLocal = PendingIntent.getActivity(this, 1, goBack, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(1));
            builder.setContentTitle(getString(R.string.local_file));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(openApp);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), openApp);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), quitLocal);

            MediaStyle mediaStyle = new MediaStyle();
            // Created once and reused across start commands; onDestroy releases it.
            if (mediaSession == null) mediaSession = new MediaSessionCompat(this,
                    getResources().getString(R.string.app_name),
                    new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON),
                    null);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // Index 0 is the open-app action and index 1 the quit action, so both show in the
            // collapsed notification.
            mediaStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
            builder.setShowWhen(false);
            Notification notification = builder.build();
            if (notifyManager != null) {
                notifyManager.notify(1, notification);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, builder.build());
            }

        }catch (Exception ignored){
            stopAll();
        }

        return super.onStartCommand(intent, flags, id);
    }

    private void stopAll(){
        // Everything shares one try, so the first failing close or interrupt skips the remaining
        // steps.
        try{
            new DeviceCommand("multi_stop", "");
            if(serverThread != null){
                serverThread.interrupt();
            }
            // closing the socket is what ends a wait in accept
            if(acceptSocket != null){
                acceptSocket.close();
            }
            if(clientSockets != null){
                for(Socket socket: clientSockets){
                    socket.close();
                }
            }
            if(streamThreads != null){
                for(StreamThread thread: streamThreads){
                    thread.interrupt();
                }
            }
        }catch(Exception ignored){

        }
    }

    private static class LocalBinder extends Binder {

    }

    /**
     * Serves one accepted connection: it writes the status line and headers, then copies the file
     * at filePath to the socket.
     */
    private class StreamThread extends Thread{
        private Socket socket;

        StreamThread(Socket socket){
            this.socket = socket;
        }

        @Override
        public void run(){
            try{
                FileInputStream gis = new FileInputStream(filePath);
                DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());

                dataOutputStream.writeBytes("HTTP/1.1 200 OK\n");
                dataOutputStream.flush();

                dataOutputStream.writeBytes("Content-Type: " + mimeType + "\r\n");
                dataOutputStream.flush();

                dataOutputStream.writeBytes("Content-Length: " + fileSize + "\r\n\r\n");
                dataOutputStream.flush();

                // The buffer is the file size capped at 65536 bytes: a 10000-byte file gets a
                // 10000-byte buffer, and a 5 MB file gets 65536 bytes.
                int bufferLength = fileSize;
                if (fileSize >= 65536) {
                    bufferLength = 65536;
                }
                BufferedInputStream bis = new BufferedInputStream(gis);
                byte[] bytesIn = new byte[bufferLength];
                int read;
                // Each chunk is flushed as it is written; a socket closed by stopAll makes a write
                // throw, which ends the thread silently.
                while ((read = bis.read(bytesIn)) != -1) {
                    dataOutputStream.write(bytesIn, 0, read);
                    dataOutputStream.flush();
                }
                bis.close();
                gis.close();
            }catch (Exception ignored){

            }
        }
    }

    /**
     * Sends one speaker a play command whose URL points at the port this device listens on for it.
     */
    private class PlayLinkThread extends Thread{
        private String host;
        private int port;

        PlayLinkThread(String host, int port){
            this.host = host;
            this.port = port;
        }

        @Override
        public void run(){
            try{
                AppState.playLinkActive = true;
                String name = URLEncoder.encode(fileName, "UTF-8");
                byte[] utf8Bytes = name.getBytes();
                int nameLength = 1;
                // Shorten the file name until its URL-encoded form fits in 64 bytes
                if (utf8Bytes.length > 64) {
                    while (utf8Bytes.length > 64) {
                        // nameLength counts the characters cut from the end of the original name,
                        // one more per pass; non-ASCII characters encode to several bytes, so one
                        // cut can shrink the result by more than one byte.
                        name = URLEncoder.encode(fileName.substring(0, fileName.length() - nameLength), "UTF-8");
                        utf8Bytes = name.getBytes();
                        nameLength++;
                    }
                }

                // The speaker at host is asked to fetch path /local from AppState.localIp on this
                // port, with the shortened, already-encoded name as the name parameter.
                String address = "http://" +
                        host +
                        "/Playpointedurl?url=http://" +
                        AppState.localIp +
                        ":" +
                        port +
                        "/local" +
                        "&name=" +
                        name;
                new DeviceCommand("play", address);

            }catch (Exception ignored){

            }
        }
    }

    /**
     * Handles rooms one at a time, waiting up to 10 seconds for each room to connect before moving
     * on; streams to rooms that did connect keep running on their own threads meanwhile.
     */
    private class AcceptThread extends Thread{
        @Override
        public void run() {
            // New lists for each playback run.
            clientSockets = new ArrayList<>();
            streamThreads = new ArrayList<>();

            try{
                // An exception outside the accept, such as a bind failure, ends the loop and
                // leaves the remaining rooms unserved.
                for (int i = 0; i < AppState.multiRoomIps.size(); i++) {
                    String address = AppState.multiRoomIps.get(i);
                    // The port is incremented before use and never reset, so with nextPort at N,
                    // two rooms get N+1 and N+2, and the next playback starts above those.
                    AppState.nextPort++;
                    ServerSocket serverSocket = new ServerSocket();
                    acceptSocket = serverSocket;
                    // Must be set before bind so that a port still in its closing state can be
                    // bound again.
                    serverSocket.setReuseAddress(true);
                    serverSocket.setSoTimeout(10000);
                    serverSocket.bind(new InetSocketAddress(AppState.nextPort));
                    // Started only after bind, so the port is already listening when the speaker
                    // connects.
                    new PlayLinkThread(address, AppState.nextPort).start();
                    Socket sock;
                    try {
                        sock = serverSocket.accept();
                    } catch (SocketTimeoutException e) {
                        // a room that does not fetch its stream in time lets the next one go on
                        continue;
                    } finally {
                        // each room fetches its stream once, so its port is let go after that
                        serverSocket.close();
                    }
                    clientSockets.add(sock);
                    StreamThread streamThread = new StreamThread(sock);
                    streamThreads.add(streamThread);
                    streamThread.start();
                }
            }catch(Exception ignored){

            }

        }
    }
}

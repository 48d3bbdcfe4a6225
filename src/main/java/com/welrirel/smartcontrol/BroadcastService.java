/*
 * Streams a local WAV file to the device over a one-shot HTTP server. onStartCommand stores the
 * intent, and handleIntent reads the option, path, type and size extras. For "send", a worker
 * thread binds port 8889 on the phone's Wi-Fi address, and a second thread asks the device to
 * fetch msg.wav from there. The worker then answers the first connection with headers and the
 * file's bytes and sets AppState.sendStatus. Any other option closes the sockets, cancels the
 * notification and stops the service. Static fields and AppState carry the state shared with these
 * threads.
 */
package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

public class BroadcastService extends Service {
    /**
     * Static, so each start command overwrites what the worker threads later read.
     */
    private static String streamUrl, filePath, mediaType;
    int notificationId;
    private NotificationManager notificationManager;
    /**
     * Sent as the Content-Length header and used to size the copy buffer; set from the "size"
     * extra.
     */
    private static int contentLength;
    private Intent intent = new Intent();
    /**
     * Static so closeSockets and closeServerSocket can close them from any thread, which ends a
     * blocked accept.
     */
    private static ServerSocket serverSocket;
    private static Socket clientSocket;
    private LocalBinder binder = new LocalBinder();

    private void handleIntent() {
        // The "option" extra must be present, since a null here throws before any cleanup runs.
        String content = intent.getStringExtra("option");
        filePath = intent.getStringExtra("path");
        mediaType = intent.getStringExtra("type");
        String sizeStr = intent.getStringExtra("size");

        // "send" with a path starts serving; anything else tears the service down.
        if (content.equals("send") && filePath != null) {
            startServing();
            // contentLength is assigned after the serving thread starts, and that thread reads it
            // only once a client has connected. A non-numeric size throws NumberFormatException
            // out of this method.
            if (sizeStr != null) {
                contentLength = Integer.parseInt(sizeStr);
            }
        } else {
            cancelNotificationAndStop();
        }
    }

    /**
     * Cancels notification id 1, matching notificationId from onCreate, then stops the service;
     * any failure is swallowed.
     */
    private void cancelNotificationAndStop() {
        try {
            closeSockets();
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            stopSelf();
        } catch (Exception e) {
            // Ignore exception
        }
    }

    public void closeSockets() {
        try {
            // The server socket is closed first, so a null clientSocket throwing below cannot
            // leave it open.
            if (serverSocket != null && serverSocket.isBound()) {
                serverSocket.close();
            }
            if (clientSocket.isBound()) {
                clientSocket.close();
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    public void requestPlayback() {
        // Runs on its own thread so the serving thread can go on to block in accept while this one
        // waits for the device's reply.
        Runnable startPlayback = new Runnable() {
            public void run() {
                try {
                    // Both URLs point the device at msg.wav on port 8889, and the server answers
                    // any path with filePath. Only the query, save=1 or name=Intercom, differs
                    // with mediaType.
                    if (mediaType.equals("message")) {
                        streamUrl = "http://" + AppState.deviceIp + "/LocalPlay?url=" + "http://" + AppState.localIp + ":8889/msg.wav&save=1";
                    } else {
                        streamUrl = "http://" + AppState.deviceIp + "/LocalPlay?url=" + "http://" + AppState.localIp + ":8889/msg.wav&name=Intercom";
                    }

                    URL url = new URL(streamUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                    try {
                        urlConnection.connect();
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        try {
                            // Only the first line of the reply is read; the call serves to wait
                            // for the device to answer.
                            in.readLine();
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                        // Closing the server socket makes the pending accept in startServing
                        // throw, so that thread ends with sendStatus "Done".
                        closeServerSocket();
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    closeServerSocket();
                }
            }
        };

        Thread thread = new Thread(startPlayback);
        thread.start();
    }

    private void closeServerSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    public void startServing() {
        Runnable serveFile = new Runnable() {
            public void run() {
                clientSocket = null;
                try {
                    Context context = getApplicationContext();
                    WifiManager wifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE);
                    if (wifiMgr != null) {
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        int ip = wifiInfo.getIpAddress();
                        // getIpAddress packs the address low byte first, so 0x0101A8C0 prints as
                        // 192.168.1.1.
                        AppState.localIp = String.format(Locale.US, "%d.%d.%d.%d",
                                (ip & 0xff), (ip >> 8 & 0xff),
                                (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                    }

                    // If no WifiManager is available, the address left from an earlier run is
                    // used.
                    if (null != AppState.localIp) {
                        InetAddress localInetAddr = InetAddress.getByName(AppState.localIp);
                        // Bound only to the Wi-Fi address; a backlog of 0 lets the platform pick
                        // its default.
                        serverSocket = new ServerSocket(8889, 0, localInetAddr);
                        // The playback request is fired before accept so the device's fetch finds
                        // the socket listening.
                        requestPlayback();
                        // Only this one connection is served, and its request is never read.
                        clientSocket = serverSocket.accept();
                        DataOutputStream dataOutputStream = new DataOutputStream(clientSocket.getOutputStream());

                        dataOutputStream.writeBytes("HTTP/1.1 200 OK\n");
                        dataOutputStream.flush();
                        dataOutputStream.writeBytes("Content-Type: audio/wav" + "\r\n");
                        dataOutputStream.flush();
                        dataOutputStream.writeBytes("Content-Length: " + contentLength + "\r\n\r\n");
                        dataOutputStream.flush();

                        int fileSize = contentLength;
                        // Example: size 10000 gives a 10000-byte buffer, while size 1000000 gives
                        // 65536.
                        int bufferSize = contentLength < 65536 ? contentLength : 65536;
                        FileInputStream fileInputStream = new FileInputStream(filePath);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                        try {
                            byte[] buffer = new byte[bufferSize];
                            int count;
                            while ((count = bufferedInputStream.read(buffer)) != -1) {
                                dataOutputStream.write(buffer, 0, count); // write to dataOutputStream
                                dataOutputStream.flush();

                                // Once a read fills a 64 KiB buffer, the rest of the file is
                                // copied 2048 bytes at a time.
                                if (count == 65536) {
                                    buffer = new byte[2048];
                                }
                            }
                        } finally {
                            bufferedInputStream.close();
                            fileInputStream.close();
                        }
                        // Set on success and on any failure alike, so it marks only that the
                        // transfer has ended.
                        AppState.sendStatus = "Done";
                    }
                } catch (Exception e) {
                    AppState.sendStatus = "Done";
                }
            }
        };
        Thread thread = new Thread(serveFile);
        thread.start();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            // Id 1 serves as notification id, channel id and PendingIntent request code;
            // cancelNotificationAndStop cancels by the same 1.
            notificationId = 1;
            notificationManager = (NotificationManager)getSystemService(
                    Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, LaunchActivity.class);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this request code before
            // making a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    this.notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, String.valueOf(this.notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pendingIntent);
            android.app.Notification notification = builder.build();

            if (this.notificationManager != null) {
                this.notificationManager.notify(this.notificationId, notification);
            }

            // Notification channels exist only from API 26; sound, lights and vibration are turned
            // off for this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        String.valueOf(this.notificationId),
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                if (this.notificationManager != null) {
                    this.notificationManager.createNotificationChannel(mChannel);
                }
            }

            // The foreground start is made only on API 24 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(this.notificationId, notification);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the sockets here also ends a serving thread still blocked in accept.
        cancelNotificationAndStop();
        this.stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Kept in a field because handleIntent reads its extras from there.
        this.intent = intent;
        handleIntent();
        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Holds no methods, so bound clients get no access to the service.
     */
    private static class LocalBinder extends Binder {
    }
}

/*
 * Runs as a foreground service. After AppState.requestDone is set, it listens on the Wi‑Fi address
 * for one connection and writes the stored JPEG back as an HTTP response, while a second thread
 * asks the device to fetch it. onStartCommand saves the path and size in static fields.
 * serveLogoImage binds the socket first and only then calls sendLogoUrl, so the listener is ready
 * before the device is asked. sendLogoUrl turns the device's XML reply into Done or Fail for the
 * activity to poll and then closes the sockets; an exception on either thread records Fail.
 */
package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves the saved startup image once over a local HTTP socket on port 8889, asks
 * AppState.deviceIp to fetch it, and reports the outcome in AppState.uploadStatus.
 */
public class StartUpService extends Service {
    /**
     * Empty binder: binding exposes no methods, so all work arrives through start intents.
     */
    private static class LocalBinder extends Binder {
    }
    private LocalBinder binder = new LocalBinder();
    /**
     * The sockets are static and shared by the serving thread, the request thread and
     * closeSockets; a newer run overwrites them.
     */
    private static ServerSocket serverSocket;
    private static Socket clientSocket;
    private NotificationManager notificationManager;
    int notificationId = 1;
    /**
     * imagePath and imageSize are written on the main thread in onStartCommand and read by the
     * serving thread; logoUrl keeps the last request URL.
     */
    private static String imagePath,logoUrl;
    private static int imageSize;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Closes the listener and, only when a listener exists, the accepted connection. Closing the
     * listener while accept is still waiting makes accept throw, which serveLogoImage records as
     * Fail. Errors here are ignored.
     */
    public void closeSockets(){
        try {
            if (serverSocket != null) {
                if (serverSocket.isBound())
                    serverSocket.close();
                if (clientSocket.isBound()) {
                    clientSocket.close();
                }
            }
        }
        catch (Exception ignored){
        }
    }

    public void sendLogoUrl(){
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                try {
                    logoUrl = "http://" + AppState.deviceIp + "/" + "mylogo" + "?" + "url=http://" + AppState.localIp + ":8889/mylogo.jpg";
                    URL url = new URL(logoUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    StringBuilder response = new StringBuilder();
                    try {
                        // AppState.authHeader is sent unchanged as the Authorization header.
                        connection.setRequestProperty("Authorization", AppState.authHeader);
                        connection.connect();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        } finally {
                            reader.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    String result = response.toString();
                    // A reply containing INVALID_CMD leaves uploadStatus unchanged, so the
                    // activity keeps polling. Otherwise the text of the rt element decides: OK
                    // gives Done and any other text gives Fail.
                    if(!result.contains("INVALID_CMD")) {
                        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                        pullParserFactory.setNamespaceAware(true);
                        XmlPullParser xml = pullParserFactory.newPullParser();
                        xml.setInput(new StringReader(result));
                        int eventType = xml.getEventType();
                        String pre = null;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            // pre holds the most recent start tag name, so each non-whitespace
                            // text is attributed to the tag opened before it.
                            if (eventType == XmlPullParser.START_TAG) {
                                pre = xml.getName();
                            } else if (eventType == XmlPullParser.TEXT && !xml.isWhitespace()) {
                                if (pre != null && pre.equals("rt")) {
                                    if (xml.getText().equals("OK")) {
                                        AppState.uploadStatus = "Done";
                                    } else {
                                        AppState.uploadStatus = "Fail";
                                    }
                                }
                            }
                            eventType = xml.next();
                        }
                    }
                }
                catch (Exception e){
                    // Network and parse errors both count as Fail.
                    AppState.uploadStatus = "Fail";
                }
                // The device has fetched the image (or never will) once it answers, so port 8889
                // is freed for the next picture.
                closeSockets();
            }
        };
        Thread aThread = new Thread(thread);
        aThread.start();
    }

    public void serveLogoImage(){
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                clientSocket = null;
                try {
                    WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    int ipAddress = wm.getConnectionInfo().getIpAddress();
                    // WifiManager gives the IPv4 address with its first octet in the lowest byte,
                    // so bytes b0 to b3, counted from the lowest, print as b0.b1.b2.b3.
                    String sLocalIPAddress = String.format(Locale.US, "%d.%d.%d.%d",
                            (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                            (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
                    InetAddress inetAddress = InetAddress.getByName(AppState.localIp = sLocalIPAddress);
                    // A backlog of 0 selects the default queue length. sendLogoUrl is called only
                    // after binding, so the device's fetch finds a listener.
                    serverSocket = new ServerSocket(8889,0, inetAddress);
                    sendLogoUrl();
                    // Blocks this thread until a connection arrives; one request is answered, and
                    // then the thread ends.
                    clientSocket = serverSocket.accept();
                    DataOutputStream out = new DataOutputStream(clientSocket.getOutputStream());
                    // The response is written without reading the request. Content-Length comes
                    // from the size in the start intent, not from the file itself.
                    out.writeBytes("HTTP/1.1 200 OK\n");
                    out.flush();
                    out.writeBytes("Content-Type: image/jpeg\r\n");
                    out.flush();
                    int size = imageSize;
                    out.writeBytes("Content-Length: " + size + "\r\n\r\n");
                    out.flush();
                    FileInputStream fis = new FileInputStream(imagePath);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    try {
                        byte[] bytes = new byte[2048];
                        // Copies the file in 2048-byte chunks until read returns -1.
                        for (int n = bis.read(bytes); n != -1; n = bis.read(bytes)) {
                            out.write(bytes, 0, n);
                            out.flush();
                        }
                    } finally {
                        bis.close();
                        fis.close();
                    }
                }
                catch (Exception e){
                    // Any failure here (no Wi‑Fi address, port in use, missing file, closed
                    // socket) marks the upload Fail.
                    AppState.uploadStatus = "Fail";
                }
            }
        };
        Thread aThread = new Thread(thread);
        aThread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context mContext = getApplicationContext();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(mContext, LaunchActivity.class);
            // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code;
            // tapping the notification opens LaunchActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The channel id is notificationId as text, matching the channel created below on API
            // 26+.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,String.valueOf(notificationId));
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setColor(getResources().getColor(R.color.black));
            notificationBuilder.setSmallIcon(R.drawable.ic_icon);
            notificationBuilder.setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                CharSequence name = getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(String.valueOf(notificationId), name, importance);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                // Sets the notification sound and attributes.

                mChannel.setSound(null,null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
            if (Build.VERSION.SDK_INT >= 24) {
                // Promotes the service to foreground on API 24+, which covers the
                // startForegroundService call StartUpActivity makes on API 26+.
                startForeground(notificationId, notification);
            }
        }
        catch (Exception ignored){
        }
    }

    /**
     * Cancels the notification and closes any sockets still open.
     */
    public void onDestroy() {
        super.onDestroy();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = nm;
        if (nm != null) {
            nm.cancel(notificationId);
        }
        closeSockets();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            // option and sizeText are captured as finals for the delayed runnable, while the path
            // goes straight into the static field.
            final String option = intent.getStringExtra("option");
            final String sizeText = intent.getStringExtra("size");
            imagePath = intent.getStringExtra("path");
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Waits in 500 ms steps until AppState.requestDone is set; the intent values
                    // are captured now.
                    if (AppState.requestDone) {
                        if (option.equals("send") && (imagePath!=null)) {
                            // An empty size leaves imageSize at its previous value.
                            if(!sizeText.equals("")) imageSize = Integer.parseInt(sizeText);
                            serveLogoImage();
                        }
                        else{
                            closeSockets();
                        }
                    }
                    else{
                        handler.postDelayed(this, 500);
                    }
                }
            }, 100);
        }
        catch (Exception ignored){
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so an
        // interrupted upload is not retried.
        return START_NOT_STICKY;
    }
}

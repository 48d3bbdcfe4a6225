/*
 * A service that keeps a notification with id 1 on channel "1" and reacts to start commands by
 * their "path" extra. onCreate posts a plain notification that opens LaunchActivity and, on API 24
 * and above, runs the service in the foreground. Each later start either replaces it with a
 * media-style notification titled with the path or, for "clear" and "quit", cancels jobs, removes
 * it and stops. The shared pathText and the single media session carry state from onStartCommand
 * into showNotification, and onDestroy releases that session.
 */
package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.welrirel.smartcontrol.pm.AppState;

public class AppService extends Service {
    /**
     * Last path received, kept as an empty string when absent so the switch and the notification
     * title never see null.
     */
    static private String pathText;
    int notificationId;
    private LocalBinder binder = new LocalBinder();
    private Context appContext;
    private Intent lastIntent;
    private NotificationManager notificationManager;
    private MediaSessionCompat mMediaSession;

    /**
     * Cancels every job this app scheduled, clears the current task, removes notification 1,
     * leaves the foreground and stops; an exception at any step skips the rest.
     */
    private void dismissNotification() {
        try {
            ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).cancelAll();
            AppState.currentTask = null;
            notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancel(1);
            stopForeground(true);
            stopSelf();
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context mContext = getApplicationContext();
            notificationId = 1;
            lastIntent = new Intent();
            appContext = getApplicationContext();
            pathText = "";
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent newIntent = new Intent(mContext, LaunchActivity.class);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code
            // and target before creating this one.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pendingIntent);
            Notification notifyDetails = builder.build();
            if (notificationManager != null)
                notificationManager.notify(notificationId, notifyDetails);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Lights, vibration and sound are off so posting or updating the notification
                // stays silent.
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(channel);
            }
            // Below API 24 the service is never moved to the foreground here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(notificationId, notifyDetails);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaSession != null) {
            // The session is created lazily in showNotification, so it may still be null here.
            mMediaSession.release();
            mMediaSession = null;
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            // A null intent skips all handling and the service just returns START_NOT_STICKY.
            lastIntent = intent;
            if (lastIntent != null) {
                String startCallName = lastIntent.getStringExtra("act");
                pathText = lastIntent.getStringExtra("path");
                if (pathText == null)
                    pathText = "";
                String key = pathText;
                // "clear" and "quit" remove the notification, any other path shows it
                switch (key.hashCode()) {
                    // A hash match whose string differs falls through to the next case and then to
                    // default, so only the exact strings "clear" and "quit" break out to the
                    // dismiss path below.
                    case 94746189: {
                        if (key.equals("clear")) {
                            break;
                        }
                    }
                    case 3482191: {
                        if (key.equals("quit")) {
                            break;
                        }
                    }
                    default:
                        showNotification();
                        return Service.START_NOT_STICKY;
                }
                dismissNotification();
                // Only "quit" goes on past removal to app exit; "clear" just removes the
                // notification.
                if (pathText.equals("quit")) {
                    if (startCallName == null)
                        startCallName = "";
                    // For example an act extra of "LocalListActivity" resets
                    // AppState.localListState to 0 before exit; a missing extra counts as empty
                    // and leaves it unchanged.
                    boolean outOfEq = startCallName.contains("LocalListActivity");
                    if (outOfEq) {
                        AppState.localListState = 0;
                    }
                    new AppExitHelper(null);
                }
            }
        } catch (Exception ignored) {
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void showNotification() {
        try {
            Intent openIntent = new Intent(appContext, LaunchActivity.class);
            // The open and close intents share request code 1 but target different activities, so
            // they are separate pending intents.
            PendingIntent openPendingIntent = PendingIntent.getActivity(appContext, 1, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Intent closeIntent = new Intent(appContext, MainActivity.class);
            // The quit action opens MainActivity with option set to exit.
            closeIntent.putExtra("option", "exit");
            PendingIntent closePendingIntent = PendingIntent.getActivity(appContext, 1, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // Creating channel "1" again updates its description to the current path.
                NotificationChannel mChannel = new NotificationChannel(String.valueOf(1), getString(R.string.app_name), importance);
                mChannel.setDescription(pathText);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, String.valueOf(1));
            builder.setContentTitle(pathText);
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(openPendingIntent);
            builder.addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), openPendingIntent);
            builder.addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), closePendingIntent);
            androidx.media.app.NotificationCompat.MediaStyle mStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // One session is created and reused across updates; its token ties the media style to
            // it.
            if (mMediaSession == null)
                mMediaSession = new MediaSessionCompat(appContext, getResources().getString(R.string.app_name), new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON), null);
            mStyle.setMediaSession(mMediaSession.getSessionToken());
            // Shows both actions, open at index 0 and quit at index 1, in the collapsed view.
            mStyle.setShowActionsInCompactView(0, 1);
            builder.setStyle(mStyle);
            builder.setShowWhen(false);
            Notification notifyDetails = builder.build();
            notificationManager.notify(1, notifyDetails);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                startForeground(1, notifyDetails);
        } catch (Exception ignored) {
        }
    }

    private static class LocalBinder extends Binder {

    }
}

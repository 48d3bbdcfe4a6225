/*
 * Shuts the app down in a fixed order: first it asks the connected device over HTTP to stop, then
 * it cancels the local notification and jobs, stops both background services, finishes the
 * Activities, clears the device fields in AppState and kills the process. The constructor does the
 * network part on a worker thread. Whether those requests succeed or throw, it then posts a
 * message to ExitHandler, which calls exitApp on the thread whose Looper it bound to. So the
 * process is killed only after the requests have finished or failed.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App exit helper (notify server -> stop services -> finish Activity -> kill process).
 */
class AppExitHelper {
    private Activity activity;
    /**
     * The no-arg Handler binds to the Looper of the thread running the constructor, so the helper
     * must be built on a Looper thread such as the main thread, and exitApp runs there.
     */
    private Handler handler = new AppExitHelper.ExitHandler(this);


    AppExitHelper(Activity activity) {
        this.activity = activity;

        // If a host exists, send the remote "/exit" request (preceded by "/stop" for older versions) in a background thread
        if (AppState.deviceIp != null) {
            Runnable task = () -> {
                BufferedReader buffereReader;
                try {
                    // deviceIp is shared static state that exitApp clears, so it is read again on
                    // the worker thread.
                    if (AppState.deviceIp != null) {
                        // Devices whose versionNumber is below this threshold get a /stop request
                        // before /exit; each request carries AppState.authHeader and allows 1000
                        // ms to connect and 1000 ms to read.
                        if (AppState.versionNumber < 20170822) {
                            String url1 = "http://" + AppState.deviceIp + "/stop";
                            URL httpUrl1 = new URL(url1);
                            HttpURLConnection httpConn1 = (HttpURLConnection) httpUrl1.openConnection();
                            httpConn1.setRequestProperty("Authorization", AppState.authHeader);
                            httpConn1.setConnectTimeout(1000);
                            httpConn1.setReadTimeout(1000);
                            InputStream input1 = httpConn1.getInputStream();
                            InputStreamReader isr1 = new InputStreamReader(input1);
                            buffereReader = new BufferedReader(isr1);
                            buffereReader.readLine();
                        }

                        String url = "http://" + AppState.deviceIp + "/exit";
                        URL httpUrl = new URL(url);
                        HttpURLConnection httpConn = (HttpURLConnection) httpUrl.openConnection();
                        httpConn.setRequestProperty("Authorization", AppState.authHeader);
                        httpConn.setConnectTimeout(1000);
                        httpConn.setReadTimeout(1000);
                        // getInputStream sends the request and throws on a timeout or an error
                        // status; that jumps to the catch and skips the multi_stop step.
                        InputStream input = httpConn.getInputStream();
                        InputStreamReader isr = new InputStreamReader(input);
                        buffereReader = new BufferedReader(isr);
                    }

                    // The multi_stop DeviceCommand is built only when multiRoomIps has entries.
                    if (AppState.multiRoomIps.size() > 0) {
                        new DeviceCommand("multi_stop", "");
                    }
                } catch (Exception ex) {
                } finally {
                    Message msg = new Message();
                    // the message holds the helper until it is handled: the handler's reference is weak and callers keep none
                    msg.obj = this;
                    handler.sendMessage(msg);
                }
            };

            new Thread(task).start();
        } else {
            // With no device address there is nothing to notify, so the exit message is posted at
            // once.
            Message msg = new Message();
            msg.obj = this;
            handler.sendMessage(msg);
        }
    }


    /**
     * Keeps only a weak reference to its owner; if the owner has already been collected when the
     * message arrives, the message does nothing.
     */
    private static class ExitHandler extends Handler {
        private WeakReference<AppExitHelper> ownerRef;

        ExitHandler(AppExitHelper owner) {
            super();
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef != null) {
                AppExitHelper owner = ownerRef.get();
                if (owner != null) {
                    owner.exitApp();
                }
            }
        }
    }


    /**
     * Cancels the notification and jobs, stops services, finishes Activities, and kills the app process.
     */
    private void exitApp() {
        try {
            // An exception anywhere in this block skips the remaining cleanup steps, but the
            // AppState reset and the process kill below still run.
            if (activity != null) {
                NotificationManager notificationManager = null;
                notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                }

                JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                scheduler.cancelAll();

                Intent intent = new Intent();
                intent.setClass(activity, BackgroundPortService.class);
                intent.putExtra("option","stop");
                // On Android O and later the stop intent goes through startForegroundService, so
                // the receiving service is expected to call startForeground promptly; older
                // versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }

			    Intent intent1 = new Intent();
			    intent1.setClass(activity, BackgroundService.class);
			    intent1.putExtra("option","stop");
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent1);
                } else {
                    activity.startService(intent1);
                }

                // The other Activities tracked by AllApplication are finished first, then this one
                // with a fade transition.
                AllApplication.getInstance().finishAllActivities();
                activity.finish();
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        } catch (Exception ex) {
        }

        AppState.remoteName = null;
        AppState.remoteId = null;
        AppState.deviceIp = null;

        // Ends the app's own process, so nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

} // end class AppExitHelper

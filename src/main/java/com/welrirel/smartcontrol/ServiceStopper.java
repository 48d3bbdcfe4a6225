/*
 * Shuts down background work and tells the device to stop. With an activity, it cancels
 * notification 1 and every scheduled job of the app, then sends the stop option to both background
 * services. With a device address, a worker thread requests /stop when versionNumber is below
 * 20170822, then /exit, and asks multi-room peers to stop. requestDone is false while that thread
 * runs and true when it ends.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class ServiceStopper {

    /**
     * Copied from AppState.deviceIp at construction, so the worker thread targets that address
     * even if the shared value changes later.
     */
    private String serverAddress;

    ServiceStopper(Activity activity) {
        Intent intent;
        try {
            if (null != activity) {
                NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (null != notificationManager)
                    notificationManager.cancel(1);
                // cancelAll removes every job this app has scheduled, including those set up
                // through ScheduledJobHelper.
                JobScheduler jobScheduler = (JobScheduler)activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancelAll();
                intent = new Intent();
                intent.setClass(activity, BackgroundPortService.class);
                // Services are told to stop by a start intent carrying option stop, so from API 26
                // this still goes through startForegroundService.
                intent.putExtra("option", "stop");
                if (Build.VERSION.SDK_INT >= 26)
                    activity.startForegroundService(intent);
                else
                    activity.startService(intent);
                intent = new Intent();
                intent.setClass(activity, BackgroundService.class);
                intent.putExtra("option", "stop");
                if (Build.VERSION.SDK_INT >= 26)
                    activity.startForegroundService(intent);
                else
                    activity.startService(intent);
            }
            if (null != AppState.deviceIp) {
                serverAddress = AppState.deviceIp;
                AppState.requestDone = false;
                new Thread() {
                    @Override
                    public void run() {
                        String url;
                        HttpURLConnection urlConnection;
                        BufferedReader rd;
                        try {
                            // Both requests share one try, so a failed /stop also skips /exit.
                            if (AppState.versionNumber < 20170822) {
                                url = "http://" + serverAddress + "/stop";
                                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                                // Only the connect timeout is set, so reading the single response
                                // line has no limit set here.
                                urlConnection.setConnectTimeout(1000);
                                InputStream in = urlConnection.getInputStream();
                                rd = new BufferedReader(new InputStreamReader(in));
                                rd.readLine();
                            }
                            url = "http://" + serverAddress + "/exit";
                            urlConnection = (HttpURLConnection) new URL(url).openConnection();
                            urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                            urlConnection.setConnectTimeout(1000);
                            InputStream in = urlConnection.getInputStream();
                            rd = new BufferedReader(new InputStreamReader(in));
                            rd.readLine();
                            if (AppState.multiRoomIps.size() > 0)
                                new DeviceCommand("multi_stop", "");
                        }
                        catch (Exception ignore) {

                        }
                        finally {
                            // Runs even when a request fails, releasing any code polling
                            // requestDone.
                            AppState.requestDone = true;
                        }
                    }
                }.start();
            }
        }
        catch (Exception ignore) {}
    }
}

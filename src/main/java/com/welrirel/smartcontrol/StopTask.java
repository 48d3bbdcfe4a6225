package com.welrirel.smartcontrol;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

/**
 * Waits for the previous request to finish, then issues StopRequester and stops local and
 * multi-room playback before handing over to StopFinisher.
 */
class StopTask implements Runnable {

    final LocalListActivity activity;
    final boolean goHome;

    StopTask(LocalListActivity activity, boolean goHome) {
        this.activity = activity;
        this.goHome = goHome;
    }

    public void run() {
        // Re-posts itself every 500 ms until the previous request has finished.
        if (AppState.requestDone) {
            // On other devices the scheduled job is cancelled. The id must match the one it was
            // scheduled with.
            new StopRequester();
            // These devices run the local playback as a service instead of a scheduled job.
            if (AppState.manufacturer.equals("HUAWEI") || Build.VERSION.SDK_INT == 21) {
                Intent intent = new Intent();
                intent.setClass(activity.activity, LocalService.class);
                intent.putExtra("option", "stop");
                activity.startService(intent);
            } else {
                ((JobScheduler) activity.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(3388005);
            }
            if (AppState.multiRoomClients.size() > 0) {
                Intent intent = new Intent();
                intent.setClass(activity.activity, MultiRoomService.class);
                intent.putExtra("option", "stop");
                activity.startService(intent);
            }
            // The new handler is stored in the activity so cancelHandlers can still drop the
            // finishing step.
            activity.pollHandler = new Handler();
            activity.pollHandler.postDelayed(new StopFinisher(this), 100);
        } else {
            activity.pollHandler.postDelayed(this, 500);
        }
    }
}

/*
 * Starts background work suited to the connected device. Devices with versionNumber below 20191224
 * and a platformType other than 1 use BackgroundService or BackgroundJobService; all others use
 * the port variants. On HUAWEI devices or API 21 the service is started directly, as a foreground
 * service from API 26. Elsewhere a job is scheduled through ScheduledJobHelper.
 */
package com.welrirel.smartcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.welrirel.smartcontrol.pm.AppState;

class ServiceStarter {

    ServiceStarter(Activity activity) {
        Intent intent;
        if (AppState.versionNumber < 20191224 && AppState.platformType != 1) {
            if (AppState.manufacturer.equals("HUAWEI") || Build.VERSION.SDK_INT == 21) {
                intent = new Intent();
                intent.setClass(activity, BackgroundService.class);
                intent.putExtra("option", "start");
                // From API 26 a background app must use startForegroundService, which obliges the
                // service to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= 26)
                    activity.startForegroundService(intent);
                else
                    activity.startService(intent);
            }
            else
                new ScheduledJobHelper(activity, BackgroundJobService.class, new PersistableBundle(), 3388200);
        }
        else {
            if (AppState.manufacturer.equals("HUAWEI") || Build.VERSION.SDK_INT == 21) {
                intent = new Intent();
                intent.setClass(activity, BackgroundPortService.class);
                intent.putExtra("option", "start");
                if (Build.VERSION.SDK_INT >= 26)
                    activity.startForegroundService(intent);
                else
                    activity.startService(intent);
            }
            else
                new ScheduledJobHelper(activity, BackgroundPortJobService.class, new PersistableBundle(), 3388200);
        }
    }

}

/*
 * Waits until AppState.requestDone shows no request pending, checking every 100 ms, then sends the
 * device an AirableAction request for the url. One second later it posts an AirablePollTask to
 * collect the reply.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class AirablePlayTask implements Runnable {
    final CloudMusicActivity activity;
    final String url;
    final String title;

    AirablePlayTask(CloudMusicActivity activity, String url, String title) {
        this.activity = activity;
        this.url = url;
        this.title = title;
    }

    public void run() {
        if (AppState.requestDone) {
            String url = "http://" + AppState.deviceIp + "/AirableAction?url=" + this.url;
            new HttpFetcher(url, 40000);
            this.activity.requestHandler = new Handler();
            this.activity.requestHandler.postDelayed(new AirablePollTask(this), 1000);
        } else {
            // The activity's requestHandler must already be set, or this retry throws.
            this.activity.requestHandler.postDelayed(this, 100);
        }
    }
}

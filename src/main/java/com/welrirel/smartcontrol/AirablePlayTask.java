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
        if (AppState.connected) {
            String url = "http://" + AppState.deviceIp + "/AirableAction?url=" + this.url;
            new HttpFetcher(url, 40000);
            this.activity.handler = new Handler();
            this.activity.handler.postDelayed(new AirablePollTask(this), 1000);
        } else {
            this.activity.handler.postDelayed(this, 100);
        }
    }
}

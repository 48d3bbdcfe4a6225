package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class SearchStationTask implements Runnable {
    final MainActivity activity;
    final String query;

    SearchStationTask(MainActivity activity, String query) {
        this.activity = activity;
        this.query  = query;
    }

    @Override
    public void run() {
        if(AppState.ready) {
            activity.taskHandler.removeCallbacksAndMessages(null);

            String urlQuery = query.replace(" ", "@SPACE@");
            String url = "http://" + AppState.deviceIp + "/searchstn?str=" + urlQuery;

            new HttpFetcher(url, 60000);

            activity.taskHandler = new Handler();
            activity.taskHandler.postDelayed(new DelayedSearchRunnable(this), 1000);
        } else {
            activity.taskHandler.postDelayed(this, 500);
        }
    }
}

package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.player.AppState;

class LocalSearchStationTask implements Runnable {
    final StationListFragment fragment;
    final String query;

    LocalSearchStationTask(StationListFragment localFragment, String str) {
        this.fragment = localFragment;
        this.query = str;
    }

    @Override
    public void run() {
        if (AppState.connected) {
            new HttpFetcher("http://" + AppState.host + "/searchstn?str=" + this.query.replace(" ", "@SPACE@"), 60000);
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new LocalSearchStationReadyCheck(this), 1000L);
            return;
        }
        fragment.handler.postDelayed(this, 500L);
    }
}

package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.player.AppState;

class SearchStationTask implements Runnable {
    final MediaListFragment fragment;
    final String query;

    SearchStationTask(MediaListFragment mediaListFragment, String str) {
        this.fragment = mediaListFragment;
        this.query = str;
    }

    @Override
    public void run() {
        if (AppState.connected) {
            new HttpFetcher("http://" + AppState.host + "/searchstn?str=" + this.query.replace(" ", "@SPACE@"), 60000);
            fragment.pollHandler = new Handler();
            fragment.pollHandler.postDelayed(new SearchStationReadyCheck(this), 1000L);
            return;
        }
        fragment.pollHandler.postDelayed(this, 200L);
    }
}

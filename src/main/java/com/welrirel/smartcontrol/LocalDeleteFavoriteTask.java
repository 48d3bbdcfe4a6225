package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.player.AppState;

class LocalDeleteFavoriteTask implements Runnable {
    final StationListFragment fragment;
    final String item;

    LocalDeleteFavoriteTask(StationListFragment localFragment, String str) {
        this.fragment = localFragment;
        this.item = str;
    }

    @Override
    public void run() {
        if (AppState.connected) {
            new HttpFetcher("http://" + AppState.host + "/delfav?item=" + this.item, 30000);
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new LocalDeleteFavoriteReadyCheck(this), 1000L);
            return;
        }
        fragment.handler.postDelayed(this, 500L);
    }
}

/*
 * Waits in 500 ms steps for AppState.requestDone, then starts an HttpFetcher on the device's
 * delfav URL for the item. One second later it runs LocalDeleteFavoriteReadyCheck on a new handler
 * stored in the ListFragment.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class LocalDeleteFavoriteTask implements Runnable {
    final ListFragment fragment;
    final String item;

    LocalDeleteFavoriteTask(ListFragment localFragment, String str) {
        this.fragment = localFragment;
        this.item = str;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            new HttpFetcher("http://" + AppState.deviceIp + "/delfav?item=" + this.item, 30000);
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new LocalDeleteFavoriteReadyCheck(this), 1000L);
            return;
        }
        fragment.handler.postDelayed(this, 500L);
    }
}

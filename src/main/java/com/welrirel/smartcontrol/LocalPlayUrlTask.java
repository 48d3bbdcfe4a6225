/*
 * Waits in 500 ms steps for AppState.requestDone, then starts an HttpFetcher for the device's
 * play_url request with the item id. It keeps title and subtitle for LocalPlayUrlReadyCheck, which
 * it schedules one second later on a new handler.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class LocalPlayUrlTask implements Runnable {
    final ListFragment fragment;
    final String id;
    final String title;
    final String subtitle;

    LocalPlayUrlTask(ListFragment localFragment, String str, String str2, String str3) {
        this.fragment = localFragment;
        this.id = str;
        this.title = str2;
        this.subtitle = str3;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            new HttpFetcher("http://" + AppState.deviceIp + "/play_url?id=" + this.id, 30000);
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new LocalPlayUrlReadyCheck(this), 1000L);
            return;
        }
        // Reposting relies on the fragment already having a handler while the flag is false.
        fragment.handler.postDelayed(this, 500L);
    }
}

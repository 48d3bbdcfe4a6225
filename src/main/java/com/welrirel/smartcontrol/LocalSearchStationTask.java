/*
 * Waits in 500 ms steps for AppState.requestDone, then starts an HttpFetcher for the device's
 * searchstn request and schedules LocalSearchStationReadyCheck one second later on a new handler.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class LocalSearchStationTask implements Runnable {
    final ListFragment fragment;
    final String query;

    LocalSearchStationTask(ListFragment localFragment, String str) {
        this.fragment = localFragment;
        this.query = str;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            // Spaces are replaced by the literal token "@SPACE@" instead of being URL-encoded; for
            // example, "jazz fm" is sent as "jazz@SPACE@fm".
            new HttpFetcher("http://" + AppState.deviceIp + "/searchstn?str=" + this.query.replace(" ", "@SPACE@"), 60000);
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new LocalSearchStationReadyCheck(this), 1000L);
            return;
        }
        fragment.handler.postDelayed(this, 500L);
    }
}

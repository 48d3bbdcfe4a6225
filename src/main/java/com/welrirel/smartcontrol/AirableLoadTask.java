/*
 * Waits for the shared AppState.requestDone flag, rechecking every 200 ms. It then starts an
 * HttpFetcher for the device's list_airable URL built from AirableListFragment.currentUrl, and
 * after one second hands off to AirableReadyCheck.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class AirableLoadTask implements Runnable {
    final AirableListFragment fragment;
    final String response;

    AirableLoadTask(AirableListFragment fragment, String str) {
        this.fragment = fragment;
        this.response = str;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            new HttpFetcher("http://" + AppState.deviceIp + "/list_airable?url=" + AirableListFragment.currentUrl, 120000);
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new AirableReadyCheck(this), 1000L);
            return;
        }
        // Until the flag is set, this task reposts itself on the fragment's current handler, so
        // that handler must already exist.
        fragment.handler.postDelayed(this, 200L);
    }
}

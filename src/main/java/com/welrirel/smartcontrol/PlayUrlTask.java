/*
 * Waits in 500 ms steps for AppState.requestDone, then starts an HttpFetcher for the device's
 * play_url request with the id. One second later it runs PlayUrlReadyCheck on a new pollHandler,
 * which carries the title and subtitle forward.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class PlayUrlTask implements Runnable {
    final MediaListFragment fragment;
    final String id;
    final String title;
    final String subtitle;

    PlayUrlTask(MediaListFragment fragment, String str, String str2, String str3) {
        this.fragment = fragment;
        this.id = str;
        this.title = str2;
        this.subtitle = str3;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            new HttpFetcher("http://" + AppState.deviceIp + "/play_url?id=" + this.id, 30000);
            fragment.pollHandler = new Handler();
            fragment.pollHandler.postDelayed(new PlayUrlReadyCheck(this), 1000L);
            return;
        }
        // While the flag is false, the existing pollHandler must not be null, since reposting goes
        // through it.
        fragment.pollHandler.postDelayed(this, 500L);
    }
}

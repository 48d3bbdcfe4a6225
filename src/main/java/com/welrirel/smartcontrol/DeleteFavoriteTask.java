/*
 * Waits in 300 ms steps for AppState.requestDone, then starts an HttpFetcher on the device's
 * delfav URL for the item. One second later it runs DeleteFavoriteReadyCheck on a freshly created
 * pollHandler.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class DeleteFavoriteTask implements Runnable {
    final MediaListFragment fragment;
    final String item;

    DeleteFavoriteTask(MediaListFragment mediaListFragment, String str) {
        this.fragment = mediaListFragment;
        this.item = str;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            new HttpFetcher("http://" + AppState.deviceIp + "/delfav?item=" + this.item, 30000);
            fragment.pollHandler = new Handler();
            fragment.pollHandler.postDelayed(new DeleteFavoriteReadyCheck(this), 1000L);
            return;
        }
        // While the flag is false, reposting uses the existing pollHandler, which must not be
        // null.
        fragment.pollHandler.postDelayed(this, 300L);
    }
}

/*
 * Sends the delete request for one preset slot once AppState.requestDone allows, re-posting itself
 * every 200 ms on the fragment's handler until then, and then hands off to DabDeletePresetCheck.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class DabDeletePresetTask implements Runnable {
    final DabListFragment fragment;
    final int presetIndex;

    DabDeletePresetTask(DabListFragment dabListFragment, int i) {
        fragment = dabListFragment;
        presetIndex = i;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            // send command
            String url = "http://" +
                    AppState.deviceIp + "/delDABpreset?item=" + presetIndex;
            new HttpFetcher(url, 30000);

            // check result
            fragment.handler = new Handler();
            fragment.handler.postDelayed(new DabDeletePresetCheck(this), 1000);
        } else {
            fragment.handler.postDelayed(this, 200);
        }
    }
}

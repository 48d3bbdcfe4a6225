/*
 * Sends setDABpreset for the activity's current stationKey and slot once AppState.requestDone is
 * true, retrying every 500 ms on the owner's handler. It then hands the reply to a PresetRetry on
 * a fresh handler.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class PresetSender implements Runnable {
    final DABActivity owner;
    final int position;

    PresetSender(DABActivity activity, int pos) {
        owner = activity;
        position = pos;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            final String url = "http://" + AppState.deviceIp + "/setDABpreset?item=" + DABActivity.stationKey + "&pos=" + position;
            new HttpFetcher(url, 0);
            owner.handler = new Handler();
            owner.handler.postDelayed(new PresetRetry(this), 1000);
        } else {
            owner.handler.postDelayed(this, 500);
        }
    }
}

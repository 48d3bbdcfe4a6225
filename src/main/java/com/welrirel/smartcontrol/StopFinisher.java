/*
 * Runs as the final step of the stop chain. Once AppState.requestDone is true, it restores ready,
 * hides the loading layout and player bar, sets playerVisibleFlag to "N", and calls goToChild when
 * goHome is set. Otherwise it retries every 500 ms.
 */
package com.welrirel.smartcontrol;

import android.widget.LinearLayout;

import com.welrirel.smartcontrol.pm.AppState;

class StopFinisher implements Runnable {

    final StopTask task;

    StopFinisher(StopTask task) {
        this.task = task;
    }

    public void run() {
        if (AppState.requestDone) {
            LocalListActivity.ready = true;
            task.activity.loadingLayout.setVisibility(LinearLayout.GONE);
            task.activity.playerLayout.setVisibility(LinearLayout.GONE);
            AppState.playerVisibleFlag = "N";
            if (task.goHome) {
                task.activity.goToChild();
            }
        } else {
            task.activity.pollHandler.postDelayed(this, 500);
        }
    }
}

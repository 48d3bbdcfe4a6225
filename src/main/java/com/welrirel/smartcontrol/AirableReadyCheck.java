/*
 * Second stage after AirableLoadTask: polls AppState.requestDone every 200 ms, then sets
 * AirableListFragment.ready and passes the task's stored response string to the fragment's
 * handleResponse.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class AirableReadyCheck implements Runnable {
    final AirableLoadTask task;

    AirableReadyCheck(AirableLoadTask airableLoadTask) {
        this.task = airableLoadTask;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            AirableListFragment.ready = true;
            this.task.fragment.handleResponse(this.task.response);
            return;
        }
        this.task.fragment.handler.postDelayed(this, 200L);
    }
}

/*
 * Polls AppState.requestDone every second; once the flag is set, marks ListFragment.ready and
 * opens the child view for the task's search query through openChild.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class LocalSearchStationReadyCheck implements Runnable {
    final LocalSearchStationTask task;

    LocalSearchStationReadyCheck(LocalSearchStationTask localSearchStationTask) {
        this.task = localSearchStationTask;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            ListFragment.ready = true;
            this.task.fragment.openChild(this.task.query);
        } else {
            this.task.fragment.handler.postDelayed(this, 1000L);
        }
    }
}

/*
 * Polls AppState.requestDone every 200 ms on the pollHandler; once the flag is set, marks
 * MediaListFragment.actionReady and passes the task's query to handleResult.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class SearchStationReadyCheck implements Runnable {
    final SearchStationTask task;

    SearchStationReadyCheck(SearchStationTask searchStationTask) {
        this.task = searchStationTask;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            MediaListFragment.actionReady = true;
            this.task.fragment.handleResult(this.task.query);
        } else {
            this.task.fragment.pollHandler.postDelayed(this, 200L);
        }
    }
}

/*
 * Checks every 500 ms on the activity's task handler until the device request is done, then marks
 * the main activity ready and opens the station list for the search query.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class DelayedSearchRunnable implements Runnable {
    final SearchStationTask searchTask;

    DelayedSearchRunnable(SearchStationTask searchTask){
        this.searchTask = searchTask;
    }

    @Override
    public void run() {
        if(AppState.requestDone) {
            MainActivity.actionReady = true;
            searchTask.activity.openListActivity(searchTask.query);
        } else {
            searchTask.activity.taskHandler.postDelayed(this, 500);
        }
    }
}

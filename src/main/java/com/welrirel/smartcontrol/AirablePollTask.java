/*
 * Waits in 100 ms steps on the activity's requestHandler for the play task's request to finish.
 * Then it hands the title and AppState.responseText to the activity if that is still active.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class AirablePollTask implements Runnable {
    final AirablePlayTask playTask;

    AirablePollTask(AirablePlayTask task) {
        this.playTask = task;
    }

    public void run() {
        if (AppState.requestDone) {
            if (CloudMusicActivity.active) {
                final AirablePlayTask playTask = this.playTask;
                playTask.activity.handleResponse(playTask.title, AppState.responseText);
            }
            // Runs whether or not the response was delivered.
            this.playTask.activity.scheduleUpdate(1000);
        } else {
            this.playTask.activity.requestHandler.postDelayed(this, 100);
        }
    }
}

package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class AirablePollTask implements Runnable {
    final AirablePlayTask playTask;

    AirablePollTask(AirablePlayTask task) {
        this.playTask = task;
    }

    public void run() {
        if (AppState.connected) {
            if (CloudMusicActivity.autoPlay) {
                final AirablePlayTask playTask = this.playTask;
                playTask.activity.updatePlaying(playTask.title, AppState.airableName);
            }
            this.playTask.activity.refreshStatus(1000);
        } else {
            this.playTask.activity.handler.postDelayed(this, 100);
        }
    }
}

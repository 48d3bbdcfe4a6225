/*
 * Rechecks every 200 ms until AppState.requestDone is set and AppState.deviceIp is not empty. It
 * then calls the MediaListFragment's playWithUrl with the task's id, title and subtitle.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class PlayUrlReadyCheck implements Runnable {
    final PlayUrlTask task;

    PlayUrlReadyCheck(PlayUrlTask playUrlTask) {
        this.task = playUrlTask;
    }

    @Override
    public void run() {
        if (!AppState.requestDone || AppState.deviceIp.equals("")) {
            this.task.fragment.pollHandler.postDelayed(this, 200L);
            return;
        }
        this.task.fragment.playWithUrl((this.task.id), (this.task.title), (this.task.subtitle));
    }
}

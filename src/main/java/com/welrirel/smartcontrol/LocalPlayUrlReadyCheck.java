/*
 * Rechecks every second until AppState.requestDone is set and AppState.deviceIp is not empty. It
 * then passes the task's id, title and subtitle to the fragment's handlePlayUrlResult.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class LocalPlayUrlReadyCheck implements Runnable {
    final LocalPlayUrlTask task;

    LocalPlayUrlReadyCheck(LocalPlayUrlTask localPlayUrlTask) {
        this.task = localPlayUrlTask;
    }

    @Override
    public void run() {
        if (!AppState.requestDone || AppState.deviceIp.equals("")) {
            this.task.fragment.handler.postDelayed(this, 1000L);
            return;
        }
        this.task.fragment.handlePlayUrlResult((this.task.id), (this.task.title), (this.task.subtitle));
    }
}

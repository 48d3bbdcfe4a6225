/*
 * Checks AppState.requestDone every 500 ms after the PlayPause request. Once it is set, it stores
 * the task's notice as AppState.pendingNotice and restarts the service's status polling.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class ReadyWaiter implements Runnable {
    final PlayPauseTask playPauseTask;


    ReadyWaiter(PlayPauseTask playPause) {
        playPauseTask = playPause;
    }
    @Override
    public void run() {
        if (AppState.requestDone) {
            AppState.pendingNotice = playPauseTask.notice;
            playPauseTask.service.schedulePoll(500);
        } else {
            playPauseTask.service.commandHandler.postDelayed(this, 500);
        }
    }
}

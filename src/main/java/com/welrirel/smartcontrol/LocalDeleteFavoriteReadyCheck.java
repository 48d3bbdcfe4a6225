/*
 * Polls AppState.requestDone every 500 ms on the ListFragment's handler; once the flag is set,
 * calls handleHotKeyResponse with the item from LocalDeleteFavoriteTask.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class LocalDeleteFavoriteReadyCheck implements Runnable {
    final LocalDeleteFavoriteTask task;

    LocalDeleteFavoriteReadyCheck(LocalDeleteFavoriteTask localDeleteFavoriteTask) {
        this.task = localDeleteFavoriteTask;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            this.task.fragment.handleHotKeyResponse(this.task.item);
        } else {
            this.task.fragment.handler.postDelayed(this, 500L);
        }
    }
}

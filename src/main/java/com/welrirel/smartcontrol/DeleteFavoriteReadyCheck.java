/*
 * Polls AppState.requestDone every 300 ms on the fragment's pollHandler; once the flag is set,
 * calls refreshPresets on the MediaListFragment with the DeleteFavoriteTask's item.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class DeleteFavoriteReadyCheck implements Runnable {
    final DeleteFavoriteTask task;

    DeleteFavoriteReadyCheck(DeleteFavoriteTask deleteFavoriteTask) {
        this.task = deleteFavoriteTask;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            this.task.fragment.refreshPresets(this.task.item);
        } else {
            this.task.fragment.pollHandler.postDelayed(this, 300L);
        }
    }
}

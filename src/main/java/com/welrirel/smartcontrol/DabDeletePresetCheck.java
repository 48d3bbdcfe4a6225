/*
 * Polls every 200 ms until AppState.requestDone is set, then has the task's fragment read the
 * delete reply and reload its list for presetIndex.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class DabDeletePresetCheck implements Runnable {
    final DabDeletePresetTask task;

    DabDeletePresetCheck(DabDeletePresetTask deletePresetTask) {
        task = deletePresetTask;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            task.fragment.refreshPresets(task.presetIndex);
        } else {
            task.fragment.handler.postDelayed(this, 200);
        }
    }
}

/*
 * Polls AppState.requestDone every 200 ms, then passes the stored preset position to
 * parsePresetResult, which reloads the favourites.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class RetryPresetTask implements Runnable {
	final DeletePresetTask owner;
	
	RetryPresetTask(DeletePresetTask task) {
		owner = task;
	}

	public void run() {
		if (AppState.requestDone) {
			owner.activity.parsePresetResult(owner.position);
		} else {
			owner.activity.handler.postDelayed(this, 200);
		}
	}
}

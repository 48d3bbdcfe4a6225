/*
 * Checks every 500 ms until the PlayPause request finishes, then stores the parent's notice in
 * AppState.pendingNotice and restarts the service's polling.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class PlayPauseWaitRunnable implements Runnable {
	final PlayPauseRunnable parent;

	PlayPauseWaitRunnable(PlayPauseRunnable parent){this.parent=parent;}

	public void run() {
		if (AppState.requestDone) {
			AppState.pendingNotice = parent.song;
			parent.service.startPolling(500);
		}
		else parent.service.actionHandler.postDelayed(this, 500);
	}
}

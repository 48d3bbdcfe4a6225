/*
 * Waits, re-posting every 500 ms, until no request is pending, then sends the device's PlayPause
 * command and hands the wait for its reply to PlayPauseWaitRunnable on a fresh actionHandler.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class PlayPauseRunnable implements Runnable {
	final CloudMusicJobService service;
	final String song;

	PlayPauseRunnable(CloudMusicJobService service, String song){
		this.service=service;
		this.song=song;
	}

	public void run() {
		if (AppState.requestDone) {
			String sUrl="http://" + AppState.deviceIp + "/" + "PlayOP?cmd=PlayPause";
			new HttpFetcher(sUrl,10000);
			service.actionHandler = new Handler();
			service.actionHandler.postDelayed(new PlayPauseWaitRunnable(this), 1000);
		}
		else service.actionHandler.postDelayed(this, 500);
	}
}

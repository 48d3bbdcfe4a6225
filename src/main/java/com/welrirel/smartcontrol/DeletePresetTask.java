/*
 * Waits for AppState.requestDone, sends the delete URL for the 1-based preset position, then posts
 * RetryPresetTask after 1000 ms to await and parse the reply.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;
import android.util.Log;

import com.welrirel.smartcontrol.pm.AppState;

class DeletePresetTask implements Runnable {
	final FMListActivity activity;
	final int position;
	
	DeletePresetTask(FMListActivity listActivity, int pos) {
		activity = listActivity;
		position = pos;
	}

	public void run() {
		if (AppState.requestDone) {
			String url = "http://" + AppState.deviceIp + "/delFMpreset?item=" + position;
			Log.i(FMListActivity.LOG_TAG, "DeletePreset URL : " + url);
			new HttpFetcher(url, 30000);
			// The new Handler replaces the activity's field, and RetryPresetTask reposts through
			// that field.
			activity.handler = new Handler();
			activity.handler.postDelayed(new RetryPresetTask(this), 1000);
		} else {
			activity.handler.postDelayed(this, 200);
		}
	}
}

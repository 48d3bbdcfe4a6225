package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

/**
 * FM auto-search task.
 * Once authentication has finished, requests device-side FM autosearch and then updates the progress.
 */
class FmAutosearchTask implements Runnable {
	final FMActivity activity;
	
	
	FmAutosearchTask(FMActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (AppState.authReady) {
			FMActivity.retryCount = 0;
			
    		final String applyUrl = "http://" + AppState.deviceIp + "/SetFMAutosearch";
        	new HttpFetcher(applyUrl, 30000);
            
        	activity.handler = new Handler();
        	Runnable runnableOther = new Runnable() {
        		@Override
	             public void run() {
	        		 if (AppState.authReady) {
	        			 activity.schedulePoll(100);
	        		 } else {
	        			 activity.handler.postDelayed(this, 100);
	        		 }
	             }
	        	};  
	        	
			 activity.handler.postDelayed(runnableOther, 1000);
		} else {
			activity.handler.postDelayed(this, 100);
		}
	}
}

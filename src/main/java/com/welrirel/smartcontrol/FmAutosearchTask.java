package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

/**
 * FM auto-search task.
 * Once the device is free, requests device-side FM autosearch and then resumes the status polling that shows its progress.
 */
class FmAutosearchTask implements Runnable {
	final FMActivity activity;
	
	
	FmAutosearchTask(FMActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (AppState.requestDone) {
			FMActivity.retryCount = 0;
			
    		final String applyUrl = "http://" + AppState.deviceIp + "/SetFMAutosearch";
        	new HttpFetcher(applyUrl, 30000);
            
        	activity.handler = new Handler();
        	Runnable runnableOther = new Runnable() {
        		@Override
	             public void run() {
	        		 if (AppState.requestDone) {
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

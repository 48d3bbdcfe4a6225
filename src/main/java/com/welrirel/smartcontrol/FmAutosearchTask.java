package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.player.AppState;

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
			FMActivity.autosearchProgress = 0;
			
    		final String applyUrl = "http://" + AppState.remoteHost + "/SetFMAutosearch";
        	new PlayUrlRequest(applyUrl, 30000);
            
        	activity.autosearchHandler = new Handler();
        	Runnable runnableOther = new Runnable() {
        		@Override
	             public void run() {
	        		 if (AppState.authReady) {
	        			 activity.updateAutosearchProgress(100);
	        		 } else {
	        			 activity.autosearchHandler.postDelayed(this, 100);
	        		 }
	             }
	        	};  
	        	
			 activity.autosearchHandler.postDelayed(runnableOther, 1000);
		} else {
			activity.autosearchHandler.postDelayed(this, 100);
		}
	}
}

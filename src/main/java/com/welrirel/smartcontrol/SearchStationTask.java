/*
 * Runs a station search on the device once AppState.requestDone allows it, retrying on a handler
 * until then. It works for either the main activity or a media list fragment. It sends the query
 * to /searchstn with spaces replaced by "@SPACE@", then hands off to a delayed ready check:
 * DelayedSearchRunnable for the activity, SearchStationReadyCheck for the fragment.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class SearchStationTask implements Runnable {
    final MainActivity activity;
    final MediaListFragment fragment;
    final String query;

    SearchStationTask(MainActivity activity, String query) {
        this.activity = activity;
        this.fragment = null;
        this.query  = query;
    }

    SearchStationTask(MediaListFragment mediaListFragment, String str) {
        this.activity = null;
        this.fragment = mediaListFragment;
        this.query = str;
    }

    @Override
    public void run() {
        if (fragment != null) {
            runForFragment();
            return;
        }
        if(AppState.requestDone) {
            // Empties the old handler before it is replaced, so pending checks from earlier
            // searches never run. For example, "jazz fm" is sent as "jazz@SPACE@fm".
            activity.taskHandler.removeCallbacksAndMessages(null);

            String urlQuery = query.replace(" ", "@SPACE@");
            String url = "http://" + AppState.deviceIp + "/searchstn?str=" + urlQuery;

            new HttpFetcher(url, 60000);

            activity.taskHandler = new Handler();
            activity.taskHandler.postDelayed(new DelayedSearchRunnable(this), 1000);
        } else {
            activity.taskHandler.postDelayed(this, 500);
        }
    }

    private void runForFragment() {
        if (AppState.requestDone) {
            new HttpFetcher("http://" + AppState.deviceIp + "/searchstn?str=" + this.query.replace(" ", "@SPACE@"), 60000);
            fragment.pollHandler = new Handler();
            fragment.pollHandler.postDelayed(new SearchStationReadyCheck(this), 1000L);
            return;
        }
        fragment.pollHandler.postDelayed(this, 200L);
    }
}

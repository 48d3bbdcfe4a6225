/*
 * Waits, re-posting itself every 500 ms, for AppState.requestDone. It then creates an HttpFetcher
 * for the device's play_url address built from deviceIp and id, gives the activity a new Handler
 * and schedules PlayUrlCheck one second later.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class PlayUrlSender implements Runnable
{
    final IRActivity activity;
    final String id;
    final String name;
    final String type;

    PlayUrlSender(IRActivity activity, String id, String name, String type)
    {
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.type = type;
    }

    @Override
    public void run()
    {
        if (AppState.requestDone)
        {
            String url = "http://" + AppState.deviceIp + "/play_url?id=" + id;
            new HttpFetcher(url, 60000);
            activity.handler = new Handler();
            activity.handler.postDelayed(new PlayUrlCheck(this), 1000);
        }
        else activity.handler.postDelayed(this, 500);
    }
}

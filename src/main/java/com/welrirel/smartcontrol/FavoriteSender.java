package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class FavoriteSender implements Runnable
{
    final IRActivity activity;
    final int favPos;

    FavoriteSender(IRActivity activity, int favPos)
    {
        this.activity = activity;
        this.favPos = favPos;
    }

    @Override
    public void run()
    {
        // Waits for AppState.requestDone by re-posting itself every 500 ms; once ready, sends setfav and
        // runs FavoriteApply one second later.
        if (AppState.requestDone)
        {
            String url = "http://" + AppState.deviceIp + "/setfav?id=" + IRActivity.favoriteId + "&item=" + IRActivity.favoriteItem + "&favpos=" + favPos;
            new HttpFetcher(url, 60000);
            activity.handler = new Handler();
            activity.handler.postDelayed(new FavoriteApply(this), 1000);
        }
        else activity.handler.postDelayed(this, 500);
    }
}

/*
 * Waits, re-posting itself every 500 ms, until AppState.requestDone is true. It then creates a
 * StopRequester, gives the activity a new Handler and schedules PlayCommandCheck one second later,
 * which reads this sender's name, type and value.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class PlayCommandSender implements Runnable
{
    final IRActivity activity;
    final String name;
    final String type;
    final String value;

    PlayCommandSender(IRActivity activity, String name, String type, String value)
    {
        this.activity = activity;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    @Override
    public void run()
    {
        if (AppState.requestDone)
        {
            new StopRequester();
            activity.handler = new Handler();
            activity.handler.postDelayed(new PlayCommandCheck(this), 1000);
        }
        else activity.handler.postDelayed(this, 500);
    }
}

/*
 * Follows PlayUrlSender: re-checks AppState.requestDone every second and, once it is true, calls
 * playUrl with the sender's name and type.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class PlayUrlCheck implements Runnable
{
    final PlayUrlSender sender;

    PlayUrlCheck(PlayUrlSender sender)
    {
        this.sender = sender;
    }

    @Override
    public void run()
    {
        if (AppState.requestDone) sender.activity.playUrl(sender.name, sender.type);
        else sender.activity.handler.postDelayed(this, 1000);
    }
}

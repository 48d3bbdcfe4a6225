/*
 * Second step after PlayCommandSender: re-checks AppState.requestDone every second, then sets
 * IRActivity.commandSent and picks one outcome. A response containing INVALID_CMD goes to
 * handleInvalidCommand. With cached items, autoPlay "Y", the manufacturer check passed and API
 * above 21, it plays by command; otherwise it calls startPlayback.
 */
package com.welrirel.smartcontrol;

import android.os.Build;

import com.welrirel.smartcontrol.pm.AppState;

class PlayCommandCheck implements Runnable
{
    final PlayCommandSender sender;

    PlayCommandCheck(PlayCommandSender sender)
    {
        this.sender = sender;
    }

    @Override
    public void run()
    {
        if (AppState.requestDone)
        {
            IRActivity.commandSent = true;
            if (AppState.responseText.contains("INVALID_CMD")) sender.activity.handleInvalidCommand();
            else if (AppState.cachedItems.length() > 0 && AppState.autoPlay.equals("Y") && !AppState.manufacturer.equals("HUAWEI") && Build.VERSION.SDK_INT > 21)
                sender.activity.playWithCommand(sender.name, sender.type, sender.value);
            else sender.activity.startPlayback(sender.value, sender.type, "");
        }
        else sender.activity.handler.postDelayed(this, 1000);
    }
}

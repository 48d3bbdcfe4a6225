/*
 * Once AppState.requestDone is true, applies the sender's favorite position to the activity; until
 * then it re-posts itself every 500 ms on the activity's handler.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class FavoriteApply implements Runnable
{
    final FavoriteSender sender;

    FavoriteApply(FavoriteSender sender)
    {
        this.sender = sender;
    }

    @Override
    public void run()
    {
        if (AppState.requestDone) sender.activity.applyFavorite(sender.favPos);
        else sender.activity.handler.postDelayed(this, 500);
    }
}

/*
 * Opens LaunchActivity for every broadcast it receives, adding the new-task flag because a
 * receiver's context has no activity task to start into.
 */
package com.welrirel.smartcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        Intent mainIntent = new Intent(paramContext, LaunchActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        paramContext.startActivity(mainIntent);
    }
}

/*
 * Runs the app's exit helper, with no activity, whenever this broadcast is received.
 */
package com.welrirel.smartcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new AppExitHelper(null);
    }

}

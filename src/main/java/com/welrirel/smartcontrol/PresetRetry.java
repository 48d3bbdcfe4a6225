/*
 * Waits for the setDABpreset request started by PresetSender, polling every second on the owner's
 * handler, then passes the slot to handleAddResponse.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

class PresetRetry implements Runnable {
    final PresetSender sender;

    PresetRetry(PresetSender s) {
        sender = s;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            sender.owner.handleAddResponse(sender.position);
        } else {
            sender.owner.handler.postDelayed(this, 1000);
        }
    }
}

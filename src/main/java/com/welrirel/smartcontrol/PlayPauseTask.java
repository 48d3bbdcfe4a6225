/*
 * Waits until AppState.requestDone, checking every 500 ms on the service's commandHandler, then
 * sends a PlayPause command to the device. It then hands off to ReadyWaiter, which stores the
 * notice once that request finishes.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

class PlayPauseTask implements Runnable {

    final String notice;
    final CloudMusicService service;

    PlayPauseTask(CloudMusicService service2, String notice2) {
        service = service2 ;
        notice = notice2;
    }

    @Override
    public void run() {
        if (AppState.requestDone) {
            String playPause = "http://" + AppState.deviceIp + "/PlayOP?cmd=PlayPause";
            new HttpFetcher(playPause, 10000);
            service.commandHandler = new Handler();
            service.commandHandler.postDelayed(new ReadyWaiter(this), 1000);
            return;
        }
        service.commandHandler.postDelayed(this, 500);
    }
}

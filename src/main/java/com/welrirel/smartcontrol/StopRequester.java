/*
 * Queues a /stop request to the device behind any request still in flight. A Handler polls
 * AppState.requestDone, first after 100 ms and then every second. Once the previous request has
 * finished, it claims the flag and starts a worker thread. The worker sends the stop, records the
 * response, and in its finally block resets the shared playback flags whatever the outcome.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class StopRequester {

    StopRequester() {
        try {
            // Binds to the calling thread's Looper, so the constructor must be called on a thread
            // that has one.
            final Handler checkHandler = new Handler();
            Runnable checkPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Polling has no limit, so if requestDone never turns true, the stop is never
                    // sent.
                    if (AppState.requestDone) {
                        // cleared here on the main thread, so a step posted after this one sees the stop pending
                        AppState.requestDone = false;
                        new StopRequestThread().start();
                    }
                    else
                        checkHandler.postDelayed(this, 1000);
                }
            };
            checkHandler.postDelayed(checkPendingRunnable, 100);
        }
        catch  (Exception ignore) {}
    }

    private static class StopRequestThread extends Thread {

        @Override
        public void run() {
            super.run();

            String echo, url;
            try {
                AppState.pendingUrl = "";
                AppState.responseText = "";
                AppState.requestDone = false;

                url = "http://" + AppState.deviceIp + "/stop";
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                // Connect and read each time out after 3 seconds, so a silent device ends the
                // request through the exception path.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                urlConnection.connect();

                StringBuilder sb = new StringBuilder();
                try {
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    try {
                        while ((echo = rd.readLine()) != null)
                            sb.append(echo);
                    } finally {
                        rd.close();
                        in.close();
                    }
                } finally {
                    urlConnection.disconnect();
                }

                echo = sb.toString().replaceAll("\n", "");
                // Any response containing OK sets stopStatus; other responses leave it unchanged.
                if (echo.contains("OK"))
                    AppState.stopStatus = "7";
                AppState.responseText = echo;

                if (AppState.multiRoomIps.size() > 0 && AppState.multiEnabled)
                    new DeviceCommand("multi_stop", "");
            }
            catch (Exception ignore) {}
            finally {
                // Always runs, so the player state flags are reset even when the request fails.
                AppState.requestDone = true;
                AppState.multiPlayFlag = "N";
                AppState.statusFlag = "N";
                AppState.busy = false;
                AppState.playerStopped = false;
            }
        }
    }
}

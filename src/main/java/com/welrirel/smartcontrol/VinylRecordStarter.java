/*
 * Sends the device a SetVinylRecord request with a start value, after setting vinylFlagA and
 * recordStatus to opposite values. A start of 1 gives recordStatus 1 and vinylFlagA 0, and
 * anything else gives the reverse. The request waits behind any request in flight by polling
 * AppState.requestDone. It then runs on a worker thread that stores the response in responseText
 * and sets requestDone again when done.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class VinylRecordStarter {

    private int startValue;

    /**
     * The flags change at once, before the request is sent. Starts of 0 and 2 both take the else
     * branch, yet the raw value is what goes into the URL.
     */
    VinylRecordStarter(int start) {
        startValue = start;
        if (start == 1) {
            AppState.vinylFlagA = 0;
            AppState.recordStatus = 1;
        }
        else {
            AppState.vinylFlagA = 1;
            AppState.recordStatus = 0;
        }
        // Needs a Looper on the calling thread. Polling starts after 100 ms and repeats every
        // second until requestDone is true.
        final Handler checkHandler = new Handler();
        Runnable checkPendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (AppState.requestDone) {
                    AppState.requestDone = false;
                    new StartRequestThread().start();
                }
                else
                    checkHandler.postDelayed(this, 1000);
            }
        };
        checkHandler.postDelayed(checkPendingRunnable, 100);
    }

    /**
     * Non-static so it can read startValue from the enclosing instance.
     */
    private class StartRequestThread extends Thread {

        @Override
        public void run() {
            super.run();

            String echo;
            String url;
            try {
                AppState.responseText = "";
                AppState.requestDone = false;
                url = "http://" + AppState.deviceIp + "/SetVinylRecord?start=" + startValue;
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                // No timeouts are set here, so connect and read use the connection defaults.
                urlConnection.connect();

                InputStream in = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                try {
                    while ((echo = rd.readLine()) != null)
                        sb.append(echo);
                } finally {
                    rd.close();
                    in.close();
                    urlConnection.disconnect();
                }

                echo = sb.toString().replaceAll("\n", "");
                AppState.responseText = echo;
            }
            catch (Exception ignore) {}
            finally {
                // Set on every path, so later queued requests are released.
                AppState.requestDone = true;
            }
        }
    }
}

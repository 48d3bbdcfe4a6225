/*
 * Sends another INIT request, without a PIN, on a background thread and reads a few fields from
 * its reply. The constructor clears the cloud flag and current play fields. It then polls on a
 * Handler until AppState.requestDone is true before starting the thread, so it does not overlap a
 * request still in flight. The thread clears requestDone, fetches and escapes the reply, reads
 * four elements, and sets connectState to Y when a version was present. A missing version or a
 * scan_wifi error starts one more thread. Only the thread that starts no retry sets requestDone
 * back to true.
 */
package com.welrirel.smartcontrol;

import android.os.Handler;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*-----------------------------------------------------
 INITAGAIN.

 Sends the InitAgain request and processes its
 response.
 -----------------------------------------------------*/
class InitRetrier {
    /**
     * An InitRetrier field, so every InitAgainThread of one instance shares it; it allows a single
     * retry across the no-version and scan_wifi paths.
     */
    private Boolean retried = false;

    InitRetrier() {
        // **InitAgain** process defined here

        if (AppState.deviceIp != null) {
            // Cleared before the request so play values from an earlier reply do not remain when
            // this reply omits them. The cloud match below needs both ID and name non-empty.
            AppState.cloudFlag = "N";
            AppState.currentPlayName = "";
            AppState.currentPlayId = "";

            // create the timed handler here
            final Handler handler = new Handler();
            // First check after 100 ms, then every 1000 ms while requestDone is false, with no
            // limit. The Handler binds to the calling thread's Looper.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // has init finished?
                    if (AppState.requestDone) {
                        // now start InitAgain processing thread
                        InitAgainThread initAgainThread = new InitAgainThread();
                        // The request runs on its own thread, since Android does not allow network
                        // calls on the main thread.
                        initAgainThread.start();
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 100);
        }
    }

    private class InitAgainThread extends Thread {
        @Override
        public void run() {
            super.run();

            HttpURLConnection urlConnection = null;
            BufferedReader bufReader = null;
            boolean startedRetry = false;
            try {
                // initDone is false while this thread and any retry it starts run, and true again
                // in the last one's finally, so anything polling initDone waits for it.
                AppState.requestDone = false;
                // initLog starts as the request URL, which has no PIN parameter, and each later
                // step appends to it.
                AppState.initLog = "http://" + AppState.deviceIp + "/init?language=" + AppState.language;

                URL url = new URL(AppState.initLog);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                urlConnection.setConnectTimeout(60000);
                bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // readLine drops line breaks, so the lines are joined with nothing between them.
                while ((line = bufReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                String initResStr = stringBuilder.toString();
                // Escapes every & and ' so stray ones parse. An entity already present, such as
                // &amp;, becomes &#38;amp; and reads back as the literal text &amp;.
                initResStr = initResStr.replace("&", "&#38;");
                // Runs after the & step. In the other order, the & of each &#39; would be escaped
                // again and read back as literal text.
                initResStr = initResStr.replace("'", "&#39;");

                AppState.initLog = AppState.initLog + "\nInitAgain Result : \n" + initResStr;

                // XmlPullParser code
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                AppState.initLog = AppState.initLog + "\nSet factory : \n" + factory.toString();

                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                AppState.initLog = AppState.initLog + "\nSet xpp : \n" + xpp.toString();

                xpp.setInput(new StringReader(initResStr));
                int eventType = xpp.getEventType();
                // Holds the version text; only whether it is non-null matters below.
                String connState = null;

                String elementName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        elementName = xpp.getName();
                    } else if (eventType == XmlPullParser.END_TAG) {
                        elementName = null;
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (elementName != null) {
                            String eleStr;
                            switch (elementName) {
                                case "version":
                                    connState = xpp.getText();
                                    break;
                                case "SWUpdate":
                                    eleStr = xpp.getText();
                                    if (eleStr != null) {
                                        AppState.swUpdate = eleStr;
                                    }
                                    break;
                                case "cur_play_menu_id":
                                    eleStr = xpp.getText();
                                    if (eleStr != null) {
                                        AppState.currentPlayId = eleStr;
                                    }
                                    break;
                                case "cur_play_name":
                                    eleStr = xpp.getText();
                                    if (eleStr != null) {
                                        AppState.currentPlayName = eleStr;
                                    }
                                    break;
                            }
                        }
                    }
                    eventType = xpp.next();
                }

                // set conditions
                if (connState != null) {
                    // A version element with text counts as success, whatever its value.
                    AppState.connectState = "Y";
                    // These eight IDs are a subset of the thirteen checked after INIT, so some
                    // play IDs set the cloud flag there but not here.
                    List<String> currentPlayIdList = Arrays.asList("51", "59", "71", "75", "77", "87", "100", "154");
                    if (!AppState.currentPlayId.equals("") && !AppState.currentPlayName.equals("") && currentPlayIdList.contains(AppState.currentPlayId)) {
                        AppState.cloudFlag = "Y";
                        AppState.embeddedUrl = "mediayou.net/embedded/playURL";
                    }
                    // Here this is decided by play ID, where InitController uses the SP_Play
                    // element. The fixed name replaces any cur_play_name read.
                    if (AppState.currentPlayId.equals("136")) {
                        AppState.spotifyFlag = "Y";
                        AppState.currentPlayName = "Spotify Connect";
                    }
                } else if (!retried) {
                    AppState.connectState = "I";
                    retried = true;
                    AppState.initLog = AppState.initLog + "\nRe-InitAgain";
                    // kick off again
                    InitAgainThread initAgainThread = new InitAgainThread();
                    // Set before start so this thread's finally leaves requestDone false for the
                    // new thread to set.
                    startedRetry = true;
                    initAgainThread.start();
                }
            } catch (Exception e) {
                // Any failure, such as a connection or parse error, is logged. Only one whose text
                // mentions scan_wifi, before any retry, starts another thread; otherwise
                // connectState is left as it was.
                String tempStr = e.toString();
                AppState.initLog = AppState.initLog + "\n\nInitAgain Error : " + tempStr;
                if (tempStr.contains("scan_wifi") && !retried) {
                    AppState.connectState = "I";
                    retried = true;
                    AppState.initLog = AppState.initLog + "\nRe-InitAgain";
                    // kick off again
                    InitAgainThread initAgainThread = new InitAgainThread();
                    startedRetry = true;
                    initAgainThread.start();
                }
            } finally {
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException ignored) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Only a thread that started no retry sets requestDone, so a poller waiting on it
                // sees true only after the last attempt ends.
                if (!startedRetry) {
                    AppState.requestDone = true;
                }
            }
        }
    }
}

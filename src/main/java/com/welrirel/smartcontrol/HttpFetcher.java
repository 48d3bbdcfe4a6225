/*
 * Performs one authorized HTTP GET against the device on a background thread. It publishes the
 * outcome through shared AppState fields: requestDone stays false while the request runs and turns
 * true once responseText holds the result. Callers poll requestDone instead of receiving a
 * callback. Gzip bodies labelled application/zip are decompressed. Other bodies are joined into
 * one line, and certain characters in them are replaced by numeric character references. Without a
 * device address nothing is sent, and INVALID_CMD is published at once.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class HttpFetcher {

    HttpFetcher(final String url, final int timeout) {
        // Cleared before the thread starts, so a poller cannot mistake the previous request's
        // completion for this one.
        AppState.requestDone = false;
        if (AppState.deviceIp != null) {
            Runnable runnable = () -> {

                int len;
                String contentType;
                String line;
                byte[] data = new byte[8000];
                InputStream inputStream;
                ByteArrayInputStream byteArrayInputStream;
                ByteArrayOutputStream byteArrayOutputStream;
                GZIPInputStream gZIPInputStream;
                HttpURLConnection urlConnection = null;
                InputStreamReader inputStreamReader;
                StringBuilder stringBuilder;
                BufferedReader bufferedReader;
                // Keeps the value Error unless the body is read, and finally publishes whatever
                // echo holds.
                String echo = "Error";

                AppState.responseText = "";
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestProperty("Authorization", AppState.authHeader);
                    // With a timeout of 0, the connection opens here and no timeouts are set.
                    // Otherwise both timeouts apply, and the connection opens implicitly at
                    // getContentType.
                    if (0 == timeout) {
                        urlConnection.connect();
                    }
                    else {
                        urlConnection.setConnectTimeout(timeout);
                        urlConnection.setReadTimeout(timeout);
                    }
                    contentType = urlConnection.getContentType();
                    if (null == contentType) {
                        contentType = "";
                    }
                    if (contentType.equals("application/zip")) {
                        inputStream = urlConnection.getInputStream();
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        // The whole compressed body is buffered in memory, read 8000 bytes at a
                        // time, before it is unzipped.
                        while (-1 != (len = inputStream.read(data))) {
                            byteArrayOutputStream.write(data, 0, len);
                        }
                        byte[] byteContent = byteArrayOutputStream.toByteArray();
                        byteArrayInputStream = new ByteArrayInputStream(byteContent);
                        gZIPInputStream = new GZIPInputStream(byteArrayInputStream);
                        inputStreamReader = new InputStreamReader(gZIPInputStream);
                    }
                    else
                        inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                    bufferedReader = new BufferedReader(inputStreamReader);
                    stringBuilder = new StringBuilder();
                    // readLine drops line breaks, so a multi-line body becomes one string with its
                    // lines joined directly.
                    while (null != (line = bufferedReader.readLine())) {
                        stringBuilder.append(line);
                    }
                    echo = stringBuilder.toString();
                    bufferedReader.close();

                    if (!contentType.equals("application/zip")) {

                        // Ampersands are escaped first, so the &#60; and &#62; references added
                        // below are not escaped a second time.
                        echo = echo.replace("&", "&#38;");
                        echo = echo.replace("'", "&#39;");
                        echo = echo.replace("\u009D", "");

                        // Only runs when <name> appears after position 0; a body that begins with
                        // <name> skips this step.
                        if (echo.indexOf("<name>") > 0) {
                            stringBuilder = new StringBuilder();
                            // Inside each name element the angle brackets are escaped. For
                            // example, <r><name>A<B></name> splits into <r> and A<B></name>, and
                            // the second piece becomes <name>A&#60;B</name>. Pieces without a
                            // closing tag are appended unchanged.
                            String[] arr = echo.split("<name>");
                            for (String item : arr) {
                                int pos = item.indexOf("</name>");
                                if (pos >= 0) {
                                    String str = item.substring(0, pos);
                                    String newStr = str.replace("<", "&#60;");
                                    newStr = newStr.replace(">", "&#62;");
                                    item = "<name>" + item.replace(str, newStr);
                                }
                                stringBuilder.append(item);
                            }
                            echo = stringBuilder.toString();
                        }
                    }
                    echo = echo.trim();

                    AppState.responseText = echo;
                    AppState.requestDone = true;
                }
                catch (Exception e) {
                    // Any other error with a message leaves echo as Error. A failed connect, or an
                    // exception without a message, reports Retry. finally still runs after the
                    // return.
                    if (e.getMessage() != null && !e.getMessage().contains("Failed to connect"))
                        return;
                    echo = "Retry";
                }
                finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // Runs on every path, including the early return, so requestDone always ends
                    // true and pollers are released.
                    AppState.responseText = echo;
                    AppState.requestDone = true;
                }
            };
            new Thread(runnable).start();
        }
        else {
            // Without a device address the result is published synchronously, before the
            // constructor returns.
            AppState.busy = true;
            AppState.invalidFlag = true;
            AppState.requestDone = true;
            AppState.responseText = "INVALID_CMD";
        }
    }
}

/*
 * Runs one device control command on a background thread that the constructor picks from the
 * command string and starts. The play, multi-play, multi-stop and volume threads walk the shared
 * AppState.devices array and contact devices whose IP appears in AppState.multiRoomIps, sending
 * GET requests that carry AppState.authHeader. The play threads parse the XML reply's rt element
 * into each device's "status" field and set AppState.statusLoaded to true; the multi-stop thread
 * sets it to false. Every thread catches and ignores all exceptions, so a failure shows only as an
 * unchanged or "NONE" status.
 */
package com.welrirel.smartcontrol;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class DeviceCommand {
    // Request URL; in the multi-device commands "DDD" stands for each device's IP
    private String urlTemplate;

    /**
     * The thread is started from within the constructor, so creating the object is enough to run
     * the command. For example, "vol" maps to 4 and starts a VolumeThread. An unknown command
     * leaves type at -1, reaches the default branch and returns without starting anything.
     */
    DeviceCommand(String command, String urlTemplate) {
        this.urlTemplate = urlTemplate;
        byte type = -1;
        switch (command) {
            case "play":
                type = 0;
                break;
            case "multi_play":
                type = 1;
                break;
            case "stop":
                type = 2;
                break;
            case "multi_stop":
                type = 3;
                break;
            case "vol":
                type = 4;
                break;
        }
        Thread t;
        switch (type) {
            case 0:
                t = new PlayThread();
                break;
            case 1:
                t = new MultiPlayThread();
                break;
            case 2:
                t = new StopThread();
                break;
            case 3:
                t = new MultiStopThread();
                break;
            case 4:
                t = new VolumeThread();
                break;
            default:
                return;
        }
        t.start();
    }

    /**
     * Sends urlTemplate itself, unchanged, to the device whose IP occurs in the template and is
     * listed in multiRoomIps. Every other device keeps its stored status.
     */
    private class PlayThread extends Thread {
        @Override
        public void run() {
            super.run();
            // A single try wraps the whole loop, so a failed request stops it: later devices are
            // not visited and statusLoaded is not set.
            try {
                String deviceIp;
                JSONArray results = new JSONArray();
                for (int i = 0; i < AppState.devices.length(); i++) {
                    JSONObject device = AppState.devices.getJSONObject(i);
                    deviceIp = device.optString("ip");
                    String deviceName = device.optString("name");
                    String deviceStatus = device.optString("status");
                    // Stays "NONE" if the reply has no non-blank text inside an rt tag.
                    String rtStatus = "NONE";

                    JSONObject result = new JSONObject();
                    result.put("ip", deviceIp);
                    result.put("name", deviceName);

                    // indexOf gives -1 when the IP is absent, which excludes the device from any
                    // request.
                    int ipIndex = AppState.multiRoomIps.indexOf(deviceIp);
                    if (urlTemplate.contains(deviceIp) && ipIndex > -1) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(urlTemplate).openConnection();
                        connection.setRequestProperty("Authorization", AppState.authHeader);
                        // Only the connect phase is bounded at 500 ms; reading uses the
                        // connection's default behaviour.
                        connection.setConnectTimeout(500);
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder content = new StringBuilder();
                        // readLine drops line breaks, so the reply lines are joined with no
                        // separator before parsing.
                        while (((deviceIp = reader.readLine()) != null)) {
                            content.append(deviceIp);
                        }
                        reader.close();
                        inputStream.close();
                        String data = content.toString();
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(data));
                        // The last start tag seen decides where text belongs. Non-whitespace text
                        // under rt becomes the status, and a later rt text overwrites an earlier
                        // one.
                        int type = parser.getEventType();
                        String tag = null;
                        while (type != XmlPullParser.END_DOCUMENT) {
                            if (type == XmlPullParser.START_TAG) {
                                tag = parser.getName();
                            } else if (type == XmlPullParser.TEXT && tag != null && tag.equals("rt") && !parser.isWhitespace()) {
                                rtStatus = parser.getText();
                            }
                            type = parser.next();
                        }
                        connection.disconnect();
                        deviceStatus = rtStatus;
                    }
                    result.put("status", deviceStatus);
                    // Writes the result back into the shared AppState.devices entry, so later
                    // commands see the new status.
                    device.put("status", deviceStatus);
                    results.put(result);
                }
                // Reached only if every device was processed without an exception.
                AppState.statusLoaded = true;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends the template, with DDD replaced by each IP, to every device that is in multiRoomIps
     * and whose stored status is "OK" or "NONE". Each request has its own try, so an unreachable
     * device is stored as "NONE" and the loop goes on to the next device.
     */
    private class MultiPlayThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                JSONArray results = new JSONArray();
                for (int i = 0; i < AppState.devices.length(); i++) {
                    JSONObject device = AppState.devices.getJSONObject(i);
                    String deviceIp = device.optString("ip");
                    String deviceName = device.optString("name");
                    String deviceStatus = device.optString("status");

                    JSONObject result = new JSONObject();
                    result.put("ip", deviceIp);
                    result.put("name", deviceName);

                    int ipIndex = AppState.multiRoomIps.indexOf(deviceIp);
                    String rtStatus = "NONE";
                    if ((deviceStatus.equals("OK") || deviceStatus.equals("NONE")) && ipIndex > -1) {
                        try {
                        String url = urlTemplate.replace("DDD", deviceIp);
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestProperty("Authorization", AppState.authHeader);
                        connection.setConnectTimeout(500);
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder content = new StringBuilder();
                        while (((deviceStatus = reader.readLine()) != null)) {
                            content.append(deviceStatus);
                        }
                        reader.close();
                        inputStream.close();
                        String data = content.toString();
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(data));
                        int type = parser.getEventType();
                        String tag = null;
                        while (type != XmlPullParser.END_DOCUMENT) {
                            if (type == XmlPullParser.START_TAG) {
                                tag = parser.getName();
                            } else if (type == XmlPullParser.TEXT && tag != null && tag.equals("rt") && !parser.isWhitespace()) {
                                rtStatus = parser.getText();
                            }
                            type = parser.next();
                        }
                        connection.disconnect();
                        } catch (Exception ignored) {
                        }
                    } else {
                        // Devices that are skipped keep their previous status unchanged.
                        rtStatus = deviceStatus;
                    }
                    result.put("status", rtStatus);
                    device.put("status", rtStatus);
                    results.put(result);
                }
                AppState.statusLoaded = true;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends one request to urlTemplate exactly as given, with no DDD substitution. It reads only
     * the first reply line and discards it, and changes no device status or flag.
     */
    private class StopThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urlTemplate).openConnection();
                connection.setRequestProperty("Authorization", AppState.authHeader);
                connection.setConnectTimeout(500);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                reader.readLine();
                reader.close();
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Because this class is static it cannot see the urlTemplate field. It builds its own stop URL
     * for each eligible device, using the same "OK"/"NONE" plus multiRoomIps test as the
     * multi-play thread.
     */
    private static class MultiStopThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                for (int i = 0; i < AppState.devices.length(); i++) {
                    JSONObject device = AppState.devices.getJSONObject(i);
                    String deviceIp = device.optString("ip");
                    String deviceStatus = device.optString("status");

                    int ipIndex = AppState.multiRoomIps.indexOf(deviceIp);
                    if ((deviceStatus.equals("OK") || deviceStatus.equals("NONE")) && ipIndex > -1) {
                        try {
                        String urlTemplate = "http://DDD/stop".replace("DDD", deviceIp);
                        HttpURLConnection connection = (HttpURLConnection) new URL(urlTemplate).openConnection();
                        connection.setRequestProperty("Authorization", AppState.authHeader);
                        connection.setConnectTimeout(500);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        reader.readLine();
                        reader.close();
                        connection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The per-device tries catch request failures, so this line is reached even when
                // some devices could not be contacted.
                AppState.statusLoaded = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Uses the same eligibility rule and DDD substitution as the multi-play thread, but discards
     * each reply. It changes neither the device statuses nor statusLoaded.
     */
    private class VolumeThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                for (int i = 0; i < AppState.devices.length(); i++) {
                    JSONObject device = AppState.devices.getJSONObject(i);
                    String deviceIp = device.optString("ip");
                    String deviceStatus = device.optString("status");

                    int ipIndex = AppState.multiRoomIps.indexOf(deviceIp);
                    if ((deviceStatus.equals("OK") || deviceStatus.equals("NONE")) && ipIndex > -1) {
                        try {
                        String url = urlTemplate.replace("DDD", deviceIp);
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestProperty("Authorization", AppState.authHeader);
                        connection.setConnectTimeout(500);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        reader.readLine();
                        reader.close();
                        connection.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}

package com.welrirel.smartcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanService extends Service {
    /**
     * The match strings below are static and are assigned only near the end of onCreate; the scan
     * tasks read them on every reply they parse.
     */
    private static String serverNamePrefix;
    private static String spGroupMarker;
    private static String spGroupNameKey;
    private static String spGroupIdKey;
    private static String macPrefix;
    private NotificationManager notificationManager;
    private Intent lastIntent;
    private WifiManager.MulticastLock multicastLock;
    /**
     * The Runnables are kept so that closeScanSocket can close their sockets and the tasks can
     * restart their own threads. The Thread fields are static, so a new service instance can still
     * interrupt threads started by an earlier one.
     */
    private Runnable multicastTask;
    private static Thread multicastThread;
    private Runnable ssdpTaskPrimary;
    private static Thread ssdpThreadPrimary;
    private Runnable ssdpTaskSecondary;
    private static Thread ssdpThreadSecondary;
    /**
     * Where the SSDP search and the multicast probe go: the UPnP group, unless the system property
     * smartcontrol.ssdp.group points them elsewhere (runs and tests point it at this machine's loopback).
     */
    static final String ssdpGroup = System.getProperty("smartcontrol.ssdp.group", "239.255.255.250");
    /**
     * Holds the NsdHelper registered on port 5353; upnpListener below holds the one registered on
     * 1900. Each is unregistered before it is replaced, on stop and in onDestroy.
     */
    private NsdHelper mdnsListener;
    /**
     * Written only by the multicast task when it receives a packet. It is read by the SSDP tasks
     * for their log headers, so it can still be null before the first multicast reply.
     */
    private static String lastScanTime;
    private NsdHelper upnpListener;
    /**
     * The probe payload the multicast task sends first; the static block below fills its four
     * bytes.
     */
    private static byte[] probeBytes;
    /**
     * Returned as-is by onBind; LocalBinder adds no methods, so a bound client gets nothing beyond
     * the plain Binder.
     */
    private LocalBinder binder = new LocalBinder();

    static {
        // i starts at the array length, and each write decrements it first, so the bytes are
        // stored at indices 3, 2, 1 and then 0.
        int i = 4;
        probeBytes = new byte[4];
        i--;
        probeBytes[i] = (byte) -18;
        byte b = (byte) -15;
        probeBytes[--i] = (byte) 120;
        probeBytes[--i] = b;
        probeBytes[--i] = (byte) -5;
    }

    /**
     * Sends one SSDP M-SEARCH to the configured group on the given port, then keeps reading
     * replies on the same socket until its thread is interrupted or an exception ends the pass.
     */
    public class DatagramScanTask implements Runnable {
        int port;
        /**
         * Volatile because the task thread sets it while closeScanSocket reads and closes it from
         * another thread. Closing it is what wakes a thread blocked in receive.
         */
        volatile DatagramSocket activeSocket;

        public DatagramScanTask(int port) {
            this.port = port;
        }

        @Override
        public void run() {
            // Becomes true only when an exception ends the pass while this thread is not
            // interrupted. It then drives the restart of both SSDP threads after the socket has
            // been released.
            boolean rescheduledSsdpTasks = false;
            InetAddress inetAddress;
            DatagramPacket recv;
            DatagramPacket packet;
            StringBuilder indexLog = new StringBuilder();
            int scanPort = this.port;
            DatagramSocket socket = null;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                try {
                    inetAddress = InetAddress.getByName(ssdpGroup);
                    // The socket is created unbound so that setReuseAddress takes effect before
                    // bind. Both SSDP tasks bind the same local port 9999, and the second bind
                    // depends on address reuse.
                    socket = new DatagramSocket(null);
                    activeSocket = socket;
                    socket.setReuseAddress(true);
                    socket.setBroadcast(true);
                    socket.bind(new InetSocketAddress(9999));
                    String ssdpRequest = "M-SEARCH * HTTP/1.1\nHOST: 239.255.255.250:" + scanPort + "\nMAN: \"ssdp:discover\"\nMX: 3\nST: urn:schemas-upnp-org:device:ssdp:all\n\n";
                    byte[] ssdpRequestBytes = ssdpRequest.getBytes();
                    recv = new DatagramPacket(ssdpRequestBytes, ssdpRequestBytes.length, inetAddress, scanPort);
                    socket.send(recv);
                    byte[] buf = new byte[1024];
                    packet = new DatagramPacket(buf, 1024);
                    // The interrupt flag is checked only between packets. Interrupting does not
                    // unblock receive on a plain DatagramSocket, which is why stopScanning and
                    // startScan also close the socket through closeScanSocket.
                    while (!Thread.currentThread().isInterrupted()) {
                        socket.receive(packet);
                        String ip = packet.getAddress().toString().replace("/", "").trim();
                        // Only the received length is decoded. The reused 1024-byte buffer may
                        // still hold bytes from a longer earlier reply past that point, and a
                        // reply over 1024 bytes is cut off.
                        String res = new String(packet.getData(), 0, packet.getLength()).trim();
                        indexLog.append("\n\nDatagram_Socket Receive ==============================================" + lastScanTime + "\n" + res);
                        // A reply from an IP already in the list is logged and otherwise ignored,
                        // so each address is parsed into at most one entry.
                        if (!isKnownDevice(ip)) {
                            JSONObject deviceInfo = new JSONObject();
                            deviceInfo.put("ip", ip);
                            String spEnabled = "N";
                            String[] split = res.split("\n");
                            for (String line : split) {
                                line = line.trim();
                                // substring(12, ...) relies on the prefix being the 12 characters
                                // of "Server: DMR_" at the start of the line. For "Server:
                                // DMR_Living+Room UPnP/1.0" it yields "Living+Room", and mapping +
                                // to %2B makes decode keep the plus instead of turning it into a
                                // space. If " UPnP" is absent, indexOf gives -1, substring throws,
                                // and the catch below ends the pass.
                                if (line.contains(serverNamePrefix)) {
                                    int t_len = line.indexOf(" UPnP");
                                    String name = URLDecoder.decode(line.substring(12, t_len).replace("+", "%2B"), "UTF-8");
                                    indexLog.append("\n------------------\nGet IP:" + ip + "\nGet Name:" + t_len + " | " + name);
                                    if (!name.equals("")) {
                                        deviceInfo.put("name", name);
                                        deviceInfo.put("status", "NONE");
                                    }
                                }
                                // The group marker is tested against the whole reply, not the
                                // current line. Once "SPGrp=1" appears anywhere, sp becomes Y and
                                // every line is checked for the name and ID keys.
                                if (res.contains(spGroupMarker)) {
                                    spEnabled = "Y";
                                    if (line.contains(spGroupNameKey)) {
                                        // Only a line with exactly one "=" is used. For example,
                                        // "SPGrpName=Kitchen" gives sp_name Kitchen, while a value
                                        // that itself holds "=" splits into three parts and is
                                        // skipped.
                                        String[] kv = line.split("=");
                                        if (kv.length == 2) {
                                            deviceInfo.put("sp_name", kv[1]);
                                        }
                                    }
                                    if (line.contains(spGroupIdKey)) {
                                        String[] kv = line.split("=");
                                        if (kv.length == 2) {
                                            deviceInfo.put("sp_id", kv[1]);
                                        }
                                    }
                                }
                                if (line.contains(macPrefix)) {
                                    deviceInfo.put("mac_address", line.replace(macPrefix, "").trim());
                                }
                            }
                            deviceInfo.put("sp", spEnabled);
                            // The IP is checked again under the class lock because another scan
                            // thread may have added the same address since the check above. An
                            // entry without a name is never stored.
                            synchronized (ScanService.class) {
                                if (!isKnownDevice(ip) && deviceInfo.has("name")) {
                                    AppState.devices.put(deviceInfo);
                                }
                            }
                            indexLog.append("\n------------------\n" + ip + "\nCheck Device : " + isKnownDevice(ip));
                            // Equivalent to (reply mentions /irdevice.xml or :52525/root_XXYY.xml)
                            // and IP still unknown. A reply whose name was already stored above
                            // skips the fetch. The URL is always /irdevice.xml on the default HTTP
                            // port, whichever marker matched.
                            if (!(!res.contains("/irdevice.xml") && !res.contains(":52525/root_XXYY.xml") || isKnownDevice(ip))) {
                                JSONObject xmlDevice = new JSONObject();
                                xmlDevice.put("ip", ip);
                                URL url = new URL("http://" + ip + "/irdevice.xml");
                                indexLog.append("\nParsing URL : " + url.toString());
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestProperty("Authorization", AppState.authHeader);
                                // A 3000 ms connect timeout. A connection failure throws, and the
                                // catch below ends this pass and restarts both SSDP tasks.
                                connection.setConnectTimeout(3000);
                                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                StringBuilder xml = new StringBuilder();
                                String line2;
                                while (true) {
                                    line2 = reader.readLine();
                                    if (line2 == null) {
                                        break;
                                    }
                                    xml.append(line2);
                                }
                                String strXml = xml.toString();
                                reader.close();
                                indexLog.append("\nParsing Result:\n" + strXml);
                                // Every percent sign is escaped to %25 before parsing, so the
                                // URLDecoder.decode calls on friendlyName and SPGrpName restore a
                                // literal "50%" rather than reading it as an escape. sp_id and
                                // mac_address are stored without decoding, so they keep the %25
                                // form.
                                strXml = strXml.replace("%", "%25");
                                String current_tag = null;
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                // With namespace awareness on, getName returns local names, so
                                // prefixed tags still match the plain names checked below.
                                factory.setNamespaceAware(true);
                                XmlPullParser parser = factory.newPullParser();
                                parser.setInput(new StringReader(strXml));
                                int eventType = parser.getEventType();
                                String sp_setting = "N";
                                // current_tag is never cleared on END_TAG. Any non-whitespace text
                                // is therefore credited to the most recently opened element, and
                                // whitespace-only text is skipped by isWhitespace.
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        current_tag = parser.getName();
                                    } else if (eventType == XmlPullParser.TEXT && current_tag != null && !parser.isWhitespace()) {
                                        // The first switch maps a tag name to a case index through
                                        // its hashCode. The equals inside each case confirms the
                                        // match, so a colliding hash leaves i at -1, and the
                                        // second switch then ignores the text.
                                        int i = -1;
                                        switch (current_tag.hashCode()) {
                                            case -1287197597:
                                                if (current_tag.equals("SPGrpID")) {
                                                    i = 3;
                                                    break;
                                                }
                                                break;
                                            case -46129165:
                                                if (current_tag.equals("SPGrpName")) {
                                                    i = 2;
                                                    break;
                                                }
                                                break;
                                            case 76079:
                                                if (current_tag.equals("MAC")) {
                                                    i = 4;
                                                    break;
                                                }
                                                break;
                                            case 79107400:
                                                if (current_tag.equals("SPGrp")) {
                                                    i = 1;
                                                    break;
                                                }
                                                break;
                                            case 461933014:
                                                if (current_tag.equals("friendlyName")) {
                                                    i = 0;
                                                    break;
                                                }
                                                break;
                                        }
                                        String text;
                                        switch (i) {
                                            case 0:
                                                text = parser.getText();
                                                if (text != null) {
                                                    xmlDevice.put("name", URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"));
                                                    xmlDevice.put("status", "NONE");
                                                    break;
                                                }
                                                break;
                                            case 1:
                                                text = parser.getText();
                                                // Only the exact text "1" inside SPGrp sets the
                                                // group flag. Any other value, or a missing element,
                                                // leaves sp as N.
                                                if (text != null && text.equals("1")) {
                                                    sp_setting = "Y";
                                                }
                                                break;
                                            case 2:
                                                text = parser.getText();
                                                if (text != null) {
                                                    xmlDevice.put("sp_name", URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"));
                                                    break;
                                                }
                                                break;
                                            case 3:
                                                text = parser.getText();
                                                if (text != null) {
                                                    xmlDevice.put("sp_id", text);
                                                    break;
                                                }
                                                break;
                                            case 4:
                                                text = parser.getText();
                                                if (text != null) {
                                                    xmlDevice.put("mac_address", text);
                                                    break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("root")) {
                                        // The device is committed when the closing root tag is
                                        // reached, and only if it gathered a name and its IP is
                                        // still unknown. The check is done under the shared lock,
                                        // like the SSDP-text path above.
                                        synchronized (ScanService.class) {
                                            if (!(isKnownDevice(ip) || !xmlDevice.has("name"))) {
                                                xmlDevice.put("sp", sp_setting);
                                                AppState.devices.put(xmlDevice);
                                            }
                                        }
                                    }
                                    eventType = parser.next();
                                }
                                connection.disconnect();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Interrupting both SSDP threads before closing their sockets matters. The
                    // other thread, woken by the close, sees its own interrupt flag and does not
                    // reschedule, so exactly one thread, the failing one, restarts the pair. The
                    // interrupted-thread test itself keeps a deliberate stop from being treated as
                    // a failure.
                    synchronized (ScanService.class) {
                        rescheduledSsdpTasks = !Thread.currentThread().isInterrupted();
                        if (rescheduledSsdpTasks && ssdpThreadPrimary != null) {
                            ssdpThreadPrimary.interrupt();
                        }
                        if (rescheduledSsdpTasks && ssdpThreadSecondary != null) {
                            ssdpThreadSecondary.interrupt();
                        }
                        if (rescheduledSsdpTasks) {
                            closeScanSocket(ScanService.this.ssdpTaskPrimary);
                            closeScanSocket(ScanService.this.ssdpTaskSecondary);
                        }
                    }
                } finally {
                    // Runs on every exit from the pass, so the reader, the last connection and
                    // this task's socket are closed before any restart binds port 9999 again.
                    release(reader, connection, socket);
                }
            } catch (Throwable th) {
                // Reached only for errors not caught as Exception above. The same restart and log
                // append run, then the error is rethrown.
                try {
                    if (rescheduledSsdpTasks) {
                        ssdpThreadPrimary = new Thread(ScanService.this.ssdpTaskPrimary);
                        ssdpThreadPrimary.start();
                        ssdpThreadSecondary = new Thread(ScanService.this.ssdpTaskSecondary);
                        ssdpThreadSecondary.start();
                    }
                    AppState.logText = AppState.logText + indexLog.toString();
                } catch (Exception e2) {
                }
                throw th;
            }
            try {
                // after a failure both SSDP scans are started again
                synchronized (ScanService.class) {
                    // Restarting on new Thread objects reuses the same Runnables. The static
                    // thread fields and the task objects seen by closeScanSocket therefore stay
                    // consistent for the next stop or failure.
                    if (rescheduledSsdpTasks) {
                        ssdpThreadPrimary = new Thread(ScanService.this.ssdpTaskPrimary);
                        ssdpThreadPrimary.start();
                        ssdpThreadSecondary = new Thread(ScanService.this.ssdpTaskSecondary);
                        ssdpThreadSecondary.start();
                    }
                }
                // Each pass adds its log to AppState.logText only once, at the end, instead of per
                // packet.
                AppState.logText = AppState.logText + indexLog.toString();
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Sends the probe once to the configured address, then receives replies one at a time and
     * echoes each one back to its sender. It parses every reply the same way the SSDP task does.
     */
    public class MulticastScanTask implements Runnable {
        int port;

        public MulticastScanTask(int port) {
            this.port = port;
        }

        @Override
        public void run() {
            // Starts as true and becomes false only after the loop ends because the thread was
            // interrupted. Any exception leaves it true, so the task restarts itself below.
            boolean rescheduledMulticastTask = true;
            MulticastSocket socket = null;
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            DatagramPacket packet = null;
            StringBuilder indexLog = new StringBuilder();
            int scanPort = this.port;
            try {
                socket = new MulticastSocket(scanPort);
                // On MulticastSocket, setLoopbackMode(true) asks for loopback to be disabled, so
                // the service does not receive its own probes sent to the group.
                socket.setLoopbackMode(true);
                InetAddress iaddr = InetAddress.getByName(ssdpGroup);
                // a loopback setting has no group to join: the probe then goes to that address alone
                if (iaddr.isMulticastAddress()) socket.joinGroup(iaddr);
                // The probe is the four static bytes, addressed to the group (or the overridden
                // address) on the scan port.
                packet = new DatagramPacket(ScanService.probeBytes, ScanService.probeBytes.length, iaddr, scanPort);
                while (!Thread.currentThread().isInterrupted()) {
                    socket.send(packet);
                    // A fresh zeroed buffer on each pass is what lets the zero-byte scan below
                    // find the end of the received data.
                    byte[] buf = new byte[1024];
                    // from now on the last received packet is what gets sent back to its sender
                    packet = new DatagramPacket(buf, 1024);
                    socket.receive(packet);
                    String ip = packet.getAddress().toString().substring(1).trim();
                    StringBuilder sb = new StringBuilder();
                    // Bytes are copied up to the first zero or the full 1024. Each byte becomes
                    // one char, so text stops early at an embedded zero and non-ASCII bytes are
                    // not decoded as UTF-8.
                    for (int i = 0; i < 1024; i++) {
                        if (buf[i] == (byte) 0) {
                            break;
                        }
                        sb.append((char) buf[i]);
                    }
                    String res = sb.toString().trim();
                    // Stamping the time here makes every receive, from this task or the SSDP
                    // tasks, log under the time of the latest multicast reply.
                    lastScanTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    indexLog.append("\n\nMultiCastSocket Receive ==============================================" + lastScanTime + "\n" + res);
                    if (!isKnownDevice(ip)) {
                        JSONObject device = new JSONObject();
                        device.put("ip", ip);
                        String spEnabled = "N";
                        for (String line : res.split("\n")) {
                            line = line.trim();
                            if (line.contains(serverNamePrefix)) {
                                int t_len = line.indexOf(" UPnP");
                                // Same name extraction as the SSDP task. A line such as "Server:
                                // DMR_Den UPnP/1.0" gives "Den", and a line without " UPnP" throws
                                // and restarts this task.
                                String name = URLDecoder.decode(line.substring(12, t_len).replace("+", "%2B"), "UTF-8");
                                indexLog.append("\n------------------\nGet IP:" + ip + "\nGet Name:" + t_len + " | " + name);
                                if (!name.equals("")) {
                                    device.put("name", name);
                                    device.put("status", "NONE");
                                }
                            }
                            if (res.contains(spGroupMarker)) {
                                spEnabled = "Y";
                                if (line.contains(spGroupNameKey)) {
                                    String[] kv = line.split("=");
                                    if (kv.length == 2) {
                                        device.put("sp_name", kv[1]);
                                    }
                                }
                                if (line.contains(spGroupIdKey)) {
                                    String[] kv = line.split("=");
                                    if (kv.length == 2) {
                                        device.put("sp_id", kv[1]);
                                    }
                                }
                            }
                            if (line.contains(macPrefix)) {
                                device.put("mac_address", line.replace(macPrefix, "").trim());
                            }
                        }
                        device.put("sp", spEnabled);
                        // Checked again under the class lock because the SSDP threads add to the
                        // same list concurrently.
                        synchronized (ScanService.class) {
                            if (!isKnownDevice(ip) && device.has("name")) {
                                AppState.devices.put(device);
                            }
                        }
                        indexLog.append("\n------------------\n" + ip + "\nCheck Device : " + isKnownDevice(ip));
                        // Fetches irdevice.xml only when the reply mentions a description path and
                        // no entry with a name was stored for this IP from the reply text.
                        if (!(!res.contains("/irdevice.xml") && !res.contains(":52525/root_XXYY.xml") || isKnownDevice(ip))) {
                            JSONObject irDevice = new JSONObject();
                            irDevice.put("ip", ip);
                            URL url = new URL("http://" + ip + "/irdevice.xml");
                            indexLog.append("\nParsing URL : " + url.toString());
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Authorization", AppState.authHeader);
                            connection.setConnectTimeout(3000);
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            StringBuilder xml = new StringBuilder();
                            String line2;
                            while (true) {
                                line2 = reader.readLine();
                                if (line2 == null) {
                                    break;
                                }
                                xml.append(line2);
                            }
                            String strXml = xml.toString();
                            reader.close();
                            indexLog.append("\nParsing Result:\n" + strXml);
                            // Percent signs are escaped so the later decode of names restores them
                            // literally. For example, "A%B" becomes "A%25B" and decodes back to
                            // "A%B".
                            strXml = strXml.replace("%", "%25");
                            String current_tag = null;
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser parser = factory.newPullParser();
                            parser.setInput(new StringReader(strXml));
                            int eventType = parser.getEventType();
                            String sp_setting = "N";
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    current_tag = parser.getName();
                                } else if (eventType == XmlPullParser.TEXT && current_tag != null && !parser.isWhitespace()) {
                                    int i = -1;
                                    // The tag is matched by hashCode, and the equals in each case
                                    // confirms it. Unlisted tags leave i at -1 and are ignored.
                                    switch (current_tag.hashCode()) {
                                        case -1287197597:
                                            if (current_tag.equals("SPGrpID")) {
                                                i = 3;
                                                break;
                                            }
                                            break;
                                        case -46129165:
                                            if (current_tag.equals("SPGrpName")) {
                                                i = 2;
                                                break;
                                            }
                                            break;
                                        case 76079:
                                            if (current_tag.equals("MAC")) {
                                                i = 4;
                                                break;
                                            }
                                            break;
                                        case 79107400:
                                            if (current_tag.equals("SPGrp")) {
                                                i = 1;
                                                break;
                                            }
                                            break;
                                        case 461933014:
                                            if (current_tag.equals("friendlyName")) {
                                                i = 0;
                                                break;
                                            }
                                            break;
                                    }
                                    String text;
                                    switch (i) {
                                        case 0:
                                            text = parser.getText();
                                            if (text != null) {
                                                irDevice.put("name", URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"));
                                                irDevice.put("status", "NONE");
                                                break;
                                            }
                                            break;
                                        case 1:
                                            text = parser.getText();
                                            if (text != null && text.equals("1")) {
                                                sp_setting = "Y";
                                            }
                                            break;
                                        case 2:
                                            text = parser.getText();
                                            if (text != null) {
                                                irDevice.put("sp_name", URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"));
                                                break;
                                            }
                                            break;
                                        case 3:
                                            text = parser.getText();
                                            if (text != null) {
                                                irDevice.put("sp_id", text);
                                                break;
                                            }
                                            break;
                                        case 4:
                                            text = parser.getText();
                                            if (text != null) {
                                                irDevice.put("mac_address", text);
                                                break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("root")) {
                                    // A parsed device is stored only if it has a name and its IP
                                    // is still unknown at the closing root tag.
                                    synchronized (ScanService.class) {
                                        if (!(isKnownDevice(ip) || !irDevice.has("name"))) {
                                            irDevice.put("sp", sp_setting);
                                            AppState.devices.put(irDevice);
                                        }
                                    }
                                }
                                eventType = parser.next();
                            }
                            connection.disconnect();
                        }
                    }
                }
                // The group is left only if it was joined, which is the same test as the join
                // above.
                if (iaddr.isMulticastAddress()) socket.leaveGroup(iaddr);
                socket.close();
                rescheduledMulticastTask = false;
            } catch (Exception e) {
                // Closes the reader, connection and socket from the failed pass before the restart
                // below opens a new socket on the same port.
                release(reader, connection, socket);
            } catch (Throwable th) {
                // Reached only for errors that are not Exceptions. The log is appended and the
                // error rethrown without a restart.
                try {
                    AppState.logText = AppState.logText + indexLog.toString();
                } catch (Exception e2) {
                }
                throw th;
            }
            try {
                // after a failure the multicast scan is started again
                if (rescheduledMulticastTask) {
                    // Any earlier multicast thread is interrupted before a new one is started from
                    // the same Runnable.
                    if (multicastThread != null) {
                        multicastThread.interrupt();
                    }
                    multicastThread = new Thread(ScanService.this.multicastTask);
                    multicastThread.start();
                }
                AppState.logText = AppState.logText + indexLog.toString();
            } catch (Exception e3) {
            }
        }
    }

    private static class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Posts the status notification and moves the service to the foreground, then sets the
     * reply-matching strings. Those strings are assigned only if nothing earlier in the try
     * throws.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.lastIntent = new Intent();
        try {
            Context context = getApplicationContext();
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the notification opens LaunchActivity. FLAG_CANCEL_CURRENT replaces any
            // earlier PendingIntent with request code 1.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 1, new Intent(context, LaunchActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            // Channel ID "1" matches the channel created below on API 26 and later. The
            // notification is built and posted before that channel exists.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, String.valueOf(1));
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setColor(getResources().getColor(R.color.black));
            mBuilder.setSmallIcon(R.drawable.ic_icon);
            mBuilder.setContentIntent(contentIntent);
            Notification notification = mBuilder.build();
            if (this.notificationManager != null) {
                this.notificationManager.notify(1, notification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = String.valueOf(1);
                // Lights, vibration and sound are turned off so the persistent scan notification
                // stays silent.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                if (this.notificationManager != null) {
                    this.notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            // startForeground is called only on API 24 and later, using the same ID 1 that
            // onDestroy and stopScanning cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(1, notification);
            }
            // "Server: DMR_" is 12 characters long, which is the offset both scan tasks pass to
            // substring when they extract the name.
            serverNamePrefix = "Server: DMR_";
            spGroupMarker = "SPGrp=1";
            spGroupNameKey = "SPGrpName";
            spGroupIdKey = "SPGrpID";
            macPrefix = "MAC: ";
        } catch (Exception ex) {
        }
    }

    /**
     * Cancels the notification, unregisters both NSD helpers, clears the log, then runs
     * stopScanning, which repeats the unregister and cancel steps. Any exception is swallowed so
     * that stopForeground and stopSelf always run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            NotificationManager nMgr = (NotificationManager) getSystemService("notification");
            this.notificationManager = nMgr;
            if (nMgr != null) {
                this.notificationManager.cancel(1);
            }
            if (this.upnpListener != null) {
                this.upnpListener.unregister();
            }
            if (this.mdnsListener != null) {
                this.mdnsListener.unregister();
            }
            AppState.logText = "";
            stopScanning();
        } catch (Exception e) {
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stores the intent for dispatchCommand. START_NOT_STICKY means the system does not recreate
     * the service after killing it, so a scan resumes only on a new start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.lastIntent = intent;
        dispatchCommand();
        return START_NOT_STICKY;
    }

    /**
     * Only the exact option "scan" starts a scan. A missing extra or any other value stops
     * scanning and ends the service.
     */
    private void dispatchCommand() {
        String option = this.lastIntent.getStringExtra("option");
        if (option == null || !option.equals("scan")) {
            stopScanning();
        } else {
            startScan();
        }
    }

    /**
     * Clears the log and replaces the device list, so isKnownDevice starts empty and every device
     * can be found again. Errors are swallowed, which can leave only some of the threads running.
     */
    private void startScan() {
        try {
            AppState.logText = "";
            AppState.devices = new JSONArray();
            // The NSD helpers are registered only above API 21. Each old helper is unregistered
            // first, so at most one of each is live.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (this.upnpListener != null) {
                    this.upnpListener.unregister();
                }
                this.upnpListener = new NsdHelper(this);
                this.upnpListener.initListeners();
                this.upnpListener.registerService(1900);
                if (this.mdnsListener != null) {
                    this.mdnsListener.unregister();
                }
                this.mdnsListener = new NsdHelper(this);
                this.mdnsListener.initListeners();
                this.mdnsListener.registerService(5353);
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // Releasing a held lock before creating a new one keeps repeated scans from
                // stacking locks. Holding a MulticastLock lets Wi-Fi deliver multicast packets to
                // the app.
                if (this.multicastLock != null && this.multicastLock.isHeld()) {
                    this.multicastLock.release();
                }
                this.multicastLock = wifiManager.createMulticastLock("AirMusic_MultiCast");
                this.multicastLock.acquire();
            }
            // The old SSDP threads are interrupted before their sockets close, so when receive
            // throws they see the interrupt and do not restart themselves over the new tasks.
            if (ssdpThreadPrimary != null) {
                ssdpThreadPrimary.interrupt();
            }
            if (ssdpThreadSecondary != null) {
                ssdpThreadSecondary.interrupt();
            }
            closeScanSocket(this.ssdpTaskPrimary);
            closeScanSocket(this.ssdpTaskSecondary);
            // The two SSDP tasks differ only in destination port, 1900 and 1969. Both bind local
            // port 9999.
            this.ssdpTaskPrimary = new DatagramScanTask(1900);
            ssdpThreadPrimary = new Thread(this.ssdpTaskPrimary);
            ssdpThreadPrimary.start();
            this.ssdpTaskSecondary = new DatagramScanTask(1969);
            ssdpThreadSecondary = new Thread(this.ssdpTaskSecondary);
            ssdpThreadSecondary.start();
            if (multicastThread != null) {
                multicastThread.interrupt();
            }
            // The multicast task listens and probes on port 1900, the same port as the primary
            // SSDP destination.
            this.multicastTask = new MulticastScanTask(1900);
            multicastThread = new Thread(this.multicastTask);
            multicastThread.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Tears down in order: threads are interrupted before their SSDP sockets close, then the
     * multicast lock, NSD helpers and notification are released. stopForeground and stopSelf run
     * on success and on failure.
     */
    private void stopScanning() {
        try {
            if (ssdpThreadPrimary != null) {
                ssdpThreadPrimary.interrupt();
            }
            if (ssdpThreadSecondary != null) {
                ssdpThreadSecondary.interrupt();
            }
            closeScanSocket(this.ssdpTaskPrimary);
            closeScanSocket(this.ssdpTaskSecondary);
            if (multicastThread != null) {
                multicastThread.interrupt();
            }
            if (this.multicastLock != null && this.multicastLock.isHeld()) {
                this.multicastLock.release();
            }
            if (this.upnpListener != null) {
                this.upnpListener.unregister();
            }
            if (this.mdnsListener != null) {
                this.mdnsListener.unregister();
            }
            NotificationManager nMgr = (NotificationManager) getSystemService("notification");
            this.notificationManager = nMgr;
            if (nMgr != null) {
                this.notificationManager.cancel(1);
            }
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            stopForeground(true);
            stopSelf();
        }
    }

    /** Closes what a scan task's pass left open: the irdevice.xml reader and connection, and the task's socket. */
    private static void release(BufferedReader reader, HttpURLConnection connection, DatagramSocket socket) {
        // An exception from closing the reader is ignored, so the connection and socket are still
        // released.
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Only a DatagramScanTask has a socket to close. A null task, before the first scan, fails the
     * instanceof test and is skipped.
     */
    private void closeScanSocket(Runnable task) {
        if (task instanceof DatagramScanTask && ((DatagramScanTask) task).activeSocket != null) {
            ((DatagramScanTask) task).activeSocket.close();
        }
    }

    /**
     * Linear search of AppState.devices by exact trimmed IP string. An empty list, an empty IP or
     * any exception gives false. Callers that add entries repeat this check under the
     * ScanService.class lock.
     */
    private boolean isKnownDevice(String ip) {
        try {
            if (AppState.devices.length() > 0 && !ip.equals("")) {
                ip = ip.trim();
                for (int i = 0; i < AppState.devices.length(); i++) {
                    JSONObject device = AppState.devices.optJSONObject(i);
                    if (device != null && ip.equals(device.optString("ip"))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}

// Discovery side of the plain stand-in for the networked hi-fi device, for runs and tests.
// Loopback only: it listens on UDP 1900 and 1969 of one loopback address and answers from each
// running DeviceStandIn's own loopback address.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the app's SSDP M-SEARCH (ports 1900 and 1969) and its 4-byte probe FB F1 78 EE (port
 * 1900). Every running device answers each request twice, from a socket bound to its own ip, to
 * the sender's address and port.
 */
public final class Discovery {

    /** The loopback address the listeners bind to (the app's multicast group setting points here). */
    public static String host = "127.0.0.1";

    private static final List<DeviceStandIn> devices = new CopyOnWriteArrayList<>();
    private static final List<DatagramSocket> sockets = new ArrayList<>();

    private Discovery() {
    }

    static synchronized void register(DeviceStandIn device) throws IOException {
        devices.add(device);
        if (!sockets.isEmpty()) {
            return;
        }
        if (!InetAddress.getByName(host).isLoopbackAddress()) {
            throw new IllegalArgumentException("Discovery.host must be a loopback address: " + host);
        }
        for (int port : new int[] {1900, 1969}) {
            DatagramSocket socket = new DatagramSocket(null);
            // the app binds 1900 too, so reuse must be set before bind
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(host, port));
            sockets.add(socket);
            Thread listener = new Thread(() -> listen(socket), "standin-discovery-" + port);
            listener.setDaemon(true);
            listener.start();
        }
    }

    static synchronized void unregister(DeviceStandIn device) {
        devices.remove(device);
        if (devices.isEmpty()) {
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
        }
    }

    private static void listen(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            int len = packet.getLength();
            boolean probe = socket.getLocalPort() == 1900 && len == 4 && (buf[0] & 0xff) == 0xFB
                    && (buf[1] & 0xff) == 0xF1 && (buf[2] & 0xff) == 0x78 && (buf[3] & 0xff) == 0xEE;
            String text = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
            if (probe || text.startsWith("M-SEARCH")) {
                for (DeviceStandIn device : devices) {
                    answer(device, packet.getSocketAddress());
                }
            }
        }
    }

    private static void answer(DeviceStandIn device, SocketAddress to) {
        byte[] reply = device.ssdpReply();
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(device.ip, 0))) {
            DatagramPacket packet = new DatagramPacket(reply, reply.length, to);
            // twice, as UDP may lose one; the app lists an address only once
            out.send(packet);
            out.send(packet);
        } catch (IOException ignored) {
        }
    }
}

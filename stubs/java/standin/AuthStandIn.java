// A plain stand-in for the cloud catalogue's authentication server (the host the device names as AirableUrl
// at /init), for runs and tests. Loopback only: HTTPS on 127.0.0.1 with a certificate made for this run.
// GET /authentication?device=&name=&version=&locale=&salt=&signature= answers {"token","time"} when the
// signature is md5(device + locale + salt + secret) with the secret the device names as AirableSecret,
// and 403 otherwise. The app's trust is left as it is: whoever runs the app against it trusts this
// server's certificate through socketFactory() (e.g. HttpsURLConnection.setDefaultSSLSocketFactory).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AuthStandIn {

    private static final char[] PASS = "standin".toCharArray();

    private final String secret;
    private final KeyStore keys;
    private final SSLContext context;
    private ServerSocket server;
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final List<String> refused = new CopyOnWriteArrayList<>();

    /** A server that checks signatures made with the given secret (the stand-in device's is DeviceStandIn.AIRABLE_SECRET). */
    public AuthStandIn(String secret) throws Exception {
        this.secret = secret;
        File dir = Files.createTempDirectory("auth-standin").toFile();
        File store = new File(dir, "auth.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASS);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
    }

    /** Listens on 127.0.0.1:port (0: any free port); returns the host:port to name as the device's AirableUrl. */
    public String start(int port) throws IOException {
        SSLServerSocket s = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        server = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try (Socket c = s.accept()) {
                    c.setSoTimeout(5000);
                    answer(c);
                } catch (IOException ignored) {
                    // a closed server or a client that went away
                }
            }
        }, "auth-standin");
        t.setDaemon(true);
        t.start();
        return "127.0.0.1:" + s.getLocalPort();
    }

    public void stop() throws IOException {
        if (server != null) server.close();
    }

    /** Trusts this server's certificate (and only it), for clients in runs and tests. */
    public SSLSocketFactory socketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        return client.getSocketFactory();
    }

    /** The tokens handed out, one per correctly signed request. */
    public List<String> tokens() { return List.copyOf(tokens); }

    /** The query strings of the requests refused. */
    public List<String> refused() { return List.copyOf(refused); }

    /** The request target is everything between the method and " HTTP/": the app does not encode the device name. */
    private void answer(Socket c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
            // headers are not needed
        }
        int from = line == null ? -1 : line.indexOf(' '), to = line == null ? -1 : line.lastIndexOf(" HTTP/");
        String target = from < 0 || to <= from ? "" : line.substring(from + 1, to);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        Map<String, String> p = new HashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        int code;
        String body;
        if (!path.equals("/authentication")) {
            code = 404;
            body = "{\"error\":\"not found\"}";
        } else if (p.get("signature") != null && p.get("signature").equals(md5(p.getOrDefault("device", "") + p.getOrDefault("locale", "")
                + p.getOrDefault("salt", "") + secret))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            code = 200;
            body = "{\"token\":\"" + token + "\",\"time\":\"" + System.currentTimeMillis() / 1000 + "\"}";
        } else {
            refused.add(query);
            code = 403;
            body = "{\"error\":\"bad signature\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = c.getOutputStream();
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 403 ? " Forbidden" : " Not Found")
                + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs on its own: java standin.AuthStandIn [port] (default 8443). */
    public static void main(String[] args) throws Exception {
        AuthStandIn auth = new AuthStandIn(DeviceStandIn.AIRABLE_SECRET);
        System.out.println("auth stand-in on https://" + auth.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443));
        Thread.currentThread().join();
    }
}

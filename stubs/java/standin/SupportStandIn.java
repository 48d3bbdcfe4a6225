// A plain stand-in for the maker's support server that receives the app's contact forms and connect
// logs, for runs and tests only: it listens on this machine's loopback, keeps each form it is sent,
// and answers in the HTTP reason phrase as the app reads it ("OK" kept, "NG" refused).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportStandIn {

    private final ServerSocket server;
    private final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());

    /** Listens on 127.0.0.1:port (0 picks a free one); url() is what the app's setting takes. */
    public SupportStandIn(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "support-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/embedded/GetContact_Android.php";
    }

    /** The forms kept so far, each field by name. */
    public List<Map<String, String>> forms() {
        return new ArrayList<>(forms);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
                String line = reader.readLine();
                int length = 0;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                char[] body = new char[length];
                int read = 0;
                while (read < length) {
                    int n = reader.read(body, read, length - read);
                    if (n < 0) break;
                    read += n;
                }
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(body, 0, read).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                // A form is kept when it says who sent it and what about; anything else is refused.
                boolean ok = form.containsKey("cont_type") && !form.getOrDefault("cont_info", "").isEmpty()
                        && form.getOrDefault("email", "").contains("@");
                if (ok) forms.add(form);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 " + (ok ? "OK" : "NG") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException | RuntimeException e) {
                // a dropped connection or a closed server: go on, or end with the server
            }
        }
    }
}

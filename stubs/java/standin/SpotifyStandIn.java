// A plain stand-in for the two Spotify Web API requests the FM and DAB screens make, for runs and tests
// only: the client-credentials token (POST /api/token) and the track search (GET /v1/search), answered
// from a small catalogue it holds. It listens on this machine's loopback; the app's setting
// smartcontrol.spotify.url points both addresses at url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpotifyStandIn {

    // name, first artist, track id
    private static final String[][] CATALOGUE = {
            {"Blue Evening", "The Quartet", "4bEvQt1"},
            {"Slow Walk", "The Quartet", "4sWkQt2"},
            {"Loud Road", "The Amps", "7lRdAm1"},
            {"Open Fire", "The Amps", "7oFrAm2"},
            {"Late Train", "Anna Keys", "2lTrAk1"}};

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> searches = new ArrayList<>();

    /** Listens on 127.0.0.1:port (0 picks a free one). */
    public SpotifyStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/token", this::token);
        server.createContext("/v1/search", this::search);
        server.start();
    }

    /** What the app's setting smartcontrol.spotify.url takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The search words asked so far, in order. */
    public synchronized List<String> searches() {
        return new ArrayList<>(searches);
    }

    /** Ends every token given out, as the service does when they run out. */
    public void expireTokens() {
        tokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean basic = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ");
        if (!ex.getRequestMethod().equals("POST") || !basic || !body.contains("grant_type=client_credentials")) {
            send(ex, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String token = "standin-" + Long.toHexString(System.nanoTime());
        tokens.add(token);
        send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    /** Tracks whose name and first artist hold every word asked (a match anywhere, as the service does). */
    private void search(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, "{\"error\":{\"status\":401,\"message\":\"Invalid access token\"}}");
            return;
        }
        String q = "";
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8).trim().toLowerCase();
        }
        synchronized (this) {
            searches.add(q);
        }
        List<String> items = new ArrayList<>();
        for (String[] track : CATALOGUE) {
            String text = (track[0] + " " + track[1]).toLowerCase();
            boolean all = !q.isEmpty();
            for (String word : q.split("\\s+")) all &= text.contains(word);
            if (all) {
                items.add("{\"name\":\"" + track[0] + "\",\"uri\":\"spotify:track:" + track[2] + "\",\"artists\":[{\"name\":\"" + track[1] + "\"}]}");
            }
        }
        send(ex, 200, "{\"tracks\":{\"items\":[" + String.join(",", items) + "],\"total\":" + items.size() + "}}");
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}

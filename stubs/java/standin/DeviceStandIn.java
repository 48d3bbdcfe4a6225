// A plain stand-in for the networked hi-fi device the app controls, for runs and tests.
// Loopback only: it serves HTTP on ip:80 and ip:3388 of a loopback address and answers every
// request from the state it keeps (menus, volume, what plays, FM, DAB, presets, ...).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class DeviceStandIn {

    /** host:port of the auth stand-in on this machine, named as AirableUrl in the /init reply. */
    public static String authHost = "127.0.0.1:8443";
    public static final String AIRABLE_SECRET = "standin-test-secret";

    private static final int SCAN_MS = 3000;
    private static final int CD_FOLDER = 3;    // tracks per folder on the UART CD player's data disc
    private static final Set<String> ON_3388 = Set.of("/playinfo", "/background_play_status", "/GetVinylRecord");
    private static final Set<String> KEYS = Set.of("language", "PIN", "id", "start", "count", "vol", "mute", "cmd",
            "str", "name", "url", "item", "favpos", "pos", "key", "fav", "freqhigh", "freqlow", "direction", "mode",
            "delDB", "newsearch", "msg", "save", "menu", "song_N", "return");
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final int[] FM_FREQ = {8810, 9140, 9580, 9810, 10460};
    private static final String[] FM_NAME = {"FM Alpha", "City Radio", "Classic 95", "Radio 98", "Hits 104"};
    private static final String[] FM_TEXT = {"Morning show", "News at noon", "Symphony hour", "Top of the hour", "Chart countdown"};
    // what each FM station's RDS names as playing now ("" for none)
    private static final String[] FM_SONG = {"", "", "", "Blue Evening", "Radio Hit"};
    private static final String[] FM_ARTIST = {"", "", "", "The Quartet", "Nobody Known"};
    private static final int[] FM_SIGNAL = {3, 2, 3, 3, 1};
    private static final String[] DAB_NAMES = {"Pop Mix", "Classic Gold", "News 24", "Jazz Lounge", "Rock Arena", "Talk Radio"};
    // each DAB station's DLS text, signal and what it names as playing now ("" for none)
    private static final String[] DAB_TEXT = {"Hits all day", "Golden oldies", "Headlines every half hour", "Late night jazz", "Guitars non-stop", "Phone-in until noon"};
    private static final int[] DAB_SIGNAL = {3, 2, 3, 1, 2, 3};
    private static final String[] DAB_SONG = {"Loud Road", "", "", "Slow Walk", "", ""};
    private static final String[] DAB_ARTIST = {"The Amps", "", "", "The Quartet", "", ""};
    // the catalogue's own directories, then the services that need a sign-in (TIDAL by web page, Napster by password)
    private static final String[][] CLOUD_DIRS = {{"jazz", "Jazz"}, {"rock", "Rock"}};
    private static final String[][] CLOUD_SERVICES = {{"tidal", "TIDAL"}, {"napster", "Napster"}};
    // dir, id, title, artist, album, seconds
    private static final String[][] CLOUD_TRACKS = {
            {"jazz", "jz1", "Blue Evening", "The Quartet", "Night Sessions", "200"},
            {"jazz", "jz2", "Slow Walk", "The Quartet", "Night Sessions", "180"},
            {"jazz", "jz3", "Late Train", "Anna Keys", "Tracks", "240"},
            {"rock", "rk1", "Loud Road", "The Amps", "Volume One", "210"},
            {"rock", "rk2", "Open Fire", "The Amps", "Volume One", "190"},
            {"rock", "rk3", "Long Drive", "The Amps", "Volume Two", "220"},
            {"rock", "rk4", "Night Shift", "Iron Lane", "Shift", "230"},
            {"rock", "rk5", "Last Call", "Iron Lane", "Shift", "205"},
            {"tidal", "td1", "High Fidelity", "Anna Keys", "Lossless", "250"},
            {"tidal", "td2", "Studio Master", "Anna Keys", "Lossless", "260"},
            {"napster", "np1", "Welcome", "Napster", "Intro", "6"},
            {"napster", "np2", "Preview Song", "The Amps", "Samples", "200"}};
    private static final int CLOUD_PAGE = 3;
    // the Napster account: a free one, so its songs start only as previews
    public static final String NAPSTER_USER = "ann@example.org", NAPSTER_PASSWORD = "secret";

    final String ip;
    final String name;
    final String mac;
    final int version;
    private final int maxVol;
    private String pin = "";
    private HttpServer web, web3388;
    private ExecutorService pool;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Integer> keys = new CopyOnWriteArrayList<>();
    private byte[] clip, logo;
    private int kept, fetching;

    private int vol = 5, freq = 9810, btStatus = 3, btTrack = 1, recSts, swPolls, cdPlayMode, auxInput;
    private boolean mute, spotify, stopped, fmMono, newSoftware, sessionLost, dabSignal = true, session = true, recordStorage = true;
    private long startedAt, pausedAt, fmScanUntil, dabScanUntil, btMatchUntil;
    private String menu = "1", nowMenu = "1", sms = "";
    private Item now;
    /** What plays was started by /play_background or /play_stn: from 20200717 the device goes on through its list by itself. */
    private boolean background;
    private final int[] fmFav = {8810, 9810, 0, 0, 0};
    private final int[] dabFav = {1, 0, 0, 0, 0};
    private final Map<String, List<Item>> menus = new HashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final List<String> cloudPages = new ArrayList<>();
    private final Set<String> offAir = new HashSet<>();
    private final Set<String> cloudSignedIn = new java.util.HashSet<>();
    private final Map<String, String> cloudRatings = new HashMap<>();
    private final Map<String, List<String>> cloudPlaylists = new HashMap<>();

    /** One list entry: a station, track, folder or source; id is "<menu>_<n>" or a bare menu id. */
    static final class Item {
        String id;
        final String name, status, url, child, info, album, kind;
        final int secs;

        Item(String id, String name, String status, String url, String child, String info, String album, String kind, int secs) {
            this.id = id; this.name = name; this.status = status; this.url = url; this.child = child;
            this.info = info; this.album = album; this.kind = kind; this.secs = secs;
        }

        Item copy() {
            return new Item(null, name, status, url, child, info, album, kind, secs);
        }
    }

    /** A reply; for a 302 redirect, type holds the Location. */
    record Out(int code, String type, byte[] body) {
    }

    public DeviceStandIn(String ip, String name, String mac, int version) {
        this.ip = ip;
        this.name = name;
        this.mac = mac;
        this.version = version;
        this.maxVol = version < 20160523 ? 31 : 15;
        buildMenus();
    }

    public void setPin(String pin) { this.pin = pin == null ? "" : pin; }

    /** Whether /checknewsw offers new software (YES); installing it through /updatenewsw clears it. */
    public synchronized void offerUpdate(boolean offer) { newSoftware = offer; }

    /** As after a restart of the device: it answers INVALID_CMD to everything until the next /init. */
    public synchronized void forgetSession() { sessionLost = true; }

    /** Whether a DAB scan finds the stations (false: the aerial receives nothing). */
    public synchronized void setDabSignal(boolean signal) { dabSignal = signal; }

    /** A DAB scan started on the device itself (its own scan key), keeping the stations it has. */
    public synchronized void startDabScan() { dabScanUntil = System.currentTimeMillis() + 3 * SCAN_MS; }

    /** The station name in DAB preset slot 1..5, null for an empty slot. */
    public synchronized String dabPreset(int slot) {
        Item station = dabStation(dabFav[slot - 1]);
        return station == null ? null : station.name;
    }

    /** 0 not recording, 1 recording, 2 the last start failed. */
    public synchronized int recordState() { return recSts; }

    public synchronized int volume() { return vol; }

    public synchronized boolean mute() { return mute; }

    public synchronized String currentMenu() { return menu; }

    /** Bluetooth: 2 pairing, 3 paired, 4 playing. */
    public synchronized int btStatus() {
        tick();
        return btMatchUntil > 0 ? 2 : btStatus;
    }

    /** The Bluetooth track the phone plays, counted from 1. */
    public synchronized int btTrack() { return btTrack; }

    /** The UART CD player's play mode: 0 normal, 1 repeat all, 2 repeat one, 3 shuffle. */
    public synchronized int cdPlayMode() { return cdPlayMode; }

    /** AUX inputs to choose from; with two or more the device reports an AUX submenu. */
    public synchronized void setAuxInputs(String... names) {
        List<Item> inputs = menus.get("47");
        inputs.clear();
        for (int i = 0; i < names.length; i++) inputs.add(new Item(null, names[i], "file", "aux://" + (i + 1), null, null, null, "aux", 0));
        renumber("47");
    }

    /** Whether a storage to record to is attached (it is unless a test takes it away). */
    public synchronized void setRecordStorage(boolean attached) { recordStorage = attached; }

    /** As after a power cut: the app's session is gone, and every request but /init answers INVALID_CMD. */
    public synchronized void restart() { session = false; }

    public synchronized String playingName() { return now == null ? null : now.name; }

    public synchronized String playingUrl() { return now == null ? null : now.url; }

    /** "" before anything played, then 6 playing, 9 paused, 7 stopped or ended; 1 while fetching a file from the phone to play. */
    public synchronized String sid() {
        return fetching > 0 ? "1" : now == null ? "" : stopped || left() == 0 ? "7" : pausedAt > 0 ? "9" : "6";
    }

    /** The SMS message it shows. */
    public synchronized String sms() { return sms; }

    /** Codes of the remote keys received (/Sendkey), in order. */
    public List<Integer> keys() { return List.copyOf(keys); }

    /** The last file it fetched from the phone to play (/LocalPlay, /Playpointedurl of a phone file). */
    public synchronized byte[] clip() { return clip; }

    /** How many voice messages it keeps (/LocalPlay with save=1). */
    public synchronized int keptMessages() { return kept; }

    /** The last start-up picture it fetched (/mylogo). */
    public synchronized byte[] logo() { return logo; }

    /** Paths of the requests received so far, on both ports, in order. */
    public List<String> requests() { return List.copyOf(requests); }

    /** The named station's stream can't be reached: playinfo says StnUnavailable while it is chosen. */
    public synchronized void takeOffAir(String station) { offAir.add(station); }

    /** As if that many seconds of what plays had passed (a track's end comes sooner). */
    public synchronized void elapse(int seconds) { startedAt -= seconds * 1000L; }

    public void start() throws IOException {
        if (!InetAddress.getByName(ip).isLoopbackAddress()) throw new IllegalArgumentException("the stand-in binds loopback addresses only: " + ip);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + ip);
            t.setDaemon(true);
            return t;
        });
        web = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        web.createContext("/", ex -> handle(ex, false));
        web.setExecutor(pool);
        web3388 = HttpServer.create(new InetSocketAddress(ip, 3388), 0);
        web3388.createContext("/", ex -> handle(ex, true));
        web3388.setExecutor(pool);
        web.start();
        web3388.start();
        Discovery.register(this);
    }

    public void stop() {
        Discovery.unregister(this);
        if (web != null) {
            web.stop(0);
            web3388.stop(0);
            pool.shutdownNow();
        }
    }

    /** Starts one device per "ip name mac version" group of arguments (default: 127.0.0.1 "Living Room"). */
    public static void main(String[] args) throws Exception {
        List<DeviceStandIn> devices = new ArrayList<>();
        if (args.length < 4) devices.add(new DeviceStandIn("127.0.0.1", "Living Room", "00:22:6C:00:00:01", 20200717));
        for (int i = 0; i + 3 < args.length; i += 4) {
            devices.add(new DeviceStandIn(args[i], args[i + 1], args[i + 2], Integer.parseInt(args[i + 3])));
        }
        for (DeviceStandIn device : devices) {
            device.start();
            System.out.println("stand-in device " + device.name + " on " + device.ip + ":80 and :3388");
        }
        Thread.currentThread().join();
    }

    byte[] ssdpReply() {
        String text = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + ip + ":80/irdevice.xml\r\n"
                + "Server: DMR_" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + " UPnP/1.0\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nUSN: uuid:standin-" + mac.replace(":", "") + "\r\n"
                + "MAC: " + mac + "\r\n\r\n";
        // the app parses its whole 1024-byte buffer, so every reply has one length: no stale tail
        return String.format("%-512s", text).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- menus

    private void buildMenus() {
        menu("1", null, entry("52", "Internet Radio"), entry("2", "Media Centre"), entry("5", "FM"), entry("91", "DAB"),
                entry("47", "AUX"), entry("104", "Bluetooth"), entry("122", "USB"), entry("8", "UPnP"), entry("146", "CD"),
                entry("171", "CD Player"), entry("181", "Vinyl"), entry("136", "Spotify"), entry("159", "Cloud Music"));
        // a menu lists either sub-menus (bare ids) or entries ("<menu>_<n>"), never both: the app's list shows one kind
        menu("52", "1", entry("75", "My Favorite"), entry("87", "Local Radio"), entry("59", "History"), entry("100", "Search"),
                entry("14", "Add Station"), entry("1001", "Jazz"), entry("1002", "News"), entry("1004", "All Stations"));
        menu("1001", "52", station("Smooth Jazz", "smooth-jazz", "Smooth jazz around the clock"),
                station("Jazz FM", "jazz-fm", "Jazz and blues"), folder("Bebop", "1003"));
        menu("1003", "1001", station("Bebop Street", "bebop-street", "Bebop classics"), station("Hard Bop Radio", "hard-bop", "Hard bop"));
        menu("1002", "52", station("World News", "world-news", "News every hour"), station("Talk Radio", "talk-radio", "Talk and phone-ins"));
        menu("87", "52", station("Radio One", "radio-one", "Pop and news"), station("Classic Hits", "classic-hits", "Oldies all day"),
                station("City Radio", "city-radio", "Local news"), station("Rock & Roll FM", "rock-roll", "Oldies"),
                station("Coast Radio", "coast-radio", "Music and weather"));
        Item[] all = new Item[300];    // a long list: more than one page of 250
        for (int i = 0; i < all.length; i++) all[i] = station(String.format("Station %03d", i + 1), "station-" + (i + 1), "Station " + (i + 1));
        menu("1004", "52", all);
        menu("75", "52", station("Radio One", "radio-one", "Pop and news"),
                station("Smooth Jazz", "smooth-jazz", "Smooth jazz around the clock"), empty(), empty(), empty());
        menu("2", "1", entry("122", "USB"), entry("8", "UPnP"), entry("71", "Music"), entry("146", "CD"), entry("159", "Cloud Music"));
        menu("71", "2", track("Sunrise", "Mia Stone", "Singles", 200, "track"), track("Daylight", "Mia Stone", "Singles", 210, "track"),
                track("Moonrise", "Mia Stone", "Singles", 190, "track"));
        // a source's sub-folder is named by its entry's id, so its tracks' ids start with the source's, as the app routes them
        menu("122", "1", folder("Album", "122_0"), track("Intro", "Anna Keys", "Demo", 95, "track"), track("Outro", "Anna Keys", "Demo", 110, "track"));
        menu("122_0", "122", track("First Light", "The Quartet", "Album", 185, "track"), track("Second Wind", "The Quartet", "Album", 205, "track"),
                track("Third Time", "The Quartet", "Album", 175, "track"));
        menu("8", "1", folder("Home Server", "8_0"));
        menu("8_0", "8", folder("Music", "8_0_0"));
        menu("8_0_0", "8_0", track("Morning", "Home Band", "Music", 150, "upnp"), track("Evening", "Home Band", "Music", 170, "upnp"),
                track("Night", "Home Band", "Music", 160, "upnp"));
        menu("146", "1", cdTracks("cd"));
        menu("171", "1", cdTracks("uart"));
        menu("137", "1");    // the DAB presets: list() builds it from the slots
        for (String id : new String[] {"59", "100", "14"}) menu(id, "52");
        for (String id : new String[] {"91", "5", "47", "104", "181", "136", "159"}) menu(id, "1");
        fillDab();
    }

    private void menu(String id, String parent, Item... items) {
        menus.put(id, new ArrayList<>(Arrays.asList(items)));
        if (parent != null) parents.putIfAbsent(id, parent);
        for (Item item : items) {
            if (item.child != null && item.id == null) parents.put(item.child, id);
        }
        renumber(id);
    }

    /** Items get ids "<menu>_<position>", counted from 0 as the app's hot keys 75_0..75_4 are; bare menu ids (source entries) keep theirs. */
    private void renumber(String id) {
        List<Item> list = menus.get(id);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == null || list.get(i).id.contains("_")) list.get(i).id = id + "_" + i;
        }
    }

    private static Item entry(String id, String name) { return new Item(id, name, "content", null, id, null, null, "menu", 0); }

    private static Item folder(String name, String child) { return new Item(null, name, "content", null, child, null, null, "menu", 0); }

    private static Item empty() { return new Item(null, "Empty", "emptyfile", null, null, null, null, "radio", 0); }

    private static Item station(String name, String slug, String info) {
        return new Item(null, name, "file", "http://stream.invalid/" + slug, null, info, null, "radio", 0);
    }

    private static Item track(String name, String artist, String album, int secs, String kind) {
        String slug = kind + "/" + (album + "-" + name).toLowerCase().replace(' ', '-');
        return new Item(null, name, "file", "http://media.invalid/" + slug + ".mp3", null, artist, album, kind, secs);
    }

    private static Item[] cdTracks(String kind) {
        Item[] tracks = new Item[6];
        for (int i = 0; i < tracks.length; i++) tracks[i] = track("Track " + (i + 1), "CD Artist", "Audio CD", 150 + 10 * i, kind);
        return tracks;
    }

    private void fillDab() {
        List<Item> list = menus.get("91");
        list.clear();
        for (String n : DAB_NAMES) {
            list.add(new Item(null, n, "file", "dab://" + n.toLowerCase().replace(' ', '-'), null, "DAB+ " + n, null, "dab", 0));
        }
        renumber("91");
    }

    private Item find(String id) {
        for (List<Item> list : menus.values()) {
            for (Item item : list) {
                if (item.id.equals(id)) return item;
            }
        }
        return null;
    }

    private Item byUrl(String url) {
        for (List<Item> list : menus.values()) {
            for (Item item : list) {
                if (url.equals(item.url)) return item;
            }
        }
        String[] t = cloudTrack(url);
        return t == null ? null : cloudItem(t);
    }

    private static String menuOf(String id) {
        return id != null && id.contains("_") ? id.substring(0, id.lastIndexOf('_')) : "1";
    }

    /** The next (dir 1) or previous (dir -1) playable entry beside the item in its own list. */
    private Item beside(Item item, int dir) {
        if (item != null && item.kind.equals("cloud")) {
            String[] t = cloudTrack(item.url);
            List<String[]> tracks = cloudDir(t[0]);
            int i = tracks.indexOf(t) + dir;
            return i >= 0 && i < tracks.size() ? cloudItem(tracks.get(i)) : null;
        }
        List<Item> list = item == null || item.id == null ? null : menus.get(menuOf(item.id));
        for (int i = list == null ? -1 : list.indexOf(item) + dir; list != null && i >= 0 && i < list.size(); i += dir) {
            if (list.get(i).status.equals("file")) return list.get(i);
        }
        return null;
    }

    // ---------------------------------------------------------------- playback

    private void play(Item item, String fromMenu) {
        now = item;
        nowMenu = fromMenu;
        startedAt = System.currentTimeMillis();
        pausedAt = 0;
        stopped = false;
        spotify = false;
        background = false;
        if (item.kind.equals("radio") && !fromMenu.equals("59")) {
            List<Item> history = menus.get("59");
            history.removeIf(h -> h.url.equals(item.url));
            history.add(0, item.copy());
            if (history.size() > 20) history.remove(20);
            renumber("59");
        }
    }

    private void playSource(String kind, String title) { play(new Item(null, title, "file", null, null, null, null, kind, 0), "1"); }

    private void tune(int f) {
        freq = Math.max(8750, Math.min(10800, f));
        play(new Item(null, "FM " + mhz(freq), "file", null, null, null, null, "fm", 0), "5");
    }

    /** Pauses or resumes what plays; something stopped or ended starts again. */
    private void pauseToggle() {
        long t = System.currentTimeMillis();
        if (now == null) {
            return;
        } else if (stopped || left() == 0) {
            play(now, nowMenu);
        } else if (pausedAt > 0) {
            startedAt += t - pausedAt;
            pausedAt = 0;
        } else {
            pausedAt = t;
        }
    }

    /** Seconds left of a track, -1 for streams and sources. */
    private int left() {
        if (now == null || now.secs == 0) return -1;
        long elapsed = ((pausedAt > 0 ? pausedAt : System.currentTimeMillis()) - startedAt) / 1000;
        return (int) Math.max(0, now.secs - elapsed);
    }

    /** Ends the scans and the Bluetooth pairing whose time is up. */
    private void tick() {
        long t = System.currentTimeMillis();
        if (fmScanUntil > 0 && t >= fmScanUntil) {
            fmScanUntil = 0;
            for (int i = 0; i < fmFav.length; i++) fmFav[i] = i < FM_FREQ.length ? FM_FREQ[i] : 0;
            tune(FM_FREQ[0]);
        }
        if (dabScanUntil > 0 && t >= dabScanUntil) {
            dabScanUntil = 0;
            if (dabSignal) fillDab();
        }
        if (btMatchUntil > 0 && t >= btMatchUntil) {
            btMatchUntil = 0;
            btStatus = 3;
        }
        // from 20200717 the device itself goes on to the next entry of a list play (the app then only follows play_url)
        if (background && version >= 20200717 && !stopped && left() == 0 && beside(now, 1) != null) {
            play(beside(now, 1), nowMenu);
            background = true;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex, boolean on3388) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            requests.add(path);
            Out out;
            if (on3388 && !ON_3388.contains(path)) {
                out = new Out(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                // the phone's file servers are fetched before taking the lock, so polling goes on meanwhile
                boolean play = path.equals("/LocalPlay") || path.equals("/Playpointedurl") && p.getOrDefault("url", "").endsWith("/local");
                synchronized (this) {
                    if (play) fetching++;
                }
                byte[] got = play || path.equals("/mylogo") ? fetch(p.get("url")) : null;
                synchronized (this) {
                    if (play) fetching--;
                    if (path.equals("/mylogo") && got != null && isImage(got)) logo = got;
                    tick();
                    session |= path.equals("/init");
                    out = session || path.equals("/irdevice.xml") ? route(path, p, got) : xml(t("result", "INVALID_CMD"));
                }
            }
            ex.getResponseHeaders().set(out.code() == 302 ? "Location" : "Content-Type", out.type());
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(out.code(), out.body().length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out.body());
            }
        } catch (Exception e) {
            try {
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Out route(String path, Map<String, String> p, byte[] got) throws IOException {
        String id = p.getOrDefault("id", ""), url = p.getOrDefault("url", "");
        int slot = num(p, path.contains("FMfav") || path.equals("/SetFMFAV") ? "fav" : path.equals("/playDABhotkey") ? "key" : "item", 0) - 1;
        boolean inSlots = slot >= 0 && slot < 5;
        Item item;
        if (sessionLost && !path.equals("/init") && !path.equals("/irdevice.xml")) return xml(t("result", "INVALID_CMD"));
        switch (path) {
            case "/init": sessionLost = false; return init(p);
            case "/irdevice.xml": return xmlRoot("root", "<device>" + t("friendlyName", name) + t("MAC", mac) + "</device>");
            case "/list": return list(p.getOrDefault("id", "1"), num(p, "start", 1), num(p, "count", 15));
            case "/gochild": return gochild(p.getOrDefault("id", "1"));
            case "/back": return back();
            case "/back_stop": stopped = now != null; return back();
            case "/exit": menu = "1"; return ok();
            case "/hotkeylist": return list("75", 1, 5);
            case "/searchstn": return search(dec(p.getOrDefault("str", "")).replace("@SPACE@", " "));
            case "/AddRadioStation": return addStation(dec(p.getOrDefault("name", "").replace("%25%25", "%25")), url);
            case "/setfav": return setFav(find(id + "_" + p.get("item")), num(p, "favpos", 0));
            case "/delfav": {
                int at = num(p, "item", -1);    // the 0-based entry number
                if (at < 0 || at >= menus.get("75").size()) return fail();
                menus.get("75").set(at, empty());
                renumber("75");
                return ok();
            }
            case "/playinfo": return playinfo();
            case "/background_play_status": return xml(backgroundStatus());
            case "/setvol":
                vol = Math.max(0, Math.min(maxVol, num(p, "vol", vol)));
                mute = num(p, "mute", mute ? 1 : 0) == 1;
                return xml(t("vol", vol) + t("mute", mute ? 1 : 0));
            case "/PlayOP":
                if ("Eject".equals(p.get("cmd"))) stopped = now != null;
                else pauseToggle();
                return ok();
            case "/stop": stopped = now != null; return ok();
            case "/play_url":    // names the entry's stream; the play request that follows plays it
                item = find(id);
                if (item == null || !item.status.equals("file")) return fail();
                return xml(t("result", "OK") + t("url", item.url));
            case "/play_stn":
                item = id.startsWith("137_") ? dabPresetStation(id) : find(id);
                if (item == null && id.endsWith("_0") && menus.containsKey(menuOf(id)) && !menus.get(menuOf(id)).isEmpty()) {
                    item = menus.get(menuOf(id)).get(0);    // "<menu>_0" starts the source (the UART CD screen sends 171_0)
                }
                if (item == null || !item.status.equals("file")) return fail();
                play(item, menuOf(item.id));
                background = true;
                return xml(t("result", "OK") + t("isfav", isDabFav(item) ? 1 : 0));
            case "/back_play_menu":
                if (now != null && (stopped || left() == 0 || pausedAt > 0)) pauseToggle();
                return xml(t("result", now == null ? "FAIL" : "OK") + t("isfav", isDabFav(now) ? 1 : 0));
            case "/play_background": return playBackground(url);
            case "/Playpointedurl":
                if (got != null) {
                    clip = got;
                    play(new Item(null, dec(p.getOrDefault("name", "")), "file", url, null, null, null, "local", seconds(got)), menu);
                    return xml(t("rt", "OK"));
                }
                item = byUrl(url);
                play(item != null ? item : new Item(null, dec(p.getOrDefault("name", url)), "file", url, null, null, null, "url", 0),
                        item != null ? menuOf(item.id) : menu);
                return xml(t("rt", "OK"));
            case "/LocalPlay":
                if (got == null) return fail();
                clip = got;
                if ("1".equals(p.get("save"))) kept++;
                play(new Item(null, p.containsKey("name") ? dec(p.get("name")) : "Message", "file", url, null, null, null, "local",
                        seconds(got)), menu);
                return ok();
            case "/mylogo": return xml(t("rt", got != null && isImage(got) ? "OK" : "FAIL"));
            case "/checknewsw": return xml(t("result", swPolls > 0 ? "PROCESSING" : newSoftware ? "YES" : "NO"));
            case "/updatenewsw":
                swPolls = swPolls >= 2 ? 0 : swPolls + 1;
                if (swPolls == 0) newSoftware = false;
                return xml(t("result", swPolls == 0 ? "OK" : "PROCESSING"));
            case "/GetSystemInfo":
                return xml(t("SW_Ver", "STANDIN-" + version) + t("status", "Connected") + t("MAC", mac) + t("SSID", "StandInNet")
                        + t("IP", ip) + t("Subnet", "255.0.0.0") + t("Gateway", "127.0.0.1") + t("DNS1", "127.0.0.1")
                        + t("DNS2", "127.0.0.1") + t("Signal", 90) + t("Encryption", "WPA2"));
            case "/getdlnaname": return xml(t("name", name));
            case "/GetSMSMsg": return xml(t("SMSMsg", sms));
            case "/SetSMSMsg":
                if (dec(p.getOrDefault("msg", "")).length() > 160) return fail();
                sms = dec(p.getOrDefault("msg", ""));
                return ok();
            case "/Sendkey": return sendKey(num(p, "key", 0));
            case "/GetFMStatus": return fmStatus();
            case "/SetFMFreq": tune(num(p, "freqhigh", 98) * 100 + num(p, "freqlow", 0)); return ok();
            case "/SetFMManualsearch": return fmSeek("backword".equals(p.get("direction")) ? -1 : 1);
            case "/SetFMAutosearch": fmScanUntil = System.currentTimeMillis() + SCAN_MS; return ok();
            case "/SetFMMode": fmMono = "mono".equals(p.get("mode")); return ok();
            case "/SetFMFAV":
                if (!inSlots) return fail();
                fmFav[slot] = num(p, "freqhigh", 0) * 100 + num(p, "freqlow", 0);
                return ok();
            case "/GotoFMfav":
                if (!inSlots || fmFav[slot] == 0) return fail();
                tune(fmFav[slot]);
                return ok();
            case "/GetFMFAVlist": {
                StringBuilder b = new StringBuilder();
                for (int f : fmFav) {
                    b.append("<item>").append(t("Freq", f == 0 ? "000.00" : mhz(f))).append(t("status", f == 0 ? "emptyfile" : "file")).append("</item>");
                }
                return xml(b.toString());
            }
            case "/delFMpreset": if (inSlots) fmFav[slot] = 0; return ok();
            case "/SearchDABList":
                if ("1".equals(p.get("newsearch"))) {
                    if ("1".equals(p.get("delDB"))) menus.get("91").clear();
                    dabScanUntil = System.currentTimeMillis() + SCAN_MS;
                }
                return xml(t("result", dabScanUntil > 0 ? "SCANNING" : menus.get("91").isEmpty() ? "NO_SIGNAL" : "OK"));
            case "/DABhotkeylist": {
                StringBuilder b = new StringBuilder(t("item_total", 5) + t("item_return", 5));
                for (int no : dabFav) {
                    Item station = dabStation(no);
                    b.append("<item>").append(t("name", station != null ? station.name : "Empty"))
                            .append(t("status", station != null ? "file" : "emptyfile")).append("</item>");
                }
                return xml(b.toString());
            }
            case "/playDABhotkey":
                if (!inSlots || dabStation(dabFav[slot]) == null) return fail();
                play(dabStation(dabFav[slot]), "91");
                return xml(t("result", "OK") + t("isfav", 1));
            case "/setDABpreset": {
                int no = num(p, "item", -1) + 1, pos = num(p, "pos", 0);    // item: the 0-based entry of list 91
                if (Arrays.stream(dabFav).anyMatch(f -> f == no)) return xml(t("rt", "EXIST"));
                int to = pos >= 1 && pos <= 5 ? pos - 1 : Arrays.stream(dabFav).boxed().toList().indexOf(0);
                if (dabStation(no) == null || to < 0) return xml(t("rt", "FAIL"));
                dabFav[to] = no;
                return xml(t("rt", "OK"));
            }
            case "/delDABpreset": if (inSlots) dabFav[slot] = 0; return ok();
            case "/GetBTStatus": return xml(t("Status", btMatchUntil > 0 ? 2 : btStatus) + t("vol", vol) + t("mute", mute ? 1 : 0));
            case "/StartBTMatch":
                btMatchUntil = System.currentTimeMillis() + SCAN_MS;
                playSource("bt", "Bluetooth");
                return ok();
            case "/BTCMD": {
                int cmd = num(p, "cmd", 0);
                if (btMatchUntil == 0 && cmd == 1) btStatus = btStatus == 4 ? 3 : 4;
                if (btMatchUntil == 0 && (cmd == 3 || cmd == 4)) {
                    btTrack = Math.max(1, btTrack + (cmd == 3 ? 1 : -1));
                    btStatus = 4;
                }
                return ok();
            }
            case "/UARTCD_PlayOP": return uartCd(num(p, "cmd", 0));
            case "/GetVinylRecord": return xml(t("rt", recSts) + backgroundStatus());
            case "/SetVinylRecord":
                boolean start = "1".equals(p.get("start")), playing = "6".equals(sid());
                recSts = !start ? 0 : playing && recordStorage ? 1 : 2;
                return xml(t("rt", recSts == 2 ? "FAIL" : "OK"));
            case "/list_airable": return cloudOpen(url, true);
            case "/AirableAction": return cloudAction(url, true);
            case "/AirablePlay": return cloudPlay(url);
            case "/back_play_airable": return cloudPlay(null);
            case "/cloud/oauth/tidal":
            case "/cloud/airable.io/tidal/oauth": return cloudSignInPage(path, p.get("return"));
            case "/AirableGetPrevNextSong": {
                Item next = now != null && now.kind.equals("cloud") ? beside(now, 1) : null;
                Item prev = now != null && now.kind.equals("cloud") ? beside(now, -1) : null;
                return xml((next == null ? "" : t("next_name", next.name) + t("next_url", next.url) + t("next_songN", songNo(next)))
                        + (prev == null ? "" : t("prev_name", prev.name) + t("prev_url", prev.url) + t("prev_songN", songNo(prev))));
            }
            default:
                if (path.equals("/cloud/img.png") || path.equals("/art.png") || path.equals("/dab/logo.png") || path.equals("/dab/album.png")) return new Out(200, "image/png", PNG);
                if (path.startsWith("/cloud/")) return cloudAction("http://" + ip + path, false);
                return new Out(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Out init(Map<String, String> p) {
        if (!pin.isEmpty() && !pin.equals(p.get("PIN"))) return xml(t("PIN_Result", p.get("PIN") == null ? 1 : 2));
        String playing = "6".equals(sid()) || "9".equals(sid()) ? now.name : null;
        String playMenu = nowMenu;
        while ((playMenu.length() >= 4 || playMenu.contains("_")) && parents.containsKey(playMenu)) {
            playMenu = parents.get(playMenu);    // sub-folders report the source menu they are under
        }
        return xml(t("ptver", version) + t("version", "STANDIN-" + version) + t("lang", p.get("language"))
                + t("hotkey_fav", 1) + t("push_talk", 1) + t("leave_msg", 1) + t("SMS_SUPPORT", 1) + t("MKEY_SUPPORT", 1)
                + t("UART_CD", 1) + t("PlayMode", 0) + t("EQ", 0) + t("M6B", 0) + t("CommREC", 1) + t("PIN_Result", 0)
                + t("MaxVol", maxVol) + t("MAC", mac) + t("BRAND", "StandIn") + t("AirableSecret", AIRABLE_SECRET)
                + t("AirableUrl", authHost) + t("SP_Play", spotify ? 1 : 0)
                + (playing == null ? "" : t("cur_play_menu_id", playMenu) + t("cur_play_name", playing)));
    }

    private Out list(String id, int start, int count) throws IOException {
        if (id.equals("159")) {
            cloudPages.clear();
            cloudPages.add("home");
            return json(cloudPage("home"), true);
        }
        List<Item> list = id.equals("137") ? dabPresetList() : menus.get(id);
        if (id.equals("91") && dabScanUntil > 0) {
            return xmlRoot("menu", t("rt", "SCAN_DAB"));
        } else if (list == null) {
            return xmlRoot("menu", t("error", "NO_SUCH_MENU"));
        }
        int from = Math.min(list.size(), Math.max(1, start) - 1), to = Math.min(list.size(), from + Math.max(0, count));
        StringBuilder b = new StringBuilder(t("item_total", list.size()) + t("item_return", to - from));
        for (Item item : list.subList(from, to)) {
            b.append("<item>").append(t("id", item.id)).append(t("name", item.name)).append(t("status", item.status))
                    .append(id.equals("47") ? t("select", list.indexOf(item) == auxInput ? 1 : 0) : "").append("</item>");
        }
        return xmlRoot("menu", b.toString());
    }

    /** Enters a menu (by its id or a folder item's id); entering FM, AUX, BT, vinyl or the CD player switches source. */
    private Out gochild(String id) {
        Item item = menus.containsKey(id) ? null : find(id);
        if (item != null && item.status.equals("file")) play(item, menuOf(item.id));
        menu = menus.containsKey(id) ? id : item != null && item.child != null ? item.child : menu;
        switch (menu) {
            case "5": tune(freq); break;
            case "47":
                if (menus.get("47").size() < 2) playSource("aux", "AUX");
                else if (item != null) auxInput = menus.get("47").indexOf(item);
                else play(menus.get("47").get(auxInput), "47");
                break;
            case "104": playSource("bt", "Bluetooth"); break;
            case "181": playSource("vinyl", "Phono"); break;
            case "171": play(menus.get("171").get(0), "171"); break;
            case "136": now = null; spotify = true; break;
            default: break;
        }
        return xml(t("id", menu) + (menu.equals("146") ? t("in_cd_menu", 1) : "") + (id.equals("47") && menus.get("47").size() > 1 ? t("AUXSub", 1) : ""));
    }

    private Out back() throws IOException {
        if (menu.equals("159") && cloudPages.size() > 1) {
            cloudPages.remove(cloudPages.size() - 1);
            return json(cloudPage(cloudPages.get(cloudPages.size() - 1)), true);
        }
        menu = parents.getOrDefault(menu, "1");
        return xml(t("id", menu));
    }

    private Out search(String query) {
        List<Item> found = menus.get("100");
        found.clear();
        for (Map.Entry<String, List<Item>> e : menus.entrySet()) {
            for (Item item : Set.of("59", "75", "100").contains(e.getKey()) ? List.<Item>of() : e.getValue()) {
                if (item.kind.equals("radio") && item.status.equals("file") && item.name.toLowerCase().contains(query.trim().toLowerCase())
                        && found.stream().noneMatch(f -> f.url.equals(item.url))) {
                    found.add(item.copy());
                }
            }
        }
        renumber("100");
        return ok();
    }

    private Out addStation(String stationName, String url) {
        if (stationName.isEmpty() || !url.matches("(?i)(https?|mms|rtsp)://.+")) return fail();
        // an added station goes to My Favorite (the app opens list 75 next): the first empty slot, else the end
        List<Item> presets = menus.get("75");
        Item added = new Item(null, stationName, "file", url, null, null, null, "radio", 0);
        int free = presets.indexOf(presets.stream().filter(f -> f.url == null).findFirst().orElse(null));
        if (free >= 0) presets.set(free, added);
        else presets.add(added);
        renumber("75");
        return ok();
    }

    private Out setFav(Item item, int favpos) {
        List<Item> presets = menus.get("75");
        if (item == null || !item.status.equals("file")) {
            return xml(t("reson", "NO_SUCH_STATION"));
        } else if (presets.stream().anyMatch(f -> item.url.equals(f.url))) {
            return xml(t("reson", "EXIST"));
        }
        int slot = favpos >= 1 && favpos <= 5 ? favpos - 1 : presets.indexOf(presets.stream().filter(f -> f.url == null).findFirst().orElse(null));
        if (slot < 0) return xml(t("reson", "FULL"));
        presets.set(slot, item.copy());
        renumber("75");
        return xml(t("rt", "OK"));
    }

    private Out playinfo() {
        String sid = sid();
        StringBuilder b = new StringBuilder(t("vol", vol) + t("mute", mute ? 1 : 0) + t("sid", sid)
                + t("status", sid.equals("6") ? "Playing" : sid.equals("9") ? "Pause" : sid.equals("1") ? "Connecting" : "Stop Playing"));
        if (now != null) {
            int i = fmIndex();
            switch (now.kind) {
                case "fm":
                    b.append(t("title", i >= 0 ? FM_NAME[i] : "FM " + mhz(freq))).append(t("text", i >= 0 ? FM_TEXT[i] : ""))
                            .append(t("station_info", "FM " + mhz(freq))).append(t("Signal", i >= 0 ? FM_SIGNAL[i] : 0));
                    break;
                case "dab":
                    int d = Arrays.asList(DAB_NAMES).indexOf(now.name);
                    b.append(t("title", now.name)).append(t("text", DAB_TEXT[d])).append(t("station_info", now.info)).append(t("stream_format", "DAB+"))
                            .append(t("Signal", DAB_SIGNAL[d])).append(t("artist", DAB_ARTIST[d])).append(t("song", DAB_SONG[d]))
                            .append(t("logo_img", "http://" + ip + "/dab/logo.png")).append(t("album_img", DAB_SONG[d].isEmpty() ? "" : "http://" + ip + "/dab/album.png"))
                            .append(sameOnline(now.name));
                    break;
                case "radio":
                case "url":
                    b.append(t("title", now.name)).append(t("station_info", now.info)).append(t("stream_format", "MP3 /128 Kbps"))
                            .append(t("StnUnavailable", offAir.contains(now.name) ? 1 : 0)).append(t("logo_img", "http://" + ip + "/art.png"));
                    break;
                case "bt":
                    b.append(t("title", "Bluetooth")).append(t("song", btStatus == 4 ? "BT Track " + btTrack : ""));
                    break;
                default:
                    b.append(t("title", now.name)).append(t("artist", now.info)).append(t("song", now.album));
                    b.append(t("airable_logo_img", now.kind.equals("cloud") ? "http://" + ip + "/cloud/img.png" : ""));
            }
            if (now.secs > 0) b.append(t("file_time", hms(now.secs))).append(t("playtime_left", hms(left())));
            b.append(t("isAudioCD", now.kind.equals("cd") ? "1" : ""));    // the UART CD player holds a data disc with folders
            b.append(t("album_img", now.kind.equals("cloud") ? "http://" + ip + "/cloud/img.png"
                    : Set.of("track", "upnp", "cd").contains(now.kind) ? "http://" + ip + "/art.png" : "")).append(t("play_url", now.url));
        }
        return xml(b.append(t("rec_sts", recSts)).toString());
    }

    private String backgroundStatus() {
        return t("sid", sid()) + t("vol", vol) + t("mute", mute ? 1 : 0) + (now != null && now.secs > 0 ? t("playtime_left", hms(left())) : "")
                + (now == null ? "" : t("name", now.name) + t("play_url", now.url)) + t("rec_sts", recSts);
    }

    /** Plays the given URL and names the entry after it in the same list. */
    private Out playBackground(String url) {
        Item item = byUrl(url);
        play(item != null ? item : new Item(null, url, "file", url, null, null, null, "url", 0), item != null ? menuOf(item.id) : menu);
        background = true;
        Item next = beside(item, 1);
        String start = item != null && item.kind.equals("cloud") ? "http://" + ip + "/cloud/event/start/" + cloudTrack(item.url)[1] : null;
        return xml((next == null ? "" : t("next_play_url", next.url) + t("next_play_name", next.name) + t("next_play_id", next.id)) + t("start", start));
    }

    private Out sendKey(int key) {
        keys.add(key);
        switch (key) {
            case 9: case 59: vol = Math.min(maxVol, vol + 1); break;
            case 10: case 60: vol = Math.max(0, vol - 1); break;
            case 8: case 58: mute = !mute; break;
            case 7: case 57: stopped = now != null; menu = "1"; break;    // standby
            case 1: case 51: menu = "1"; break;
            case 29: case 125: pauseToggle(); break;
            default: break;
        }
        return ok();
    }

    private Out fmStatus() {
        int i = fmIndex();
        return xml(t("Signal", i >= 0 ? FM_SIGNAL[i] : 0) + t("Sound", i >= 0 && !fmMono ? "STEREO" : "MONO") + t("Freq", mhz(freq))
                + t("Search", fmScanUntil > 0 ? "TRUE" : "FALSE") + (i >= 0 ? t("RDS", FM_NAME[i]) + t("station_info", FM_TEXT[i])
                + t("song", FM_SONG[i]) + t("artist", FM_ARTIST[i]) + sameOnline(FM_NAME[i]) : t("SF_Exist", 0))
                + t("vol", vol) + t("mute", mute ? 1 : 0));
    }

    /** Index of the tuned station in the FM band, -1 between stations. */
    private int fmIndex() {
        for (int i = 0; i < FM_FREQ.length; i++) {
            if (FM_FREQ[i] == freq) return i;
        }
        return -1;
    }

    private Out fmSeek(int dir) {
        int best = -1;
        for (int f : FM_FREQ) {
            if ((dir > 0 ? f > freq : f < freq) && (best < 0 || Math.abs(f - freq) < Math.abs(best - freq))) best = f;
        }
        tune(best >= 0 ? best : dir > 0 ? FM_FREQ[0] : FM_FREQ[FM_FREQ.length - 1]);
        return ok();
    }

    /** SF_Exist and the station's id and name when internet radio carries a station of this name. */
    private String sameOnline(String stationName) {
        for (Map.Entry<String, List<Item>> e : menus.entrySet()) {
            for (Item item : Set.of("59", "75", "100").contains(e.getKey()) ? List.<Item>of() : e.getValue()) {
                if (item.kind.equals("radio") && item.name.equals(stationName)) {
                    return t("SF_Exist", 1) + t("station_id", item.id) + t("station_name", item.name);
                }
            }
        }
        return t("SF_Exist", 0);
    }

    /** The DAB preset slots as a list, ids "137_0".."137_4". */
    private List<Item> dabPresetList() {
        List<Item> list = new ArrayList<>();
        for (int i = 0; i < dabFav.length; i++) {
            Item station = dabStation(dabFav[i]);
            Item slot = station == null ? empty() : new Item(null, station.name, "file", station.url, null, station.info, null, "dab", 0);
            slot.id = "137_" + i;
            list.add(slot);
        }
        return list;
    }

    private Item dabPresetStation(String id) {
        for (int i = 0; i < dabFav.length; i++) {
            if (id.equals("137_" + i)) return dabStation(dabFav[i]);
        }
        return null;
    }

    private Item dabStation(int no) {
        List<Item> stations = menus.get("91");
        return no >= 1 && no <= stations.size() ? stations.get(no - 1) : null;
    }

    private boolean isDabFav(Item item) {
        return item != null && item.kind.equals("dab") && Arrays.stream(dabFav).anyMatch(f -> dabStation(f) == item);
    }

    /** 1 eject, 3 next, 4 previous, 5 pause, 8 play, 9-12 play mode, 13/14 next/previous folder, 17 forward 10 s, 18 back 10 s. */
    private Out uartCd(int cmd) {
        Item current = now != null && now.kind.equals("uart") ? now : null, other = beside(current, cmd == 3 ? 1 : -1);
        switch (cmd) {
            case 1: stopped = current != null; break;
            case 3: case 4: play(other != null ? other : menus.get("171").get(0), "171"); break;
            case 5: if (current != null && pausedAt == 0) pauseToggle(); break;
            case 8:
                if (current == null) play(menus.get("171").get(0), "171");
                else if (pausedAt > 0 || stopped || left() == 0) pauseToggle();
                break;
            case 9: case 10: case 11: case 12: cdPlayMode = cmd - 9; break;
            case 13: case 14: {
                List<Item> disc = menus.get("171");
                int at = (current == null ? 0 : disc.indexOf(current) / CD_FOLDER * CD_FOLDER) + (cmd == 13 ? CD_FOLDER : -CD_FOLDER);
                if (at >= 0 && at < disc.size()) play(disc.get(at), "171");
                break;
            }
            case 17: startedAt -= 10000; break;
            case 18: startedAt = Math.min(System.currentTimeMillis(), startedAt + 10000); break;
            default: break;
        }
        return ok();
    }

    // ---------------------------------------------------------------- cloud (a tiny Airable-like catalogue)

    private static String[] cloudTrack(String url) {
        for (String[] t : CLOUD_TRACKS) {
            if (url != null && (url.endsWith("/cloud/stream/" + t[1]) || url.endsWith("/cloud/track/" + t[1]))) return t;
        }
        return null;
    }

    private static List<String[]> cloudDir(String dir) {
        return Arrays.stream(CLOUD_TRACKS).filter(t -> t[0].equals(dir)).toList();
    }

    private Item cloudItem(String[] t) {
        return new Item("159_" + t[1], t[2], "file", "http://" + ip + "/cloud/stream/" + t[1], null, t[3], t[4], "cloud", Integer.parseInt(t[5]));
    }

    private int songNo(Item item) {
        String[] t = cloudTrack(item.url);
        return cloudDir(t[0]).indexOf(t);
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static boolean ownTrack(String[] t) {
        return Arrays.stream(CLOUD_DIRS).anyMatch(d -> d[0].equals(t[0]));
    }

    /** A track entry; extra is a further member (the list's actions, or the rating actions of the play reply). */
    private String trackJson(String[] t, String extra) {
        String base = "http://" + ip + "/cloud/";
        return "{\"id\":[\"airable\",\"track\"," + q(t[1]) + "],\"title\":" + q(t[2]) + ",\"url\":" + q(base + "track/" + t[1])
                + ",\"artist\":{\"title\":" + q(t[3]) + "},\"album\":{\"title\":" + q(t[4]) + "},\"description\":\"\""
                + ",\"images\":[{\"url\":" + q(base + "img.png") + "}],\"streams\":[{\"id\":" + q(t[1] + "-mp3")
                + ",\"title\":\"MP3 128 kbps\",\"url\":" + q(base + "stream/" + t[1]) + "}]" + (extra == null ? "" : "," + extra) + "}";
    }

    private String listedTrack(String[] t) {
        return trackJson(t, ownTrack(t) ? "\"actions\":[{\"id\":[\"airable\",\"action\",\"playlist.add\"],\"title\":\"Add to playlist\",\"url\":"
                + q("http://" + ip + "/cloud/playlist/add/" + t[1]) + "}]" : null);
    }

    /** The rating actions of a track of the catalogue's own, "active" where the listener's rating is. */
    private String ratingActions(String[] t) {
        StringBuilder b = new StringBuilder("\"actions\":[");
        for (String r : new String[] {"positive", "neutral", "negative"}) {
            b.append(r.equals("positive") ? "" : ",").append("{\"title\":\"amazon://action.rate.").append(r).append("\",\"url\":")
                    .append(q("http://" + ip + "/cloud/rate/" + t[1] + "/" + r)).append(",\"active\":")
                    .append(r.equals(cloudRatings.getOrDefault(t[1], "neutral"))).append("}");
        }
        return b.append("]").toString();
    }

    private static String button(String service, String id, String title, String url) {
        return "{\"id\":[" + q(service) + ",\"button\"," + q(id) + "],\"title\":" + q(title) + (url == null ? "" : ",\"url\":" + q(url)) + "}";
    }

    /** A dialog page: login, oauth, search, choose (playlist.choose), or a message (error, notice, success). */
    private String dialog(String service, String kind, String type, String title, String text, String fields, String... buttons) {
        return "{\"id\":[" + q(service) + "," + q(kind) + "," + q(type) + "],\"title\":" + q(title) + ",\"description\":" + q(text)
                + (fields == null ? "" : ",\"fields\":[" + fields + "]") + ",\"buttons\":[" + String.join(",", buttons) + "]}";
    }

    private static Map<String, String> query(String key) {
        Map<String, String> m = new HashMap<>();
        int at = key.indexOf('?');
        for (String part : at < 0 ? new String[0] : key.substring(at + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(part.substring(0, eq), dec(part.substring(eq + 1)));
        }
        return m;
    }

    /** A list page of entries, CLOUD_PAGE at a time from ?page=n, with pagination when there are more. */
    private String listing(String kind, String key, String title, List<String> all, int page) {
        String base = "http://" + ip + "/cloud/" + key;
        int pages = Math.max(1, (all.size() + CLOUD_PAGE - 1) / CLOUD_PAGE), from = (Math.min(page, pages) - 1) * CLOUD_PAGE;
        List<String> shown = key.equals("home") || kind.equals("search") ? all : all.subList(from, Math.min(all.size(), from + CLOUD_PAGE));
        String sep = key.contains("?") ? "&" : "?";
        String pagination = shown.size() == all.size() ? "" : ",\"pagination\":{" + (page > 1 ? "\"prev\":" + q(base + sep + "page=" + (page - 1)) + "," : "")
                + (page < pages ? "\"next\":" + q(base + sep + "page=" + (page + 1)) + "," : "")
                + "\"pages\":{\"url\":" + q(base + sep + "page=:page:") + ",\"replace\":\":page:\"}}";
        return "{\"id\":[\"airable\"," + q(kind) + "," + q(key.replaceAll("[?].*", "")) + "],\"url\":" + q(base) + ",\"title\":" + q(title)
                + ",\"content\":{\"entries\":[" + String.join(",", shown) + "],\"collection\":{\"size\":" + all.size()
                + ",\"limit\":" + (shown.size() == all.size() ? all.size() : CLOUD_PAGE) + "}" + pagination + "}}";
    }

    /**
     * A page of the catalogue for the key after "/cloud/": "home", a directory or service (?page=n), "search[?query=]",
     * "napster/login?username=&password=", "playlist/add/<id>[/to?playlist=]", "track/<id>" or "stream/<id>"; null when unknown.
     */
    private String cloudPage(String key) {
        String path = key.replaceAll("[?].*", ""), base = "http://" + ip + "/cloud/";
        Map<String, String> qs = query(key);
        List<String> entries = new ArrayList<>();
        if (path.equals("home")) {
            for (String[] d : CLOUD_DIRS) {
                entries.add("{\"id\":[\"airable\",\"directory\"," + q(d[0]) + "],\"title\":" + q(d[1]) + ",\"url\":" + q(base + d[0]) + "}");
            }
            entries.add("{\"id\":[\"airable\",\"search\",\"search\"],\"title\":\"Search\",\"url\":" + q(base + "search") + "}");
            for (String[] d : CLOUD_SERVICES) {
                entries.add("{\"id\":[\"airable\",\"service\"," + q(d[0]) + "],\"title\":" + q(d[1]) + ",\"url\":" + q(base + d[0]) + "}");
            }
            return listing("directory", "home", "Cloud Music", entries, 1);
        } else if (path.equals("search") && qs.get("query") == null) {
            return dialog("airable", "form", "search", "Search", "Find songs by title or artist",
                    "{\"id\":[\"airable\",\"field\",\"query\"],\"type\":\"text\",\"title\":\"Title or artist\",\"description\":\"Please enter a title or an artist\",\"required\":true}",
                    button("airable", "submit", "Search", base + "search"), button("airable", "cancel", "Cancel", base + "home"));
        } else if (path.equals("search")) {
            String word = qs.get("query").trim().toLowerCase();
            Arrays.stream(CLOUD_TRACKS).filter(t -> ownTrack(t) && (t[2] + " " + t[3]).toLowerCase().contains(word)).forEach(t -> entries.add(listedTrack(t)));
            return listing("listing", "search?query=" + qs.get("query").trim(), "Search: " + qs.get("query").trim(), entries, 1);
        } else if (path.equals("napster/login")) {
            if (!NAPSTER_USER.equals(qs.get("username")) || !NAPSTER_PASSWORD.equals(qs.get("password"))) {
                return dialog("napster", "message", "error", "Napster", "Wrong e-mail or password.", null, button("napster", "back", "Back", base + "napster"));
            }
            cloudSignedIn.add("napster");
            path = "napster";
        } else if (path.startsWith("playlist/add/")) {
            String[] t = cloudTrack(base + "track/" + path.split("/")[2]);
            if (t == null) return null;
            if (!path.endsWith("/to")) {
                return dialog("airable", "form", "playlist.choose", "Add to playlist", t[2],
                        "{\"id\":[\"airable\",\"field\",\"playlist\"],\"type\":\"select\",\"title\":\"Playlist\",\"options\":{\"new\":\"New playlist\",\"Favourites\":\"Favourites\",\"Car\":\"Car\"}}",
                        button("airable", "submit", "Add", base + path + "/to"), button("airable", "cancel", "Cancel", base + t[0]));
            }
            String list = qs.getOrDefault("playlist", "new").equals("new") ? "My playlist" : qs.get("playlist");
            cloudPlaylists.computeIfAbsent(list, k -> new ArrayList<>()).add(t[1]);
            return dialog("airable", "message", "notice", "Add to playlist", t[2] + " was added to " + list + ".", null,
                    button("airable", "back", "OK", base + t[0]));
        }
        String[] track = path.startsWith("track/") || path.startsWith("stream/") ? cloudTrack(base + path) : null;
        if (track != null) {
            entries.add(listedTrack(track));
            return listing("directory", path, track[2], entries, 1);
        }
        for (String[] d : CLOUD_SERVICES) {
            if (path.equals(d[0]) && !cloudSignedIn.contains(d[0])) {
                return d[0].equals("tidal")
                        ? dialog("tidal", "form", "oauth", d[1], "Sign in to TIDAL on its web page.", null,
                                button("tidal", "oauth", "Sign in", base + "oauth/tidal?return=:return:"), button("tidal", "cancel", "Cancel", base + "home"))
                        : dialog("napster", "form", "login", d[1], "Sign in with your Napster account.",
                                "{\"id\":[\"napster\",\"field\",\"username\"],\"type\":\"text\",\"title\":\"E-mail\",\"description\":\"Your e-mail address\"},"
                                        + "{\"id\":[\"napster\",\"field\",\"password\"],\"type\":\"password\",\"title\":\"Password\",\"description\":\"Your password\"}",
                                button("napster", "submit", "Sign in", base + "napster/login"), button("napster", "cancel", "Cancel", base + "home"));
            }
        }
        for (String[][] dirs : new String[][][] {CLOUD_DIRS, CLOUD_SERVICES}) {
            for (String[] d : dirs) {
                if (path.equals(d[0])) {
                    cloudDir(d[0]).forEach(t -> entries.add(listedTrack(t)));
                    return listing("directory", d[0], d[1], entries, qs.containsKey("page") ? num(qs, "page", 1) : 1);
                }
            }
        }
        return null;
    }

    /** The page of a catalogue URL; pages opened through the device (zip) go on its back stack. */
    private Out cloudOpen(String url, boolean zip) throws IOException {
        int at = url.indexOf("/cloud/");
        String key = at < 0 ? "" : url.substring(at + 7), page = cloudPage(key);
        if (page == null) {
            return json("{\"id\":[\"airable\",\"message\",\"error\"],\"title\":\"Error\",\"description\":\"Not found\"}", zip);
        } else if (zip && page.contains("\"content\"")) {
            cloudPages.add(key);
        }
        return json(page, zip);
    }

    /**
     * Start and pause events act on what plays (a free Napster account's song starts only once its preview is accepted);
     * a rating is kept, and a negative one asks the app to skip the song; any other catalogue URL answers its page.
     */
    private Out cloudAction(String url, boolean zip) throws IOException {
        boolean start = url.contains("/cloud/event/start/");
        String[] t = cloudTrack(url.replaceAll("[?].*", "").replace("/event/start/", "/stream/").replace("/event/pause/", "/stream/"));
        if (url.contains("/cloud/rate/")) {
            String[] parts = url.substring(url.indexOf("/cloud/rate/") + 12).split("/");
            String[] rated = cloudTrack("/cloud/track/" + parts[0]);
            if (rated == null || parts.length < 2) return cloudOpen(url, zip);
            cloudRatings.put(parts[0], parts[1]);
            String message = parts[1].equals("positive") ? "You like " + rated[2] + "." : parts[1].equals("negative") ? "You dislike " + rated[2] + "." : "Rating removed.";
            return json("{\"id\":[\"airable\",\"message\",\"success\"],\"title\":\"Rating\",\"message\":" + q(message) + ",\"action\":"
                    + q("rate." + parts[1]) + ",\"perform\":[" + (parts[1].equals("negative") ? "\"skip\"" : "") + "]}", zip);
        } else if (!start && !url.contains("/cloud/event/pause/")) {
            return cloudOpen(url, zip);
        } else if (start && t != null && t[0].equals("napster") && !t[1].equals("np1") && !url.contains("preview=1")) {
            return json(dialog("napster", "message", "notice", "Napster", "Your free account plays 30-second previews of this song.", null,
                    button("napster", "resume", "Play preview", url + "?preview=1"), button("napster", "cancel", "Cancel", null)), zip);
        }
        if (now != null && now.kind.equals("cloud") && start == (pausedAt > 0 || stopped || left() == 0)) pauseToggle();
        return json("{\"id\":[\"airable\",\"event\",\"done\"],\"title\":\"OK\"}", zip);
    }

    /** Plays a catalogue stream (null: resumes the cloud track that played last). */
    private Out cloudPlay(String streamUrl) throws IOException {
        String[] t = cloudTrack(streamUrl != null ? streamUrl : now != null && now.kind.equals("cloud") ? now.url : null);
        if (t == null) {
            return json("{\"id\":[\"airable\",\"message\",\"error\"],\"title\":\"Error\",\"description\":\"Unknown stream\"}", true);
        } else if (streamUrl != null || stopped || left() == 0) {
            play(cloudItem(t), "159");
        }
        String base = "http://" + ip + "/cloud/event/";
        return json("{\"events\":{\"start\":" + q(base + "start/" + t[1]) + ",\"pause\":" + q(base + "pause/" + t[1])
                + "},\"content\":" + trackJson(t, ownTrack(t) ? ratingActions(t) : null) + "}", true);
    }

    /**
     * The TIDAL sign-in web page, which the app opens in its WebView: with a return address made as the app makes it
     * (base64 of the app's sign-in address and its signature) the listener is signed in, and the page goes on to the
     * address the app watches for.
     */
    private Out cloudSignInPage(String path, String ret) {
        if (path.startsWith("/cloud/airable.io/")) {
            return new Out(200, "text/html", "<html><body>Signed in</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String data = "";
        try {
            String b64 = ret == null ? "" : ret.replace('-', '+').replace('_', '/');
            data = new String(Base64.getMimeDecoder().decode(b64 + "A==".substring(0, (4 - b64.length() % 4) % 4)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // not base64: no sign-in
        }
        if (!path.equals("/cloud/oauth/tidal") || !data.startsWith("{\"airmusic://airable-sign-in\",\"")) {
            return new Out(400, "text/html", "<html><body>Bad request</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        cloudSignedIn.add("tidal");
        return new Out(302, "http://" + ip + "/cloud/airable.io/tidal/oauth?code=signed-in", new byte[0]);
    }

    /** The songs added to a playlist of the listener's, by id. */
    public synchronized List<String> cloudPlaylist(String name) { return List.copyOf(cloudPlaylists.getOrDefault(name, List.of())); }

    /** The listener's rating of a song ("positive", "neutral" or "negative"). */
    public synchronized String cloudRating(String songId) { return cloudRatings.getOrDefault(songId, "neutral"); }

    // ---------------------------------------------------------------- helpers

    /** Query parameters, values raw. Text after an unknown key belongs to the value before it (the app sends URLs unencoded). */
    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        String last = null;
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && KEYS.contains(part.substring(0, eq))) {
                last = part.substring(0, eq);
                m.put(last, part.substring(eq + 1));
            } else if (last != null) {
                m.put(last, m.get(last) + "&" + part);
            }
        }
        return m;
    }

    private static int num(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** One element; nothing for an empty value (an empty element gives the app's parsers no text). */
    private static String t(String tag, Object value) {
        return value == null || value.toString().isEmpty() ? "" : "<" + tag + ">" + value + "</" + tag + ">";
    }

    private static String mhz(int f) { return f / 100 + "." + String.format("%02d", f % 100); }

    private static String hms(int secs) { return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60); }

    private static Out ok() { return xml(t("result", "OK")); }

    private static Out fail() { return xml(t("result", "FAIL")); }

    private static Out xml(String body) { return xmlRoot("reply", body); }

    /** XML as the app's parsers read it: one line, no indentation, raw & and ', plain digits. */
    private static Out xmlRoot(String root, String body) {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + body + "</" + root + ">";
        return new Out(200, "text/xml", text.getBytes(StandardCharsets.UTF_8));
    }

    /** JSON; gzipped as application/zip for the device endpoints (the app gunzips those). */
    private static Out json(String text, boolean zip) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        if (!zip) return new Out(200, "application/json", body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(body);
        }
        return new Out(200, "application/zip", out.toByteArray());
    }

    private static boolean isImage(byte[] b) {
        return b.length > 4 && ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 || (b[0] & 0xff) == 0x89 && b[1] == 'P'
                || b[0] == 'G' && b[1] == 'I' && b[2] == 'F' || b[0] == 'B' && b[1] == 'M');
    }

    /** Play length of a fetched file: from the WAV header, else as if 128 kbps. */
    private static int seconds(byte[] b) {
        int byteRate = b.length > 44 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                ? (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (b[31] & 0xff) << 24 : 0;
        return byteRate > 0 ? Math.max(1, (b.length - 44) / byteRate) : Math.max(1, b.length / 16000);
    }

    /** Bytes of the whole reply its head announces (head + Content-Length), or -1 while unknown. */
    private static long expected(ByteArrayOutputStream all) {
        String text = all.toString(StandardCharsets.ISO_8859_1);
        int crlf = text.indexOf("\r\n\r\n"), lf = text.indexOf("\n\n");
        int headEnd = crlf >= 0 && (lf < 0 || crlf < lf) ? crlf + 4 : lf >= 0 ? lf + 2 : -1;
        Matcher m = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(headEnd < 0 ? "" : text.substring(0, headEnd));
        return m.find() ? headEnd + Long.parseLong(m.group(1)) : -1;
    }

    /**
     * GETs a URL over a plain socket, as the device fetches from the phone; the body of a 200, else null.
     * The phone's servers answer without reading the request and then close, so a reset ends the body too.
     */
    private static byte[] fetch(String url) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (Socket s = new Socket()) {
            URI u = URI.create(url);
            s.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 80 : u.getPort()), 5000);
            s.setSoTimeout(15000);
            String target = (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            s.getOutputStream().write(("GET " + target + " HTTP/1.0\r\nHost: " + u.getHost() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            // the phone's servers may keep the connection open after the body: stop at its Content-Length
            long total = -1;
            for (int n; (total < 0 || all.size() < total) && (n = in.read(buf)) > 0 && all.size() < (64 << 20); ) {
                all.write(buf, 0, n);
                if (total < 0 && all.size() < 65536) total = expected(all);
            }
        } catch (IOException reset) {
            // what was read so far stands
        } catch (RuntimeException e) {
            return null;
        }
        String text = all.toString(StandardCharsets.ISO_8859_1);
        int crlf = text.indexOf("\r\n\r\n"), lf = text.indexOf("\n\n");
        int headEnd = crlf >= 0 && (lf < 0 || crlf < lf) ? crlf + 4 : lf >= 0 ? lf + 2 : -1;
        if (headEnd < 0 || !text.startsWith("HTTP/") || !text.substring(0, text.indexOf('\n')).contains(" 200")) return null;
        Matcher m = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(text.substring(0, headEnd));
        int end = m.find() ? (int) Math.min(text.length(), headEnd + Long.parseLong(m.group(1))) : text.length();
        return Arrays.copyOfRange(all.toByteArray(), headEnd, end);
    }
}

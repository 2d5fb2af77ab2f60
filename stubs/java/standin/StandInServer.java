/*
 * Stand-in server (not part of the app): plays the outside servers the app talks to, for local runs and tests.
 * One plain-Java HTTP server (JDK com.sun.net.httpserver + Jackson) on 127.0.0.1:80 serving
 *  - the backend REST API under base_url http://localhost (sessions, /ping, users, stations, ads, songs, events);
 *  - live streams /live/<name>: endless MP3 (audio/mpeg) and ADTS AAC (audio/aacp) at real-time pace after a burst,
 *    with ICY metadata when asked (Icy-MetaData: 1) and, on one station, an in-stream ad marker UTMAD/1/<ms>
 *    just after a stretch of digital silence followed by sound;
 *  - ad audio (/media/), images (/img/) and pages (/pages/);
 *  - Last.fm track.getInfo / track.search (/2.0/, host ws.audioscrobbler.com through the JVM hosts file);
 *  - the Twitter OAuth and REST endpoints twitter4j calls (/twitter/, see src/test/resources/twitter4j.properties);
 *  - the Facebook Graph part the Facebook SDK stand-in calls (/graph/).
 * State lives in memory, seeded from stubs/data/seed.json (folder: -Dstandin.data, default stubs/data);
 * what a client adds or changes is what later calls return.
 * Start alone: main(); tests call ensureRunning().
 */
package standin;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {

    /**
     * The server binds this port only on the loopback address, and ensureRunning probes the same
     * address and port, so the server is never reachable from other hosts.
     */
    static final int PORT = 80;
    /**
     * How far a live stream may run ahead of real time: Icy.play sleeps only once the audio time
     * sent exceeds the wall time elapsed plus this. For example, 3 s after a listener connects, up
     * to 13 s of audio may already have gone out.
     */
    static final long BURST_MS = 10000;
    /**
     * Lenient parsing lets seed.json and request bodies use single quotes and unquoted field
     * names.
     */
    static final ObjectMapper M = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    /**
     * Set only after server.start() returns, and read under the class lock in ensureRunning, so
     * later calls in the same JVM skip the socket probe.
     */
    private static boolean started;

    final File dir;
    final JsonNode seed;
    /**
     * One counter is shared by every kind of id (sessions, users, songs, events, OAuth tokens,
     * tweets, posts), so ids are unique across kinds within a run. It changes only inside route,
     * which runs under the instance lock.
     */
    long nextId = 100;
    /**
     * Linked maps keep seed order and then insertion order, and station lists are built in that
     * order.
     */
    final Map<String, ObjectNode> products = new LinkedHashMap<>(), stations = new LinkedHashMap<>(),
            ads = new LinkedHashMap<>(), songs = new LinkedHashMap<>(), users = new LinkedHashMap<>(),
            twUsers = new LinkedHashMap<>();
    /**
     * Keyed as in seed.json's passwords object; the email route compares oldPassword against the
     * entry for the address in the path.
     */
    final Map<String, String> passwords = new HashMap<>();
    final List<JsonNode> events = new ArrayList<>();
    final List<ObjectNode> tweets = new ArrayList<>();
    final Set<String> following = new HashSet<>();
    /**
     * Request token to {callback, verifier, screen_name of the account that signs in}. An entry is
     * removed once it has been exchanged for an access token.
     */
    final Map<String, String[]> requestTokens = new HashMap<>();
    /**
     * Holds the seed's own arrays, so a post inserted here also changes the tree held by seed.
     */
    final Map<String, ArrayNode> feeds = new HashMap<>();
    final List<String> likes = new ArrayList<>();

    /** A reply; thrown to end a route early (404 and such). */
    static class Res extends RuntimeException {
        /**
         * Constructed with no message, no cause, no suppression and no stack trace, so a Res is
         * cheap to throw and can also simply be returned.
         */
        final int status;
        final String type;
        final byte[] body;
        /**
         * Set only for redirects; handle copies it into the Location header.
         */
        String location;

        Res(int status, String type, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Everything is read once, when the server is built; later requests change only these
     * in-memory copies, never the file.
     */
    StandInServer(File dir) throws IOException {
        this.dir = dir;
        seed = M.readTree(new File(dir, "seed.json"));
        // Products are keyed by productCode rather than _id; a later entry with the same code
        // replaces an earlier one.
        for (JsonNode p : seed.path("products")) products.put(p.path("productCode").asText(), (ObjectNode) p);
        index(stations, seed.path("stations"), "_id");
        index(ads, seed.path("ads"), "_id");
        index(songs, seed.path("songs"), "_id");
        index(users, seed.path("users"), "_id");
        seed.path("passwords").fields().forEachRemaining(e -> passwords.put(e.getKey(), e.getValue().asText()));
        JsonNode tw = seed.path("twitter");
        index(twUsers, tw.path("users"), "screen_name");
        // Each status is inserted at the front, so the seed order is reversed.
        // statuses/update.json also inserts at the front, so newer entries come first in the list.
        for (JsonNode t : tw.path("statuses")) tweets.add(0, (ObjectNode) t);
        for (JsonNode f : tw.path("following")) following.add(f.asText());
        JsonNode fb = seed.path("facebook");
        fb.path("feeds").fields().forEachRemaining(e -> feeds.put(e.getKey(), (ArrayNode) e.getValue()));
        for (JsonNode l : fb.path("likes")) likes.add(l.asText());
    }

    static void index(Map<String, ObjectNode> map, JsonNode list, String key) {
        // A node lacking the key is stored under the empty string. When keys repeat, the last node
        // wins.
        for (JsonNode n : list) map.put(n.path(key).asText(), (ObjectNode) n);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server listening on http://127.0.0.1:" + PORT + "/");
        // The server's threads are daemons, so joining the main thread forever is what keeps the
        // JVM alive.
        Thread.currentThread().join();
    }

    /** Starts the server in this JVM unless something already listens on 127.0.0.1:80. */
    public static synchronized void ensureRunning() throws IOException {
        // Without this flag, every later call would probe the socket again, even though this JVM
        // is already serving.
        if (started) return;
        try (Socket s = new Socket()) {
            // A successful connect within one second is taken to mean that another server, such as
            // one started through main in its own process, already serves the port.
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1000);
            return;
        } catch (IOException nothingListens) {
            start();
        }
    }

    static synchronized void start() throws IOException {
        // The data folder comes from -Dstandin.data, which defaults to stubs/data relative to the
        // working directory.
        StandInServer handler = new StandInServer(new File(System.getProperty("standin.data", "stubs/data")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
        server.createContext("/", handler);
        // The pool is cached, so each endless live stream holds its own thread without blocking
        // other requests. Daemon threads keep open streams from stopping the JVM from exiting.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        started = true;
    }

    /**
     * Turns each request into one Res. Routes signal errors by throwing Res; a missing path
     * segment, a bad range or a malformed escape becomes a 404; any other exception becomes a 500
     * carrying the exception text.
     */
    @Override
    public void handle(HttpExchange x) throws IOException {
        Res r;
        try {
            // Leading slashes are dropped and runs of slashes count as one, so "//users///abc"
            // gives ["users", "abc"].
            String[] p = x.getRequestURI().getPath().replaceFirst("^/+", "").split("/+");
            // Streams are sent before the body is read and outside the lock: they never end, and
            // holding the lock would stall every other request.
            if (p.length == 2 && p[0].equals("live")) {
                stream(x, p[1]);
                return;
            }
            byte[] in = x.getRequestBody().readAllBytes();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            // A missing header becomes the text "null", so only form bodies are merged. Body
            // fields override query fields that have the same name.
            if (String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).contains("form-urlencoded")) {
                q.putAll(form(new String(in, StandardCharsets.UTF_8)));
            }
            // Every route reads and changes the shared maps and nextId, so routes run one at a
            // time.
            synchronized (this) {
                r = route(x, x.getRequestMethod(), p, q, in);
            }
        } catch (Res e) {
            r = e;
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            r = notFound(x.getRequestURI().getPath());
        } catch (Exception e) {
            e.printStackTrace();
            r = err(500, String.valueOf(e));
        }
        if (r.location != null) x.getResponseHeaders().set("Location", r.location);
        x.getResponseHeaders().set("Content-Type", r.type);
        // A length of -1 tells HttpServer that no body follows, as for the empty 302 body.
        x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(r.body);
        }
    }

    Res route(HttpExchange x, String m, String[] p, Map<String, String> q, byte[] in) throws IOException {
        switch (p.length == 0 ? "" : p[0]) {
            case "ping": return json("OK");
            case "users": return users(m, p, in);
            // The stations and ads routes skip path segments 1 and 2 unread and work on what
            // follows.
            case "stations": return stations(Arrays.copyOfRange(p, 3, p.length));
            case "ads": return ads(Arrays.copyOfRange(p, 3, p.length), in);
            case "songs": return songs(m, p, in);
            case "events": return event(in);
            case "2.0": return lastFm(q);
            case "twitter": return twitter(x, String.join("/", Arrays.copyOfRange(p, 1, p.length)), q);
            case "graph": return graph(m, p, q);
            // A name ending in _normal.png or _bigger.png falls back to the plain .png in the same
            // folder: "a_bigger.png" is tried first, then "a.png".
            case "img": return file("img/" + p[1], p[1].replaceAll("_(normal|bigger)\\.png$", ".png"));
            // Media files are looked up at the top of the data folder. The file helper serves only
            // .png and .mp3 names.
            case "media": return file(p[1], null);
            case "pages":
                JsonNode page = seed.path("pages").get(p[1]);
                if (page == null) throw notFound(p[1]);
                return new Res(200, "text/html; charset=utf-8", page.asText().getBytes(StandardCharsets.UTF_8));
            default: throw notFound(x.getRequestURI().getPath());
        }
    }

    // ---------------------------------------------------------------- backend REST

    Res users(String m, String[] p, byte[] in) {
        // Each call makes a fresh session with a new id. The device is the seeded product named by
        // p[2], and an unknown code gives 404.
        if (p[1].equals("sessionToken")) {
            ObjectNode session = M.createObjectNode();
            String id = "S" + nextId++;
            session.put("_id", id).put("sessionId", id).put("expired", false).put("created", now());
            session.set("device", get(products, p[2]));
            return json(session);
        }
        if (!p[1].equals("session")) return json(get(users, p[1]));
        String[] a = Arrays.copyOfRange(p, 3, p.length);
        // POST adds a user under a new id. Any other method replaces an existing user whole, found
        // by _id or else id, and gives 404 if there is none.
        if (a.length == 0) {
            ObjectNode u = object(in);
            if (m.equals("POST")) {
                u.put("_id", "u" + nextId++);
            } else {
                // asText(default) gives the default only when _id is missing or null.
                String id = u.path("_id").asText(u.path("id").asText());
                get(users, id);
                u.put("_id", id);
            }
            // with() reuses the favourites object or creates it, so every stored user has all
            // three arrays, even when empty.
            ObjectNode f = u.with("favourites");
            for (String k : new String[] {"adFavourites", "stationFavourites", "songFavourites"}) {
                if (!f.path(k).isArray()) f.putArray(k);
            }
            users.put(u.path("_id").asText(), u);
            return json(u);
        }
        switch (a[0]) {
            // Profile ids and emails are matched ignoring case; the first user in map order wins.
            case "twitter": return json(findUser("twitterProfile", "twitterId", a[1]));
            case "facebook": return json(findUser("facebookProfile", "facebookId", a[1]));
            case "email":
                ObjectNode u = findUser("uTuneMeProfile", "email", a[1]);
                // A longer path checks a password change: a given oldPassword must equal the
                // stored one, or the reply is 403. Without oldPassword the change succeeds, and
                // nothing is stored in either case.
                if (a.length == 2) return json(u);
                JsonNode old = object(in).get("oldPassword");
                // An address with no stored password gives null, which never equals the text, so
                // the reply is 403.
                if (old != null && !old.asText().equals(passwords.get(a[1]))) throw err(403, "Wrong password");
                return json(M.createObjectNode());
            default:
                // Looks the user up by id; a "favourites" segment after the id returns just that
                // user's favourites object.
                return json(a.length > 1 && a[1].equals("favourites") ? get(users, a[0]).get("favourites") : get(users, a[0]));
        }
    }

    ObjectNode findUser(String profile, String field, String value) {
        for (ObjectNode u : users.values()) {
            if (u.path(profile).path(field).asText().equalsIgnoreCase(value)) return u;
        }
        throw notFound(value);
    }

    Res stations(String[] a) {
        // Cases, in order: simple lists every station; simple/forUser/<user> also marks that
        // user's favourites; simple/<id> gives one station with favourite false; any other segment
        // is a full station record.
        if (!a[0].equals("simple")) return json(get(stations, a[0]));
        if (a.length == 1) return json(simpleList(null));
        if (a[1].equals("forUser")) return json(simpleList(get(users, a[2])));
        return json(simple(get(stations, a[1]), new HashSet<>()));
    }

    ObjectNode simpleList(ObjectNode user) {
        Set<String> favs = new HashSet<>();
        // Favourites are matched by the _id of each entry in the user's stationFavourites array.
        if (user != null) for (JsonNode s : user.path("favourites").path("stationFavourites")) favs.add(s.path("_id").asText());
        ObjectNode list = M.createObjectNode().put("count", stations.size());
        ArrayNode items = list.putArray("simpleStations");
        for (ObjectNode s : stations.values()) items.add(simple(s, favs));
        return list;
    }

    ObjectNode simple(ObjectNode s, Set<String> favs) {
        ObjectNode o = M.createObjectNode();
        // Keys missing from the station are written as JSON null, so the simple shape always has
        // all eight.
        for (String k : new String[] {"_id", "name", "language", "city", "country", "categories", "created", "updated"}) o.set(k, s.get(k));
        // The icon and genres are flattened: the icon becomes just the ORIGINAL image url, and
        // genres become a list of names.
        o.put("icon", s.path("icon").path("imageUrls").path("ORIGINAL").path("url").asText());
        ArrayNode genres = o.putArray("genres");
        for (JsonNode g : s.path("genres")) genres.add(g.path("name").asText());
        return o.put("favourite", favs.contains(s.path("_id").asText()));
    }

    Res ads(String[] a, byte[] in) {
        switch (a[0]) {
            case "userStation":
                get(users, a[1]);
                get(stations, a[2]);
                ObjectNode list = M.createObjectNode();
                ArrayNode items = list.putArray("ads");
                // Ad ids come from seed.json's adsByStation for the station. An id with no
                // matching ad makes the whole call 404.
                for (JsonNode id : seed.path("adsByStation").path(a[2])) items.add(get(ads, id.asText()));
                return json(list.put("count", items.size()));
            case "played":
                // Only returns the ad; nothing records the play.
                return json(get(ads, a[1]));
            case "favourite":
                // The posted favourite is echoed back with a new id and is not added to any user.
                return json(favourite(object(in), "af"));
            default:
                return json(get(ads, a[0]));
        }
    }

    ObjectNode favourite(ObjectNode f, String prefix) {
        f.put("_id", prefix + nextId++);
        // A missing or zero lastPlayed is set to now.
        if (f.path("lastPlayed").asLong() == 0) f.put("lastPlayed", now());
        return f;
    }

    Res songs(String m, String[] p, byte[] in) {
        // A bare /songs path adds the body as a new song, whatever the method.
        if (p.length == 1) {
            ObjectNode s = object(in).put("_id", "so" + nextId++).put("created", now()).put("updated", now());
            songs.put(s.path("_id").asText(), s);
            return json(s);
        }
        String[] a = Arrays.copyOfRange(p, 3, p.length);
        if (a[0].equals("favourite")) return json(favourite(object(in), "sf"));
        if (a[0].equals("name")) {
            // An exact, case-sensitive name match; the first match in map order is returned.
            for (ObjectNode s : songs.values()) if (s.path("name").asText().equals(a[1])) return json(s);
            throw notFound(a[1]);
        }
        get(songs, a[0]);
        // The body replaces the stored song whole, so fields it lacks, such as created, are
        // dropped.
        ObjectNode s = object(in).put("_id", a[0]).put("updated", now());
        songs.put(a[0], s);
        return json(s);
    }

    Res event(byte[] in) {
        JsonNode e;
        try {
            // A body that is not JSON is kept as one text node, so every call records an event.
            e = M.readTree(in);
        } catch (IOException notJson) {
            e = M.getNodeFactory().textNode(new String(in, StandardCharsets.UTF_8));
        }
        events.add(e);
        return json(M.createObjectNode().put("_id", "ev" + nextId++));
    }

    // ---------------------------------------------------------------- live streams

    /** One listener: its own endless programme of titles, loops of the station's audio and (optionally) ad breaks. */
    void stream(HttpExchange x, String name) throws IOException {
        JsonNode s = seed.path("streams").get(name);
        if (s == null) {
            // This route bypasses handle's reply code, so the 404 is written out here.
            Res r = notFound(name);
            x.getResponseHeaders().set("Content-Type", r.type);
            x.sendResponseHeaders(404, r.body.length);
            x.getResponseBody().write(r.body);
            x.close();
            return;
        }
        // Files are read for every listener, so each connection holds its own copy.
        byte[] audio = Files.readAllBytes(new File(dir, s.path("audio").asText()).toPath());
        byte[] brk = s.has("breakAudio") ? Files.readAllBytes(new File(dir, s.path("breakAudio").asText()).toPath()) : null;
        // ICY metadata is sent only to clients that send "Icy-MetaData: 1"; otherwise metaint is 0
        // and the audio goes out plain.
        int metaint = "1".equals(x.getRequestHeaders().getFirst("Icy-MetaData")) ? s.path("metaint").asInt() : 0;
        x.getResponseHeaders().set("Content-Type", s.path("contentType").asText());
        x.getResponseHeaders().set("icy-name", s.path("name").asText());
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        if (metaint > 0) x.getResponseHeaders().set("icy-metaint", String.valueOf(metaint));
        // No chunking: the stream is endless, so the length given is never reached.
        x.sendResponseHeaders(200, Long.MAX_VALUE);
        Icy out = new Icy(x.getResponseBody(), metaint);
        // start is shared by every play on this connection, so pacing is measured from the moment
        // the listener connected.
        long audioMs = durationMs(audio), breakMs = brk == null ? 0 : durationMs(brk), start = System.currentTimeMillis();
        try {
            for (int n = 0; ; n++) {
                // Titles cycle in seed order. A queued title is sent in the next metadata block,
                // so it is announced as its audio starts.
                out.titles.add(s.path("titles").path(n % s.path("titles").size()).asText());
                // loopsPerTitle defaults to 1 when absent.
                for (int i = 0; i < s.path("loopsPerTitle").asInt(1); i++) out.play(audio, audioMs, start);
                if (brk != null) {
                    out.play(brk, breakMs, start);
                    // The break title is queued only after the break audio has been written, so it
                    // appears in the first block after the break.
                    out.titles.add(s.path("breakTitle").asText());
                }
            }
        } catch (IOException listenerLeft) {
            x.close();
        }
    }

    /** Writes audio with an ICY metadata block after every metaint bytes (none when metaint is 0). */
    static class Icy {
        final OutputStream out;
        final int metaint;
        final Queue<String> titles = new ArrayDeque<>();
        /**
         * Audio bytes written since the last metadata block; it stays below metaint between
         * writes.
         */
        int count;
        /**
         * The play time sent so far, summed across every file on this connection.
         */
        double sentMs;

        Icy(OutputStream out, int metaint) {
            this.out = out;
            this.metaint = metaint;
        }

        void play(byte[] b, long ms, long start) throws IOException {
            // Works in 1 KiB chunks, each worth its share of the file's time. For a file of 160000
            // bytes and 10000 ms, each full chunk adds 64 ms. After 30 s of wall time, with 40064
            // ms sent, it waits 40064 - 10000 - 30000 = 64 ms.
            for (int off = 0; off < b.length; off += 1024) {
                int len = Math.min(1024, b.length - off);
                write(b, off, len);
                out.flush();
                sentMs += (double) len * ms / b.length;
                long wait = (long) sentMs - BURST_MS - (System.currentTimeMillis() - start);
                try {
                    if (wait > 0) Thread.sleep(wait);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }

        void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                // Never writes past the next metadata point, so exactly metaint audio bytes come
                // before each block even when a chunk spans it.
                int n = metaint == 0 ? len : Math.min(len, metaint - count);
                out.write(b, off, n);
                off += n;
                len -= n;
                count += n;
                if (metaint > 0 && count == metaint) {
                    count = 0;
                    String t = titles.poll();
                    byte[] meta = t == null ? new byte[0] : ("StreamTitle='" + t + "';").getBytes(StandardCharsets.UTF_8);
                    // The block starts with one byte giving its length in 16-byte units, and the
                    // text follows padded with zero bytes. "StreamTitle='abc';" is 18 bytes, so
                    // the block is 2 followed by 32 bytes; with no title queued the block is a
                    // single 0.
                    int blocks = (meta.length + 15) / 16;
                    out.write(blocks);
                    out.write(Arrays.copyOf(meta, blocks * 16));
                }
            }
        }
    }

    static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    static final int[] MP3_RATES = {44100, 48000, 32000, 0};
    static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

    /** Play time of a file of ADTS AAC or MPEG-1 Layer III frames, found by walking its frame headers. */
    static long durationMs(byte[] a) {
        long ms = 0;
        int i = 0;
        // Stops when fewer than 8 bytes remain, the size of the header fields read below.
        while (i + 7 < a.length) {
            int b1 = a[i + 1] & 0xff, b2 = a[i + 2] & 0xff, len = 0, rate = 0, samples = 0;
            // An ADTS header: sync bits plus a layer field of 0. The frame length is the 13-bit
            // field spread over bytes 3 to 5, and each frame holds 1024 samples for each raw
            // block, whose count minus one is in the low 2 bits of byte 6.
            if ((a[i] & 0xff) == 0xff && (b1 & 0xf6) == 0xf0) {
                len = (a[i + 3] & 3) << 11 | (a[i + 4] & 0xff) << 3 | (a[i + 5] & 0xff) >> 5;
                rate = AAC_RATES[b2 >> 2 & 15];
                samples = 1024 * ((a[i + 6] & 3) + 1);
            } else if ((a[i] & 0xff) == 0xff && (b1 & 0xfe) == 0xfa) {
                rate = MP3_RATES[b2 >> 2 & 3];
                len = rate == 0 ? 0 : 144000 * MP3_KBPS[b2 >> 4] / rate + (b2 >> 1 & 1);
                samples = 1152;
            }
            // Bytes that do not start a frame, such as tags before the first frame, are stepped
            // over one at a time.
            if (len <= 0) {
                i++;
                continue;
            }
            // The integer division drops the fraction for each frame, so a long file reads a
            // little short.
            ms += 1000L * samples / rate;
            i += len;
        }
        return ms;
    }

    // ---------------------------------------------------------------- Last.fm

    Res lastFm(Map<String, String> q) {
        // Tracks are compared in lower case. getInfo needs an exact name. A search matches a name
        // that contains every whitespace-separated word of the query, so an empty track matches
        // every entry. An empty artist matches any artist.
        String artist = q.getOrDefault("artist", "").trim(), track = q.getOrDefault("track", "").trim().toLowerCase(Locale.ROOT);
        boolean info = "track.getInfo".equals(q.get("method"));
        ArrayNode hits = M.createArrayNode();
        for (JsonNode t : seed.path("lastfm")) {
            String name = t.path("track").asText().toLowerCase(Locale.ROOT);
            boolean artistOk = artist.isEmpty() || t.path("artist").asText().equalsIgnoreCase(artist);
            boolean trackOk = info ? name.equals(track) : Arrays.stream(track.split("\\s+")).allMatch(name::contains);
            if (!artistOk || !trackOk) continue;
            ArrayNode images = M.createArrayNode();
            for (String size : new String[] {"small", "medium", "large", "extralarge"}) {
                // The same image url is given for all four sizes.
                images.addObject().put("#text", t.path("image").asText()).put("size", size);
            }
            ObjectNode hit = hits.addObject().put("name", t.path("track").asText()).put("mbid", t.path("mbid").asText());
            if (!info) {
                hit.put("artist", t.path("artist").asText()).set("image", images);
                continue;
            }
            hit.putObject("artist").put("name", t.path("artist").asText()).put("mbid", t.path("artistMbid").asText());
            hit.putObject("album").put("title", t.path("album").asText()).put("artist", t.path("artist").asText())
                    .put("mbid", t.path("albumMbid").asText()).set("image", images);
        }
        if (!info) {
            ObjectNode r = M.createObjectNode();
            r.putObject("results").putObject("trackmatches").set("track", hits);
            return json(r);
        }
        // getInfo answers with the first match only, and with 404 when nothing matches.
        if (hits.size() == 0) throw err(404, "Track not found");
        ObjectNode r = M.createObjectNode();
        r.set("track", hits.get(0));
        return json(r);
    }

    // ---------------------------------------------------------------- Twitter (twitter4j)

    Res twitter(HttpExchange x, String path, Map<String, String> q) {
        Map<String, String> oauth = new HashMap<>(q);
        // OAuth parameters are read from the query or form, then from the quoted pairs in the
        // Authorization header, which override them.
        Matcher am = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
        while (am.find()) oauth.put(am.group(1), decode(am.group(2)));
        // The default signed-in account, named by seed.json's twitter.me.
        ObjectNode me = twUsers.get(seed.path("twitter").path("me").asText());
        switch (path) {
            case "oauth/request_token": {
                String token = "rt" + nextId++;
                // Keeps the callback, a fresh verifier and, for now, the default account; the
                // authorize page may change that account.
                requestTokens.put(token, new String[] {oauth.get("oauth_callback"), "v" + nextId++, me.path("screen_name").asText()});
                return text("oauth_token=" + token + "&oauth_token_secret=rs" + nextId++ + "&oauth_callback_confirmed=true");
            }
            case "oauth/authenticate":
            case "oauth/authorize": {
                String[] t = requestTokens.get(q.get("oauth_token"));
                if (t == null) throw notFound(q.get("oauth_token"));
                // Who signs in on the page: the default account, or the one named by screen_name (a new account if unknown).
                if (q.containsKey("screen_name")) t[2] = twUsers.computeIfAbsent(q.get("screen_name"), n -> M.createObjectNode()
                        .put("id", nextId++).put("name", "User " + n).put("screen_name", n)).path("screen_name").asText();
                // With no callback, or "oob", the verifier is returned as text. Otherwise it
                // redirects to the callback, appending token and verifier with "&" if the callback
                // already has a query and "?" if not.
                if (t[0] == null || t[0].equals("oob")) return text("oauth_verifier=" + t[1]);
                Res r = new Res(302, "text/plain", new byte[0]);
                r.location = t[0] + (t[0].contains("?") ? "&" : "?") + "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + t[1];
                return r;
            }
            case "oauth/access_token": {
                String[] t = requestTokens.get(oauth.get("oauth_token"));
                // The verifier must match the one issued; the token is then removed, so each can
                // be exchanged once.
                if (t == null || !t[1].equals(oauth.get("oauth_verifier"))) throw err(401, "Invalid request token or verifier");
                requestTokens.remove(oauth.get("oauth_token"));
                long id = twUsers.get(t[2]).path("id").asLong();
                // The access token starts with the numeric user id and a dash.
                return text("oauth_token=" + id + "-at" + nextId++ + "&oauth_token_secret=as" + nextId++
                        + "&user_id=" + id + "&screen_name=" + t[2]);
            }
            // Always the default account, whichever account authorised.
            case "1.1/account/verify_credentials.json": return json(me);
            case "1.1/users/show.json": return json(twUser(q.get("screen_name"), q.get("user_id")));
            case "1.1/statuses/user_timeline.json": {
                // Without a screen_name or user_id, the default account's tweets are listed.
                String who = twUser(q.getOrDefault("screen_name", me.path("screen_name").asText()), q.get("user_id")).path("screen_name").asText();
                ArrayNode list = M.createArrayNode();
                for (ObjectNode t : tweets) if (t.path("user").asText().equals(who)) list.add(tweet(t));
                return json(list);
            }
            case "1.1/search/tweets.json": {
                ObjectNode r = M.createObjectNode();
                ArrayNode list = r.putArray("statuses");
                String query = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                // A case-insensitive substring match on the text; an empty q matches every tweet.
                for (ObjectNode t : tweets) if (t.path("text").asText().toLowerCase(Locale.ROOT).contains(query)) list.add(tweet(t));
                r.putObject("search_metadata").put("query", q.get("q")).put("count", list.size()).put("completed_in", 0.001);
                return json(r);
            }
            case "1.1/statuses/update.json": {
                // English day and month names in UTC, in the created_at layout the Twitter API
                // uses.
                SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                ObjectNode t = M.createObjectNode().put("id", nextId++).put("user", me.path("screen_name").asText())
                        .put("text", q.get("status")).put("created_at", f.format(new Date()));
                tweets.add(0, t);
                return json(tweet(t));
            }
            case "1.1/friendships/create.json":
            case "1.1/friendships/destroy.json": {
                ObjectNode target = twUser(q.get("screen_name"), q.get("user_id"));
                // following holds the screen names the default account follows; only that account
                // can follow or unfollow.
                if (path.contains("create")) following.add(target.path("screen_name").asText());
                else following.remove(target.path("screen_name").asText());
                return json(target);
            }
            case "1.1/friendships/show.json": {
                ObjectNode source = twUser(q.get("source_screen_name"), q.get("source_id"));
                ObjectNode target = twUser(q.get("target_screen_name"), q.get("target_id"));
                // Only relations involving the default account can be true. If the source is that
                // account and it follows the target, the source shows following and the target
                // shows followed_by.
                boolean follows = source == me && following.contains(target.path("screen_name").asText());
                boolean followed = target == me && following.contains(source.path("screen_name").asText());
                ObjectNode r = M.createObjectNode();
                ObjectNode rel = r.putObject("relationship");
                rel.putObject("source").put("id", source.path("id").asLong()).put("screen_name", source.path("screen_name").asText())
                        .put("following", follows).put("followed_by", followed);
                rel.putObject("target").put("id", target.path("id").asLong()).put("screen_name", target.path("screen_name").asText())
                        .put("following", followed).put("followed_by", follows);
                return json(r);
            }
            default: throw notFound(path);
        }
    }

    ObjectNode twUser(String screenName, String id) {
        for (ObjectNode u : twUsers.values()) {
            // Screen names match ignoring case and a leading "@", and ids match as text; the first
            // user in map order that matches wins.
            if (u.path("screen_name").asText().equalsIgnoreCase(String.valueOf(screenName).replaceFirst("^@", ""))
                    || u.path("id").asText().equals(id)) return u;
        }
        throw notFound(screenName + "/" + id);
    }

    ObjectNode tweet(ObjectNode t) {
        // The stored tweet keeps user as a screen name. The copy replaces it with the full account
        // object and adds id_str.
        ObjectNode o = t.deepCopy();
        o.put("id_str", t.path("id").asText()).set("user", twUsers.get(t.path("user").asText()));
        return o;
    }

    // ---------------------------------------------------------------- Facebook Graph

    Res graph(String m, String[] p, Map<String, String> q) {
        JsonNode fb = seed.path("facebook");
        ObjectNode me = (ObjectNode) fb.path("me");
        // "me" stands for the seeded profile's id.
        String id = p[1].equals("me") ? me.path("id").asText() : p[1];
        // /graph/<id> returns the profile or a seeded page, and 404 for anything else.
        if (p.length == 2) {
            if (id.equals(me.path("id").asText())) return json(me);
            if (!fb.path("pages").has(id)) throw notFound(id);
            return json(M.createObjectNode().put("id", id).put("name", fb.path("pages").path(id).asText()));
        }
        ObjectNode r = M.createObjectNode();
        ArrayNode data = r.putArray("data");
        switch (p[2]) {
            case "likes":
                // Page names come from facebook.pages; a liked page that is not listed gets an
                // empty name.
                for (String page : likes) data.addObject().put("id", page).put("name", fb.path("pages").path(page).asText());
                return json(r);
            case "permissions":
                // Every listed permission is reported as granted.
                for (JsonNode perm : fb.path("permissions")) data.addObject().put("permission", perm.asText()).put("status", "granted");
                return json(r);
            case "feed":
                ArrayNode feed = feeds.get(id);
                if (feed == null) throw notFound(id);
                // GET returns the whole feed. Any other method adds a post, with an id of the form
                // <owner>_<n> and only the listed form fields given, at the front of the feed.
                if (m.equals("GET")) return json(r.set("data", feed));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                ObjectNode post = M.createObjectNode().put("id", id + "_" + nextId++);
                for (String k : new String[] {"message", "name", "caption", "link", "picture"}) if (q.containsKey(k)) post.put(k, q.get(k));
                post.put("created_time", f.format(new Date())).putObject("from").put("id", me.path("id").asText()).put("name", me.path("name").asText());
                feed.insert(0, post);
                return json(M.createObjectNode().put("id", post.path("id").asText()));
            default: throw notFound(p[2]);
        }
    }

    // ---------------------------------------------------------------- helpers

    Res file(String path, String fallback) throws IOException {
        File f = new File(dir, path);
        // The fallback name is tried in the same folder only when the first file is missing.
        if (!f.isFile() && fallback != null) f = new File(f.getParentFile(), fallback);
        String type = f.getName().endsWith(".png") ? "image/png" : f.getName().endsWith(".mp3") ? "audio/mpeg" : null;
        // Only .png and .mp3 files are served, as image/png and audio/mpeg; any other name gives
        // 404.
        if (!f.isFile() || type == null) throw notFound(path);
        return new Res(200, type, Files.readAllBytes(f.toPath()));
    }

    /**
     * Several routes call this only for its 404, discarding the result, to require that an id
     * exists.
     */
    static ObjectNode get(Map<String, ObjectNode> map, String id) {
        ObjectNode o = map.get(id);
        if (o == null) throw notFound(id);
        return o;
    }

    static ObjectNode object(byte[] in) {
        try {
            JsonNode n = M.readTree(in);
            // Arrays, scalars and empty bodies are not objects, so each gives a 400.
            if (n instanceof ObjectNode) return (ObjectNode) n;
        } catch (IOException e) {
            // falls through to the 400 below
        }
        throw err(400, "A JSON object is expected");
    }

    static Res json(Object o) {
        try {
            return new Res(200, "application/json; charset=utf-8", M.writeValueAsBytes(o));
        } catch (IOException e) {
            // handle turns this into a 500.
            throw new IllegalStateException(e);
        }
    }

    static Res text(String s) {
        return new Res(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Res err(int status, String message) {
        ObjectNode o = M.createObjectNode();
        o.putObject("error").put("message", message).put("code", status);
        Res r = json(o);
        // Keeps the JSON body and type but replaces the 200 that json sets with the error status.
        return new Res(status, r.type, r.body);
    }

    static Res notFound(String what) {
        return err(404, "Not found: " + what);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        // Pairs with no "=" or an empty key are skipped; a repeated key keeps its last value.
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        // Turns "+" into a space; a malformed "%" escape throws IllegalArgumentException, which
        // handle answers with 404.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static long now() {
        // Epoch milliseconds, the form every created, updated and lastPlayed field uses.
        return System.currentTimeMillis();
    }
}

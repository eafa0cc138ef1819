// Replacement of the Bounce app's backend, written for running the app here. One JDK HttpServer on
// 127.0.0.1 answers every host the app names (server.example, api.example, api.app.example,
// profile-api.example, media.example, mapped to 127.0.0.1 by stubs/hosts): the POST API under /api and
// /file, the WebView pages under /app, and media under /media and /profile (and /clips).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BounceServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;
    private final Path mediaDir;
    private final Map<String, byte[]> generated = new HashMap<>();
    private static final Pattern ENTRY_MOVIE = Pattern.compile("upload/bu(\\d+)\\.mp4");

    private BounceServer(int port, Path catalog) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        int bound = http.getAddress().getPort();
        api = new Api(catalog, bound);
        mediaDir = catalog.toAbsolutePath().getParent().resolve("media");
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port with the catalogue from -Dbounce.catalog or stubs/server/catalog.json. */
    public static BounceServer start(int port) {
        return start(port, defaultCatalog());
    }

    /** Starts the server on 127.0.0.1:port with the given catalogue file (media are looked up in its sibling folder media/). */
    public static BounceServer start(int port, Path catalog) {
        try {
            return new BounceServer(port, catalog);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server on port " + port, e);
        }
    }

    static Path defaultCatalog() {
        String prop = System.getProperty("bounce.catalog");
        return prop != null ? Paths.get(prop) : Paths.get("stubs", "server", "catalog.json");
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Drops users, sessions, uploads, entries and comments, and reloads the initial catalogue. */
    public void reset() { api.reset(); }

    /** The last email-verification link the server "mailed" (logged), or null. Opening it with GET verifies the account. */
    public String lastVerificationLink() {
        synchronized (api) { return api.lastVerificationLink; }
    }

    /** The version /api/checkVersion/ reports (the catalogue's "appVersion" until set; reset() restores it). */
    public void setAppVersion(String version) {
        synchronized (api) { api.appVersion = version; }
    }

    public String appVersion() {
        synchronized (api) { return api.appVersion; }
    }

    /** How often level `level` was clicked with `type` (enter, doExercise, endExercise, doGuide, endGuide). */
    public int clickCount(int level, String type) {
        synchronized (api) { return api.clicks.getOrDefault(level + "/" + type, 0); }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            if (ex.getRequestMethod().equals("POST") && api.knows(path)) {
                send(ex, 200, "application/json; charset=utf-8", Json.write(apiCall(ex, path, body)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD")) {
                if (get(ex, path)) return;
            }
            send(ex, 404, "text/plain; charset=utf-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private Map<String, Object> apiCall(HttpExchange ex, String path, byte[] body) {
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Map<String, Object> fields;
        Map<String, Multipart.Part> files = Map.of();
        if (Multipart.is(type)) {
            Multipart m = Multipart.parse(type, body);
            fields = new LinkedHashMap<>(m.fields);
            files = m.files;
        } else fields = Json.object(new String(body, StandardCharsets.UTF_8));
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token != null && token.startsWith("Bearer ")) token = token.substring(7);
        try {
            return api.call(path, new Api.Req(fields, files, token));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Api.st(0);
        }
    }

    private boolean get(HttpExchange ex, String rawPath) throws IOException {
        List<String> p = new ArrayList<>();
        for (String s : rawPath.split("/")) if (!s.isEmpty()) p.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        if (p.isEmpty()) return false;
        String first = p.remove(0);
        if (first.equals("app")) {
            String html = Pages.page(api, p, query(ex.getRequestURI().getRawQuery()));
            if (html == null) return false;
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (!List.of("media", "profile", "clips").contains(first) || p.isEmpty() || p.contains("..")) return false;
        String name = String.join("/", p);
        String range = ex.getRequestHeaders().getFirst("Range");
        byte[] data = media(first, name, ex.getRequestMethod().equals("GET") && (range == null || range.matches("bytes=0-.*")));
        // The Range header only decides whether a GET counts as a fresh play, meaning no Range or
        // one starting at byte 0. This stub always answers with status 200 and the whole body,
        // never 206 Partial Content. HTTP lets a server ignore Range this way.
        send(ex, 200, Media.contentType(name, data), data);
        return true;
    }

    /** Uploaded bytes, else a file of stubs/server/media, else a generated placeholder; a fresh play of an entry's video counts a view. */
    private byte[] media(String root, String name, boolean play) throws IOException {
        synchronized (api) {
            String key = root.equals("profile") ? "profile/" + name : name;
            byte[] up = api.uploads.get(key);
            Matcher m = ENTRY_MOVIE.matcher(key);
            if (m.matches() && play) {
                Api.Entry e = api.entries.get(Integer.parseInt(m.group(1)));
                if (e != null) e.views++;
            }
            if (up != null) return up;
        }
        Path file = mediaDir.resolve(name).normalize();
        if (file.startsWith(mediaDir) && Files.isRegularFile(file)) return Files.readAllBytes(file);
        synchronized (generated) {
            return generated.computeIfAbsent(name, n -> Media.placeholder(n, api.poseFrames));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    /** Runs the server alone: java -cp <classes> stubserver.BounceServer [port] (default 8081). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        BounceServer s = start(port);
        System.out.println("[stubserver] Bounce stub server on http://127.0.0.1:" + s.port() + " (catalogue " + defaultCatalog().toAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}

/**
 * Stand-in for the ad backend used by the example and the tests; it is not the real service.
 */
package com.fenreria.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** HTTPS server on 127.0.0.1 (JDK only): signed SDK API routes, stats uploads and a file route. */
public class BackendServer {
    /** App key registered by the constructor. */
    public static final String DEMO_APP_KEY = "demo-app-key";
    /** Secret of {@link #DEMO_APP_KEY}. */
    public static final String DEMO_APP_SECRET = "demo-app-secret";
    /** Default keystore path, relative to the working directory. */
    public static final String DEFAULT_KEYSTORE = "stubs/backend-keystore.p12";
    /** Default keystore and key password. */
    public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

    private static final Set<String> API_ROUTES = Set.of("/api/ig/sdk/init", "/api/ig/sdk/lp/query",
            "/api/ig/sdk/popupbanner/query", "/api/ig/sdk/query", "/api/ig/sdk/query/v2");
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File filesDir;
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final List<JsonObject> statsUploads = new CopyOnWriteArrayList<>();
    private volatile boolean statsFailing;
    private volatile int maxAge = 60;
    private volatile boolean chunked;

    /** Binds to 127.0.0.1:port (0 = free port) with the default keystore; filesDir may be null. */
    public BackendServer(int port, File filesDir) {
        this(port, filesDir, DEFAULT_KEYSTORE, DEFAULT_KEYSTORE_PASSWORD);
    }

    /** Binds to 127.0.0.1:port (0 = free port) with the given PKCS12 keystore; filesDir may be null. */
    public BackendServer(int port, File filesDir, String keystorePath, String keystorePassword) {
        this.filesDir = filesDir;
        addApp(DEMO_APP_KEY, DEMO_APP_SECRET);
        try {
            char[] pass = keystorePassword.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystorePath)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (Exception e) {
            throw new IllegalStateException("cannot start HTTPS with keystore " + keystorePath, e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts serving. */
    public void start() {
        server.start();
    }

    /** Stops at once and ends the worker threads. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The bound port. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Registers an app key with its secret. */
    public void addApp(String appKey, String appSecret) {
        apps.put(appKey, appSecret);
    }

    /** When true the stats route answers 500 and records nothing. */
    public void setStatsFailing(boolean failing) {
        statsFailing = failing;
    }

    /** The decoded stats bodies received so far, in order. */
    public List<JsonObject> getStatsUploads() {
        return new ArrayList<>(statsUploads);
    }

    /** How many requests reached the given path, on any route. */
    public int getRequestCount(String path) {
        AtomicInteger n = counts.get(path);
        return n == null ? 0 : n.get();
    }

    /** The Cache-Control max-age, in seconds, sent by the file route. */
    public void setMaxAge(int seconds) {
        maxAge = seconds;
    }

    /** When true the file route sends its bodies chunked, with no Content-Length. */
    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            counts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String method = ex.getRequestMethod();
            if (API_ROUTES.contains(path) && method.equals("POST")) {
                handleApi(ex, path);
            } else if (path.equals("/api/stats/upload") && method.equals("POST")) {
                handleStats(ex);
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                handleFile(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", "error: " + e);
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void handleApi(HttpExchange ex, String path) throws IOException {
        Map<String, String> params = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String appKey = params.get("appKey");
        String secret = appKey == null ? null : apps.get(appKey);
        if (secret == null) {
            sendJson(ex, error(1001, "unknown app key"));
            return;
        }
        String signature = params.remove("signature");
        if (signature == null || !signature.equals(sign(params, secret))) {
            sendJson(ex, error(1002, "bad signature"));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        if (path.equals("/api/ig/sdk/init")) {
            out.addProperty("uid", params.get("deviceId"));
            out.addProperty("publisherName", appKey);
            out.addProperty("interstitial_skip_time", 5);
            JsonObject flag = new JsonObject();
            flag.addProperty("app", appKey);
            out.add("publisher_flag", flag);
            JsonObject log = new JsonObject();
            log.addProperty("scheme", "adkit");
            log.addProperty("host", "open");
            log.addProperty("path", "/" + params.getOrDefault("language", ""));
            log.addProperty("key", appKey);
            log.addProperty("secret", params.get("nonce"));
            out.add("easyLogInfo", log);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("route", path);
            data.addProperty("appKey", appKey);
            String widgetId = params.get("widgetId");
            if (widgetId != null) {
                try {
                    data.addProperty("widgetId", Long.parseLong(widgetId.trim()));
                } catch (NumberFormatException e) {
                    data.addProperty("widgetId", widgetId);
                }
            }
            data.addProperty("deviceId", params.get("deviceId"));
            out.add("data", data);
        }
        sendJson(ex, out);
    }

    private void handleStats(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (statsFailing) {
            send(ex, 500, "text/plain", "fail");
            return;
        }
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        JsonObject upload;
        try {
            upload = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad json");
            return;
        }
        statsUploads.add(upload);
        JsonObject ok = new JsonObject();
        ok.addProperty("code", 0);
        sendJson(ex, ok);
    }

    private void handleFile(HttpExchange ex, String rel) throws IOException {
        if (rel.contains("..")) {
            send(ex, 400, "text/plain", "bad path");
            return;
        }
        Path base = filesDir == null ? null : filesDir.toPath().toAbsolutePath().normalize();
        Path file = base == null ? null : base.resolve(rel).normalize();
        if (file == null || !file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "no such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        long mtime = Files.getLastModifiedTime(file).toMillis() / 1000;
        String etag = "\"" + sha256Hex(bytes) + "\"";
        var h = ex.getResponseHeaders();
        h.set("Cache-Control", "max-age=" + maxAge);
        h.set("ETag", etag);
        h.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(mtime)));
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified = etag.equals(inm);
        if (!notModified && ims != null) {
            try {
                notModified = ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= mtime;
            } catch (RuntimeException ignored) {
                // unparsable date: serve the file
            }
        }
        if (notModified) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        if (chunked) {
            ex.getResponseHeaders().set("Content-Type", contentType(rel));
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(bytes);
            return;
        }
        send(ex, 200, contentType(rel), bytes);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "js" -> "application/javascript; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "jpg", "jpeg" -> "image/jpeg";
            case "txt" -> "text/plain; charset=utf-8";
            default -> "application/octet-stream";
        };
    }

    /** Parses an x-www-form-urlencoded body (UTF-8) into a key-sorted map. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> out = new TreeMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Signature of params (without "signature"): sha256 hex of sorted k=v&... including appSecret. */
    public static String sign(Map<String, String> params, String appSecret) {
        Map<String, String> all = new TreeMap<>(params);
        all.remove("signature");
        all.put("appSecret", appSecret);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return sha256Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static void sendJson(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Runs alone: args[0] = port (default 8443), args[1] = files folder (optional). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        BackendServer s = new BackendServer(port, args.length > 1 ? new File(args[1]) : null);
        s.start();
        System.out.println("BackendServer on https://127.0.0.1:" + s.getPort());
        System.out.println("app key: " + DEMO_APP_KEY + " secret: " + DEMO_APP_SECRET);
        Thread.currentThread().join();
    }
}

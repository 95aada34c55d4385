// Stand-in: the replacement of the app's server (the organisation's portal and API), for runs and
// tests on this machine. JDK HTTP server on 127.0.0.1; data in memory, loaded from seed.json.
package com.ralbelor.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request is parsed into a Req, then routed while holding the store's lock, so requests run
 * one at a time even on the eight daemon threads. Paths under api/upload/ go to Uploads, other
 * api/ names must use GET if listed in GET_APIS and POST otherwise, files/ serves seed files, and
 * anything else goes to Pages. A RuntimeException becomes a JSON 500 reply. The read-only views
 * for tests take the same lock and convert stored JSON into plain maps and lists.
 */
public final class Server {
    private static final Set<String> GET_APIS = Set.of("patients/he_list", "unread_count", "prior_case_data");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Uploads uploads;
    private final Pages pages;
    private final Api api;

    private Server(int port, Reader seedJson) throws IOException {
        store = new Store(seedJson);
        uploads = new Uploads(store);
        pages = new Pages(store);
        api = new Api(store);
        store.serverKeys();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port (0 = a free one) with the seed on the class path. */
    public static Server start(int port) throws IOException {
        InputStream in = Server.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IOException("seed.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Server(port, reader);
        }
    }

    /** Starts on the port (0 = a free one) with the given seed JSON; a port in use gives UncheckedIOException. */
    public static Server start(int port, Reader seedJson) {
        try {
            return new Server(port, seedJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The app's customer id that points at this server: "127.0.0.1:PORT". */
    public String customerId() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Args: [port] [seedPath]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server;
        if (args.length > 1) {
            try (Reader reader = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
                server = start(port, reader);
            }
        } else {
            server = start(port);
        }
        System.out.println("server listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    // ---- read-only views for the app's tests ----

    /** Stored cases (seeded and uploaded), with "answers" (the decoded answers JSON) and "files". */
    public List<Map<String, Object>> cases() {
        return plainList(store.cases);
    }

    /** The last verification code issued for a phone number (digits) or an email. */
    public String lastVerificationCode(String phoneOrEmail) {
        synchronized (store) {
            return store.codes.get(Api.contactKey(phoneOrEmail));
        }
    }

    /** Dispensations received through he_dispense_treatments. */
    public List<Map<String, Object>> dispensations() {
        return plainList(store.dispensations);
    }

    /** Calendar events, as stored (seeded, updated or created). */
    public List<Map<String, Object>> events() {
        return plainList(store.events);
    }

    /** Notification subscriptions received (subscribeNotification form fields). */
    public List<Map<String, Object>> subscriptions() {
        return plainList(store.subscriptions);
    }

    private List<Map<String, Object>> plainList(List<JsonObject> list) {
        synchronized (store) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (JsonObject o : list) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) plain(o);
                out.add(m);
            }
            return out;
        }
    }

    /** JSON as plain Java: maps, lists, strings, booleans, Long for whole numbers, Double otherwise. */
    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), plain(x.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(plain(x)));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        return p.getAsString();
    }

    // ---- HTTP plumbing ----

    /** One request: path without the leading "/", query and form fields, raw body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // A target starting with "//" is read by URI as an authority: put it back into the path.
            String authority = ex.getRequestURI().getRawAuthority();
            String raw = (authority == null ? "" : "/" + authority) + Store.nz(ex.getRequestURI().getRawPath());
            path = decode(raw.replaceAll("/{2,}", "/").replaceFirst("^/", ""));
            query = parseForm(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = header("Content-Type");
            form = type != null && type.contains("x-www-form-urlencoded")
                    ? parseForm(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** A form field, else a query parameter. */
        String get(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** "http://host:port/" as the app addressed this server. */
        String base() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host) + "/";
        }

        String cookie(String name) {
            String all = header("Cookie");
            if (all != null) {
                for (String part : all.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }
    }

    record Reply(int status, String type, byte[] body, String cookie) {
        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply html(int status, String html, String cookie) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), cookie);
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A seed path made absolute against this server; absolute URLs and empty values pass unchanged. */
    static String absolute(String base, String path) {
        if (Store.empty(path) || "null".equals(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 200);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    static JsonObject fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", code);
        o.addProperty("error", message);
        o.addProperty("message", message);
        return o;
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            Reply reply;
            String line = ex.getRequestMethod() + " " + ex.getRequestURI();
            try {
                Req r = new Req(ex);
                synchronized (store) {
                    reply = route(r);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, fail(500, "Server error: " + e));
            }
            System.out.println(line + " -> " + reply.status());
            ex.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.cookie() != null) {
                ex.getResponseHeaders().add("Set-Cookie", reply.cookie());
            }
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) {
                ex.getResponseBody().write(reply.body());
            }
        } catch (IOException e) {
            System.out.println("request failed: " + e);
        }
    }

    private Reply route(Req r) {
        String p = r.path;
        if (p.startsWith("api/upload/")) {
            return upload(r, p.substring("api/upload/".length()));
        }
        if (p.startsWith("api/")) {
            String name = p.substring(4);
            String verb = GET_APIS.contains(name) ? "GET" : "POST";
            if (!verb.equals(r.method)) {
                return Reply.json(405, fail(405, name + " takes " + verb));
            }
            return Reply.json(api.handle(r, name));
        }
        if (p.equals("home/sendpassword")) {
            store.recordRequest("password", r.get("email"));
            JsonObject out = ok(null);
            out.addProperty("message", "If the account exists, a reset link was sent.");
            return Reply.json(out);
        }
        if (p.startsWith("files/")) {
            return file(p.substring("files/".length()));
        }
        return pages.serve(r);
    }

    // ---- uploads and files ----

    private Reply upload(Req r, String rest) {
        String[] parts = rest.split("/");
        if (parts.length == 1 && "POST".equals(r.method)) {
            return Reply.json(uploads.start(parts[0], r.bodyText()));
        }
        if (parts.length == 1 && "GET".equals(r.method)) {
            return Reply.json(uploads.resume(parts[0]));
        }
        if (parts.length == 2 && "POST".equals(r.method)) {
            return Reply.json(uploads.chunk(parts[0], parts[1], r.body, r.base()));
        }
        return Reply.json(404, fail(404, "Unknown upload request."));
    }

    /** Seed files: {"text": "..."} served as text, {"color": "#rrggbb"} as a PNG of that colour. */
    private Reply file(String name) {
        JsonObject f = store.files.has(name) ? store.files.getAsJsonObject(name) : null;
        if (f == null) {
            return Reply.html(404, Pages.notFound(name), null);
        }
        if (f.has("color")) {
            return new Reply(200, "image/png", Pages.png(Store.str(f, "color")), null);
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        return new Reply(200, type, Store.nz(Store.str(f, "text")).getBytes(StandardCharsets.UTF_8), null);
    }
}

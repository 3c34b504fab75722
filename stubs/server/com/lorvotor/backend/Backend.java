/*
 * Stand-in for the app's servers (aa.shop.example, api.example, update.example): a small HTTP
 * server for tests and the start runner, started in-process on a loopback port. It answers from
 * the data set in SeedData, computing every answer; nothing is canned.
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

/**
 * The core of the backend stand-in: the server, routing, the envelope and the data store.
 * <p>
 * Routing: {@code /Api.ashx?actionid=NNNN} goes to the {@link Action} registered for NNNN and is
 * answered with the envelope {@code {"Status","StatusCode","StatusDescription","Output":{...}}};
 * 4001 pages go by {@code sid} to a {@link PageBuilder}; any other path (and {@code /Api.ashx}
 * without an actionid, the update check) goes to the {@link Route} with the longest matching path
 * prefix.
 * <p>
 * <b>Adding endpoints:</b> write a class in this package that implements {@link Area} (public,
 * with a no-argument constructor) and register its actions, pages and routes in
 * {@code register(Backend)}. Every such class is found and registered when the backend starts, in
 * class-name order; no other file needs editing. Data goes into SeedData (new tables or fields) and
 * is read and changed through {@link #store()}. Registering an actionid, sid or path twice is an
 * error, so each is answered in exactly one place.
 * <p>
 * URLs the backend hands out are written as the real server would write them
 * ({@link #publicUrl}, on https://aa.shop.example/), which the app's engine opens on this server
 * when the system property trial.server points here ({@link #startLocal()} sets it). Only URLs
 * opened by other clients (the OSS SDK's endpoint) use this server's own address
 * ({@link #localUrl}).
 */
public final class Backend {

    public static final String PUBLIC_BASE = "https://aa.shop.example/";
    public static final String SERVER_PROPERTY = "trial.server";

    public static final int OK = 10000;
    public static final int SERVER_ERROR = 10001;
    public static final int REQUEST_ERROR = 10002;
    public static final int LOGIN_ERROR = 10005;

    /** An area of the API: registers its actions, pages and routes. */
    public interface Area {
        void register(Backend backend);
    }

    /** Answers one actionid; returns the Output object of a successful envelope. */
    public interface Action {
        JsonObject handle(Request request) throws Exception;
    }

    /** Answers a raw path (pages, images, files, the update XML). */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    /** Builds the forms of one 4001 page (sid); {@link Pages} does the paging. */
    public interface PageBuilder {
        Pages.Page build(Request request) throws Exception;
    }

    /** Thrown by an action for an error envelope (StatusCode other than 10000). */
    public static final class Failure extends Exception {
        public final int code;

        public Failure(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final Store store;
    private final Map<String, Action> actions = new ConcurrentHashMap<String, Action>();
    private final Map<String, PageBuilder> pages = new ConcurrentHashMap<String, PageBuilder>();
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final Object actionLock = new Object();
    private HttpServer server;
    private ExecutorService executor;
    private String localBase;

    public Backend() {
        this(new Store(SeedData.JSON));
    }

    public Backend(Store store) {
        this.store = store;
        for (Area area : findAreas()) {
            area.register(this);
        }
    }

    /**
     * Starts a backend on a free loopback port and points the app's server hosts at it.
     */
    public static Backend startLocal() throws IOException {
        Backend backend = new Backend();
        backend.start(0);
        System.setProperty(SERVER_PROPERTY, backend.localUrl(""));
        return backend;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        localBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        log("listening on " + localBase);
    }

    /** Stops the server; the app's hosts point nowhere afterwards if they pointed here. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            if (localUrl("").equals(System.getProperty(SERVER_PROPERTY))) {
                System.clearProperty(SERVER_PROPERTY);
            }
            log("stopped");
        }
    }

    public Store store() {
        return store;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A URL as the real server writes it, e.g. publicUrl("img/a.png"). */
    public String publicUrl(String path) {
        return PUBLIC_BASE + path;
    }

    /** A URL on this server's own address. */
    public String localUrl(String path) {
        return localBase + path;
    }

    /** The API URL of an actionid with extra query text, as the real server writes it. */
    public String apiUrl(int actionId, String query) {
        return publicUrl("Api.ashx?actionid=" + actionId + (query == null || query.isEmpty() ? "" : "&" + query));
    }

    // ------ registration ------ //

    public void action(int actionId, Action action) {
        if (actions.putIfAbsent(String.valueOf(actionId), action) != null) {
            throw new IllegalStateException("actionid " + actionId + " registered twice");
        }
    }

    public void page(String sid, PageBuilder builder) {
        if (pages.putIfAbsent(sid, builder) != null) {
            throw new IllegalStateException("page sid " + sid + " registered twice");
        }
    }

    /** A route for every path starting with prefix (e.g. "/help/"); the longest prefix wins. */
    public void route(String prefix, Route route) {
        if (routes.putIfAbsent(prefix.toLowerCase(), route) != null) {
            throw new IllegalStateException("route " + prefix + " registered twice");
        }
    }

    PageBuilder pageBuilder(String sid) {
        return pages.get(sid);
    }

    // ------ envelope ------ //

    public static JsonObject envelope(int statusCode, String description, JsonObject output) {
        JsonObject env = new JsonObject();
        env.addProperty("Status", statusCode == OK ? "1" : "0");
        env.addProperty("StatusCode", statusCode);
        env.addProperty("StatusDescription", description);
        env.add("Output", output != null ? output : new JsonObject());
        return env;
    }

    /** The plain answer of an action: Status (1 done) and the Description the app shows. */
    static JsonObject result(int status, String description) {
        JsonObject out = new JsonObject();
        out.addProperty("Status", status);
        out.addProperty("Description", description);
        return out;
    }

    /**
     * Runs an action the way a request to it would, without HTTP (for areas that build on
     * another one).
     */
    public JsonObject call(Request request) {
        String actionId = request.param("actionid");
        Action action = actionId == null ? null : actions.get(actionId);
        if (action == null) {
            return envelope(REQUEST_ERROR, "unknown actionid " + actionId, null);
        }
        try {
            JsonObject output;
            // Actions change the store; they run one at a time.
            synchronized (actionLock) {
                output = action.handle(request);
            }
            return envelope(OK, "ok", output);
        } catch (Failure f) {
            return envelope(f.code, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            return envelope(SERVER_ERROR, String.valueOf(e), null);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        Request request = null;
        try {
            request = Request.parse(exchange, this);
            String path = request.path.toLowerCase();
            if (path.equals("/api.ashx") && request.param("actionid") != null) {
                JsonObject env = call(request);
                log(request.method + " actionid=" + request.param("actionid") + " -> " + env.get("StatusCode"));
                reply = Reply.json(env.toString());
            } else {
                Route route = findRoute(path);
                reply = route != null ? route.handle(request) : null;
                if (reply == null) {
                    reply = Reply.text(404, "not found: " + request.path);
                }
                log(request.method + " " + request.path + " -> " + reply.status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        send(exchange, request, reply);
    }

    private Route findRoute(String path) {
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best != null ? routes.get(best) : null;
    }

    private static void send(HttpExchange exchange, Request request, Reply reply) throws IOException {
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            byte[] body = reply.body != null ? reply.body : new byte[0];
            boolean head = request != null && "HEAD".equals(request.method);
            // -1: no body; 0 would mean a chunked body of unknown length
            exchange.sendResponseHeaders(reply.status, head || body.length == 0 ? -1 : body.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                if (reply.slowMillisPerChunk > 0) {
                    // For tests of a transfer in progress: the body in small chunks with pauses.
                    for (int i = 0; i < body.length; i += 1024) {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        Thread.sleep(reply.slowMillisPerChunk);
                    }
                } else {
                    out.write(body);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    static void log(String text) {
        System.out.println("[backend] " + text);
    }

    // ------ areas ------ //

    /**
     * Every public class of this package that implements Area, in class-name order.
     */
    private static List<Area> findAreas() {
        List<String> names = new ArrayList<String>();
        String pkg = Backend.class.getPackage().getName();
        String dir = pkg.replace('.', '/');
        try {
            Enumeration<URL> urls = Backend.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) {
                        for (String f : files) {
                            if (f.endsWith(".class") && !f.contains("$")) {
                                names.add(pkg + "." + f.substring(0, f.length() - 6));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection c = (JarURLConnection) url.openConnection();
                    Enumeration<JarEntry> entries = c.getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.endsWith(".class") && !n.contains("$")
                                && n.indexOf('/', dir.length() + 1) < 0) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the backend's areas", e);
        }
        Collections.sort(names);
        Map<String, Area> areas = new TreeMap<String, Area>();
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name, true, Backend.class.getClassLoader());
                if (Area.class.isAssignableFrom(c) && !c.isInterface()
                        && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                    areas.put(name, (Area) c.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create area " + name, e);
            }
        }
        if (areas.isEmpty()) {
            throw new IllegalStateException("no backend areas found");
        }
        return new ArrayList<Area>(areas.values());
    }

    /** The payload of a raw route. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        final Map<String, String> headers = new TreeMap<String, String>();
        int slowMillisPerChunk;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** Sends the body in 1 KB chunks with a pause after each (tests of progress and cancel). */
        public Reply slow(int millisPerChunk) {
            slowMillisPerChunk = millisPerChunk;
            return this;
        }
    }
}

/*
 * Stand-in for the game backend (platform API and SDK API) that the SDK talks to. It is not the
 * real service: a small HTTP server on loopback that answers each endpoint from its own state,
 * in the envelope the SDK parses ({"code", "message", "result"}). Run it with
 * `java -cp <class path> com.mivaria.operate.stubs.backend.BackendServer [port]`; tests start it
 * in-process and point ApiConfig at it.
 */
package com.mivaria.operate.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    /** One endpoint: the request's params in, an envelope out. */
    public interface Route {
        Reply handle(Request request) throws JSONException;
    }

    public static class Request {
        public final String path;
        public final String method;
        public final Map<String, String> params;
        public final Map<String, String> headers;
        /** The request body as text, e.g. the JSON of a report that is not a form. */
        public String body = "";
        /** The request body's bytes (the IM endpoints and uploads post binary bodies). */
        public byte[] raw = new byte[0];

        Request(String path, String method, Map<String, String> params, Map<String, String> headers) {
            this.path = path;
            this.method = method;
            this.params = params;
            this.headers = headers;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The "device" JSON every SDK request carries. */
        public JSONObject device() {
            try {
                return new JSONObject(param("device"));
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply ok(Object result) throws JSONException {
            return envelope(0, "success", result);
        }

        public static Reply envelope(int code, String message, Object result) throws JSONException {
            JSONObject json = new JSONObject().put("code", code).put("message", message);
            if (result != null) {
                json.put("result", result);
            }
            return json(json);
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    public final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Every request received, in order, so a run or a test can read back what the SDK sent. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    public final ConfigRoutes config = new ConfigRoutes(this);
    public final AccountRoutes accounts = new AccountRoutes(this);
    public final AnalyticsRoutes analytics = new AnalyticsRoutes(this);
    public final PopupRoutes popups = new PopupRoutes(this);
    public final PayRoutes pay = new PayRoutes(this);
    public final AntiRoutes anti = new AntiRoutes(this);
    public final OneKeyRoutes onekey = new OneKeyRoutes(this);
    public final FabRoutes fab = new FabRoutes(this);
    public final ImRoutes im = new ImRoutes(this);
    private HttpServer server;

    public BackendServer() {
        config.register();
        accounts.register();
        pay.register();
        anti.register();
        onekey.register();
        popups.register();
        im.register();
        new WebRoutes(this).register();
        fab.register();
        analytics.register();
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The requests received on a path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    /**
     * Every request is added to received before its route runs, so unrouted (404) and failing
     * (500) requests are recorded too; those two replies are plain text, not the
     * code/message/result envelope the routes build.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] raw = readAll(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // Any other body, JSON included, is also split as a form into params: a body like {"a":1},
        // with no & or =, becomes one key holding the whole text with an empty value, while body
        // and raw keep the text intact.
        if (!type.startsWith("application/octet-stream") && !type.startsWith("multipart/")) {
            parseForm(body, params);
        }
        Map<String, String> headers = new HashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        Request request = new Request(path, exchange.getRequestMethod(), params, headers);
        request.body = body;
        request.raw = raw;
        received.add(request);
        Reply reply;
        Route route = routes.get(path);
        try {
            reply = route == null ? new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8))
                    : route.handle(request);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.body);
            }
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        System.out.println("backend stand-in at " + new BackendServer().start(port));
    }
}

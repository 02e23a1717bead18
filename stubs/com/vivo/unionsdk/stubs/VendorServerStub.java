/*
 * Stand-in for the vendor's server, which cannot be had here. It listens on loopback only and
 * serves the paths of UnionConfig and ChannelInfoRequester from what a test or the example gave
 * it; pay and report keep what they receive. Authentication answers unpaid unless the caller's
 * own markPaid marked that appId and openId.
 */
package com.vivo.unionsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VendorServerStub {
    /** The answer code of an authentication for a user who has not paid. */
    public static final int UNPAID = 402;

    private final HttpServer server;
    private final Set<String> allowedChannels = ConcurrentHashMap.newKeySet();
    private final Map<String, String> config = new ConcurrentHashMap<>();
    private final List<JSONObject> shortcuts = new ArrayList<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();

    public VendorServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ops/", this::handle);
        server.start();
    }

    /** What NetRequest's unionsdk.server setting takes to reach this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void allowChannels(String... channels) {
        allowedChannels.addAll(List.of(channels));
    }

    public void putConfig(String key, String value) {
        config.put(key, value);
    }

    public synchronized void addShortcut(JSONObject item) {
        shortcuts.add(item);
    }

    /** From now on the path answers HTTP 500, as a server in trouble does. */
    public void fail(String path) {
        failing.add(path);
    }

    public synchronized void markPaid(String appId, String openId) {
        paid.add(appId + "/" + openId);
    }

    /** The form fields of each request to a path such as "/ops/report", oldest first. */
    public List<Map<String, String>> received(String path) {
        return received.computeIfAbsent(path, p -> new ArrayList<>());
    }

    /** The reports of one event key. */
    public List<Map<String, String>> events(String key) {
        List<Map<String, String>> events = new ArrayList<>();
        for (Map<String, String> event : new ArrayList<>(received("/ops/report"))) {
            if (key.equals(event.get("key"))) {
                events.add(event);
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        if (failing.contains(path)) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        try {
            switch (path) {
                case "/ops/allowChannelInfo":
                    boolean allowed = allowedChannels.contains(form.get("channelInfo"));
                    answer.put("code", 200).put("data", allowed)
                            .put("message", allowed ? "allowed" : "channel not allowed");
                    break;
                case "/ops/config":
                    answer.put("code", 200).put("data", new JSONObject(config));
                    break;
                case "/ops/payReport":
                    boolean complete = !isEmpty(form.get("appid"))
                            && !(isEmpty(form.get("orderNumber")) && isEmpty(form.get("cpOrderNumber")));
                    answer.put("respCode", complete ? 200 : 400)
                            .put("respMsg", complete ? "ok" : "appid and an order number are required");
                    break;
                case "/ops/report":
                    answer.put("code", 200);
                    break;
                case "/ops/shortcuts":
                    synchronized (this) {
                        answer.put("code", 200).put("data", new JSONArray(shortcuts));
                    }
                    break;
                case "/ops/authentic":
                    synchronized (this) {
                        answer.put("code", paid.contains(form.get("appId") + "/" + form.get("openId")) ? 200 : UNPAID);
                    }
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        received(path).add(form);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}

/*
 * Replacement for the REST push server that com.seltera.push.PushServerHandler talks to, which
 * can't be had here: written from how PushServerHandler calls it, keeping its state in memory and
 * listening on loopback only. The GCM delivery of a test push is Google's and is not rebuilt.
 * Start it alone: see README.md.
 */
package com.seltera.push.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

    private final String authorization;
    private final Map<String, JSONObject> subscribers = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> subscriptions = new HashMap<String, JSONObject>();
    private final Map<String, Integer> testPushes = new HashMap<String, Integer>();
    private HttpServer server;

    public PushServer(String username, String password) throws UnsupportedEncodingException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The subscriber's subscriptions as stored, null when it has none. */
    public synchronized JSONObject getSubscriptions(String subscriberId) {
        return subscriptions.get(subscriberId);
    }

    /** The subscriber as JSON, null when it isn't registered. */
    public synchronized JSONObject getSubscriber(String subscriberId) {
        return subscribers.get(subscriberId);
    }

    /** The number of test pushes kept for the subscriber. */
    public synchronized int getTestPushes(String subscriberId) {
        return testPushes.getOrDefault(subscriberId, 0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = read(exchange.getRequestBody());
        int status;
        String response = null;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.length == 2 && "subscribers".equals(path[1]) && "POST".equals(method)) {
                Map<String, String> form = parseForm(body);
                JSONObject subscriber = findSubscriber(form.get("token"));
                if (form.get("proto") == null || form.get("token") == null) {
                    status = 400;
                } else if (subscriber != null) {
                    status = 200;
                } else {
                    long now = System.currentTimeMillis();
                    subscriber = new JSONObject().put("id", UUID.randomUUID().toString()).put("created", now)
                            .put("updated", now).put("proto", form.get("proto")).put("token", form.get("token"))
                            .put("lang", form.get("lang"));
                    subscribers.put(subscriber.getString("id"), subscriber);
                    status = 201;
                }
                response = status == 400 ? null : subscriber.toString();
            } else if (path.length < 3 || !"subscriber".equals(path[1]) || !subscribers.containsKey(path[2])) {
                status = 404;
            } else {
                status = handleSubscriber(method, path, body);
                if (status == 200) {
                    response = subscriptions.getOrDefault(path[2], new JSONObject()).toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = response == null ? new byte[0] : response.getBytes("UTF-8");
        if (response != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject findSubscriber(String token) throws JSONException {
        for (JSONObject subscriber : subscribers.values()) {
            if (subscriber.getString("token").equals(token)) {
                return subscriber;
            }
        }
        return null;
    }

    /** Handles /subscriber/{id}[/subscriptions|/test] for a known subscriber. */
    private int handleSubscriber(String method, String[] path, String body) throws JSONException {
        String id = path[2];
        String resource = path.length == 3 ? "" : path[3];
        if (path.length > 4) {
            return 404;
        } else if (resource.isEmpty() && "POST".equals(method)) {
            JSONObject subscriber = subscribers.get(id);
            subscriber.put("updated", Math.max(System.currentTimeMillis(), subscriber.getLong("updated") + 1));
            return 204;
        } else if (resource.isEmpty() && "DELETE".equals(method)) {
            subscribers.remove(id);
            subscriptions.remove(id);
            testPushes.remove(id);
            return 204;
        } else if ("subscriptions".equals(resource) && "POST".equals(method)) {
            JSONObject stored = new JSONObject();
            for (Iterator<String> events = new JSONObject(body).keys(); events.hasNext();) {
                stored.put(events.next(), new JSONObject().put("ignore_message", false));
            }
            return subscriptions.put(id, stored) == null ? 201 : 204;
        } else if ("subscriptions".equals(resource) && "GET".equals(method)) {
            return 200;
        } else if ("test".equals(resource) && "POST".equals(method)) {
            testPushes.put(id, getTestPushes(id) + 1);
            return 201;
        }
        return 405;
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && equals < pair.length() - 1) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /** Arguments: user name, password, port. */
    public static void main(String[] args) throws IOException {
        new PushServer(args[0], args[1]).start(Integer.parseInt(args[2]));
        System.out.println("Push server listening on localhost:" + args[2]);
    }
}

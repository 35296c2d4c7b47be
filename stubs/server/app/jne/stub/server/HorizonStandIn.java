/*
 * Plain stand-in of the phone service behind RemoteLink.SITE, for runs and tests on this machine.
 * It serves the paths that RemoteLink and SentryPeer call over HTTPS on port 443, with the key
 * store and host names that start.sh made, keeps what the app sends, and lets the run act as the
 * phone: approve a pairing, queue commands and read their results, offer a viewer session, wake
 * the app through the WakeRelay stand-in. Its licence answer always refuses.
 */
package app.jne.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HorizonStandIn {
    private static final int RELAY_PORT = 8443;
    private static final String API = "/api/horizon/";
    private static HorizonStandIn running;
    private final WakeRelay relay;
    private final Map<String, JSONObject> links = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<JSONObject> queued = new ArrayList<>();
    private final Map<String, String> results = new HashMap<>();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();

    /** One service per JVM: the first call starts it, later calls return it. */
    public static synchronized HorizonStandIn start() throws Exception {
        if (running == null) running = new HorizonStandIn();
        return running;
    }

    private HorizonStandIn() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null || System.getProperty("jdk.net.hosts.file") == null)
            throw new IllegalStateException("JVM options of stubs/server/start.sh missing");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "horizon-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(API, this::serve);
        server.start();
        relay = new WakeRelay(tls, RELAY_PORT);
    }

    private void serve(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(API.length());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject reply;
            synchronized (this) {
                JSONObject body = raw.length == 0 ? new JSONObject()
                        : new JSONObject(new String(raw, StandardCharsets.UTF_8));
                if ("POST".equals(exchange.getRequestMethod()))
                    received.computeIfAbsent(path, key -> new ArrayList<>()).add(body);
                reply = answer(path, body, token);
            }
            int code = reply == null ? 401 : reply.has("error") ? 404 : 200;
            byte[] out = (reply == null ? new JSONObject().put("ok", false).put("status", "revoked") : reply)
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        } catch (Exception failure) {
            System.err.println("horizon stand-in: " + failure);
        }
    }

    /** Null means the bearer token is not a device of this service. */
    private JSONObject answer(String path, JSONObject body, String token) throws Exception {
        if ("device-link".equals(path)) {
            String id = UUID.randomUUID().toString(), code = String.format("%06d", (int) (Math.random() * 1e6));
            links.put(id, new JSONObject().put("pollToken", UUID.randomUUID().toString()).put("code", code)
                    .put("deviceId", body.optString("deviceId")));
            return new JSONObject().put("status", "pending").put("linkSessionId", id)
                    .put("pollToken", links.get(id).getString("pollToken")).put("verificationCode", code)
                    .put("qrPayload", "https://horizon-link.example/link/" + id + "?code=" + code)
                    .put("pollIntervalSeconds", 2);
        }
        if (path.startsWith("device-link/")) {
            JSONObject link = links.get(path.substring("device-link/".length()));
            if (link == null || !link.getString("pollToken").equals(token)) return new JSONObject().put("status", "expired");
            if (!link.optBoolean("approved")) return new JSONObject().put("status", "pending");
            links.values().remove(link);
            String issued = UUID.randomUUID().toString();
            devices.put(issued, link.getString("deviceId"));
            return new JSONObject().put("status", "approved").put("deviceToken", issued);
        }
        String device = devices.get(token);
        if (device == null) return null;
        switch (path) {
            case "session/refresh" -> {
                String issued = UUID.randomUUID().toString();
                devices.remove(token);
                devices.put(issued, device);
                return new JSONObject().put("ok", true).put("deviceToken", issued);
            }
            case "device/sentry-entitlement" -> {
                return new JSONObject().put("capability", "sentry.use").put("audience", "VIP")
                        .put("status", "subscription_required");
            }
            case "remote/sync" -> {
                JSONArray sent = body.optJSONArray("results");
                for (int i = 0; sent != null && i < sent.length(); i++)
                    results.put(sent.getJSONObject(i).getString("commandId"), sent.getJSONObject(i).getString("status"));
                JSONArray commands = new JSONArray(queued);
                queued.clear();
                return new JSONObject().put("ok", true).put("pollAfterSeconds", 30).put("commands", commands)
                        .put("wake", new JSONObject().put("url", "wss://wakerelay.example:" + RELAY_PORT
                                + "/realtime/v1/websocket").put("topic", "jne-sentry-wake:" + sha256(device)));
            }
            case "sentry/sync", "device/diagnostics" -> { return new JSONObject().put("ok", true); }
            case "device/unlink" -> {
                devices.remove(token);
                return new JSONObject().put("ok", true);
            }
            case "sentry/peer/sync" -> { return peer(body); }
            default -> { return new JSONObject().put("ok", false).put("error", "not_found"); }
        }
    }

    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    /**
     * An empty request takes the oldest offered session not yet taken; a request naming a session
     * keeps its answer, candidates, usage or close notice, and is refused once the session closed.
     */
    private JSONObject peer(JSONObject body) throws JSONException {
        JSONObject ok = new JSONObject().put("ok", true);
        if (!body.has("sessionId")) {
            for (Map.Entry<String, JSONObject> entry : sessions.entrySet()) {
                JSONObject session = entry.getValue();
                if (session.optBoolean("taken") || Instant.parse(session.getString("expiresAt")).isBefore(Instant.now())) continue;
                session.put("taken", true);
                return ok.put("iceServers", new JSONArray()).put("session", new JSONObject()
                        .put("sessionId", entry.getKey()).put("offer", session.getString("offer"))
                        .put("expiresAt", session.getString("expiresAt")).put("trickle", session.getBoolean("trickle"))
                        .put("candidates", session.getJSONArray("viewerCandidates")));
            }
            return ok;
        }
        JSONObject session = sessions.get(body.getString("sessionId"));
        if (session == null || session.optBoolean("closed")) return new JSONObject().put("ok", false).put("status", "closed");
        if (body.optBoolean("close")) session.put("closed", true);
        for (String key : new String[] {"answer", "candidates", "usage"}) if (body.has(key)) session.put(key, body.get(key));
        return ok.put("candidates", session.getJSONArray("viewerCandidates"));
    }

    /** A viewer's offer, handed to the app at its next peer sync; returns the session id. */
    public synchronized String offer(String sdp, boolean trickle, JSONArray candidates) throws JSONException {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new JSONObject().put("offer", sdp).put("trickle", trickle)
                .put("expiresAt", Instant.now().plusSeconds(600).toString()).put("viewerCandidates", candidates));
        return id;
    }

    /** What the app sent for a session: answer, candidates, usage, closed; null if unknown. */
    public synchronized JSONObject session(String id) throws JSONException {
        return sessions.containsKey(id) ? new JSONObject(sessions.get(id).toString()) : null;
    }

    /** The phone's approval of the pairing whose code the app shows; false if no such pairing. */
    public synchronized boolean approve(String code) throws JSONException {
        for (JSONObject link : links.values())
            if (link.getString("code").equals(code)) { link.put("approved", true); return true; }
        return false;
    }

    /** Queues a command for the next sync reply and returns its id. */
    public synchronized String queue(String type, JSONObject payload) throws JSONException {
        String id = UUID.randomUUID().toString();
        queued.add(new JSONObject().put("commandId", id).put("commandType", type).putOpt("payload", payload));
        return id;
    }

    /** The status the app reported for a command, or null while none came. */
    public synchronized String result(String commandId) { return results.get(commandId); }

    /** The bodies posted to a path under /api/horizon/, oldest first. */
    public synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    /** Sends the relay's wake broadcast; returns how many joined sockets it reached. */
    public int wake() { return relay.wake(); }
}

/*
 * Keeps one WebSocket subscription to a realtime broadcast channel and runs the wake callback when
 * a peer signal arrives. configure validates the URL and topic, replaces any previous socket, and
 * sends a Phoenix-style join once the socket opens. onMessage turns the join reply into READY or
 * UNAVAILABLE and filters broadcasts down to one accepted shape. Each socket is numbered by
 * generation, so callbacks from a replaced or closed socket change nothing. pulse sends a
 * heartbeat when the owner calls it, and status is volatile so it can be read without the lock.
 */
package app.jne.sentry;

import android.os.SystemClock;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SentryWake {
    private final Runnable wake;
    private WebSocketClient socket;
    private String endpoint = "", topic = "";
    private int sequence;
    private long generation, lastWake;
    volatile String status = "OFF";

    SentryWake(Runnable wake) { this.wake = wake; }

    synchronized void configure(JSONObject config) {
        if (config == null) return;
        String url = config.optString("url"), channel = config.optString("topic");
        // The topic must be the fixed prefix followed by exactly 64 lowercase hex characters. Any
        // other topic leaves the current connection untouched.
        if(!channel.matches("jne-sentry-wake:[0-9a-f]{64}")) return;
        try {
            URI uri = new URI(url);
            // Accepts only wss URLs with an allowed host, the fixed realtime path and no user
            // info. A rejected URL also leaves the existing socket alone.
            if(!"wss".equals(uri.getScheme()) || uri.getHost() == null
                    || !uri.getHost().matches("[a-z0-9-]+[.]supabase[.]co|(?:[a-z0-9-]+[.])?wakerelay[.]example")
                    || !"/realtime/v1/websocket".equals(uri.getPath())
                    || uri.getUserInfo() != null) return;
            // The same URL and topic with a live socket is a no-op, so repeated configure calls
            // never reconnect needlessly.
            if(url.equals(endpoint) && channel.equals(topic) && socket != null && !socket.isClosed()) return;
            close();
            sequence = 0;
            lastWake = 0;
            endpoint = url;
            topic = channel;
            // Each socket captures its own epoch. Because close() increments generation, an old
            // socket's callbacks see a mismatch and bail out.
            long epoch = ++generation;
            status = "CONNECTING";
            socket = new WebSocketClient(uri, new Draft_6455(), null, 10000) {
                @Override public void onOpen(ServerHandshake h) {
                    synchronized (SentryWake.this) {
                        // Inside this subclass, close() resolves to the client's own method, so
                        // only this stale socket is closed and the current one is untouched.
                        if (epoch != generation) { close(); return; }
                        try {
                            // Joins "realtime:"+channel and asks for broadcasts without acks or
                            // echoes of its own sends. Presence is off and no postgres changes are
                            // requested.
                            send(message("realtime:" + channel, "phx_join", new JSONObject()
                                    .put("config", new JSONObject()
                                            .put("broadcast", new JSONObject().put("ack", false).put("self", false))
                                            .put("presence", new JSONObject().put("enabled", false))
                                            .put("postgres_changes", new JSONArray()).put("private", false))).toString());
                        } catch (JSONException error) { status = "UNAVAILABLE"; }
                    }
                }
                @Override public void onMessage(String message) {
                    // Frames longer than 2048 characters are dropped before parsing.
                    if(message.length() > 2048) return;
                    try {
                        JSONObject json = new JSONObject(message);
                        synchronized (SentryWake.this) {
                            if(epoch != generation) return;
                            if ("phx_reply".equals(json.optString("event"))
                                    && ("realtime:" + channel).equals(json.optString("topic"))) {
                                // A join reply whose payload status is "ok" means READY. Anything
                                // else closes this socket, so a later configure with the same
                                // settings reconnects because isClosed() is now true.
                                status = json.optJSONObject("payload") != null
                                        && "ok".equals(json.optJSONObject("payload").optString("status"))
                                        ? "READY" : "UNAVAILABLE";
                                if (!"READY".equals(status)) close();
                                return;
                            }
                            if (!"broadcast".equals(json.optString("event"))
                                    || !("realtime:" + channel).equals(json.optString("topic"))) return;
                            JSONObject payload = json.optJSONObject("payload"),
                                    data = payload == null ? null : payload.optJSONObject("payload");
                            // Accepts only a "peer" event whose inner payload is exactly
                            // {"version": 1} as an integer. Payloads such as {"version":1,"x":2}
                            // or {"version":"1"} are ignored.
                            if(payload == null || !"peer".equals(payload.optString("event")) || data == null
                                    || data.length() != 1 || !(data.opt("version") instanceof Integer)
                                    || data.optInt("version") != 1) return;
                            // Ignore wake signals arriving less than a second apart
                            long elapsed = SystemClock.elapsedRealtime();
                            // A lastWake of 0 means no wake has happened yet on this socket, so
                            // the first signal always passes. elapsedRealtime is monotonic, so
                            // wall-clock changes do not affect the window.
                            if(lastWake > 0 && elapsed - lastWake < 1_000) return;
                            lastWake = elapsed;
                        }
                        // Runs outside the lock, so the callback never executes while holding this
                        // object's monitor.
                        wake.run();
                    } catch (Exception ignored) {}
                }
                @Override public void onClose(int code, String reason, boolean remote) {
                    // Only the current socket updates status. A superseded socket closing is
                    // ignored.
                    synchronized (SentryWake.this) { if (epoch == generation) status = "DISCONNECTED"; }
                }
                @Override public void onError(Exception error) {
                    synchronized (SentryWake.this) { if (epoch == generation) status = "UNAVAILABLE"; }
                }
            };
            // The library pings the server and drops the connection if it gets no response within
            // 30 seconds.
            socket.setConnectionLostTimeout(30);
            // Returns without waiting; the outcome arrives through the callbacks above.
            socket.connect();
        } catch (Exception ignored) { status = "UNAVAILABLE"; }
    }

    private JSONObject message(String topic, String event, JSONObject payload) throws JSONException {
        // ref counts up from 1 on each socket. Heartbeats on the "phoenix" topic carry a null
        // join_ref, while channel messages use "1" for the single join.
        return new JSONObject().put("topic", topic).put("event", event).put("payload", payload)
                .put("ref", String.valueOf(++sequence))
                .put("join_ref", "phoenix".equals(topic) ? JSONObject.NULL : "1");
    }

    synchronized void pulse() {
        // Does nothing while there is no open socket.
        if (socket == null || !socket.isOpen()) return;
        try { socket.send(message("phoenix", "heartbeat", new JSONObject()).toString()); }
        catch (Exception ignored) { status = "UNAVAILABLE"; }
    }

    synchronized void close() {
        // Incrementing generation first means the old socket's own onClose sees a stale epoch and
        // leaves status at OFF.
        generation++;
        WebSocketClient old = socket;
        socket = null;
        endpoint = "";
        topic = "";
        status = "OFF";
        if (old != null) old.close();
    }
}

/*
 * Plain stand-in of the wake relay for runs and tests on this machine: a WebSocket server over TLS
 * that answers the channel join and heartbeats with an ok reply, and on HorizonStandIn.wake sends
 * the peer broadcast to every socket that joined a channel.
 */
package app.jne.stub.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

final class WakeRelay extends WebSocketServer {
    private final Map<WebSocket, String> joined = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    WakeRelay(SSLContext tls, int port) throws Exception {
        super(new InetSocketAddress(port));
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
        setDaemon(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null)
            throw new IOException("wake relay did not start on " + port, failure);
    }

    int wake() {
        int reached = 0;
        for (Map.Entry<WebSocket, String> entry : joined.entrySet()) try {
            entry.getKey().send(new JSONObject().put("topic", entry.getValue()).put("event", "broadcast")
                    .put("payload", new JSONObject().put("type", "broadcast").put("event", "peer")
                            .put("payload", new JSONObject().put("version", 1))).put("ref", JSONObject.NULL).toString());
            reached++;
        } catch (Exception closed) { joined.remove(entry.getKey()); }
        return reached;
    }

    @Override public void onMessage(WebSocket socket, String message) {
        try {
            JSONObject json = new JSONObject(message);
            String topic = json.optString("topic"), event = json.optString("event");
            if ("phx_join".equals(event) && topic.startsWith("realtime:")) joined.put(socket, topic);
            else if (!"heartbeat".equals(event)) return;
            socket.send(new JSONObject().put("topic", topic).put("event", "phx_reply")
                    .put("payload", new JSONObject().put("status", "ok").put("response", new JSONObject()))
                    .put("ref", json.opt("ref")).put("join_ref", json.opt("join_ref")).toString());
        } catch (Exception ignored) { }
    }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) { }
    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) { joined.remove(socket); }
    @Override public void onError(WebSocket socket, Exception error) {
        if (socket == null) { failure = error; started.countDown(); }
    }
    @Override public void onStart() { started.countDown(); }
}

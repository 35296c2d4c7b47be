/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * One end of a data channel. Once its connection links with the far peer the two ends are OPEN;
 * send copies the bytes and hands them to the far end's observer on the far connection's thread,
 * counting them in bufferedAmount until then. Closing one end closes both.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    public static class Init {}
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }
    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    final PeerConnection peer;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile DataChannel remote;
    private final AtomicLong buffered = new AtomicLong();

    DataChannel(String label, PeerConnection peer) { this.label = label; this.peer = peer; }
    public String label() { return label; }
    public State state() { return state; }
    public long bufferedAmount() { return buffered.get(); }
    public void registerObserver(Observer observer) { this.observer = observer; }
    public void unregisterObserver() { observer = null; }

    /** Links this end with the far one and opens both. */
    void pair(DataChannel far) {
        remote = far; far.remote = this;
        far.state = State.OPEN;
        state = State.OPEN;
    }
    void changed() {
        Observer current = observer;
        if (current != null) current.onStateChange();
    }
    public boolean send(Buffer buffer) {
        DataChannel far = remote;
        if (state != State.OPEN || far == null) return false;
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data.duplicate());
        copy.flip();
        int size = copy.remaining();
        buffered.addAndGet(size);
        boolean posted = far.peer.post(() -> {
            buffered.addAndGet(-size);
            Observer target = far.observer;
            if (far.state == State.OPEN && target != null) target.onMessage(new Buffer(copy, buffer.binary));
        });
        if (!posted) buffered.addAndGet(-size);
        return posted;
    }
    public void close() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        changed();
        DataChannel far = remote;
        if (far != null) far.close();
    }
    public void dispose() { close(); }
}

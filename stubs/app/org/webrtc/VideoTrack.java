/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * A local track fed by a source, or the far end's copy of one that arrived on a connection. Frames
 * go to the sinks, and from a sent track to its far end on that connection's thread; bytes counts
 * the I420 bytes sent or received.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class VideoTrack {
    private final String id;
    private final VideoSource source;
    private final PeerConnection receiver;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    volatile VideoTrack remote;
    final AtomicLong bytes = new AtomicLong();

    VideoTrack(String id, VideoSource source, PeerConnection receiver) {
        this.id = id; this.source = source; this.receiver = receiver;
        if (source != null) source.tracks.add(this);
    }
    public String id() { return id; }
    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void dispose() {
        if (source != null) source.tracks.remove(this);
        remote = null;
        sinks.clear();
    }
    void onFrame(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        long size = (long) buffer.getWidth() * buffer.getHeight() * 3 / 2;
        if (receiver != null) bytes.addAndGet(size);
        for (VideoSink sink : sinks) sink.onFrame(frame);
        VideoTrack far = remote;
        if (far != null && far.receiver.post(() -> far.onFrame(frame))) bytes.addAndGet(size);
    }
}

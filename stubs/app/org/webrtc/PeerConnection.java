/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Peers pair up inside this process, with no network. Every connection is registered under a
 * number that its SDP carries on the o= line; when an offerer sets the answer, the answering
 * connection of that number is linked with it: both become CONNECTED, each data channel either
 * side made opens on the other (onDataChannel), and each video track either side sends arrives on
 * the other (onAddStream). Messages and frames for a connection are delivered in order on its own
 * thread. Closing a linked connection leaves the far one FAILED. ICE servers and candidates are
 * accepted but unused: nothing goes over a network.
 */
package org.webrtc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTED, FAILED, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        default void onConnectionChange(PeerConnectionState state) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
    }
    public static class IceServer {
        private IceServer() {}
        public static Builder builder(List<String> urls) { return new Builder(); }
        public static class Builder {
            private Builder() {}
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(); }
        }
    }
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private static final Map<String, PeerConnection> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();
    private static final Pattern ORIGIN = Pattern.compile("(?m)^o=\\S+ (\\S+)");
    private final String id = Long.toString(NEXT.incrementAndGet());
    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "webrtc-peer");
        worker.setDaemon(true);
        return worker;
    });
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<VideoTrack> received = new CopyOnWriteArrayList<>();
    private volatile PeerConnectionState state = PeerConnectionState.NEW;
    private volatile PeerConnection remote;
    private volatile SessionDescription local, far;

    PeerConnection(Observer observer) {
        this.observer = observer;
        OPEN.put(id, this);
    }
    boolean post(Runnable task) {
        try { thread.execute(task); return true; } catch (RejectedExecutionException closed) { return false; }
    }
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, this);
        channels.add(channel);
        observer.onRenegotiationNeeded();
        return channel;
    }
    public RtpSender addTrack(VideoTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        observer.onRenegotiationNeeded();
        return sender;
    }
    private String sdp(String media) {
        return "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media;
    }
    /** Has an application section with data channels and a video one when sending video or asked to receive it. */
    public void createOffer(SdpObserver done, MediaConstraints constraints) {
        boolean video = !senders.isEmpty() || constraints.mandatory.stream().anyMatch(pair ->
                "OfferToReceiveVideo".equals(pair.getKey()) && "true".equals(pair.getValue()));
        done.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                sdp((channels.isEmpty() ? "" : "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
                        + (video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : ""))));
    }
    /** Answers each media section of the remote offer. */
    public void createAnswer(SdpObserver done, MediaConstraints constraints) {
        SessionDescription offer = far;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) { done.onCreateFailure("no remote offer"); return; }
        StringBuilder media = new StringBuilder();
        for (String line : offer.description.split("\r?\n")) if (line.startsWith("m=")) media.append(line).append("\r\n");
        done.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(media.toString())));
    }
    /** No candidates are gathered, so gathering completes at once. */
    public void setLocalDescription(SdpObserver done, SessionDescription description) {
        local = description;
        signaling(description.type, true);
        done.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
    /** An answer links this connection with the one its SDP names, or leaves it FAILED if none is waiting. */
    public void setRemoteDescription(SdpObserver done, SessionDescription description) {
        far = description;
        signaling(description.type, false);
        done.onSetSuccess();
        if (description.type != SessionDescription.Type.ANSWER) return;
        Matcher origin = ORIGIN.matcher(description.description);
        PeerConnection other = origin.find() ? OPEN.get(origin.group(1)) : null;
        if (other == null || other == this || other.state != PeerConnectionState.NEW) { state(PeerConnectionState.FAILED); return; }
        List<DataChannel> ours = List.copyOf(channels), theirs = List.copyOf(other.channels);
        remote = other;
        other.remote = this;
        state(PeerConnectionState.CONNECTED);
        other.state(PeerConnectionState.CONNECTED);
        open(ours, other);
        other.open(theirs, this);
    }
    /** Opens on the other side the far end of each given channel of this side and of each track this side sends. */
    private void open(List<DataChannel> ours, PeerConnection other) {
        for (DataChannel channel : ours) {
            DataChannel end = new DataChannel(channel.label(), other);
            other.channels.add(end);
            channel.pair(end);
            other.observer.onDataChannel(end);
            channel.changed();
        }
        for (RtpSender sender : senders) {
            VideoTrack track = new VideoTrack(sender.track.id(), null, other);
            other.received.add(track);
            sender.track.remote = track;
            MediaStream stream = new MediaStream();
            stream.videoTracks.add(track);
            other.observer.onAddStream(stream);
        }
    }
    private void signaling(SessionDescription.Type type, boolean local) {
        observer.onSignalingChange(type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                : local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER);
    }
    private void state(PeerConnectionState next) {
        state = next;
        observer.onIceConnectionChange(IceConnectionState.valueOf(next.name()));
        observer.onConnectionChange(next);
    }
    public boolean addIceCandidate(IceCandidate candidate) { return far != null; }
    public PeerConnectionState connectionState() { return state; }
    public SessionDescription getLocalDescription() { return local; }
    /** outbound-rtp per sent track with bytesSent, inbound-rtp per received track with bytesReceived. */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new HashMap<>();
        for (RtpSender sender : senders) stats.put("OT" + sender.track.id(),
                new RTCStats("outbound-rtp", Map.of("bytesSent", sender.track.bytes.get())));
        for (VideoTrack track : received) stats.put("IT" + track.id(),
                new RTCStats("inbound-rtp", Map.of("bytesReceived", track.bytes.get())));
        post(() -> callback.onStatsDelivered(new RTCStatsReport(stats)));
    }
    public void close() {
        if (state == PeerConnectionState.CLOSED) return;
        OPEN.remove(id);
        for (DataChannel channel : channels) channel.close();
        for (RtpSender sender : senders) sender.track.remote = null;
        observer.onSignalingChange(SignalingState.CLOSED);
        state(PeerConnectionState.CLOSED);
        thread.shutdown();
        PeerConnection other = remote;
        remote = null;
        if (other != null && other.state == PeerConnectionState.CONNECTED) other.state(PeerConnectionState.FAILED);
    }
    public void dispose() { close(); }
}

/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Makes peer connections, video sources and tracks.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
    public static class Builder {
        public Builder setVideoEncoderFactory(SoftwareVideoEncoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
    /**
     * A no-op here; the library's initialize loads its native code.
     */
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }
    /**
     * Ignores the configuration, which the library applies to the new connection.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source, null); }
}

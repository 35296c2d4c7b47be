/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Receives the frames of a track.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}

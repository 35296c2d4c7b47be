/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * What a video source receives from its capturer.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}

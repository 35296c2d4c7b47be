/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Receives PeerConnection.getStats's report.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}

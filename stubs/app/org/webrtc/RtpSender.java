/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Sends one video track of a peer connection.
 */
package org.webrtc;

public class RtpSender {
    final VideoTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(VideoTrack track) { this.track = track; }
    public RtpParameters getParameters() { return parameters; }
    public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}

/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * An offer or answer and its SDP text.
 */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}

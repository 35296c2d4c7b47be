/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Callbacks of the SDP steps.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}

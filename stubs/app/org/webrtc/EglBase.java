/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * No GL here; the context is only a type to pass.
 */
package org.webrtc;

public interface EglBase {
    interface Context {}
}

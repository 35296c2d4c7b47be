/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * No encoding is done; frames go to the far end as they are.
 */
package org.webrtc;

public class SoftwareVideoEncoderFactory {}

/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Sender limits, kept but not applied (no encoder here).
 */
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }
    public final List<Encoding> encodings = List.of(new Encoding());
}

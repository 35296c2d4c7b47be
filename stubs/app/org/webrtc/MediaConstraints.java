/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * createOffer reads "OfferToReceiveVideo" = "true" from mandatory.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
        public String getKey() { return key; }
        public String getValue() { return value; }
    }
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}

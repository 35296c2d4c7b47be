/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * The stream of the video tracks a remote peer sends.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream() {}
}

/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Passes captured frames to the tracks made from it. No scaling is done, so frames pass as given.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) { for (VideoTrack track : tracks) track.onFrame(frame); }
    };

    public void adaptOutputFormat(int width, int height, int fps) {}
    public CapturerObserver getCapturerObserver() { return capturer; }
    public void dispose() { tracks.clear(); }
}

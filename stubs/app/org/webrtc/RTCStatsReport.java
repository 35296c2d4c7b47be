/*
 * Stand-in for Google's WebRTC for Android (org.webrtc), not the library.
 * Stats entries by id.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
}

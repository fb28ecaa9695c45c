// Stand-in for the native WebRTC engine (stubs/webrtc): the statistics of one peer.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    final Map<String, RTCStats> stats;
    public RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
}

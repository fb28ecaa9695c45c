// Stand-in for the native WebRTC engine (stubs/webrtc): receives a peer's statistics.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}

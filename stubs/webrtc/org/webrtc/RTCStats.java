// Stand-in for the native WebRTC engine (stubs/webrtc): one statistics entry.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    final String type, id;
    final Map<String, Object> members;
    public RTCStats(String type, String id, Map<String, Object> members) { this.type = type; this.id = id; this.members = members; }
    public String getType() { return type; }
    public String getId() { return id; }
    public Map<String, Object> getMembers() { return members; }
}

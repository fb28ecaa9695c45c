// Stand-in for the native WebRTC engine (stubs/webrtc). It answers an offer with an SDP that holds one
// host candidate and its own ufrag, reports gathering complete, and delivers every callback on its own
// thread. No packet is sent: the desktop stand-in finds this peer by the answer (remote) and opens
// linked in-memory channels to it (openRemote).
package org.webrtc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-signaling"); thread.setDaemon(true); return thread; });
    static final Map<String, PeerConnection> PEERS = new ConcurrentHashMap<>();

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum AdapterType { UNKNOWN, ETHERNET, WIFI, CELLULAR, VPN, LOOPBACK }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public static class IceServer {
        public final String uri;
        IceServer(String uri) { this.uri = uri; }
        public static Builder builder(String uri) { return new Builder(uri); }
        public static class Builder {
            final String uri;
            Builder(String uri) { this.uri = uri; }
            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public AdapterType networkPreference = AdapterType.UNKNOWN;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }
    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
    }

    final RTCConfiguration configuration;
    final Observer observer;
    final String ufrag = UUID.randomUUID().toString().replace("-", "");
    final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    volatile SessionDescription remote, local;
    volatile IceGatheringState gathering = IceGatheringState.NEW;
    volatile boolean connected, closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration; this.observer = observer; PEERS.put(ufrag, this);
    }
    public void setRemoteDescription(SdpObserver result, SessionDescription description) {
        // Any description is accepted and stored without parsing, unlike the real engine, which
        // reports a failure for SDP it cannot parse.
        SIGNALING.execute(() -> { if (closed) { result.onSetFailure("closed"); return; } remote = description; result.onSetSuccess(); });
    }
    public void createAnswer(SdpObserver result, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            // The constraints are ignored, and the answer is fixed text apart from the ufrag,
            // whereas the real engine builds its answer from the remote offer.
            if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) { result.onCreateFailure("no offer"); return; }
            result.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\ns=-\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                    + "a=ice-ufrag:" + ufrag + "\r\na=candidate:1 1 udp 2122260223 10.64.0.2 40000 typ host\r\n"));
        });
    }
    public void setLocalDescription(SdpObserver result, SessionDescription description) {
        SIGNALING.execute(() -> {
            if (closed) { result.onSetFailure("closed"); return; }
            // Gathering jumps straight to COMPLETE and onIceCandidate is never called, whereas the
            // real engine passes through GATHERING and reports each candidate it finds.
            local = description; gathering = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(IceGatheringState.COMPLETE); result.onSetSuccess();
        });
    }
    public SessionDescription getLocalDescription() { return local; }
    public IceGatheringState iceGatheringState() { return gathering; }
    /** One candidate pair, succeeded once the desktop has connected. */
    public void getStats(RTCStatsCollectorCallback callback) {
        SIGNALING.execute(() -> {
            Map<String, Object> members = new HashMap<>();
            members.put("state", connected ? "succeeded" : "in-progress");
            members.put("requestsSent", connected ? 1L : 0L); members.put("requestsReceived", connected ? 1L : 0L); members.put("responsesReceived", connected ? 1L : 0L);
            Map<String, RTCStats> stats = new HashMap<>(); stats.put("pair", new RTCStats("candidate-pair", "pair", members));
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }
    public void close() { closed = true; PEERS.remove(ufrag); for (DataChannel channel : channels) channel.close(); }
    /**
     * This does nothing in the stub, whereas the real dispose closes the peer and frees its native
     * object.
     */
    public void dispose() {}

    /** Desktop side of the stand-in: the phone's peer that sent this answer, or null. */
    public static PeerConnection remote(String answer) {
        for (PeerConnection peer : PEERS.values()) if (answer.contains("a=ice-ufrag:" + peer.ufrag + "\r\n")) return peer;
        return null;
    }
    /** Desktop side of the stand-in: opens a channel that the phone sees in onDataChannel; returns the desktop's end. */
    public DataChannel openRemote(String label) {
        DataChannel[] ends = DataChannel.pair(label);
        if (closed) { ends[1].state = DataChannel.State.CLOSED; return ends[1]; }
        channels.add(ends[0]);
        SIGNALING.execute(() -> {
            if (!connected) { connected = true; observer.onIceConnectionChange(IceConnectionState.CONNECTED); }
            observer.onDataChannel(ends[0]);
        });
        return ends[1];
    }
}

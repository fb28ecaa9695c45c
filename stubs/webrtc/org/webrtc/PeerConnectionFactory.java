// Stand-in for the native WebRTC engine (stubs/webrtc): makes in-memory peers; options are kept, not applied.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
    public static class Options {
        public static final int ADAPTER_TYPE_ETHERNET = 1, ADAPTER_TYPE_WIFI = 1 << 1, ADAPTER_TYPE_VPN = 1 << 3, ADAPTER_TYPE_LOOPBACK = 1 << 4;
        public int networkIgnoreMask;
    }
    public static class Builder {
        Options options = new Options();
        public Builder setOptions(Options options) { this.options = options; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(options); }
    }

    final Options options;
    volatile boolean disposed;
    PeerConnectionFactory(Options options) { this.options = options; }
    /**
     * This does nothing in the stub, whereas the real initialize loads and sets up the native
     * library before any factory is built.
     */
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }
    /** Null once disposed, as the engine gives no peer then. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(configuration, observer);
    }
    public void dispose() { disposed = true; }
}

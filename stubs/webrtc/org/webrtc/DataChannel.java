// Stand-in for the native WebRTC engine (stubs/webrtc): two linked in-memory ends. A message or a close
// reaches the other end on the engine's callback thread, in the order that they were made.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;
        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }
    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final String label;
    volatile State state = State.OPEN;
    DataChannel other;
    Observer observer;
    final List<Buffer> pending = new ArrayList<>();

    DataChannel(String label) { this.label = label; }
    static DataChannel[] pair(String label) {
        DataChannel a = new DataChannel(label), b = new DataChannel(label); a.other = b; b.other = a; return new DataChannel[]{a, b};
    }
    public String label() { return label; }
    public State state() { return state; }
    public long bufferedAmount() { return 0; }
    /** Messages that came before the observer are handed to it now. */
    public void registerObserver(Observer observer) {
        List<Buffer> held;
        synchronized (this) { this.observer = observer; held = new ArrayList<>(pending); pending.clear(); }
        PeerConnection.SIGNALING.execute(() -> { for (Buffer buffer : held) observer.onMessage(buffer); });
    }
    public synchronized void unregisterObserver() { observer = null; }
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer source = buffer.data.duplicate(); byte[] copy = new byte[source.remaining()]; source.get(copy);
        Buffer delivered = new Buffer(ByteBuffer.wrap(copy), buffer.binary);
        PeerConnection.SIGNALING.execute(() -> other.receive(delivered));
        return true;
    }
    void receive(Buffer buffer) {
        Observer target;
        synchronized (this) { if (state == State.CLOSED) return; target = observer; if (target == null) { pending.add(buffer); return; } }
        target.onMessage(buffer);
    }
    /** This end is closed at once; the other end after what was already sent to it. */
    public void close() {
        if (state == State.CLOSED) return;
        state = State.CLOSED; changed();
        PeerConnection.SIGNALING.execute(() -> { if (other.state != State.CLOSED) { other.state = State.CLOSED; other.changed(); } });
    }
    void changed() { PeerConnection.SIGNALING.execute(() -> { Observer target = observer; if (target != null) target.onStateChange(); }); }
    public void dispose() {}
}

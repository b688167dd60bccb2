// Stand-in for Android WebRTC's DataChannel: its messages travel over the peer connection's loopback link.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection connection;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, String label) {
        this.connection = connection;
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        return connection.sendData(label, bytes);
    }

    /**
     * Jumps to CLOSED locally only; WebRTC passes through CLOSING and closes the far end too.
     */
    public void close() {
        setState(State.CLOSED);
    }

    void setState(State newState) {
        state = newState;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    void deliver(byte[] bytes) {
        Observer current = observer;
        if (current != null) {
            // Received messages always have binary false here; WebRTC keeps the sender's flag.
            current.onMessage(new Buffer(ByteBuffer.wrap(bytes), false));
        }
    }
}

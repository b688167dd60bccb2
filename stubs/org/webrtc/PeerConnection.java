// Stand-in for Android WebRTC's PeerConnection: SDP and ICE go through the app's signalling; once both sides hold them, the offerer dials the answerer's loopback candidate and one TCP link carries video frames and data-channel messages.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final Observer observer;
    private final ServerSocket server;
    /** WebRTC's signalling thread: every call and callback runs here in order. */
    private final ExecutorService signalling = Executors.newSingleThreadExecutor();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    private final VideoSink frameSender = this::sendFrame;
    private SessionDescription local, remote;
    private IceCandidate remoteCandidate;
    private IceConnectionState state = IceConnectionState.NEW;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private VideoTrack remoteTrack;

    PeerConnection(Observer observer) throws IOException {
        this.observer = observer;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(CONNECT_TIMEOUT_MS);
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Init is ignored and a repeated label replaces the earlier channel here; WebRTC honours Init
     * and allows equal labels.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label);
        channels.put(label, channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Constraints are ignored and the SDP holds no codecs or ICE credentials, unlike a WebRTC
        // offer.
        signalling.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalling.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
            }
        });
    }

    /**
     * The description is never checked and exactly one loopback TCP candidate follows; WebRTC
     * rejects bad SDP through onSetFailure and gathers candidates from interfaces and ICE servers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalling.execute(() -> {
            local = description;
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 tcp 2122260223 127.0.0.1 " + server.getLocalPort() + " typ host"));
            maybeConnect();
        });
    }

    /**
     * The remote text is never parsed, so onSetFailure is never called here, unlike WebRTC.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalling.execute(() -> {
            remote = description;
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    /**
     * Always returns true and keeps only the latest candidate; WebRTC keeps and checks every
     * candidate it is given.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        signalling.execute(() -> {
            remoteCandidate = candidate;
            maybeConnect();
        });
        return true;
    }

    public void close() {
        signalling.execute(() -> state = IceConnectionState.CLOSED);
        signalling.shutdown();
        shutdownLink();
        for (DataChannel channel : channels.values()) {
            channel.setState(DataChannel.State.CLOSED);
        }
    }

    public void dispose() {
        close();
    }

    private String sdp() {
        boolean video = false;
        for (MediaStream stream : localStreams) {
            video |= !stream.videoTracks.isEmpty();
        }
        return "v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + (video ? "m=video 9 TCP 96\r\n" : "") + (channels.isEmpty() ? "" : "m=application 9 TCP webrtc-datachannel\r\n");
    }

    private void setState(IceConnectionState newState) {
        if (state != IceConnectionState.CLOSED && state != newState) {
            state = newState;
            observer.onIceConnectionChange(newState);
        }
    }

    private void maybeConnect() {
        if (state != IceConnectionState.NEW || local == null || remote == null || remoteCandidate == null) {
            return;
        }
        setState(IceConnectionState.CHECKING);
        // Only the offerer dials and the answerer waits in accept, up to ten seconds; WebRTC's ICE
        // checks run from both sides.
        boolean dial = local.type == SessionDescription.Type.OFFER;
        int port = Integer.parseInt(remoteCandidate.sdp.split(" ")[5]);
        new Thread(() -> {
            try {
                Socket link = dial ? new Socket(InetAddress.getLoopbackAddress(), port) : server.accept();
                link.setTcpNoDelay(true);
                socket = link;
                out = new DataOutputStream(link.getOutputStream());
                signalling.execute(this::linkUp);
                read(new DataInputStream(link.getInputStream()));
            } catch (IOException e) {
                if (!signalling.isShutdown()) {
                    signalling.execute(() -> setState(socket == null ? IceConnectionState.FAILED : IceConnectionState.DISCONNECTED));
                }
            }
        }, "PeerConnectionLink").start();
    }

    /**
     * Audio tracks are never sent here; WebRTC carries them alongside video.
     */
    private void linkUp() {
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                write('S', null, null);
                track.addSink(frameSender);
            }
        }
        for (DataChannel channel : channels.values()) {
            write('C', channel.label(), null);
            channel.setState(DataChannel.State.OPEN);
        }
        setState(IceConnectionState.CONNECTED);
    }

    private void read(DataInputStream in) throws IOException {
        while (true) {
            int type = in.readByte();
            String label = in.readUTF();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            if (type == 'S') {
                MediaStream stream = new MediaStream();
                remoteTrack = new VideoTrack("remote");
                stream.addTrack(remoteTrack);
                signalling.execute(() -> observer.onAddStream(stream));
            } else if (type == 'C' && !channels.containsKey(label)) {
                DataChannel channel = createDataChannel(label, null);
                channel.setState(DataChannel.State.OPEN);
                signalling.execute(() -> observer.onDataChannel(channel));
            } else if (type == 'D' && channels.containsKey(label)) {
                channels.get(label).deliver(bytes);
            } else if (type == 'V' && remoteTrack != null) {
                ByteBuffer data = ByteBuffer.wrap(bytes);
                JavaI420Buffer frame = JavaI420Buffer.allocate(data.getInt(), data.getInt());
                for (ByteBuffer plane : new ByteBuffer[]{frame.getDataY(), frame.getDataU(), frame.getDataV()}) {
                    data.limit(data.position() + plane.remaining());
                    plane.put(data);
                    data.limit(data.capacity());
                }
                remoteTrack.deliver(new VideoFrame(frame, 0, System.nanoTime()));
            }
        }
    }

    boolean sendData(String label, byte[] bytes) {
        return write('D', label, bytes);
    }

    /**
     * Frames travel as raw I420 planes with no encoding, and rotation and timestamp are dropped;
     * WebRTC encodes the video.
     */
    private void sendFrame(VideoFrame frame) {
        VideoFrame.I420Buffer b = frame.getBuffer();
        ByteBuffer data = ByteBuffer.allocate(8 + b.getDataY().remaining() + b.getDataU().remaining() + b.getDataV().remaining());
        data.putInt(b.getWidth()).putInt(b.getHeight()).put(b.getDataY()).put(b.getDataU()).put(b.getDataV());
        write('V', null, data.array());
    }

    private boolean write(char type, String label, byte[] bytes) {
        DataOutputStream stream = out;
        if (stream == null) {
            return false;
        }
        try {
            synchronized (stream) {
                stream.writeByte(type);
                stream.writeUTF(label == null ? "" : label);
                stream.writeInt(bytes == null ? 0 : bytes.length);
                if (bytes != null) {
                    stream.write(bytes);
                }
                stream.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void shutdownLink() {
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                track.removeSink(frameSender);
            }
        }
        out = null;
        try {
            server.close();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}

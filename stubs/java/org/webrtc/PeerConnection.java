/*
 * STAND-IN, part of the WebRTC stand-in (org.webrtc, see the README): offer and answer SDP text are
 * built from the connection's own tracks and a session id, every set succeeds, one host candidate
 * on 127.0.0.1 follows the local description, and once both descriptions are set the remote stream
 * (its video track, named in the remote SDP) is reported. No media flows. Callbacks come at once,
 * on the calling thread, but the candidate, which the main looper brings after its current work.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    static long sessions;

    final long sessionId;
    final Observer observer;
    final List<MediaStream> localStreams = new ArrayList<>();
    final List<DataChannel> dataChannels = new ArrayList<>();
    SessionDescription localDescription;
    SessionDescription remoteDescription;
    boolean remoteStreamReported;
    boolean closed;

    PeerConnection(Observer observer) {
        synchronized (PeerConnection.class) {
            sessionId = 4000 + ++sessions;
        }
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel();
        dataChannels.add(channel);
        return channel;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            sdpObserver.onSetFailure("SessionDescription is NULL.");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // gathering ends a moment later: the candidate comes once the main looper's current work is done
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!closed) {
                observer.onIceCandidate(new IceCandidate("0", 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + sessionId % 10000) + " typ host"));
            }
        });
        reportRemoteStream();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            sdpObserver.onSetFailure("SessionDescription is NULL.");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        reportRemoteStream();
    }

    /** A candidate is taken only once the remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && !closed;
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        close();
        localStreams.clear();
        dataChannels.clear();
    }

    String sdp(String setup) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                media(sb, "video 9 UDP/TLS/RTP/SAVPF 96", mid++, setup, "a=rtpmap:96 VP8/90000", "a=msid:" + stream.id + " " + track.id);
            }
            for (AudioTrack track : stream.audioTracks) {
                media(sb, "audio 9 UDP/TLS/RTP/SAVPF 111", mid++, setup, "a=rtpmap:111 opus/48000/2", "a=msid:" + stream.id + " " + track.id);
            }
        }
        if (!dataChannels.isEmpty()) {
            media(sb, "application 9 UDP/DTLS/SCTP webrtc-datachannel", mid, setup);
        }
        return sb.toString();
    }

    static void media(StringBuilder sb, String m, int mid, String setup, String... lines) {
        sb.append("m=").append(m).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=setup:").append(setup).append("\r\n");
        for (String line : lines) {
            sb.append(line).append("\r\n");
        }
    }

    void reportRemoteStream() {
        if (localDescription == null || remoteDescription == null || remoteStreamReported || closed) {
            return;
        }
        remoteStreamReported = true;
        boolean video = false;
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                video = line.startsWith("m=video");
            }
            if (video && line.startsWith("a=msid:")) {
                String[] ids = line.substring("a=msid:".length()).split(" ");
                MediaStream stream = new MediaStream(ids[0]);
                stream.addTrack(new VideoTrack(ids[1]));
                observer.onAddStream(stream);
                return;
            }
        }
    }
}

/*
 * A base observer that only logs: each callback writes one line under tag, so instances with
 * different tags can be told apart in the log, and overrides add behavior on top.
 */
package webrtc.observer;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Logs every PeerConnection callback under its tag. Subclasses override what they handle and call
 * super.
 */
public class PeerObserver implements PeerConnection.Observer {
    /**
     * The prefix for every log line of this observer.
     */
    public String tag;

    public PeerObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        PNUtils.msg(tag, "onIceCandidate " + iceCandidate.sdpMid + " " + iceCandidate.sdpMLineIndex + " " + iceCandidate.sdp);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        PNUtils.msg(tag, "onAddStream video tracks:" + mediaStream.videoTracks.size());
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        PNUtils.msg(tag, "onDataChannel");
    }
}

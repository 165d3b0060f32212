/*
 * The static send is the entry point and routes messages to the single live instance in reference.
 * An offer creates the peer connection, applies the offer and produces the answer; candidates are
 * added to that connection; Back tears it down and calls handle(100) on the activity.
 */
package com.rallenor.jason.presenter;

import android.app.Activity;
import android.view.ViewGroup;

import com.rallenor.jason.MySurfaceView;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;
import com.dorromex.com_sdk.bean.ComBean;

import app.call.RtcConnection;
import app.call.RtcManager;
import app.remote2.RemoteCommandRouter;
import app.ui.EventHandler;
import webrtc.observer.PeerObserver;
import webrtc.observer.SdpLogObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * The TV side of the screen mirroring: answers the phone's offer back to the phone's address
 * (RemoteCommandRouter, UDP 3704), takes its candidates and shows the phone's video track in
 * remoteView, sized to the phone's screen fitted into this one.
 */
public class RTCRemotePresenter {
    /**
     * Replaced by each new presenter and cleared on Back; after that, incoming messages are
     * dropped.
     */
    public static WeakReference<RTCRemotePresenter> reference;

    public Activity activity;
    @PNViewFind
    public SurfaceViewRenderer remoteView;
    public PeerConnection peerConnection;
    public VideoTrack remoteVideoTrack;

    public static RTCRemotePresenter getObj() {
        if (reference != null && reference.get() != null) {
            return reference.get();
        }
        return null;
    }

    /**
     * Called on the UDP thread with every message the TV receives.
     */
    public static void send(ComBean bean, String ip) {
        if (getObj() == null) return;
        if ("offer".equals(bean.getAction())) {
            // The sender's address travels with the offer, and it is the only place the reply
            // address comes from.
            getObj().receiveOffer(bean.sdp, ip);
        }
        if ("candidate".equals(bean.getAction())) {
            getObj().saveCandidate(bean.lineIndex, bean.mid, bean.candidate);
        }
    }

    public RTCRemotePresenter(Activity activity, int width, int height) {
        if (reference != null) {
            reference.clear();
        }
        // Views are bound from the decor view, so the activity's layout has to be set before this
        // constructor runs.
        reference = new WeakReference<>(this);
        this.activity = activity;
        PNViewFind.Bind.init(activity.getWindow().getDecorView(), this);
        remoteView.init(RtcManager.getInstance().getEglBaseContext(), null);
        ComBean size = MySurfaceView.getNewSize(width, height);
        ViewGroup.LayoutParams layoutParams = remoteView.getLayoutParams();
        layoutParams.width = size.width;
        layoutParams.height = size.height;
        remoteView.setLayoutParams(layoutParams);
    }

    /**
     * The answer is sent before the local description is set, so the phone has it before the
     * candidates that setting it brings.
     */
    public void receiveOffer(String sdp, String ip) {
        // An empty ICE server list means no STUN or TURN servers, so only locally gathered
        // candidates are exchanged.
        peerConnection = RtcManager.getInstance().getPeerConnectionFactory().createPeerConnection(new ArrayList<>(), new PeerObserver("remote peer:") {
            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                // A stream without video is ignored; otherwise the first video track is kept so
                // Back can remove the sink.
                if (mediaStream.videoTracks.size() == 0) return;
                remoteVideoTrack = mediaStream.videoTracks.get(0);
                // onAddStream arrives on a WebRTC thread, so attaching the renderer is posted to
                // the UI thread.
                PNUtils.runOnUI(() -> remoteVideoTrack.addSink(remoteView));
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                RemoteCommandRouter.send(RtcConnection.candidateJson(iceCandidate), ip);
            }
        });
        // The offer must be set as the remote description before createAnswer; both are queued on
        // the connection in that order.
        peerConnection.setRemoteDescription(new SdpLogObserver("remote offer:"), new SessionDescription(SessionDescription.Type.OFFER, sdp));
        peerConnection.createAnswer(new SdpLogObserver("remote answer:") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                RemoteCommandRouter.send(RtcConnection.sdpJson("answer", sessionDescription), ip);
                peerConnection.setLocalDescription(new SdpLogObserver("remote local:"), sessionDescription);
            }
        }, new MediaConstraints());
    }

    public void saveCandidate(int lineIndex, String mid, String candidate) {
        // Needs the offer first, since peerConnection is created there; the boolean result is only
        // logged.
        boolean added = peerConnection.addIceCandidate(new IceCandidate(mid, lineIndex, candidate));
        PNUtils.msg("remote peer:", "candidate " + candidate + " added:" + added);
    }

    public void onBackPressed() {
        // Clearing reference first stops the static send from reaching this presenter while the
        // connection is torn down.
        if (reference != null) {
            reference.clear();
            reference = null;
        }
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        if (remoteVideoTrack != null) {
            // The sink is removed before the renderer is released, and handle(100) comes last, so
            // the activity closes only after everything is freed.
            remoteVideoTrack.removeSink(remoteView);
        }
        remoteView.release();
        ((EventHandler) activity).handle(100);
    }
}

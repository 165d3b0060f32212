/*
 * Streams the phone's screen to a peer over WebRTC. bindCaptor turns the screen-capture consent
 * into a running capturer and a local media stream. createOffer builds a peer connection around
 * that stream and starts negotiation with the given address. The answer and the peer's candidates
 * come back through handleAnswer and saveCandidate, which act on the peer connection that
 * createOffer made, so the order is bindCaptor, createOffer, then those two. free stops capture
 * and closes the connection, and its freed flag makes a later createOffer do nothing.
 */
package app.call;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.dorromex.com_sdk.bean.ComBean;

import app.remote2.PushController;
import webrtc.observer.PeerObserver;
import webrtc.observer.SdpLogObserver;

import java.util.ArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The phone side of the screen mirroring: captures the screen into a video track and offers it to
 * the TV. The offer, the answer and the candidates go as ComBean JSON over UDP (PushController).
 */
public class RtcConnection {
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceHelper;
    public MediaStream localStream;
    public PeerConnection peerConnection;
    /**
     * Set by free; nothing in this class clears it, so one instance serves one session.
     */
    public boolean freed;

    /**
     * @param data the screen capture consent's result
     */
    public void bindCaptor(Intent data) {
        videoCapturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                PNUtils.msg("screen capture stopped");
            }
        });
        // The factory and EGL context come from RtcManager, so this source lives on the same
        // factory as the peer connection built later.
        VideoSource videoSource = RtcManager.getInstance().getPeerConnectionFactory().createVideoSource(videoCapturer.isScreencast());
        surfaceHelper = SurfaceTextureHelper.create("ScreenCaptureThread", RtcManager.getInstance().getEglBaseContext());
        // initialize must come before startCapture: it ties the capturer's frames to the texture
        // helper's thread and to the video source's observer.
        videoCapturer.initialize(surfaceHelper, PNUtils.getContext(), videoSource.getCapturerObserver());
        DisplayMetrics displayMetrics = PNUtils.getScreenSize(PNUtils.getContext());
        // Captures at the full display size in pixels at 30 frames per second, for example 1080 x
        // 2400 on such a display.
        videoCapturer.startCapture(displayMetrics.widthPixels, displayMetrics.heightPixels, 30);
        // The time suffix keeps track and stream ids distinct between sessions.
        VideoTrack videoTrack = RtcManager.getInstance().getPeerConnectionFactory().createVideoTrack("screen" + System.currentTimeMillis(), videoSource);
        localStream = RtcManager.getInstance().getPeerConnectionFactory().createLocalMediaStream("push" + System.currentTimeMillis());
        localStream.addTrack(videoTrack);
    }

    /**
     * The offer is sent before the local description is set, so the TV has it before the
     * candidates that setting it brings.
     */
    public void createOffer(String ip) {
        // the session can be freed before its delayed offer runs
        if (freed) return;
        // An empty ICE server list means no STUN or TURN server is used, so only the device's own
        // host candidates are gathered.
        peerConnection = RtcManager.getInstance().getPeerConnectionFactory().createPeerConnection(new ArrayList<>(), new PeerObserver("push peer:") {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                // Each local candidate goes to the peer as soon as it is found, in the same JSON
                // shape the peer uses for its own.
                PushController.send(candidateJson(iceCandidate), ip);
            }
        });
        // bindCaptor must have run first to build localStream.
        peerConnection.addStream(localStream);
        peerConnection.createOffer(new SdpLogObserver("push offer:") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                PushController.send(sdpJson("offer", sessionDescription), ip);
                peerConnection.setLocalDescription(new SdpLogObserver("push local:"), sessionDescription);
            }
        }, new MediaConstraints());
    }

    /**
     * The mirroring messages both sides send: a candidate as action "candidate" with lineIndex,
     * mid and candidate.
     */
    public static String candidateJson(IceCandidate iceCandidate) {
        ComBean comBean = new ComBean();
        comBean.setAction("candidate");
        comBean.lineIndex = iceCandidate.sdpMLineIndex;
        comBean.mid = iceCandidate.sdpMid;
        comBean.candidate = iceCandidate.sdp;
        return new Gson().toJson(comBean);
    }

    /**
     * An offer or answer: the action and the sdp.
     */
    public static String sdpJson(String action, SessionDescription sessionDescription) {
        ComBean comBean = new ComBean();
        comBean.setAction(action);
        comBean.sdp = sessionDescription.description;
        return new Gson().toJson(comBean);
    }

    public void handleAnswer(String sdp, String ip) {
        // Needs the peer connection createOffer built; the answer completes the exchange the offer
        // began.
        peerConnection.setRemoteDescription(new SdpLogObserver("push remote:"), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    public void saveCandidate(int lineIndex, String mid, String candidate, String ip) {
        // addIceCandidate reports whether the candidate was taken; the result is only logged.
        boolean added = peerConnection.addIceCandidate(new IceCandidate(mid, lineIndex, candidate));
        PNUtils.msg("push peer:", "candidate " + candidate + " added:" + added);
    }

    public void free() {
        freed = true;
        releaseCapture(videoCapturer, surfaceHelper);
        if (peerConnection != null) {
            // close ends the session and dispose frees the native object; clearing the field makes
            // a second free skip this block.
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    /** Stops and disposes a capturer (none when the device had no camera) and its texture helper. */
    static void releaseCapture(VideoCapturer videoCapturer, SurfaceTextureHelper surfaceHelper) {
        if (videoCapturer != null) {
            try {
                // stopCapture can be interrupted; the capturer is disposed either way.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoCapturer.dispose();
        }
        surfaceHelper.dispose();
    }
}

/*
 * Runs one WebRTC call between the users named in fromEdit and toEdit, using an HTTP message box
 * as the signalling channel. initStream must run first: it builds the ICE server list, initialises
 * both renderers and calls initScreen, which builds localStream from the front camera and the
 * microphone. The caller then uses createOffer, or the callee uses receiveOffer. Either path
 * lazily creates the single PeerConnection and posts session descriptions and candidates as JSON.
 * Meanwhile getMsg polls the message box and routes what arrives. Progress goes to the hosting
 * Context as Handler messages and to logView through showMsg.
 */
package app.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norvolin.rallenor.lib_pre_network.PNHandler;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.dorromex.com_sdk.bean.RtcMsgBean;

import app.text.TextHelper;
import app.ui.ToastHelper;
import webrtc.observer.PeerObserver;
import webrtc.observer.SdpLogObserver;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RtcSession {

    /**
     * This flag is static and toggled only by setSpeakerphoneOn, so every instance shares one
     * speakerphone state.
     */
    public static boolean isSpeakerphoneOn = false;

    public VideoTrack localVideoTrack;

    public VideoTrack remoteVideoTrack;
    public ViewGroup inputLayout;
    public SurfaceTextureHelper surfaceHelper;
    public VideoCapturer videoCapturer;
    public ArrayList<PeerConnection.IceServer> iceServers;
    public PeerConnection peerConnection;
    public Handler.Callback callback;
    public Context context;
    public static String url;
    public static String name;
    public static String passwd;
    public MediaStream localStream;
    public SurfaceViewRenderer remoteRenderer;
    public SurfaceViewRenderer localRenderer;
    public EditText toEdit;
    public EditText fromEdit;
    public Button answerButton;
    public Button offerButton;
    public static int retryCount = 0;
    public TextView logView;
    /**
     * Set by the first initScreen call, so the camera, the tracks and the stream are built only
     * once per session.
     */
    public boolean started = false;
    public PNHandler handler;
    // candidates that come before the offer made the peer connection
    public ArrayList<JSONObject> pendingCandidates = new ArrayList<>();

    /**
     * Pairs a parsed message and its action with the bean it came from. This lets getMsg sort one
     * batch into two lists before dispatching anything.
     */
    public static class SignalMessage {
        public JSONObject jsonObject;
        public String action;
        public RtcMsgBean rtcMsgBean;

        public SignalMessage(JSONObject jsonObject, String action, RtcMsgBean rtcMsgBean) {
            this.jsonObject = jsonObject;
            this.action = action;
            this.rtcMsgBean = rtcMsgBean;
        }

        public String getAction() {
            return action;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public RtcMsgBean getRtcMsgBean() {
            return rtcMsgBean;
        }
    }

    public RtcSession(Context context, SurfaceViewRenderer remoteRenderer, SurfaceViewRenderer localRenderer, EditText fromEdit, EditText toEdit, Button answerButton, Button offerButton, TextView logView,PNHandler handler) {
        // The Context passed in must implement Handler.Callback, or this cast throws
        // ClassCastException. Only its application context is kept, for toasts and capturer setup.
        this.callback = (Handler.Callback) context;
        this.context = context.getApplicationContext();
        this.remoteRenderer = remoteRenderer;
        this.localRenderer = localRenderer;
        this.fromEdit = fromEdit;
        this.toEdit = toEdit;
        this.answerButton = answerButton;
        this.offerButton = offerButton;
        this.logView = logView;
        this.handler = handler;
    }

    /**
     * The caller's path. createPeerConnection first attaches localStream and a data channel, and
     * then an offer is requested. On success the offer becomes the local description and
     * {"action":"offer","sdp":...} is posted. Only when the post's callback runs are toEdit and
     * offerButton disabled and CREATE_OFFER_OK sent to the host.
     */
    public void createOffer() {
        createPeerConnection();
        peerConnection.createOffer(new SdpLogObserver("client sdp :") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                showMsg(TextHelper.newBuilder("offer created:")
                        .append(sessionDescription.description)
                        .toString());
                // Setting the local description starts ICE gathering, and that is what fires
                // onIceCandidate and its candidate posts.
                peerConnection.setLocalDescription(new SdpLogObserver("save client loacl:"), sessionDescription);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "offer");
                    jsonObject.put("sdp", sessionDescription.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // postLiveMsg reads the EditText fields and the callback touches views, so both
                // run on the UI thread.
                PNUtils.runOnUI(() -> postLiveMsg(jsonObject.toString(), (msg) -> {
                    toEdit.setEnabled(false);
                    offerButton.setEnabled(false);
                    callback.handleMessage(PNUtils.obtain(Constants.CREATE_OFFER_OK, null));
                    return false;
                }));
            }
        }, new MediaConstraints());
    }

    public void free() {
        // localVideoTrack is set only by initScreen, so initStream must have run before free is
        // called.
        localVideoTrack.removeSink(localRenderer);
        RtcConnection.releaseCapture(videoCapturer, surfaceHelper);
        if (remoteRenderer != null) {
            remoteRenderer.pauseVideo();
        }
        if (localRenderer != null) {
            localRenderer.pauseVideo();
        }
        remoteRenderer.release();
        localRenderer.release();
        if (peerConnection != null) {
            peerConnection.close();
            // close is called before dispose, and the field is cleared so that a later
            // createPeerConnection builds a new connection instead of reusing a disposed one.
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    public void getMsg() {
        // The request asks for the messages addressed to the local name in fromEdit.
        String url = TextHelper.newBuilder(Constants.TEST_CONNECTION_URL).append(fromEdit.getText()).toString();
        HttpClient.getInstance().doGet(url, null, (msg) -> {
            try {
                String jsonString = (String) msg.obj;
                JSONObject jsonObject = new JSONObject(jsonString);
                // The response's "data" value is itself a JSON string, which Gson turns into a
                // list of RtcMsgBean below.
                String data = jsonObject.getString("data");
                try {
                    // Shows the first two characters of data as a toast. If data is shorter than
                    // two characters, substring throws and only this step is skipped.
                    String substring = data.substring(0, 2);
                    Toast.makeText(context, substring, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Gson gson = new Gson();
                List<RtcMsgBean> rtcMsgBeans = gson.fromJson(data,
                        new RtcMsgBean.RtcMsgListTypeToken().getType());
                ArrayList<SignalMessage> remoteOfferList = new ArrayList<>();
                ArrayList<SignalMessage> remoteCandidateList = new ArrayList<>();
                for (RtcMsgBean rtcMsgBean : rtcMsgBeans) {
                    try {
                        // Each bean carries its own JSON text. A bean that fails to parse or has
                        // no "action" is skipped alone, and actions other than offer, answer and
                        // candidate are ignored.
                        JSONObject itemJson = new JSONObject(rtcMsgBean.getJson());
                        String action = itemJson.getString("action");
                        if ("answer".equals(action)
                                || "offer".equals(action)) {
                            remoteOfferList.add(new SignalMessage(itemJson, action, rtcMsgBean));
                        } else if ("candidate".equals(action)) {
                            remoteCandidateList.add(new SignalMessage(itemJson, action, rtcMsgBean));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // session descriptions are handled before candidates
                for (SignalMessage signalMessage : remoteOfferList) {
                    dispatchMessage(signalMessage.getRtcMsgBean(), signalMessage.getJsonObject(), signalMessage.getAction());
                }

                for (SignalMessage signalMessage : remoteCandidateList) {
                    dispatchMessage(signalMessage.getRtcMsgBean(), signalMessage.getJsonObject(), signalMessage.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // poll again in two seconds
            handler.mPostAtTime(() -> getMsg(),2000);
            return false;
        });
    }

    /**
     * An offer is not applied here. Its bean goes to the host as IS_ACCEPT_CALL, and the offer
     * takes effect only when receiveOffer is called. A candidate is handed the field
     * peerConnection, which may still be null.
     */
    private void dispatchMessage(RtcMsgBean rtcMsgBean, JSONObject itemJson, String action) {
        try {
            if("offer".equals(action)){
                showMsg("receiver offer:" + itemJson.toString());
                callback.handleMessage(PNUtils.obtain(Constants.IS_ACCEPT_CALL, rtcMsgBean));
            }
            if ("answer".equals(action)) {
                showMsg("receiver answer:" + itemJson.toString());
                handleAnswer(itemJson);
            }
            if ("candidate".equals(action)) {
                showMsg("receiver candidate:" + itemJson.toString());
                handleCandidate(peerConnection, itemJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新远程描述符
     */
    public void handleAnswer(JSONObject sdpJson) {
        // On the caller, createPeerConnection returns the connection createOffer already made. The
        // answer becomes the remote description, and a missing "sdp" key is only printed.
        try {
            String sdp = sdpJson.getString("sdp");
            PeerConnection peerConnection = createPeerConnection();
            peerConnection.setRemoteDescription(new SdpLogObserver("setRemoteSdp:")
                    , new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理远程候补
     */
    public void handleCandidate(PeerConnection peerConnection, JSONObject candidateJson) {
        // The keys mid, lineIndex and candidate match the ones onIceCandidate writes. A missing
        // key throws before anything is queued, so a malformed candidate is dropped.
        try {
            String id = candidateJson.getString("mid");
            int lineIndex = candidateJson.getInt("lineIndex");
            String sdp = candidateJson.getString("candidate");
            IceCandidate iceCandidate = new IceCandidate(id, lineIndex, sdp);
            // The JSON is stored rather than the IceCandidate, so the same parsing in this method
            // applies when receiveOffer replays the queue.
            if (peerConnection == null) {
                pendingCandidates.add(candidateJson);
                return;
            }
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts three fields: from, the local name; to, the peer; and json, the message. It reads the
     * EditText views, so every caller shown wraps it in PNUtils.runOnUI.
     */
    private void postLiveMsg(String json, Handler.Callback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("from", fromEdit.getText().toString());
        map.put("to", toEdit.getText().toString());
        map.put("json", json);
        HttpClient.getInstance().doPost(Constants.TEST_INSERT_URL, map, callback);
    }

    public void initScreen(Intent data) {
        if (started) return;
        started = true;
        // The audio source, the tracks and the stream all come from the factory that RtcManager
        // shares.
        AudioSource audioSource = RtcManager.getInstance().getPeerConnectionFactory().createAudioSource(new MediaConstraints());
        AudioTrack audioTrack = RtcManager.getInstance().getPeerConnectionFactory().createAudioTrack(TextHelper.newBuilder("").append(System.currentTimeMillis()).toString(), audioSource);
        // without a front camera the video track stays empty
        videoCapturer = createCapturer(true);
        VideoSource videoSource = RtcManager.getInstance().getPeerConnectionFactory().createVideoSource(videoCapturer != null && videoCapturer.isScreencast());
        if (videoCapturer != null) {
            // surfaceHelper must already exist; initStream creates it before calling initScreen.
            videoCapturer.initialize(surfaceHelper, context.getApplicationContext(), videoSource.getCapturerObserver());
        }
        localVideoTrack = RtcManager.getInstance().getPeerConnectionFactory().createVideoTrack(TextHelper.newBuilder("").append(System.currentTimeMillis()).toString(), videoSource);
        localStream = RtcManager.getInstance().getPeerConnectionFactory().createLocalMediaStream(TextHelper.newBuilder("").append(System.currentTimeMillis()).toString());
        localStream.addTrack(localVideoTrack);
        localStream.addTrack(audioTrack);
        // The local preview is attached before capture starts, so the first frames reach
        // localRenderer.
        localVideoTrack.addSink(localRenderer);
        if (videoCapturer != null) {
            // Asks for 720 by 1280 pixels at 30 frames per second.
            videoCapturer.startCapture(720, 1280, 30);
        }
    }

    /**
     * The order of steps matters. iceServers must be set before any createPeerConnection, and the
     * renderers must be initialised before tracks add sinks to them. The texture helper must exist
     * before initScreen initialises the capturer.
     */
    public void initStream() {
        iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun3.l.google.com:19302").createIceServer());
        localRenderer.init(RtcManager.getInstance().getEglBaseContext(), null);
        remoteRenderer.init(RtcManager.getInstance().getEglBaseContext(), null);
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", RtcManager.getInstance().getEglBaseContext());
        initScreen(null);
    }

    /**
     * The callee's path. The offer becomes the remote description, then the queued candidates are
     * applied and an answer is created and posted.
     */
    public void receiveOffer(JSONObject offerMsg) {
        createPeerConnection();
        String sdp = null;
        try {
            sdp = offerMsg.getString("sdp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        peerConnection.setRemoteDescription(new SdpLogObserver("setRemoteDescription:")
                , new SessionDescription(SessionDescription.Type.OFFER, sdp));
        // Candidates need a remote description, so the queue is replayed only after
        // setRemoteDescription has been issued, and then emptied.
        for (JSONObject candidateJson : pendingCandidates) {
            handleCandidate(peerConnection, candidateJson);
        }
        pendingCandidates.clear();
        peerConnection.createAnswer(new SdpLogObserver("client sdp :") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                showMsg(TextHelper.newBuilder("answer created:")
                        .append(sessionDescription.description)
                        .toString());
                peerConnection.setLocalDescription(new SdpLogObserver("save client loacl:"), sessionDescription);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("action", "answer");
                    jsonObject.put("sdp", sessionDescription.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Here the views are disabled at once, before the post, whereas createOffer
                // disables them only after its post returns.
                PNUtils.runOnUI(() -> {
                    toEdit.setEnabled(false);
                    offerButton.setEnabled(false);
                    postLiveMsg(jsonObject.toString(), (msg) -> {
                        return false;
                    });
                });
            }
        }, new MediaConstraints());
    }

    public void setInputLayout(ViewGroup inputLayout) {
        this.inputLayout = inputLayout;
    }

    /**
     * Creates the single connection on first use and returns the same one afterwards. iceServers
     * and localStream must already be set by initStream. If the factory returns null, no channel
     * or stream is added and null is returned.
     */
    private PeerConnection createPeerConnection() {
        if (peerConnection == null) {
            peerConnection = RtcManager.getInstance().getPeerConnectionFactory()
                    .createPeerConnection(iceServers, new PeerObserver("client id:") {
                        @Override
                        public void onAddStream(MediaStream mediaStream) {
                            super.onAddStream(mediaStream);
                            PNUtils.runOnUI(() -> {
                                // The input layout is hidden for any remote stream, even one
                                // without video. Only a stream that has a video track goes on to
                                // be rendered.
                                inputLayout.setVisibility(View.GONE);
                            });
                            if (mediaStream.videoTracks.size() == 0) return;
                            remoteVideoTrack = mediaStream.videoTracks.get(0);
                            PNUtils.runOnUI(() -> {
                                // The sink is attached on the UI thread, and CONNECT_OK follows on
                                // that thread once the remote video is wired.
                                remoteVideoTrack.addSink(remoteRenderer);
                                callback.handleMessage(PNUtils.obtain(Constants.CONNECT_OK, null));
                            });
                        }

                        @Override
                        public void onDataChannel(DataChannel dataChannel) {
                            super.onDataChannel(dataChannel);
                            // On a channel opened by the remote side, a worker thread sends
                            // "hello" as a text buffer, because the binary flag is false.
                            PNUtils.runThread(() -> {
                                dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap("hello".getBytes()), false));
                            });
                        }

                        @Override
                        public void onIceCandidate(IceCandidate iceCandidate) {
                            super.onIceCandidate(iceCandidate);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("action", "candidate");
                                jsonObject.put("lineIndex", iceCandidate.sdpMLineIndex);
                                jsonObject.put("mid", iceCandidate.sdpMid);
                                jsonObject.put("candidate", iceCandidate.sdp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            PNUtils.runOnUI(() -> {
                                postLiveMsg(jsonObject.toString(), (msg -> {
                                    return false;
                                }));
                            });
                            showMsg(TextHelper.newBuilder("candidate created:")
                                    .append(jsonObject.toString())
                                    .toString());
                        }
                    });
            if (peerConnection != null) {
                DataChannel.Init dataChannelInit = new DataChannel.Init();
                // The channel label comes from the current milliseconds. Its observer methods are
                // empty, so data arriving on this channel is ignored.
                DataChannel channel = peerConnection.createDataChannel(TextHelper.newBuilder("channel")
                                .append(System.currentTimeMillis())
                                .toString()
                        , dataChannelInit);
                channel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long previousAmount) {

                    }

                    @Override
                    public void onStateChange() {

                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {

                    }
                });
                // Attaching localStream here means both the offer and the answer describe the
                // local audio and video.
                peerConnection.addStream(localStream);
            }
        }

        return peerConnection;
    }

    @SuppressLint("SetTextI18n")
    public void showMsg(String text) {
        // Long texts such as SDP are cut to 400 characters. For example, a 1000-character offer
        // shows only its first 400 characters after a prefix like "--->14:05:09=> ".
        if (text.length() > 400) {
            text = text.substring(0, 400);
        }
        String finalMsg = TextHelper.newBuilder(new SimpleDateFormat("--->HH:mm:ss=> ",
                Locale.getDefault())
                .format(new Date()))
                .append(text)
                .toString();
        // showMsg is also called from WebRTC observer callbacks, so the TextView is updated on the
        // UI thread. Each message is appended on its own line.
        PNUtils.runOnUI(() -> {
            logView.setText(logView.getText() + finalMsg + "\n");
        });
    }

    private VideoCapturer createCapturer(boolean useFrontCamera) {
        // Returns the first device of the requested facing that yields a capturer, or null if none
        // does. The false argument means frames are not captured to a texture.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] deviceNames = enumerator.getDeviceNames();
        for (String name : deviceNames) {
            if (useFrontCamera ? enumerator.isFrontFacing(name) : enumerator.isBackFacing(name)) {
                CameraVideoCapturer cameraCapturer = enumerator.createCapturer(name, null);
                if (cameraCapturer != null) {
                    return cameraCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Toggles the static flag. When it turns on, the speakerphone is enabled with
     * MODE_IN_COMMUNICATION; when it turns off, the mode returns to MODE_NORMAL. The new state is
     * then toasted as "true" or "false".
     */
    public static void setSpeakerphoneOn() {
        isSpeakerphoneOn = !isSpeakerphoneOn;
        AudioManager audioManager = (AudioManager) ToastHelper.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
        if (!isSpeakerphoneOn) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        ToastHelper.getInstance().toast(TextHelper.newBuilder("").append(isSpeakerphoneOn).toString());
    }
}

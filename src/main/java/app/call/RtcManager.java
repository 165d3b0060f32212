package app.call;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

// SKELETON: replaced by its owner
public class RtcManager {
    public static RtcManager instance = new RtcManager();
    public EglBase eglBase = EglBase.create();
    public PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();

    public static RtcManager getInstance() {
        return instance;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return factory;
    }

    public EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }
}

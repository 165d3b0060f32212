/*
 * Lazily creates the one EGL context and PeerConnectionFactory from which capturers, tracks and
 * peer connections are built.
 */
package app.call;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

/**
 * Holds the one EGL context and PeerConnectionFactory that the call screen and the screen
 * mirroring share.
 */
public class RtcManager {
    public static RtcManager instance;
    public EglBase eglBase;
    public PeerConnectionFactory factory;

    public static synchronized RtcManager getInstance() {
        if (instance == null) {
            instance = new RtcManager();
        }
        return instance;
    }

    public RtcManager() {
        eglBase = EglBase.create();
        // WebRTC expects PeerConnectionFactory.initialize to have run before a factory is built,
        // so the first getInstance has to follow it.
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return factory;
    }

    public EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }
}

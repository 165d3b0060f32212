/*
 * A base SdpObserver that only logs the create and set results under tag, including the full
 * session description text on success; failures are logged and otherwise ignored, so subclasses
 * that need to react must override them.
 */
package webrtc.observer;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs every SdpObserver callback under its tag. Subclasses override what they handle and call
 * super.
 */
public class SdpLogObserver implements SdpObserver {
    public String tag;

    public SdpLogObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        PNUtils.msg(tag, "onCreateSuccess " + sessionDescription.type + " " + sessionDescription.description);
    }

    @Override
    public void onSetSuccess() {
        PNUtils.msg(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        PNUtils.msg(tag, "onCreateFailure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        PNUtils.msg(tag, "onSetFailure " + error);
    }
}

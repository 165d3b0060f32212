/*
 * Runs the sending side of screen sharing over an RtcConnection. Construction asks the user for
 * screen-capture consent, and the host activity must pass its onActivityResult here. On approval
 * it binds capture, tells the target to open a remote view of this screen's size, then sends an
 * offer 880 ms later. Answers and candidates from the target come in through the static send,
 * which PushController.handleMessage calls for every message. free releases the connection and
 * tells the host activity with code 200.
 */
package app.remote2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;
import com.dorromex.com_sdk.bean.ComBean;

import app.ui.EventHandler;
import app.ui.ToastHelper;
import app.call.RtcConnection;

import java.lang.ref.WeakReference;

public class ScreenCaptureSession {

    public RtcConnection rtcConnection;

    public Activity activity;

    /**
     * Matched in onActivityResult; results carrying any other request code are ignored.
     */
    public int requestCode = 119;

    public static WeakReference<ScreenCaptureSession> reference;

    public static ScreenCaptureSession getObj() {
        if (reference != null && reference.get() != null) {
            return reference.get();
        }
        return null;
    }

    /**
     * Does nothing when no session is live; signalling always targets PushController.targetIp, not
     * the IP the message came from.
     */
    public static void send(ComBean bean) {
        if (getObj() == null) return;
        if ("answer".equals(bean.getAction())) {
            PNUtils.msg("send info answer " + bean.sdp);
            getObj().rtcConnection.handleAnswer(bean.sdp, PushController.targetIp);
        }
        if ("candidate".equals(bean.getAction())) {
            PNUtils.msg("send info candidate2 " + bean.candidate);
            getObj().rtcConnection.saveCandidate(bean.lineIndex, bean.mid, bean.candidate, PushController.targetIp);
        }
    }

    public ScreenCaptureSession(Activity activity) {
        this.activity = activity;
        init();
    }

    private void init() {
        if (reference != null) {
            reference.clear();
        }
        reference = new WeakReference<>(this);
        // Registers this session as the static one before binding views on the decor view and
        // opening the consent prompt.
        PNViewFind.Bind.init(activity.getWindow().getDecorView(), this);
        requestScreenCapture();
    }

    private void requestScreenCapture() {
        // When the projection service is missing, only a toast is shown and no activity result
        // will follow.
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) ToastHelper.getInstance().getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager == null) {
            PNUtils.toast("截屏服务不可用");
            return;
        }
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(captureIntent, requestCode);
    }


    /**
     * The null check stops a second call from releasing twice. The host activity must implement
     * EventHandler, since it is cast and given 200 after release.
     */
    public void free() {
        if (reference == null) return;
        if (rtcConnection != null) {
            rtcConnection.free();
        }
        reference.clear();
        reference = null;
        ((EventHandler) activity).handle(200);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PNUtils.msg("result info " + requestCode + "--" + data);
        // a refused consent (RESULT_CANCELED, no data) binds and offers nothing
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // Order matters: capture is bound first, then open_remote_view makes the receiver
            // start RTCRemoteActivity, and the offer waits 880 ms after that message.
            rtcConnection = new RtcConnection();
            rtcConnection.bindCaptor(data);
            sendRemoteViewInfo();
            PNUtils.runOnUI(880, () -> {
                rtcConnection.createOffer(PushController.targetIp);
            });
        }
    }

    private void sendRemoteViewInfo() {
        ComBean comBean = new ComBean();
        comBean.setAction("open_remote_view");
        // Sizes are in pixels; the receiver passes them on as the w and h extras.
        DisplayMetrics displayMetrics = PNUtils.getScreenSize(PNUtils.getContext());
        comBean.width = displayMetrics.widthPixels;
        comBean.height = displayMetrics.heightPixels;
        PushController.send(new Gson().toJson(comBean), PushController.targetIp);
    }

}

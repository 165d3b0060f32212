/*
 * Runs the receiving side of the UDP command link and turns incoming ComBean actions into screens.
 * It starts a socket whose packets are first offered raw to VideoActivity. The rest are parsed,
 * handed to RTCRemotePresenter and VideoActivity, then matched against action strings to open the
 * live player, remote view, web page or player. It answers find_device with deviceId, which pairs
 * with PushController.findDevice. When the target screen already exists, open screens are backed
 * out on the UI thread and the new one starts 300 ms later.
 */
package app.remote2;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.rallenor.jason.WebActivity;
import com.rallenor.jason.activity.IJKPlayerActivity;
import com.rallenor.jason.activity.LivePlayerActivity;
import com.rallenor.jason.activity.RTCRemoteActivity;
import com.rallenor.jason.activity.VideoActivity;
import com.rallenor.jason.presenter.RTCRemotePresenter;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.UdpSocketUtils;
import com.dorromex.com_sdk.bean.ComBean;

import java.lang.ref.WeakReference;

public class RemoteCommandRouter {
    public UdpSocketUtils socketUtils;

    public Activity activity;

    /**
     * Overwritten with the sender's IP whenever a play_live_video message arrives.
     */
    public static String targetIp = "192.168.1.100";
    /**
     * Sent as msg in find_device replies; PushController lists a reply only if msg is longer than
     * 16 characters, so a shorter or null id never appears on the sender.
     */
    public static String deviceId;

    public static WeakReference<RemoteCommandRouter> reference;

    /**
     * Returns null both before any router is built and after onDestroy.
     */
    public static RemoteCommandRouter getObj() {
        if (reference != null && reference.get() != null) {
            return reference.get();
        }
        return null;
    }

    public static void send(String msg, String ip) {
        if (getObj() != null) {
            PNUtils.msg("socket send json " + msg);
            getObj().socketUtils.send(msg, ip);
        }
    }

    public static void send(byte[] bys, String ip) {
        if (getObj() != null) {
            getObj().socketUtils.sendAsync(bys, ip);
        }
    }


    /**
     * Replaces any earlier router as the static target; the earlier one's socket is not freed
     * here.
     */
    public RemoteCommandRouter(Activity activity) {
        if (reference != null) {
            reference.clear();
        }
        reference = new WeakReference<>(this);
        this.activity = activity;
        initSocket();
    }

    public void initSocket() {
        socketUtils = new UdpSocketUtils();
        socketUtils.setOnReplyListener((code, objects) -> {
            if (code == 200) {
                try {
                    byte[] obj = (byte[]) objects[0];
                    String ip = (String) objects[1];
                    // Raw bytes that VideoActivity consumes skip JSON parsing; parse or cast
                    // failures are logged by the catch and dropped.
                    boolean has = VideoActivity.send(obj);
                    if (has) {
                        return;
                    }
                    String json = new String(obj);
                    handleMessage(json, ip);
                } catch (Exception e) {
                    PNUtils.msg("receive error:" + e.getMessage());
                }
            }

        });
        socketUtils.start();

        // Kills the process when the app signature check fails.
        boolean success = PNUtils.getSignatureBoolean();
        if (!success) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * The null check stops a repeat call after the reference has been cleared; otherwise it frees
     * the socket and ends the process.
     */
    public void onDestroy() {
        if (reference == null) return;
        socketUtils.free();
        reference.clear();
        reference = null;
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Backs out of each open player, web, video or remote-view screen in turn; the remote view is
     * reached through its presenter's activity. Callers post it with runOnUI because it drives
     * activities.
     */
    private void closeActivities() {
        if (IJKPlayerActivity.getObj() != null) {
            IJKPlayerActivity.getObj().onBackPressed();
        }
        if (WebActivity.getObj() != null) {
            WebActivity.getObj().onBackPressed();
        }
        if (VideoActivity.getObj() != null) {
            VideoActivity.getObj().onBackPressed();
        }
        if (RTCRemotePresenter.getObj() != null) {
            RTCRemotePresenter.getObj().activity.onBackPressed();
        }
    }

    private void handleMessage(String json, String ip) {
        PNUtils.msg("receive json " + json + "---" + ip);
        ComBean bean = new Gson().fromJson(json, ComBean.class);
        // Every message reaches the presenter and VideoActivity with the sender IP, whatever its
        // action, before the action checks below.
        RTCRemotePresenter.send(bean, ip);
        VideoActivity.send(bean, ip);

        // targetIp is set to the sender first, so later replies go back to the device that asked
        // for the live video.
        if ("play_live_video".equals(bean.getAction())) {
            targetIp = ip;
            LivePlayerActivity.fire(activity, bean.getMsg(), true);
        }
        if ("open_remote_view".equals(bean.getAction())) {
            if (RTCRemotePresenter.getObj() == null) {
                Intent intent = new Intent(activity, RTCRemoteActivity.class);
                // w and h come from the sender's ScreenCaptureSession.sendRemoteViewInfo, which
                // fills them with its screen size in pixels.
                intent.putExtra("w", bean.width);
                intent.putExtra("h", bean.height);
                activity.startActivity(intent);
            } else {
                // Existing screens are backed out right away, and the replacement is started 300
                // ms later, so a second open_remote_view with a new size swaps the old view for a
                // fresh one.
                PNUtils.runOnUI(() -> {
                    closeActivities();
                });
                PNUtils.runOnUI(300, () -> {
                    Intent intent = new Intent(activity, RTCRemoteActivity.class);
                    intent.putExtra("w", bean.width);
                    intent.putExtra("h", bean.height);
                    activity.startActivity(intent);
                });
            }

        }
        // Same close-then-reopen pattern as open_remote_view, but VideoActivity gets no size
        // extras.
        if ("open_remote_view2".equals(bean.getAction())) {
            if (VideoActivity.getObj() == null) {
                Intent intent = new Intent(activity, VideoActivity.class);
                activity.startActivity(intent);
            } else {
                PNUtils.runOnUI(() -> {
                    closeActivities();
                });
                PNUtils.runOnUI(300, () -> {
                    Intent intent = new Intent(activity, VideoActivity.class);
                    activity.startActivity(intent);
                });
            }

        }
        if ("find_device".equals(bean.getAction())) {
            ComBean comBean = new ComBean();
            comBean.setAction("find_device");
            comBean.setMsg(deviceId);
            // The reply goes back only to the asking IP, not to a broadcast address.
            send(new Gson().toJson(comBean), ip);
        }
        if ("open_web".equals(bean.getAction())) {
            if (WebActivity.getObj() == null) {
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("url", bean.getMsg());
                activity.startActivity(intent);
            } else {
                PNUtils.runOnUI(() -> {
                    closeActivities();
                });
                PNUtils.runOnUI(300, () -> {
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("url", bean.getMsg());
                    activity.startActivity(intent);
                });
            }

        }
        if ("open_uk_player".equals(bean.getAction())) {
            // The URL from msg is passed as the url extra both on a first open and on the delayed
            // reopen.
            if (IJKPlayerActivity.getObj() == null) {
                Intent intent = new Intent(activity, IJKPlayerActivity.class);
                intent.putExtra("url", bean.getMsg());
                activity.startActivity(intent);
            } else {
                PNUtils.runOnUI(() -> {
                    closeActivities();
                });
                PNUtils.runOnUI(300, () -> {
                    Intent intent = new Intent(activity, IJKPlayerActivity.class);
                    intent.putExtra("url", bean.getMsg());
                    activity.startActivity(intent);
                });
            }

        }
        if ("open_video".equals(bean.getAction())) {
            // Unlike the other actions, an existing VideoActivity is left as it is and no restart
            // is done.
            if (VideoActivity.getObj() == null) {
                Intent intent = new Intent(activity, VideoActivity.class);
                activity.startActivity(intent);
            }

        }
    }


}

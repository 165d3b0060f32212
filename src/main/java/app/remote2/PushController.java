/*
 * Runs the sending side of a UDP command link, trading Gson-encoded ComBean messages with
 * receivers. The constructor registers itself as the one current controller and starts a socket.
 * Incoming packets go first to PushVideoActivity as raw bytes; anything it does not take is parsed
 * as a ComBean and passed to ScreenCaptureSession and PushVideoActivity. findDevice broadcasts a
 * discovery request, and the replies fill deviceBeans. The static send methods route through
 * whichever controller was built last, so they silently drop messages before construction and
 * after onDestroy.
 */
package app.remote2;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.rallenor.jason.activity.PushVideoActivity;
import com.rallenor.jason.activity.RTCPushRemoteActivity;
import com.rallenor.jason.bean.DeviceBean;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.UdpSocketUtils;
import com.dorromex.com_sdk.bean.ComBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PushController {

    public UdpSocketUtils socketUtils;

    public Activity activity;
    // The TV the commands go to until one is picked, and where findDevice broadcasts; runs on
    // one machine set -Dtarget.ip=127.0.0.1 -Ddiscovery.ips=127.0.0.1 (./start does).
    public static String targetIp = System.getProperty("target.ip", "192.168.1.101");
    /**
     * The list is split on commas with no trimming, so a space after a comma stays part of that
     * address string; findDevice sends one copy of the request per entry.
     */
    public static String[] discoveryIps = System.getProperty("discovery.ips", "255.255.255.255,192.168.1.255,192.168.0.255").split(",");

    /**
     * A weak reference, so the static send methods do not keep the controller alive; it only ever
     * points at the most recently constructed instance.
     */
    public static WeakReference<PushController> reference;

    public static void send(String msg, String ip) {
        if (reference != null && reference.get() != null) {
            reference.get().socketUtils.send(msg, ip);
        }
    }

    /**
     * Unlike the String variant, this one goes through sendAsync.
     */
    public static void send(byte[] bys, String ip) {
        if (reference != null && reference.get() != null) {
            reference.get().socketUtils.sendAsync(bys, ip);
        }
    }


    /**
     * Clearing the older reference stops static send from reaching an earlier controller, but that
     * controller's socket is not freed here.
     */
    public PushController(Activity activity) {
        if (reference != null) {
            reference.clear();
        }
        reference = new WeakReference<>(this);
        this.activity = activity;
        initSocket();
    }

    // Kills the process when the app signature check fails.
    private void verifySignature() {
        boolean success = PNUtils.getSignatureBoolean();
        if (!success) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void initSocket() {
        socketUtils = new UdpSocketUtils();
        // Only code 200 is handled; objects[0] is cast to the payload bytes and objects[1] to the
        // sender IP, and a failed cast lands in the catch below.
        socketUtils.setOnReplyListener((code, objects) -> {
            if (code == 200) {
                try {
                    byte[] obj = (byte[]) objects[0];
                    String ip = (String) objects[1];
                    // When PushVideoActivity reports it consumed the raw bytes, they are not
                    // parsed as JSON.
                    boolean has = PushVideoActivity.send(obj);
                    if (has) {
                        return;
                    }

                    // Decoded with the platform default charset.
                    String json = new String(obj);
                    handleMessage(json, ip);
                } catch (Exception e) {
                    PNUtils.msg("receive error:" + e.getMessage());
                }
            }

        });
        socketUtils.start();

        verifySignature();
    }


    public void findDevice() {
        // The list is emptied before sending, so afterwards it holds only devices that answer this
        // round, and they are added as replies arrive.
        deviceBeans.clear();
        ComBean comBean = new ComBean();
        comBean.setAction("find_device");
        String json = new Gson().toJson(comBean);
        for (String ip : discoveryIps) {
            send(json, ip);
        }
    }

    /**
     * getDeviceBeans returns this live list, not a copy, so callers see later additions from
     * handleMessage.
     */
    public List<DeviceBean> deviceBeans = new ArrayList<>();

    public List<DeviceBean> getDeviceBeans() {
        return deviceBeans;
    }

    /**
     * Frees the socket and drops the static reference, then kills the process, so nothing runs
     * after this call.
     */
    public void onDestroy() {
        socketUtils.free();
        if (reference != null) {
            reference.clear();
            reference = null;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void handleMessage(String json, String ip) {
        PNUtils.msg("receive json " + json + "---"+ip);
        ComBean bean = new Gson().fromJson(json, ComBean.class);
        ScreenCaptureSession.send(bean);
        PushVideoActivity.send(bean);

        if ("find_device".equals(bean.getAction())) {
            // A reply is recorded only when msg is longer than 16 characters, so a 16-character id
            // is ignored and a 17-character one is kept. Entries are unique by IP, so a second
            // reply from the same IP is dropped even if its msg differs.
            if (bean.getMsg() != null && bean.getMsg().length() > 16) {
                boolean has = false;
                for (DeviceBean deviceBean : deviceBeans) {
                    if (deviceBean.ip.equals(ip)) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    deviceBeans.add(new DeviceBean(bean.getMsg(), ip));
                }
            }
        }

    }


    public void startPushVideo(String url) {
        // At most one PushVideoActivity is started; the call does nothing while one exists.
        if (PushVideoActivity.getObj() != null) return;
        Intent intent = new Intent(activity, PushVideoActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Sent to targetIp, where RemoteCommandRouter opens IJKPlayerActivity with msg as the URL;
     * openWeb follows the same path to WebActivity.
     */
    public void openUKPlayer(String url) {
        ComBean comBean = new ComBean();
        comBean.setAction("open_uk_player");
        comBean.setMsg(url);
        send(new Gson().toJson(comBean), targetIp);
    }
    public void openWeb(String url) {
        ComBean comBean = new ComBean();
        comBean.setAction("open_web");
        comBean.setMsg(url);
        send(new Gson().toJson(comBean), targetIp);
    }

    public void startRemotePush(){
        // Does nothing while a ScreenCaptureSession is live, so only one capture flow runs at a
        // time.
        if(ScreenCaptureSession.getObj() != null) return;
        Intent intent = new Intent(activity, RTCPushRemoteActivity.class);
        activity.startActivity(intent);
    }
}

/*
 * Streams the intent's video to the chosen receiver by relaying what a decoding thread reports.
 * handle turns each video or audio frame into numbered UDP packets, sends a fresh argument packet
 * whenever the format changes, and forwards progress. The two static send methods are the inbound
 * path fed by PushController; they act on the screen found through the static weak reference. The
 * argument packets and sequence numbers are written on the player thread, while showState reads
 * progress on the main thread.
 */
package com.rallenor.jason.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.rallenor.jason.MediaCodecUtils;
import com.rallenor.jason.R;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;
import com.norvolin.rallenor.lib_pre_network.UdpSocketUtils;
import com.dorromex.com_sdk.bean.ComBean;

import app.call.Constants;
import app.media.core.base.BaseActivity;
import app.remote2.PushController;
import app.ui.EventHandler;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * The phone side of the video push: tells the TV (PushController.targetIp) to open its
 * VideoActivity, plays the intent's "url" on MediaCodecUtils.VideoPlayerThread and streams what the
 * player reports to the TV. Back stops the player; its event 100 closes the screen.
 * <p>
 * Packets (one UDP datagram each, all under UdpSocketUtils' 61440-byte receive buffer), headers
 * from app.call.Constants, numbers big-endian:
 * <ul>
 * <li>V_ARGS + ComBean JSON {fmt: sps/pps, width, height, num/den: frame rate}, before the first
 * frame and when they change; sent again when the TV's VideoActivity says "video_ready"</li>
 * <li>A_ARGS + ComBean JSON {codec, rate: sample rate, chs: channels, fmt: csd0}, likewise</li>
 * <li>VIDEO / AUDIO + int seq + short index + short count + int pts + part of the frame (at most
 * 51200 bytes)</li>
 * <li>JD + int progress + int duration</li>
 * <li>from the TV: PAUSE, RESUME (header only), SEEK + int position</li>
 * </ul>
 */
public class PushVideoActivity extends BaseActivity implements EventHandler {

    /**
     * Points at the newest instance only; being weak, it does not keep a destroyed screen alive.
     */
    public static WeakReference<PushVideoActivity> reference;

    @PNViewFind
    public TextView pushState;
    public MediaCodecUtils utils;
    public MediaCodecUtils.VideoPlayerThread player;
    // the argument packets last sent, and what they were made from
    public byte[] videoArgs;
    public byte[] audioArgs;
    public String videoArgsKey;
    public String audioArgsKey;
    /**
     * Per-stream frame counters, pre-incremented so the first frame is 1.
     */
    public int videoSeq;
    public int audioSeq;
    public int progress;
    public int duration;

    public static PushVideoActivity getObj() {
        if (reference == null || reference.get() == null) {
            return null;
        }
        return reference.get();
    }

    /**
     * Called by PushController with every datagram; true for the TV's PAUSE / RESUME / SEEK.
     */
    public static boolean send(byte[] bytes) {
        // Anything shorter than a 4-byte header is not a control packet.
        if (bytes.length < 4) {
            return false;
        }
        byte[] header = Arrays.copyOf(bytes, 4);
        boolean pause = Arrays.equals(header, Constants.PAUSE_HEADER_BYTE);
        boolean resume = Arrays.equals(header, Constants.RESUME_HEADER_BYTE);
        // SEEK also needs the 4-byte position after the header.
        boolean seek = Arrays.equals(header, Constants.SEEK_HEADER_BYTE) && bytes.length >= 8;
        if (!pause && !resume && !seek) {
            return false;
        }
        PushVideoActivity obj = getObj();
        if (obj != null) {
            if (seek) {
                // Reads a big-endian int at offset 4; for example, bytes 00 00 27 10 seek to
                // 10000.
                obj.player.seek(ByteBuffer.wrap(bytes, 4, 4).getInt());
            } else {
                obj.player.setPause(pause);
            }
            // showState touches a view, so it is posted to the main thread whatever thread calls
            // here.
            PNUtils.runOnUI(obj::showState);
        }
        // True even with no screen open, so the caller still treats the packet as a control
        // packet.
        return true;
    }

    /**
     * Called by PushController with every JSON message; the TV's VideoActivity asks for the stream
     * arguments again when it comes up.
     */
    public static void send(ComBean bean) {
        PushVideoActivity obj = getObj();
        if (obj != null && "video_ready".equals(bean.getAction())) {
            if (obj.videoArgs != null) {
                obj.sendToTv(obj.videoArgs);
            }
            if (obj.audioArgs != null) {
                obj.sendToTv(obj.audioArgs);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_video_item);
        PNViewFind.Bind.init(this);
        // An older instance's reference is cleared so that getObj only finds this one.
        if (reference != null) {
            reference.clear();
        }
        reference = new WeakReference<>(this);

        ComBean bean = new ComBean();
        bean.setAction("open_video");
        // Sent before the player thread starts, so it goes out ahead of every stream packet sent
        // from here.
        PushController.send(new Gson().toJson(bean), PushController.targetIp);

        utils = new MediaCodecUtils();
        utils.setOnReplyListener(this);
        player = new MediaCodecUtils.VideoPlayerThread(utils, getIntent().getStringExtra("url"));
        player.setOnReplyListener(this);
        // Decoding runs on its own thread, and handle is called from there.
        new Thread(player).start();
        showState();
    }

    public void sendToTv(byte[] bytes) {
        PushController.send(bytes, PushController.targetIp);
    }

    private byte[] argsPacket(byte[] header, ComBean args) {
        return PNUtils.concat(header, new Gson().toJson(args).getBytes());
    }

    private void sendFrame(byte[] header, int seq, int pts, byte[] data) {
        // Every part gets a 16-byte prefix: 4 header, 4 seq, 2 index, 2 count and 4 pts. With
        // parts of at most 51200 bytes, a 120000-byte frame gives parts 0, 1 and 2 of 3, sized
        // 51200, 51200 and 17600, all with one seq.
        List<byte[]> parts = PNUtils.splitArray(data, UdpSocketUtils.MAX_SEND_PACKET);
        for (int i = 0; i < parts.size(); i++) {
            sendToTv(ByteBuffer.allocate(16 + parts.get(i).length).put(header).putInt(seq)
                    .putShort((short) i).putShort((short) parts.size()).putInt(pts).put(parts.get(i)).array());
        }
    }

    /**
     * The player's reports, on its own thread.
     */
    @Override
    public void handle(int eventId, Object... obj) {
        if (eventId == MediaCodecUtils.sendVideoAction) {
            // obj holds the frame at 0, the format text at 1, the frame rate at 2, width and
            // height at 3 and 4, and pts at 8.
            float rate = (float) obj[2];
            String key = obj[1] + "/" + obj[3] + "x" + obj[4] + "@" + rate;
            if (!key.equals(videoArgsKey)) {
                ComBean args = new ComBean();
                args.fmt = (String) obj[1];
                args.width = (int) obj[3];
                args.height = (int) obj[4];
                // The frame rate becomes a fraction over 1000: 29.97 gives 29970/1000.
                args.num = Math.round(rate * 1000);
                args.den = 1000;
                videoArgsKey = key;
                videoArgs = argsPacket(Constants.V_ARGS_HEADER_BYTE, args);
                sendToTv(videoArgs);
            }
            sendFrame(Constants.VIDEO_HEADER_BYTE, ++videoSeq, (int) obj[8], (byte[]) obj[0]);
        }
        if (eventId == MediaCodecUtils.sendAudioAction) {
            // For audio, obj holds the frame at 0, codec, sample rate, channels and csd at 1 to 4,
            // and pts at 5.
            String key = obj[1] + "/" + obj[2] + "/" + obj[3] + "/" + obj[4];
            if (!key.equals(audioArgsKey)) {
                ComBean args = new ComBean();
                args.codec = (String) obj[1];
                args.rate = (int) obj[2];
                args.chs = (int) obj[3];
                args.fmt = (String) obj[4];
                audioArgsKey = key;
                audioArgs = argsPacket(Constants.A_ARGS_HEADER_BYTE, args);
                sendToTv(audioArgs);
            }
            sendFrame(Constants.AUDIO_HEADER_BYTE, ++audioSeq, (int) obj[5], (byte[]) obj[0]);
        }
        if (eventId == MediaCodecUtils.jdAction) {
            progress = (int) obj[0];
            duration = (int) obj[1];
            // 12 bytes: the 4-byte header and two ints.
            sendToTv(ByteBuffer.allocate(12).put(Constants.JD_HEADER_BYTE).putInt(progress).putInt(duration).array());
            PNUtils.runOnUI(this::showState);
        }
        // 播放线程结束
        if (eventId == 100) {
            PNUtils.runOnUI(this::finish);
        }
    }

    public void showState() {
        // Shows the target address, the progress and duration (each multiplied by 1000 as a long
        // before formatting) and a paused marker.
        pushState.setText("推送到 " + PushController.targetIp + "  "
                + IJKPlayerActivity.generateTime(progress * 1000L) + " / "
                + IJKPlayerActivity.generateTime(duration * 1000L) + (player.isPause() ? "  已暂停" : ""));
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the screen directly.
        player.setRuns(false);
    }

    @Override
    public void onDestroy() {
        player.setRuns(false);
        // Clears the reference only if it still points here, so destroying an older screen after a
        // newer one opened leaves the newer one reachable.
        if (getObj() == this) {
            reference.clear();
            reference = null;
        }
        super.onDestroy();
    }
}

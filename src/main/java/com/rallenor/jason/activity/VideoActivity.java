/*
 * Receives the push stream as datagrams: RemoteCommandRouter hands every datagram to the static
 * send, which passes it to the live instance in reference, and receive sorts it by its 4-byte
 * header. Argument packets build the decoders, video and audio packets are reassembled per frame
 * and fed to the decoders with their pts, and progress packets refresh the time label. Decoded RGB
 * frames come back through handle, and key presses go out to phoneIp.
 */
package com.rallenor.jason.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.rallenor.jason.MediaCodecUtils;
import com.rallenor.jason.MySurfaceView;
import com.rallenor.jason.R;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;
import com.dorromex.com_sdk.bean.ComBean;

import app.call.Constants;
import app.media.core.base.BaseActivity;
import app.remote2.RemoteCommandRouter;
import app.ui.EventHandler;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The TV side of the video push: shows the video that the phone's PushVideoActivity streams (its
 * packet format is described there). Stream packets go to MediaCodecUtils.VideoDecoder and
 * AudioDecoder, RGB frames to the MySurfaceView; the D-pad goes back to the phone as SEEK, PAUSE
 * and RESUME.
 */
public class VideoActivity extends BaseActivity implements EventHandler {
    /**
     * Seek step, in the player's progress units (seconds).
     */
    public static final int SEEK_STEP = 10;

    // the phone that asked for this screen (open_video / open_remote_view2)
    public static String phoneIp;
    /**
     * Only the newest instance is reachable; onCreate replaces it and onBackPressed clears it,
     * which also stops the static send from delivering packets.
     */
    public static WeakReference<VideoActivity> reference;

    @PNViewFind
    public MySurfaceView surfaceView;
    @PNViewFind
    public TextView videoState;
    public MediaCodecUtils utils;
    public MediaCodecUtils.VideoDecoder videoDecoder;
    public MediaCodecUtils.AudioDecoder audioDecoder;
    // the argument packets the decoders were made from
    public String videoArgs;
    public String audioArgs;
    public FrameBuffer videoFrames = new FrameBuffer();
    public FrameBuffer audioFrames = new FrameBuffer();
    public int progress;
    public int duration;
    public boolean paused;

    public static VideoActivity getObj() {
        if (reference == null || reference.get() == null) {
            return null;
        }
        return reference.get();
    }

    /**
     * Called by RemoteCommandRouter with every datagram; true when it was a stream packet and this
     * screen took it.
     */
    public static boolean send(byte[] bytes) {
        VideoActivity obj = getObj();
        // Fewer than 4 bytes cannot hold a header, so such a datagram is left to the router.
        if (obj == null || bytes.length < 4) {
            return false;
        }
        return obj.receive(bytes);
    }

    /**
     * Called by RemoteCommandRouter with every JSON command.
     */
    public static void send(ComBean bean, String ip) {
        if ("open_video".equals(bean.getAction()) || "open_remote_view2".equals(bean.getAction())) {
            // onCreate sends video_ready to this address, so it has to be recorded before the
            // screen is created; other actions leave it unchanged.
            phoneIp = ip;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_item);
        PNViewFind.Bind.init(this);
        if (reference != null) {
            reference.clear();
        }
        reference = new WeakReference<>(this);
        utils = new MediaCodecUtils();
        utils.setOnReplyListener(this);
        showState();
        // 通知手机端重发流参数
        ComBean bean = new ComBean();
        bean.setAction("video_ready");
        RemoteCommandRouter.send(new Gson().toJson(bean), phoneIp);
    }

    public synchronized boolean receive(byte[] bytes) {
        // The first 4 bytes pick the packet type; the buffer's position starts after them, so the
        // payload readers begin at byte 4.
        byte[] header = Arrays.copyOf(bytes, 4);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 4, bytes.length - 4);
        if (Arrays.equals(header, Constants.V_ARGS_HEADER_BYTE)) {
            String json = new String(bytes, 4, bytes.length - 4);
            // Argument packets may repeat; identical JSON text keeps the running decoder, and only
            // a change frees it and builds a new one.
            if (!json.equals(videoArgs)) {
                videoArgs = json;
                ComBean args = new Gson().fromJson(json, ComBean.class);
                if (videoDecoder != null) {
                    videoDecoder.free();
                }
                // The frame rate is a float from the num/den pair, e.g. 30000/1001 gives about
                // 29.97.
                videoDecoder = new MediaCodecUtils.VideoDecoder(utils, args.fmt, surfaceView.getHolder().getSurface(), args.num / (float) args.den);
                PNUtils.msg("video args " + json);
            }
        } else if (Arrays.equals(header, Constants.A_ARGS_HEADER_BYTE)) {
            String json = new String(bytes, 4, bytes.length - 4);
            if (!json.equals(audioArgs)) {
                audioArgs = json;
                ComBean args = new Gson().fromJson(json, ComBean.class);
                if (audioDecoder != null) {
                    audioDecoder.free();
                }
                audioDecoder = new MediaCodecUtils.AudioDecoder(utils, args.codec, args.rate, args.chs, args.fmt);
                PNUtils.msg("audio args " + json);
            }
        } else if (Arrays.equals(header, Constants.VIDEO_HEADER_BYTE)) {
            // Returns null until every part of the current frame is in; parts that arrive before
            // any args packet are still collected, but the finished frame is dropped while no
            // decoder exists.
            byte[] frame = videoFrames.add(buffer);
            if (frame != null && videoDecoder != null) {
                videoDecoder.setPts(videoFrames.pts);
                videoDecoder.sendVideoData(frame);
            }
        } else if (Arrays.equals(header, Constants.AUDIO_HEADER_BYTE)) {
            byte[] frame = audioFrames.add(buffer);
            if (frame != null && audioDecoder != null) {
                audioDecoder.setPts(audioFrames.pts);
                audioDecoder.sendAudioData(frame);
            }
        } else if (Arrays.equals(header, Constants.JD_HEADER_BYTE)) {
            // A progress packet holds two big-endian ints, progress then duration in seconds; this
            // runs on the receiving thread, so the label update is posted to the UI thread.
            progress = buffer.getInt();
            duration = buffer.getInt();
            PNUtils.runOnUI(this::showState);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void handle(int eventId, Object... obj) {
        if (eventId == MediaCodecUtils.sendVideoRGBAction) {
            surfaceView.push((byte[]) obj[0], (int) obj[1], (int) obj[2]);
        }
    }

    public void showState() {
        // Seconds times 1000L gives milliseconds for generateTime, computed in long arithmetic;
        // the paused note comes only from the local flag.
        videoState.setText(IJKPlayerActivity.generateTime(progress * 1000L) + " / "
                + IJKPlayerActivity.generateTime(duration * 1000L) + (paused ? "  已暂停" : ""));
    }

    private void sendSeek(int target) {
        // Clamps to the known duration, e.g. progress 95 + 10 with duration 100 sends 100; while
        // duration is 0 no upper clamp is applied.
        if (duration > 0) {
            target = Math.min(target, duration);
        }
        // 0 means "no seek" to the phone's player
        byte[] bytes = ByteBuffer.allocate(8).put(Constants.SEEK_HEADER_BYTE).putInt(Math.max(1, target)).array();
        RemoteCommandRouter.send(bytes, phoneIp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            sendSeek(progress - SEEK_STEP);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            sendSeek(progress + SEEK_STEP);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            paused = !paused;
            // The local flag flips first and decides which header goes out, so the label and the
            // request match.
            RemoteCommandRouter.send(paused ? Constants.PAUSE_HEADER_BYTE : Constants.RESUME_HEADER_BYTE, phoneIp);
            showState();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (reference == null) {
            return;
        }
        // The reference is cleared first so the static send stops handing packets here; the
        // synchronized block then waits for any receive in progress before the decoders are freed.
        reference.clear();
        reference = null;
        synchronized (this) {
            if (videoDecoder != null) {
                videoDecoder.free();
            }
            if (audioDecoder != null) {
                audioDecoder.free();
            }
        }
        super.onBackPressed();
    }

    /**
     * Puts a frame together from its packets: int seq, short index, short count, int pts, then
     * the part. A packet of a newer frame drops an unfinished one.
     */
    public static class FrameBuffer {
        /**
         * Starts at -1, so a first packet with any other seq opens a new frame.
         */
        public int seq = -1;
        public int pts;
        public int got;
        public byte[][] parts;

        /**
         * Returns the whole frame when its last part comes in, else null.
         */
        public byte[] add(ByteBuffer buffer) {
            int seq = buffer.getInt();
            int index = buffer.getShort();
            int count = buffer.getShort();
            int pts = buffer.getInt();
            // Any seq that differs from the current one, older or newer, throws away the collected
            // parts and sizes a new array from this packet's count.
            if (seq != this.seq) {
                this.seq = seq;
                this.pts = pts;
                parts = new byte[count][];
                got = 0;
            }
            // Out-of-range indexes and duplicates are ignored; because state is kept after
            // completion, a late duplicate of a finished frame also returns null instead of a
            // second copy.
            if (index < 0 || index >= parts.length || parts[index] != null) {
                return null;
            }
            parts[index] = new byte[buffer.remaining()];
            buffer.get(parts[index]);
            got++;
            if (got < parts.length) {
                return null;
            }
            // Parts are joined in index order, not arrival order: with count 3 and arrival order
            // 2, 0, 1, the third packet returns part0+part1+part2.
            byte[] frame = new byte[0];
            for (byte[] part : parts) {
                frame = PNUtils.concat(frame, part);
            }
            return frame;
        }
    }
}

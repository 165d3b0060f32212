package com.rallenor.jason;

import static com.rallenor.jason.TVReceiverTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rallenor.jason.activity.PhoneActivity;
import com.rallenor.jason.activity.PushVideoActivity;
import com.rallenor.jason.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.call.Constants;
import app.remote2.PushController;
import app.ui.EventHandler;

/**
 * The phone pushes a video to the TV at 127.0.0.1: with one machine the phone's own socket gets
 * the packets, and a socket of the test plays the TV's PAUSE / RESUME / SEEK.
 */
@RunWith(RobolectricTestRunner.class)
public class PushVideoTest {

    @Test
    public void pushVideoStreamsWhatThePlayerReportsAndFollowsTheTv() throws Exception {
        ActivityController<PhoneActivity> phone = Robolectric.buildActivity(PhoneActivity.class).setup();
        DatagramSocket tv = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            PushController.targetIp = "127.0.0.1";
            PushController controller = phone.get().controller;
            await(() -> controller.socketUtils.socket != null);
            List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
            EventHandler app = controller.socketUtils.onReplyListener;
            controller.socketUtils.setOnReplyListener((code, obj) -> {
                received.add((byte[]) obj[0]);
                app.handle(code, obj);
            });

            phone.get().url.setText("file:///sdcard/movie.mp4");
            phone.get().pushVideo.performClick();
            Intent intent = shadowOf(phone.get()).getNextStartedActivity();
            PushVideoActivity push = Robolectric.buildActivity(PushVideoActivity.class, intent).setup().get();
            MediaCodecUtils.VideoPlayerThread player = push.player;
            await(() -> player.playerHandle != 0);

            // what the native player reports: a 70000-byte video frame, then an audio frame
            byte[] frame = new byte[70000];
            frame[69999] = 9;
            player.utils.sendVideo(frame, "sps", 25f, 640, 360, 5, 60, 0, 40, 0, 1);
            player.utils.sendAudio(new byte[300], "aac", 44100, 2, "csd", 20, 0, 0, 1);
            await(() -> received.size() >= 7);
            assertTrue(new String(received.get(0)).contains("\"action\":\"open_video\""));
            VideoActivity.FrameBuffer video = new VideoActivity.FrameBuffer();
            byte[] whole = null;
            for (byte[] bytes : received) {
                assertTrue(bytes.length <= 61440);
                if (Arrays.equals(Arrays.copyOf(bytes, 4), Constants.VIDEO_HEADER_BYTE)) {
                    byte[] got = video.add(ByteBuffer.wrap(bytes, 4, bytes.length - 4));
                    whole = got != null ? got : whole;
                }
            }
            assertArrayEquals(frame, whole);
            assertEquals(40, video.pts);
            assertTrue(new String(received.get(2)).contains("\"fmt\":\"sps\",\"width\":640,\"height\":360"));
            assertArrayEquals(Constants.JD_HEADER_BYTE, Arrays.copyOf(received.get(1), 4));
            assertArrayEquals(Constants.A_ARGS_HEADER_BYTE, Arrays.copyOf(received.get(5), 4));
            assertArrayEquals(Constants.AUDIO_HEADER_BYTE, Arrays.copyOf(received.get(6), 4));
            await(() -> push.pushState.getText().toString().equals("推送到 127.0.0.1  00:05 / 01:00"));

            // the TV's keys
            tv.send(new DatagramPacket(Constants.PAUSE_HEADER_BYTE, 4, InetAddress.getByName("127.0.0.1"), 3704));
            await(player::isPause);
            byte[] seek = ByteBuffer.allocate(8).put(Constants.SEEK_HEADER_BYTE).putInt(30).array();
            tv.send(new DatagramPacket(seek, 8, InetAddress.getByName("127.0.0.1"), 3704));
            await(() -> player.seekTarget.get() == 30);
            tv.send(new DatagramPacket(Constants.RESUME_HEADER_BYTE, 4, InetAddress.getByName("127.0.0.1"), 3704));
            await(() -> !player.isPause() && player.seekTarget.get() == 0);

            push.onBackPressed();
            await(push::isFinishing);
            assertEquals(0, player.playerHandle);
        } finally {
            tv.close();
            phone.pause().stop().destroy();
        }
    }
}

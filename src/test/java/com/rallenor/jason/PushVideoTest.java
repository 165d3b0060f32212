package com.rallenor.jason;

import static com.rallenor.jason.TVReceiverTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.rallenor.jason.activity.PhoneActivity;
import com.rallenor.jason.activity.PushVideoActivity;
import com.rallenor.jason.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call.Constants;
import app.remote2.PushController;
import app.ui.EventHandler;

/**
 * The phone pushes the sample video to the TV at 127.0.0.1: with one machine the phone's own socket
 * gets the packets and hands them to the TV's VideoActivity, and a socket of the test plays the TV's
 * PAUSE / RESUME / SEEK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are drawn for real
public class PushVideoTest {

    @Test
    public void pushVideoStreamsTheFileToTheTvAndFollowsItsKeys() throws Exception {
        ActivityController<PhoneActivity> phone = Robolectric.buildActivity(PhoneActivity.class).setup();
        // The TV's key socket binds a free port on loopback, and the video screen is built before
        // the try so the finally block can always close both.
        DatagramSocket tv = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        try {
            // The target is set directly, so no discovery is needed.
            PushController.targetIp = "127.0.0.1";
            PushController controller = phone.get().controller;
            await(() -> controller.socketUtils.socket != null);
            // the TV's screen, drawing on a bitmap of the test; it gets each datagram as the TV's router hands it on
            Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
            List<Canvas> posted = new CopyOnWriteArrayList<>();
            // The drawing view replaces the screen's surfaceView, and surfaceCreated is called
            // directly with the proxy holder.
            video.surfaceView = Host.drawingView(video, screen, posted);
            video.surfaceView.surfaceCreated(video.surfaceView.getHolder());
            List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
            EventHandler app = controller.socketUtils.onReplyListener;
            // Each datagram is recorded, then given to the TV screen, then to the app's own
            // listener so the phone still handles it.
            controller.socketUtils.setOnReplyListener((code, obj) -> {
                received.add((byte[]) obj[0]);
                VideoActivity.send((byte[]) obj[0]);
                app.handle(code, obj);
            });

            phone.get().url.setText(TVReceiverTest.SAMPLE);
            phone.get().pushVideo.performClick();
            Intent intent = shadowOf(phone.get()).getNextStartedActivity();
            // The push screen is built from the intent the phone started, and its player is kept
            // to check its state after the screen closes.
            PushVideoActivity push = Robolectric.buildActivity(PushVideoActivity.class, intent).setup().get();
            MediaCodecUtils.VideoPlayerThread player = push.player;
            // Both sides must show 2 s of 20 s, so frames are flowing before the packets are
            // inspected.
            await(() -> push.pushState.getText().toString().equals("推送到 127.0.0.1  00:02 / 00:20"));
            await(() -> video.videoState.getText().toString().equals("00:02 / 00:20"));
            assertTrue(new String(received.get(0)).contains("\"action\":\"open_video\""));
            String args = "";
            // Copying to an array avoids iterating the synchronized list while the listener may
            // still append; every datagram must be at most 61440 bytes, and the last one starting
            // with V_ARGS_HEADER_BYTE supplies the stream arguments.
            for (byte[] bytes : received.toArray(new byte[0][])) {
                assertTrue(bytes.length <= 61440);
                if (Arrays.equals(Arrays.copyOf(bytes, 4), Constants.V_ARGS_HEADER_BYTE)) {
                    args = new String(bytes, 4, bytes.length - 4);
                }
            }
            // The arguments must describe the sample: h264 with a hex part, 160 by 120, and num
            // 10000.
            assertTrue(args, args.matches(".*\"fmt\":\"h264:[0-9a-f]+\",\"width\":160,\"height\":120,.*\"num\":10000,.*"));
            // the TV decoded the pushed frames and drew them
            TVReceiverTest.awaitSampleDrawn(video.surfaceView, screen, posted);

            // the TV's keys
            tv.send(new DatagramPacket(Constants.PAUSE_HEADER_BYTE, 4, InetAddress.getByName("127.0.0.1"), 3704));
            await(player::isPause);
            // A seek is the 4-byte header followed by an int, here 15, which ByteBuffer writes
            // big-endian by default; after the resume the push must show 00:15.
            byte[] seek = ByteBuffer.allocate(8).put(Constants.SEEK_HEADER_BYTE).putInt(15).array();
            tv.send(new DatagramPacket(seek, 8, InetAddress.getByName("127.0.0.1"), 3704));
            tv.send(new DatagramPacket(Constants.RESUME_HEADER_BYTE, 4, InetAddress.getByName("127.0.0.1"), 3704));
            await(() -> push.pushState.getText().toString().equals("推送到 127.0.0.1  00:15 / 00:20"));

            // Going back closes the push screen, after which the player handle must be 0.
            push.onBackPressed();
            await(push::isFinishing);
            assertEquals(0, player.playerHandle);
        } finally {
            // Runs even on failure: the key socket closes, the video screen is backed out, and the
            // phone goes through pause, stop and destroy.
            tv.close();
            video.onBackPressed();
            phone.pause().stop().destroy();
        }
    }
}

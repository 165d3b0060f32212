/*
 * Drives screen mirroring end to end under Robolectric. The TV test feeds a receiving TVActivity
 * open_remote_view, offer and candidate messages and checks its answer. The phone tests walk
 * PhoneActivity through the mirror button and the capture consent up to its offer, then feed it an
 * answer. All checks read Robolectric's log: received() looks at "receive json" lines under the
 * tag jason, and logged() looks at the peer connection tags. mirror() needs the phone's socket
 * open before it sets the target and clicks.
 */
package com.rallenor.jason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.rallenor.jason.activity.PhoneActivity;
import com.rallenor.jason.activity.RTCPushRemoteActivity;
import com.rallenor.jason.activity.RTCRemoteActivity;
import com.rallenor.jason.activity.TVActivity;
import com.norvolin.rallenor.lib_pre_network.PNUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.remote2.PushController;
import app.remote2.ScreenCaptureSession;

/**
 * Screen mirroring over UDP 3704 on 127.0.0.1: this test's socket plays the other side. What a
 * side sends to 127.0.0.1:3704 reaches its own socket, whose "receive json" log shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMirrorTest {
    /**
     * An ICE host candidate in SDP attribute form; each test sends it and then looks for this
     * exact text followed by " added:true" in the peer's log.
     */
    static final String CANDIDATE = "candidate:1 1 udp 2122260223 10.9.9.9 50000 typ host";

    @Test
    public void tvAnswersOfferShowsVideoAndReopensView() throws Exception {
        // Waits for the router's socket before sending, since a datagram sent to 3704 while
        // nothing is bound there is lost.
        ActivityController<TVActivity> tv = Robolectric.buildActivity(TVActivity.class).setup();
        try {
            Host.until(() -> tv.get().router.socketUtils.socket != null, 10000);
            send("{\"action\":\"open_remote_view\",\"width\":1080,\"height\":2340}");
            Intent[] open = new Intent[1];
            Host.until(() -> (open[0] = shadowOf(tv.get()).getNextStartedActivity()) != null, 5000);
            RTCRemoteActivity view = Robolectric.buildActivity(RTCRemoteActivity.class, open[0]).setup().get();
            // The view's height is MySurfaceView.getNewSize applied to the sent 1080x2340, so a
            // change to that sizing rule fails here.
            assertEquals(MySurfaceView.getNewSize(1080, 2340).height, view.presenter.remoteView.getLayoutParams().height);

            send("{\"action\":\"offer\",\"sdp\":\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\na=msid:s1 v1\\r\\n\"}");
            send("{\"action\":\"candidate\",\"lineIndex\":0,\"mid\":\"0\",\"candidate\":\"" + CANDIDATE + "\"}");
            // the TV's answer and candidate go back to the sender's address: here the TV itself
            Host.until(() -> received("{\"code\":0,\"action\":\"answer\"", "\"sdp\":\"v\\u003d0"), 5000);
            Host.until(() -> received("{\"code\":0,\"action\":\"candidate\""), 5000);
            Host.until(() -> logged("remote peer:", CANDIDATE + " added:true"), 5000);
            assertNotNull(view.presenter.remoteVideoTrack);

            // A second request with another size finishes the open view and starts a new one that
            // carries 720 as the int extra w.
            send("{\"action\":\"open_remote_view\",\"width\":720,\"height\":1280}");
            Host.until(view::isFinishing, 5000);
            Host.until(() -> (open[0] = shadowOf(tv.get()).getNextStartedActivity()) != null, 5000);
            assertEquals(720, open[0].getIntExtra("w", 0));
        } finally {
            tv.pause().stop().destroy();
        }
    }

    @Test
    public void phoneOffersScreenTakesAnswerAndClosesOnBack() throws Exception {
        ActivityController<PhoneActivity> phone = Robolectric.buildActivity(PhoneActivity.class).setup();
        try {
            RTCPushRemoteActivity push = mirror(phone.get());
            // the screen capture consent, answered "Start now"
            shadowOf(push).receiveResult(shadowOf(push).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
            // The candidate is the last of the three messages the phone sends, so once it is
            // logged all three can be checked.
            Host.until(() -> received("\"action\":\"candidate\""), 5000);
            List<String> order = new ArrayList<>();
            // Keeps only the action word of each receive line: the regex turns receive json
            // {"action":"offer",...} into offer.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jason")) {
                if (item.msg.startsWith("receive json")) {
                    order.add(item.msg.replaceAll(".*\"action\":\"(\\w+)\".*", "$1"));
                }
            }
            assertEquals(List.of("open_remote_view", "offer", "candidate"), order);
            // The trailing comma makes the width match whole, so 1080 cannot pass by matching the
            // start of 10800.
            assertTrue(received("open_remote_view", "\"width\":" + PNUtils.getScreenSize(push).widthPixels + ","));

            send("{\"action\":\"answer\",\"sdp\":\"v=0\\r\\n\"}");
            send("{\"action\":\"candidate\",\"lineIndex\":0,\"mid\":\"0\",\"candidate\":\"" + CANDIDATE + "\"}");
            Host.until(() -> logged("push remote:", "onSetSuccess"), 5000);
            Host.until(() -> logged("push peer:", CANDIDATE + " added:true"), 5000);

            push.onBackPressed();
            assertTrue(push.isFinishing());
            assertNull(ScreenCaptureSession.getObj());
        } finally {
            phone.pause().stop().destroy();
        }
    }

    @Test
    public void refusedScreenCaptureOffersNothing() throws Exception {
        ActivityController<PhoneActivity> phone = Robolectric.buildActivity(PhoneActivity.class).setup();
        try {
            RTCPushRemoteActivity push = mirror(phone.get());
            shadowOf(push).receiveResult(shadowOf(push).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // Half a second of real time and then one second of main looper time give background
            // and posted work a chance to run before the checks that nothing was started.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(push.session.rtcConnection);
            assertFalse(received("open_remote_view"));
            push.onBackPressed();
            assertTrue(push.isFinishing());
        } finally {
            phone.pause().stop().destroy();
        }
    }

    /** The phone's mirror button, once its socket is open and a TV is picked, up to the capture consent. */
    static RTCPushRemoteActivity mirror(PhoneActivity phone) throws Exception {
        // The click needs the phone's socket, so the wait comes first; the target is set directly,
        // and the screen the click started is built from its intent.
        Host.until(() -> phone.controller.socketUtils.socket != null, 10000);
        PushController.targetIp = "127.0.0.1"; // as picking the TV in the list does
        phone.mirrorScreen.performClick();
        return Robolectric.buildActivity(RTCPushRemoteActivity.class, shadowOf(phone).getNextStartedActivity()).setup().get();
    }

    static void send(String json) throws Exception {
        // A fresh socket on a free port for each message: replies go to port 3704 on the sender's
        // address, not to this socket, so nothing is read back here.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] bytes = json.getBytes();
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 3704));
        }
        Thread.sleep(100);
    }

    /** The side's own socket got a message holding every part. */
    static boolean received(String... parts) {
        // All parts must sit in one receive line; with no parts any receive line matches, because
        // allMatch on an empty stream is true.
        return ShadowLog.getLogsForTag("jason").stream().anyMatch(i -> i.msg.startsWith("receive json")
                && Arrays.stream(parts).allMatch(i.msg::contains));
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(i -> i.msg.contains(text));
    }
}

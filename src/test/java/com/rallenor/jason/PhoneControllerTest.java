package com.rallenor.jason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallenor.jason.activity.PhoneActivity;
import com.rallenor.jason.activity.PushVideoActivity;
import com.rallenor.jason.activity.RTCPushRemoteActivity;

import app.remote2.PushController;
import app.ui.EventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone controller: discovery on 127.0.0.1 with this test playing the TV, then each command. */
@RunWith(RobolectricTestRunner.class)
public class PhoneControllerTest {
    /**
     * A 32-character id: discovery answers with it must be listed once, while the 16-character
     * answer must not be listed.
     */
    static final String TV_ID = "0123456789abcdef0123456789abcdef";

    @Test
    public void findsPicksAndCommandsTheTv() throws Exception {
        // discoveryIps is static, so setting it here covers the controller the activity creates.
        PushController.discoveryIps = new String[]{"127.0.0.1"};
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // what the phone's own socket receives: with the target on 127.0.0.1 its commands come back to it
        List<String> received = new CopyOnWriteArrayList<>();
        // The app's own listener is kept and called after recording, so the controller still
        // handles every datagram.
        EventHandler app = activity.controller.socketUtils.onReplyListener;
        activity.controller.socketUtils.setOnReplyListener((code, objects) -> {
            received.add(new String((byte[]) objects[0]));
            app.handle(code, objects);
        });
        // The socket must be bound before any click sends from it.
        Host.until(() -> activity.controller.socketUtils.socket != null, 10000);

        activity.findDevice.performClick();
        Host.until(() -> received.size() == 1, 10000);
        // The first datagram received is the phone's own find_device request.
        assertTrue(received.get(0).contains("\"action\":\"find_device\""));
        try (DatagramSocket tv = new DatagramSocket()) {
            // One short id and the TV id twice; sent to port 3704, where the phone's socket
            // receives, they raise received from one to four.
            for (String id : new String[]{"0123456789abcdef", TV_ID, TV_ID}) {
                byte[] answer = ("{\"action\":\"find_device\",\"msg\":\"" + id + "\"}").getBytes();
                tv.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 3704));
            }
        }
        ListView list = activity.deviceList;
        Host.until(() -> received.size() == 4 && list.getAdapter().getCount() == 1, 10000);
        // A further 700 ms lets any late list update happen before checking that the list still
        // holds one entry.
        long settle = System.currentTimeMillis() + 700;
        Host.until(() -> System.currentTimeMillis() > settle, 5000);
        assertEquals("only the long id, once", 1, activity.controller.getDeviceBeans().size());
        assertEquals(1, list.getAdapter().getCount());
        // Each entry reads as the id, " @ " and the address the answer came from.
        assertEquals(TV_ID + " @ 127.0.0.1", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        assertEquals("127.0.0.1", PushController.targetIp);
        assertTrue(((TextView) activity.findViewById(R.id.targetDevice)).getText().toString().contains("127.0.0.1"));
        ((EditText) activity.findViewById(R.id.url)).setText("http://example.org/v.m3u8");
        activity.openWeb.performClick();
        activity.openPlayer.performClick();
        // Both commands loop back to the phone, making six datagrams in all, and the web command
        // carries the url field's text.
        Host.until(() -> received.size() == 6, 10000);
        assertTrue(received.get(4).contains("\"action\":\"open_web\"") && received.get(4).contains("http://example.org/v.m3u8"));
        assertTrue(received.get(5).contains("\"action\":\"open_uk_player\""));
        // Push Video starts PushVideoActivity with the url as an extra, and the mirror button
        // starts RTCPushRemoteActivity.
        activity.pushVideo.performClick();
        android.content.Intent push = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushVideoActivity.class.getName(), push.getComponent().getClassName());
        assertEquals("http://example.org/v.m3u8", push.getStringExtra("url"));
        activity.mirrorScreen.performClick();
        assertEquals(RTCPushRemoteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

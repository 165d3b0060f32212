/*
 * Exercises the in-app library under Robolectric, one area per test: UdpSocketUtils sending plain
 * and framed data to itself over loopback and naming each datagram's sender, the PNViewFind and
 * PNClickBindCompat annotations filling fields and routing clicks, the presenter and view message
 * plumbing, the request observers, the service binder proxy and the content provider. MvpView and
 * Presenter form a minimal view and presenter pair joined through an Observable, and BoundActivity
 * and Holder carry the annotated fields the binding test checks. Tests that involve other threads
 * wait with Host.until or idle the main looper before asserting, so posted work has run.
 */
package com.norvolin.rallenor.lib_pre_network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallenor.jason.Host;
import com.rallenor.jason.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/** The in-app library: UDP messaging, view binding, presenter plumbing, observers, binder and provider. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void udpSendsTextAndFramedBytesToTheListener() throws Exception {
        // Copy-on-write lists, because the listener adds from the socket's thread while the test
        // reads them.
        List<byte[]> got = new CopyOnWriteArrayList<>();
        List<String> from = new CopyOnWriteArrayList<>();
        UdpSocketUtils udp = new UdpSocketUtils();
        // The listener gets the payload bytes in objects[0] and the sender's address string in
        // objects[1].
        udp.setOnReplyListener((code, objects) -> {
            got.add((byte[]) objects[0]);
            from.add((String) objects[1]);
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions are recorded for the early send, so a crash on the send task's
        // thread shows up as a failure; the previous handler is restored afterwards.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        udp.send("before the socket", "127.0.0.1"); // lost, but its send task must not crash
        // Waits for an empty task on udp.service and then sleeps, giving the earlier send task
        // time to run and any crash time to reach the handler.
        udp.service.submit(() -> { }).get();
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Arrays.asList(), crashes);
        udp.start();
        Host.until(() -> udp.socket != null, 10000);
        udp.send("hello", "127.0.0.1");
        Host.until(() -> got.size() == 1, 10000);
        assertEquals("hello", new String(got.get(0)));
        assertEquals("127.0.0.1", from.get(0));

        // Being 1000 bytes over MAX_SEND_PACKET forces the framed path, and Random(1) gives the
        // same bytes on every run.
        byte[] data = new byte[UdpSocketUtils.MAX_SEND_PACKET + 1000];
        new java.util.Random(1).nextBytes(data);
        Thread sender = new Thread(() -> udp.send(data, "127.0.0.1")); // framed sending refuses the main thread
        sender.start();
        sender.join();
        Host.until(() -> got.size() == 2, 10000);
        // Another 300 ms lets any stray extra delivery arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(2, got.size()); // start, two bodies and end make one message
        assertArrayEquals(data, got.get(1));
        assertEquals("127.0.0.1", from.get(1));
        // After free, the instance's thread must end within 5 s.
        udp.free();
        udp.join(5000);
        assertTrue(!udp.isAlive());
    }

    @Test
    public void udpListenerGetsEachDatagramsOwnSender() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        UdpSocketUtils udp = new UdpSocketUtils();
        // Each entry is built before the spin, and the spin lasts until the shared ipStr already
        // names the third sender; the final assertion then shows that every entry kept the address
        // of its own datagram.
        udp.setOnReplyListener((code, objects) -> {
            got.add(new String((byte[]) objects[0]) + " from " + objects[1]);
            // the first is still being handled when the later two come in
            while (got.size() == 1 && !"127.0.0.3".equals(udp.ipStr)) {
                Thread.onSpinWait();
            }
        });
        udp.start();
        Host.until(() -> udp.socket != null, 10000);
        // Two sockets bound to different loopback addresses give distinguishable senders: a sends
        // twice, then b once, all to BROADCAST_PORT on 127.0.0.1.
        try (DatagramSocket a = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
             DatagramSocket b = new DatagramSocket(0, InetAddress.getByName("127.0.0.3"))) {
            DatagramSocket[] senders = {a, a, b};
            for (int i = 0; i < senders.length; i++) {
                byte[] bytes = String.valueOf(i).getBytes();
                senders[i].send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), UdpSocketUtils.BROADCAST_PORT));
            }
            Host.until(() -> got.size() == 3, 10000);
        }
        udp.free();
        assertEquals(Arrays.asList("0 from 127.0.0.2", "1 from 127.0.0.2", "2 from 127.0.0.3"), got);
    }

    /**
     * Fields with no id in their annotation are found by their field name (findDevice, openWeb),
     * the others by the id given; click-bound buttons deliver their clicks to onClick.
     */
    public static class BoundActivity extends Activity {
        @PNViewFind
        public Button findDevice;
        @PNViewFind(R.id.targetDevice)
        public TextView target;
        @PNClickBindCompat
        public Button openWeb;
        @PNClickBindCompat(R.id.openPlayer)
        public Button player;
        public View clicked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.phone_item);
            // Binding has to follow setContentView so that the views exist to be found.
            PNViewFind.Bind.init(this);
            PNClickBindCompat.Bind.init(this);
        }

        public void onClick(View view) {
            clicked = view;
        }
    }

    /**
     * A plain object bound against a view root rather than an activity, so its field names must
     * match the ids it finds.
     */
    public static class Holder {
        @PNViewFind
        public TextView targetDevice;
        @PNClickBindCompat
        public Button openPlayer;
        public View clicked;

        public void onClick(View view) {
            clicked = view;
        }
    }

    @Test
    public void viewFindAndClickBindFillFieldsAndRouteClicks() {
        BoundActivity activity = Robolectric.buildActivity(BoundActivity.class).setup().get();
        assertSame(activity.findViewById(R.id.findDevice), activity.findDevice);
        assertSame(activity.findViewById(R.id.targetDevice), activity.target);
        activity.findViewById(R.id.openWeb).performClick();
        assertSame(activity.findViewById(R.id.openWeb), activity.clicked);
        activity.findViewById(R.id.openPlayer).performClick();
        assertSame(activity.findViewById(R.id.openPlayer), activity.clicked);

        Holder holder = new Holder();
        View root = activity.getWindow().getDecorView();
        // The decor view is the search root, so holder gets the very instances the activity holds;
        // a click on openPlayer then reaches holder.onClick.
        PNViewFind.Bind.init(root, holder);
        PNClickBindCompat.Bind.init(root, holder);
        assertSame(activity.target, holder.targetDevice);
        activity.findViewById(R.id.openPlayer).performClick();
        assertSame(activity.findViewById(R.id.openPlayer), holder.clicked);
    }

    /** A view of the MVP plumbing: its handler hands it what the presenter sends. */
    static class MvpView extends Observable implements PNMvpInterface, PNReplyMessageInterface, PNBaseClass.OnGetReplyMsgListener {
        /**
         * The handler reports back through this view's replyMessage, which the constructor sets.
         */
        final PNReplyHandler handler = new PNReplyHandler();
        final List<String> seen = new ArrayList<>();
        /**
         * The message last handed to the presenter, read back through getReplyMsg when the
         * observers are notified.
         */
        Message toPresenter;

        MvpView() {
            handler.setReplyMessageInterface(this);
        }

        @Override
        public PNReplyHandler getMsg() {
            return handler;
        }

        @Override
        public void setMsgContent(Observer observer) {
            addObserver(observer);
        }

        @Override
        public void update(Message msg) {
            seen.add("update " + msg.what);
        }

        @Override
        public void replyMessage(Message msg) {
            seen.add("reply " + msg.what);
        }

        @Override
        public Message getReplyMsg() {
            return toPresenter;
        }

        /**
         * Stores the message before notifying, so an observer reading getReplyMsg sees the new
         * one; without setChanged, notifyObservers does nothing.
         */
        void tell(Message msg) {
            toPresenter = msg;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * A presenter whose view is an MvpView; it records what it is told and whether its replies run
     * on the main thread.
     */
    static class Presenter extends PNBaseClass {
        final MvpView view = new MvpView();
        final List<String> seen = new ArrayList<>();
        final List<Integer> redirected = new ArrayList<>();

        @Override
        public Object getClassName() {
            return view;
        }

        @Override
        public void update(Message msg) {
            seen.add("update " + msg.what);
            // For a message whose what is 2542, obj is set to a Handler.Callback that collects
            // what values; the flagged send below expects message 7 to end up in redirected.
            if (msg.what == 2542) {
                msg.obj = (Handler.Callback) m -> redirected.add(m.what);
            }
        }

        @Override
        public void replyMessage(Message msg) {
            seen.add("reply " + msg.what + " main " + PNUtils.isRunOnMainThread());
        }
    }

    @Test
    public void presenterAndViewExchangeMessagesBothWays() throws Exception {
        Presenter presenter = new Presenter();
        // After onCreate, sendState delivers to the view's update and then its reply, on this
        // thread and before sendState returns.
        presenter.onCreate();
        presenter.sendState(PNUtils.obtain(1, null));
        assertEquals(Arrays.asList("update 1", "reply 1"), presenter.view.seen);

        // A message from a background thread reaches the presenter's update at once, but its reply
        // is posted to the main looper and appears only after idling, on the main thread.
        Thread viewThread = new Thread(() -> presenter.view.tell(PNUtils.obtain(5, "from view")));
        viewThread.start();
        viewThread.join();
        assertEquals(Arrays.asList("update 5"), presenter.seen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("update 5", "reply 5 main true"), presenter.seen);

        // With the is_close_run_on_ui_thread flag, message 7 reaches the redirect callback and the
        // view's update, and the view's list ending at three entries shows that no reply was
        // logged for it.
        Message flagged = PNUtils.obtain(7, null);
        flagged.getData().putBoolean("is_close_run_on_ui_thread", true);
        presenter.sendState(flagged);
        assertEquals(Arrays.asList(7), presenter.redirected);
        assertEquals("update 7", presenter.view.seen.get(2));

        // After onDestroy nothing more reaches the view, so its list stays at three entries.
        presenter.onDestroy();
        presenter.sendState(PNUtils.obtain(9, null));
        assertEquals(3, presenter.view.seen.size());
    }

    @Test
    public void requestObserversRunTheirStepsInOrder() {
        // A PNBaseObserver runs pre, then result or error, then end for each result, and a null
        // result takes the error path; the main looper must be idled before the steps are all in.
        List<String> steps = new ArrayList<>();
        PNRequestObservable request = new PNRequestObservable();
        request.addObserver(new PNBaseObserver() {
            public void result(String json) { steps.add("result " + json); }
            public void error(String error) { steps.add("error"); }
            public void pre() { steps.add("pre"); }
            public void end() { steps.add("end"); }
        });
        request.setResult("{}");
        request.setResult(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pre", "result {}", "end", "pre", "error", "end"), steps);

        steps.clear();
        // A PNHandlerObserver calls preHandler at once on the calling thread, and
        // lastHandlerInUIThread only after the main looper runs.
        PNHandler handler = new PNHandler();
        PNRequestObservable second = new PNRequestObservable();
        second.addObserver(new PNHandlerObserver(handler) {
            public void preHandler(PNRequestObservable observable) { steps.add("pre " + observable.getResult()); }
            public void lastHandlerInUIThread(PNRequestObservable observable) { steps.add("last " + observable.getResult()); }
        });
        second.setResult("r");
        assertEquals(Arrays.asList("pre r"), steps);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pre r", "last r"), steps);
    }

    @Test
    public void proxyCallsTheServiceThroughItsBinder() throws Exception {
        PNCommonService service = new PNCommonService() {
            @Override
            public String call(String str) {
                return "answer to " + str;
            }
        };
        // The proxy's call goes through the binder to the service's call method; in this process
        // asInterface returns the binder itself, and null for null.
        IBinder binder = service.onBind(new Intent());
        assertEquals("answer to ping", new PNCommonProxy(binder).call("ping"));
        assertSame(binder, PNCommonProxy.asInterface(binder));
        assertNull(PNCommonProxy.asInterface(null));
    }

    @Test
    public void providerInsertGivesTheOpenApiResultAsUri() {
        // insert turns getOpenApiResult's string into a Uri, and a null result gives a null Uri.
        PNBaseProvider provider = new PNBaseProvider() {
            @Override
            public String getOpenApiResult(ContentValues value) {
                return value.containsKey("id") ? "content://open/" + value.getAsString("id") : null;
            }
        };
        ContentValues values = new ContentValues();
        values.put("id", "42");
        assertEquals(Uri.parse("content://open/42"), provider.insert(Uri.parse("content://x"), values));
        assertNull(provider.insert(Uri.parse("content://x"), new ContentValues()));
    }
}

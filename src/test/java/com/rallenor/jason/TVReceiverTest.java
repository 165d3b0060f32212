package com.rallenor.jason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;

import com.dorromex.com_sdk.bean.ComBean;
import com.google.gson.Gson;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.rallenor.jason.activity.IJKPlayerActivity;
import com.rallenor.jason.activity.LivePlayerActivity;
import com.rallenor.jason.activity.TVActivity;
import com.rallenor.jason.activity.VideoActivity;
import com.rallenor.jason.presenter.LivePlayerPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call.Constants;
import app.remote2.RemoteCommandRouter;

/**
 * The TV receiver: TVActivity's RemoteCommandRouter gets UDP commands from a socket of the test
 * on 127.0.0.1 and opens the screens they name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are drawn for real
public class TVReceiverTest {
    // made by build/prepare.sh: 20 s of test pattern (160x120, 10 frames a second) and tone
    static final String SAMPLE = "target/media/sample.mp4";
    ActivityController<TVActivity> tv;
    DatagramSocket phone;

    @Before
    public void setUp() throws Exception {
        tv = Robolectric.buildActivity(TVActivity.class).setup();
        phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A command sent before the router's socket exists would be lost, so every test starts
        // after this wait.
        await(() -> RemoteCommandRouter.getObj().socketUtils.socket != null);
    }

    @After
    public void tearDown() {
        tv.pause().stop().destroy();
        phone.close();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        Host.until(condition, 5000);
    }

    /** Waits for the view's first frame on the screen, then finds the sample's bars drawn across it. */
    static void awaitSampleDrawn(MySurfaceView view, Bitmap screen, List<Canvas> posted) throws Exception {
        // Once a canvas has been posted, the view's destination rectangle is known; y lies a
        // quarter of the way down inside it.
        await(() -> !posted.isEmpty());
        int y = view.offsetY + view.dstHeight / 4;
        // The centre pixel must be fully opaque, and the pixels at one eighth and seven eighths of
        // the width must differ, as distinct bars give. With a 320 wide destination at x 0, these
        // are x 40 and x 280.
        assertEquals(255, Color.alpha(screen.getPixel(view.offsetX + view.dstWidth / 2, y)));
        assertNotEquals(screen.getPixel(view.offsetX + view.dstWidth / 8, y), screen.getPixel(view.offsetX + view.dstWidth * 7 / 8, y));
    }

    void send(byte[] bytes) throws Exception {
        phone.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 3704));
    }

    <T extends Activity> T open(String action, String msg, Class<T> screen) throws Exception {
        // msg goes into the JSON unescaped, so it must hold no quote or backslash.
        send(("{\"action\":\"" + action + "\",\"msg\":\"" + msg + "\"}").getBytes());
        Intent[] intent = new Intent[1];
        // The intent is taken rather than peeked, so the next open() sees only the screen its own
        // command started.
        await(() -> (intent[0] = shadowOf(tv.get()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent[0]).setup().get();
    }

    static void key(Activity activity, int code) {
        // A press is sent as a down event followed by an up event, so a handler acting on either
        // one sees it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void openWebShowsPageMovesCursorAndLeavesFullScreenFirst() throws Exception {
        WebActivity web = open("open_web", "http://example.org/", WebActivity.class);
        assertEquals("http://example.org/", shadowOf(web.videoController.webView).getLastLoadedUrl());
        int left = web.surfaceView.getLeft();
        web.findViewById(R.id.button7).performClick();
        // button7 moves the cursor 60 pixels to the right.
        await(() -> web.surfaceView.getLeft() == left + 60);

        View video = new View(web);
        WebChromeClient chrome = shadowOf(web.videoController.webView).getWebChromeClient();
        chrome.onShowCustomView(video, () -> { });
        // The full screen view sits in flVideoContainer. The first back removes it and keeps the
        // page; the second back finishes the screen.
        assertEquals(video, web.flVideoContainer.getChildAt(0));
        web.onBackPressed();
        assertEquals(0, web.flVideoContainer.getChildCount());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void openUkPlayerPlaysSeeksPausesAndStops() throws Exception {
        String url = "http://cdn.example/movie.mp4";
        // The media player is told this URL lasts 60000 ms and prepares in 100 ms, so allT shows
        // 01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        IJKPlayerActivity player = open("open_uk_player", url, IJKPlayerActivity.class);
        await(() -> player.nowT.getText().toString().equals("00:01"));
        assertEquals("01:00", player.allT.getText().toString());
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        // nowT is zero-padded mm:ss, so string comparison orders the times; right moves the
        // position to 00:06 or later.
        await(() -> player.nowT.getText().toString().compareTo("00:06") >= 0);
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        // Center pauses: after two seconds of looper time the shown time is unchanged and the
        // pause view is visible.
        String pausedAt = player.nowT.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(pausedAt, player.nowT.getText().toString());
        assertEquals(View.VISIBLE, player.pauseView.getVisibility());
        player.onBackPressed();
        // Back stops playback, so the view then reports a duration of 0.
        assertEquals(0, player.videoView.getDuration());
        assertTrue(player.isFinishing());
    }

    @Test
    public void playLiveVideoPlaysTheFileSeeksAndPausesAndClosesThroughEvent100AtItsEnd() throws Exception {
        LivePlayerActivity live = open("play_live_video", SAMPLE, LivePlayerActivity.class);
        LivePlayerPresenter presenter = live.presenter;
        // A 320x470 bitmap for the view to draw into; posted collects the canvases that
        // awaitSampleDrawn waits on.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        List<Canvas> posted = new CopyOnWriteArrayList<>();
        presenter.surfaceView = Host.drawingView(live, screen, posted);
        // The surface callback is called by hand so the presenter starts drawing on the view it
        // was just given.
        presenter.surfaceView.surfaceCreated(presenter.surfaceView.getHolder());
        awaitSampleDrawn(presenter.surfaceView, screen, posted);
        // progress and duration count whole seconds: 2 s played of the 20 s sample.
        await(() -> presenter.progress == 2 && presenter.duration == 20);

        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(presenter.player.isPause());
        // Right while paused moves 10 s ahead, and center resumes, so 2 becomes 12.
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> presenter.progress == 12);
        // past the end is the end: the last second plays, then event 100 closes the player
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        // 12 + 10 is past the 20 s end, so playback runs to the last second, 19. Event 100 then
        // finishes the screen and frees the handle to 0.
        await(() -> presenter.progress == 19);
        await(live::isFinishing);
        assertEquals(0, presenter.player.playerHandle);
    }

    @Test
    public void playerKeepsASeekMadeWhileAnotherIsAppliedAndReadsNoFreedHandle() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        MediaCodecUtils.VideoPlayerThread[] player = new MediaCodecUtils.VideoPlayerThread[1];
        // native side: a second seek comes while the first is applied, the screen asks for a value while the player is freed
        MediaCodecUtils utils = new MediaCodecUtils() {
            // initVideo gives handle 1, and each playVideo call takes 5 ms and returns 0, so the
            // play loop keeps running.
            public long initVideo(String path) { return 1; }
            public int playVideo(long p, int a, int b, int c, int d) { PNUtils.looperDelay(5); return 0; }
            public int getPlayerInt(long p) { return 0; }
            public int getIntVal(long p, int type) { calls.add("value of " + p); return 0; }
            // Each seek is recorded. Applying seek 5 asks for seek 9 from inside the call, and the
            // player must keep that request and apply it next.
            public void videoSeek(long p, int to) {
                calls.add("seek " + to);
                if (to == 5) player[0].seek(9);
            }
            public void stopPlayer(long p) {
                // Another thread asks the player for a value while stop runs, and stop is recorded
                // 300 ms later. The expected list has no "value of" entry, so that request did not
                // reach getIntVal during the stop.
                Thread screen = new Thread(() -> player[0].getIntVal(0));
                screen.start();
                PNUtils.looperDelay(300);
                calls.add("stop");
            }
        };
        player[0] = new MediaCodecUtils.VideoPlayerThread(utils, SAMPLE);
        // The first seek is queued before the player thread starts.
        player[0].seek(5);
        new Thread(player[0]).start();
        await(() -> calls.contains("seek 9"));
        // Ends the play loop; the player then frees the video and sets its handle to 0.
        player[0].setRuns(false);
        await(() -> player[0].playerHandle == 0);
        assertEquals(List.of("seek 5", "seek 9", "stop"), calls);
    }

    @Test
    public void playLiveVideoOfAMissingFileClosesThroughEvent100() throws Exception {
        // The file does not exist; the screen still closes through event 100 and clears the
        // handle.
        LivePlayerActivity live = open("play_live_video", "target/media/missing.mp4", LivePlayerActivity.class);
        await(live::isFinishing);
        assertEquals(0, live.presenter.player.playerHandle);
    }

    @Test
    public void openVideoHandsStreamPacketsToTheDecoders() throws Exception {
        VideoActivity video = open("open_video", "", VideoActivity.class);
        // Video and audio parameters come first, each as a header followed by its JSON. args()
        // sizes the buffer with json.length(), which counts chars, so the JSON must be ASCII.
        send(args(Constants.V_ARGS_HEADER_BYTE, "{\"fmt\":\"h264:\",\"width\":640,\"height\":360,\"num\":25000,\"den\":1000}"));
        send(args(Constants.A_ARGS_HEADER_BYTE, "{\"codec\":\"aac\",\"rate\":44100,\"chs\":2,\"fmt\":\"csd\"}"));
        await(() -> video.videoDecoder != null && video.audioDecoder != null);
        // A nonzero handle shows the video decoder was opened from those parameters.
        assertNotEquals(0, video.videoDecoder.decoderHandle);
        // one video frame in two parts, one audio frame, the progress
        send(frame(Constants.VIDEO_HEADER_BYTE, 7, 0, 2, 40));
        send(frame(Constants.VIDEO_HEADER_BYTE, 7, 1, 2, 40));
        send(frame(Constants.AUDIO_HEADER_BYTE, 3, 0, 1, 20));
        // Progress packet: the header, then 5 and 60 as ints, shown as 00:05 / 01:00. Its 12 bytes
        // leave room for a header of at most 4 bytes.
        send(ByteBuffer.allocate(12).put(Constants.JD_HEADER_BYTE).putInt(5).putInt(60).array());
        // Each decoder's dts is the pts of the last frame it got: 40 once both video parts are in,
        // and 20 for audio.
        await(() -> video.videoDecoder.dts == 40 && video.audioDecoder.dts == 20);
        await(() -> video.videoState.getText().toString().equals("00:05 / 01:00"));
        video.onBackPressed();
        assertTrue(video.isFinishing());
        // Back releases the video decoder, leaving its handle at 0.
        assertEquals(0, video.videoDecoder.decoderHandle);
    }

    @Test
    public void ijkPlayerDestroyedOtherThanByBackStopsPlaybackAndItsTimers() throws Exception {
        String url = "http://cdn.example/movie.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ActivityController<IJKPlayerActivity> player = Robolectric.buildActivity(IJKPlayerActivity.class, new Intent().putExtra("url", url)).setup();
        // The screen is destroyed through the controller, not through back.
        await(() -> player.get().firstFrameRendered);
        player.pause().stop().destroy();
        assertEquals(0, player.get().videoView.getDuration());
        assertFalse(player.get().handler.hasMessages(0)); // a posted runnable is a message 0
    }

    @Test
    public void olderWebScreenStillLeavesOnBackAfterTheNewerOneLeft() {
        Intent intent = new Intent().putExtra("url", "http://example.org/");
        WebActivity older = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // A newer screen with the same URL leaves by back; the older one must still finish on its
        // own back.
        Robolectric.buildActivity(WebActivity.class, intent).setup().get().onBackPressed();
        older.onBackPressed();
        assertTrue(older.isFinishing());
    }

    static byte[] args(byte[] header, String json) {
        // The buffer leaves 4 bytes for the header: a longer header overflows it, and a shorter
        // one leaves zero bytes at the end.
        return ByteBuffer.allocate(4 + json.length()).put(header).put(json.getBytes()).array();
    }

    static byte[] frame(byte[] header, int seq, int index, int count, int pts) {
        // 116 bytes: the header, then seq as an int, part index and part count as shorts, and pts
        // as an int; the rest stays zero as payload. With a 4-byte header the fields fill 16
        // bytes, leaving 100.
        return ByteBuffer.allocate(116).put(header).putInt(seq).putShort((short) index).putShort((short) count).putInt(pts).array();
    }

    @Test
    public void secondCommandClosesTheScreenShowingFirst() throws Exception {
        WebActivity web = open("open_web", "http://example.org/", WebActivity.class);
        WebActivity second = open("open_web", "http://example.com/", WebActivity.class);
        // The second open_web finishes the first screen, and WebActivity.getObj() then gives the
        // newer one.
        assertTrue(web.isFinishing());
        assertEquals(second, WebActivity.getObj());
    }

    /**
     * The TV answers to the sender's address on port 3704, so the phone is played from a network
     * namespace of the test's own (a veth pair with 10.x addresses).
     */
    @Test
    public void findDeviceIsAnsweredWithTheId() throws Exception {
        String ns = "tvtest" + ProcessHandle.current().pid();
        String ip = "10.203." + (ProcessHandle.current().pid() % 250) + ".";
        try {
            // Needs root and the ip tool. It creates a veth pair, moves one end into the
            // namespace, addresses both ends in the same /24 and brings them up.
            sh("ip netns add " + ns + " && ip link add " + ns + "a type veth peer name " + ns + "b"
                    + " && ip link set " + ns + "b netns " + ns
                    + " && ip addr add " + ip + "1/24 dev " + ns + "a && ip link set " + ns + "a up"
                    + " && ip netns exec " + ns + " ip addr add " + ip + "2/24 dev " + ns + "b"
                    + " && ip netns exec " + ns + " ip link set " + ns + "b up");
            // socat sends from port 3704 inside the namespace to the host end, waits up to 3 s,
            // and prints the reply as one line.
            String answer = sh("echo '{\"action\":\"find_device\"}' | ip netns exec " + ns
                    + " socat -t 3 - UDP:" + ip + "1:3704,sourceport=3704");
            // The reply must parse as a ComBean with action find_device and msg equal to the
            // router's deviceId, which is longer than 16 chars.
            ComBean bean = new Gson().fromJson(answer, ComBean.class);
            assertEquals("find_device", bean.getAction());
            assertEquals(RemoteCommandRouter.deviceId, bean.getMsg());
            assertTrue(RemoteCommandRouter.deviceId.length() > 16);
        } finally {
            // The trailing true makes cleanup exit 0 even when a delete fails, so sh() does not
            // fail inside finally.
            sh("ip netns del " + ns + "; ip link del " + ns + "a; true");
        }
    }

    static String sh(String command) throws Exception {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        // Only the first output line is read, with stderr merged in. That line is both the
        // returned value and the failure message when the exit code is not 0.
        String out = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}

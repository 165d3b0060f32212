/*
 * Builds the player screen in the constructor and starts playback on a new thread right away; the
 * activity forwards its key, pause, resume and Back events here. Progress reported by the player
 * is kept for the seek arithmetic, and the thread's end event is posted to the UI thread for the
 * activity to handle.
 */
package com.rallenor.jason.presenter;

import android.view.KeyEvent;
import android.view.View;

import com.rallenor.jason.MediaCodecUtils;
import com.rallenor.jason.MySurfaceView;
import com.rallenor.jason.R;
import com.rallenor.jason.activity.LivePlayerActivity;
import com.norvolin.rallenor.lib_pre_network.PNUtils;

import app.ui.EventHandler;

/**
 * Plays the activity's "url" on its own MediaCodecUtils.VideoPlayerThread and draws the RGB frames
 * the player reports on the MySurfaceView. The buttons one, two, three (and the D-pad) seek back,
 * seek forward and pause/resume. Back stops the thread; its event 100 closes the activity.
 */
public class LivePlayerPresenter implements EventHandler {
    /**
     * Seek step, in the player's progress units (seconds).
     */
    public static final int SEEK_STEP = 10;

    public LivePlayerActivity activity;
    public MySurfaceView surfaceView;
    public MediaCodecUtils utils;
    public MediaCodecUtils.VideoPlayerThread player;
    public int progress;
    public int duration;
    // paused with the center key; onResume keeps such a pause
    public boolean paused;

    public LivePlayerPresenter(LivePlayerActivity activity, boolean remote) {
        this.activity = activity;
        activity.setContentView(R.layout.live_player_item);
        surfaceView = activity.findViewById(R.id.surfaceView);
        // Clicks on all three buttons go to the activity itself as listener.
        for (int id : new int[]{R.id.one, R.id.two, R.id.three}) {
            View button = activity.findViewById(id);
            button.setOnClickListener(activity);
            // 遥控器的方向键直接控制播放，按钮不抢焦点
            button.setFocusable(!remote);
        }

        utils = new MediaCodecUtils();
        utils.setOnReplyListener(this);
        player = new MediaCodecUtils.VideoPlayerThread(utils, activity.getIntent().getStringExtra("url"));
        player.setOnReplyListener(this);
        new Thread(player).start();
    }

    @Override
    public void handle(int eventId, Object... obj) {
        if (eventId == MediaCodecUtils.sendVideoRGBAction) {
            surfaceView.push((byte[]) obj[0], (int) obj[1], (int) obj[2]);
        }
        if (eventId == MediaCodecUtils.jdAction) {
            // Progress and duration are in seconds and used only by seek; both are 0 until the
            // first report, so a seek then gives 1 for left and 10 for right, with no upper clamp.
            progress = (int) obj[0];
            duration = (int) obj[1];
        }
        // 播放线程结束
        if (eventId == 100) {
            // The end event may come from the player thread, so closing is posted to the UI thread
            // with the same arguments.
            PNUtils.runOnUI(() -> activity.handle(100, obj));
        }
    }

    /**
     * VideoPlayerThread.seek treats 0 as "no seek", so the target is at least 1.
     */
    private void seek(int target) {
        // For example, with progress 95 and duration 100, right asks for 105 and is clamped to
        // 100; with progress 4, left asks for -6 and becomes 1.
        if (duration > 0) {
            target = Math.min(target, duration);
        }
        player.seek(Math.max(1, target));
    }

    public void leftKey() {
        seek(progress - SEEK_STEP);
    }

    public void rightKey() {
        seek(progress + SEEK_STEP);
    }

    public void centerKey() {
        paused = !paused;
        player.setPause(paused);
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            leftKey();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            rightKey();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            centerKey();
        }
    }

    public void onPause() {
        // Forces a pause while the screen is hidden but leaves the user's flag alone.
        player.setPause(true);
    }

    public void onResume() {
        player.setPause(paused);
    }

    public void onBackPressed() {
        player.setRuns(false);
    }
}

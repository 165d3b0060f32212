/*
 * Plays the video whose address comes in the "url" intent extra and drives it from a remote or
 * keypad: left and right keys seek by a tenth of the seek bar, and center toggles pause. Info
 * callbacks from the video view keep the elapsed and total time labels and the 0–1000 seek bar in
 * step with playback. A handler loop hides the control layout after ten seconds without key input,
 * and a one-shot check after 12 seconds shows a toast if no frame was rendered. A static weak
 * reference to the running instance is shared through getObj; nulling it in onBackPressed stops
 * the hide loop.
 */
package com.rallenor.jason.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rallenor.jason.R;
import com.pili.pldroid.player.widget.PLVideoView;
import com.norvolin.rallenor.lib_pre_network.PNUtils;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;

import app.media.core.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class IJKPlayerActivity extends BaseActivity {

    @PNViewFind
    public ViewGroup inputLayout2;
    @PNViewFind(R.id.notT)
    public TextView nowT;
    @PNViewFind
    public TextView allT;
    @PNViewFind
    public SeekBar seekBar;
    public PLVideoView videoView;
    public boolean paused;
    public View progressBar;
    @PNViewFind
    public ImageView pauseView;
    public boolean firstFrameRendered;
    public Handler handler;
    /**
     * Reset by every key press and by the hide loop, then compared against 10000 ms to decide when
     * the controls vanish.
     */
    public long lastActionTime = System.currentTimeMillis();
    /**
     * Set in onCreate and nulled in onBackPressed; the hide loop reads it to know whether to keep
     * rescheduling itself.
     */
    public static WeakReference<IJKPlayerActivity> reference;

    /**
     * Truncates to whole seconds, then splits them into hours, minutes and seconds, adding the
     * hour field only when it is non-zero: 3725000 ms gives 3725 s, so seconds 5, minutes 2, hours
     * 1, giving "01:02:05"; 65000 ms gives "01:05".
     */
    public static String generateTime(long millis) {
        int time = (int) (millis / 1000L);
        int seconds = time % 60;
        int rest = time / 60;
        time = rest % 60;
        rest /= 60;
        return rest > 0 ? String.format(Locale.US, "%02d:%02d:%02d", rest, time, seconds) : String.format(Locale.US, "%02d:%02d", time, seconds);
    }

    /**
     * Returns null when no instance has registered yet or the registered one has been
     * garbage-collected.
     */
    public static IJKPlayerActivity getObj() {
        if (reference == null || reference.get() == null) {
            return null;
        }
        return reference.get();
    }

    @Override
    public void onBackPressed() {
        if (reference == null) {
            return;
        }
        // Cancelling the queued hide loop and failure check, and nulling the reference, keep them
        // from touching views after playback is stopped.
        handler.removeCallbacksAndMessages(null);
        reference.clear();
        reference = null;
        videoView.pause();
        videoView.stopPlayback();
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ijkplayer_item);
        // Clearing the older instance's reference makes getObj return only this one from now on.
        if (reference != null) {
            reference.clear();
        }
        reference = new WeakReference<>(this);
        // Fills the annotated fields, so it must run before seekBar, nowT, allT or inputLayout2
        // are used below.
        PNViewFind.Bind.init(this);
        videoView = findViewById(R.id.surfaceView);
        progressBar = findViewById(R.id.progressBar2);
        videoView.setVideoPath(getIntent().getStringExtra("url"));
        // The bar works in per-mille of the duration, which seekBy and the info callback both
        // assume.
        seekBar.setMax(1000);
        videoView.setOnInfoListener((what, extra) -> {
            // info event whose extra is the current position in ms
            if (what == 10004) {
                PNUtils.runOnUI(() -> {
                    String temp = generateTime(extra);
                    // The label shows whole seconds, so repeat events within the same second
                    // return early and the labels and bar update at most once per displayed
                    // second.
                    if (temp.contentEquals(nowT.getText())) {
                        return;
                    }
                    allT.setText(generateTime(videoView.getDuration()));
                    nowT.setText(temp);
                    // With extra 30000 and duration 120000, fraction is 0.25 and progress 250.
                    float fraction = (extra * 1f) / videoView.getDuration();
                    float progress = fraction * 1000;
                    // A live stream reports no duration; its seek bar stays where it is.
                    if (videoView.getDuration() > 0) {
                        seekBar.setProgress((int) progress);
                    }
                    PNUtils.msg("jd info " + videoView.getDuration() + "---" + extra + "---" + progress);
                });
            }
            // rendering started
            if (what == 3) {
                // Read by the 12-second check to decide whether to show the failure toast.
                firstFrameRendered = true;
            }
        });
        videoView.setOnPreparedListener(iMediaPlayer -> progressBar.setVisibility(View.GONE));
        videoView.start();
        handler = new Handler();
        // Runs at once and then every 3 s, so the controls hide between 10 and 13 s after the last
        // key; resetting lastActionTime after hiding stops it from hiding again for another 10 s.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reference == null) {
                    return;
                }
                if (System.currentTimeMillis() - lastActionTime > 10000) {
                    lastActionTime = System.currentTimeMillis();
                    inputLayout2.setVisibility(View.GONE);
                }
                if (reference != null) {
                    handler.postDelayed(this, 3000);
                }
            }
        });
        // One-shot; if teardown removes the handler's callbacks first, the toast never shows.
        handler.postDelayed(() -> {
            if (!firstFrameRendered) {
                PNUtils.toast("播放失败");
            }
        }, 12000);
    }

    @Override
    public void onDestroy() {
        // Cancels the hide loop and failure check like onBackPressed does, covering exits that
        // skip the back key.
        handler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Every key press shows the controls and restarts the idle timer, and the key is still passed
     * on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PNUtils.msg("on key down " + keyCode + "--" + event);
        lastActionTime = System.currentTimeMillis();
        inputLayout2.setVisibility(View.VISIBLE);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // 100 steps out of 1000 move playback by a tenth of the duration.
            seekBy(-100);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            seekBy(100);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (paused) {
                paused = false;
                videoView.start();
                pauseView.setVisibility(View.GONE);
            } else {
                paused = true;
                videoView.pause();
                pauseView.setVisibility(View.VISIBLE);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves the bar and seeks to the matching time; a step that would leave 0–1000 is dropped
     * rather than clamped, so from 950 a right press does nothing. With duration 200000 and new
     * progress 300, the seek goes to 60000 ms.
     */
    public void seekBy(int offset) {
        int p = seekBar.getProgress() + offset;
        if (p < 0 || p > 1000) {
            return;
        }
        seekBar.setProgress(p);
        // Multiplying before dividing keeps precision, since the integer division would otherwise
        // truncate the per-mille fraction to zero.
        long position = (videoView.getDuration() * seekBar.getProgress()) / 1000;
        videoView.seekTo(position);
    }
}

/*
 * STAND-IN for the PLDroid player view (com.pili.pldroid.player.widget.PLVideoView), which no
 * registry serves: a SurfaceView that hands the stream on to android.media.MediaPlayer. It reports
 * info 3 when playback first renders and info 10004 with the position in ms every 500 ms while
 * playing.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PLVideoView extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mediaPlayer);
    }

    private MediaPlayer mediaPlayer;
    private OnInfoListener onInfoListener;
    private OnPreparedListener onPreparedListener;
    private boolean prepared;
    private boolean startWanted;
    private boolean renderingStarted;
    private SurfaceHolder surfaceHolder;
    private Handler handler = new Handler(Looper.getMainLooper());

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setVideoPath(String path) {
        stopPlayback();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            if (startWanted) {
                start();
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("PLVideoView", "cannot open " + path + ": " + e);
        }
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void start() {
        if (!prepared) {
            startWanted = true;
            return;
        }
        startWanted = false;
        mediaPlayer.start();
        handler.removeCallbacks(positionTask);
        handler.post(positionTask);
    }

    public void pause() {
        startWanted = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stopPlayback() {
        handler.removeCallbacks(positionTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startWanted = false;
        renderingStarted = false;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(long ms) {
        if (prepared) {
            mediaPlayer.seekTo((int) ms);
        }
    }

    private Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying() && onInfoListener != null) {
                if (!renderingStarted) {
                    renderingStarted = true;
                    onInfoListener.onInfo(3, 0);
                }
                onInfoListener.onInfo(10004, mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
